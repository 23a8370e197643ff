/*
 * Shows search results for companies and actions in two tabs and lets the user narrow them through
 * an overlay of filter panels. Edits in the panels go to staged state: tempFilters, the working
 * and middle subcategory maps, the Tmp toggle pair and the location lists. The committed
 * searchFilters, subcategoriesSelected and the two booleans change only when the basic options OK
 * is pressed, and that press reruns the search. A search uses an online adapter when a network is
 * connected and an offline one otherwise, and it replaces the adapters of both list views. Panels
 * open and close through toggle methods that flip a flag and swap visibility, and the back key
 * closes them innermost first.
 */
package cz.solvivel.citybee.search;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.app.Dialog;
import android.app.TabActivity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.Typeface;
import android.net.ConnectivityManager;
import android.os.Bundle;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnFocusChangeListener;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TabHost;
import android.widget.TabHost.TabContentFactory;
import android.widget.TabWidget;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ToggleButton;

import com.google.analytics.tracking.android.EasyTracker;

import cz.solvivel.citybee.CityBeeActivity;
import cz.solvivel.citybee.R;
import cz.solvivel.citybee.detail.DetailActivity;
import cz.solvivel.citybee.map.MyLocationProvider;
import cz.solvivel.citybee.server.CategoriesManager;
import cz.solvivel.citybee.server.LocationsManager;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * Extends the tab host activity so the two result lists can live in tabs whose content factories
 * return the list views built in onCreate.
 */
public class SearchActivity extends TabActivity {

   private static final String TAG = "cz.solvivel.citybee.SearchActivity";   
   /**
    * Row layout passed to both online result adapters.
    */
   int idRowItem = R.layout.search_result_item;
   /**
    * Staged filters edited by the date, price and location panels. The offline search reads them
    * directly, while the online search sees them only after basic OK copies them into
    * searchFilters.
    */
   private SearchFilters tempFilters = new SearchFilters();
   /**
    * Committed filters passed to the online adapters. Basic OK replaces them with a copy of
    * tempFilters, and they are copied back into tempFilters when the options are closed or back
    * leaves the location panel.
    */
   private SearchFilters searchFilters = new SearchFilters();
   /**
    * Committed favorites and ordering choices read by the searches. The Tmp pair below holds what
    * the toggles show until basic OK copies it over.
    */
   private boolean searchFavorites = false;
   private boolean orderByDistance = false;
   private boolean searchFavoritesTmp = false;
   private boolean orderByDistanceTmp = false;
   private TextView textFilter;
   ListView companyListView;
   ListView actionListView;
   
   /**
    * Working copy edited by the subcategory checkboxes, keyed by category id with lists of
    * subcategory ids. Categories OK passes it upward, and close or back rebuilds it from a wider
    * level.
    */
   HashMap<Integer, List<Integer>> tempTempSubcategoriesSelected = new HashMap<Integer, List<Integer>>();
   /**
    * Middle level whose list sizes label the category buttons; it receives the working copy when
    * OK is pressed in the subcategory view.
    */
   HashMap<Integer, List<Integer>> tempSubcategoriesSelected = new HashMap<Integer, List<Integer>>();
   /**
    * Committed subcategory selection. The basic options OK lists it, once each, as the staged
    * categories it applies.
    */
   HashMap<Integer, List<Integer>> subcategoriesSelected = new HashMap<Integer, List<Integer>>();
   
   private EditText searchField; 
   private Button searchBtn;
   /**
    * Each flag mirrors whether its panel is shown and is flipped by that panel's toggle method
    * together with the visibility. onKeyDown checks them to choose which panel back closes.
    */
   private boolean optionsMenuOn = false;
   private boolean categoriesMenuOn = false;
   private boolean subcategoriesMenuOn = false;
   private boolean locationMenuOn = false;
   private boolean dateChooserOn = false;
   private boolean priceChooserOn = false;   
   /**
    * Guards the empty-query search that onResume runs once per activity instance.
    */
   private boolean didInitialSearch = false;
   /**
    * Cleared only when back leaves the activity from the top level, so onStop then leaves the
    * location provider running.
    */
   private boolean endedGPS = true;
   
   /**
    * Intent extra key read in onResume: SEARCH_FAVORITES turns favorites mode on, any other value
    * turns it off. Both search methods write the current mode back into this extra.
    */
   public static final String SEARCH_TYPE = "search_type";
   public static final String SEARCH_FAVORITES = "favorites";
   public static final String SEARCH_EVERYTHING = "everything";
   
   /**
    * Overlay holding the panels; inside it the basic options panel swaps places with the category,
    * price, location and date panels.
    */
   FrameLayout optionsMenu;
   private ImageButton menuClsBtn;
   private ImageButton menuClsBtn_basicoptions;
   private ImageButton menuOkBtn_basicoptions;
   private ImageButton menuClsBtn_categories;
   private ImageButton menuClsBtn_date;
   private ImageButton menuClsBtn_price;
   private ImageButton menuClsBtn_location;
   private ImageButton menuOkBtn_location;
   private ToggleButton favoritesToggle;  
   private ToggleButton orderingToggle;
   private ImageButton actionBtn;
   
   Activity myActivity;
   
   RelativeLayout basicSearchOptions;
   RelativeLayout categoriesOptions;
   RelativeLayout priceOptions;
   RelativeLayout locationsOptions;
   RelativeLayout dateOptions;
   
   Button categoriesButton;
   Button locationButton;
   Button dateButton;
   
   Button fromDateButton;
   Button toDateButton;
   /**
    * Dates being picked in the date panel. They reach tempFilters only through the date OK button,
    * and onCreateDialog falls back on them when no staged date exists.
    */
   Date fromDate;
   Date toDate;
   
   /**
    * Category buttons by category id, refilled by buildCategoriesChooser. reTextButtons looks up a
    * button for each category id the manager returns, so the map must be built first.
    */
   HashMap<Integer, Button> categoriesButtons;
   /**
    * Key set of the subcategories shown last; the select-all button reads this field when clicked.
    */
   Set<Integer> mySet;
   
   Button priceChooser;
   Button resetFilters;
   
   ScrollView locationsChooser;
   LinearLayout locationsChooserLayout;

   ScrollView categoriesChooser;
   LinearLayout categoriesChooserLayout;

   ScrollView subcategoriesChooser;
   LinearLayout subcategoriesChooserLayout;

   /**
    * tmpLocations is the list read from tempFilters when the chooser is built; tmpLocations_old is
    * the copy the checkboxes edit, which the location OK button copies back.
    */
   List<Integer> tmpLocations;
   List<Integer> tmpLocations_old;
   
   /**
    * Ids passed to showDialog and resolved in onCreateDialog.
    */
   static final int DATE_FROM_DIALOG_ID = 10;
   static final int DATE_TO_DIALOG_ID = 11;
   
   ImageButton okDateButton;
   
   /**
    * Hold a loop value for the field initializers of anonymous listeners, which copy it when each
    * listener is created. Each listener thus keeps the id of its own row even though the loop
    * overwrites these fields.
    */
   Integer tempInteger;
   Integer tempInteger2;
   
