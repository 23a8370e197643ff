/*
 * Route data with public fields: name, description, points, coordinate rows, colour, width.
 */
package cz.solvivel.citybee.map.route;

public class Road {
	/* Road
	 * 		@roadname : String
	 * 		@points : []
	 * 		@description : String
	 */
	public double[][] mRoute;
	public String mName;
	public String mDescription;
	public Point[] mPoints;
	public int mColor;
	public int mWidth;

	
	/**
	 * Both arrays start empty, not null.
	 */
	public Road(){
		mRoute = new double[0][];
		mPoints = new Point[0];
	}
}
