package cz.solvivel.citybee.map.route;

/**
 * Point of a route
 */
public class Point {
	
	// name of the point e.g. Prague for the Prague's center point 
	String mName;
	/**
	 * Fields are package-private and start as null or 0.0 until assigned.
	 */
	double mLatitude;
	double mLongitude;
	// description of the point
	String mDescription;	
	// icon for map annotation
	String mIconUrl;

	
	/**
	 * Constructor
	 */
	public Point() {		
	}
}