   @Override
   public void onCreate ( Bundle savedInstanceState ) {
      super.onCreate ( savedInstanceState );
      // Kept as the context for the alert dialogs built inside the date listeners.
      myActivity = this;
      setContentView ( R.layout.search );
      
      searchField = ( EditText ) findViewById ( R.id.searchQuery );
      // Once the query field loses focus, the window's soft input mode is set to hidden so the
      // keyboard goes away.
      searchField.setOnFocusChangeListener ( new OnFocusChangeListener() {
         @Override
         public void onFocusChange ( View v, boolean hasFocus ) {
            if ( !hasFocus ) {
               getWindow().setSoftInputMode ( WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN );
            }
         }
      });
      
      searchBtn = ( Button ) findViewById ( R.id.launch_search_button );
      searchBtn.setOnClickListener ( new View.OnClickListener() {         
         @Override
         public void onClick ( View v ) {
            // Without a connection a short notice is shown and the search runs against locally
            // saved data instead.
            if ( checkInternetConnection() ) {
               doSearch ( searchField.getText().toString() );
            }
            else {
					Toast.makeText ( SearchActivity.this.getBaseContext(),
							R.string.search_offline_search, 2000 ).show();					
					doOfflineSearch ( searchField.getText().toString() );               
            }
         }
      }); 
      
      textFilter = (TextView) findViewById ( R.id.textFilter );
      
      getResources();
      
      TabHost tabHost = getTabHost();
      // Both lists fill the width and wrap their height inside the tab content.
      ViewGroup.LayoutParams params = new ViewGroup.LayoutParams ( ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT );

      companyListView = new ListView ( this );
      companyListView.setLayoutParams ( params );

      actionListView = new ListView ( this );
      actionListView.setLayoutParams ( params );

      //setup 1st tab
      TabHost.TabSpec spec = tabHost.newTabSpec ( "companyList" )
         .setIndicator ( createIndicatorView ( tabHost, getResources().getString ( R.string.companies ) ) )
         .setContent ( new TabContentFactory() {
            @Override
            public View createTabContent ( String tag ) {
               // The factory returns the list built above, so the adapters doSearch sets later
               // appear in this tab.
               return companyListView;
            }
         });
         tabHost.addTab ( spec );
         //setup 2nd tab
         spec = tabHost.newTabSpec ( "actionList" )
            .setIndicator ( createIndicatorView ( tabHost, getResources().getString ( R.string.actions ))  )
            .setContent ( new TabContentFactory() {
               @Override
               public View createTabContent ( String tag ) {
                  return actionListView;
               }
            });
            tabHost.addTab ( spec );

            // Opens the detail screen for the tapped company, passing the item's id under actionId
            // with a category marker that tells the two lists apart.
            companyListView.setOnItemClickListener( new AdapterView.OnItemClickListener() {
               @Override
               public void onItemClick ( AdapterView<?> parent, View view, int position, long id ) {
                  Intent detailIntent = new Intent().setClass( SearchActivity.this, DetailActivity.class );//we start the DetailActivity.class                  
                  Bundle bundle = new Bundle();
                  bundle.putString ( "actionId", ( ( SearchResultItem ) companyListView.getAdapter().getItem( position )).getItemId() );
                  bundle.putString ( "category", "company" );
                  detailIntent.putExtras ( bundle );
                  startActivity ( detailIntent );
               }                  
            });
       
            // Same as the company list, but marks the item as an action.
            actionListView.setOnItemClickListener( new AdapterView.OnItemClickListener() {
               @Override
               public void onItemClick ( AdapterView<?> parent, View view, int position, long id ) {
                  Intent detailIntent = new Intent().setClass( SearchActivity.this, DetailActivity.class );//we start the DetailActivity.class                  
                  Bundle bundle = new Bundle();
                  //open corresponding detail Activity
                  bundle.putString ( "actionId", ( ( SearchResultItem ) actionListView.getAdapter().getItem( position )).getItemId() );
                  
                  bundle.putString ( "category", "action" );
                  detailIntent.putExtras ( bundle );
                  startActivity ( detailIntent );
               }                  
            });                
            
            // The panels below are all children of this overlay and are shown one at a time by the
            // toggle methods.
            optionsMenu = ( FrameLayout ) findViewById ( R.id.search_options_menu );
            
            basicSearchOptions = ( RelativeLayout ) findViewById ( R.id.search_options_basicoptions );
            
            categoriesOptions = ( RelativeLayout ) findViewById ( R.id.search_options_categories );
            categoriesChooser = ( ScrollView ) findViewById ( R.id.search_options_categories_chooser );
            categoriesChooserLayout = ( LinearLayout ) findViewById ( R.id.search_options_categories_chooser_generlayout ); 
            subcategoriesChooser = ( ScrollView ) findViewById ( R.id.search_options_subcategories_chooser );
            subcategoriesChooserLayout = ( LinearLayout ) findViewById ( R.id.search_options_subcategories_chooser_generlayout ); 
            
            priceOptions = ( RelativeLayout ) findViewById ( R.id.search_options_price );
            
            locationsOptions = ( RelativeLayout ) findViewById ( R.id.search_options_locations );
            locationsChooser = ( ScrollView ) findViewById ( R.id.search_options_locations_chooser );
            locationsChooserLayout = ( LinearLayout ) findViewById ( R.id.search_options_locations_chooser_generlayout );
            
            dateOptions = ( RelativeLayout ) findViewById ( R.id.search_options_dates );
            
            favoritesToggle = ( ToggleButton ) findViewById ( R.id.search_favTogglebutton );
            orderingToggle = ( ToggleButton ) findViewById ( R.id.search_orderTogglebutton );
            
            categoriesButton = ( Button ) findViewById( R.id.search_category_button );
            categoriesButton.setOnClickListener ( new OnClickListener() {
               @Override
               public void onClick ( View v ) {
                  toggleCategoriesChooser();
               }
            }); 
            
            locationButton = ( Button ) findViewById ( R.id.search_location_button );            
            locationButton.setOnClickListener ( new OnClickListener() {
               @Override
               public void onClick(View v) {
                  // Rebuilt before opening so the boxes match the locations currently staged in
                  // tempFilters.
                  buildLocationsChooser();
                  toggleLocationsChooser();
               }
            });            
            
            dateButton = ( Button ) findViewById ( R.id.search_choose_date );            
            dateButton.setOnClickListener ( new OnClickListener() {
               @Override
               public void onClick ( View v ) {
                  toggleDatesChooser();
               }
            });
            
            fromDateButton = ( Button ) findViewById ( R.id.search_button_date_from );
            fromDateButton.setOnClickListener ( new OnClickListener() {
               @Override
               public void onClick ( View v ) {
                  // The activity creates a managed dialog through onCreateDialog the first time
                  // its id is shown and reuses it afterwards.
                  showDialog ( DATE_FROM_DIALOG_ID );
               }
            });
            
            toDateButton = ( Button ) findViewById ( R.id.search_button_date_to );
            toDateButton.setOnClickListener ( new OnClickListener() {
               @Override
               public void onClick ( View v ) {
                  showDialog ( DATE_TO_DIALOG_ID );
               }
            });
            
            okDateButton = ( ImageButton ) findViewById ( R.id.search_menu_options_date_ok );
            okDateButton.setOnClickListener ( new OnClickListener() {
               @Override
               public void onClick ( View v ) {
                  // Copies both dates into the staged filters, a removed one as null, then shows
                  // them on the date button, or the default label when neither is set.
                  StringBuilder sb = new StringBuilder ();
                  tempFilters.setStartDate ( fromDate );
                  tempFilters.setEndDate ( toDate );
                  
                  if ( fromDate != null ) {
                     // Example: with both dates set, the label reads od with the start, then do
                     // with the end, each in the dd.MM.yy form; with only one set, only its part
                     // appears.
                     sb.append ( "od " + myDateFormat.format ( fromDate ) + " " );
                  }
                  
                  if ( toDate != null ) {
                     sb.append ( "do " + myDateFormat.format ( toDate ) );
                  }
                  
                  if ( sb.length() > 0 ) {
                     dateButton.setText ( sb.toString() );
                  }
                  else {
                     dateButton.setText ( R.string.date_filter );
                  }
                  toggleDatesChooser();
               }
            });
            
            priceChooser = ( Button ) findViewById ( R.id.search_choose_price );
            // Wires the price buttons now; they already exist in the layout inflated by
            // setContentView.
            buildPriceChooser();
            priceChooser.setOnClickListener ( new OnClickListener() {
               @Override
               public void onClick ( View v ) {
                  togglePriceChooser();
               }
            });
            
            resetFilters = ( Button ) findViewById ( R.id.search_reset_filters );
            resetFilters.setOnClickListener ( new OnClickListener() {
               @Override
               public void onClick ( View v ) {
                  // Drops the staged and committed filters, all three subcategory levels and the
                  // picked dates, then relabels the buttons. The toggles and the shown results
                  // stay as they are until the next OK.
                  tempFilters = new SearchFilters();
                  searchFilters = new SearchFilters();
                  dateButton.setText ( R.string.date_filter );
                  priceChooser.setText ( R.string.price );
                  tempSubcategoriesSelected = new HashMap<Integer, List<Integer>>();
                  subcategoriesSelected = new HashMap<Integer, List<Integer>>();
                  tempTempSubcategoriesSelected = new HashMap<Integer, List<Integer>>();
                  fromDate = null;
                  toDate = null;
                  reTextButtons();
               }
            });
            
            menuClsBtn_price = ( ImageButton ) findViewById ( R.id.search_menu_options_price_close );
            menuClsBtn_price.setOnClickListener ( new OnClickListener() {
               @Override
               public void onClick ( View v ) {
                  togglePriceChooser();
               }
            });
            
            menuClsBtn_date = ( ImageButton ) findViewById ( R.id.search_menu_options_dates_close );
            menuClsBtn_date.setOnClickListener ( new OnClickListener() {
               @Override
               public void onClick ( View v ) {
                  toggleDatesChooser();
               }
            });
            
            menuClsBtn_location = ( ImageButton ) findViewById ( R.id.search_menu_options_locations_close );
            menuClsBtn_location.setOnClickListener ( new OnClickListener() {
               @Override
               public void onClick ( View v ) { 
                  // Puts back the list read from tempFilters when the chooser was built. The ticks
                  // made since went to tmpLocations_old, so they are dropped.
                  tempFilters.setLocations ( tmpLocations );
                  toggleLocationsChooser();
               }
            });
            
            menuOkBtn_location = ( ImageButton ) findViewById ( R.id.search_menu_options_locations_ok );
            menuOkBtn_location.setOnClickListener ( new OnClickListener() {
               @Override
               public void onClick ( View v ) {                  
                  // Copies the ticked ids into a new list, so later ticks on tmpLocations_old do
                  // not reach the staged filters.
                  tmpLocations = new ArrayList<Integer> ( tmpLocations_old );
                  tempFilters.setLocations ( tmpLocations );   
                  toggleLocationsChooser();
               }
            });
            
            menuClsBtn_categories = ( ImageButton ) findViewById ( R.id.search_menu_options_categories_close );
            menuClsBtn_categories.setOnClickListener ( new OnClickListener() {
               @Override
               public void onClick ( View v ) {
                  if ( subcategoriesMenuOn ) {   //if we are showing subcategories and press close button we return back to the basic options and don't change selection
                     // In the subcategory view the working copy is first reset to the middle level
                     // before that view closes. Both are then reset to the committed selection
                     // before the categories panel closes.
                     tempTempSubcategoriesSelected = copySelection ( tempSubcategoriesSelected );
                     toggleSubcategoriesChooser();
                     tempTempSubcategoriesSelected = copySelection ( subcategoriesSelected );
                     tempSubcategoriesSelected = new HashMap<Integer, List<Integer>> ( subcategoriesSelected );
                     toggleCategoriesChooser();
                  }
                  else {  //if we are showing categories and press close button, we return back to the basic options and don't change selection of categories
                     tempTempSubcategoriesSelected = copySelection ( subcategoriesSelected );
                     tempSubcategoriesSelected = new HashMap<Integer, List<Integer>> ( subcategoriesSelected );
                     toggleCategoriesChooser();
                  } 
               }
            });
            // The field is reused for the OK button; the close listener set above stays attached
            // to its own button.
            menuClsBtn_categories = ( ImageButton ) findViewById ( R.id.search_menu_options_categories_ok );
            menuClsBtn_categories.setOnClickListener ( new OnClickListener() {
               @Override
               public void onClick ( View v ) {
                  if ( subcategoriesMenuOn ) {   //if we are showing subcategories and press OK button we return back to the basic options and save changes
                     // new HashMap copies only the map, so its lists are shared with the working
                     // copy. The working copy is then rebuilt with copySelection, so later ticks
                     // cannot edit the committed lists.
                     tempSubcategoriesSelected =  new HashMap<Integer, List<Integer>> ( tempTempSubcategoriesSelected );
                     toggleSubcategoriesChooser(); //hide SubcategoreisChooser
                     subcategoriesSelected =  new HashMap<Integer, List<Integer>> ( tempSubcategoriesSelected );
                     tempTempSubcategoriesSelected = copySelection ( tempSubcategoriesSelected );
                     toggleCategoriesChooser();
                  }
                  else {  //if we are showing categories and press OK button we return back to the basic options and save changes
                     // Commits the middle level, then gives the working copy its own lists again.
                     subcategoriesSelected =  new HashMap<Integer, List<Integer>> ( tempSubcategoriesSelected );
                     tempTempSubcategoriesSelected = copySelection ( tempSubcategoriesSelected );
                     toggleCategoriesChooser();
                  }
               }
            });
            
            menuClsBtn_basicoptions = ( ImageButton ) findViewById ( R.id.search_menu_options_basicoptions_close );
            menuClsBtn_basicoptions.setOnClickListener ( new OnClickListener() {
               @Override
               public void onClick ( View v ) {
                  // Discards staged filter edits by copying the committed filters back, then
                  // restores the price label from the restored limit. 100, 500, 1000 and 2000 get
                  // their own labels; any other limit, 0 included, gets the plain price label.
                  tempFilters = new SearchFilters ( searchFilters );
                  int limit = tempFilters.getPriceLimit();
                  priceChooser.setText ( limit == 100 ? R.string.price_100 : limit == 500 ? R.string.price_500
                        : limit == 1000 ? R.string.price_1000 : limit == 2000 ? R.string.price_2000 : R.string.price );
                  toggleOptionsMenu();
               }
            });
            //close optionsMenu, set filters and do new search
            menuOkBtn_basicoptions = ( ImageButton ) findViewById ( R.id.search_menu_options_basicoptions_ok );
            menuOkBtn_basicoptions.setOnClickListener ( new OnClickListener() {
               @Override
               public void onClick ( View v ) {
                  // Commits the staged toggles, which the searches below read.
                  searchFavorites = searchFavoritesTmp;
                  orderByDistance = orderByDistanceTmp;
                  // The staged categories are the committed subcategory selection.
                  tempFilters.getCategories().clear();
                  // Example: a committed selection {1: [11, 12], 2: [21]} stages categories 11, 12
                  // and 21; a category whose list is empty adds nothing.
                  for ( Integer keyInt : subcategoriesSelected.keySet() ) {
                     tempFilters.getCategories().addAll( subcategoriesSelected.get( keyInt ) );
                  }
                  // A copy is committed, so later edits to tempFilters do not reach the online
                  // search before the next OK.
                  searchFilters = new SearchFilters ( tempFilters );
                  
                  // Builds the summary line. Each section starts with a bar and its label, and
                  // each name is followed by a comma, so two categories give the label, the first
                  // name, a comma, the second name and a comma.
                  String sText = "FILTR:";                  
                  
                  if ( tempFilters.getCategories().size() > 0 ) {
                     sText += " |KATEGORIE:";
                     for ( int idSubCat : tempFilters.getCategories() ) {
                        sText += CategoriesManager.getInstance().getNameSubCategories( idSubCat );
                        sText += ",";
                     }
                  }
                  
                  if ( tempFilters.getLocations().size() > 0 ) {
                     sText += " |LOKACE:";
                     for ( int id : tempFilters.getLocations() ) {
                        sText += LocationsManager.getInstance().getNameLocation( id );
                        sText += ",";
                     }
                  }
                  
                  // Dates in the summary use a four-digit year, unlike the dd.MM.yy labels on the
                  // buttons.
                  DateFormat df = new SimpleDateFormat ( "dd.MM.yyyy" );
                  
                  if ( tempFilters.getStartDate() != null ) {
                     sText += " | OD:" + df.format ( tempFilters.getStartDate() );
                  }
                  
                  if ( tempFilters.getEndDate() != null ) {
                     sText += " | DO:" + df.format ( tempFilters.getEndDate() );
                  }
                  
                  // A limit of 0 means no price limit and adds nothing to the summary.
                  if ( tempFilters.getPriceLimit() != 0 ) {
                     sText += " | DO:" + tempFilters.getPriceLimit() + " K\u010d";
                  }
                  
                  textFilter.setText ( sText );
                  toggleOptionsMenu();
                  // The search runs after the panel closes, using the query currently in the
                  // field.
                  if ( checkInternetConnection() ) {
                     doSearch ( searchField.getText().toString() );
                  }
                  else {
							Toast.makeText ( SearchActivity.this.getBaseContext(),
									R.string.search_offline_search, 2000 ).show();						
							doOfflineSearch ( searchField.getText().toString() );                  
                  }
                  // The tab strip colour marks whether favorites mode is on.
                  if ( searchFavorites ) {
                     setColorTabWidger ( R.color.yelow );
                  }
                  else {
                     setColorTabWidger ( R.color.bacground_grey );
                  }
               }
            }); 
            
            actionBtn = ( ImageButton ) findViewById ( R.id.actions_button );
            actionBtn.setOnClickListener ( new OnClickListener() {
               @Override
               public void onClick ( View v ) {                  
                  // Opens or closes the whole options overlay, as the menu key does.
                  toggleOptionsMenu();
               }
            });
   }
   /**
    * Inflates the tab label against the tab widget without attaching it, so the widget's layout
    * params apply while the tab host adds the view itself.
    */
   private View createIndicatorView ( TabHost tabHost, CharSequence label ) {
    final LayoutInflater inflater = ( LayoutInflater ) getSystemService ( Context.LAYOUT_INFLATER_SERVICE );
    View tabIndicator = inflater.inflate ( R.layout.tab_search_indicator, tabHost.getTabWidget(), false );
    final TextView tv = (TextView) tabIndicator.findViewById ( R.id.title);
    tv.setText ( label );
    return tabIndicator;
}

   
   @Override
   public void onStart() {
      // Each increment here is matched by a decrement in onStop, keeping the shared counter in
      // step with started activities.
      CityBeeActivity.activitiesCount += 1;    
      super.onStart();    
      EasyTracker.getInstance().activityStart ( this );
   }   
   
