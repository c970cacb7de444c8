/*
 * Double constants computed once at class load: ln 2, the gap between 1.0 and the next double, and
 * that gap's square and fourth roots with their reciprocals.
 */
package math;

final class MathConstants {
	public static final MathConstants instance = new MathConstants();
	public final static double logTwo = Math.log(2.0);
	/**
	 * Math.ulp(1.0) is 2^-52, so sqrtUlp is 2^-26 and sqrtSqrtUlp is 2^-13.
	 */
	public final static double ulpOne = Math.ulp(1.0);
	public final static double sqrtUlp = Math.sqrt(ulpOne);
	public final static double sqrtSqrtUlp = Math.sqrt(sqrtUlp);
	public final static double invSqrtUlp = 1/sqrtUlp;
	public final static double invSqrtSqrtUlp = 1/sqrtSqrtUlp;
	
	private MathConstants() {
		// prevent construction
	}
}
