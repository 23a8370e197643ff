package cz.solvivel.citybee.map;

import android.content.Context;
import android.location.Criteria;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;

/*
 * Singleton Class for providing location data of current user's location
 */
public class MyLocationProvider {

	// singleton's instance
	private static MyLocationProvider instance = new MyLocationProvider();
	
	/**
	 * Created eagerly, so there is one shared instance for the whole process.
	 */
	private LocationManager myLocationManager;
	private LocationListener locationListener_GPS;
	private LocationListener locationListener_network;

	private Location gpsLocation;
	private Location netLocation;
	
	boolean gps_enabled = false;
	boolean network_enabled = false;
	
	// true if provider was successfully initialised
	boolean init = false;
	
	/*
	 * Private constructor of singleton
	 */
	private MyLocationProvider(){		
		
		locationListener_GPS = new LocationListener() {				
			@Override
			public void onStatusChanged(String provider, int status, Bundle extras) {					
			}				
			@Override
			public void onProviderEnabled(String provider) {					
			}				
			@Override
			public void onProviderDisabled(String provider) {
			}				
			@Override
			public void onLocationChanged(Location location) {
				// Only the newest GPS fix is kept; earlier fixes are discarded.
				gpsLocation = location;
			}
		};
			
		locationListener_network = new LocationListener() {
			@Override
			public void onStatusChanged(String provider, int status, Bundle extras) {					
			}				
			@Override
			public void onProviderEnabled(String provider) {					
			}				
			@Override
			public void onProviderDisabled(String provider) {
			}				
			@Override
			public void onLocationChanged(Location location) {
				netLocation = location;
			}
		};
	}
	
	public static MyLocationProvider getInstance(){
		
		if (instance== null) {
			instance = new MyLocationProvider() ;
		}

		return instance;
	}
	
	/*
	 * Initialize location provider
	 * 
	 *  @return always true
	 */
	public boolean init(Context context){
		
		// If already initialised - remove previous GPS location updates
		if(myLocationManager != null){
			// Removes only the GPS listener before re-initialising; the network listener is left
			// as it is.
			myLocationManager.removeUpdates(locationListener_GPS);
		}
		
		// initialise target location provider manager
		myLocationManager = (LocationManager)context.getSystemService(Context.LOCATION_SERVICE);
		
		// Check if GPS service is available
		try{
			// Any exception from the check is treated as the provider being disabled.
			gps_enabled = myLocationManager.isProviderEnabled(LocationManager.GPS_PROVIDER);
		}catch(Exception e){			
			gps_enabled = false;
		}
		
		// Check if NETWORK service is available
		try{
			network_enabled = myLocationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER);
		}catch(Exception e){			
			network_enabled = false;
		}	
		
		// Ask for best available provider that can provide targeted data
		Criteria criteria = new Criteria();
		criteria.setAccuracy(Criteria.ACCURACY_COARSE);    	
    	// The best enabled coarse provider only seeds netLocation; the network branch below
    	// overwrites it when enabled.
    	String provider = myLocationManager.getBestProvider(criteria, true);
    	
    	// Check received provider for last known position
    	if(provider!=null)			
    		netLocation = myLocationManager.getLastKnownLocation(provider);
    		
    	// Updates every 2000 ms with a 0 m minimum distance, so every fix is delivered.
    	if(gps_enabled){
    		// If enabled GPS provider, find last know position using GPS
    		gpsLocation = myLocationManager.getLastKnownLocation(LocationManager.GPS_PROVIDER);
    		// Request location updates every 2s regardless of the distance moved
    		myLocationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER, 
    				2000, 
    				0, 
    				locationListener_GPS); 
    	}
    	
		if(network_enabled){
			// If enabled networking provider, find last know position using network
			netLocation = myLocationManager.getLastKnownLocation(LocationManager.NETWORK_PROVIDER);
			// Request location updates every 2s regardless of the distance moved
    		myLocationManager.requestLocationUpdates(LocationManager.NETWORK_PROVIDER, 
    				2000, 
    				0, 
    				locationListener_network);  
		}
		
		// Set even when neither provider is enabled, so init is always true and never reports
		// failure.
		init = true;
		
		return true;
	}
	
	/*
	 * Un-initiate functionality for location provider
	 */
	public void unInit(){
		
		// Stop all requests to location manager
		if(myLocationManager != null){
			myLocationManager.removeUpdates(locationListener_GPS);
			myLocationManager.removeUpdates(locationListener_network);
			// The last fixes are kept, so getCurrentGeoPoint still returns the old position after
			// unInit.
			myLocationManager = null;
		}
		
		gps_enabled = false;
		network_enabled = false;
		init=false;
	}
	
	public boolean getInit(){
		return init;
	}
	
	public boolean isGPSProvider(){
		return gps_enabled; 
	}
	
	public boolean isNetProvider(){
		return network_enabled;
	}
	
	/*
	 * Find current user's position in the map using prefered GPS data - if not available, find the position using network location data
	 * 
	 *  @return current user's position in a form of GeoPoint
	 */
	public GeoPoint getCurrentGeoPoint(){
		
		// If attribute has been changed by location listeners (and location manager) return current position of user from GPS data
		if (gpsLocation!= null){

			// Any GPS fix wins over a network fix, whatever their age.
			double lati = gpsLocation.getLatitude();
			double lngi = gpsLocation.getLongitude();	
			
			// Converted to micro degrees with truncation, then clipped by GeoPoint.
			return new GeoPoint(
					(int)( lati* 1E6 ), 
					(int)( lngi* 1E6 ));
		}else if(netLocation!= null){
			// GPS data not available, return current position of user from network location data
			double lati = netLocation.getLatitude();
			double lngi = netLocation.getLongitude();	
			
			return new GeoPoint(
					(int)( lati* 1E6 ), 
					(int)( lngi* 1E6 ));
		}else{
			// Null until some provider has given a fix; callers must check.
			return null;
		}			
	}
	
	/*
	 * Find current user's position in the map using prefered GPS data - if not available, find the position using network location data
	 * 
	 *  @return current user's position in a form of Location.class
	 */
	public Location getCurrentLocation(){
		// Same GPS-first preference as getCurrentGeoPoint, returning the raw Location.
		return gpsLocation!= null ? gpsLocation  : netLocation;
	}

}
