/*
 * Shows one company or action (event) item in two tabs, each holding a WebView filled with HTML
 * built here. onCreate builds the tab contents and the tab-change listener. onResume reads the
 * item id and category from the launching intent, loads the item through DetailDataManager,
 * renders it and wires the options-menu buttons. The field detail always holds the item on screen;
 * switching tabs or picking an action from the list replaces it, and showDetail writes its id and
 * type back into the intent so the next onResume reloads that item. Taps inside the page reach the
 * activity through JavaScriptInterface and MyWebViewClient.
 */
package cz.solvivel.citybee.detail;

import android.app.AlertDialog;
import android.app.TabActivity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.os.Bundle;
import android.provider.ContactsContract;
import android.text.TextUtils;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TabHost;
import android.widget.TabWidget;
import android.widget.TextView;
import android.widget.Toast;

import com.google.analytics.tracking.android.EasyTracker;

import cz.solvivel.citybee.CityBeeActivity;
import cz.solvivel.citybee.R;
import cz.solvivel.citybee.embedbrowser.EmbedBrowserActivity;
import cz.solvivel.citybee.map.GeoPoint;
import cz.solvivel.citybee.map.MapActivity;
import cz.solvivel.citybee.map.MyLocationProvider;
import cz.solvivel.citybee.qrhistory.QrHistoryManager;
import cz.solvivel.citybee.search.SearchFilters;
import cz.solvivel.citybee.search.SearchResultItem;
import cz.solvivel.citybee.search.SearchResultItemAdapter;
import cz.solvivel.citybee.server.CitybeeItemDetail;
import cz.solvivel.citybee.server.Message;
import cz.solvivel.citybee.server.Server;
import cz.solvivel.citybee.user.LoginHelper;

import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Uses the TabActivity host, so getTabHost() returns the TabHost that R.layout.detail must
 * contain; tab index 0 is the company tab and 1 the action tab throughout.
 */
public class DetailActivity extends TabActivity{
	
	/**
	 * Log tag used by launchIntent.
	 */
	private static final String TAG = DetailActivity.class.getCanonicalName();
	
	/**
	 * Lets anonymous listeners and inner classes reach the activity where `this` is the listener
	 * itself.
	 */
	private DetailActivity thisActivity;
	
	private Button saveFavBtn;
	
	private Button shareBtn;
	private Button shareFacebookBtn;
	private Button shareGoogleBtn;
	private Button shareTwitterBtn;

	WebView webview;
	private WebView companyDetailWebView;
	private WebView actionDetailWebView;
	private WebView offerDetailWebView;
	private ListView actionListView;
	
	/**
	 * One Intent reused for every embedded-browser launch; each caller overwrites its "url" extra
	 * right before startActivity.
	 */
	Intent embedBrowserIntent;
	
	/**
	 * Row layout passed to SearchResultItemAdapter when the action tab lists a company's actions.
	 */
	int idRowItem=R.layout.search_result_item;
	
	/**
	 * The keys of the three intent extras that onResume reads and showDetail rewrites for the item
	 * currently shown.
	 */
	public static final String ACTION_ID_KEY = "actionId";
	public static final String CATEGORY_KEY = "category";
	/**
	 * When this extra is true, onResume opens the options menu and updates the QR history entry
	 * for the item.
	 */
	public static final String MENU_OPEN = "openmenu";
	/**
	 * The item on screen, null until onResume loads it; click handlers read it when they fire, so
	 * they act on whatever item is shown at that moment.
	 */
	CitybeeItemDetail detail;
	
	
    private Button webBtn;
    
    private LinearLayout linLayoutCart;
    private LinearLayout linLayoutCalendContatc;
    
    private Button ticketsBtn;
    private Button calendBtn;
    private Button contactBtn;
    private ImageButton actionBtn;
    private ImageButton closeBtn;
    
    private ImageButton closeShareBtn;
    
    private TabHost tabHost;  
    private LinearLayout companyTab;
    private LinearLayout actionTab;
    private LinearLayout offerTab;
    
    /**
     * Index of the tab whose content matches detail (0 company, 1 action); set by onResume and
     * whenever a tab loads a new item.
     */
    private int originalTab;  
       
    private FrameLayout optionsMenu;
    private FrameLayout optionsShareMenu;
    /**
     * Whether the options menu overlay is visible; only toggleMenu flips it.
     */
    private boolean menuOn = false;
    /**
     * Recomputed on every tab change as originalTab == current tab; on the action tab it decides
     * between showing the rendered action page and rebuilding the company's action list.
     */
    private boolean showDetail = true;
    /**
     * While false, toggleMenu does nothing; cleared when the user is on a tab that does not match
     * detail and set again when an item is rendered.
     */
    private boolean enableMenu = true;
    private boolean runMapActivity = false;
    /**
     * When true, onStop shuts down the location provider; cleared when leaving with Back or when
     * opening the map, so the provider keeps running in those cases.
     */
    private boolean endedGPS = true;
    
    /**
     * Copy of the loaded item's favourite flag; onResume chooses the tab strip colour from it.
     */
    private boolean isFavorite;
    
    /**
     * Scratch calendars reused by isSameDate; every call overwrites both.
     */
    Calendar cal1 = GregorianCalendar.getInstance();
	Calendar cal2 = GregorianCalendar.getInstance();

