package cz.solvivel.citybee.map;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.DataSetObserver;
import android.graphics.Color;
import android.location.Geocoder;
import android.location.Location;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.View;
import android.webkit.GeolocationPermissions;
import android.webkit.JsResult;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.Toast;

import com.google.analytics.tracking.android.EasyTracker;

import cz.solvivel.citybee.CityBeeActivity;
import cz.solvivel.citybee.R;
import cz.solvivel.citybee.detail.DetailActivity;
import cz.solvivel.citybee.search.SearchActivity;
import cz.solvivel.citybee.search.SearchDataSource;
import cz.solvivel.citybee.search.SearchFilters;
import cz.solvivel.citybee.search.SearchResultItem;
import cz.solvivel.citybee.search.SearchResultItemAdapter;
import cz.solvivel.citybee.server.CategoriesManager;
import cz.solvivel.citybee.user.LoginHelper;

import java.net.URI;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * Mapa (WebView s mapovou strankou) s vyhledanymi misty a navigaci k cili.
 * V rozbalovacim menu je filtrovani podle kategorii a podkategorii, restaurace,
 * kluby, oblibena mista a aktualni akce uzivatele.
 * Pri spusteni s priznakem NAVIGATE se zobrazi trasa k zadanym souradnicim.
 */
public class MapActivity extends Activity {

    // PROMENNE PRO TH REFRESH POSITION
    /**
     * Povoleni/zakazani behu refresh vlakna (nastavuje se pri onResume/onPause metode)
     */
    private volatile boolean TH_REFRESH = true;

    /**
     * Posledni spustene refresh vlakno; starsi vlakno, ktere tu uz neni, skonci
     */
    private volatile Thread refreshThread;

    /**
     * Doba spanku refresh vlakna (v ms)
     */
    private int TH_REFRESH_SLEEP = 3000;

    // PROMENNE APLIKACNI
    /**
     * Informace, zda je aplikace v popredi
     */
    public boolean isForeGround = false;

    // PROMENNE KONTEXTOVE NABIDKY
    /**
     * Kontextove popdokno s tlacitky
     */
    View buttonsView;
    /**
     * Same view as buttonsView, since both are looked up by map_context_menu_buttons;
     * toggleCategoriesChooser hides it while the category panel is shown and shows it again
     * afterwards.
     */
    ScrollView contextMenu;

    /**
     * Kontextove popdokno s vyhledanymi vysledky
     */
    View resultsView;

    /**
     * Seznam s výsledky vyhledávání
     */
    private ListView resultsListView;
    /**
     * Row layout handed to every SearchResultItemAdapter that fills resultsListView.
     */
    int idRowItem = R.layout.map_context_searchresults_menu_item;

    /**
     * Kontextové menu
     */
    View menuView;
    /**
     * Category panel that toggleCategoriesChooser swaps with contextMenu, so only one of the two
     * is visible at a time.
     */
    RelativeLayout categoriesOptions;
    /**
     * Holder of the category buttons; buildCategoriesChooser empties and refills it on every
     * onResume.
     */
    LinearLayout categoriesChooserLayout;
    /**
     * Hidden while subcategoriesChooser is shown and shown again when it closes, as
     * toggleSubcategoriesChooser swaps the two.
     */
    ScrollView categoriesChooser;
    /**
     * Opens the category panel, but only when checkInternetConnection reports a network.
     */
    Button categoriesBtn;

    /**
     * Refilled by showSubcategoriesChooser each time a category button is clicked, so it only ever
     * holds the checkboxes of one category.
     */
    LinearLayout subcategoriesChooserLayout;
    /**
     * Visible only while subcategoriesMenuOn is true, as long as every change goes through
     * toggleSubcategoriesChooser.
     */
    ScrollView subcategoriesChooser;

    /**
     * Pomocne promenne pro filtrovani kategorii a podkategorii v kontextovem menu
     */
    HashMap<Integer, Button> categoriesButtons;
    /**
     * Filter for the category search; a category click sets a fresh one, the "all" and clear
     * buttons write into it, and the OK handler replaces it with one built from the saved
     * selection before searching.
     */
    private SearchFilters filters;
    /**
     * Carries the key of the current loop pass into the anonymous listener built next; each
     * listener copies it into its own field when constructed, so later changes to this field do
     * not reach it.
     */
    Integer tempInteger;
    /**
     * Same hand-over as tempInteger, for the category id whose list a subcategory checkbox edits.
     */
    Integer tempInteger2;
    /**
     * Key set of the subcategories now shown; the "all subcategories" button reads it when clicked
     * to fill the selection list.
     */
    Set<Integer> mySet;
    /**
     * Highlights its own layout, greys the walking one and redraws the route in driving mode.
     */
    private Button drivingBtn;
    /**
     * Mirror of drivingBtn for walking mode.
     */
    private Button walkingBtn;
    /**
     * Travel mode that showRouteTo passes as the third calcRoute argument; only the two mode
     * buttons change it, to "DRIVING" or "WALKING".
     */
    private String travel = "WALKING";

    /**
     * Zda jsou v menu zobrazeny vysledky vyhledavani misto tlacitek
     */
    private boolean menuShowResults = false;

    /**
     * Handler pouzivany ve vnitrni tride MyJavaScriptInterface
     */
    private Handler mHandler = new Handler();

    /**
     * Zda byla mapova stranka nactena
     */
    private boolean pageLoaded = false;

    // TLACITKA KONTEXTOVE NABIDKY
    /**
     * Tlačítka kontextové nabídky
     */
    private ImageButton actionBtn;
    /**
     * Starts a restaurant search when a network is present.
     */
    private Button menuRestaurantsBtn;
    /**
     * Starts a club search when a network is present.
     */
    private Button menuClubsBtn;
    /**
     * Enabled in onResume only while LoginHelper reports a logged-in user, because it searches the
     * user's personal actions.
     */
    private Button myActualActionBtn;
    /**
     * Enabled under the same login check as myActualActionBtn, since it searches the user's
     * personal places.
     */
    private Button myFavoritePlacesBtn;

    // TLACITKA V ZALAMOVACIM PANELU
    private ImageButton menuCloseBtn;
    /**
     * Closes the whole menu, like menuCloseBtn.
     */
    private ImageButton menuCloseBtn_search;
    /**
     * Steps back one level: results first, then subcategories, then categories; when none of these
     * is open a click does nothing.
     */
    private ImageButton menuCloseBtn_categories;
    /**
     * Commits the working selection, steps back one level and then runs a search with the
     * committed subcategories.
     */
    private ImageButton menuOkBtn_categories;



    // PROMENNE PRO VYHLEDAVANI K CILI
    /**
     * GPS souřadnice cíle navigace
     */
    GeoPoint destination;

    /**
     * Názov cíle
     */
    private String title;

    /**
     * Popis cíle
     */
    private String desc;

    /**
     * Název kategorie cíle
     */
    private String category;

    /**
     * Identifikátor cíle
     */
    private String itemID;


    // NASTAVENI MAPY
    /**
     * HashMap ID subkategorii, ktere jsou zaskrtle, podle tohoto se provede filtrovani vysledku
     */
    HashMap<Integer, List<Integer>> subcategoriesSelected = new HashMap<Integer, List<Integer>>();
    /**
     * Working copy edited by the subcategory checkboxes; only the OK button copies it into
     * subcategoriesSelected, so closing the panel another way leaves the saved selection as it
     * was.
     */
    HashMap<Integer, List<Integer>> tmpSubcategoriesSelected = new HashMap<Integer, List<Integer>>();

    /**
     * Datum posledni aktualizace pozice (pouze pro urceni intervalu aktualizace)
     */
    private Date lastLocUpdateDate = new Date();

    /**
     * Zda uz mame zachycenou pozici (pak se zavre dialog cekani na pozici)
     */
    boolean havePosition = false;
    /**
     * Progress dialog shown on every onResume until a position arrives; handlerMap closes it after
     * the first fix, and the no-provider branch closes it at once.
     */
    ProgressDialog noPositionWarning;

