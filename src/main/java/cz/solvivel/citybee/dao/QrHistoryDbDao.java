/*
 * Stores scan history entries in one SQLite table and converts rows back into QrHistoryItem
 * objects. The constructor creates a QrHistoryDbHelper and opens a writable handle that all
 * methods share until close() is called. Entries that have an item id and category are matched on
 * that pair; deletion falls back to the scanned content when either is missing. Reads go through
 * cursorToQrItem, which depends on the order of allColumns.
 */
package cz.solvivel.citybee.dao;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;

import cz.solvivel.citybee.qrhistory.QrHistoryItem;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public class QrHistoryDbDao {

	private SQLiteDatabase database;
	private QrHistoryDbHelper dbHelper;
	/**
	 * Order matters: cursorToQrItem reads positions 1 to 7 of this projection.
	 */
	private String[] allColumns = {	QrHistoryDbHelper.COLUMN_ID,
									QrHistoryDbHelper.COLUMN_CONTENT,
									QrHistoryDbHelper.COLUMN_SCAN_DATE,
									QrHistoryDbHelper.COLUMN_TYPE,
									QrHistoryDbHelper.COLUMN_ITEMID,
									QrHistoryDbHelper.COLUMN_NAME,
									QrHistoryDbHelper.COLUMN_CATEGORY,
									QrHistoryDbHelper.COLUMN_CATEGORY_NAME };

	public QrHistoryDbDao(Context context) {
		dbHelper = new QrHistoryDbHelper(context);
		// The handle field is still null here, so the check is false on a new instance and open()
		// always runs.
		if (!isOpen()) {
			open();
		}
	}

	public synchronized void open() throws SQLException {
		database = dbHelper.getWritableDatabase();
	}

	public synchronized void close() {
		if (database.isOpen()) {
			dbHelper.close();
		}
	}
	
	public boolean isOpen() {
		if (database == null) {
			return false;
		} else {
			return database.isOpen();
		}
	}

	/**
	 * Inserts a new row, which needs a non-null scan date. It then reads the row back by its
	 * generated id and returns an object built from the stored values, without the row id set on
	 * it.
	 */
	public QrHistoryItem saveQrItem(QrHistoryItem item) {
		ContentValues values = new ContentValues();
		values.put(QrHistoryDbHelper.COLUMN_CONTENT, item.getContent());
		values.put(QrHistoryDbHelper.COLUMN_TYPE, item.getType());
		values.put(QrHistoryDbHelper.COLUMN_SCAN_DATE, item.getScanDate().getTime());
		values.put(QrHistoryDbHelper.COLUMN_ITEMID, item.getItemId());
		values.put(QrHistoryDbHelper.COLUMN_NAME, item.getName());
		values.put(QrHistoryDbHelper.COLUMN_CATEGORY, item.getCategory());
		values.put(QrHistoryDbHelper.COLUMN_CATEGORY_NAME, item.getCategoryName());

		long insertId = database.insert(QrHistoryDbHelper.TABLE_QR_HISTORY,
				null, values);

		Cursor cursor = database.query(QrHistoryDbHelper.TABLE_QR_HISTORY,
				allColumns, QrHistoryDbHelper.COLUMN_ID + " = " + insertId,
				null, null, null, null);

		cursor.moveToFirst();
		QrHistoryItem ret = cursorToQrItem(cursor);
		cursor.close();
		return ret;

	}

	/**
	 * When both item id and category are present, this deletes every row with that pair. Otherwise
	 * it deletes every row whose content equals the item's content; for example, an item with id
	 * "12" but no category is deleted by content.
	 */
	public void deleteItem(QrHistoryItem item) {
		String itemId = item.getItemId();
		String cat = item.getCategory();
		if (itemId != null && cat != null) {
			database.delete(QrHistoryDbHelper.TABLE_QR_HISTORY, "("
					+ QrHistoryDbHelper.COLUMN_ITEMID + " = ?) AND ("
					+ QrHistoryDbHelper.COLUMN_CATEGORY + " = ?)",
					new String[] { itemId, cat });

		} else {
			database.delete(QrHistoryDbHelper.TABLE_QR_HISTORY,
					QrHistoryDbHelper.COLUMN_CONTENT + " = ?",
					new String[] { item.getContent() });
		}
	}

	/**
	 * Rewrites the columns of rows that match the item's id and category. The same id and category
	 * are also written, so this cannot move a row to a different id or category.
	 */
	public void updateItem(QrHistoryItem item) {
		String itemId = item.getItemId();
		String cat = item.getCategory();
		
		ContentValues values = new ContentValues();
		values.put(QrHistoryDbHelper.COLUMN_CONTENT, item.getContent());
		values.put(QrHistoryDbHelper.COLUMN_TYPE, item.getType());
		values.put(QrHistoryDbHelper.COLUMN_SCAN_DATE, item.getScanDate().getTime());
		values.put(QrHistoryDbHelper.COLUMN_ITEMID, item.getItemId());
		values.put(QrHistoryDbHelper.COLUMN_NAME, item.getName());
		values.put(QrHistoryDbHelper.COLUMN_CATEGORY, item.getCategory());
		values.put(QrHistoryDbHelper.COLUMN_CATEGORY_NAME, item.getCategoryName());

		database.update(QrHistoryDbHelper.TABLE_QR_HISTORY, values,
				"(" + QrHistoryDbHelper.COLUMN_ITEMID + " = ?)" + 
				" AND (" + QrHistoryDbHelper.COLUMN_CATEGORY + " = ?)",
				new String[] { itemId, cat });
		System.out.println("Qr history item updated with id: " + itemId);
	}

	/**
	 * No ordering is requested, so callers get rows in SQLite's order.
	 */
	public List<QrHistoryItem> getAllQrHistoryItems() {
		List<QrHistoryItem> resList = new ArrayList<QrHistoryItem>();

		Cursor cursor = database.query(QrHistoryDbHelper.TABLE_QR_HISTORY,
				allColumns, null, null, null, null, null);

		cursor.moveToFirst();
		while (!cursor.isAfterLast()) {
			QrHistoryItem item = cursorToQrItem(cursor);
			resList.add(item);
			cursor.moveToNext();
		}

		cursor.close();
		return resList;
	}

	/**
	 * The second argument is compared against the item id column. Returns null when nothing
	 * matches.
	 */
	public QrHistoryItem getQrHistoryItem(String category, String id) {
		Cursor cursor;
		QrHistoryItem item;
		String clause;

		clause = QrHistoryDbHelper.COLUMN_CATEGORY + " = ?"
				+ " AND " + QrHistoryDbHelper.COLUMN_ITEMID + " = ?";

		cursor = database.query(QrHistoryDbHelper.TABLE_QR_HISTORY, allColumns,
				clause, new String[] { category, id }, null, null, null);

		// Only the first matching row is used.
		cursor.moveToFirst();
		if (!cursor.isAfterLast()) {
			item = cursorToQrItem(cursor);
			cursor.close();
		} else {
			cursor.close();
			item = null;
		}
		return item;
	}

	/**
	 * Skips index 0, the row id. The type is read as an int and the scan date is rebuilt from
	 * stored milliseconds.
	 */
	private QrHistoryItem cursorToQrItem(Cursor cursor) {
		QrHistoryItem item = new QrHistoryItem();
		item.setContent(cursor.getString(1));
		item.setScanDate(new Date(cursor.getLong(2)));
		item.setType(cursor.getInt(3));
		item.setItemId(cursor.getString(4));
		item.setName(cursor.getString(5));
		item.setCategory(cursor.getString(6));
		item.setCategoryName(cursor.getString(7));

		return item;
	}
}
