/*
 * An event carrying a widget name and a Moment, dispatched under the type string passed to super.
 */
package app.startup;

import rs.lib.mp.event.Event;
import rs.lib.mp.time.Moment;

public class MomentChangeEvent extends Event {
	public String widgetName;
	public Moment moment;

	public MomentChangeEvent(String widgetName, Moment moment) {
		super("wigetMomentChange");
		this.widgetName = widgetName;
		this.moment = moment;
	}
}