   @Override
   public void onResume() {
      // Set again on each resume, so a later onStop stops the location provider unless back from
      // the top level clears the flag.
      endedGPS = true;
      // The location provider is set up once, and onStop can stop it again.
      if ( !MyLocationProvider.getInstance().getInit() ) {
         MyLocationProvider.getInstance().init ( this );
      }
            
      orderingToggle.setChecked ( orderByDistance );
      
      if ( tempFilters == null ) {
         tempFilters = new SearchFilters();
      }
      
      if ( searchFilters == null ) {
         searchFilters = new SearchFilters();
      }
      
      // Both choosers are rebuilt from the managers on each resume; the location chooser also
      // rereads tempFilters.
      buildCategoriesChooser();
      buildLocationsChooser();    

      // A launch extra sets favorites mode; without extras the current mode stays. The searches
      // write the mode back into this extra, so a later resume keeps the last committed choice
      // rather than the launch value.
      Bundle bundle = getIntent().getExtras();
      if ( bundle != null ) {
			if ( SEARCH_FAVORITES.equals ( bundle.getString ( SEARCH_TYPE ) )) {
				searchFavorites = true;
			}
			else {
				searchFavorites = false;
			}
		}

      favoritesToggle.setChecked ( searchFavorites );
      // Any uncommitted change to the favorites toggle is dropped here.
      searchFavoritesTmp = searchFavorites;
      
      if ( !didInitialSearch )  //do first initial search in onResume
      {
         didInitialSearch = true;
         // The first search uses an empty query, online or offline by the same rule as the search
         // button.
         if ( checkInternetConnection() ) {
            doSearch ( "" );
         }
         else {
            doOfflineSearch ( "" );
         }
      }
      
      if ( searchFavorites ) {
         setColorTabWidger ( R.color.yelow );
      }
      else {
         setColorTabWidger ( R.color.bacground_grey );
      }
      super.onResume();
   }   
   
   
   @Override
   public void onStop() {
      super.onStop();
      CityBeeActivity.activitiesCount -= 1;
      EasyTracker.getInstance().activityStop ( this );
                  
      if ( endedGPS ) { //GPS location won't be stopped when switching between activities
         MyLocationProvider.getInstance().unInit();
      }
   }
      