    /**
     * Called when the activity is first created.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        thisActivity = this;
        setContentView(R.layout.detail);
        
        saveFavBtn = (Button) findViewById(R.id.detail_save_favorites_btn);
        
        webBtn = (Button) findViewById(R.id.detail_web_btn);
        
        ticketsBtn = (Button) findViewById(R.id.detail_cart_btn);
        
        shareBtn = (Button) findViewById(R.id.detail_share_btn);
        shareFacebookBtn = (Button) findViewById(R.id.detail_share_facebook_button);
        shareGoogleBtn = (Button) findViewById(R.id.detail_share_google_button);
        shareTwitterBtn = (Button) findViewById(R.id.detail_share_twitter_button);
        
        linLayoutCalendContatc = (LinearLayout) findViewById(R.id.detail_layout_contact_calendar);
        linLayoutCart = (LinearLayout) findViewById(R.id.detail_layout_cart);
        calendBtn = (Button) findViewById((R.id.detail_calendar_btn));
        contactBtn = (Button) findViewById(R.id.detail_contacts_btn);
        
        optionsMenu = (FrameLayout)findViewById(R.id.detail_options_menu);
        optionsShareMenu = (FrameLayout)findViewById(R.id.detail_options_share_menu);
        
        // FILL_PARENT is the older name for MATCH_PARENT; each of these params objects is shared
        // by several views.
        ViewGroup.LayoutParams matchParentParams = new ViewGroup.LayoutParams(ViewGroup.LayoutParams.FILL_PARENT,
		ViewGroup.LayoutParams.FILL_PARENT);
        
        ViewGroup.LayoutParams wrapContentParams = new ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
    	ViewGroup.LayoutParams.WRAP_CONTENT);
        
        // The action tab stacks this list and actionDetailWebView in one layout, and only one of
        // them is visible at a time; the list starts hidden because the tab first shows an
        // action's page.
        actionListView =  new ListView(this);
        actionListView.setLayoutParams(matchParentParams);
        actionListView.setVisibility(View.GONE);
                
        companyDetailWebView = new WebView(this);
        companyDetailWebView.setScrollBarStyle(WebView.SCROLLBARS_INSIDE_OVERLAY);
        companyDetailWebView.setLayoutParams(matchParentParams);
        
        actionDetailWebView = new WebView(this);
        actionDetailWebView.setScrollBarStyle(WebView.SCROLLBARS_INSIDE_OVERLAY);
        actionDetailWebView.setLayoutParams(matchParentParams);
        
        companyTab = new LinearLayout(this);
        companyTab.setLayoutParams(wrapContentParams);
        companyTab.addView(companyDetailWebView);
        
        actionTab = new LinearLayout(this);
        actionTab.setLayoutParams(wrapContentParams);
        actionTab.addView(actionListView);
        actionTab.addView(actionDetailWebView);
        
       
        // Tabs must be added in this order because the rest of the class addresses them by index 0
        // (company) and 1 (action).
        tabHost = getTabHost();
        
        TabHost.TabSpec spec = tabHost.newTabSpec("companyTab")
        		.setIndicator(createIndicatorView(tabHost, getString(R.string.company)))
        		.setContent(new TabHost.TabContentFactory() {
			@Override
			public View createTabContent(String tag) {
				return companyTab;
			}
		});
        tabHost.addTab(spec);
        spec = tabHost.newTabSpec("actionTab").setIndicator(createIndicatorView(tabHost, getString(R.string.action))).setContent(new TabHost.TabContentFactory() {

			@Override
			public View createTabContent(String tag) {
				return actionTab;
			}
		});
        tabHost.addTab(spec);
        
        embedBrowserIntent = new Intent().setClass(this, EmbedBrowserActivity.class);
        
        // Fires on every change of the current tab, including setCurrentTab in onResume; the
        // listener is attached after both tabs exist, so the first tab selection during addTab
        // does not reach it.
        tabHost.setOnTabChangedListener(new TabHost.OnTabChangeListener() {
			
			@Override
			public void onTabChanged(String tabId) {
				
				int tabNo = tabHost.getCurrentTab();

				// The menu and the already rendered page are only available on the tab that
				// matches detail.
				if(originalTab == tabNo){					
					enableMenu = true;
					showDetail = true;
				}else{
					enableMenu = false;
					showDetail = false;
				}				
				
				// Switching to the company tab loads the current item's company and makes it the
				// current item; with a null or empty company id nothing loads and the flags set
				// above stay.
				if(tabNo == 0){
					// company
					if(detail.getCompanyId() != null && !"".equals(detail.getCompanyId())){
						
						// A null result is treated as a missing connection, so the user sees the
						// no-internet dialog.
						CitybeeItemDetail tmpDetail = DetailDataManager.getInstance(getBaseContext()).getDetail(thisActivity, detail.getCompanyId(), "company", checkInternetConnection());
						
						if(tmpDetail == null){
							showNoInternetInfo();
						}else{
							detail = tmpDetail;
							showDetail(companyDetailWebView, detail, CitybeeItemDetail.CARD);
							// The flag only matters on the action tab, so it is cleared once the
							// company tab matches detail.
							showDetail = false;
							originalTab = 0;
							enableMenu = true;
						}
								
					}
				}else if(tabNo == 1){
					// action		
					
					if(showDetail){
						actionDetailWebView.setVisibility(View.VISIBLE);
						actionListView.setVisibility(View.GONE);
						showDetail = false;
					}else{
						// Otherwise the tab lists the actions of the current item's company; a new
						// adapter filtered by the company id is built on every such visit.
						if(detail.getCompanyId() != null && !"".equals(detail.getCompanyId())){
							
							SearchFilters filters = new SearchFilters();
							
					        filters.setCompanyId(detail.getCompanyId());
					        					
					        
					        SearchResultItemAdapter adapter = new SearchResultItemAdapter(idRowItem, thisActivity, "action", "public", "", filters, true, "date");
					        actionListView.setAdapter(adapter);
					        
							// Picking an action loads it, makes it detail and swaps the list for
							// its rendered page, which makes the action tab the matching tab.
							actionListView.setOnItemClickListener(new AdapterView.OnItemClickListener(){
								public void onItemClick(AdapterView<?> parent, View view, int pos, long id){
									SearchResultItem item = (SearchResultItem) actionListView.getAdapter().getItem(pos);
									CitybeeItemDetail tmpDetail = DetailDataManager.getInstance(getBaseContext()).getDetail(thisActivity, item.getItemId(), "action", checkInternetConnection());
									if(tmpDetail == null){
										showNoInternetInfo();
									}else{
										detail = tmpDetail;
										showDetail(actionDetailWebView, detail, CitybeeItemDetail.ACTION);
										actionDetailWebView.setVisibility(View.VISIBLE);
										actionListView.setVisibility(View.GONE);							
										originalTab = 1;
										showDetail = false;
									}
								}
							});
							
							actionDetailWebView.setVisibility(View.GONE);
							actionListView.setVisibility(View.VISIBLE);
							
							// Overwritten at the start of the next tab change by the originalTab
							// comparison.
							showDetail = true;
						}				
					}
					
				}
			}
		});
        
        
       
        actionBtn = (ImageButton) findViewById(R.id.actions_button);
        // The open and both close buttons all call toggleMenu, which flips menuOn; closing also
        // hides the share submenu.
        actionBtn.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				 toggleMenu();
				 
			}
		});

        closeBtn = (ImageButton) findViewById(R.id.menu_close_button);
        closeBtn.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				 toggleMenu();
				 
			}
		});
        
        closeShareBtn = (ImageButton) findViewById(R.id.detail_share_close_button);
        closeShareBtn.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				 toggleMenu();				 
			}
		});
    }
   
    /**
     * Inflates the custom tab label without attaching it, because TabHost attaches indicators
     * itself; showDetail later relabels its TextView with id title.
     */
    private View createIndicatorView(TabHost tabHost, CharSequence label) {
	    LayoutInflater inflater =(LayoutInflater)this.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
	    View tabIndicator = inflater.inflate(R.layout.tab_detail_indicator, tabHost.getTabWidget(), false);
	    
	    TextView tv = (TextView)tabIndicator.findViewById(R.id.title);
	    tv.setText(label);
	    return tabIndicator;
	}
    
