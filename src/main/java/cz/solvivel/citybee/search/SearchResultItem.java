/*
 * Holds one search result for the list adapters, filled either from a CitybeeItemDetail or field
 * by field through the setters. The copying constructor takes most values as they are, parses the
 * GPS text into doubles and turns the location value into display text through LocationsManager.
 * The date getters return the start and end as text in three fixed patterns, with an empty string
 * where a date is absent.
 */
package cz.solvivel.citybee.search;

import cz.solvivel.citybee.server.CitybeeItemDetail;
import cz.solvivel.citybee.server.LocationsManager;

import java.text.SimpleDateFormat;
import java.util.Date;

public class SearchResultItem {


    /**
     * Two-digit day, month and year separated by dots, with a 24-hour clock; each item has its own
     * formatter instances, which use the default locale and time zone.
     */
    private SimpleDateFormat sdtf = new SimpleDateFormat("dd.MM.yy HH:mm");
    private SimpleDateFormat sdf = new SimpleDateFormat("dd.MM.yy");
    private SimpleDateFormat stf = new SimpleDateFormat("HH:mm");

    private String itemId;
    private String type;
    private String imageLink;
    private String name;
    private String perex;
    private Date modified;
    /**
     * The adapters show this with an " m" suffix.
     */
    private long distance;
    private Date startDate;
    private Date endDate;
    private String companyName;
    private String category;
    private double gpsLat;
    private double gpsLong;
    private String price;
    private String status;
    private String location;

    /**
     * Leaves every field null or zero; SearchResultItemAdapter uses one such instance as its
     * placeholder row.
     */
    public SearchResultItem() {
    }

    public SearchResultItem(CitybeeItemDetail cbi) {
        this.itemId = cbi.getItemId();
        this.type = cbi.getType();
        this.imageLink = cbi.getImageUrl();
        this.name = cbi.getName();
        this.perex = cbi.getPerex();
        this.modified = cbi.getModified();
        this.distance = cbi.getDistance();
        this.startDate = cbi.getStartDate();
        this.endDate = cbi.getEndDate();
        this.companyName = cbi.getCompanyName();
        this.category = cbi.getCategory();

        // A null or non-numeric coordinate throws, and the empty catch leaves whatever is not yet
        // set at 0.0. If the latitude parses but the longitude does not, the latitude is kept and
        // the longitude stays 0.0.
        try {
            this.gpsLat = Double.parseDouble(cbi.getGpsLat());
            this.gpsLong = Double.parseDouble(cbi.getGpsLong());
        } catch (Exception e) {
        }

        // Concatenating with "" stores the int price in its string form.
        this.price = cbi.getPrice() + "";
        this.status = cbi.getStatus();
        // The detail's location value is used as a key into the LocationsManager table, so the
        // stored text is whatever that table holds for it.
        this.location = LocationsManager.getInstance().getLocations().get(cbi.getLocation());
    }

    public String getItemId() {
        return itemId;
    }

    public void setItemId(String id) {
        this.itemId = id;
    }

    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }

    public String getImageLink() {
        return imageLink;
    }

    public void setImageLink(String imageLink) {
        this.imageLink = imageLink;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getPerex() {
        return perex;
    }

    public void setPerex(String perex) {
        this.perex = perex;
    }

    public Date getModified() {
        return modified;
    }

    public void setModified(Date modified) {
        this.modified = modified;
    }

    public long getDistance() {
        return distance;
    }

    public void setDistance(long distance) {
        this.distance = distance;
    }

    public Date getStartDate() {
        return startDate;
    }

    public String getStartDateTimeStr() {
        // A start of 0 milliseconds is treated like a missing date and gives an empty string,
        // unlike getStartTimeStr, which formats any non-null date.
        return startDate == null ? "" : (startDate.getTime() == 0) ? "" : sdtf.format(startDate);
    }
    public String getStartTimeStr(){
        return startDate == null ? "" : stf.format(startDate);
    }

    public void setStartDate(Date startDate) {
        this.startDate = startDate;
    }

    public String getStartDateStr() {
        return startDate == null ? "" : sdf.format(startDate);
    }

    public Date getEndDate() {
        return endDate;
    }

    public String getEndDateTimeStr() {
        // Same rule as for the start: null or a zero timestamp gives an empty string.
        return endDate == null ? "" : (endDate.getTime() == 0) ? "" : sdtf.format(endDate);
    }
    public String getEndTimeStr(){
        return endDate == null ? "" : stf.format(endDate);
    }
    public String getEndDateStr(){
        // Date only, which is the form the offer row shows for its end.
        return endDate == null ? "" : sdf.format(endDate);
    }
    public void setEndDate(Date endDate) {
        this.endDate = endDate;
    }

    public String getCompanyName() {
        return companyName;
    }

    public void setCompanyName(String companyName) {
        this.companyName = companyName;
    }

    public String getCategory() {
        return category;
    }

    public void setCategory(String category) {
        this.category = category;
    }

    public double getGpsLat() {
        return gpsLat;
    }

    public void setGpsLat(double gpsLat) {
        this.gpsLat = gpsLat;
    }

    public double getGpsLong() {
        return gpsLong;
    }

    public void setGpsLong(double gpsLong) {
        this.gpsLong = gpsLong;
    }

    public String getPrice() {
        return price;
    }

    public void setPrice(String price) {
        this.price = price;
    }

    public String getStatus() {
        return status;
    }

    public void setStatus(String status) {
        this.status = status;
    }

    public String getLocation() {
        return location;
    }

    public void setLocation(String location) {
        this.location = location;
    }

}