   @Override
   public boolean onKeyDown ( int keyCode, KeyEvent event ) {
      // The menu key is not consumed; it also falls through to the default handling at the end.
      if ( keyCode == KeyEvent.KEYCODE_MENU ) {
         toggleOptionsMenu();
      }
   
      // Back closes the innermost open panel first, in the order below; the price panel is not
      // among them. With nothing open, the exit is marked and the activity finishes.
      if ( keyCode == KeyEvent.KEYCODE_BACK ) {
         if ( subcategoriesMenuOn ) {
            // Discards the ticks made in this subcategory view and returns to the category list,
            // leaving the categories panel open.
            tempTempSubcategoriesSelected = copySelection ( tempSubcategoriesSelected );
            toggleSubcategoriesChooser();
            return true;
         }
         else if ( categoriesMenuOn ) {
            // Discards every uncommitted category change and closes the categories panel.
            tempTempSubcategoriesSelected = copySelection ( subcategoriesSelected );
            tempSubcategoriesSelected = new HashMap<Integer, List<Integer>> ( subcategoriesSelected );
            toggleCategoriesChooser();
            return true;            
         }
         else if ( locationMenuOn ) {
            // Restores all staged filters from the committed ones, not just the locations, then
            // rebuilds the boxes to match before closing.
            tempFilters = new SearchFilters ( searchFilters );
            buildLocationsChooser();
            toggleLocationsChooser();
            return true;
         }
         else if ( dateChooserOn ) {
            toggleDatesChooser();
            return true;
         }
         else if ( optionsMenuOn ) {
            toggleOptionsMenu();
            return true;
         }
         else {
            // Leaving from the top level keeps the location provider running after onStop.
            endedGPS = false;
            this.finish();

         }
      }
      return super.onKeyDown ( keyCode, event );
   }
   