    @Override
	public void onStart() {
		// Shared counter of started activities, incremented here and decremented in onStop;
		// analytics start/stop are paired the same way.
		CityBeeActivity.activitiesCount++;
		super.onStart();
		EasyTracker.getInstance().activityStart(this);
	}
    
    /**
     * Colours the tab strip background with the given resource.
     */
    private void setColorTabWidger(int colorId){
  		TabWidget tabw = getTabWidget();
		tabw.setBackgroundResource(colorId);
  	}
    
	 @Override
	 public void onResume() {
		 // Runs on every return to the screen, so the item is reloaded and all listeners set
		 // again; because showDetail rewrites the intent extras, returning from another screen
		 // shows the last item viewed, not the one first opened.
		 super.onResume();
		 
		 // Reset so onStop shuts down the location provider unless Back or the map launch clears
		 // it again.
		 endedGPS = true;
		 
		 // Starts the location provider once; onStop releases it.
		 if(!MyLocationProvider.getInstance().getInit()){
			 MyLocationProvider.getInstance().init(this);
		 }
		 
		 enableMenu = true;
		 
		 // The launching intent must carry extras; getString on a missing bundle throws here.
		 Bundle bundle = getIntent().getExtras();
         
		 String actionId = bundle.getString(ACTION_ID_KEY);
		 String category = bundle.getString(CATEGORY_KEY);
		 
	     // This local copy comes from the intent and is separate from the menuOn field.
	     boolean menuOn = bundle.getBoolean(MENU_OPEN);
	        
	     CitybeeItemDetail loadedDetail = DetailDataManager.getInstance(getBaseContext()).getDetail(thisActivity, actionId, category, checkInternetConnection());

	     // With nothing loaded the screen cannot show anything, so it reports the failure and
	     // closes.
	     if(loadedDetail == null){
	    	 Toast errTst = Toast.makeText(getBaseContext(), R.string.failed_to_load_detail, 1000);
				errTst.show();
				finish();
	     }else{
	    	 isFavorite = loadedDetail.isFavorite();
	    	 
	    	// The yellow strip marks a favourite, and only for a logged-in user.
	    	if(LoginHelper.getInstance().isUserLoggedIn() && isFavorite){
	    		setColorTabWidger(R.color.yelow);
			}else{
				setColorTabWidger(R.color.bacground_grey);
			}
	    	 
	    	detail = loadedDetail;
	    	
	    	// The item type picks the web view, the matching tab and which of the contact and
	    	// calendar buttons shows; a type that is neither renders nothing and leaves
	    	// originalTab unchanged.
	    	if("company".equals(detail.getType())){
	    		showDetail(companyDetailWebView, loadedDetail, CitybeeItemDetail.CARD);	    		
	    		originalTab = 0;
	    		tabHost.setCurrentTab(originalTab);	    		
	    		   			
	    		findViewById(R.id.detail_contacts_btn).setVisibility(View.VISIBLE);	    		
	    		findViewById(R.id.detail_calendar_btn).setVisibility(View.GONE);
	    		
	    	}else if ("action".equals(detail.getType())){
	    		showDetail(actionDetailWebView, loadedDetail, CitybeeItemDetail.ACTION);	    		
	    		originalTab = 1;
	    		tabHost.setCurrentTab(originalTab);	    		
	    		
	    		findViewById(R.id.detail_contacts_btn).setVisibility(View.GONE);
	    		findViewById(R.id.detail_calendar_btn).setVisibility(View.VISIBLE);
	    		
	    	}
	    	
	    	// showDetail above already wrote MENU_OPEN into the intent using the menuOn field,
	    	// which was still false, so a later onResume will not reopen the menu by itself.
	    	if(menuOn){
	    		toggleMenu();
	    		QrHistoryManager.getInstance(getBaseContext()).updateQrHistoryItem(loadedDetail);
	    	}
	    	
	    	// The same button adds or removes, depending on the favourite flag of the item shown
	    	// when it is clicked.
	    	saveFavBtn.setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View v) {
					
					if(detail.isFavorite()){
						removeFromFavorites();
					}else{
						addToFavorites();
					}
				}
			});
		    
	        // Favourites can be changed only while a user is logged in.
	        if(LoginHelper.getInstance().isUserLoggedIn()){
	        	saveFavBtn.setEnabled(true);
	        	saveFavBtn.setClickable(true);
	        }else{
	        	saveFavBtn.setEnabled(false);
	        	saveFavBtn.setClickable(false);
	        }
	        
	        
	        if(detail.getPhone() != null){
	    			if("".equals(detail.getPhone())){
	    				
	    			} 
	    	}
	    	                
	        ticketsBtn.setOnClickListener(new View.OnClickListener() {
	 			public void onClick(View v) {
	 				try{
	 				     Intent intent = new Intent(Intent.ACTION_VIEW);
	 				     String url = detail.getTickets();
	 				     
	 				     if (!url.startsWith("http:") && !url.startsWith("https:")) {
	 				    	 intent.setData(Uri.parse("http://" + url));
	 				    } else {
	 				    	intent.setData(Uri.parse(url));
	 				    }
	 			     
	 				     startActivity(intent);

	 				} 
	 				catch (Exception e) {
	 					Toast errTst = Toast.makeText(getBaseContext(), getString(R.string.webBtn_not_possible), 1000);
	 					errTst.show();
	 				        Log.e("SampleApp", "Failed to invoke call", e);
	 				}      		 			     
	 			}
	 	    }); 
	        // Same scheme handling and error toast as the tickets button, using the item's web
	        // address.
	        webBtn.setOnClickListener(new View.OnClickListener() {
	 			public void onClick(View v) {
	 				try{
	 				     Intent intent = new Intent(Intent.ACTION_VIEW);
	 				     String url = detail.getWww();
	 				     
	 				     if (!url.startsWith("http:") && !url.startsWith("https:")) {
	 				    	 intent.setData(Uri.parse("http://" + url));
	 				    } else {
	 				    	intent.setData(Uri.parse(url));
	 				    }
	 				     
	 				     startActivity(intent);

	 				} 
	 				catch (Exception e) {
	 					Toast errTst = Toast.makeText(getBaseContext(), getString(R.string.webBtn_not_possible), 1000);
	 					errTst.show();
	 				        Log.e("SampleApp", "Failed to invoke call", e);
	 				}
	 				
	 				
	 			}
	 	    });
	        
	     // share
	        shareBtn.setOnClickListener(new View.OnClickListener() {			
				@Override
				public void onClick(View v) {
					// Shows the share submenu over the options menu; toggleMenu hides both
					// together.
					optionsShareMenu.setVisibility(View.VISIBLE);				
				}
			});
	        
	        
	        // Closes the menu, asks the server for a share link for this item and network, and on
	        // state 0 parses JSON with "success" and either "url" (opened in the embedded browser)
	        // or "message" (toasted); any other state toasts the raw response text.
	        shareFacebookBtn.setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View v) {
					toggleMenu();
					
					Message resMsg;
					
					resMsg = Server.getInstance().getShareLink(detail.getType(), detail.getItemId(), getString(R.string.facebook));
					
					try {
						if (resMsg.getState() == 0){
							
							JSONObject resObj = new JSONObject(resMsg.getText());
							
							if (resObj.getBoolean("success")){									
								String url = resObj.getString("url");								
								embedBrowserIntent.putExtra("url", url);
								startActivity(embedBrowserIntent);								
							}else{								
								Toast errTst = Toast.makeText(getBaseContext(), resObj.getString("message"), 1000);
								errTst.show();
							}							
						}
						else{
							Toast.makeText(getBaseContext(), resMsg.getText(), 1000).show();
						}
	        			
					} catch (JSONException e) {
						Toast errTst = Toast.makeText(getBaseContext(), R.string.server_response_error, 1000);
	        			errTst.show();
	        		}
				}
			});
	        // Same flow as the Facebook button, passing the Google network name.
	        shareGoogleBtn.setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View v) {
					toggleMenu();
					
					Message resMsg;
					
					resMsg = Server.getInstance().getShareLink(detail.getType(), detail.getItemId(), getString(R.string.google));
					
					try {
						if (resMsg.getState() == 0){
							
							JSONObject resObj = new JSONObject(resMsg.getText());
							
							if (resObj.getBoolean("success")){									
								String url = resObj.getString("url");								
								embedBrowserIntent.putExtra("url", url);
								startActivity(embedBrowserIntent);								
							}else{								
								Toast errTst = Toast.makeText(getBaseContext(), resObj.getString("message"), 1000);
								errTst.show();
							}							
						}
						else{
							Toast.makeText(getBaseContext(), resMsg.getText(), 1000).show();
						}
	        			
					} catch (JSONException e) {
						Toast errTst = Toast.makeText(getBaseContext(), R.string.server_response_error, 1000);
	        			errTst.show();
	        		}
				}
			});
	        // Same flow as the Facebook button, passing the Twitter network name.
	        shareTwitterBtn.setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View v) {
					toggleMenu();
					
					Message resMsg;
					
					resMsg = Server.getInstance().getShareLink(detail.getType(), detail.getItemId(), getString(R.string.twitter));
					
					try {
						if (resMsg.getState() == 0){
							
							JSONObject resObj = new JSONObject(resMsg.getText());
							
							if (resObj.getBoolean("success")){									
								String url = resObj.getString("url");								
								embedBrowserIntent.putExtra("url", url);
								startActivity(embedBrowserIntent);								
							}else{								
								Toast errTst = Toast.makeText(getBaseContext(), resObj.getString("message"), 1000);
								errTst.show();
							}							
						}
						else{
							Toast.makeText(getBaseContext(), resMsg.getText(), 1000).show();
						}
	        			
					} catch (JSONException e) {
						Toast errTst = Toast.makeText(getBaseContext(), R.string.server_response_error, 1000);
	        			errTst.show();
	        		}
				}
			});
	        
	        
	     // calendar
	        calendBtn.setOnClickListener(new View.OnClickListener() {
	 			public void onClick(View v) {		
	 				
	 				// A calendar event needs both a start and an end date.
	 				if(detail.getStartDate() == null || detail.getEndDate() == null ){
	 					 Toast.makeText(getBaseContext(), getString(R.string.calendar_not_possible), 2000).show();
	 				}else{
	 	 				addCalendarEvent(detail.getName(), detail.getStartDate(), detail.getEndDate(), detail.getAddress(), detail.getPerex());
	 				}
	 			     		 			     
	 			}
	 	    }); 
	        
	        
	        contactBtn.setOnClickListener(new View.OnClickListener() {
	 			public void onClick(View v) {
	 				addContact();				 		 			     
	 			}
	 	    });
		}   
	 }
	 
	 @Override
	 public void onStop() {
		// Undoes onStart's counter and analytics; the location provider stays up when endedGPS was
		// cleared by Back or the map launch.
		super.onStop();
	
		CityBeeActivity.activitiesCount--;
		EasyTracker.getInstance().activityStop(this);
		
		if(endedGPS){
			MyLocationProvider.getInstance().unInit();
		}
		runMapActivity = false;
		
	 }
	 
	 /**
	  * Saves the current item as a favourite on the server; on success it updates detail, the
	  * local cache in DetailDataManager and the button label. A non-zero message state shows
	  * nothing; the tab strip colour changes only at the next onResume.
	  */
	 private void addToFavorites(){
			
			Message resMsg;
			
			resMsg = Server.getInstance().saveFavorite(detail.getType(), detail.getItemId());
			
			if (resMsg.getState() == 0){
    			
    			try {
    				JSONObject resObj = new JSONObject(resMsg.getText());
    				
    				if (resObj.getBoolean("success")){
    					isFavorite = true;
    					detail.setFavorite(true);
    					
    					DetailDataManager.getInstance(getBaseContext()).setDetailFavoriteState(detail.getItemId(), detail.getType(), true);
    					
    					saveFavBtn.setText(R.string.remove_from_favorites);
    				}else{
    					Toast errTst = Toast.makeText(getBaseContext(), resObj.getString("message"), 1000);
    					errTst.show();
    				}
    			} catch (JSONException e) {
    				Toast errTst = Toast.makeText(getBaseContext(), R.string.server_response_error, 1000);
        			errTst.show();
        		}
			}			
		}
		
		/**
		 * Mirror of addToFavorites: removes the favourite on the server and, on success, clears
		 * the flag in detail, in the cache and on the button label.
		 */
		private void removeFromFavorites(){
			
			Message resMsg;
			
			resMsg = Server.getInstance().removeFavorite(detail.getType(), detail.getItemId());
			
			if (resMsg.getState() == 0){
    			
    			try {
    				JSONObject resObj = new JSONObject(resMsg.getText());
    				
    				if (resObj.getBoolean("success")){
    					isFavorite = false;
    					detail.setFavorite(false);
    					
    					DetailDataManager.getInstance(getBaseContext()).setDetailFavoriteState(detail.getItemId(), detail.getType(), false);
    					
    					saveFavBtn.setText(R.string.save_to_favorites);
    				}else{
    					Toast errTst = Toast.makeText(getBaseContext(), resObj.getString("message"), 1000);
    					errTst.show();
    				}
    			} catch (JSONException e) {
    				Toast errTst = Toast.makeText(getBaseContext(), R.string.server_response_error, 1000);
        			errTst.show();
        		}
			}
		}
	 
	 /**
	  * Does nothing while enableMenu is false. Before flipping menuOn it shows the buttons for the
	  * current tab: contact on the company tab, calendar and tickets on the action tab, none
	  * otherwise.
	  */
	 private void toggleMenu() {
		if(enableMenu){
		    if(tabHost.getCurrentTab()==0) {
		    	calendBtn.setVisibility(View.GONE);
	        	contactBtn.setVisibility(View.VISIBLE);
	        	
	        	linLayoutCalendContatc.setVisibility(View.VISIBLE);
	        	ticketsBtn.setVisibility(View.GONE);
	        	linLayoutCart.setVisibility(View.GONE);
		    }else if (tabHost.getCurrentTab()==1) {		    	
		    	calendBtn.setVisibility(View.VISIBLE);	        	
	        	contactBtn.setVisibility(View.GONE);
	        	linLayoutCalendContatc.setVisibility(View.VISIBLE);
	        	ticketsBtn.setVisibility(View.VISIBLE);
	        	
	        	// getTickets must not be null here; an empty ticket address leaves the button
	        	// visible but disabled.
	        	if(detail.getTickets().equals("")){
	        		ticketsBtn.setEnabled(false);
		        	ticketsBtn.setClickable(false);
	        	}else{
	        		ticketsBtn.setEnabled(true);
		        	ticketsBtn.setClickable(true);
	        	}	        	
	        	
	        	linLayoutCart.setVisibility(View.VISIBLE);
		    }else {
		    	calendBtn.setVisibility(View.GONE);
	        	contactBtn.setVisibility(View.GONE);
	        	
	        	linLayoutCalendContatc.setVisibility(View.GONE);
	        	ticketsBtn.setVisibility(View.GONE);
	        	linLayoutCart.setVisibility(View.GONE);
		    }
	        
	        // Opening refreshes the favourite button label from detail; closing also hides the
	        // share submenu.
	        menuOn = !menuOn;
	        if (menuOn) {
	        	optionsMenu.setVisibility(View.VISIBLE);
	        	if(detail != null){
	        		if(detail.isFavorite()){
	        			saveFavBtn.setText(R.string.remove_from_favorites);
	        		}else{
	        			saveFavBtn.setText(R.string.save_to_favorites);
	        		}
	        	}
	        	
	        } else {
	        	optionsMenu.setVisibility(View.GONE);
	        	optionsShareMenu.setVisibility(View.GONE);
	        }
		}
   }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
            // Menu toggles the overlay; Back first closes an open overlay, and only otherwise
            // finishes, keeping the location provider running by clearing endedGPS; other keys use
            // the default handling.
            boolean handled = true;

            if (keyCode == KeyEvent.KEYCODE_MENU) {
                    toggleMenu();
            } else if (keyCode == KeyEvent.KEYCODE_BACK) {
                    if(menuOn) {
                            toggleMenu();
                    } else {
                            endedGPS = false;
                            finish();
                            handled = super.onKeyDown(keyCode, event);
                    }
            } else {
                    handled = super.onKeyDown(keyCode, event);
            }

            return handled;
    }
	 
   /**
    * Renders one item into the given web view, relabels the two tabs and records the item in the
    * intent. `who` selects the sections: ACTION and OFFER include the date line, CARD does not.
    */
   public void showDetail(WebView webView, CitybeeItemDetail detail, int who){
	   
	   enableMenu = true;
	   
	   StringBuilder sb = new StringBuilder();
	   
	   String showDateTime;
	   
	   // For the same calendar day only the end time is appended, e.g. start and end both on one
	   // day give "start date-time - end time"; different days, or a null date, give the full end
	   // date-time.
	   if(isSameDate(detail.getStartDate(),detail.getEndDate())){
		   showDateTime = detail.getStartDateTimeStr() + " - " + detail.getEndTimeStr();
	   }else{
		   showDateTime = detail.getStartDateTimeStr() + " - " + detail.getEndDateTimeStr();
	   }	   
	   
	   	if(CitybeeItemDetail.ACTION == who){
	   		TextView tv = (TextView)tabHost.getTabWidget().getChildAt(0).findViewById(R.id.title);	
	   		tv.setText(getString(R.string.company));
	   		
	   		TextView tv2 = (TextView)tabHost.getTabWidget().getChildAt(1).findViewById(R.id.title);	 
	   		tv2.setText(getString(R.string.action));
	   	}
	   	
	   	// OFFER labels the second tab with the plural actions string; the other two kinds use the
	   	// singular.
	   	if(CitybeeItemDetail.OFFER == who){
	   		TextView tv = (TextView)tabHost.getTabWidget().getChildAt(0).findViewById(R.id.title);	
	   		tv.setText(getString(R.string.company));
	   		
	   		TextView tv2 = (TextView)tabHost.getTabWidget().getChildAt(1).findViewById(R.id.title);	 
	   		tv2.setText(getString(R.string.actions));
	   	}
	   
	   	if(CitybeeItemDetail.CARD == who){
	   		
	   		TextView tv = (TextView)tabHost.getTabWidget().getChildAt(0).findViewById(R.id.title);	
	   		tv.setText(getString(R.string.company));
	   		
	   		TextView tv2 = (TextView)tabHost.getTabWidget().getChildAt(1).findViewById(R.id.title);	 
	   		tv2.setText(getString(R.string.action));
	   	}
	   
	   if(who == CitybeeItemDetail.ACTION ||  who == CitybeeItemDetail.OFFER){
		   
		   sb.append(htmlHeaderBuilder())
		   .append(htmlTitleBuilder(detail.getName()))	   
		   .append(htmlStateBuilder(detail.getStatus()))
		   .append(htmlStateBuilder(showDateTime))
		   .append(htmlImageBuilder(detail.getImageUrl()))	   
		   .append(htmlAddressBuilder(detail.getAddress()))
		   .append(htmlRouteButBuilder())
		   .append(htmlBusButBuilder())		   
		   .append(htmlShortDescBuilder(detail.getPerex()))
		   .append(htmlPhoneButBuilder(detail.getPhone()))
		   .append(htmlEmailButBuilder(detail.getEmail()))
		   .append(htmlWebButBuilder(detail.getWww()))
		   .append(htmlTicketsButBuilder(detail.getTickets()))
		   .append(htmlDescriptionBuilder(detail.getDetail()))
		   .append(htmlFooterBuilder());   
	   }
	   
	   if(who == CitybeeItemDetail.CARD){
		   
		   sb.append(htmlHeaderBuilder())
		   .append(htmlTitleBuilder(detail.getName()))	   
		   .append(htmlStateBuilder(detail.getStatus()))
		   .append(htmlImageBuilder(detail.getImageUrl()))	   
		   .append(htmlAddressBuilder(detail.getAddress()))
		   .append(htmlRouteButBuilder())
		   .append(htmlBusButBuilder())		   
		   .append(htmlShortDescBuilder(detail.getPerex()))
		   .append(htmlPhoneButBuilder(detail.getPhone()))
		   .append(htmlEmailButBuilder(detail.getEmail()))
		   .append(htmlWebButBuilder(detail.getWww()))
		   .append(htmlTicketsButBuilder(detail.getTickets()))
		   .append(htmlDescriptionBuilder(detail.getDetail()))
		   .append(htmlFooterBuilder()); 
	   }
	   
	   // The client routes every link tap; JavaScript is needed for the "Detail" calls in the
	   // image and button onClick handlers.
	   webView.setWebViewClient(new MyWebViewClient());
	   webView.getSettings().setJavaScriptEnabled(true);
	   webView.addJavascriptInterface(new JavaScriptInterface(this), "Detail");
	   // The base URL is the app's html asset folder, so detail.css and the ico_*.png files in the
	   // markup resolve relative to it.
	   webView.loadDataWithBaseURL("file:///android_asset/html/",sb.toString(), "text/html" , "UTF-8", null);
	   // Writes the shown item back into the intent so onResume reloads it, and stores the current
	   // menu state.
	   getIntent().putExtra(DetailActivity.ACTION_ID_KEY,detail.getItemId());
	   getIntent().putExtra(DetailActivity.CATEGORY_KEY,detail.getType());
	   getIntent().putExtra(DetailActivity.MENU_OPEN,menuOn);
	   
   }
   
 /**
  * Opens html, body and the detail div; htmlFooterBuilder closes them, and every section is
  * appended in between.
  */
 private String htmlHeaderBuilder(){
	   return "<html> <head> <meta name='viewport' content='width=device-width, initial-scale=1.0, user-scalable=no' /> <meta http-equiv='content-type' content='text/html; charset=UTF-8' /> <title>Detail</title>"
	                          + " <link rel='stylesheet' href='detail.css' type='text/css' /> </head> <body> <div id='detail'>";
   }
   
   /**
    * A null or empty title still emits an empty h1; text is HTML-escaped so characters such as <
    * or & in the data cannot break the markup.
    */
   private String htmlTitleBuilder(String title){
	   String s1 = "";
	   if(title != null){
		   if(!"".equals(title)){
			   s1 = title;
		   }
	   }		   
	   String res =  "<h1 id='title'>" + TextUtils.htmlEncode(s1) + "</h1>";
	   return res;
   }
   
   private String htmlStateBuilder(String state){
	   String s1 = "";
	   if(state != null){
		   if(!"".equals(state)){
			   s1 = state;
		   }
	   }		   
	   String res = "<p id='state'>" + TextUtils.htmlEncode(s1) + "</p>";
	   return res;
   }
   
   /**
    * With no image URL the img gets an empty src; tapping the image calls showImageGallery through
    * the "Detail" interface.
    */
   private String htmlImageBuilder(String imageUrl){
	   String s1 = "";
	   if(imageUrl != null){
		   if(!"".equals(imageUrl)){
			   s1 = imageUrl;
		   }
	   }		   
	   String res =  "<a href='#' onClick=\"Detail.showImageGallery()\"><img id='mainImage' src='" + TextUtils.htmlEncode(s1) + "' /></a>";
	   return res;
   }
   
   /**
    * Semicolons become spaces before escaping, e.g. "Main 1;Town" is shown as "Main 1 Town".
    */
   private String htmlAddressBuilder(String address){
	   String s1 = "";
	   if(address != null){
		   if(!"".equals(address)){
			   s1 = address;
		   }
	   }		   
	   if(s1.contains(";")){
		   s1 = s1.replace(";", " ");
	   }
	   String res =  "<address id=" + "'addr'" + "> " + TextUtils.htmlEncode(s1) + "</address>";
	   return res;
   }
   
   /**
    * The route and transport buttons are always emitted; their labels come from string resources
    * and are not escaped.
    */
   private String htmlRouteButBuilder(){
	   String res = "<p id='route' class='but'><a href='#' onClick=\"Detail.showRouteTo()\"><img src='ico_route.png' width='30' height='30' /><span><span><span>"+ getString(R.string.find_route) +"</span></span></span></a></p>";
	   return res;
   }
   
   private String htmlBusButBuilder(){
	   String res = "<p id='bus' class='but'><a href='#' onClick=\"Detail.showPubTransportTo()\"><img src='ico_bus.png' width='30' height='30' /><span><span><span>"+ getString(R.string.find_public_transport) +"</span></span></span></a></p>";
	   return res;
   }
   
   

   private String htmlShortDescBuilder(String shortDesc){
	   String s1 = "";
	   if(shortDesc != null){
		   if(!"".equals(shortDesc)){
			   s1 = shortDesc;
		   }
	   }		   
	   String res =  "<p id='shortDesc'>"+ TextUtils.htmlEncode(s1) + "</p>";
	   return res;
   }
   
   
   /**
    * With a null or empty phone the section is left out entirely; the tel: link is handled by
    * MyWebViewClient.
    */
   private String htmlPhoneButBuilder(String phone){
	   String res = "";
	   if(phone != null){
		   if(!"".equals(phone)){
			   String encPhone = TextUtils.htmlEncode(phone);
			   res = res + "<p id='phone' class='but'><a href='tel:"+encPhone+"'><img src='ico_phone.png' width='30' height='30' /><span><span><span>"+encPhone+"</span></span></span></a></p>";
		   }
	   }
	   return res;	   
   }
   
   private String htmlEmailButBuilder(String email){
	   String res = "";
	   if(email != null){
		   if(!"".equals(email)){
			   String encEmail = TextUtils.htmlEncode(email);
			   res = res + "<p id='email' class='but'><a href='mailto:"+encEmail+"'><img src='ico_email.png' width='30' height='30' /><span><span><span>"+encEmail+"</span></span></span></a></p>";
		   }
	   }
	   return res;	   
   }
   
   private String htmlWebButBuilder(String webUrl){
	   String res = "";
	   if(webUrl != null){
		   
		   if(!"".equals(webUrl)){
			   if(!webUrl.startsWith("http:") && !webUrl.startsWith("https:")){  
				   webUrl = "http://" + webUrl; 
			   }			   
			   String encWebUrl = TextUtils.htmlEncode(webUrl);
			   res = res + "<p id='web' class='but'><a href='"+encWebUrl+"'><img src='ico_web.png' width='30' height='30' /><span><span><span>"+encWebUrl+"</span></span></span></a></p>";
		   }
	   }
	   return res;	   
   }
   
   /**
    * Same prefix rule as the web section; the visible label is a fixed resource string instead of
    * the address.
    */
   private String htmlTicketsButBuilder(String ticketsWeb){
	   String res = "";
	   if(ticketsWeb != null){
		   if(!"".equals(ticketsWeb)){
			   if (!ticketsWeb.startsWith("http:") && !ticketsWeb.startsWith("https:")) {
				   ticketsWeb = "http://" + ticketsWeb;
			   }
			   res = res + "<p id='tickets' class='but'><a href='"+TextUtils.htmlEncode(ticketsWeb)+"'><img src='ico_tickets.png' width='30' height='30' /><span><span><span>"+getString(R.string.buy_tickets)+"</span></span></span></a></p>";
		   }
	   }
	   return res;
   }
   
   /**
    * The long description is escaped too, so any markup in it shows as plain text.
    */
   private String htmlDescriptionBuilder(String desc){	   
	   String res = "";
	   if(desc != null){
		   if(!"".equals(desc)){
			   res = res + "<div id='longDesc'>" + TextUtils.htmlEncode(desc) + "</div>";
		   }
	   }
	   return res;
   }
   
   private String htmlFooterBuilder(){
	   return "</div>     </body> </html>";
   }
   
   
   
   /**
    * Builds an insert-event request using the "beginTime"/"endTime" extras in milliseconds since
    * the epoch; it also saves the item as a favourite on the server before launching the calendar.
    */
   final void addCalendarEvent(String summary, Date start,  Date end, String location, String description) {
	  Intent intent = new Intent(Intent.ACTION_EDIT);
	  intent.setType("vnd.android.cursor.item/event");
	  long startMilliseconds = start.getTime();
	  intent.putExtra("beginTime", startMilliseconds);
	  long endMilliseconds = end.getTime();
	  intent.putExtra("endTime", endMilliseconds);
	  intent.putExtra("title", summary);
	  intent.putExtra("eventLocation", location);
	  intent.putExtra("description", description);
	  
	  addToFavorites();
	  
	  launchIntent(intent);
	}
   
   /**
    * Pre-fills a new or edited contact from the item, skipping empty fields through putExtra; like
    * addCalendarEvent it saves the item as a favourite before launching.
    */
   final void addContact() {
	   Intent intent = new Intent(Intent.ACTION_INSERT_OR_EDIT,ContactsContract.Contacts.CONTENT_URI);
	   intent.setType("vnd.android.cursor.item/contact");
	   
	   putExtra(intent, ContactsContract.Intents.Insert.NAME, detail.getName());
	   putExtra(intent, ContactsContract.Intents.Insert.PHONE, detail.getPhone());
	   putExtra(intent, ContactsContract.Intents.Insert.EMAIL, detail.getEmail());
	   putExtra(intent, ContactsContract.Intents.Insert.POSTAL, detail.getAddress());
  
	   addToFavorites();
	   
	   launchIntent(intent);
	}

	 /**
	  * Ignores null; the flag drops the launched screen from the task when the task is reset from
	  * the launcher, and a missing handler app produces an alert dialog.
	  */
	 void launchIntent(Intent intent) {
	  if (intent != null) {
	  	intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_WHEN_TASK_RESET);
	    Log.d(TAG, "Launching intent: " + intent + " with extras: " + intent.getExtras());
	    try {
	      startActivity(intent);
	    } catch (ActivityNotFoundException e) {
		  AlertDialog.Builder builder = new AlertDialog.Builder(this);
		  builder.setTitle("CityBee");
	  	  builder.setMessage("Nebylo mozne spustit aktivitu.");
		  builder.setPositiveButton(R.string.button_ok, null);
		  builder.show();
	    }
	  }
	}
	

  	/**
  	 * Called from JavaScriptInterface to show a short message.
  	 */
  	public void makeMyToast(String toast){
			Toast.makeText(getBaseContext(),toast, 1000).show();		    				     
		}  	
  	
  	
  	/**
  	 * Methods called from page JavaScript under the name "Detail"; each reads the outer detail at
  	 * call time and needs a network connection.
  	 */
  	public class JavaScriptInterface {
  	    DetailActivity activity;

  	    /** Instantiate the interface */
  	    JavaScriptInterface(DetailActivity activity) {
  	        this.activity = activity;
  	    }
  	    
	    /**
	     * Opens the gallery for the current item by id and category.
	     */
	    public void showImageGallery() {
	    			    	
	    	if(activity.checkInternetConnection()){
	  	    	Intent galleryIntent = new Intent().setClass(this.activity, DetailGalleryActivity.class);	  	    		
	  	    	galleryIntent.putExtra("itemid",detail.getItemId());	
	  	    	galleryIntent.putExtra(CATEGORY_KEY,detail.getType());
	  		    activity.launchIntent(galleryIntent);
  	    	}else{
  	    		showNoInternetInfo();
  	    	}	    	
	    }
  	  
  	/**
  	 * Opens the map in navigation mode towards the item's coordinates; clearing endedGPS keeps the
  	 * location provider running while the map is shown.
  	 */
  	public void showRouteTo() {
	    	
  	    	if(activity.checkInternetConnection()){
	  	    	Intent mapIntent = new Intent().setClass(this.activity, MapActivity.class);	
	  	    	mapIntent.putExtra("itemid",detail.getItemId());
	  	    	mapIntent.putExtra("navigate",true);
	  	    	mapIntent.putExtra("gpslat",detail.getGpsLat());	  	    	
	  	    	mapIntent.putExtra("gpslong",detail.getGpsLong());   	    	
	  	    	mapIntent.putExtra("title",detail.getName());
	  	    	mapIntent.putExtra("company",detail.getCompanyName());
	  	    	mapIntent.putExtra("startdate",detail.getStartDateTimeStr());
	  	    	mapIntent.putExtra("enddate",detail.getEndDateTimeStr());
	  	    	mapIntent.putExtra("category",detail.getCategory());
	  	    	
	  	    	runMapActivity = true;
	  	    	endedGPS = false;
	  	    	
	  	    	activity.launchIntent(mapIntent);
  	    	}else{
  	    		showNoInternetInfo();
  	    	}  	    	  	    	
	    }
  	
  	/**
  	 * Needs both a connection and a current location. Builds a transit-connection search URL from
  	 * the current position to the item's coordinates and opens it in the embedded browser;
  	 * GeoPoint holds microdegrees, so 50087000/1E6 gives 50.087.
  	 */
  	public void showPubTransportTo() {
  		if(activity.checkInternetConnection()){
	    		GeoPoint myGeoPoint = null;
	    		
	    		if(MyLocationProvider.getInstance().getCurrentGeoPoint() != null){
	    			myGeoPoint = MyLocationProvider.getInstance().getCurrentGeoPoint();
	    		}
	    		
	    		if(myGeoPoint != null){
	    			StringBuilder url = new StringBuilder();
	    			
	    			url.append("http://m.jizdnirady.idnes.cz/ConnMHD.aspx?JR=PID&odkud=loc:")
	    			.append(myGeoPoint.getLatitudeE6()/1E6).append(";").append(myGeoPoint.getLongitudeE6()/1E6)
	    					.append("&kam=loc:")
	    			.append(detail.getGpsLat()).append(";")
	    			.append(detail.getGpsLong())
	    			.append("&Lang=C")
	    			.append("&Format=4")
	    			.append("&cmd=search");	    			
	    			
	    			embedBrowserIntent.putExtra("url", url.toString());
					startActivity(embedBrowserIntent);			

				}else{
					thisActivity.makeMyToast(getString(R.string.cannot_get_location));
				}
	    	}else{
	    		showNoInternetInfo();
	    	}
	    }
  	    
  	}
  	
  	/**
  	 * Intercepts every link tap in the detail pages: tel: opens the dialer, mailto: a mail app and
  	 * http(s) the embedded browser. Returning true always means the web view never navigates
  	 * itself, so other schemes, such as the "#" links behind the JavaScript buttons, do nothing.
  	 */
  	final class MyWebViewClient extends WebViewClient {
		public boolean shouldOverrideUrlLoading(WebView view, String url) {
			
			
			if (url.startsWith("tel:")) { 
	           Intent intent = new Intent(Intent.ACTION_DIAL, Uri.parse(url)); 
	           startActivity(intent); 
	        }  
			
			if (url.startsWith("mailto:")) {
				Intent intent = new Intent(android.content.Intent.ACTION_SENDTO);
				intent.setData(Uri.parse(url));
				startActivity(intent);
			}
			
			if (url.startsWith("http:") || url.startsWith("https:")) {
				
				embedBrowserIntent.putExtra("url", url);
				startActivity(embedBrowserIntent);
			}
			return true;
		}
	}
  	
  	/**
  	 * Compares calendar day only, in the default time zone, e.g. 10:00 and 23:00 on one day give
  	 * true; either date null gives false.
  	 */
  	public boolean isSameDate(Date dat1, Date dat2) {
		
		boolean same = false;
		
		if(dat1 != null && dat2 != null){
			cal1.setTime(dat1);
			cal2.setTime(dat2);
			same = cal1.get(Calendar.YEAR) == cal2.get(Calendar.YEAR)
					&& cal1.get(Calendar.MONTH) == cal2.get(Calendar.MONTH)
					&& cal1.get(Calendar.DAY_OF_MONTH) == cal2
							.get(Calendar.DAY_OF_MONTH);
		}
		
		return same;
	}
  	
  	/**
  	 * True only when an active network exists and is both available and connected; no network
  	 * gives false.
  	 */
  	private boolean checkInternetConnection(){

  		ConnectivityManager cm = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
  		if(cm.getActiveNetworkInfo() != null && cm.getActiveNetworkInfo().isAvailable() && cm.getActiveNetworkInfo().isConnected()) {
  			return true;
  		} else {      		
  			return false;
  		}
  	}
  	
  	
  	/**
  	 * A non-cancelable alert whose OK button only dismisses it.
  	 */
  	private void showNoInternetInfo(){
  		AlertDialog.Builder builder = new AlertDialog.Builder(this);

  		builder.setMessage(R.string.no_internet_connection)
  		.setCancelable(false)
  		
  		.setPositiveButton( "OK", new DialogInterface.OnClickListener() {
  		           public void onClick(DialogInterface dialog, int id) {
  		      }
  		});

		AlertDialog alert = builder.create();
		alert.show();
  	}
  	
  	/**
  	 * Adds the extra only for a non-null, non-empty value, so empty item fields leave the target
  	 * form's field blank.
  	 */
  	private static void putExtra(Intent intent, String key, String value) {
		if (value != null && value.length() > 0) {
		  intent.putExtra(key, value);
		}
	}
  	
}
