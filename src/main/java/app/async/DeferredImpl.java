/*
 * Holds one result that is set once by resolve. A one-count latch marks readiness, and get blocks
 * on it. Listeners run through BackgroundController.post: those queued before resolve run when it
 * is called, and those added afterwards are posted right away with the stored value. Synchronized
 * methods guard the listener list and the resolve-once check.
 */
package app.async;

import java.util.Collection;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import thread.BackgroundController;

public class DeferredImpl implements Deferred {
    private Collection listeners;
    private Object value;
    private final CountDownLatch readyLatch = new CountDownLatch(1);

    @Override // app.async.Deferred
    public synchronized void addListener(final ResultCallback listener) {
        // Once resolved, the listener is not stored; it is posted at once to receive the stored
        // value.
        if (isResolved()) {
            BackgroundController.post(new Runnable() {
                @Override // java.lang.Runnable
                public void run() {
                    listener.accept(DeferredImpl.this.value);
                }
            });
        } else {
            if (this.listeners == null) {
                this.listeners = new LinkedList();
            }
            this.listeners.add(listener);
        }
    }

    public synchronized void resolve(final Object result) {
        // A second resolve is ignored and the first value is kept.
        if (isResolved()) {
            return;
        }
        this.value = result;
        // The value is written before the countdown, so any thread released from await in get sees
        // it, even when no listeners are registered.
        this.readyLatch.countDown();
        if (this.listeners != null) {
            BackgroundController.post(new Runnable() {
                @Override // java.lang.Runnable
                public void run() {
                    Iterator it = DeferredImpl.this.listeners.iterator();
                    while (it.hasNext()) {
                        ((ResultCallback) it.next()).accept(result);
                    }
                    DeferredImpl.this.listeners = null;
                }
            });
        }
    }

    public boolean isResolved() {
        while (true) {
            try {
                // A zero-millisecond await polls the latch without blocking; an interrupt is
                // swallowed and the poll is retried.
                return this.readyLatch.await(0L, TimeUnit.MILLISECONDS);
            } catch (InterruptedException e) {
            }
        }
    }

    @Override // app.async.Deferred
    public Object get() {
        while (true) {
            try {
                // Interrupts are swallowed and the wait resumes, so get returns only after resolve
                // has run.
                this.readyLatch.await();
                return this.value;
            } catch (InterruptedException e) {
            }
        }
    }
}
