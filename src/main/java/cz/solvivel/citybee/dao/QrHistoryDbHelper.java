/*
 * Defines the history table's name, columns and schema, and creates it in CityBeeQrHistory.db
 * through SQLiteOpenHelper for QrHistoryDbDao. The timestamp column holds the scan date in
 * milliseconds, and type holds an integer. Any version change drops the table and creates it
 * again, losing stored history.
 */
package cz.solvivel.citybee.dao;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Log;

public class QrHistoryDbHelper extends SQLiteOpenHelper {

	public static final String TABLE_QR_HISTORY = "history";
	public static final String COLUMN_ID = "id_history";
	public static final String COLUMN_CONTENT = "content";
	public static final String COLUMN_SCAN_DATE = "timestamp";
	public static final String COLUMN_TYPE = "type";
	public static final String COLUMN_ITEMID = "cb_id";
	public static final String COLUMN_NAME = "cb_name";
	public static final String COLUMN_CATEGORY = "cb_category_id";
	public static final String COLUMN_CATEGORY_NAME = "cb_category_name";

	private static final String DATABASE_NAME = "CityBeeQrHistory.db";
	/**
	 * Raising this value triggers onUpgrade on existing installs, wiping the history table.
	 */
	private static final int DATABASE_VERSION = 5;

	/**
	 * Only id_history, the autoincrement key, has a constraint, so the same item id and category
	 * may appear in many rows.
	 */
	private static final String DATABASE_CREATE = "create table "
			+ TABLE_QR_HISTORY + "( " 
			+ COLUMN_ID
			+ " integer primary key autoincrement, "
			+ COLUMN_CONTENT + " text, " 
			+ COLUMN_SCAN_DATE + " integer, "
			+ COLUMN_TYPE + " integer," 
			+ COLUMN_ITEMID + " VARCHAR(255), "
			+ COLUMN_NAME + " text, "
			+ COLUMN_CATEGORY + " text, "
			+ COLUMN_CATEGORY_NAME + " text "
			+ ");";

	public QrHistoryDbHelper(Context context) {
		super(context, DATABASE_NAME, null, DATABASE_VERSION);
	}

	@Override
	public void onCreate(SQLiteDatabase database) {
		database.execSQL(DATABASE_CREATE);
	}

	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
		Log.w(QrHistoryDbHelper.class.getName(),
				"Upgrading database from version " + oldVersion + " to "
						+ newVersion + ", which will destroy all old data");
		db.execSQL("DROP TABLE IF EXISTS " + TABLE_QR_HISTORY);
		onCreate(db);
	}

}
