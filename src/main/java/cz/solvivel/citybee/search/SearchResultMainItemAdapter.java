/*
 * Feeds the main screen's list with search results loaded one page at a time. The constructor
 * connects SearchDataSource's completion handler to setDataCompleted and asks for the first page;
 * getView asks for the next page whenever the last row is drawn and no request is pending.
 * submitDataRequest and setDataCompleted share the pending flag, offset and values.
 * setAvailableMore turns paging off, after which no more requests are sent and the sentinel row is
 * not added again.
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
import android.widget.TextView;

import cz.solvivel.citybee.R;
import cz.solvivel.citybee.server.utils.ImageLoader;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

/**
 * Paging adapter of the main screen's list of actions, rows from layout main_result_item. It pages
 * the same way as SearchResultItemAdapter: pages of limit items are requested from
 * SearchDataSource (at most searchLimit items in all); while more may follow, values ends with
 * dummySearchResultItem, drawn as a loading row whose display requests the next page.
 */
public class SearchResultMainItemAdapter extends BaseAdapter {

	private Context context;
	private Activity activity;
	/**
	 * Loaded items in order; while availableMore is true, dummySearchResultItem is the last
	 * element.
	 */
	private List<SearchResultItem> values = new ArrayList<SearchResultItem>();
	/**
	 * Page size of every request; offset grows by this amount each time.
	 */
	private int limit = 5;
	private int offset;
	/**
	 * Starts true, so an empty list first draws a loading row. Once it is false, submitDataRequest
	 * sends nothing and an empty values list draws the no-results row.
	 */
	private boolean availableMore = true;
	ImageLoader imageLoader;

	String categorySearch;
	String query;
	SearchFilters filters;
	boolean gps;
	String orderBy;
	String database;

	SearchDataSource myDataSource;
	/** Sentinel kept as the last element while more data may follow, found by identity. */
	SearchResultItem dummySearchResultItem = new SearchResultItem();

	/** Set while a page request is outstanding. Cleared in setDataCompleted. */
	boolean _isRequestSubmited;

	public SearchResultMainItemAdapter(Activity activity, String category, String database, String query, SearchFilters filters, boolean gps, String orderBy, int searchLimit) {
		this.activity = activity;
		this.categorySearch = category;
		this.database = database;
		this.query = query;
		this.filters = filters;
		this.gps = gps;
		this.orderBy = orderBy;

		offset = 0;
		// The base context is used for inflation and for ImageLoader, and the activity itself is
		// passed to DisplayImage.
		context = activity.getBaseContext();
		imageLoader = new ImageLoader(context);

		myDataSource = new SearchDataSource(activity, searchLimit);
		// Built on the UI thread: every message ends in setDataCompleted there.
		myDataSource.setLoadCompleted(new Handler() {
			@Override
			public void dispatchMessage(Message msg) {
				setDataCompleted();
			}
		});

		// The first request goes out at once, so the list is already loading when it is first
		// drawn, and offset is 5 afterwards.
		submitDataRequest();
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		View rowView;
		// With values [a, b, sentinel] and availableMore true, position 2 (size - 1) is the
		// sentinel and draws the loading row. With values empty, position 0 also passes because 0
		// >= -1, which turns getCount's single row into a loading row.
		if (availableMore && position >= values.size() - 1) {
			//nacita: loading
			rowView = inflater.inflate(R.layout.search_loading_item, null);
			// The pending flag keeps repeated redraws of the loading row from sending duplicate
			// page requests.
			if (!_isRequestSubmited)
				submitDataRequest();
		} else if (!availableMore && values.size() == 0) {
			//koncim, nejsou zadna data
			rowView = inflater.inflate(R.layout.search_result_noitems, null);
			TextView noItemText = (TextView) rowView.findViewById(R.id.search_item_notfound_label);
			// Any other category keeps the layout's default text.
			if ("company".equals(categorySearch))
				noItemText.setText(R.string.no_company_items_found);
			else if ("action".equals(categorySearch))
				noItemText.setText(R.string.no_action_items_found);
			else if ("offer".equals(categorySearch))
				noItemText.setText(R.string.no_offer_items_found);
		} else {
			rowView = inflater.inflate(R.layout.main_result_item, null);
			// Once availableMore is false the sentinel is gone, so the last position draws a real
			// item here.
			createMainResultItem(rowView, values.get(position));
		}
		return rowView;
	}

