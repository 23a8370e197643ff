/*
 * Runs the app's main screen: big and small button rows start the QR scanner, search, favorites
 * and map screens, a pop-up menu offers login, logout, about and quit, and a list shows upcoming
 * actions. onCreate wires every listener once, and it starts the location provider and the
 * category and location managers when online. onStart and onResume do their setup only once
 * showSplachScreen is false: they start the Server, sync QR history, log in, set the favorites
 * look and load today's list. endedGPS links the lifecycle methods: a launcher clears it before
 * starting another screen, onResume sets it again, and onStop stops location updates only while it
 * is set.
 */
package cz.solvivel.citybee;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.os.Bundle;
import android.os.Environment;
import android.view.KeyEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.Toast;

import com.google.analytics.tracking.android.EasyTracker;

import cz.solvivel.citybee.detail.DetailActivity;
import cz.solvivel.citybee.detail.DetailDataManager;
import cz.solvivel.citybee.map.MapActivity;
import cz.solvivel.citybee.map.MyLocationProvider;
import cz.solvivel.citybee.qr.CaptureActivity;
import cz.solvivel.citybee.qrhistory.QrHistoryManager;
import cz.solvivel.citybee.screens.AboutActivity;
import cz.solvivel.citybee.screens.LoginActivity;
import cz.solvivel.citybee.screens.SplashScreen;
import cz.solvivel.citybee.search.SearchActivity;
import cz.solvivel.citybee.search.SearchFilters;
import cz.solvivel.citybee.search.SearchOfflineResultItemAdapter;
import cz.solvivel.citybee.search.SearchResultItem;
import cz.solvivel.citybee.search.SearchResultMainItemAdapter;
import cz.solvivel.citybee.server.CategoriesManager;
import cz.solvivel.citybee.server.LocationsManager;
import cz.solvivel.citybee.server.Server;
import cz.solvivel.citybee.user.LoginHelper;

import java.io.File;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;

public class CityBeeActivity extends Activity {

	private static final String TAG = CityBeeActivity.class.getCanonicalName();
	/**
	 * Read in onCreate, onStart and onResume; nothing in this class clears it, so while it stays
	 * true those methods skip all their server, login and list setup.
	 */
	public static boolean showSplachScreen = true;
	
	//zda se uz uzivatel v tomto behu aplikace zkousel prihlasit
	public static boolean userTriedToLogin = false;
	
	/** admin for dialogs */
	private AlertDialog.Builder myAlertBuilder;
	
	
	private CityBeeActivity thisActivity;
	
	private Button scanBtn;
	private Button searchBtn;
	private Button favBtn;
	private Button mapBtn;
	
	//ikonka nebo seznam nejlepsi akci
	private Button minimizeButton;
	//clicked button
	private ImageButton actionBtn;
	LinearLayout bigButtons;
	LinearLayout smallButtons;
	
	//varianta pro malouikonu
	private Button smallScanBtn;
	private Button smallSearchBtn;
	private Button smallFavBtn;
	private Button smallMapBtn;
	
	
	private ImageButton btn;
	
	
	private Button loginBtn;
	private Button logoutBtn;
	private Button closeBtn;
	
	private boolean menuOn = false;
	
	//pomocna pro zjisteni stavu velkych/malych tlacitek
	private boolean minimizedButtons = false;
	
	// seznam akcí
	ListView initialList;
	
	//datum posledni synchronizace - kvli zapnuti QR historie
	private Date lastSynchroDate;
	
	//indikuje, zda uz byly akce nahrany online; jinak se v onResume nahravaji znovu
	private boolean didInitialSearch = false;
	
	//zda se ma v onStop ukoncit GPS
	private boolean endedGPS = true;

	private Button todayBtn;
	private Button tomorrowBtn;
	

