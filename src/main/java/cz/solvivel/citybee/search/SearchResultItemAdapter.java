/*
 * Feeds a list or a map list with search results that arrive in pages from SearchDataSource. The
 * constructors store the search parameters, register a Handler whose messages run
 * setDataCompleted, and submit the first request at offset 0. Each completion appends the page
 * and, while more pages are expected, re-adds one shared placeholder item as the last entry.
 * getView shows a loading row at that position and asks for the next page when it is reached. Once
 * setAvailableMore(false) is in force, every entry is a real row, or a single no-items row appears
 * if nothing was found. idRowItem selects the list row layout or the map row layout.
 */
package cz.solvivel.citybee.search;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import cz.solvivel.citybee.R;
import cz.solvivel.citybee.map.MapActivity;
import cz.solvivel.citybee.server.utils.ImageLoader;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.List;

public class SearchResultItemAdapter extends BaseAdapter {

    private int searchLimit;
    private Context context;
    private Activity activity;
    private List<SearchResultItem> values = new ArrayList<SearchResultItem>();
    /**
     * Page size. Each submitted request advances offset by this amount, so requests use offsets 0,
     * 5, 10 and so on.
     */
    private int limit = 5;
    private int offset;
    private boolean availableMore = true;
    ImageLoader imageLoader;

    String categorySearch;
    String query;
    SearchFilters filters;
    boolean gps;
    String orderBy;
    String database;

    SearchDataSource myDataSource;
    /**
     * Placeholder kept at the end of values while more pages are expected. SearchResultItem does
     * not override equals, so it is matched by identity.
     */
    SearchResultItem dummySearchResultItem = new SearchResultItem();

    /**
     * Layout resource for data rows; only search_result_item and
     * map_context_searchresults_menu_item get their fields filled.
     */
    int idRowItem;

    Calendar cal1 = GregorianCalendar.getInstance();
    Calendar cal2 = GregorianCalendar.getInstance();

    public SearchResultItemAdapter(int idRowItem, Activity activity, String category, String database, String query, SearchFilters filters, boolean gps, String orderBy) {
        this.idRowItem = idRowItem;
        this.activity = activity;
        this.categorySearch = category;
        this.database = database;
        this.query = query;
        this.filters = filters;
        this.gps = gps;
        this.orderBy = orderBy;

        offset = 0;
        myDataSource = new SearchDataSource(activity);
        // The no-argument Handler is bound to the looper of the thread running the constructor,
        // and any message it dispatches counts as a finished page.
        myDataSource.setLoadCompleted(new Handler() {
            @Override
            public void dispatchMessage(Message msg) {

                setDataCompleted();
            }
        });

        // Starts loading at once, so the first page is on its way before the list asks for any
        // row.
        submitDataRequest();

        context = activity.getBaseContext();
        imageLoader = new ImageLoader(context);

    }

    /**
     * Same as the first constructor, except that searchLimit is kept and handed to
     * SearchDataSource.
     */
    public SearchResultItemAdapter(int idRowItem, Activity activity, String category, String database, String query, SearchFilters filters, boolean gps, String orderBy, int searchLimit) {
        this.idRowItem = idRowItem;
        this.searchLimit = searchLimit;
        this.activity = activity;
        this.categorySearch = category;
        this.database = database;
        this.query = query;
        this.filters = filters;
        this.gps = gps;
        this.orderBy = orderBy;

        offset = 0;
        myDataSource = new SearchDataSource(activity, searchLimit);
        myDataSource.setLoadCompleted(new Handler() {
            @Override
            public void dispatchMessage(Message msg) {

                setDataCompleted();
            }
        });

        submitDataRequest();

        context = activity.getBaseContext();
        imageLoader = new ImageLoader(context);

    }

