/*
 * Builds a dedicated location tagged "notification" from the host's location manager, creates a
 * moment model on it, applies the model once and assigns the model's moment into its own Moment.
 * dispose releases the model and then the location and nulls both, so the getters return null
 * afterwards.
 */
package ongoing.notification;

import rs.lib.mp.time.Moment;

import app.startup.Host;

import yo.lib.mp.model.location.Location;
import yo.lib.mp.model.location.moment.MomentModel;

public class NotificationMoment {
    private Location location;
    private MomentModel momentModel;
    private Moment moment = new Moment();

    NotificationMoment() {
        Host host = Host.INSTANCE;
        this.location = new Location(host.getModel().getLocationManager(), "notification");
        this.location.weather.current.presentationSafeExpirationAge = true;
        this.momentModel = new MomentModel(this.location, "Notification moment model");
        MomentModel momentModel = this.momentModel;
        momentModel.apply();
        moment.assign(momentModel.moment);
    }

    public void dispose() {
        this.momentModel.dispose();
        this.momentModel = null;
        this.location.dispose();
        this.location = null;
    }

    public Location getLocation() {
        return this.location;
    }

    public MomentModel getMomentModel() {
        return this.momentModel;
    }
    Moment getMoment() { return moment; }
}