	/**
	 * Raised in every onStart and lowered in every onStop of this activity, so isAppAlive is true
	 * only between those two calls.
	 */
	public static int activitiesCount = 0;
	public static boolean isAppAlive()
	{
		return activitiesCount > 0;
	}
	
	
	
	
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		
		// The splash screen is launched from onCreate, so it opens on top of this screen while the
		// layout below is still being built.
		if ( showSplachScreen )
			startSplashScreen();
		
		super.onCreate(savedInstanceState);
		setContentView(R.layout.main);
		
		thisActivity = this;
		didInitialSearch = false;

		
		//admin for dialogs
		myAlertBuilder = new AlertDialog.Builder(this);
		
		
		//start GPS system
		MyLocationProvider.getInstance().init(this);
		
		//Button, main menu
		scanBtn = (Button )findViewById(R.id.QrButton);
		smallScanBtn = (Button )findViewById(R.id.QrButton_small);
		// Built once here and reused by both scan buttons; the SCAN_MODE extra is passed through
		// to the capture screen.
		Intent scanIntent = new Intent().setClass(this, CaptureActivity.class);
		scanIntent.putExtra("SCAN_MODE", "QR_CODE_MODE");
		android.view.View.OnClickListener scanClickListener = new OnClickListener() {
			@Override
			public void onClick(View v) {
				startActivity(scanIntent);
			}
		};
		scanBtn.setOnClickListener(scanClickListener);
		smallScanBtn.setOnClickListener(scanClickListener);
			
		searchBtn = (Button )findViewById(R.id.SearchButton);
		smallSearchBtn = (Button )findViewById(R.id.SearchButton_small);
		Intent searchIntent = new Intent().setClass(this, SearchActivity.class);
		searchIntent.putExtra("search_type", "everything");
		android.view.View.OnClickListener searchClickListener = new OnClickListener(){			
			@Override
			public void onClick(View v) {
				// Search needs a connection: with none, only the info dialog appears and endedGPS
				// stays as it was.
				if (checkInternetConnection())
				{
					endedGPS = false;
					startActivity(searchIntent);
				}
				else
				{
					showNoInternetInfo();
				}
			}
		};
		searchBtn.setOnClickListener(searchClickListener);
		smallSearchBtn.setOnClickListener(searchClickListener);
			
		
		favBtn = (Button )findViewById(R.id.FavoritesButton);
		smallFavBtn = (Button )findViewById(R.id.FavoritesButton_small);
		
		Intent favIntent = new Intent().setClass(this, SearchActivity.class);
		favIntent.putExtra("search_type", "favorites");
		android.view.View.OnClickListener favClickListener = new OnClickListener(){			
			@Override
			public void onClick(View v) {
				// The big favorites button stays enabled when logged out, so this check, not the
				// button state, stops the screen from opening and shows a toast instead.
				if (LoginHelper.getInstance().isUserLoggedIn())
				{
					endedGPS = false;
					startActivity(favIntent);
				}
				else
				{
					Toast.makeText(getBaseContext(), R.string.citybee_user_must_login, 2000).show();
				}
			}
		};
		favBtn.setOnClickListener(favClickListener);
		smallFavBtn.setOnClickListener(favClickListener);
		

		mapBtn = (Button )findViewById(R.id.MapButton);
		smallMapBtn = (Button )findViewById(R.id.MapButton_small);
		
		//inicializace mapového intentu
		Intent mapIntent = new Intent().setClass(this, MapActivity.class);
		android.view.View.OnClickListener mapClickListener = new OnClickListener(){			
			@Override
			public void onClick(View v) {
				// Any exception thrown while starting the map screen is caught here and shown as a
				// prompt to install Google Maps.
				try {
					if (checkInternetConnection())
					{
						endedGPS = false;
						startActivity(mapIntent);
					}
					else
					{
						showNoInternetInfo();
					}
				} 
				catch (Exception e) {
					e.printStackTrace();
					Toast.makeText(getBaseContext(), R.string.citybee_googlemaps_install, Toast.LENGTH_LONG).show();
				}
			}
		};
		mapBtn.setOnClickListener(mapClickListener);
		smallMapBtn.setOnClickListener(mapClickListener);
		

		
		//zmena velikosti tlacitek
		minimizeButton = (Button) findViewById(R.id.main_hideButton);
		minimizeButton.setOnClickListener(new OnClickListener(){
			@Override
			public void onClick(View v) {
				toggleButtons();
			}			
		});
		