   /**
    * Sets the tab strip background to the given color resource.
    */
   private void setColorTabWidger ( int color ) {
       TabWidget tabw = getTabWidget();
       tabw.setBackgroundResource ( color );
   }
   
   /**
    * Seeds each date picker with the staged date if present, otherwise with the date picked in the
    * panel, otherwise with today. Date.getYear counts from 1900 and getMonth from 0, which matches
    * the picker's 0-based months; a staged date in March yields month 2.
    */
   protected Dialog onCreateDialog ( int id ) {
      Dialog dpd = null;
      int year;
      int month;
      int day;
      
      switch ( id ) {
      case DATE_FROM_DIALOG_ID:
         if ( tempFilters.getStartDate() != null ) {
            year = tempFilters.getStartDate().getYear() + 1900;
            month = tempFilters.getStartDate().getMonth();
            day = tempFilters.getStartDate().getDate();
         }
         else {
            Calendar c = Calendar.getInstance();
            if ( fromDate != null ) {
               c.setTime ( fromDate );
            }
            year = c.get ( Calendar.YEAR );
            month = c.get ( Calendar.MONTH );
            day = c.get ( Calendar.DATE );
         }
         // The negative button becomes a no-limit button that clears the picked start date and
         // resets its label; tempFilters changes only on the date OK.
         dpd = new DatePickerDialog ( this,
            fromDateSetListener,
            year, month, day );
         ( ( DatePickerDialog ) dpd ).setButton ( DialogInterface.BUTTON_NEGATIVE, getResources().getString ( R.string.date_nolimit ), new DialogInterface.OnClickListener() {
            public void onClick ( DialogInterface dialog, int which ) {
               fromDate = null;
               fromDateButton.setText ( R.string.date_from );
            }
         });
         break;
         case DATE_TO_DIALOG_ID:
            if ( tempFilters.getEndDate() != null ) {
               year = tempFilters.getEndDate().getYear() + 1900;
               month = tempFilters.getEndDate().getMonth();
               day = tempFilters.getEndDate().getDate();
            }
            else {
               Calendar c = Calendar.getInstance();
               if ( toDate != null ) {
                  c.setTime ( toDate );
               }
               year = c.get ( Calendar.YEAR );
               month = c.get ( Calendar.MONTH );
               day = c.get ( Calendar.DATE );
            }
            // Mirrors the start picker: no limit clears toDate and resets the end label.
            dpd = new DatePickerDialog ( this,
               toDateSetListener,
               year, month, day );
            ( ( DatePickerDialog ) dpd ).setButton ( DialogInterface.BUTTON_NEGATIVE, getResources().getString ( R.string.date_nolimit ), new DialogInterface.OnClickListener() {
               public void onClick ( DialogInterface dialog, int which ) {
                  toDate = null;
                  toDateButton.setText ( R.string.date_to );
               }
            });
         break;
      }
      // Any other id gives null.
      return dpd;
   }
   
   /**
    * Accepts a start at 00:00:00 of the picked day unless a picked end falls before it. In that
    * case an alert shows the rejected date and fromDate stays as it was. Example: an end at
    * 23:59:59 of some day rejects a start on the next day but accepts one on the same day.
    */
   private DatePickerDialog.OnDateSetListener fromDateSetListener = new DatePickerDialog.OnDateSetListener() {
      public void onDateSet ( DatePicker view, int year,
         int monthOfYear, int dayOfMonth ) {
          
         Calendar myCal = Calendar.getInstance();
         myCal.set ( Calendar.YEAR, year );
         myCal.set ( Calendar.MONTH, monthOfYear );
         myCal.set ( Calendar.DAY_OF_MONTH, dayOfMonth );
         myCal.set ( Calendar.HOUR_OF_DAY, 0 );
         myCal.set ( Calendar.MINUTE, 0 );
         myCal.set ( Calendar.SECOND, 0 );

         // A missing end date skips the check.
         if ( toDate != null && toDate.before ( myCal.getTime() ) ) {
            AlertDialog.Builder builder = new AlertDialog.Builder ( myActivity );
            builder.setMessage ( myActivity.getResources().getString( R.string.from_date_after_to_date ) + " (" + myDateFormat.format ( myCal.getTime() ) + ")." )
            .setCancelable ( false )
            .setNegativeButton ( "OK", new DialogInterface.OnClickListener() {
               public void onClick ( DialogInterface dialog, int id ) {
               }
            });
            AlertDialog alert = builder.create();
            alert.show();
         }                 
         else {                  
            fromDate = myCal.getTime();
            fromDateButton.setText ( myDateFormat.format ( fromDate ) );
            // With no end chosen yet, the end defaults to the end of the start day, giving a
            // one-day range.
            if ( toDate == null ) {
               myCal.set ( year, monthOfYear, dayOfMonth, 23, 59, 59 );
               toDate = myCal.getTime();
               // The end label shows the start's date because the default end falls on the same
               // day.
               toDateButton.setText ( myDateFormat.format ( fromDate ) );
            }
         }
      }
   };
   
   /**
    * Accepts an end at 23:59:59 of the picked day unless the picked start lies after it. A start
    * and end on the same day pass, since midnight is not after 23:59:59.
    */
   private DatePickerDialog.OnDateSetListener toDateSetListener = new DatePickerDialog.OnDateSetListener() {
      public void onDateSet ( DatePicker view, int year,
         int monthOfYear, int dayOfMonth ) {
         
         Calendar myCal = Calendar.getInstance();         
         myCal.set ( Calendar.YEAR, year );
         myCal.set ( Calendar.MONTH, monthOfYear );
         myCal.set ( Calendar.DAY_OF_MONTH, dayOfMonth );
         myCal.set ( Calendar.HOUR_OF_DAY, 23 );
         myCal.set ( Calendar.MINUTE, 59 );
         myCal.set ( Calendar.SECOND, 59 );
         
         if ( fromDate != null && fromDate.after ( myCal.getTime() ) ) {
            AlertDialog.Builder builder = new AlertDialog.Builder ( myActivity );
            builder.setMessage ( myActivity.getResources().getString( R.string.to_date_before_from_date ) + " (" + myDateFormat.format ( myCal.getTime() ) + ")." )
            .setCancelable ( false )
            .setNegativeButton ( "OK", new DialogInterface.OnClickListener() {
               public void onClick ( DialogInterface dialog, int id ) {
               }
            });
            AlertDialog alert = builder.create();
            alert.show();
         }                 
         else {          
            toDate = myCal.getTime();
            toDateButton.setText ( myDateFormat.format ( toDate ) );            
         }
      }
   };
   
