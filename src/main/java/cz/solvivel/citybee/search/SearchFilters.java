/*
 * Carries the filter values for a search request, together with string constants for the database,
 * sort order and item type. Plain getters and setters hold the values, and unset filters stay at
 * null or 0.
 */
package cz.solvivel.citybee.search;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

/**
 * Filtry pro vyhledávací dotazy - datový objekt.
 *
 */
public class SearchFilters {
	public static final String SEARCH_DB_ALL = "public";
	public static final String SEARCH_DB_FAVORITES = "personal";
	
	public static final String SEARCH_ORDER_DATE = "startdate";
	public static final String SEARCH_ORDER_DISTANCE = "distance";
	
	public static final String SEARCH_ITEM_TYPE_ACTION = "action";
	public static final String SEARCH_ITEM_TYPE_COMPANY = "company";
	public static final String SEARCH_ITEM_TYPE_OFFER = "offer";
	
	/**
	 * The setters keep the caller's list itself and the getters return it live, so an edit made
	 * through either side shows in this object.
	 */
	private List<Integer> categories = new ArrayList<Integer>();
	private List<Integer> locations = new ArrayList<Integer>();
	private String companyId;
	private int priceLimit;
	private Date startDate;
	private Date endDate;
	private int distanceLimit;
	
	public SearchFilters() {
		
	}
	
	/**
	 * Copies both lists and both dates into new objects, so changing the copy's lists or dates
	 * leaves the source alone; the Integer and String values are shared because they are
	 * immutable.
	 */
	public SearchFilters(SearchFilters filters) {
		categories = new ArrayList<Integer>(filters.categories);
		locations = new ArrayList<Integer>(filters.locations);
		companyId = filters.companyId;
		priceLimit = filters.priceLimit;
		if (filters.startDate != null) startDate = new Date(filters.startDate.getTime());
		if (filters.endDate != null) endDate = new Date(filters.endDate.getTime());
		distanceLimit = filters.distanceLimit;
	}

	public List<Integer> getCategories() {
		return categories;
	}

	public void setCategories(List<Integer> categories) {
		this.categories = categories;
	}

	public List<Integer> getLocations() {
		return locations;
	}

	public void setLocations(List<Integer> locations) {
		this.locations = locations;
	}

	public String getCompanyId() {
		return companyId;
	}

	public void setCompanyId(String companyId) {
		this.companyId = companyId;
	}

	public int getPriceLimit() {
		return priceLimit;
	}

	public void setPriceLimit(int priceLimit) {
		this.priceLimit = priceLimit;
	}

	public Date getStartDate() {
		return startDate;
	}

	public void setStartDate(Date startDate) {
		this.startDate = startDate;
		// When no end date is set, a first start date also becomes the end date, as the same Date
		// object. A later setEndDate replaces it, but an end set before setStartDate is kept.
		if (endDate == null) endDate = startDate;
	}

	public Date getEndDate() {
		return endDate;
	}

	public void setEndDate(Date endDate) {
		this.endDate = endDate;
	}

	public int getDistanceLimit() {
		return distanceLimit;
	}

	public void setDistanceLimit(int distanceLimit) {
		this.distanceLimit = distanceLimit;
	}
}