		bigButtons = (LinearLayout) findViewById(R.id.main_big_buttons_layout);
		smallButtons = (LinearLayout) findViewById(R.id.main_small_buttons_layout);
		
		
		ImageButton menuClsBtn = (ImageButton) findViewById(R.id.menu_close_button);
		menuClsBtn.setOnClickListener(new OnClickListener(){
			@Override
			public void onClick(View v) {
				toggleMenu();				
			}			
		});

		
		loginBtn = (Button) findViewById(R.id.login_button);
		
		//inicializace loginového intentu
		Intent loginIntent = new Intent().setClass(this, LoginActivity.class);
				
		// After opening the menu-launched login screen, favorites get the logged-in look at once;
		// onResume later sets the look that matches the real login state.
		loginBtn.setOnClickListener(new OnClickListener(){			
			@Override
			public void onClick(View v) {
				if (checkInternetConnection())
				{
					toggleMenu();
					startActivity(loginIntent);
					setStateLoginON();
				}
				else
				{
					showNoInternetInfo();
				}
			}			
		});
		
		logoutBtn = (Button) findViewById(R.id.logout_button);
		logoutBtn.setOnClickListener(new OnClickListener(){			
			@Override
			public void onClick(View v) {
				if (checkInternetConnection())
				{
					// Logout also needs a connection; the menu is toggled (closed if it was open)
					// and favorites are greyed out right away.
					LoginHelper.getInstance().logout(getBaseContext());
					toggleMenu();
					setStateLoginOFF();
					Toast.makeText(getBaseContext(), R.string.login_logout, 1000).show();
				}
				else
				{
					showNoInternetInfo();
				}
			}
		});	
		// Hidden at first; toggleMenu chooses between login and logout each time it runs.
		logoutBtn.setVisibility(View.GONE);
		
		
		Button aboutBtn = (Button) findViewById(R.id.about_button);
		Intent aboutIntent = new Intent().setClass(this, AboutActivity.class);
		
		android.view.View.OnClickListener aboutClickListener = new OnClickListener(){			
			@Override
			public void onClick(View v) {
				toggleMenu();
				startActivity(aboutIntent);
			}
		};
		aboutBtn.setOnClickListener(aboutClickListener);
		
		closeBtn = (Button) findViewById(R.id.close_app_button);
		closeBtn.setOnClickListener(new OnClickListener(){
			@Override
			public void onClick(View v) {
				endApp();			
			}			
		});
			
		
		initialList = (ListView) findViewById(R.id.initial_list);
		
		//zajisti synchronizaci QR historie pri prvnim onStart()
		lastSynchroDate = new Date(0);
		
				
		actionBtn = (ImageButton) findViewById(R.id.actions_button);
		actionBtn.setOnClickListener(new OnClickListener(){
			@Override
			public void onClick(View v) {
				toggleMenu();				
			}			
		});
		
		
		
		// The managers are started here and again on each online onStart, so a screen first
		// created offline gets them once a connection appears.
		if (checkInternetConnection())
		{
			//init LocationsManager
			CategoriesManager.getInstance().init(getBaseContext());
			LocationsManager.getInstance().init(getBaseContext());
		}

		
		todayBtn = ((Button) findViewById(R.id.main_todayButton));
		todayBtn.setOnClickListener(new OnClickListener(){

			@Override
			public void onClick(View v) {
				// The today and tomorrow buttons swap visibility, so only the one for the other
				// day can be pressed; the header text names the list now shown.
				todayBtn.setVisibility(View.GONE);
				tomorrowBtn.setVisibility(View.VISIBLE);
				minimizeButton.setText("Dnešní akce");
				
				loadTodayList();
			}
			
		});
		