    /**
     * Handler, pomoci ktereho se zavre progress dialog cekani na pozici
     */
    private Handler handlerMap = new Handler() {
        // The handler is created along with the activity on the main thread, so any message,
        // whatever its content, closes the dialog there; refreshPosition sends one from its
        // background thread.
        @Override
        public void handleMessage(Message msg) {
            // The dialog may already be gone, closed by onResume or by the no-provider branch, so
            // a null value is skipped.
            if (noPositionWarning != null) {
                noPositionWarning.dismiss();
            }
            // Cleared so that a later message or onResume does not dismiss the same dialog twice.
            noPositionWarning = null;
        }
    };

    /**
     * Zda je kontextove menu zobrazeno
     */
    private boolean menuOn = false;

    /**
     * Informace o tom, zda je kontextove menu s vyberem kategorii zapnute ci vypnute
     */
    private boolean categoriesMenuOn = false;

    /**
     * Obdoba predchazejici promenne pro vyber podkategorii
     */
    private boolean subcategoriesMenuOn = false;

    /**
     * Pomocna promenna, že jsem v navigačním módu a ne v pruzkumu mapy / pro rozhodovani v onKeyDown a refreshPosition
     */
    boolean isNavigationMode = false;


    // PROMENNE TYKAJI SE VYHLEDAVANI MIST
    /**
     * Zda uz byla do mapy poslana uvodni pozice (a pripadne cil s trasou)
     */
    private boolean isRefresh = false;

    /**
     * Posledni znama pozice, ze ktere se pocita trasa k cili
     */
    GeoPoint myPoint;


    /**
     * Zda se pri onStop ukonci mereni polohy. Pri odchodu tlacitkem zpet mimo navigaci se mereni neukoncuje.
     */
    boolean endedGPS = true;


    /**
     * Posledni vytvorena instance teto Activity
     */
    private static MapActivity mapActivity;

    /**
     * @return posledni vytvorena instance teto Activity
     */
    public static MapActivity getThis() { return mapActivity; }


    /**
     * WebView s mapou
     */
    WebView mapWebView;
    Geocoder geocoder;

    CountDownTimer locationtimer;

    LocationManager myLocationManager;


    /**
     * Maximalni pocet vysledku vyhledavani
     */
    private static final int SEARCH_LIMIT = 20;

    // KONSTANTY
    public static final String COMPANY = "company";

    /**
     * Extras key for the destination's category text, which starts the description built by
     * generDesc.
     */
    public static final String CATEGORY = "category";
    /**
     * Extras key for the start time; generDesc shows it joined to the end time with "-".
     */
    public static final String STARTDATE = "startdate";
    /**
     * Extras key for the end time, used only when the start time is present and not empty.
     */
    public static final String ENDDATE = "enddate";
    /**
     * Extras key for the item id, put into the marker's link argument.
     */
    public static final String ITEMID = "itemid";

    /**
     * Klíč do Bundle, kde je posílán název
     */
    public static final String TITLE = "title";
    /**
     * Klíč do Bundle, kde je posílán navigační flag
     */
    public static final String NAVIGATE = "navigate";

    /**
     * Klíč do Bundle, kde je posílána zeměpisná šířka cíle
     */
    public static final String GPS_LAT = "gpslat";
    /**
     * Klíč do Bundle, kde je posílána zeměpisná délka cíle
     */
    public static final String GPS_LONG = "gpslong";


    /**
     * Stores each new instance for getThis as soon as it is constructed, before onCreate; a later
     * instance replaces the earlier one.
     */
    public MapActivity() {
        mapActivity = this;
    }

    /* ========== ONCREATE ============ */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        // The layout must be set before any findViewById below, or every lookup returns null.
        super.onCreate(savedInstanceState);
        setContentView(R.layout.map);

        /**
         * Načtení webview pro zobrazení mapy
         */
        mapWebView = (WebView) findViewById(R.id.citybeeMapview);

        // Routes page alerts to native dialogs and answers the page's location permission
        // requests.
        mapWebView.setWebChromeClient(new MyWebChromeClient());