   /** Builds the list of location checkboxes with "all" and "clear" buttons
     from the locations known to the LocationsManager.
     */
   public void buildLocationsChooser() {
      // The panel is rebuilt from scratch on each call, so repeated opens do not stack views.
      locationsChooserLayout.removeAllViews();      
      HashMap<Integer, String> locations = LocationsManager.getInstance().getLocations();
      LinearLayout.LayoutParams params = new LinearLayout.LayoutParams ( LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT );
      params.setMargins ( 10, 10, 20 ,0 );
      
      LinearLayout locLinLayout = new LinearLayout ( this );
      locLinLayout.setOrientation ( LinearLayout.VERTICAL );
      
      // The staged list seeds the ticks, while the tick listeners edit tmpLocations_old instead.
      tmpLocations = tempFilters.getLocations();      
      final List<CheckBox> lsCheckBox = new ArrayList<CheckBox> ();
      
      // The first button ticks every box, and each box's listener then adds its id to
      // tmpLocations_old if it is missing.
      Button ok = new Button ( this );
      ok.setText ( getResources().getText( R.string.all_subcategories ) ) ;
      ok.setOnClickListener ( new OnClickListener() {
         
         @Override
         public void onClick ( View v ) {
            for ( CheckBox box : lsCheckBox ) {
               box.setChecked ( true );               
            }            
         }
      });
      locLinLayout.addView ( ok, params );
      
      Button clearBtn = new Button ( this );
      clearBtn.setText ( getResources().getText( R.string.clear_all ) );
      clearBtn.setOnClickListener ( new OnClickListener() {
         
         @Override
         public void onClick ( View v ) {
            for ( CheckBox chck : lsCheckBox ) {
               if ( chck != null ) {
                  chck.setChecked ( false );
               }
            }            
         }
      });
      locLinLayout.addView ( clearBtn, params );      
      
      // Rows follow the map's iteration order. Ticks are set before the listener is attached, so
      // restoring them edits nothing.
      for ( final Integer keyInt : locations.keySet() ) {
         CheckBox locCheck = new CheckBox ( this );
         locCheck.setText ( locations.get ( keyInt ) );
         locCheck.setTextColor ( Color.BLACK );
         tempInteger = keyInt;
         if ( tmpLocations.contains ( keyInt ) ) {
            locCheck.setChecked ( true );
         }
         locCheck.setOnCheckedChangeListener ( new CompoundButton.OnCheckedChangeListener() {
            Integer myInt = tempInteger;
            
            @Override
            public void onCheckedChanged ( CompoundButton buttonView, boolean isChecked ) {
               if ( isChecked ) {
                  if ( !tmpLocations_old.contains ( myInt ) ) {
                     tmpLocations_old.add ( myInt );
                  }
               }
               else {
                  // myInt is an Integer, so remove takes the object overload and drops the id
                  // rather than an index; an absent id leaves the list unchanged.
                  tmpLocations_old.remove ( myInt );
               }   
            }            
         });
         lsCheckBox.add ( locCheck );
         locLinLayout.addView  ( locCheck, params );
      }
      
      // The copy is made after the loop, and the listeners read the field when they fire, so they
      // edit this copy.
      tmpLocations_old = new ArrayList<Integer> ( tmpLocations );
      
      locationsChooserLayout.addView ( locLinLayout, LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT );
   }
   
   
   /**
    * Adds one bold button per category in the map's iteration order, each in its own vertical
    * layout with vertical margins; a tap opens that category's subcategory view. The button map is
    * rebuilt so that reTextButtons relabels these new buttons.
    */
   public void buildCategoriesChooser() {
      categoriesChooserLayout.removeAllViews();
      
      categoriesButtons = new HashMap<Integer, Button>();
      
      HashMap<Integer, String> categories = CategoriesManager.getInstance().getCategories();
      for ( final Integer keyInt : categories.keySet() ) {
         LinearLayout layout = new LinearLayout ( this );
         layout.setOrientation ( LinearLayout.VERTICAL );
         LinearLayout.LayoutParams paramsLayout = new LinearLayout.LayoutParams ( LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT );
         paramsLayout.setMargins ( 0, 10, 0 ,10 );         
         
         Button catButton = new Button ( this );
         catButton.setText ( categories.get ( keyInt ) );      
         catButton.setTextColor ( Color.BLACK );
         catButton.setTypeface ( null, Typeface.BOLD );
         
         tempInteger = keyInt;
         catButton.setOnClickListener ( new OnClickListener() {
            Integer myInt = tempInteger;
            
            @Override
            public void onClick ( View v ) {               
               showSubcategoriesChooser ( myInt );
            }
         });
         LinearLayout.LayoutParams paramsButton = new LinearLayout.LayoutParams ( LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT );
         layout.addView ( catButton, paramsButton );         
         categoriesChooserLayout.addView ( layout, paramsLayout );
         categoriesButtons.put ( keyInt, catButton );
      }
   }
   
