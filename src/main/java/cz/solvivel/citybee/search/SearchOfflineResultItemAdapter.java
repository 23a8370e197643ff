/*
 * Shows search results read once from the local database in a list, with no paging. The
 * constructor runs the detail DAO search of DetailDataManager on the calling thread with category,
 * query and favorite. It wraps each returned detail in a SearchResultItem and keeps the query's
 * order. getView inflates a new row on every call and fills it according to the item's own type,
 * which is "company", "action" or "offer". isSameDate decides whether an action's end is shown as
 * a time only or as a full date and time, reusing two calendar fields held by the adapter.
 */
package cz.solvivel.citybee.search;

import android.app.Activity;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import cz.solvivel.citybee.R;
import cz.solvivel.citybee.detail.DetailDataManager;
import cz.solvivel.citybee.server.CitybeeItemDetail;
import cz.solvivel.citybee.server.utils.ImageLoader;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.List;

public class SearchOfflineResultItemAdapter extends BaseAdapter {

    private int searchLimit;
    private Context context;
    private Activity activity;
    private List<SearchResultItem> values = new ArrayList<SearchResultItem>();
    private int limit = 5;
    private int offset;
    private boolean availableMore = true;
    ImageLoader imageLoader;

    String category;
    String query;
    SearchFilters filters;
    boolean gps;
    String orderBy;
    String database;


    /**
     * Reused by every isSameDate call; each call overwrites the time of both calendars, so they
     * only ever hold the latest pair of dates passed in.
     */
    Calendar cal1 = GregorianCalendar.getInstance();
    Calendar cal2 = GregorianCalendar.getInstance();

    public SearchOfflineResultItemAdapter(Activity activity, String category, String query, boolean favorite, SearchFilters filters, boolean gps, String orderBy) {
        this.activity = activity;
        this.category = category;
        this.query = query;
        this.filters = filters;
        this.gps = gps;
        this.orderBy = orderBy;

        offset = 0;
        values = new ArrayList<SearchResultItem>();


        // Runs the database search before the adapter is handed to any list; only category, query
        // and favorite take part in it.
        List<CitybeeItemDetail> offlineResults = DetailDataManager.getInstance(activity.getBaseContext()).getDbDao().searchDetailItems(category, query, favorite);

        // convert them into {@link SearchResultItem}
        for (CitybeeItemDetail detail : offlineResults) {
            SearchResultItem resultItem = new SearchResultItem(detail);
            values.add(resultItem);

        }

        // getView takes its inflater from this context, and the image loader is built from it.
        context = activity.getBaseContext();
        imageLoader = new ImageLoader(context);

    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

        View rowView = inflater.inflate(R.layout.search_result_item, null);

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
            // Turns each newline character into the platform's line separator before the category
            // is shown.
            str = str.replace("\n", System.getProperty("line.separator"));
            category.setText(str);
        }


        // The three type checks are independent; an item whose type matches none keeps the
        // layout's default text in text1, text2 and distance.
        if ("company".equals(values.get(position).getType())) {
            text1.setText(values.get(position).getStatus());
            text2.setText(values.get(position).getLocation());
            // A distance of 0 puts a single space in sipka and leaves the distance view as
            // inflated; otherwise a value such as 350 is shown as "350 m".
            if (values.get(position).getDistance() == 0 || "".equals(values.get(position).getDistance())) {
                sipka.setText(" ");

            } else {
                distance.setText(values.get(position).getDistance() + " m");
            }
        }

        if ("action".equals(values.get(position).getType())) {
            // On the same calendar day the start date and time are followed by the end time only,
            // as in dd.MM.yy 18:00 - 22:00; different or missing dates show both ends in full.
            if(isSameDate(values.get(position).getStartDate(),values.get(position).getEndDate())){
                text1.setText(values.get(position).getStartDateTimeStr()+" - "+values.get(position).getEndTimeStr());
            }
            else{
                text1.setText(values.get(position).getStartDateTimeStr()+" - "+values.get(position).getEndDateTimeStr());
            }
            text2.setText(values.get(position).getCompanyName());
            distance.setText("");
            sipka.setText("  ");
        }

        if ("offer".equals(values.get(position).getType())) {
            // The price text, the localized offer-end string and the end date in dd.MM.yy form are
            // joined without separators.
            text1.setText(values.get(position).getPrice()+activity.getString(R.string.offer_end_string)+values.get(position).getEndDateStr());
            text2.setText(values.get(position).getCompanyName());
            distance.setText("");
            sipka.setText("  ");
        }
        return rowView;

    }

    @Override
    public int getCount() {
        return values.size();
    }

    @Override
    public Object getItem(int arg0) {
        return values.get(arg0);
    }

    @Override
    public long getItemId(int arg0) {
        // Row ids are the positions themselves.
        return arg0;
    }


    /**
     * Compares year, month and day in the default time zone. A missing date is not the same day.
     */
    public boolean isSameDate(Date dat1, Date dat2){
        if (dat1 == null || dat2 == null) return false;
        cal1.setTime(dat1);
        cal2.setTime(dat2);
        // Calendar fields are compared rather than milliseconds, so 23:59 and 00:01 of the next
        // day count as different days, while 00:01 and 23:59 of one day match.
        if(cal1.get(Calendar.YEAR)==cal2.get(Calendar.YEAR)&&
                cal1.get(Calendar.MONTH)==cal2.get(Calendar.MONTH)&&
                cal1.get(Calendar.DAY_OF_MONTH)==cal2.get(Calendar.DAY_OF_MONTH)){
            return true;
        }
        return false;
    }



}