		// tomorrowBtn is assigned here, after the today listener is set, but that listener reads
		// the field only when clicked, so it is never null by then.
		tomorrowBtn = ((Button) findViewById(R.id.main_tomorrowButton));
		tomorrowBtn.setOnClickListener(new OnClickListener(){

			@Override
			public void onClick(View v) {
				todayBtn.setVisibility(View.VISIBLE);
				tomorrowBtn.setVisibility(View.GONE);
				minimizeButton.setText("Zítřejší akce");
				
				loadTomorrowList();
			}
			
		});
		

	}
	
	
	
	private void startSplashScreen()
	{
		Intent i = new Intent(this, SplashScreen.class);
		startActivity(i);
	}
	
	

	@Override
	public void onStart() {
		// Counted before super.onStart so the count covers the whole started period.
		activitiesCount++;
		
		super.onStart();
		EasyTracker.getInstance().activityStart(this);

		
		if ( !showSplachScreen )
		{
			// Server is started before QR history and the managers in each started cycle, since
			// they run after it here.
			Server.getInstance().init(getBaseContext());
	        
	        //inicializuje QR historii
	        QrHistoryManager.getInstance(getBaseContext());
	        
	        
	        
	        //aktualizace QR historie jen pokud jsme on-line
	        Date date = new Date();
	         
        	//pokud je zpozdeni vetsi nez 30 minut
        	if (date.getTime() - lastSynchroDate.getTime() > 1800000)
        	{
        		// The elapsed time is in milliseconds: 1800000 = 30 × 60 × 1000. With
        		// lastSynchroDate set to epoch 0 in onCreate, the first onStart after creation
        		// always passes this test.
        		if (checkInternetConnection())
    			{
        			// Detail cleanup and the QR history update both start only when online.
        			DetailDataManager.getInstance(getApplicationContext()).startCleaningDetails(getBaseContext());
        	   
        			QrHistoryManager.getInstance(getBaseContext()).startUpdating(getBaseContext());
        			// The time is stored only after a sync has started, so an offline start leaves
        			// the old time and the next onStart tries again.
        			lastSynchroDate = new Date();
    			}
        	}
        	
        	if (checkInternetConnection())
			{
        		//init LocationsManager
        		CategoriesManager.getInstance().init(getBaseContext());
        		LocationsManager.getInstance().init(getBaseContext());
			}

		}
	}
	
	
	
	@Override
	public void onResume() {
		super.onResume();
		
		// GPS se v onStop ukonci, pokud se mezitim nepreslo na dalsi aktivitu
		
		if ( !showSplachScreen )
		{
			// Set again on every resume; each launcher that opens another screen clears it, so
			// onStop keeps location running only for those moves.
			endedGPS = true;		
			
			if ( !MyLocationProvider.getInstance().getInit() )
	    		MyLocationProvider.getInstance().init(this);
			
			
			//login requires Server, so it should be here after waiting for Server
	        if ( !showSplachScreen ) {
	        	
	        	// prihlaseni, pokud uzivatel neni prihlasen a jeste se nezkousel prihlasit, nebo pokud chybi session
	        	if ( ( !LoginHelper.getInstance().isUserLoggedIn() && !userTriedToLogin) 
	        			|| "".equals(LoginHelper.getInstance().getSession()) )
	        	{
	        		// Login runs when the user is logged out and this run of the app has not tried
	        		// yet, or when the session is empty. userTriedToLogin then stops further tries
	        		// on later resumes unless the session is empty.
	        		LoginHelper.getInstance().init(this, checkInternetConnection());  
	        		userTriedToLogin = true;
	        	}
	        	
	        	// Location updates are stopped here before the screen is shown.
	        	if ( MyLocationProvider.getInstance().getInit() )
	        		MyLocationProvider.getInstance().unInit(); //stop getting gps	        	
	        	
	        	
	        	// The favorites buttons always end up matching the login state, which also
	        	// replaces the early logged-in look set by the login button.
	        	if ( !LoginHelper.getInstance().isUserLoggedIn() )
	        		setStateLoginOFF();
	        	else
	        		setStateLoginON();
	        }
	        
	        
	        
			//pri prvnim spusteni ukaze uzivateli uvodni zpravu a vytvori prazdny soubor pro kontrolu pristiho spusteni
			
			File cacheDir;
			// The marker lives on external storage when it is mounted, else in the app's internal
			// cache.
			if(Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED))
			    cacheDir=new File(android.os.Environment.getExternalStorageDirectory(),"CityBee_cache");
			else
			    cacheDir = this.getBaseContext().getCacheDir();
			
			// This branch does not create the directory, so the welcome dialog shows on every
			// resume until the directory exists.
			if(!cacheDir.exists())
			{
				AlertDialog alert;
				AlertDialog.Builder builder = new AlertDialog.Builder(this);
				 builder.setMessage(R.string.welcome_citybee)
				       .setCancelable(false)
				       .setPositiveButton("OK", new DialogInterface.OnClickListener() {
				           public void onClick(DialogInterface dialog, int id) {
				           }
				       });
				alert = builder.create();
				alert.show();
			}
			else
			{
				File firstFile = new File(cacheDir,"firsttime");
				// The empty firsttime file marks that the welcome message was seen. If creating it
				// fails, the error is ignored and the dialog returns on the next resume.
				if (!firstFile.exists())
				{
					AlertDialog alert;
					AlertDialog.Builder builder = new AlertDialog.Builder(this);
					 builder.setMessage(R.string.welcome_citybee)
					       .setCancelable(false)
					       .setPositiveButton("OK", new DialogInterface.OnClickListener() {
					           public void onClick(DialogInterface dialog, int id) {
					           }
					       });
					alert = builder.create();
					alert.show();
					
					//vytvor prazdny soubor
					try {
						firstFile.createNewFile();
					} catch (IOException e) {
						// chyby pri takovczeto vytvoreni souboru nemuseji byt zpracovavany
					}
				}
			}
			
			
			
			
			// nastaveni uvodniho listu 
			if (!didInitialSearch)
			{
				// didInitialSearch is set only by an online load, so an offline start shows the
				// offline list and retries online on the next resume.
				loadTodayList();
			}
		}
		
	}
	
	
	
	
	/**
	 * Builds the same online or offline action list as loadTodayList, with default filters and the
	 * same click handling.
	 */
	private void loadList()
	{
		SearchFilters initFilters = new SearchFilters();

		if (checkInternetConnection())
		{
			didInitialSearch = true;
			
			initialList.setAdapter(new SearchResultMainItemAdapter(
					this, 
					"action", 
					"public", 
					"", 
					initFilters,
					true,
					"startdate",
					50));
			
			initialList.setOnItemClickListener(new OnItemClickListener() {
				@Override
				public void onItemClick(AdapterView<?> parent, View view, int pos, long id) {
					
					//Get the ID from the Item object included in search results
					Intent myIntent = new Intent().setClass(CityBeeActivity.this, DetailActivity.class);
					Bundle b = new Bundle();
					// The clicked row is read from whichever adapter is set when the click
					// happens, cast to SearchResultItem, and its id is passed as actionId with
					// category action.
					b.putString("actionId", ((SearchResultItem) (initialList.getAdapter()).getItem(pos)).getItemId());
					b.putString("category", "action");
					myIntent.putExtras(b);
					
					// Cleared so that onStop keeps location running while the detail screen is
					// open.
					endedGPS = false;
					startActivity(myIntent);
				}
			});
		}
		else
		{
			initialList.setAdapter(new SearchOfflineResultItemAdapter(
					this, 
					"action", 
					"", 
					false,
					initFilters,
					true,
					"startdate"));
		
			initialList.setOnItemClickListener(new OnItemClickListener() {
				@Override
				public void onItemClick(AdapterView<?> parent, View view, int pos, long id) {
			
					//Get the ID from the Item object included in search results
					Intent myIntent = new Intent().setClass(CityBeeActivity.this, DetailActivity.class);
					Bundle b = new Bundle();
					b.putString("actionId", ((SearchResultItem) (initialList.getAdapter()).getItem(pos)).getItemId());
					b.putString("category", "action");
					myIntent.putExtras(b);
					
					endedGPS = false;
					startActivity(myIntent);
				}
			});
		}
	}

	
	
	/**
	 * Default SearchFilters are used. Online, the list uses SearchResultMainItemAdapter with
	 * public, startdate and 50 and marks the initial search done. Offline, it uses
	 * SearchOfflineResultItemAdapter from local data and does not mark it.
	 */
	private void loadTodayList()
	{
		SearchFilters initFilters = new SearchFilters();

		if (checkInternetConnection())
		{
			didInitialSearch = true;
							
			// Setting a new adapter replaces whatever list was shown, such as the tomorrow list.
			initialList.setAdapter(new SearchResultMainItemAdapter(
					this, 
					"action", 
					"public", 
					"", 
					initFilters,
					true,
					"startdate",
					50));
			
			initialList.setOnItemClickListener(new OnItemClickListener() {
				@Override
				public void onItemClick(AdapterView<?> parent, View view, int pos, long id) {
					
					//Get the ID from the Item object included in search results
					Intent myIntent = new Intent().setClass(CityBeeActivity.this, DetailActivity.class);
					Bundle b = new Bundle();
					b.putString("actionId", ((SearchResultItem) (initialList.getAdapter()).getItem(pos)).getItemId());
					b.putString("category", "action");
					myIntent.putExtras(b);
					
					endedGPS = false;
					startActivity(myIntent);
				}
			});
		}
		else
		{
			initialList.setAdapter(new SearchOfflineResultItemAdapter(
					this, 
					"action", 
					"", 
					false,
					initFilters,
					true,
					"startdate"));
		
			// The offline list uses the same click handling as the online one, so details open the
			// same way.
			initialList.setOnItemClickListener(new OnItemClickListener() {
				@Override
				public void onItemClick(AdapterView<?> parent, View view, int pos, long id) {
			
					//Get the ID from the Item object included in search results
					Intent myIntent = new Intent().setClass(CityBeeActivity.this, DetailActivity.class);
					Bundle b = new Bundle();
					b.putString("actionId", ((SearchResultItem) (initialList.getAdapter()).getItem(pos)).getItemId());
					b.putString("category", "action");
					myIntent.putExtras(b);
					
					endedGPS = false;
					startActivity(myIntent);
				}
			});
		}
	}

	
	
	/**
	 * Same as loadTodayList, but the filters start at midnight of the next day and have no end
	 * date.
	 */
	private void loadTomorrowList()
	{
		SearchFilters initFilters = new SearchFilters();
		
		SimpleDateFormat format = new SimpleDateFormat(	"yyyyy-mm-dd" );
		
		Calendar calendarStart = Calendar.getInstance();
		// Time is moved to the start of the next day. For example, a call at 15:40 gives a start
		// of 00:00:00 the next day. Milliseconds are not reset, so the start keeps the current
		// millisecond value.
		calendarStart.add(Calendar.DAY_OF_YEAR, 1); //added 1 day
		calendarStart.set( Calendar.HOUR_OF_DAY, 0 );
		calendarStart.set( Calendar.MINUTE, 0 );
		calendarStart.set( Calendar.SECOND, 0 );
		
		
		initFilters.setStartDate(calendarStart.getTime());
		initFilters.setEndDate(null);

		if (checkInternetConnection())
		{
			// A tomorrow load done online also counts as the initial search, so onResume will not
			// replace it with today's list.
			didInitialSearch = true;
							
			initialList.setAdapter(new SearchResultMainItemAdapter(
					this, 
					"action", 
					"public", 
					"", 
					initFilters,
					true,
					"startdate",
					50));
			
			initialList.setOnItemClickListener(new OnItemClickListener() {
				@Override
				public void onItemClick(AdapterView<?> parent, View view, int pos, long id) {
					
					//Get the ID from the Item object included in search results
					Intent myIntent = new Intent().setClass(CityBeeActivity.this, DetailActivity.class);
					Bundle b = new Bundle();
					b.putString("actionId", ((SearchResultItem) (initialList.getAdapter()).getItem(pos)).getItemId());
					b.putString("category", "action");
					myIntent.putExtras(b);
					
					endedGPS = false;
					startActivity(myIntent);
				}
			});
		}
		else
		{
			initialList.setAdapter(new SearchOfflineResultItemAdapter(
					this, 
					"action", 
					"", 
					false,
					initFilters,
					true,
					"startdate"));
		
			initialList.setOnItemClickListener(new OnItemClickListener() {
				@Override
				public void onItemClick(AdapterView<?> parent, View view, int pos, long id) {
			
					//Get the ID from the Item object included in search results
					Intent myIntent = new Intent().setClass(CityBeeActivity.this, DetailActivity.class);
					Bundle b = new Bundle();
					b.putString("actionId", ((SearchResultItem) (initialList.getAdapter()).getItem(pos)).getItemId());
					b.putString("category", "action");
					myIntent.putExtras(b);
					
					endedGPS = false;
					startActivity(myIntent);
				}
			});
		}
	}


	
	
	/**
	 * Only the small favorites button is enabled or disabled; the big one keeps its click check
	 * and only changes its background.
	 */
	private void setStateLoginON() {
		favBtn.setBackgroundResource(R.drawable.bt_favorite_selector);
		smallFavBtn.setEnabled(true);
		smallFavBtn.setBackgroundResource(R.drawable.bt_favorite_selector);
	} 
	
	

	private void setStateLoginOFF() {
		favBtn.setBackgroundResource(R.drawable.but_main_fav_gray);
		smallFavBtn.setEnabled(false);
		smallFavBtn.setBackgroundResource(R.drawable.but_main_fav_gray);
	}
	
	
	/**
	 * Each call flips minimizedButtons and shows exactly one of the two button rows, with the
	 * arrow background matching the row shown.
	 */
	public void toggleButtons()
	{
		minimizedButtons = !minimizedButtons;
		if (minimizedButtons)
		{
			minimizeButton.setBackgroundResource(R.drawable.but_main_popdown);
			bigButtons.setVisibility(View.GONE);
			smallButtons.setVisibility(View.VISIBLE);
		}
		else
		{
			minimizeButton.setBackgroundResource(R.drawable.but_main_popup);
			bigButtons.setVisibility(View.VISIBLE);
			smallButtons.setVisibility(View.GONE);
		}
	}
	
	
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent intent) {
	   // Only request code 0 with RESULT_OK is handled; the scan text and its format are read from
	   // the result extras.
	   if (requestCode == 0) {
	      if (resultCode == RESULT_OK) {
	         String contents = intent.getStringExtra("SCAN_RESULT");
	         String format = intent.getStringExtra("SCAN_RESULT_FORMAT");
	         // Handle successful scan
	         
	         AlertDialog alert;
		     AlertDialog.Builder builder = new AlertDialog.Builder(this);
		     builder.setMessage(contents)
                    .setCancelable(true);
		     alert = builder.create();
	      }
	   }
	}

	
	
	@Override
	  public boolean onKeyDown(int keyCode, KeyEvent event) {
	    // The menu key toggles the menu and then still reaches super.onKeyDown, since only the
	    // back key returns early.
	    if (keyCode == KeyEvent.KEYCODE_MENU ) { // Capture menu press
	    	toggleMenu();
	    }
	   	
	    if (keyCode == KeyEvent.KEYCODE_BACK)
	    {
	    	// Back closes an open menu instead of asking to quit. Either way the key ends here, so the
	    	// superclass does not finish the activity when the key is released; the dialog ends the app.
	    	if (menuOn)
	    	{
	    		toggleMenu();
	    		return true;
	    	}
	    	else
	    	{
	    		AlertDialog alert = new AlertDialog.Builder(this)
				.setTitle(R.string.really_end_app)
				.setPositiveButton(R.string.button_ok, new DialogInterface.OnClickListener() {
				    public void onClick(DialogInterface dialog, int whichButton) {
				    	endApp();
				    }
				})
				.setNegativeButton(R.string.button_cancel, new DialogInterface.OnClickListener() {
				    public void onClick(DialogInterface dialog, int whichButton) {
				        // User clicked Cancel.
				    }
				})
				.create();

				alert.show();
				return true;
	    	}
	    }
	    
	    return super.onKeyDown(keyCode, event);
	}
	
	
	/**
	 * Login and logout visibility is refreshed on every call, before the menu is shown or hidden,
	 * so opening the menu shows whichever one fits the current login state.
	 */
	public void toggleMenu()
	{
		if (LoginHelper.getInstance().isUserLoggedIn())
		{
			loginBtn.setVisibility(View.GONE);
			logoutBtn.setVisibility(View.VISIBLE);
		}
		else
		{
			loginBtn.setVisibility(View.VISIBLE);
			logoutBtn.setVisibility(View.GONE);
		}
			
		
		// menuOn records whether the menu view is visible; both branches flip it so it stays in
		// step with the view.
		if (!menuOn)
		{
			View menuView = findViewById(R.id.main_options_menu);
			menuView.setVisibility(View.VISIBLE);
			menuOn = !menuOn;
		}
		else
		{
			View menuView = findViewById(R.id.main_options_menu);
			menuView.setVisibility(View.GONE);
			menuOn = !menuOn;
		}
		
	}
	

	/**
	 * Both databases are closed before System.exit ends the process, because after that no further
	 * lifecycle method such as onDestroy runs.
	 */
	private void endApp()
	{
		DetailDataManager.getInstance(getBaseContext()).closeDb();
		QrHistoryManager.getInstance(getBaseContext()).closeDb();
		System.exit(0);
	}
	
	

	@Override
	public void onPause() {
		super.onPause();
	}
	
	@Override
	protected void onStop()
	{
		// The count is lowered here to match the increase in onStart.
		super.onStop();
		EasyTracker.getInstance().activityStop(this);
		activitiesCount--;
		
        // Location updates stop only if no screen launched from here cleared endedGPS since the
        // last resume.
        if (endedGPS)
        {
        	MyLocationProvider.getInstance().unInit();
        }
	}
	
	@Override
	public void onDestroy() {
		super.onDestroy();
		
		// The databases are also closed here for a normal destroy, which does not go through
		// endApp.
		DetailDataManager.getInstance(getBaseContext()).closeDb();
		QrHistoryManager.getInstance(getBaseContext()).closeDb();
	}
	
	
	/**
	   * Check if there is any connectivity
	   * @return true if an active network is available and connected
	   */
	  private boolean checkInternetConnection() {
		  // The null check comes first, so with no active network the method returns false without
		  // calling methods on a null result.
		  ConnectivityManager cm = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
	      return cm.getActiveNetworkInfo() != null && cm.getActiveNetworkInfo().isAvailable() && cm.getActiveNetworkInfo().isConnected();
	  }
	  
	  
	  /**
	   * The dialog cannot be cancelled with back; its OK button does nothing and simply closes it.
	   */
	  private void showNoInternetInfo() {
		  AlertDialog alert;
		  AlertDialog.Builder builder = new AlertDialog.Builder(this);
		  builder.setMessage(R.string.no_internet_connection)
		       .setCancelable(false)
		       .setPositiveButton("OK", new DialogInterface.OnClickListener() {
		           public void onClick(DialogInterface dialog, int id) {
		           }
		       });
		  alert = builder.create();
		  alert.show();
	}
	
}