   /**
    * Rebuilds the subcategory view for one category from the working copy, then shows it. It ends
    * with a toggle, so it expects the subcategory view to be hidden, as it is while the category
    * buttons are visible.
    */
   public void showSubcategoriesChooser ( final Integer catId ) {
      subcategoriesChooserLayout.removeAllViews();
      
      HashMap<Integer, String> subcategories = CategoriesManager.getInstance().getSubCategories ( catId );
      LinearLayout subcatLinLayout = new LinearLayout ( this );
      subcatLinLayout.setOrientation ( LinearLayout.VERTICAL );
      LinearLayout.LayoutParams params = new LinearLayout.LayoutParams ( LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT );
      params.setMargins ( 20, 5, 20 ,0 );
      
      final List<CheckBox> subcatChecks = new ArrayList<CheckBox> ();
           
      Button allButton = new Button ( this );
      allButton.setText ( getResources().getText( R.string.all_subcategories ) ) ;
      tempInteger = catId;
      // Stored in a field that the select-all button reads at click time, which is the key set of
      // the category shown last.
      mySet = subcategories.keySet();
             
      allButton.setOnClickListener ( new OnClickListener() {
         Integer myInt = tempInteger;
         Set<Integer> subcats = new HashSet<Integer>( mySet );
        
         @Override
         public void onClick ( View v ) {
            // The map entry is filled before the boxes are checked below. The listeners fired by
            // setChecked then find every id already present and add nothing more.
            tempTempSubcategoriesSelected.put( myInt, new ArrayList<Integer> ( mySet ) );        
            
            for ( CheckBox box : subcatChecks ) {
               box.setChecked ( true );               
            }
            reTextButtons();
         }
      });
      subcatLinLayout.addView  ( allButton, params );
      
      Button clearBtn = new Button ( this );
      clearBtn.setText ( getResources().getText( R.string.clear_all ) );
      // Unticking fires each box's listener, which removes its id from the working copy.
      clearBtn.setOnClickListener ( new OnClickListener() {         
         @Override
         public void onClick ( View v ) {
            for ( CheckBox chck : subcatChecks ) {
               if ( chck != null ) {
                  chck.setChecked ( false );
               }
            }
         }
      });
      subcatLinLayout.addView ( clearBtn, params );
      
      // The category's empty list is created on the first row, so the listeners always find a list
      // to edit; with no subcategories no entry is made.
      for ( final Integer keyInt : subcategories.keySet() ) {
         if ( tempTempSubcategoriesSelected.get( catId ) == null ) {
            tempTempSubcategoriesSelected.put( catId, new ArrayList<Integer>() );
         }
         CheckBox subcatCheck = new CheckBox ( this );
         subcatCheck.setText ( subcategories.get ( keyInt ) );
         subcatCheck.setTextColor( Color.BLACK );
         subcatCheck.setWidth ( LinearLayout.LayoutParams.MATCH_PARENT );
         tempInteger = keyInt;          
         tempInteger2 = catId;
         
         // The state is set before the listener is attached, so restoring ticks does not change
         // the map.
         if ( tempTempSubcategoriesSelected.get( catId ).contains ( keyInt ) ) {
            subcatCheck.setChecked( true );
         }
         else {
            subcatCheck.setChecked( false );
         }
         subcatCheck.setOnCheckedChangeListener ( new CompoundButton.OnCheckedChangeListener() {
            Integer myInt = tempInteger;
            Integer myInt2 = tempInteger2;
            
            @Override
            public void onCheckedChanged ( CompoundButton buttonView, boolean isChecked ) {
               if ( isChecked ) {
                  if ( !tempTempSubcategoriesSelected.get( myInt2 ).contains ( myInt ) ) {
                     tempTempSubcategoriesSelected.get( myInt2 ).add ( myInt );
                  }
                  
               }
               else {
                  // The id is an Integer, so this removes by value.
                  tempTempSubcategoriesSelected.get( myInt2 ).remove ( myInt );
               }                                 
            }            
         });         
         subcatChecks.add ( subcatCheck );
         subcatLinLayout.addView  ( subcatCheck, params );
   }
      subcategoriesChooserLayout.addView ( subcatLinLayout, LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT );
      toggleSubcategoriesChooser();      
   }   
      
   
   /**
    * Each button stages a limit on tempFilters, labels the price button and closes the panel; 0
    * stands for no limit.
    */
   public void buildPriceChooser() {
      Button but100 = ( Button ) findViewById ( R.id.search_button_price_100 );
      but100.setOnClickListener ( new OnClickListener() {
         @Override
         public void onClick ( View v ) {
            tempFilters.setPriceLimit ( 100 );
            priceChooser.setText ( R.string.price_100 );
            togglePriceChooser();
         }
      });
      
      Button but500 = ( Button ) findViewById ( R.id.search_button_price_500 );
      but500.setOnClickListener ( new OnClickListener() {
         @Override
         public void onClick ( View v ) {
            tempFilters.setPriceLimit ( 500 );
            priceChooser.setText ( R.string.price_500 );
            togglePriceChooser();
         }
      });
      
      Button but1000 = ( Button ) findViewById ( R.id.search_button_price_1000 );
      but1000.setOnClickListener ( new OnClickListener() {
         @Override
         public void onClick ( View v ) {
            tempFilters.setPriceLimit ( 1000 );
            priceChooser.setText ( R.string.price_1000 );
            togglePriceChooser();
         }
      });
      
      Button but2000 = ( Button ) findViewById ( R.id.search_button_price_2000 );
      but2000.setOnClickListener ( new OnClickListener() {
         @Override
         public void onClick ( View v ) {
            tempFilters.setPriceLimit ( 2000 );
            priceChooser.setText ( R.string.price_2000 );
            togglePriceChooser();
         }
      });
      
      Button nolimit = ( Button ) findViewById ( R.id.search_button_price_nolimit );
      nolimit.setOnClickListener ( new OnClickListener() {
         @Override
         public void onClick ( View v ) {
            tempFilters.setPriceLimit ( 0 );
            priceChooser.setText ( R.string.price_nolimit );
            togglePriceChooser();
         }
      });
   }
   
   /**
    * Method used to toggle between subcategories chooser and main categories chooser
    */
   public void toggleSubcategoriesChooser() {
      // The flag flips together with the views, so onKeyDown can tell whether the subcategory view
      // is open.
      subcategoriesMenuOn = !subcategoriesMenuOn;
      if ( subcategoriesChooser.getVisibility() != View.VISIBLE ) {
         // Labels are refreshed from the middle level on both paths.
         reTextButtons();
         subcategoriesChooser.setVisibility( View.VISIBLE );
         categoriesChooser.setVisibility( View.GONE );
      }
      else {
         reTextButtons();
         subcategoriesChooser.setVisibility( View.GONE );
         categoriesChooser.setVisibility( View.VISIBLE );
      }
   }
   
   /**
    * Set text of categories buttons according to the number of checked subcategories in categories
    */
   public void reTextButtons() {
      // Example: a middle level of {1: [11, 12], 2: [21]} labels those category buttons with (2)
      // and (1), any other category with (0), and the categories button with (3).
      int count = 0;      
      for ( Integer catId : CategoriesManager.getInstance().getCategories().keySet() ) {
         if ( tempSubcategoriesSelected.get( catId ) != null ) {
            categoriesButtons.get( catId ).setText( CategoriesManager.getInstance().getCategories().get ( catId ) + " (" + tempSubcategoriesSelected.get( catId ).size() + ")" );
            count += tempSubcategoriesSelected.get( catId ).size();
         }
         else {
            categoriesButtons.get( catId ).setText( CategoriesManager.getInstance().getCategories().get ( catId ) + " (" + 0 + ")" );
         }
      }
      // Shows the staged toggle values, the ones OK applies.
      favoritesToggle.setChecked ( searchFavoritesTmp );
      orderingToggle.setChecked ( orderByDistanceTmp );
      
      categoriesButton.setText( getString ( R.string.categories ) + " (" + count + ")" );
      
      // A null location list counts as zero.
      if ( tempFilters.getLocations() != null ) {
         locationButton.setText( getString ( R.string.location ) + " (" + tempFilters.getLocations().size() + ")" );
      }
      else {
         locationButton.setText( getString ( R.string.location ) + " (" + 0 + ")" );
      }
      
      String timeBtnTxt = "";
      // Dates come from tempFilters, so the labels show staged values rather than the dates being
      // picked.
      if ( tempFilters.getStartDate() == null ) {
         fromDateButton.setText ( R.string.date_from );
      }
      else {
         fromDateButton.setText ( myDateFormat.format( tempFilters.getStartDate() ) );
         timeBtnTxt = getResources().getString ( R.string.date_from ) + " " + myDateFormat.format( tempFilters.getStartDate() );
      }
      
      if ( tempFilters.getEndDate() == null ) {
         toDateButton.setText ( R.string.date_to );
      }
      else {
         toDateButton.setText ( myDateFormat.format( tempFilters.getEndDate() ) );
         timeBtnTxt += " " + getResources().getString ( R.string.date_to ) + " " + myDateFormat.format( tempFilters.getEndDate() );
      }      
      // An empty text means neither date is staged, so the generic date label returns.
      if ( "".equals ( timeBtnTxt ) ) {
         dateButton.setText ( R.string.date_filter );
      }
      else {
         dateButton.setText ( timeBtnTxt );
      }
   }
   
