/*
 * Holds a two-dimensional point as boxed x and y coordinates.
 */
package kma.tellikma.data;

public class Punkt {
	public Double x;
	public Double y;
	
	public Punkt(double x0, double y0) {
		x = x0;
		y = y0;
	}

}
