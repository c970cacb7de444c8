/*
 * Tells callers whether downloads may run now, and notifies them through dispatcher with a null
 * argument whenever the activity tracker's state changes. register() must be called to hook that
 * tracker and, when present, the ongoing notification controller. That controller's state events
 * are received but not acted on.
 */
package app.startup;

import rs.lib.mp.event.Event;
import rs.lib.mp.event.EventDispatcher;
import rs.lib.mp.event.EventListener;
import rs.lib.mp.event.ObjectEventListener;

import yo.host.service.OngoingNotificationServiceController;

import yo.lib.mp.model.YoModel;

public class DownloadScheduler {

	public EventDispatcher dispatcher = new EventDispatcher();
	private EventListener updateListener = new EventListener () {
		@Override
		public void onEvent () {
			dispatcher.dispatch(null);
		}
	};

	private ObjectEventListener eventHandler = (Object event_)->{

		Event event = (Event)event_;
		forwardEvent(event);
	};

	private static void forwardEvent(Event e) {
		// service state events need no handling
	}

	public boolean isDownloadAllowed() {
		boolean foreground = isForeground();
		OngoingNotificationServiceController c = Host.INSTANCE.getOngoingNotificationController();
		// Being in the foreground while the notification service is still starting blocks
		// downloads unless remote config sets the flag. For example, foreground, starting and flag
		// false make applied true, so the method returns false.
		boolean applied = foreground && c != null && c.isStarting() && !YoModel.remoteConfig.getBoolean("schedule_downloads_when_foreground_service_2");
		return foreground && !applied;
	}

	public boolean isForeground() {
		int pendingState = Host.INSTANCE.getActivityTracker().getState();
		boolean foreground = pendingState == ActivityTracker.FOREGROUND;
		return foreground;
	}

	public void register() {
		Host.INSTANCE.getActivityTracker().getStateChangedEvent().addListener(updateListener);
		OngoingNotificationServiceController c = Host.INSTANCE.getOngoingNotificationController();
		if (c != null) c.getStateEvents().add(eventHandler);
	}
}
