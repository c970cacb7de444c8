package astro;

/**
 * Mutable holder for view rotation and drag endpoints; both points start at the origin.
 */
public final class ViewState {

	public double rotation;
	public TopocentricCoordinates startPoint = new TopocentricCoordinates(0.0,0.0);
	public TopocentricCoordinates endPoint = new TopocentricCoordinates(0.0,0.0);
	public double damping = 0.5;
	public boolean enabled = true;

	// The sun-moon state as MoonEphemeris fills it: startPoint is the sun, endPoint the moon,
	// damping the moon's illuminated fraction, enabled whether it is growing, rotation its angle.

	public TopocentricCoordinates getSun() {
		return startPoint;
	}

	public TopocentricCoordinates getSunPosition() {
		return startPoint;
	}

	public TopocentricCoordinates getMoon() {
		return endPoint;
	}

	/** The moon's illuminated fraction, 0 at the new moon to 1 at the full moon. */
	public double getPhase() {
		return damping;
	}

	/**
	 * The moon's place in its cycle, 0 at the new moon, 0.5 at the full moon, toward 1 as it
	 * wanes: the illuminated fraction f is (1 - cos(2 pi p)) / 2.
	 */
	public double getMoonPhase() {
		double f = Math.max(0.0, Math.min(1.0, damping));
		double half = Math.acos(1.0 - 2.0 * f) / (2.0 * Math.PI);
		return enabled ? half : 1.0 - half;
	}

	/** The angle of the moon's lit side, in degrees. */
	public double getMoonAngle() {
		return rotation;
	}
}