    /**
     * True from submitDataRequest until setDataCompleted, so repeated getView calls for the
     * loading row do not request the same page twice.
     */
    boolean _isRequestSubmited;

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View rowView;
        if (availableMore) {
            // While paging, the last position is the placeholder. After a first page of five,
            // values holds six entries: positions 0 to 4 are data rows and position 5 is the
            // loading row that requests offset 5. Before any page arrives, values is empty,
            // getCount reports 1, and position 0 also lands in the loading branch.
            if (position < values.size() - 1) {
                LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                rowView = inflater.inflate(idRowItem, null);

                if (idRowItem == R.layout.search_result_item)
                    createSearchResultItem(rowView, position);
                if (idRowItem == R.layout.map_context_searchresults_menu_item)
                    createMapResultItem(rowView, position);
            } else {       //nacita: loading
                rowView = ((LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE)).inflate(R.layout.search_loading_item, null);
                if (!_isRequestSubmited)
                    submitDataRequest();

            }
        }
          else  {
            // With paging over and nothing loaded, the single row getCount reports becomes the
            // no-items message, chosen by categorySearch; any other category keeps the layout's
            // text.
            if(values.size() == 0){//koncim, nejsou zadna data:
                rowView = ((LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE)).inflate(R.layout.search_result_noitems, null);
                TextView noItemText = (TextView) rowView.findViewById(R.id.search_item_notfound_label);
                if("company".equals(categorySearch))
                    noItemText.setText(R.string.no_company_items_found);
                else if("action".equals(categorySearch))
                    noItemText.setText(R.string.no_action_items_found);
                else if("offer".equals(categorySearch))
                    noItemText.setText(R.string.no_offer_items_found);
            }
            else {
                // The placeholder was not re-added at the last completion, so every position here
                // indexes a real item.
                LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                rowView = inflater.inflate(idRowItem, null);
                if (idRowItem == R.layout.search_result_item)
                    createSearchResultItem_else(rowView, position);
                if (idRowItem == R.layout.map_context_searchresults_menu_item)
                    createMapResultItem_else(rowView, position);
            }

        }
        return rowView;
    }

    /**
     * Fills a list row, choosing the branch by the adapter's categorySearch rather than by each
     * item's type. A company row always shows its distance, even 0 m.
     */
    private void createSearchResultItem(View rowView, final int position) {
        TextView label = (TextView) rowView.findViewById(R.id.search_item_label);
        TextView category = (TextView) rowView.findViewById(R.id.search_item_categorie);
        TextView text1 = (TextView) rowView.findViewById(R.id.search_item_text1);
        TextView text2 = (TextView) rowView.findViewById(R.id.search_item_text2);
        TextView sipka = (TextView) rowView.findViewById(R.id.search_item_text3);
        TextView distance = (TextView) rowView.findViewById(R.id.search_item_distance);

        ImageView small_pic = (ImageView) rowView.findViewById(R.id.search_item_small_picture);

        imageLoader.DisplayImage(values.get(position).getImageLink(), new Activity(), small_pic);
        small_pic.setTag(values.get(position).getImageLink());

        label.setText(values.get(position).getName());
        String str = values.get(position).getCategory();
        if (str != null) {
            // The pattern matches a backslash followed by n in the text, not a newline character,
            // so a category stored as Bar\nPub is shown as Bar Pub.
            str = str.replaceAll("\\\\n", " ");
            category.setText(str);
        }


        if ("company".equals(categorySearch)) {
            text1.setText(values.get(position).getStatus());
            text2.setText(values.get(position).getLocation());
            distance.setText(values.get(position).getDistance() + " m");
        }

        if ("action".equals(categorySearch)) {
            if (isSameDate(values.get(position).getStartDate(), values.get(position).getEndDate())) {
                text1.setText(values.get(position).getStartDateTimeStr() + " - " + values.get(position).getEndTimeStr());
            } else {
                text1.setText(values.get(position).getStartDateTimeStr() + " - " + values.get(position).getEndDateTimeStr());
            }
            text2.setText(values.get(position).getCompanyName());
            distance.setText("");
            sipka.setText("  ");
        }

        if ("offer".equals(categorySearch)) {
            text1.setText(values.get(position).getPrice() + activity.getString(R.string.offer_end_string) + values.get(position).getEndDateStr());
            text2.setText(values.get(position).getCompanyName());
            distance.setText("");
            sipka.setText("  ");
        }
    }

    /**
     * Fills a list row exactly as createSearchResultItem does; getView calls it once no more pages
     * are expected.
     */
    private void createSearchResultItem_else(View rowView, final int position) {
        TextView label = (TextView) rowView.findViewById(R.id.search_item_label);
        TextView category = (TextView) rowView.findViewById(R.id.search_item_categorie);
        TextView text1 = (TextView) rowView.findViewById(R.id.search_item_text1);
        TextView text2 = (TextView) rowView.findViewById(R.id.search_item_text2);
        TextView sipka = (TextView) rowView.findViewById(R.id.search_item_text3);
        TextView distance = (TextView) rowView.findViewById(R.id.search_item_distance);

        ImageView small_pic = (ImageView) rowView.findViewById(R.id.search_item_small_picture);

        imageLoader.DisplayImage(values.get(position).getImageLink(), new Activity(), small_pic);
        small_pic.setTag(values.get(position).getImageLink());

        label.setText(values.get(position).getName());
        String str = values.get(position).getCategory();
        if (str != null) {
            str = str.replaceAll("\\\\n", " ");
            category.setText(str);
        }


        if ("company".equals(categorySearch)) {
            text1.setText(values.get(position).getStatus());
            text2.setText(values.get(position).getLocation());
            distance.setText(values.get(position).getDistance() + " m");
        }

        if ("action".equals(categorySearch)) {
            if (isSameDate(values.get(position).getStartDate(), values.get(position).getEndDate())) {
                text1.setText(values.get(position).getStartDateTimeStr() + " - " + values.get(position).getEndTimeStr());
            } else {
                text1.setText(values.get(position).getStartDateTimeStr() + " - " + values.get(position).getEndDateTimeStr());
            }
            text2.setText(values.get(position).getCompanyName());
            distance.setText("");
            sipka.setText("  ");
        }

        if ("offer".equals(categorySearch)) {
            text1.setText(values.get(position).getPrice() + activity.getString(R.string.offer_end_string) + values.get(position).getEndDateStr());
            text2.setText(values.get(position).getCompanyName());
            distance.setText("");
            sipka.setText("  ");
        }
    }

    /**
     * Fills a map row with name, image and, for companies, location and distance. The button calls
     * navigateToCompany on the MapActivity from getThis with this row's adapter position.
     */
    private void createMapResultItem(View rowView, final int position) {
        TextView label = (TextView) rowView.findViewById(R.id.search_item_label);
        LinearLayout but_trasa = (LinearLayout) rowView.findViewById(R.id.map_item_but);
        TextView text2 = (TextView) rowView.findViewById(R.id.search_item_text2);
        TextView label_more = (TextView) rowView.findViewById(R.id.search_item_text3);
        TextView distance = (TextView) rowView.findViewById(R.id.search_item_distance);

        ImageView small_pic = (ImageView) rowView.findViewById(R.id.search_item_small_picture);

        imageLoader.DisplayImage(values.get(position).getImageLink(), new Activity(), small_pic);
        small_pic.setTag(values.get(position).getImageLink());

        label.setText(values.get(position).getName());

        but_trasa.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View arg0) {
                MapActivity.getThis().navigateToCompany(position);
            }
        });
        if ("company".equals(categorySearch)) {
            text2.setText(values.get(position).getLocation());
            distance.setText(values.get(position).getDistance() + " m");
        }
    }

    /**
     * Same as createMapResultItem. Used for rows once no more pages are expected.
     */
    private void createMapResultItem_else(View rowView, final int position) {
        TextView label = (TextView) rowView.findViewById(R.id.search_item_label);
        LinearLayout but_trasa = (LinearLayout) rowView.findViewById(R.id.map_item_but);
        TextView text2 = (TextView) rowView.findViewById(R.id.search_item_text2);
        TextView label_more = (TextView) rowView.findViewById(R.id.search_item_text3);
        TextView distance = (TextView) rowView.findViewById(R.id.search_item_distance);

        ImageView small_pic = (ImageView) rowView.findViewById(R.id.search_item_small_picture);

        imageLoader.DisplayImage(values.get(position).getImageLink(), new Activity(), small_pic);
        small_pic.setTag(values.get(position).getImageLink());

        label.setText(values.get(position).getName());

        but_trasa.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View arg0) {
                MapActivity.getThis().navigateToCompany(position);
            }
        });
        if ("company".equals(categorySearch)) {
            text2.setText(values.get(position).getLocation());
            distance.setText(values.get(position).getDistance() + " m");
        }
    }

    @Override
    public int getCount() {
        // An empty list still reports one row, so getView can show the loading row or the no-items
        // message.
        return (values.size() == 0) ? 1 : values.size();
    }

    @Override
    public Object getItem(int position) {
        // The placeholder at the last index is returned like any item. Positions past the list,
        // such as 0 when it is empty, give null.
        Object result = null;
        if (position < values.size())
            result = values.get(position);
        return result;
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    /**********************************************************************/

    protected void setDataCompleted() {
        // Holds the page just delivered by the data source.
        List<SearchResultItem> myRes = myDataSource.getResultList();
        // If not removing this, user does not notice the next items added
        if (values.size() > 0 && dummySearchResultItem.equals(values.get(values.size() - 1))) {

            // Dropping the placeholder first lets the new items follow the previous ones directly.
            values.remove(values.size() - 1);
        }
        for (SearchResultItem it : myRes) {
            values.add(it);
        }
        if (availableMore) {

            // Re-adding the placeholder as the last entry is what makes getView show a loading row
            // there. If setAvailableMore(false) was called before this completion, the placeholder
            // is left out.
            values.add(dummySearchResultItem);
        }
        notifyDataSetChanged();
        // Clearing the flag lets the next loading row submit another page.
        _isRequestSubmited = false;

    }

    protected void submitDataRequest() {
        // Set before the check, so the flag is raised even when no request is sent.
        _isRequestSubmited = true;

        if (availableMore) {
            myDataSource.loadMore(this, categorySearch, database, query, filters, gps, limit, offset, orderBy);
            // Advanced after the call, so loadMore receives the offset of the page it is to fetch.
            offset += limit;
        }

    }

    /**
     * Turning this off stops further requests at once. The placeholder is dropped only at the next
     * setDataCompleted.
     */
    public void setAvailableMore(boolean avail) {
        availableMore = avail;
    }


    /**
     * Compares year, month and day in the default time zone, using the shared calendars. A missing
     * start or end date is not the same day.
     */
    public boolean isSameDate(Date dat1, Date dat2) {
        if (dat1 == null || dat2 == null) return false;
        cal1.setTime(dat1);
        cal2.setTime(dat2);
        // Calendar fields are compared, so two times on one calendar day match whatever their
        // hours.
        if (cal1.get(Calendar.YEAR) == cal2.get(Calendar.YEAR) &&
                cal1.get(Calendar.MONTH) == cal2.get(Calendar.MONTH) &&
                cal1.get(Calendar.DAY_OF_MONTH) == cal2.get(Calendar.DAY_OF_MONTH)) {
            return true;
        }
        return false;
    }


}
