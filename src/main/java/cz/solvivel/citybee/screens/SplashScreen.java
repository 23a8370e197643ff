/*
 * Shows the splash layout for a fixed time by posting a delayed Runnable to a Handler created in
 * onCreate. When it runs, it clears CityBeeActivity.showSplachScreen and finishes. Like the other
 * screens, it raises CityBeeActivity.activitiesCount in onStart and lowers it in onStop.
 */
package cz.solvivel.citybee.screens;

import android.app.Activity;
import android.os.Bundle;
import android.os.Handler;

import cz.solvivel.citybee.CityBeeActivity;
import cz.solvivel.citybee.R;

/**
 * Shown over CityBeeActivity at start. After SPLASH_TIME it clears CityBeeActivity.showSplachScreen
 * and finishes, so CityBeeActivity's onStart and onResume do their work when it comes back.
 */
public class SplashScreen extends Activity {

	/** delka zobrazeni v ms: how long the splash is shown */
	public static final int SPLASH_TIME = 2000;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.splash);

		new Handler().postDelayed(new Runnable() {
			@Override
			public void run() {
				CityBeeActivity.showSplachScreen = false;
				finish();
			}
		}, SPLASH_TIME);
	}

	@Override
	public void onStart() {
		CityBeeActivity.activitiesCount++;
		super.onStart();
	}

	@Override
	public void onStop() {
		super.onStop();
		CityBeeActivity.activitiesCount--;
	}
}
