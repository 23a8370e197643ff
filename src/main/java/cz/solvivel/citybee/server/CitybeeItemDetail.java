/*
 * Plain holder for one item's detail: every field is set and read through its own getter and
 * setter with no checks. Only the date string getters do any work, turning the start and end dates
 * into text for display. An object starts with nulls, zeros and false until its setters are
 * called, and each one carries its own pair of formatters.
 */
package cz.solvivel.citybee.server;

import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * Detail of one item (company, action or offer) as the server sends it and the detail database
 * stores it.
 */
public class CitybeeItemDetail {
	/** What DetailActivity.showDetail shows: a company's card, an action or an offer. */
	public static final int CARD = 0;
	public static final int ACTION = 1;
	public static final int OFFER = 2;

	// same formats as SearchResultItem
	private SimpleDateFormat sdtf = new SimpleDateFormat("dd.MM.yy HH:mm");
	/**
	 * sdtf gives two-digit day, month and year with hours and minutes; stf gives only hours and
	 * minutes. Each object builds its own pair, so formatting one item never touches another
	 * item's formatters.
	 */
	private SimpleDateFormat stf = new SimpleDateFormat("HH:mm");

	private String itemId;
	private String type;
	private String name;
	private String contact;
	/**
	 * price, location and distance are ints and start at 0 when not set, so the getters alone
	 * cannot tell 0 from a missing value.
	 */
	private int price;
	private String status;
	private String perex;
	private String detail;
	private String tickets;
	private String www;
	private Date startDate;
	private Date endDate;
	private Date modified;
	/**
	 * A String here, while CategoriesManager keys its maps by int; turning one into the other is
	 * left to the caller.
	 */
	private String category;
	private int location;
	private String gpsLat;
	/**
	 * Both coordinates stay strings as set, so nothing here parses them or checks their range.
	 */
	private String gpsLong;
	private String email;
	private String phone;
	private String imageUrl;
	private String address;
	private String companyId;
	private String companyName;
	/**
	 * false until setFavorite is called; nothing in this class looks up the user's favourites on
	 * its own.
	 */
	private boolean favorite;
	private int distance;

	public String getItemId() {
		return itemId;
	}

	public void setItemId(String itemId) {
		this.itemId = itemId;
	}

	public String getType() {
		return type;
	}

	public void setType(String type) {
		this.type = type;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getContact() {
		return contact;
	}

	public void setContact(String contact) {
		this.contact = contact;
	}

	public int getPrice() {
		return price;
	}

	public void setPrice(int price) {
		this.price = price;
	}

	public String getStatus() {
		return status;
	}

	public void setStatus(String status) {
		this.status = status;
	}

	public String getPerex() {
		return perex;
	}

	public void setPerex(String perex) {
		this.perex = perex;
	}

	public String getDetail() {
		return detail;
	}

	public void setDetail(String detail) {
		this.detail = detail;
	}

	public String getTickets() {
		return tickets;
	}

	public void setTickets(String tickets) {
		this.tickets = tickets;
	}

	public String getWww() {
		return www;
	}

	public void setWww(String www) {
		this.www = www;
	}

	public Date getStartDate() {
		return startDate;
	}

	public void setStartDate(Date startDate) {
		this.startDate = startDate;
	}

	public Date getEndDate() {
		return endDate;
	}

	public void setEndDate(Date endDate) {
		this.endDate = endDate;
	}

	/** Epoch zero (a date the database did not have) counts as no date. */
	public String getStartDateTimeStr() {
		// Null is checked first, so getTime is never called on a missing date.
		return startDate == null ? "" : (startDate.getTime() == 0) ? "" : sdtf.format(startDate);
	}

	public String getEndDateTimeStr() {
		// Same rule as the start date: null or epoch zero gives an empty string, and any other
		// date gives the full day-and-time text.
		return endDate == null ? "" : (endDate.getTime() == 0) ? "" : sdtf.format(endDate);
	}

	public String getEndTimeStr() {
		// Only the time of day from stf. A null end date gives an empty string, and unlike
		// getEndDateTimeStr, epoch zero is formatted as a time.
		return endDate == null ? "" : stf.format(endDate);
	}

	public Date getModified() {
		return modified;
	}

	public void setModified(Date modified) {
		this.modified = modified;
	}

	public String getCategory() {
		return category;
	}

	public void setCategory(String category) {
		this.category = category;
	}

	public int getLocation() {
		return location;
	}

	public void setLocation(int location) {
		this.location = location;
	}

	public String getGpsLat() {
		return gpsLat;
	}

	public void setGpsLat(String gpsLat) {
		this.gpsLat = gpsLat;
	}

	public String getGpsLong() {
		return gpsLong;
	}

	public void setGpsLong(String gpsLong) {
		this.gpsLong = gpsLong;
	}

	public String getEmail() {
		return email;
	}

	public void setEmail(String email) {
		this.email = email;
	}

	public String getPhone() {
		return phone;
	}

	public void setPhone(String phone) {
		this.phone = phone;
	}

	public String getImageUrl() {
		return imageUrl;
	}

	public void setImageUrl(String imageUrl) {
		this.imageUrl = imageUrl;
	}

	public String getAddress() {
		return address;
	}

	public void setAddress(String address) {
		this.address = address;
	}

	public String getCompanyId() {
		return companyId;
	}

	public void setCompanyId(String companyId) {
		this.companyId = companyId;
	}

	public String getCompanyName() {
		return companyName;
	}

	public void setCompanyName(String companyName) {
		this.companyName = companyName;
	}

	public boolean isFavorite() {
		return favorite;
	}

	public void setFavorite(boolean favorite) {
		this.favorite = favorite;
	}

	public int getDistance() {
		return distance;
	}

	public void setDistance(int distance) {
		this.distance = distance;
	}
}
