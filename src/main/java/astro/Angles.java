/*
 * Stateless singleton that converts degrees to radians; 180 gives pi and 90 gives pi / 2.
 */
package astro;

public final class Angles {

	public static final Angles instance = new Angles();
	public final double toRadians(double degrees) {
		return degrees * Math.PI / 180.0;
	}
	private Angles() {
		// prevent construction
	}
}
