/*
 * Fetches one page of search results from the Server singleton, turns the JSON reply into
 * SearchResultItem objects and tells the bound list adapter when no further pages exist. loadMore
 * remembers the adapter and runs search in a background AsyncTask. That task stores the list with
 * setResultList and then sends an empty message 0, on the UI thread, to the handler given to
 * setLoadCompleted; the handler reads the page back with getResultList. A data source built with a
 * search limit never asks for items past that limit, counting skipped ones.
 */
package cz.solvivel.citybee.search;

import android.app.Activity;
import android.os.AsyncTask;
import android.os.Handler;
import android.util.Log;

import cz.solvivel.citybee.server.Message;
import cz.solvivel.citybee.server.Server;

import java.text.ParseException;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class SearchDataSource {
    /**
     * Once a loadMore overload assigns an adapter field, it stays set, so every later
     * end-of-results signal reaches whichever adapters have been bound.
     */
    SearchResultItemAdapter adapter;
    SearchResultMainItemAdapter adapterMain;
    private List<SearchResultItem> resultList;
    Activity activity;
    /**
     * Null until setLoadCompleted is called; without it the background search still stores results
     * but sends no message.
     */
    private Handler _loadCompleted;
    
    private boolean searchLimited;
    /**
     * Read only when searchLimited is true; the unlimited constructor leaves it at 0.
     */
    private int searchLimit;

    public SearchDataSource(Activity _activity, int _searchLimit) {
        activity = _activity;
        searchLimit = _searchLimit;
        searchLimited = true;
    }
    
    public SearchDataSource(Activity _activity) {
        activity = _activity;
        searchLimited = false;
    }

    /**
     * Runs the server request on the calling thread; loadMore runs it inside a background task.
     * Returns the parsed items in reply order, and an empty list covers a failed request, a failed
     * reply, unreadable JSON or no items.
     */
    public List<SearchResultItem> search(String _category, String _database, String _query, SearchFilters _filters, boolean _gps, int _count, int _skip, String _orderby) {
    	
    	List<SearchResultItem> res = new ArrayList<SearchResultItem>();
    	// Every path that reaches the state check replaces this default reply.
    	Message answer = new Message(-1,"Nepustilo se vyhledavani.");
    	
    	// Clamps the request so that count plus skip never passes searchLimit. Example: limit 50,
    	// count 20, skip 40 gives limDiff 10 and asks for 10 items. With skip 50 nothing is left
    	// to ask for, so paging stops and an empty list returns without calling the server.
    	if (searchLimited && _count + _skip > searchLimit) {
    		int limDiff = _count + _skip - searchLimit;
    		if (_count - limDiff > 0)
    			answer = Server.getInstance().search(_category, _database, _query, _filters, _gps, _count - limDiff, _skip, _orderby);
    		else {
    			if (adapter != null) adapter.setAvailableMore(false);
    			if (adapterMain != null) adapterMain.setAvailableMore(false);
    			return res;
    		}
    	}
    	else answer = Server.getInstance().search(_category, _database, _query, _filters, _gps, _count, _skip, _orderby);
    
    	// A non-zero state skips parsing and returns the empty list without changing the adapters'
    	// more-available flag.
    	if(answer.getState() == 0) {
	        try {
	            JSONObject jObj = new JSONObject(answer.getText());
	            
	            // The reply must carry success true; false ends paging the same way as an
	            // exhausted result set.
	            if(!jObj.getBoolean("success")) {
	            	Log.w("SearchDataSource.Search", "Chyba vyhled\ufffdv\ufffdn\ufffd. ");
	            	if (adapter != null) adapter.setAvailableMore(false);
	            	if (adapterMain != null) adapterMain.setAvailableMore(false);
	            	return res;
	            }
	            
	            int totalResults = jObj.getInt("total");
	            JSONArray resultsArray = jObj.getJSONArray("results");
	            
	            // The test uses the unclamped count: with limit 50, count 20 and skip 40 only 10
	            // items are requested, a total of at most 10 is below 20, and paging ends.
	            if (totalResults < _count) { //pokud jsem ziskal nemene vysledku, nez sem chtel, zadnych dalsich uz nebude.
		            if (adapter != null) adapter.setAvailableMore(false);
	                if (adapterMain != null) adapterMain.setAvailableMore(false);
	            }
	            // Loops up to the reported total and reads each index from results; any item whose
	            // read throws JSONException is dropped and the rest are kept.
	            for(int i=0;i<totalResults;i++) {
	            	try{
	            		JSONObject searchItemJSONObject = resultsArray.getJSONObject(i);
	            		SearchResultItem searchItem = new SearchResultItem();
	            		// Each field is copied only when its key is present, so a missing key
	            		// leaves that field at the item's default.
	            		if(searchItemJSONObject.has("itemid")) {
	            			searchItem.setItemId(searchItemJSONObject.getString("itemid"));
	            		}
	            		if(searchItemJSONObject.has("type")) {
	            			searchItem.setType(searchItemJSONObject.getString("type"));
	            		}
	            		if(searchItemJSONObject.has("image")) {
	            			searchItem.setImageLink(searchItemJSONObject.getString("image"));
	            		}
	            		if(searchItemJSONObject.has("name")) {
	            			searchItem.setName(searchItemJSONObject.getString("name"));
	            		}
	            		if(searchItemJSONObject.has("perex")) {
	            			searchItem.setPerex(searchItemJSONObject.getString("perex"));
	            		}
	            		if(searchItemJSONObject.has("modified")) {
	            			try {
								// Dates are parsed with the shared ISO 8601 format on Server; a
								// parse failure leaves that date unset and the item is still
								// added.
								searchItem.setModified(Server.m_ISO8601Local.parse(searchItemJSONObject.getString("modified")));
							} catch (ParseException e) {
								// pokud se čas nepodaří naparsovat, tak prostě nebude k dispozici
							}
	            		}
	            		if(searchItemJSONObject.has("distance")) {
	            			// Math.round on a double gives a long, so 1234.5 becomes 1235.
	            			searchItem.setDistance(Math.round(searchItemJSONObject.getDouble("distance")));
	            		}
	            		if(searchItemJSONObject.has("startdate")) {
	            			try {
	            				searchItem.setStartDate(Server.m_ISO8601Local.parse(searchItemJSONObject.getString("startdate")));
							} catch (ParseException e) {
								// pokud se čas nepodaří naparsovat, tak prostě nebude k dispozici
							}
	            		}
	            		if(searchItemJSONObject.has("enddate")) {
	            			try {
	            				searchItem.setEndDate(Server.m_ISO8601Local.parse(searchItemJSONObject.getString("enddate")));
							} catch (ParseException e) {
								// pokud se čas nepodaří naparsovat, tak prostě nebude k dispozici
							}
	            		}
	            		if(searchItemJSONObject.has("price")) {
	            			searchItem.setPrice(searchItemJSONObject.getString("price"));
	            		}
	            		if(searchItemJSONObject.has("companyName")) {
	            			searchItem.setCompanyName(searchItemJSONObject.getString("companyName"));
	            		}
	            		if(searchItemJSONObject.has("category")) {
	            			searchItem.setCategory(searchItemJSONObject.getString("category"));
	            		}
	            		if(searchItemJSONObject.has("status")) {
	            			searchItem.setStatus(searchItemJSONObject.getString("status"));
	            		}
	            		if(searchItemJSONObject.has("location")) {
	            			JSONArray locationArray = searchItemJSONObject.getJSONArray("location");
	            			// Joins the location strings with no separator, so ["A", "B"] becomes
	            			// AB, and an empty array gives an empty string.
	            			String stringWithAll = "";
		            		if(locationArray != null) {
			            		for (int j=0;j<locationArray.length();j++){ 
			            			stringWithAll += locationArray.getString(j);
			            		}
		            		}
		            		searchItem.setLocation(stringWithAll);
	            		}
	            		// Coordinates are taken only when the search asked for GPS and both keys
	            		// exist.
	            		if(_gps && searchItemJSONObject.has("gpslat") && searchItemJSONObject.has("gpslong")) {
	            	    	searchItem.setGpsLat(searchItemJSONObject.getDouble("gpslat"));
	            	    	searchItem.setGpsLong(searchItemJSONObject.getDouble("gpslong"));
	            	    }
	            		res.add(searchItem);
	            	} catch (JSONException e) {
	            		//item nebude přidán
	            	}
	            }
	        }
	        catch (JSONException e) {
	        	// An unreadable reply, or a missing success, total or results key, ends paging and
	        	// returns the empty list.
	        	Log.w("SearchDataSource.Search", "Neo\ufffdek\ufffdv\ufffdn\ufffd odpov\ufffd\ufffd serveru. ");
	        	if (adapter != null) adapter.setAvailableMore(false);
	        	if (adapterMain != null) adapterMain.setAvailableMore(false);
	        	return res;
	        }
    	}

    	return res;
    }
    
    public void setLoadCompleted(Handler h) {
    	_loadCompleted = h;
    }

    /**
     * Binds the adapter, then starts a new task; each call has its own task, and the last one to
     * finish sets resultList.
     */
    public void loadMore(SearchResultItemAdapter _adapter, String _category, String _database, String _query, SearchFilters _filters, boolean _gps, int _count, int _skip, String _orderby) {
    	adapter = _adapter;
        new BackgroundSearch(SearchDataSource.this, _category, _database, _query, _filters, _gps, _count, _skip, _orderby).execute();
    }
    
    public void loadMore(SearchResultMainItemAdapter _adapterMain, String _category, String _database, String _query, SearchFilters _filters, boolean _gps, int _count, int _skip, String _orderby) {
        adapterMain = _adapterMain;
        new BackgroundSearch(SearchDataSource.this, _category, _database, _query, _filters, _gps, _count, _skip, _orderby).execute();
    }

    public List<SearchResultItem> getResultList() {
        return resultList;
    }

    public void setResultList(List<SearchResultItem> resultList) {
        this.resultList = resultList;
    }
    
    /**
     * A non-static inner class, so onPostExecute reaches the outer _loadCompleted handler;
     * dataSource points at that same outer object.
     */
    private class BackgroundSearch extends AsyncTask<String, Void, Integer> {
        SearchDataSource dataSource;
        private String category;
        private String database;
        private String query;
        private SearchFilters filters;
        private boolean gps;
        private int limit;
        private int offset;
        private String orderBy;

        public BackgroundSearch(SearchDataSource _dataSource, String _category, String _database, String _query, SearchFilters _filters, boolean _gps, int _count, int _skip, String _orderby) {
            dataSource = _dataSource;
            this.category = _category;
            this.database = _database;
            this.query = _query;
            this.filters = _filters;
            this.gps = _gps;
            this.limit = _count;
            this.offset = _skip;
            this.orderBy = _orderby;
        }

        @Override
        protected Integer doInBackground(String... params) {
            // Runs on the background thread; the page is handed over through the shared field, not
            // the task's return value, which is always null.
            dataSource.setResultList(dataSource.search(category, database, query, filters, gps, limit, offset, orderBy));
            return null;
        }
        
        @Override
        protected void onPostExecute(Integer result) {
            // Runs on the UI thread after doInBackground has finished, so the handler sees
            // resultList already set.
            if (_loadCompleted != null) _loadCompleted.sendEmptyMessage(0);
        }
    }
}
