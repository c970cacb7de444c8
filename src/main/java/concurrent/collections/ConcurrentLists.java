/*
 * Factories for CopyOnWriteArrayList, whose writes copy the backing array so that iteration sees a
 * snapshot, plus a current-thread id helper.
 */
package concurrent.collections;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public abstract class ConcurrentLists {

  public static final List newListenerList() {
    return new CopyOnWriteArrayList();
  }

  public static final List newObserverList() {
    return new CopyOnWriteArrayList();
  }

  public static final long currentThreadId() {
    return Thread.currentThread().getId();
  }
}
