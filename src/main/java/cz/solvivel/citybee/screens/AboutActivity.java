/*
 * Shows the about screen by loading a bundled HTML page from the app's assets into a WebView, and
 * keeps CityBeeActivity's shared started-activity counter in step with this screen.
 */
package cz.solvivel.citybee.screens;

import android.app.Activity;
import android.os.Bundle;
import android.webkit.WebView;

import cz.solvivel.citybee.CityBeeActivity;
import cz.solvivel.citybee.R;

public class AboutActivity extends Activity {
	
	/** Called when the activity is first created. */
    @Override
    public void onCreate(Bundle savedInstanceState) {
    	
        super.onCreate(savedInstanceState);
        
        setContentView(R.layout.about);
        
        getApplicationContext();
        WebView webView = (WebView) findViewById(R.id.about_webView);
        webView.loadUrl("file:///android_asset/html/info.html");
        
    }
    @Override
    public void onStart() {
    	// The counter goes up before super.onStart and down after super.onStop, so the shared
    	// count includes this screen for its whole started span.
    	CityBeeActivity.activitiesCount++;
    	super.onStart();
    }
    
    @Override
    public void onStop() {
    	super.onStop();
    	CityBeeActivity.activitiesCount--;
    	
    }

}