   /**
    * A copy of a subcategory selection with its own lists, so the ticks edit only the copy.
    */
   public static HashMap<Integer, List<Integer>> copySelection ( HashMap<Integer, List<Integer>> selection ) {
      HashMap<Integer, List<Integer>> copy = new HashMap<Integer, List<Integer>>();
      for ( Integer catId : selection.keySet() ) {
         copy.put ( catId, new ArrayList<Integer> ( selection.get ( catId ) ) );
      }
      return copy;
   }
   
   /**
    * Opening swaps the basic options for the categories panel and closing swaps back, with the
    * labels refreshed either way.
    */
   public void toggleCategoriesChooser() {
      categoriesMenuOn = !categoriesMenuOn;
      if ( categoriesOptions.getVisibility() != View.VISIBLE ) {
         reTextButtons();
         basicSearchOptions.setVisibility ( View.GONE );
         categoriesOptions.setVisibility ( View.VISIBLE );
         
      }
      else {
         reTextButtons();
         basicSearchOptions.setVisibility ( View.VISIBLE );
         categoriesOptions.setVisibility ( View.GONE );
      }
   }
   
   /**
    * Works like the categories toggle but swaps in the locations panel.
    */
   public void toggleLocationsChooser() {
      locationMenuOn = !locationMenuOn;
      if ( locationsOptions.getVisibility() != View.VISIBLE ) {
         reTextButtons();
         basicSearchOptions.setVisibility ( View.GONE );
         locationsOptions.setVisibility ( View.VISIBLE );
      }
      else {
         reTextButtons();
         basicSearchOptions.setVisibility ( View.VISIBLE );
         locationsOptions.setVisibility ( View.GONE );
      }
   }
   
   /**
    * Two-digit-year format for the date labels on the buttons and in the date alerts.
    */
   private SimpleDateFormat myDateFormat = new SimpleDateFormat ( "dd.MM.yy" );
   
   /**
    * Works like the categories toggle but swaps in the date panel.
    */
   public void toggleDatesChooser() {
      dateChooserOn = !dateChooserOn;      
      if ( dateOptions.getVisibility() != View.VISIBLE ) {
         reTextButtons();
         basicSearchOptions.setVisibility ( View.GONE );
         dateOptions.setVisibility ( View.VISIBLE );
      }
      else {
         reTextButtons();
         basicSearchOptions.setVisibility ( View.VISIBLE );
         dateOptions.setVisibility ( View.GONE );
      }
   }
   
   /**
    * Unlike the other panel toggles it does not relabel, because the price buttons set the label
    * themselves.
    */
   public void togglePriceChooser() {
      priceChooserOn = !priceChooserOn;
      if ( priceOptions.getVisibility() != View.VISIBLE ) {
         basicSearchOptions.setVisibility ( View.GONE );
         priceOptions.setVisibility ( View.VISIBLE );
      }
      else {
         basicSearchOptions.setVisibility ( View.VISIBLE );
         priceOptions.setVisibility ( View.GONE );
      }
   }
      
   /**
    * Labels are refreshed only on opening, so the overlay shows the staged values.
    */
   public void toggleOptionsMenu() {
      optionsMenuOn = !optionsMenuOn;
      if ( optionsMenu.getVisibility() != View.VISIBLE ) {
         reTextButtons();
         optionsMenu.setVisibility ( View.VISIBLE );
      }
      else {
         optionsMenu.setVisibility ( View.GONE );
      }      
   }  
     
   /**
    * Stages the favorites choice; basic OK commits it, and onResume resets it to the committed
    * value.
    */
   public void onFavToggleClicked ( View v ) {
      searchFavoritesTmp = ( ( ToggleButton) v ).isChecked();      
   }
   
   /**
    * Stages the ordering choice until basic OK commits it.
    */
   public void onOrderToggleClicked ( View v ) {
      orderByDistanceTmp = ( ( ToggleButton) v ).isChecked();
   }
   
   /**
    * Method that launch the search for given query and category
    * inflates the listView and fills it through using appropriate adapter SearchResultItemAdapter 
    */
   private String query;
   /**
    * Example: favorites on and ordering off query the personal database ordered by startdate. The
    * mode is written into the intent extra only when the intent already has extras.
    */
   public void doSearch ( String query ) {
      this.query = query;
      String database = "public";
      if ( searchFavorites ) {
         database = "personal";
         Bundle bundle = getIntent().getExtras();
         if ( bundle != null ) {   
            getIntent().putExtra ( SEARCH_TYPE, SEARCH_FAVORITES );
         }
      }
      else {
         Bundle bundle = getIntent().getExtras();
         if ( bundle != null ) {
            getIntent().putExtra ( SEARCH_TYPE, SEARCH_EVERYTHING );
         }         
      }
      
      // Ordering by distance is used only when the committed ordering choice is on.
      String orderBy = "distance";
      if ( !orderByDistance ) {
         orderBy = "startdate";
      }
      
      // Both tabs get a fresh adapter built from the committed searchFilters, replacing the
      // previous results.
      companyListView.setAdapter ( new SearchResultItemAdapter ( idRowItem, this, "company",  database, query, searchFilters, false, orderBy ) );
      actionListView.setAdapter  ( new SearchResultItemAdapter ( idRowItem, this, "action",  database, query, searchFilters, false, orderBy ) );      
   }
   
   /**
    * Method that launch the search for given query and the current set of filters.
    * This method is used to search in offline mode, therefore it searches in locally saved data in the database.
    * 
    * @param query - search word passed to the search manager
    */
   public void doOfflineSearch ( String query ) {
      // Passes the favorites flag itself instead of a database name, and the staged tempFilters
      // instead of the committed ones.
      String orderBy = "distance";
      if ( !orderByDistance ) {
         orderBy = "startdate";
      }
      
      if ( searchFavorites ) {
         Bundle bundle = getIntent().getExtras();
         if ( bundle != null ) {   
            getIntent().putExtra ( SEARCH_TYPE, SEARCH_FAVORITES );
         }
      }
      else {
         Bundle bundle = getIntent().getExtras();
         if ( bundle != null ) {
            getIntent().putExtra ( SEARCH_TYPE, SEARCH_EVERYTHING );
         }         
      }

      // Each tab gets a new offline adapter for its own item kind.
      companyListView.setAdapter ( new SearchOfflineResultItemAdapter (
            this, "company", query, searchFavorites, tempFilters, false,
            orderBy ) );
      actionListView.setAdapter ( new SearchOfflineResultItemAdapter (
            this, "action", query, searchFavorites, tempFilters, false,
            orderBy ) );      
   }
   
	/**
	 * Method that checks if there is Internet connection
	 * 
	 * @return boolean true if the Internet connection is avaliable
	 */
	private boolean checkInternetConnection() {
		// Reports a connection only when there is an active network that is both available and
		// connected; otherwise it logs at verbose level and returns false.
		ConnectivityManager cm = ( ConnectivityManager ) getSystemService ( CONNECTIVITY_SERVICE );
		if ( cm.getActiveNetworkInfo() != null && cm.getActiveNetworkInfo().isAvailable() && cm.getActiveNetworkInfo().isConnected() ) {
		    return true;
		}
		else {
		    Log.v ( TAG, "Internet Connection Not Present" );
		    return false;
		}
	}   
}
