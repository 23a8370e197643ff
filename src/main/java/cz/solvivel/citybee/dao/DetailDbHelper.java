/*
 * Defines the name and columns of the detail table and creates it in the CityBeeDetail.db file
 * through SQLiteOpenHelper. DetailDbDao builds its projections and where clauses from these column
 * constants. Date columns are integers holding milliseconds, and favorite holds 1 or 0 as written
 * by the DAO. An upgrade drops the table and creates it again, so stored rows do not survive a
 * version change.
 */
package cz.solvivel.citybee.dao;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Log;

public class DetailDbHelper extends SQLiteOpenHelper {

	public static final String TABLE_DETAIL_HISTORY = "detail";
	public static final String COLUMN_ID = "id_detail";
	public static final String COLUMN_ITEMID = "cb_id";
	public static final String COLUMN_NAME = "cb_name";
	public static final String COLUMN_TYPE = "type";
	public static final String COLUMN_CONTACT = "contact";
	public static final String COLUMN_PRICE = "price";
	public static final String COLUMN_STATUS = "status";
	public static final String COLUMN_PEREX = "perex";
	public static final String COLUMN_DETAIL = "detail";
	public static final String COLUMN_STARTDATE = "startdate";
	public static final String COLUMN_ENDDATE = "enddate";
	public static final String COLUMN_CATEGORIES = "categories";
	public static final String COLUMN_LOCATION = "location";
	public static final String COLUMN_MODIFIED = "modified";
	public static final String COLUMN_GPSLAT = "gpslat";
	public static final String COLUMN_GPSLONG = "gpslong";
	public static final String COLUMN_EMAIL = "email";
	public static final String COLUMN_PHONE = "phone";
	public static final String COLUMN_IMAGEPATH = "imagepath";
	public static final String COLUMN_COMPANYID = "companyid";
	public static final String COLUMN_ADDRESS = "address";
	public static final String COLUMN_FAVORITE = "favorite";
	public static final String COLUMN_WWW = "www";
	public static final String COLUMN_TICKET = "ticket";
	public static final String COLUMN_COMPANY_NAME = "companyname";

	private static final String DATABASE_NAME = "CityBeeDetail.db";
	/**
	 * Raising this number makes SQLiteOpenHelper call onUpgrade on existing installs, which
	 * deletes all saved details.
	 */
	private static final int DATABASE_VERSION = 6;

	/**
	 * id_detail is the autoincrement key filled in on insert. The other columns carry no
	 * constraints, so duplicate pairs of item id and type are allowed.
	 */
	private static final String DATABASE_CREATE = "create table "
			+ TABLE_DETAIL_HISTORY + "( " 
			+ COLUMN_ID
			+ " integer primary key autoincrement, "
			+ COLUMN_ITEMID + " VARCHAR(255), " 
			+ COLUMN_NAME + " text, " 
			+ COLUMN_TYPE + " VARCHAR(255), " 
			+ COLUMN_CONTACT + " text, "
			+ COLUMN_PRICE + " integer, " 
			+ COLUMN_STATUS + " text, " 
			+ COLUMN_PEREX + " text, "
			+ COLUMN_DETAIL + " text, " 
			+ COLUMN_STARTDATE + " integer, "
			+ COLUMN_ENDDATE + " integer, " 
			+ COLUMN_CATEGORIES + " text, "
			+ COLUMN_LOCATION + " integer, " 
			+ COLUMN_MODIFIED + " integer, "
			+ COLUMN_GPSLAT + " VARCHAR(255), " 
			+ COLUMN_GPSLONG + " VARCHAR(255), "
			+ COLUMN_EMAIL + " text, " 
			+ COLUMN_PHONE + " VARCHAR(255), " 
			+ COLUMN_IMAGEPATH + " text, " 
			+ COLUMN_COMPANYID + " VARCHAR(255), " 
			+ COLUMN_ADDRESS + " text, " 
			+ COLUMN_FAVORITE + " integer, " 
			+ COLUMN_WWW + " text, "
			+ COLUMN_TICKET + " text, "
			+ COLUMN_COMPANY_NAME + " text"
			+ ");";

	public DetailDbHelper(Context context) {
		super(context, DATABASE_NAME, null, DATABASE_VERSION);
	}

	@Override
	public void onCreate(SQLiteDatabase database) {
		// SQLiteOpenHelper calls this only when the database is first created.
		database.execSQL(DATABASE_CREATE);
	}

	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
		Log.w(QrHistoryDbHelper.class.getName(),
				"Upgrading database from version " + oldVersion + " to "
						+ newVersion + ", which will destroy all old data");
		// The table is dropped before onCreate runs so that the create statement does not hit an
		// existing table.
		db.execSQL("DROP TABLE IF EXISTS " + TABLE_DETAIL_HISTORY);
		onCreate(db);
	}

}
