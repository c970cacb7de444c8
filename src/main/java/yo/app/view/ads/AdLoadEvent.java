/*
 * Event named "AdLoadEvent" with an error code that defaults to -1.
 */
package yo.app.view.ads;

import rs.lib.mp.event.Event;

public class AdLoadEvent extends Event {
	public int errorCode = -1;

	public AdLoadEvent () {
		super("AdLoadEvent");
	}
}
