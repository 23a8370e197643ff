package cz.solvivel.citybee.map;

/**
 * Class GeoPoint defines a geographic location on the earth's surface - latitude a longitude
 */
public class GeoPoint implements Comparable<GeoPoint> {
  
  /**
   * Degrees are stored as int micro degrees, e.g. 50.087 becomes 50087000.
   */
  private static final int CONVERSION_FACTOR = 1000000;
  /**
   * Latitude is clipped to about ±85.05 degrees, not ±90.
   */
  static final double LATITUDE_MAX =  85.05113;
  static final double LATITUDE_MIN = -85.05113;
  static final double LONGITUDE_MAX =  180.0;
  static final double LONGITUDE_MIN = -180.0;
  
  private final int latitudeE6;
  private final int longitudeE6;
  private final int hashCode;
  
  /**
   * Creates a new `GeoPoint` instance from a latitude and longitude coordinate pair.
   * 
   * @param latitude the latitude coordinate of this `GeoPoint`.
   * @param longitude the longitude coordinate of this `GeoPoint`.
   */
  public GeoPoint(double latitude, double longitude) {
    // The int cast truncates toward zero, and a value past the int range becomes Integer.MAX_VALUE
    // or MIN_VALUE before clipping.
    this.latitudeE6 = clipLatitude((int) (CONVERSION_FACTOR * latitude));
    this.longitudeE6 = clipLongitude((int) (CONVERSION_FACTOR * longitude));
    // Both coordinates are final, so the hash is computed once and cached.
    this.hashCode = calculateHashCode();
  }
  
  /**
   * Creates a new `GeoPoint` instance from a latitude and longitude coordinate pair. The
   * latitude and longitude values have to be multiplied by 1E06 and converted to
   * type `int` when calling this constructor.
   * 
   * @param latitudeE6 the latitude coordinate of this `GeoPoint`.
   * @param longitudeE6 the longitude coordinate of this `GeoPoint`.
   */
  public GeoPoint(int latitudeE6, int longitudeE6) {
    this.latitudeE6 = clipLatitude(latitudeE6);
    this.longitudeE6 = clipLongitude(longitudeE6);
    this.hashCode = calculateHashCode();
  }

  @Override
  public int compareTo(GeoPoint other) {
    // Orders by longitude first, then latitude; returns 0 exactly when equals returns true.
    if (this.longitudeE6 > other.longitudeE6) {
      return 1;
    } else if (this.longitudeE6 < other.longitudeE6) {
      return -1;
    } else if (this.latitudeE6 > other.latitudeE6) {
      return 1;
    } else if (this.latitudeE6 < other.latitudeE6) {
      return -1;
    }
    return 0;
  }

  @Override
  public boolean equals(Object obj) {
    if (this == obj) {
      return true;
    } else if (!(obj instanceof GeoPoint)) {
      return false;
    }
    GeoPoint other = (GeoPoint) obj;
    // Compares clipped micro degree values, so two inputs clipped to the same bound are equal.
    if (this.latitudeE6 != other.latitudeE6) {
      return false;
    } else if (this.longitudeE6 != other.longitudeE6) {
      return false;
    }
    return true;
  }

  /**
   * The latitude coordinate of this `GeoPoint` in degrees.
   * 
   * @return the latitude coordinate as floating point value.
   */
  public double getLatitude() {
    return this.latitudeE6 / (double) CONVERSION_FACTOR;
  }

  /**
   * The latitude coordinate of this `GeoPoint` in micro degrees (degrees * 10^6).
   * 
   * @return the latitude coordinate as integer value.
   */
  public int getLatitudeE6() {
    return this.latitudeE6;
  }

  /**
   * The longitude coordinate of this `GeoPoint` in degrees.
   * 
   * @return the longitude coordinate as floating point value.
   */
  public double getLongitude() {
    return this.longitudeE6 / (double) CONVERSION_FACTOR;
  }

  /**
   * The longitude coordinate of this `GeoPoint` in micro degrees (degrees * 10^6).
   * 
   * @return the longitude coordinate as integer value.
   */
  public int getLongitudeE6() {
    return this.longitudeE6;
  }

  @Override
  public int hashCode() {
    return this.hashCode;
  }
  
  @Override
  public String toString() {
    // Micro degrees with latitude first, e.g. "50087000,14421000".
    return new StringBuilder()
        .append(this.latitudeE6)
        .append(",")
        .append(this.longitudeE6)
        .toString();
  }
  
  private int calculateHashCode() {
    int result = 7;
    int prime = 31;
    // Gives 6727 + 31 * lat + lon, with int overflow wrapping silently.
    result = prime * result + this.latitudeE6;
    result = prime * result + this.longitudeE6;
    return result;
  }

  private int clipLatitude(int value) {
    // Any value beyond a bound is replaced by that bound, never rejected.
    if (value < LATITUDE_MIN * CONVERSION_FACTOR) {
      return (int) (LATITUDE_MIN * CONVERSION_FACTOR);
    } else if (value > LATITUDE_MAX * CONVERSION_FACTOR) {
      return (int) (LATITUDE_MAX * CONVERSION_FACTOR);
    }
    return value;
  }
  
  private int clipLongitude(int value) {
    if (value < LONGITUDE_MIN * CONVERSION_FACTOR) {
      return (int) (LONGITUDE_MIN * CONVERSION_FACTOR);
    } else if (value > LONGITUDE_MAX * CONVERSION_FACTOR) {
      return (int) (LONGITUDE_MAX * CONVERSION_FACTOR);
    }
    return value;
  }
  
}