	private void createMainResultItem(View rowView, SearchResultItem item) {
		TextView label = (TextView) rowView.findViewById(R.id.main_item_label);
		TextView category = (TextView) rowView.findViewById(R.id.main_item_category);
		TextView odDo = (TextView) rowView.findViewById(R.id.main_item_odDo);
		TextView company = (TextView) rowView.findViewById(R.id.main_item_company);
		ImageView small_pic = (ImageView) rowView.findViewById(R.id.main_item_small_picture);

		imageLoader.DisplayImage(item.getImageLink(), activity, small_pic);
		small_pic.setTag(item.getImageLink());

		label.setText(item.getName());
		String str = item.getCategory();
		if (str != null) {
			// The regex matches a literal backslash followed by n, so category text Food\nDrink is
			// shown as Food Drink.
			str = str.replaceAll("\\\\n", " ");
			category.setText(str);
		}
		// The range is shown only when both dates exist. A same-day range shows the start
		// date-time and only the end time; other ranges show both full date-times.
		if (item.getStartDate() != null && item.getEndDate() != null) {
			if (isSameDate(item)) {
				odDo.setText(item.getStartDateTimeStr() + " - " + item.getEndTimeStr());
			} else {
				odDo.setText(item.getStartDateTimeStr() + " - " + item.getEndDateTimeStr());
			}
		}
		company.setText(item.getCompanyName());
	}

	/** Same year and day of the year in the default time zone. */
	private boolean isSameDate(SearchResultItem item) {
		Calendar cal1 = Calendar.getInstance();
		Calendar cal2 = Calendar.getInstance();
		cal1.setTime(item.getStartDate());
		cal2.setTime(item.getEndDate());
		// DAY_OF_YEAR alone would match the same day in different years, so YEAR is compared too.
		return cal1.get(Calendar.YEAR) == cal2.get(Calendar.YEAR)
				&& cal1.get(Calendar.DAY_OF_YEAR) == cal2.get(Calendar.DAY_OF_YEAR);
	}

	@Override
	public int getCount() {
		// 1 when empty, so a single loading or no-results row can be drawn.
		return (values.size() == 0) ? 1 : values.size();
	}

	@Override
	public Object getItem(int position) {
		// Positions past the end, such as the single placeholder row of an empty list, give null.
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
		// Drops the trailing sentinel, appends the page and re-adds the sentinel while more may follow.
		List<SearchResultItem> myRes = myDataSource.getResultList();
		// The identity check removes the last element only when it is the sentinel, so a page
		// arriving while none is present is appended without dropping a real item.
		if (values.size() > 0 && dummySearchResultItem == values.get(values.size() - 1)) {
			values.remove(values.size() - 1);
		}
		// A null page adds nothing, but the flag below is still cleared, so later rows can request
		// again.
		if (myRes != null) {
			values.addAll(myRes);
		}
		// availableMore is read when the page completes, so a change made before this point
		// decides whether the sentinel comes back.
		if (availableMore) {
			values.add(dummySearchResultItem);
		}
		notifyDataSetChanged();
		// Only after this can getView send the next page request.
		_isRequestSubmited = false;
	}

	protected void submitDataRequest() {
		_isRequestSubmited = true;

		if (availableMore) {
			// The request carries the search settings stored by the constructor plus the page
			// window given by limit and offset.
			myDataSource.loadMore(this, categorySearch, database, query, filters, gps, limit, offset, orderBy);
			// offset advances when the request is sent: 0, 5, 10, ...
			offset += limit;
		}
	}

	public void setAvailableMore(boolean avail) {
		// Read by getView, setDataCompleted and submitDataRequest; false stops further page
		// requests and removes the loading row from later completions.
		availableMore = avail;
	}
}