        mapWebView.setWebViewClient(new WebViewClient() {
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                try {
                    URI uri = new URI(url);

                    // Zpracovani kliku na odkazy cb:// z mapy
                    if (uri.getScheme().equals("cb")) {
                        // A link with no authority makes equals throw on null, which the catch
                        // below also absorbs.
                        if (uri.getAuthority().equals("detail")) {
                            // Removes every slash, not only the leading one, so a path of "/12/3"
                            // becomes "123".
                            String path = uri.getPath().replace("/", "");
                            // Markers placed without a title carry the id "null", so clicking them
                            // does nothing here.
                            if (!path.equals("null") && !path.equals("")) {
                                // A path that is not a number throws NumberFormatException, which
                                // is caught below; otherwise the id is looked up among the current
                                // search results.
                                int pos = getPositionInList(Integer.valueOf(path));
                                // Found in the list: the detail opens as a company through
                                // goToDetail.
                                if (pos != -1) {
                                    goToDetail(pos);
                                }
                                else {
                                    //===== GO TO DETAIL ====
                                    Intent detailIntent = new Intent().setClass(MapActivity.this, DetailActivity.class);

                                    // Not in the current results: the id is opened as an action
                                    // detail instead.
                                    Bundle b = new Bundle();
                                    b.putString("actionId", path);
                                    b.putString("category", "action");

                                    detailIntent.putExtras(b);
                                    startActivity(detailIntent);
                                    //=======================
                                }
                                // Closes an open menu before the detail screen appears.
                                if (menuOn) {
                                    toggleMenu();
                                }
                                // onResume toggles the menu back only for a map opened without extras.
                                else if (getIntent().getExtras() == null) {
                                    // Marks the hidden menu as on, so the toggleMenu call in
                                    // onResume on return flips it back to off and the menu stays
                                    // hidden.
                                    menuOn = true;
                                }
                            }
                        }

                        // Routing only works for items in the current results list; an id that is
                        // not there is ignored, with no fallback.
                        if (uri.getAuthority().equals("route")) {
                            String path = uri.getPath().replace("/", "");
                            if (!path.equals("null") && !path.equals("")) {
                                int pos = getPositionInList(Integer.valueOf(path));
                                if (pos != -1) {
                                    // Sets navigation mode, draws marker and route, and itself
                                    // calls toggleMenu.
                                    navigateToCompany(pos);
                                    // Because navigateToCompany flips menuOn, a closed menu would
                                    // be reopened; trace from closed: the flip makes menuOn true,
                                    // this line hides the view, and the check below flips it back
                                    // to false. From open, the flip already closes it. Either way
                                    // the menu ends hidden with menuOn false.
                                    menuView.setVisibility(View.GONE);
                                    if (menuOn) {
                                        toggleMenu();
                                    }
                                }
                            }
                        }
                    }
                } catch (Exception e) {
                    // Any failure while handling the link is only printed; the page stays as it
                    // is.
                    e.printStackTrace();
                }
                return true;
            }
        });



        // Needed both for the map page's own script and for the javascript: commands sent by
        // execJavaScript.
        mapWebView.getSettings().setJavaScriptEnabled(true);

        // Local map page; the command strings built in this class call its functions by name, such
        // as addMarker, calcRoute and setMyPosition.
        mapWebView.loadUrl("file:///android_asset/html/gm2.html");

        // Exposes MyJavaScriptInterface to the page under the name MapActivity; its callback sets
        // pageLoaded, and refreshPosition waits for that flag before sending the first position.
        mapWebView.addJavascriptInterface(new MyJavaScriptInterface(), "MapActivity");


        // The button list of the menu; toggleMenuContent swaps it with resultsView.
        buttonsView = findViewById(R.id.map_context_menu_buttons);
        resultsView = findViewById(R.id.map_context_menu_searchresults);
        // Has no adapter until the first search, so getPositionInList returns -1 and drawMapPoints
        // returns an empty command until then.
        resultsListView = (ListView) findViewById(R.id.map_search_result_list);

        // The slide-out menu that toggleMenu shows and hides.
        menuView = findViewById(R.id.map_options_menu);
        contextMenu = (ScrollView) findViewById(R.id.map_context_menu_buttons);
        categoriesOptions = (RelativeLayout) findViewById(R.id.map_options_categories);
        categoriesChooser = (ScrollView) findViewById(R.id.map_options_categories_chooser);
        categoriesChooserLayout = (LinearLayout) findViewById(R.id.map_options_categories_chooser_generlayout);
        subcategoriesChooser = (ScrollView) findViewById(R.id.map_options_subcategories_chooser);
        subcategoriesChooserLayout = (LinearLayout) findViewById(R.id.map_options_subcategories_chooser_generlayout); 

        menuCloseBtn = (ImageButton) findViewById(R.id.map_menu_options_close);
        // Same action as the other close buttons: the whole menu is hidden, whichever level is
        // open.
        menuCloseBtn.setOnClickListener(
                new View.OnClickListener() {
                    public void onClick(View v) { toggleMenu(); }
                });
        menuCloseBtn_search = (ImageButton) findViewById(R.id.map_menu_options_searchresults_close);
        menuCloseBtn_search.setOnClickListener(
                new View.OnClickListener() {
                    public void onClick(View v) { toggleMenu(); }
                });
        menuCloseBtn_categories = (ImageButton) findViewById(R.id.map_menu_options_categorie_close);
        menuCloseBtn_categories.setOnClickListener(
                new View.OnClickListener() {
                    public void onClick(View v) {
                        // Only the innermost open level is closed per click, checked in the order
                        // results, subcategories, categories.
                        if (menuShowResults) {
                            toggleMenuContent();
                        }
                        else if (subcategoriesMenuOn) {
                            toggleSubcategoriesChooser();
                        }
                        else if (categoriesMenuOn) {
                            toggleCategoriesChooser();
                        }
                    }
                });
        menuOkBtn_categories = (ImageButton) findViewById(R.id.map_menu_options_categorie_ok);
        menuOkBtn_categories.setOnClickListener(
                new View.OnClickListener() {
                    public void onClick(View v) {
                        // Only the outer map is copied; the lists inside are the ones the
                        // checkboxes edited, and showSubcategoriesChooser copies them afresh
                        // before new edits.
                        subcategoriesSelected = new HashMap<Integer, List<Integer>> (tmpSubcategoriesSelected);
                        // Steps back one level, in the same order as the close button.
                        if (menuShowResults) {
                            toggleMenuContent();
                        }
                        else if (subcategoriesMenuOn) {
                            toggleSubcategoriesChooser();
                        }
                        else if (categoriesMenuOn) {
                            toggleCategoriesChooser();
                        }

                        // Gathers every selected subcategory id across all categories; categories
                        // with a null or empty list add nothing. For example {3:[31,32], 5:[]}
                        // gives the filter categories [31, 32].
                        filters = new SearchFilters();
                        for (Integer key : subcategoriesSelected.keySet()) {
                            if (subcategoriesSelected.get(key) != null) {
                                for (Integer number : subcategoriesSelected.get(key)) {
                                    filters.getCategories().add(number);
                                }
                            }
                        }

                        // searchWithFilters also closes the menu through toggleMenu.
                        searchWithFilters(filters);
                    }
                });

        // Each menu search first checks for a network and shows an info dialog instead when there
        // is none.
        menuRestaurantsBtn = (Button) findViewById(R.id.map_restaurants_button);
        menuRestaurantsBtn.setOnClickListener(
                new View.OnClickListener() {
                    public void onClick(View v) {
                        // The search only runs with an active, connected network.
                        if (checkInternetConnection()) {
                            searchRestaurants();
                        } else {
                            showNoInternetInfo();
                        }
                    }
                });
        menuClubsBtn = (Button) findViewById(R.id.map_clubs_button);
        menuClubsBtn.setOnClickListener(
                new View.OnClickListener() {
                    public void onClick(View v) {
                        // Without a network the info dialog replaces the club search.
                        if (checkInternetConnection()) {
                            searchClubs();
                        } else {
                            showNoInternetInfo();
                        }
                    }
                });
        myActualActionBtn = (Button) findViewById(R.id.map_my_actual_action_button);
        myActualActionBtn.setOnClickListener(
                new View.OnClickListener() {
                    public void onClick(View v) {
                        // Without a network the info dialog replaces the action search.
                        if (checkInternetConnection()) {
                            findMyActualAction();
                        } else {
                            showNoInternetInfo();
                        }
                    }
                });
        myFavoritePlacesBtn = (Button) findViewById(R.id.map_my_favorites_button);
        myFavoritePlacesBtn.setOnClickListener(
                new View.OnClickListener() {
                    public void onClick(View v) {
                        // Without a network the info dialog replaces the favourites search.
                        if (checkInternetConnection()) {
                            searchMyFavorites();
                        } else {
                            showNoInternetInfo();
                        }
                    }
                });
        // Its click opens the category panel, network permitting.
        categoriesBtn = (Button) findViewById(R.id.map_categories_button);

        categoriesBtn.setOnClickListener(
                new View.OnClickListener() {
                    public void onClick(View v) {
                        // toggleCategoriesChooser flips the panel, so a second click while it is
                        // open would hide it again.
                        if (checkInternetConnection()) {
                            toggleCategoriesChooser();
                        } else {
                            showNoInternetInfo();
                        }
                    }
                });

        // The on-screen button to show or hide the menu, like the Menu key.
        actionBtn = (ImageButton) findViewById(R.id.actions_button);
        actionBtn.setOnClickListener(
                new View.OnClickListener() {
                    public void onClick(View v) {
                            // toggleMenu flips menuOn, so the same button both opens and closes.
                            toggleMenu();
                    }
                });

        // Switches route mode to driving and, when a destination exists, resends marker, route and
        // centring in one command.
        drivingBtn = (Button) findViewById(R.id.map_driving_button);
        drivingBtn.setOnClickListener(
            new View.OnClickListener() {
            public void onClick(View view) {
                // The two background resources mark which travel mode is active.
                final LinearLayout driving_button_layout = (LinearLayout) findViewById(R.id.map_driving_button_layout);
                driving_button_layout.setBackgroundResource(R.drawable.linerar_layout_corner_blue_30transp);
                final LinearLayout walking_button_layout = (LinearLayout) findViewById(R.id.map_walking_button_layout);
                walking_button_layout.setBackgroundResource(R.drawable.linear_layout_corner_gray_light);
                travel = "DRIVING";
                // Before any navigation the destination is null and nothing is sent; the mode
                // still applies to the next route drawn.
                if (destination != null) {
                    String markerCmd = placeMapMarker(destination, title, desc , itemID);
                    String routeCmd = showRouteTo(destination);
                    String centerMapCmd = centerMapToMyPosition();
                    // Marker, then route, then centring, all in one javascript: URL.
                    execJavaScript(markerCmd + routeCmd + centerMapCmd);
                }
            }
        });
        // Mirror of the driving button with the two highlights swapped and the mode set to
        // "WALKING".
        walkingBtn = (Button) findViewById(R.id.map_walking_button);
        walkingBtn.setOnClickListener(
        new View.OnClickListener() {
            public void onClick(View view) {
                final LinearLayout driving_button_layout = (LinearLayout) findViewById(R.id.map_driving_button_layout);
                driving_button_layout.setBackgroundResource(R.drawable.linear_layout_corner_gray_light);
                final LinearLayout walking_button_layout = (LinearLayout) findViewById(R.id.map_walking_button_layout);
                walking_button_layout.setBackgroundResource(R.drawable.linerar_layout_corner_blue_30transp);
                travel = "WALKING";
                // Without a destination only the mode and the highlight change.
                if (destination != null) {
                    String markerCmd = placeMapMarker(destination, title, desc , itemID);
                    String routeCmd = showRouteTo(destination);
                    String centerMapCmd = centerMapToMyPosition();
                    execJavaScript(markerCmd + routeCmd + centerMapCmd);
                }
            }
        });
    }

    /* ========== EVENT HANDLERY =============== */

    /**
     * Akce, provadeny pri startu aplikace
     */
    @Override
    public void onStart() {

        // Plusuje aktivni Activity
        CityBeeActivity.activitiesCount++;

        // onStop decrements the same counter, so each start is paired with one stop.
        super.onStart();

        // Registrace pro Google Analytics
        EasyTracker.getInstance().activityStart(this);
    }

    /**
     * Vyvolano pri prepnuti aplikace do pozadi
     */
    @Override
    public void onPause() {
        // Stops the refresh loop and forgets that a position was seen, so the next resume waits
        // for a new fix.
        super.onPause();
        // Read by other classes through the public field to know whether the map is on screen.
        isForeGround = false;

        // The refresh thread sees this at its next check and leaves its loop.
        TH_REFRESH = false;

        // Reset so that after the next resume refreshPosition closes the new waiting dialog on its
        // first fix.
        havePosition = false;
    }

    /**
     * Při aktivaci opet mapy
     */
    @Override
    public void onResume() {
        // Runs at every return to the map, so dialogs, categories, the refresh thread and the map
        // content are all set up again here.
        super.onResume();

        // Back outside navigation sets this to false before finishing; every resume restores the
        // default of stopping location in onStop.
        endedGPS = true;

        // Inicializace poskytovatele polohy
        if (!MyLocationProvider.getInstance().getInit()) {
            // onStop may have uninitialised the provider, so it is set up again here when needed.
            MyLocationProvider.getInstance().init(this);
        }

        // Personal searches need a login, so their buttons follow the login state on every resume.
        if (!LoginHelper.getInstance().isUserLoggedIn()) {
            myActualActionBtn.setEnabled(false);
            myFavoritePlacesBtn.setEnabled(false);
        }
        else {
            myActualActionBtn.setEnabled(true);
            myFavoritePlacesBtn.setEnabled(true);
        }

        // Set together with the refresh restart; onPause clears it again.
        isForeGround = true;

        // Any dialog left from an earlier resume is closed first, so only one waiting dialog
        // exists.
        if (this.noPositionWarning != null) { this.noPositionWarning.dismiss(); this.noPositionWarning = null; }

        // Cancelable, so the user can close it without waiting for a fix.
        this.noPositionWarning = new ProgressDialog(this);
        this.noPositionWarning.setCancelable(true);
        this.noPositionWarning.setMessage(getString(R.string.obtaining_location));
        this.noPositionWarning.show();

        // Rebuilt on each resume from CategoriesManager, so the panel shows the current category
        // list.
        buildCategoriesChooser();

        // Neni k dispozici zadny poskytovatel polohy
        if (!MyLocationProvider.getInstance().isGPSProvider() && !MyLocationProvider.getInstance().isNetProvider()) {
            // With neither GPS nor network location the user is told, the fallback point is used
            // and the waiting dialog is closed right away.
            AlertDialog.Builder dialog = new AlertDialog.Builder(this);
            dialog.setTitle("Info");
            dialog.setMessage("Není k dispozici žádné lokační zařízení, vaše poloha nebude načtena");
            dialog.setPositiveButton("OK", null);
            dialog.show();
            // The values are in microdegrees: 50087591 gives 50.087591 and 14421191 gives
            // 14.421191 once divided by 1E6.
            myPoint = new GeoPoint(50087591, 14421191); // Praha souradnice
            // Zavru dialog cekani na pozici
            if (noPositionWarning != null) { noPositionWarning.dismiss(); noPositionWarning = null; }
        }
        // Pozice je jiz znama
        else if (MyLocationProvider.getInstance().getCurrentGeoPoint() != null) {
            // A position known from before is used at once, without waiting for the refresh
            // thread.
            myPoint = MyLocationProvider.getInstance().getCurrentGeoPoint();
        }
        // Pozice zatim neni znama => vychozi souradnice
        else {
            // Without a fix yet, the same fallback point is shown until refreshPosition replaces
            // it.
            myPoint = new GeoPoint(50087591, 14421191); // Praha souradnice
        }

        // Nastartuju vlakno obnovy pozice
        TH_REFRESH = true;
        // A new thread on every resume; storing it in refreshThread lets an older loop still
        // sleeping see that it has been replaced.
        refreshThread = new Thread() {
            public void run() {
                try {
                    // The loop ends at its next flag check after onPause clears TH_REFRESH, or
                    // once a later resume has started a newer thread.
                    while (TH_REFRESH && refreshThread == this) {
                        // Reads the location and queues map commands on the UI thread; the sleep
                        // then spaces passes at least 3000 ms apart.
                        refreshPosition();
                        sleep(TH_REFRESH_SLEEP);
                    }
                } catch (InterruptedException e) {
                    // An interrupt ends the loop for good; the next onResume starts a new thread.
                    e.printStackTrace();
                }
            }
        };
        // The first pass runs at once, often before the page has reported it is loaded.
        refreshThread.start();

        // Pokud dostanu do Extras NAVIGATE = true => zobrazim cil a trasu k nemu
        Bundle data = this.getIntent().getExtras();
        if (data == null ) { // MapActivity pusten jen tak tzn. jenom nastav stred na me souradnice
            toggleMenu();
            String showMyPositionCmd = showMyPosition();
            String centerMapCmd = centerMapToMyPosition();
            // Own position, then centring on it, sent in one command.
            execJavaScript(showMyPositionCmd + centerMapCmd);
        }
        else if (data.getBoolean(NAVIGATE)) {

            // Nastavim flag o navigaci
            this.isNavigationMode = true;

            // Coordinates arrive as strings in degrees and are parsed below.
            String gpsLat = data.getString(GPS_LAT);
            String gpsLong = data.getString(GPS_LONG);
            this.title = data.getString(TITLE);
            this.category = data.getString(CATEGORY);
            // Builds the HTML popup text from category, times and company; see generDesc.
            this.desc = generDesc(category, data.getString(STARTDATE), data.getString(ENDDATE), data.getString(COMPANY));
            this.itemID = data.getString(ITEMID);

            // An empty title keeps placeMapMarker from replacing title, description and id with
            // its not-found text.
            if (this.title == null) {
                this.title = "";
            }

            try {
                // GPS souradnice cile
                double gpsLatDouble = Double.parseDouble(gpsLat);
                double gpsLongDouble = Double.parseDouble(gpsLong);
                // Degrees to microdegrees with rounding, e.g. 14.4211915 gives 14421191.5, rounded
                // to 14421192.
                this.destination = new GeoPoint((int) Math.round(gpsLatDouble * 1E6), (int) Math.round(gpsLongDouble * 1E6));

                /* =========== PLACE MARKER ============= */
                String markerCmd = placeMapMarker(this.destination, this.title, this.desc, this.itemID);
                /* =========== SHOW ROUTE TO DESTINATION ============= */
                String routeCmd = showRouteTo(destination);
                // Centrovani mapy
                String centerMapCmd = centerMapToMyPosition();

                // Marker first, then the route from myPoint, then centring on the user;
                // refreshPosition sends marker and route once more after the page has loaded.
                execJavaScript(markerCmd + routeCmd + centerMapCmd);

            } catch (NumberFormatException e) {
                // Unreadable coordinates end the activity after a short notice.
                Toast.makeText(getBaseContext(), R.string.map_gps_position_error, 1000).show();
                finish();
            }

        } else { // NAVIGATE je false
            // Extras without the navigate flag behave like a plain start, except that the menu is
            // not toggled.
            String showMyPositionCmd = showMyPosition();
            String centerMapCmd = centerMapToMyPosition();
            execJavaScript(showMyPositionCmd + centerMapCmd);
        }
    }

    @Override
    public void onStop() {
        // Paired with onStart: the activity counter and the tracker stop are undone here.
        super.onStop();

        // Odecteni aktivni Activity
        CityBeeActivity.activitiesCount--;

        // Registrace pro Google Analytics
        EasyTracker.getInstance().activityStop(this);

        // Ukonceni mereni polohy
        if (endedGPS) {
            // Location measuring stops unless Back left the map outside navigation mode.
            MyLocationProvider.getInstance().unInit();
        }
    }

    /* ======== INTERNAL CLASES ======================= */

    final class  MyJavaScriptInterface {
        // Volano z mapove stranky po jejim nacteni
        public void pageLoadedSetPosition() {
            // Nebezi v hlavnim vlakne, proto pres Handler
            mHandler.post(new Runnable() {
                // Runs on the main thread, where refreshPosition's runnable also reads pageLoaded.
                public void run() {
                    pageLoaded = true;
                }
            });
        }
    }

    /**
     * JS alerty se zobrazuji jako AlertDialog
     */
    final class MyWebChromeClient extends WebChromeClient {
        /**
         * Shows the page's alert text in a cancelable native dialog instead of the WebView's own.
         */
        @Override
        public boolean onJsAlert(WebView view, String url, String message, final JsResult result)
        {
            AlertDialog.Builder b = new AlertDialog.Builder(view.getContext())
                    .setMessage(message)
                    .setCancelable(true);

            b.show();

            // Confirmed at once, so the page script continues without waiting for the user to
            // close the dialog.
            result.confirm();

            // Returning true tells the WebView the alert has been handled, so it shows nothing of
            // its own.
            return true;
        }
        @Override
        public void onGeolocationPermissionsShowPrompt(String origin, GeolocationPermissions.Callback callback) {
            // Grants location access to the asking origin without asking the user; the last
            // argument false means the grant is not kept.
            callback.invoke(origin, true, false);
        }

        /**
         * Progress is ignored; pageLoaded comes from the page callback instead.
         */
        @Override
        public void onProgressChanged(WebView view, int newProgress) {
        }

    }

    /**
     * Registered on every adapter a search creates, so markers follow the list when its data
     * changes.
     */
    final class MyDataSetObserver extends DataSetObserver {
        @Override
        public void onChanged() {

            // Odstranim markery a zobrazim aktualizovane markery
            String removeMarkersCmd = removeMapMarkers();
            // All current list items are turned into markers after the old ones are removed, then
            // the map is fitted by centerZoom.
            String drawPointsCmd = drawMapPoints();
            String centerZoomCmd = centerZoom();
            execJavaScript(removeMarkersCmd + drawPointsCmd + centerZoomCmd);
        }
        @Override
        public void onInvalidated() {
            String removeMarkersCmd = removeMapMarkers();
        }
    }

    /* ======= INTERNAL METHODS ====================== */


    private int getPositionInList(int id) {

        // Bez seznamu nebo adapteru => -1
        if (resultsListView == null || resultsListView.getAdapter() == null) return -1;

        // Linear scan over the adapter's items, returning the first item whose id matches.
        for (int i = 0; i < resultsListView.getAdapter().getCount(); i++) {
            SearchResultItem item = (SearchResultItem) resultsListView.getAdapter().getItem(i);
            // Integer.valueOf returns an Integer that is unboxed for ==, so values are compared:
            // id 123 matches the item id "123". An id string that is not a number throws to the
            // caller.
            if (item != null &&
                Integer.valueOf(item.getItemId()) == id
            )
                return i;
        }

        // -1 tells the link handler that the id is not in the current results.
        return -1;
    }


    /**
     * Every command blocks the calling thread for 100 ms after loadUrl. This holds on the UI
     * thread in click handlers and in each refresh-loop pass alike.
     */
    private void execJavaScript(String command) {
        // The whole command string runs as one javascript: URL in the page, so commands run in the
        // order they were joined.
        mapWebView.loadUrl("javascript:" + command);
        try {
            Thread.sleep(100);
        } catch (InterruptedException e) {e.printStackTrace(); }
    }

    private String showRouteTo(GeoPoint destination) {
        // Without a destination or a known own position the route command is empty, so nothing is
        // drawn.
        if (destination == null) return "";
        if (myPoint == null) return "";
        // Microdegrees back to degrees; e.g. myPoint (50087591, 14421191), destination (50100000,
        // 14400000) and "WALKING" give calcRoute('50.087591,14.421191','50.1,14.4', 'WALKING');
        String routeCmd = "calcRoute('" + (myPoint.getLatitudeE6() / 1E6) + "," + (myPoint.getLongitudeE6() / 1E6) + "','"
                + (destination.getLatitudeE6() / 1E6) + "," + (destination.getLongitudeE6() / 1E6) + "', '" + travel + "');";
        return routeCmd;
    }

    private String showAllMarkers() {
        String showAll = "showAllMarkers();";
        return showAll;
    }
    private String removeMapMarkers() {
        // Removes the page's markers; the search methods send it before drawing new ones.
        return  "removeMarkers();";
    }

    /**
     * Sent only by the club and restaurant searches, before new markers are drawn.
     */
    private String clearRoute() { return "clearRoute();"; }

    /**
     * Returns an addMarker command with position, escaped title, HTML description and link id, or
     * an empty string without a point.
     */
    private String placeMapMarker(GeoPoint destination, String title, String desc, String id) {
        if (destination == null) return "";

        double latitude = ((double)destination.getLatitudeE6()) / 1E6;
        double longitude = ((double)destination.getLongitudeE6()) / 1E6;

        // A null title means no data: the marker then shows the not-found text with an empty
        // description and the id "null", which the link handler ignores.
        if (title == null) {
            title = "Informace nebyly nalezeny";
            desc = "";
            id = "null";
        }

        // Latitude and longitude in degrees, joined into one argument string such as
        // "50.087591,14.421191".
        String argLat = latitude + "," + longitude;
        // The id goes after a slash, e.g. '/77'; a null id becomes "/null" through string joining,
        // which the link handler skips.
        String markerCmd = "addMarker('" + argLat + "', '" + escapeJs(title) + "', '" + escapeJs(desc) + "','" + "/" + escapeJs(id) + "');";

        return markerCmd;
    }

    /**
     * Upravi text pro vlozeni do JS retezce v apostrofech
     */
    private String escapeJs(String text) {
        // Null passes through as null, which string joining then writes as "null".
        if (text == null) return null;
        // Backslashes are doubled first so the ones added for quotes are not doubled again; e.g.
        // Rock 'n' Roll becomes Rock \'n\' Roll.
        return text.replace("\\", "\\\\").replace("'", "\\'").replace("\n", "\\n").replace("\r", "\\r");
    }

    /**
     * Builds setMyPosition with myPoint in degrees, or an empty command when no point is known.
     */
    private String showMyPosition() {
        if (myPoint == null) return "";
        // E.g. myPoint (50087591, 14421191) gives setMyPosition('50.087591,14.421191');
        String markerCmd = "setMyPosition('" + (((double)myPoint.getLatitudeE6()) / 1E6) + "," + (((double)myPoint.getLongitudeE6()) / 1E6) + "');";
        return markerCmd;
    }

    private String centerMapToMyPosition() {
       // Centres on the position last set by setMyPosition, so it is sent after that command.
       return "centerMyPosition();";
    }

    private String centerZoom() {
        // Used after redrawing result markers; showMyPosition-based centring is used elsewhere.
        return "centerZoom();";
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {

        // Menu and Back are consumed here; other keys, such as volume, go to the superclass.
        if (keyCode == KeyEvent.KEYCODE_MENU) {
            // The Menu key flips the menu exactly as the on-screen button does.
            toggleMenu();
        }

        if (keyCode == KeyEvent.KEYCODE_BACK) {
            // With the menu open, Back closes only the innermost open level, and closes the menu
            // itself last.
            if (menuOn) {
                if (menuShowResults) {
                    toggleMenuContent();
                }
                else if (subcategoriesMenuOn) {
                    toggleSubcategoriesChooser();
                }
                else if (categoriesMenuOn) {
                    toggleCategoriesChooser();
                }
                else {
                    toggleMenu();
                }
            }
            else {
                // Leaving from navigation keeps endedGPS true, so onStop stops location measuring.
                if (isNavigationMode) {
                    this.isNavigationMode = false;
                    finish();
                }
                else {
                    // Leaving the map view outside navigation keeps location running after onStop.
                    endedGPS = false;
                    finish();
                }
            }

        }

        // Menu and Back report handled, whatever branch ran above.
        return keyCode == KeyEvent.KEYCODE_MENU || keyCode == KeyEvent.KEYCODE_BACK || super.onKeyDown(keyCode, event);
    }

    /**
     * Vyhledavací rutina pro kluby.
     */
    private void  searchClubs() {
        // FILTRY VYHLEDANI
        SearchFilters filters = new SearchFilters();
        // Fixed category ids for this search; the raw List takes the autoboxed values.
        List ids  = new ArrayList();
        ids.add(14);
        ids.add(15);
        // These ids replace whatever categories the new filter holds.
        filters.setCategories(ids);
        // Zobrazení obsahu podle zadaných kategorií
        resultsListView.setAdapter(new SearchResultItemAdapter(idRowItem, this, "company", "public", "", filters, true, "distance", SEARCH_LIMIT));
        // Without this observer the map would not be redrawn when the new adapter's data changes.
        resultsListView.getAdapter().registerDataSetObserver(new MyDataSetObserver());

        // MAPA - nastavit listener na klik do polozky
        resultsListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int pos, long id) {
                // Opens the clicked result's detail as a company and then flips the menu.
                goToDetail(pos);
                toggleMenu();
            }
        });

        // A club search drops any drawn route before showing new places.
        String clearCmd = clearRoute();
        String removeMarkersCmd = removeMapMarkers();
        String myPositionCmd = showMyPosition();
        String centerMapToPosCmd = centerMapToMyPosition();

        // Reads what the new adapter holds at this moment; later data changes reach the map
        // through MyDataSetObserver.
        String drawPointsCmd = drawMapPoints();

        // Order matters: route and old markers are removed before the own position is set, centred
        // and the new markers drawn.
        String cmd = clearCmd + removeMarkersCmd + myPositionCmd + centerMapToPosCmd + drawPointsCmd;
        execJavaScript(cmd);
        // The search is started from the open menu, so this flip closes it.
        toggleMenu();
    }

    /**
     * Vyhledavací rutina pro restaurace.
     */
    private void  searchRestaurants() {

        // FILTRY VYHLEDANI
        SearchFilters filters = new SearchFilters();
        List ids  = new ArrayList();
        // Fixed category ids for this search, as in searchClubs.
        ids.add(41);
        ids.add(42);
        filters.setCategories(ids);

        // Zobrazení obsahu podle zadaných kategorií
        resultsListView.setAdapter(new SearchResultItemAdapter(idRowItem, this, "company", "public", "", filters, true, "distance", SEARCH_LIMIT));
        // Same observer hook as in searchClubs, so markers follow the restaurant list.
        resultsListView.getAdapter().registerDataSetObserver(new MyDataSetObserver());
        // MAPA - nastavit listener na klik do polozky

        resultsListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int pos, long id) {
                // Opens the detail, then flips the menu.
                goToDetail(pos);
                toggleMenu();
            }
        });

        String clearCmd = clearRoute();
        String removeMarkersCmd = removeMapMarkers();
        String myPositionCmd = showMyPosition();
        String centerMapToPosCmd = centerMapToMyPosition();

        String drawPointsCmd = drawMapPoints();

        // Same command order as in searchClubs.
        String cmd = clearCmd + removeMarkersCmd + myPositionCmd + centerMapToPosCmd + drawPointsCmd;
        execJavaScript(cmd);
        // Closes the menu the search was started from.
        toggleMenu();
    }

    /**
     * Unlike the fixed searches, this uses the adapter constructor without SEARCH_LIMIT and does
     * not clear an existing route.
     */
    private void searchWithFilters(SearchFilters filter) {
        // Zobrazení obsahu podle zadaných kategorií
        resultsListView.setAdapter(new SearchResultItemAdapter(idRowItem, this, "company", "public", "", filter, true, "distance"));
        // Markers are redrawn through MyDataSetObserver when the adapter's data changes.
        resultsListView.getAdapter().registerDataSetObserver(new MyDataSetObserver());

        // MAPA - nastavit listener na klik do polozky
        resultsListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int pos, long id) {
                // Opens the clicked result's detail as a company.
                goToDetail(pos);
                toggleMenu();
            }
        });

        String removeMarkersCmd = removeMapMarkers();
        String myPositionCmd = showMyPosition();
        String centerMapToPosCmd = centerMapToMyPosition();

        String drawPointsCmd = drawMapPoints();

        // Old markers are removed first, then own position, centring and the new markers.
        String cmd = removeMarkersCmd + myPositionCmd + centerMapToPosCmd + drawPointsCmd;
        execJavaScript(cmd);
        // Closes the menu after the filtered search.
        toggleMenu();

    }


    /**
     * Vyhledavací rutina pro Moje oblíbené.
     */
    private void  searchMyFavorites() {

        // FILTRY VYHLEDANI
        SearchFilters filters = new SearchFilters();

        // Zobrazení obsahu podle zadaných kategorií
        resultsListView.setAdapter(new SearchResultItemAdapter(idRowItem, this, "company", "personal", "", filters, true, "distance", SEARCH_LIMIT));
        // Same observer hook as the other searches.
        resultsListView.getAdapter().registerDataSetObserver(new MyDataSetObserver());
        // MAPA - nastavit listener na klik do polozky

        resultsListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int pos, long id) {
                // Opens the clicked favourite as a company detail.
                goToDetail(pos);
                toggleMenu();
            }
        });

        String removeMarkersCmd = removeMapMarkers();
        String myPositionCmd = showMyPosition();
        String centerMapToPosCmd = centerMapToMyPosition();

        String drawPointsCmd = drawMapPoints();

        // No route clearing here, so a route drawn earlier stays on the map.
        String cmd = removeMarkersCmd + myPositionCmd + centerMapToPosCmd + drawPointsCmd;
        execJavaScript(cmd);
        // Switches the open menu to its results list instead of closing it, so the favourites can
        // be picked there.
        toggleMenuContent();
    }

    /**
     * Otevre detail polozky seznamu na dane pozici
     */
    public void goToDetail(int position) {

        // The position refers to the current adapter of resultsListView.
        SearchResultItem itemClicked = (SearchResultItem) resultsListView.getItemAtPosition(position);

        Intent detailIntent = new Intent().setClass(MapActivity.this, DetailActivity.class);
        Bundle b = new Bundle();
        b.putString("actionId", itemClicked.getItemId());
        // List items always open as companies; ids not in the list are opened as actions by the
        // link handler.
        b.putString("category", "company");
        detailIntent.putExtras(b);
        startActivity(detailIntent);
    }

    /**
     * Draws a route to a result item and enters navigation mode, which stops the refresh thread
     * from redrawing result markers.
     */
    public  void navigateToCompany(int position) {
        SearchResultItem itemClicked = (SearchResultItem) resultsListView.getItemAtPosition(position);
        this.isNavigationMode = true;
        // Degrees to rounded microdegrees, as for the extras in onResume.
        this.destination = new GeoPoint((int) Math.round(itemClicked.getGpsLat() * 1E6), (int) Math.round(itemClicked.getGpsLong()* 1E6));

        /* =========== PLACE MARKER ============= */
        String markerCmd = placeMapMarker(this.destination, itemClicked.getName(), generDesc(itemClicked.getCategory(), itemClicked.getStartDateTimeStr(), itemClicked.getEndDateTimeStr(), itemClicked.getCompanyName()), itemClicked.getItemId());
        /* =========== SHOW ROUTE TO DESTINATION ============= */
        String routeCmd = showRouteTo(destination);
        // Centrovani mapy
        String showMyPos = showMyPosition();
        String centerMapCmd = centerMapToMyPosition();

        // No markers are removed, so earlier result markers stay next to the destination marker
        // and route.
        execJavaScript(showMyPos + markerCmd + routeCmd + centerMapCmd);

        toggleMenu();
    }

    /* ===== SOUKROMNE METODY =========== */

    private void findMyActualAction() {
        // FILTRY VYHLEDANI
        SearchFilters filters = new SearchFilters();
        // The search runs directly on the calling thread, here the UI thread of a button click.
        SearchDataSource searchResultsDataSource = new SearchDataSource(this);
        // Only the first item of the returned list is used below.
        List resList = searchResultsDataSource.search("action", "personal", "", filters, true, 1, 0, "startdate");

        // An empty result leaves the map unchanged; the menu is still flipped below.
        if (resList.size() > 0) {
            SearchResultItem itemClicked = (SearchResultItem) resList.get(0);

            // Result markers are cleared so only the action's marker and route remain.
            String removeMarkersCmd = removeMapMarkers();

            this.destination = new GeoPoint((int)Math.round(itemClicked.getGpsLat()*1E6), (int)Math.round(itemClicked.getGpsLong()*1E6));

            /* =========== PLACE MARKER ============= */
            String markerCmd = placeMapMarker(this.destination, itemClicked.getName(), generDesc(itemClicked.getCategory(), itemClicked.getStartDateTimeStr(), itemClicked.getEndDateTimeStr(), itemClicked.getCompanyName()), itemClicked.getItemId());
            /* =========== SHOW ROUTE TO DESTINATION ============= */
            String routeCmd = showRouteTo(destination);
            // Centrovani mapy
            String showMyPos = showMyPosition();
            String centerMapCmd = centerMapToMyPosition();

            // Old markers removed, then own position, destination marker, route and centring.
            execJavaScript(removeMarkersCmd + showMyPos + markerCmd + routeCmd + centerMapCmd);

            // Navigation mode keeps refresh passes from drawing the result markers again.
            this.isNavigationMode = true;
        }
        toggleMenu();
    }

    /**
     * Joins up to three HTML paragraphs, each only for a non-empty value. E.g. category "Bar",
     * start "20:00", end "23:00", company "Jazz & Co" give <p>Bar<br
     * /></p><p>20:00-23:00</p><p><strong>Jazz &amp; Co</strong></p>.
     */
    private String generDesc(String category, String startdate, String enddate, String company) {
        String desc = "";
        if (category != null && !"".equals(category)) {
            desc = desc.concat("<p>" + escapeHtml(category) + "<br /></p>");
        }
        if (startdate != null && !"".equals(startdate)) {
            // The end time is printed only when a start time is present.
            desc = desc.concat("<p>" + escapeHtml(startdate) + "-" + escapeHtml(enddate) + "</p>");
        }
        if (company != null && !"".equals(company)) {
            desc = desc.concat("<p><strong>" + escapeHtml(company) + "</strong></p>");
        }
        return desc;
    }

    /**
     * Upravi text pro vlozeni do HTML popisu
     */
    private String escapeHtml(String text) {
        if (text == null) return null;
        // TextUtils.htmlEncode escapes characters such as <, > and & so the text cannot break the
        // popup HTML.
        return TextUtils.htmlEncode(text);
    }

    /**
     * Metoda pro kresleni bodů POI pro aktualni vyhledani
     * @return JS prikazy pro umisteni markeru
     */
    private String drawMapPoints() {
        // Collects one addMarker command per usable result item into a single string.
        StringBuilder command = new StringBuilder();
        // Bez seznamu nebo adapteru => prazdny prikaz
        if (resultsListView == null) return "";

        if (resultsListView.getAdapter() != null) {

            for (int i = 0; i < resultsListView.getAdapter().getCount(); i++) {
                SearchResultItem item = (SearchResultItem) resultsListView.getAdapter().getItem(i);
                // Items whose latitude or longitude is below 0.1, such as 0, get no marker.
                if (item != null &&
                        !(item.getGpsLat() < 0.1f) &&
                        !(item.getGpsLong() < 0.1f)
                   ) {

                    GeoPoint point = new GeoPoint(item.getGpsLat(), item.getGpsLong());
                    String markerCmd = placeMapMarker(point, item.getName(), generDesc(item.getCategory(), item.getStartDateTimeStr(), item.getEndDateTimeStr(), item.getCompanyName()), item.getItemId());
                    command.append(markerCmd);

                }
            }
        }

        // An adapter with no usable items gives an empty string, which execJavaScript still sends.
        return  command.toString();
    }

    /**
     * Metoda, ktera postavi vyber kategorii
     */
    private void buildCategoriesChooser() {

        // Emptied first, so repeated onResume calls do not stack copies of the buttons.
        categoriesChooserLayout.removeAllViews();

        // A fresh map each time, keyed by category id.
        categoriesButtons = new HashMap<Integer, Button>();

        // The map's iteration order decides the button order.
        HashMap<Integer, String> categories = CategoriesManager.getInstance().getCategories();

        // prochazi kategorie
        LinearLayout catLinLayout = new LinearLayout(this);
        catLinLayout.setOrientation(LinearLayout.VERTICAL);

        // One full-width button per category, in the order of the map's key set.
        for (final Integer keyInt : categories.keySet()) {
            Button catButton = new Button(this);
            catButton.setText(categories.get(keyInt));

            tempInteger = keyInt;
            catButton.setOnClickListener(new View.OnClickListener() {
                // Copied when the listener is built, so each button keeps the category id of its
                // own loop pass.
                Integer myInt = tempInteger;
                public void onClick(View v) {
                    // Opens the subcategory panel for this category and starts an empty filter
                    // that its "all" and clear buttons then edit.
                    showSubcategoriesChooser(myInt);
                    filters = new SearchFilters();
                }
            });

            LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
                                                            LinearLayout.LayoutParams.FILL_PARENT,
                                                            LinearLayout.LayoutParams.WRAP_CONTENT);


            // Left, top and right margins in pixels, with none below.
            params.setMargins(20, 10, 20, 0);
            catLinLayout.addView(catButton, params);
            categoriesButtons.put(keyInt, catButton);
        }
        // The column of buttons fills the chooser layout.
        categoriesChooserLayout.addView(catLinLayout, LinearLayout.LayoutParams.FILL_PARENT, LinearLayout.LayoutParams.FILL_PARENT);
    }

    private void showSubcategoriesChooser(Integer id) {
        // Emptied so that only this category's controls are shown.
        subcategoriesChooserLayout.removeAllViews();

        // The per-category lists are copied too, so checkbox changes stay here until OK.
        tmpSubcategoriesSelected = SearchActivity.copySelection(subcategoriesSelected);

        // Subcategory names keyed by id, for the chosen category.
        HashMap<Integer, String> subcategories = CategoriesManager.getInstance().getSubCategories(id);
        // prochazi podkategorie
        LinearLayout subcatLinLayout = new LinearLayout(this);
        subcatLinLayout.setOrientation(LinearLayout.VERTICAL);

        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
                                                LinearLayout.LayoutParams.FILL_PARENT,
                                                LinearLayout.LayoutParams.WRAP_CONTENT);
        params.setMargins(20, 10, 20, 0);

        final List<CheckBox> subcatChecks = new ArrayList<CheckBox>();

        // The "all subcategories" button comes first, above the checkboxes.
        Button catButton = new Button(this);
        catButton.setText(getResources().getText(R.string.all_subcategories));
        tempInteger = id;
        mySet = subcategories.keySet();
        catButton.setOnClickListener(new View.OnClickListener() {
            Integer myInt = tempInteger;
            Set<Integer> subcats = new HashSet<Integer> (mySet);
            public void onClick(View v) {
                // Filter set to only the category id, and the category's selection list to every
                // shown subcategory id.
                filters.setCategories(new ArrayList<Integer>());
                filters.getCategories().add(myInt);
                // Replaces the list; checking the boxes afterwards adds nothing twice, because the
                // listener skips ids already present and boxes already checked fire no change.
                tmpSubcategoriesSelected.put(myInt, new ArrayList<Integer>(mySet));
                // prochazi vsechny checkboxy a oznaci je jako vybrané
                for (CheckBox box : subcatChecks) {
                    box.setChecked(true);
                }
            }
        });
        // Added before the checkboxes, so it stays at the top of the panel.
        subcatLinLayout.addView(catButton, params);

        for(final Integer keyInt : subcategories.keySet()) {

            // The category gets an empty list on the first loop pass, so checkbox listeners always
            // find one; a category without subcategories gets no list.
            if (tmpSubcategoriesSelected.get(id) == null) {
                 tmpSubcategoriesSelected.put(id, new ArrayList<Integer>());
            }

            CheckBox subcatCheck = new CheckBox(this);
            subcatCheck.setText(subcategories.get(keyInt));
            subcatCheck.setTextColor(Color.BLACK);
            subcatCheck.setWidth(LinearLayout.LayoutParams.FILL_PARENT);

            tempInteger = keyInt;
            tempInteger2 = id;

            // Each box starts from the selection copied at the top of this method.
            if (tmpSubcategoriesSelected.get(id).contains(keyInt)) {
                subcatCheck.setChecked(true);
            }
            else {
                subcatCheck.setChecked(false);
            }

            // Listeners edit only tmpSubcategoriesSelected; nothing is kept until OK.
            subcatCheck.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                Integer myInt = tempInteger;
                Integer myInt2 = tempInteger2;
                public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                    if (isChecked) {
                        // prida podkategorii do pole pro filtrovani
                        if (!tmpSubcategoriesSelected.get(myInt2).contains(myInt)) {
                            tmpSubcategoriesSelected.get(myInt2).add(myInt);
                        }
                    } else {
                        // myInt is an Integer, so List.remove(Object) removes the value, not the
                        // element at that index.
                        tmpSubcategoriesSelected.get(myInt2).remove(myInt);
                    }
                }
            });
            // Kept so the "all" and clear buttons can change every box.
            subcatChecks.add(subcatCheck);
            subcatLinLayout.addView(subcatCheck, params);
        }
        // Unchecking each box fires its listener, which removes the id, so the category's list
        // ends up empty.
        Button clearBtn = new Button(this);
        clearBtn.setText(getResources().getText(R.string.clear_all));
        clearBtn.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                filters.setCategories(new ArrayList<Integer>());
                for (CheckBox box : subcatChecks) {
                    box.setChecked(false);
                }
            }
        });
        // Added after the checkboxes, so it sits at the bottom of the panel.
        subcatLinLayout.addView(clearBtn, params);
        subcategoriesChooserLayout.addView(subcatLinLayout, LinearLayout.LayoutParams.FILL_PARENT, LinearLayout.LayoutParams.FILL_PARENT);

        // Shows the panel; this expects the subcategory panel to be hidden when a category button
        // is clicked.
        toggleSubcategoriesChooser();
    }

    /**
     * Flips the menu and menuOn together; callers rely on the flip, not on an explicit open or
     * close.
     */
    public void toggleMenu()
    {
        if(!menuOn)
        {
            menuView.setVisibility(View.VISIBLE);
            menuOn = !menuOn;
        }
        else {
            // Same view as menuView, looked up again by its id.
            findViewById(R.id.map_options_menu).setVisibility(View.GONE);
            menuOn = !menuOn;
        }
    }

    /**
     * Metoda pro zobrazeni/skryti zalozky s vysledky dotazu
     */
    public void toggleMenuContent() {
        // Swaps the button list and the results list inside the menu, tracked by menuShowResults.
        if (!menuShowResults) {
            buttonsView.setVisibility(View.GONE);
            resultsView.setVisibility(View.VISIBLE);
            menuShowResults = !menuShowResults;
        } else {
            findViewById(R.id.map_options_menu);
            buttonsView.setVisibility(View.VISIBLE);
            resultsView.setVisibility(View.GONE);
            menuShowResults = !menuShowResults;
        }
    }

    /**
     * The flag and the visibility stay in step as long as every change goes through this method.
     */
    private void toggleCategoriesChooser() {

        categoriesMenuOn = !categoriesMenuOn;

        // Visibility, not the flag, decides which way the panel swaps.
        if (categoriesOptions.getVisibility() != View.VISIBLE) {
            contextMenu.setVisibility(View.GONE);
            categoriesOptions.setVisibility(View.VISIBLE);
        }
        else {
            contextMenu.setVisibility(View.VISIBLE);
            categoriesOptions.setVisibility(View.GONE);
        }
    }

    /**
     * Swaps the category list and the subcategory checkboxes, tracked by subcategoriesMenuOn.
     */
    private void toggleSubcategoriesChooser() {

        subcategoriesMenuOn = !subcategoriesMenuOn;

        if (subcategoriesChooser.getVisibility() != View.VISIBLE) {
            subcategoriesChooser.setVisibility(View.VISIBLE);
            categoriesChooser.setVisibility(View.GONE);
        }
        else {
            subcategoriesChooser.setVisibility(View.GONE);
            categoriesChooser.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Metoda pro obnovu pozice
     */
    private void refreshPosition() {

        // Runs on the refresh thread; map commands are handed to the UI thread below.
        Location location = MyLocationProvider.getInstance().getCurrentLocation();

        // Bez polohy se mapa neobnovuje, dokud jsou oba poskytovatele k dispozici
        if (location != null || !MyLocationProvider.getInstance().isGPSProvider() || !MyLocationProvider.getInstance().isNetProvider()) {

            if (location != null) {
                Date now = new Date();
                // At most one update per 2000 ms. lastLocUpdateDate starts when the activity is
                // created, so a fix on the first pass, e.g. 300 ms later, is skipped until a later
                // pass.
                if (now.getTime() - lastLocUpdateDate.getTime() < 2000) {
                    return;
                }
                lastLocUpdateDate = now;

                double lat = location.getLatitude();
                double lng = location.getLongitude();
                // Truncated to microdegrees, e.g. 50.0875919 gives 50087591.
                myPoint = new GeoPoint((int)(lat*1E6), (int)(lng*1E6));

                if (!havePosition) {
                    try {
                        // The first fix keeps the waiting dialog open one more second on this
                        // thread.
                        Thread.sleep(1000);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                    // The dialog belongs to the UI thread, so it is closed through handlerMap.
                    handlerMap.sendEmptyMessage(0);

                    // Set only after the first fix, so the dialog is closed once per resume.
                    havePosition = true;
                }

            }

            // JS ZOBRAZENI BODU POI
            // The page and the results list belong to the UI thread, so the commands are
            // made and sent there.
            runOnUiThread(new Runnable() {
                public void run() {
                    // In navigation mode, only the first pass after the page has loaded sends
                    // anything; later passes send an empty command.
                    if (isNavigationMode) {

                        StringBuilder cmd = new StringBuilder();

                        // isRefresh starts false for each activity instance and is set only here
                        // and below, so this setup is sent once per instance.
                        if (!isRefresh && pageLoaded) {
                            /* =========== SHOW MY POSITION ============= */
                            String myPositionCmd = showMyPosition();
                            /* =========== PLACE MARKER ============= */
                            String markerCmd = placeMapMarker(destination, title, desc, itemID);
                            /* =========== SHOW ROUTE TO DESTINATION ============= */
                            String routeCmd = showRouteTo(destination);

                            cmd.append(myPositionCmd);
                            cmd.append(markerCmd);
                            cmd.append(routeCmd);


                            isRefresh = true;
                        }
                        // Even an empty command is loaded as a javascript: URL and waits its 100
                        // ms.
                        execJavaScript(cmd.toString());
                    } else {

                        StringBuilder cmd = new StringBuilder();

                        // Own position and centring are sent once, on the first pass after the
                        // page has loaded.
                        if (!isRefresh && pageLoaded) {
                            /* =========== SHOW MY POSITION ============= */
                            String myPositionCmd = showMyPosition();
                            // Centrovani mapy
                            String centerMapCmd = centerMapToMyPosition();
                            cmd.append(myPositionCmd);
                            cmd.append(centerMapCmd);
                            isRefresh = true;
                        }

                        // Outside navigation mode, the markers of the current results are drawn anew on
                        // every pass, the earlier ones removed first.
                        String drawCmd = removeMapMarkers() + drawMapPoints();
                        // Markers follow the current list even if the adapter reports no data
                        // change.
                        cmd.append(drawCmd);

                        // Sends the one-time setup, if any, together with the marker redraw.
                        execJavaScript(cmd.toString());
                    }
                }
            });
        }
    }


    /**
     * Not cancelable, so only its OK button closes it; the handler does nothing more.
     */
    private void showNoInternetInfo() {
        final AlertDialog.Builder infoDialog = new AlertDialog.Builder(this);
        infoDialog.setMessage(R.string.no_internet_connection)
                .setCancelable(false)
                .setPositiveButton("OK", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {

                    }
                });
        final AlertDialog alert = infoDialog.create();
        alert.show();
    }

    private boolean checkInternetConnection() {
        // The network counts only when one is active, available and connected at once.
        ConnectivityManager cm = (ConnectivityManager) getSystemService(CONNECTIVITY_SERVICE);
        if (cm.getActiveNetworkInfo() != null && cm.getActiveNetworkInfo().isAvailable() && cm.getActiveNetworkInfo().isConnected()) {
            return true;
        }
        return false;
    }

}
