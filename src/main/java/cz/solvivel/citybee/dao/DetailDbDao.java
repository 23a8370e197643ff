/*
 * Persists detail records as rows of one SQLite table and turns rows back into CitybeeItemDetail
 * objects. The constructor builds a DetailDbHelper and opens a writable handle that every query
 * and write method then uses, so those methods need open() to have succeeded and close() not to
 * have run. Writes go through detailItemToValues and reads go through cursorToDetailItem.
 * cursorToDetailItem reads values by position, so the order of allColumns keeps writes and reads
 * in step. Rows are addressed by the pair of item id and type rather than by the generated row id.
 */
package cz.solvivel.citybee.dao;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;

import cz.solvivel.citybee.server.CitybeeItemDetail;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public class DetailDbDao {

	private SQLiteDatabase database;
	private DetailDbHelper dbHelper;
	/**
	 * Projection used by every query. cursorToDetailItem reads by index into this order, so
	 * adding, removing or reordering an entry shifts every field after it.
	 */
	private String[] allColumns = { DetailDbHelper.COLUMN_ID,
									DetailDbHelper.COLUMN_ITEMID,
									DetailDbHelper.COLUMN_NAME,
									DetailDbHelper.COLUMN_TYPE,
									DetailDbHelper.COLUMN_CONTACT,
									DetailDbHelper.COLUMN_PRICE,
									DetailDbHelper.COLUMN_STATUS,
									DetailDbHelper.COLUMN_PEREX,
									DetailDbHelper.COLUMN_DETAIL,
									DetailDbHelper.COLUMN_STARTDATE,
									DetailDbHelper.COLUMN_ENDDATE,
									DetailDbHelper.COLUMN_CATEGORIES,
									DetailDbHelper.COLUMN_LOCATION,
									DetailDbHelper.COLUMN_MODIFIED,
									DetailDbHelper.COLUMN_GPSLAT,
									DetailDbHelper.COLUMN_GPSLONG,
									DetailDbHelper.COLUMN_EMAIL,
									DetailDbHelper.COLUMN_PHONE,
									DetailDbHelper.COLUMN_IMAGEPATH,
									DetailDbHelper.COLUMN_COMPANYID,
									DetailDbHelper.COLUMN_ADDRESS,
									DetailDbHelper.COLUMN_FAVORITE,
									DetailDbHelper.COLUMN_WWW,
									DetailDbHelper.COLUMN_TICKET, 
									DetailDbHelper.COLUMN_COMPANY_NAME };

	/**
	 * The database is opened here, so a new instance is usable without a separate open() call.
	 */
	public DetailDbDao(Context context) {
		dbHelper = new DetailDbHelper(context);
		open();
	}

	public boolean isOpen() {
		if (database == null) {
			return false;
		} else {
			return database.isOpen();
		}
	}

	/**
	 * getWritableDatabase may create the database file, or run the helper's upgrade, the first
	 * time it is called.
	 */
	public synchronized void open() throws SQLException {
		database = dbHelper.getWritableDatabase();
	}

	/**
	 * Closing the helper closes the shared handle, so isOpen() reports false until open() is
	 * called again.
	 */
	public synchronized void close() {
		if (database.isOpen()) {
			dbHelper.close();
		}
	}

	/**
	 * Inserts the item as a new row even when a row with the same item id and type already exists.
	 * It then reads that row back by its generated id and returns a fresh object built from the
	 * stored values; the row id itself is not copied onto the returned object.
	 */
	public CitybeeItemDetail saveDetail(CitybeeItemDetail item) {
		ContentValues values = detailItemToValues(item);
		long insertId = database.insert(DetailDbHelper.TABLE_DETAIL_HISTORY,
				null, values);
		Cursor cursor = database.query(DetailDbHelper.TABLE_DETAIL_HISTORY,
				allColumns, DetailDbHelper.COLUMN_ID + " = " + insertId, null,
				null, null, null);
		cursor.moveToFirst();
		CitybeeItemDetail ret = cursorToDetailItem(cursor);
		cursor.close();
		return ret;
	}

	/**
	 * Overwrites the written columns of every row whose item id and type equal the item's. Nothing
	 * is created when no row matches.
	 */
	public void updateDetail(CitybeeItemDetail item) {
		String itemId = item.getItemId();
		String type = item.getType();
		ContentValues values = detailItemToValues(item);
		database.update(DetailDbHelper.TABLE_DETAIL_HISTORY, values,
				"(" + DetailDbHelper.COLUMN_ITEMID + " = ?) AND ("
						+ DetailDbHelper.COLUMN_TYPE + " = ?)", new String[] {
						itemId, type });
	}

	/**
	 * Removes every row with this item id and type, not just one.
	 */
	public void deleteItem(CitybeeItemDetail item) {
		String itemId = item.getItemId();
		String type = item.getType();
		System.out.println("Detail item deleted with id: " + itemId);
		database.delete(DetailDbHelper.TABLE_DETAIL_HISTORY, "("
				+ DetailDbHelper.COLUMN_ITEMID + " = ?) AND ("
				+ DetailDbHelper.COLUMN_TYPE + " = ?)", new String[] { itemId,
				type });

	}

	/**
	 * No ordering is given, so rows come in SQLite's order; an empty table gives an empty list.
	 */
	public List<CitybeeItemDetail> getAllDetailItems() {
		List<CitybeeItemDetail> resList = new ArrayList<CitybeeItemDetail>();

		Cursor cursor = database.query(DetailDbHelper.TABLE_DETAIL_HISTORY,
				allColumns, null, null, null, null, null);

		cursor.moveToFirst();
		while (!cursor.isAfterLast()) {
			CitybeeItemDetail item = cursorToDetailItem(cursor);
			resList.add(item);
			cursor.moveToNext();
		}

		cursor.close();
		return resList;
	}

	/**
	 * Returns rows of type cat, newest start date first, optionally limited to favourites and to
	 * names containing query. For example, cat "event", query "jazz" and favorite true build "type
	 * = ? AND favorite = 1 AND cb_name like ?" with the arguments "event" and "%jazz%".
	 */
	public List<CitybeeItemDetail> searchDetailItems(String cat, String query, boolean favorite) {
		List<CitybeeItemDetail> resList = new ArrayList<CitybeeItemDetail>();
		Cursor cursor;
		StringBuilder queryBuilder = new StringBuilder();
		
		queryBuilder.append(DetailDbHelper.COLUMN_TYPE + " = ?");
		if (favorite) {
			queryBuilder.append(" AND " + DetailDbHelper.COLUMN_FAVORITE + " = 1 ");
		}
		
		// A null or empty query drops the name filter, and the argument array shrinks to one
		// element to match the single placeholder left.
		if (!"".equals(query) && query != null) {
			queryBuilder.append("AND " + DetailDbHelper.COLUMN_NAME + " like ?");
			cursor = database.query(DetailDbHelper.TABLE_DETAIL_HISTORY,
					allColumns, 
					queryBuilder.toString(), 
					new String[] { cat, "%" + query + "%" },
					null,
					null,
					DetailDbHelper.COLUMN_STARTDATE + " DESC");
		} else {
			cursor = database.query(DetailDbHelper.TABLE_DETAIL_HISTORY,
					allColumns,
					queryBuilder.toString(), 
					new String[] { cat },
					null,
					null,
					DetailDbHelper.COLUMN_STARTDATE + " DESC");
		}

		cursor.moveToFirst();
		while (!cursor.isAfterLast()) {
			CitybeeItemDetail item = cursorToDetailItem(cursor);
			resList.add(item);
			cursor.moveToNext();
		}
		cursor.close();
		return resList;
	}

	/**
	 * Filters on type like the search method, but without the favourite or name filters and with
	 * no ordering.
	 */
	public List<CitybeeItemDetail> getCategory(String cat) {
		List<CitybeeItemDetail> resList = new ArrayList<CitybeeItemDetail>();

		Cursor cursor = database.query(DetailDbHelper.TABLE_DETAIL_HISTORY,
				allColumns,
				DetailDbHelper.COLUMN_TYPE + " = ? ",
				new String[] { cat }, null, null, null);

		cursor.moveToFirst();
		while (!cursor.isAfterLast()) {
			CitybeeItemDetail item = cursorToDetailItem(cursor);
			resList.add(item);
			cursor.moveToNext();
		}

		cursor.close();
		return resList;
	}

	/**
	 * Returns null when either argument is null or no row matches. When several rows share the
	 * pair, only the first one returned is used.
	 */
	public CitybeeItemDetail getDetailItem(String type, String id) {
		Cursor cursor;
		CitybeeItemDetail item = null;
		String clause;

		if (type != null && id != null) {
			clause = DetailDbHelper.COLUMN_TYPE + " = ?" 
					+ " AND "
					+ DetailDbHelper.COLUMN_ITEMID + " = ?";

			cursor = database.query(DetailDbHelper.TABLE_DETAIL_HISTORY,
					allColumns, clause, new String[] { type, id }, null, null,
					null);

			cursor.moveToFirst();
			if (!cursor.isAfterLast()) {
				item = cursorToDetailItem(cursor);
				cursor.close();
			} else {
				cursor.close();
			}
		}
		return item;
	}

	/**
	 * Maps fields to columns: dates become milliseconds since the epoch and the favourite flag
	 * becomes 1 or 0.
	 */
	private ContentValues detailItemToValues(CitybeeItemDetail item) {
		ContentValues values = new ContentValues();
		values.put(DetailDbHelper.COLUMN_ITEMID, item.getItemId());
		values.put(DetailDbHelper.COLUMN_NAME, item.getName());
		values.put(DetailDbHelper.COLUMN_TYPE, item.getType());
		values.put(DetailDbHelper.COLUMN_CONTACT, item.getContact());
		values.put(DetailDbHelper.COLUMN_PRICE, item.getPrice());
		values.put(DetailDbHelper.COLUMN_STATUS, item.getStatus());
		values.put(DetailDbHelper.COLUMN_PEREX, item.getPerex());
		values.put(DetailDbHelper.COLUMN_DETAIL, item.getDetail());
		// A null start or end date leaves the column out. An insert then stores NULL there, and an
		// update leaves the existing value unchanged.
		if (item.getStartDate() != null) {
			values.put(DetailDbHelper.COLUMN_STARTDATE, item.getStartDate().getTime());
		}
		if (item.getEndDate() != null) {
			values.put(DetailDbHelper.COLUMN_ENDDATE, item.getEndDate().getTime());
		}
		values.put(DetailDbHelper.COLUMN_CATEGORIES, item.getCategory());
		values.put(DetailDbHelper.COLUMN_LOCATION, item.getLocation());
		// The modified date is required here; a null value throws before anything is written.
		values.put(DetailDbHelper.COLUMN_MODIFIED, item.getModified().getTime());
		values.put(DetailDbHelper.COLUMN_GPSLAT, item.getGpsLat());
		values.put(DetailDbHelper.COLUMN_GPSLONG, item.getGpsLong());
		values.put(DetailDbHelper.COLUMN_EMAIL, item.getEmail());
		values.put(DetailDbHelper.COLUMN_PHONE, item.getPhone());
		values.put(DetailDbHelper.COLUMN_IMAGEPATH, item.getImageUrl());
		values.put(DetailDbHelper.COLUMN_COMPANYID, item.getCompanyId());
		values.put(DetailDbHelper.COLUMN_ADDRESS, item.getAddress());
		if (item.isFavorite()) {
			values.put(DetailDbHelper.COLUMN_FAVORITE, 1);
		} else {
			values.put(DetailDbHelper.COLUMN_FAVORITE, 0);
		}
		values.put(DetailDbHelper.COLUMN_WWW, item.getWww());
		values.put(DetailDbHelper.COLUMN_TICKET, item.getTickets());
		
		// A missing company name is stored as an empty string rather than NULL.
		if (item.getCompanyName() != null) {
			values.put(DetailDbHelper.COLUMN_COMPANY_NAME, item.getCompanyName());
		} else {
			values.put(DetailDbHelper.COLUMN_COMPANY_NAME, "");
		}
		
		return values;
	}

	/**
	 * Reads the current cursor row by column index in allColumns order, skipping index 0, the row
	 * id. Dates are rebuilt from stored milliseconds, and any positive favourite value counts as
	 * true.
	 */
	private CitybeeItemDetail cursorToDetailItem(Cursor cursor) {
		CitybeeItemDetail item = new CitybeeItemDetail();

		item.setItemId(cursor.getString(1));
		item.setName(cursor.getString(2));
		item.setType(cursor.getString(3));
		item.setContact(cursor.getString(4));
		item.setPrice(cursor.getInt(5));
		item.setStatus(cursor.getString(6));
		item.setPerex(cursor.getString(7));
		item.setDetail(cursor.getString(8));
		item.setStartDate(new Date(cursor.getLong(9)));
		item.setEndDate(new Date(cursor.getLong(10)));
		item.setCategory(cursor.getString(11));
		item.setLocation(cursor.getInt(12));
		item.setModified(new Date(cursor.getLong(13)));
		item.setGpsLat(cursor.getString(14));
		item.setGpsLong(cursor.getString(15));
		item.setEmail(cursor.getString(16));
		item.setPhone(cursor.getString(17));
		item.setImageUrl(cursor.getString(18));
		item.setCompanyId(cursor.getString(19));
		item.setAddress(cursor.getString(20));
		if (cursor.getInt(21) > 0) {
			item.setFavorite(true);
		} else {
			item.setFavorite(false);
		}
		item.setWww(cursor.getString(22));
		item.setTickets(cursor.getString(23));
		item.setCompanyName(cursor.getString(24));

		return item;
	}

}
