/*
 * Shows a web page inside the app, loading the URL passed in the launching intent under the "url"
 * extra. onCreate sets up the WebView with JavaScript and built-in zoom and finds the toolbar
 * views. onResume loads the intent URL only while no URL has been set yet. After that, the inner
 * client drives the toolbar from page events: it shows the progress bar, switches between stop and
 * reload, and turns back and forward on or off from the history.
 */
package cz.solvivel.citybee.embedbrowser;

import android.app.Activity;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ImageButton;
import android.widget.ProgressBar;

import cz.solvivel.citybee.CityBeeActivity;
import cz.solvivel.citybee.R;

/*
 * Activity designed for displaying content from given url
 */
public class EmbedBrowserActivity extends Activity {
	
	/**
	 * Every load and navigation goes through this view, so setUrl works only after onCreate has
	 * assigned it.
	 */
	WebView engine;
	/**
	 * Stays null until the first setUrl; after that, onResume stops loading the intent URL again.
	 */
	String myUrl;
	
	ProgressBar loadingBar;
	
	ImageButton backButton;
	/**
	 * Starts as stop while a page loads and becomes reload once it finishes.
	 */
	ImageButton stopButton;
	ImageButton forwardButton;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		
		super.onCreate(savedInstanceState);
	    setContentView(R.layout.embed_browser);	       
	    engine = (WebView) findViewById(R.id.web_engine);
	    engine.getSettings().setJavaScriptEnabled(true);
	    // Link taps go through MyWebViewClient, which opens them in this same view and updates the
	    // toolbar.
	    engine.setWebViewClient(new MyWebViewClient());	
	    //ZOOM
	    engine.getSettings().setBuiltInZoomControls(true);
	    //NAVIGATION BUTTONS
	    backButton = (ImageButton)findViewById(R.id.web_backButton);
	    stopButton = (ImageButton)findViewById(R.id.web_stopButton);
	    forwardButton = (ImageButton)findViewById(R.id.web_forwardButton);
	    // No listeners are attached here; the buttons get actions only in the client callbacks.
	    loadingBar = (ProgressBar)findViewById(R.id.web_loading);
	    
	}
	
	@Override
    public void onStart(){
    	// Shared static counter across activities, raised on every start and lowered in onStop.
    	CityBeeActivity.activitiesCount++;
    	super.onStart();    	
    }
	
	@Override
	public void onResume(){
		super.onResume();
		// Retrieve given url from intent; once loaded, a resume keeps the page the user is on
		Bundle extras = getIntent().getExtras();
		if (extras !=null && myUrl == null)
		{
		    String url = extras.getString("url");
		    setUrl(url);
		}
	}
	
	@Override
    public void onStop(){
    	super.onStop();
    	CityBeeActivity.activitiesCount--;    	
    }

	public void setUrl(String newUrl){
		
		myUrl = newUrl;
		// The load fires onPageStarted and later onPageFinished, which update the toolbar.
		engine.loadUrl(myUrl);	
		
		
	}
	
	/*
	 * Class defines default intercepting of pressing any link to next url
	 */
	private class MyWebViewClient extends WebViewClient {
		
		/**
		 * Holds the view from the latest callback so the button listeners can act on it.
		 */
		WebView myView;
	    @Override
	    public boolean shouldOverrideUrlLoading(WebView view, String url) {
	        view.loadUrl(url);
	        // Returning true marks the URL as handled, since it has already been loaded here.
	        return true;	        
	    }
	    
	    @Override
	    public void onPageFinished(WebView view, String url){
	    	
	    	myView = view;

			super.onPageFinished(view, url);
			
	    	loadingBar.setVisibility(View.GONE);
	    	
	    	// set stop button to be a reload button after url is fully loaded
	    	stopButton.setImageResource(R.drawable.ico_refresh);
	    	stopButton.setOnClickListener(new View.OnClickListener(){
				@Override
				public void onClick(View v) {
					myView.reload();					
				}	    		
	    	});
	    	
	    	// create back button's action    
	    	if(view.canGoBack()){
	    		backButton.setImageResource(R.drawable.ico_back);
	    		backButton.setOnClickListener(new View.OnClickListener(){
	    			@Override
					public void onClick(View v) {
						myView.goBack();					
					}	    		
		    	});
	    	} else {
	    		backButton.setImageResource(R.drawable.ico_back_d);
	    		// With no history, the button shows the disabled icon and loses its listener, so
	    		// taps do nothing.
	    		backButton.setOnClickListener(null);
	    	}    	
	    	
	    	// create forward button's action    	
	    	if(view.canGoForward()){
	    		forwardButton.setImageResource(R.drawable.ico_fwd);
	    		forwardButton.setOnClickListener(new View.OnClickListener(){
	    			@Override
					public void onClick(View v) {
						myView.goForward();					
					}	    		
		    	});
	    	}	else {
	    		forwardButton.setImageResource(R.drawable.ico_fwd_d);
	    		forwardButton.setOnClickListener(null);
	    	}    	
	    }
	    
	    @Override
	    public void onPageStarted(WebView view, String url, Bitmap favicon){
	    	super.onPageStarted(view, url, favicon);	
	    	
	    	// Each new load shows the bar and makes the button stop the load until onPageFinished.
	    	myView = view;
	    	
	    	loadingBar.setVisibility(View.VISIBLE);
	    	
	    	stopButton.setImageResource(R.drawable.ico_stop);
	    	stopButton.setOnClickListener(new View.OnClickListener(){
				@Override
				public void onClick(View v) {
					myView.stopLoading();					
				}	    		
	    	});
	    }
	}

}
