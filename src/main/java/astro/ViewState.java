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
}
