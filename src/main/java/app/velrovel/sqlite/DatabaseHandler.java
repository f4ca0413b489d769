/*
 * Keeps the app's local SQLite state in one database file: the logged-in user, downloaded game
 * records, per-play tokens that track timing and progress, per-step answer results, and queued GPS
 * fixes. getInstance hands out one shared handler, and each method fetches a readable or writable
 * database handle on every call. Games arrive as JSON and are read back as string maps, while
 * tokens and results move through TableToken and TableResult objects linked by game_id and tkid.
 * Locations are inserted with a null sent_date, listed by getUnsentLocations, and stamped by
 * setLocationSent, which takes them out of that list.
 */
package app.velrovel.sqlite;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.location.Location;
import android.util.Log;

import app.velrovel.library.Tools;

import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class DatabaseHandler extends SQLiteOpenHelper {

	// All Static variables
	// Database Version
	private static final int DATABASE_VERSION = 1;

	// Database Name
	private static final String DATABASE_NAME = "db_velrovel";

	// Table Names

	private static final String TABLE_USER = "login";

	private static final String TABLE_TOKEN = "token";

	private static final String TABLE_RESULT = "result";

	private static final String TABLE_GAMES = "games";

	private static final String TABLE_LOCATION = "location";

	// Users Table Columns names
	private static final String KEY_UID = "uid";

	private static final String KEY_EMAIL = "email";

	private static final String KEY_FIRSTNAME = "firstname";

	private static final String KEY_LASTNAME = "lastname";

	// Columns Names for Game Table

	private static final String KEY_ID = "id";

	private static final String KEY_NAME = "webtitle";

	private static final String KEY_DESC = "webdescription";

	private static final String KEY_BEGIN_DATE = "begin_date";

	private static final String KEY_END_DATE = "end_date";

	private static final String KEY_ERROR1 = "error1_delay";

	private static final String KEY_ERROR2 = "error2_delay";

	private static final String KEY_SKIP_DELAY = "skip_delay";

	private static final String KEY_ERROR_TXT = "error_text";

	private static final String KEY_SKIP_TXT = "skip_text";

	private static final String KEY_SUCCESS_TXT = "success_text";

	private static final String KEY_QUIT_TXT = "quit_text";

	private static final String KEY_PAUSE_TXT = "pause_text";

	private static final String KEY_UNPAUSE_TXT = "unpause_text";

	private static final String KEY_AVATAR = "avatar";

	private static final String KEY_DURATION = "estimated_minutes";

	private static final String KEY_LENGTH = "length";

	private static final String KEY_STARTPOINT = "startpoint";

	private static final String KEY_NECESS_OBJ = "necessary_objects";

	private static final String KEY_TYPE = "type";

	private static final String KEY_PRICE = "team_price_cent";

	private static final String KEY_PPRICE = "player_price_cent";

	private static final String KEY_DIFF = "difficulty";

	// END Columns Names for Game Table //

	// Columns Names for Game Token Table

	private static final String KEY_TOKEN_ID = "tkid";

	/**
	 * Links a token row to the games row whose id equals this value; getLastToken filters on it.
	 */
	private static final String KEY_GAME_ID = "game_id";

	private static final String KEY_TRIALS = "trials";

	private static final String KEY_START_DATE = "start_date";

	private static final String KEY_GO_DATE = "go_date";

	private static final String KEY_STEP_TIME = "step_time";

	private static final String KEY_LAST_TIME = "last_time";

	private static final String KEY_IS_ACTIVE = "is_active";

	private static final String KEY_IS_PAUSED = "is_pause";

	private static final String KEY_PAUSE_TIME = "pause_time";

	private static final String KEY_PAUSE_DURATION = "pause_duration";

	private static final String KEY_TIME_COURSE = "time_course";

	private static final String KEY_TIME_REFLEXION = "time_reflexion";

	private static final String KEY_TIME_PENALTIES = "time_penalties";

	private static final String KEY_CURRENT_RANK = "current_rank";

	private static final String KEY_GO_NEXT = "go_next";

	private static final String KEY_STEP_STATE = "step_state";

	// END Columns Names for Game Token Table //

	// Columns Names for one Step result table
	private static final String KEY_DATETIME = "time";

	private static final String KEY_ANSWER = "answer";

	private static final String KEY_RESULT = "result";

	// END Columns Names for one Step result table

	// Columns names for location table
	private static final String KEY_STEP_ID = "stpid";

	/**
	 * Uses the same column name "id" as KEY_ID; the location table code reads and updates rows
	 * through this constant.
	 */
	private static final String KEY_LOCATION_ID = "id";

	private static final String KEY_LOCATION_POS_DATE = "pos_date"; // When was
																	// the
																	// position
																	// taken

	private static final String KEY_LOCATION_LAT = "lat";

	private static final String KEY_LOCATION_LNG = "lng";

	private static final String KEY_LOCATION_ACCURACY = "accuracy";

	private static final String KEY_LOCATION_SENT_DATE = "sent_date"; // When
																		// was
																		// the
																		// position
																		// sent
																		// back
																		// to
																		// Server

	// Create Tables' SQL
	private static final String CREATE_USER_TABLE = TABLE_USER + "(" + KEY_ID + " INTEGER PRIMARY KEY," + KEY_FIRSTNAME
			+ " TEXT," + KEY_LASTNAME + " TEXT," + KEY_EMAIL + " TEXT UNIQUE,"
			+ KEY_UID + " INTEGER" + ")";

	/**
	 * Each CREATE_* string holds only the table name and column list, and onCreate and onUpgrade
	 * prepend "CREATE TABLE IF NOT EXISTS ". The games id is a plain INTEGER PRIMARY KEY filled
	 * from the JSON "id", so inserting a game whose id is already stored fails and adds no second
	 * row.
	 */
	private static final String CREATE_GAMES_TABLE = TABLE_GAMES
			+ "("
			+ KEY_ID
			+ " INTEGER PRIMARY KEY,"
			+ KEY_NAME
			+ " TEXT,"
			+ KEY_DESC
			+ " TEXT,"
			+ KEY_BEGIN_DATE
			+ " NUMERIC,"
			+ KEY_END_DATE
			+ " NUMERIC,"
			+ KEY_ERROR1
			+ " INTEGER,"
			+ KEY_ERROR2
			+ " INTEGER,"
			+ KEY_SKIP_DELAY
			+ " INTEGER,"
			+ KEY_ERROR_TXT
			+ " TEXT,"
			+ KEY_SKIP_TXT
			+ " TEXT,"
			+ KEY_SUCCESS_TXT
			+ " TEXT,"
			+ KEY_QUIT_TXT
			+ " TEXT,"
			+ KEY_PAUSE_TXT
			+ " TEXT,"
			+ KEY_UNPAUSE_TXT
			+ " TEXT,"
			+ KEY_AVATAR
			+ " INTEGER,"
			+ KEY_DURATION
			+ " INTEGER,"
			+ KEY_LENGTH
			+ " NUMERIC,"
			+ KEY_STARTPOINT
			+ " TEXT,"
			+ KEY_NECESS_OBJ
			+ " TEXT,"
			+ KEY_TYPE
			+ " INTEGER,"
			+ KEY_PRICE
			+ " INTEGER,"
			+ KEY_PPRICE
			+ " INTEGER," + KEY_DIFF + " INTEGER)";

	/**
	 * AUTOINCREMENT makes token ids strictly increasing and never reused after a deletion.
	 * getLastToken relies on this when it orders by id descending to find a game's newest token.
	 */
	private static final String CREATE_TOKEN_TABLE = TABLE_TOKEN
			+ "("
			+ KEY_ID
			+ " INTEGER PRIMARY KEY AUTOINCREMENT,"
			+ KEY_TRIALS
			+ " INTEGER,"
			+ KEY_START_DATE
			+ " NUMERIC,"
			+ KEY_END_DATE
			+ " NUMERIC,"
			+ KEY_GO_DATE
			+ " NUMERIC,"
			+ KEY_LAST_TIME
			+ " NUMERIC,"
			+ KEY_STEP_TIME
			+ " NUMERIC,"
			+ KEY_IS_ACTIVE
			+ " INTEGER,"
			+ KEY_IS_PAUSED
			+ " INTEGER,"
			+ KEY_GAME_ID
			+ " INTEGER,"
			+ KEY_TIME_COURSE
			+ " INTEGER,"
			+ KEY_TIME_REFLEXION
			+ " INTEGER,"
			+ KEY_TIME_PENALTIES
			+ " INTEGER,"
			+ KEY_PAUSE_TIME
			+ " NUMERIC,"
			+ KEY_CURRENT_RANK
			+ " INTEGER,"
			+ KEY_GO_NEXT
			+ " INTEGER,"
			+ KEY_STEP_STATE
			+ " INTEGER," + KEY_PAUSE_DURATION + " INTEGER" + ")";

	/**
	 * Each result row points at a token through tkid and at a step through stpid. getOneStepResult
	 * and getAllResult filter on these two columns.
	 */
	private static final String CREATE_RESULT_TABLE = TABLE_RESULT
			+ "("
			+ KEY_ID
			+ " INTEGER PRIMARY KEY AUTOINCREMENT,"
			+ KEY_TOKEN_ID
			+ " INTEGER,"
			+ KEY_STEP_ID
			+ " INTEGER,"
			+ KEY_DATETIME
			+ " TEXT,"
			+ KEY_ANSWER
			+ " TEXT,"
			+ KEY_TRIALS
			+ " INTEGER,"
			+ KEY_TYPE
			+ " TEXT,"
			+ KEY_RESULT
			+ " INTEGER" + ")";

	/**
	 * addLocation never sets the id, so SQLite assigns it as the rowid. sent_date stays NULL until
	 * setLocationSent writes it.
	 */
	private static final String CREATE_LOCATION_TABLE = TABLE_LOCATION
			+ "("
			+ KEY_LOCATION_ID
			+ " INTEGER PRIMARY KEY,"
			+ KEY_LOCATION_POS_DATE
			+ " NUMERIC,"
			+ KEY_LOCATION_LAT
			+ " NUMERIC,"
			+ KEY_LOCATION_LNG
			+ " NUMERIC,"
			+ KEY_LOCATION_ACCURACY
			+ " NUMERIC,"
			+ KEY_LOCATION_SENT_DATE + " NUMERIC)";

	/**
	 * Lazily created shared instance returned by getInstance.
	 */
	private static DatabaseHandler sInstance = null;

	SQLiteDatabase db;

	/**
	 * Returns the one shared handler and creates it on the first call. Later calls ignore the
	 * context they pass in.
	 */
	public static DatabaseHandler getInstance(Context ctx) {

		// Use the application context, which will ensure that you
		// don't accidentally leak an Activity's context.

		if (sInstance == null) {
			sInstance = new DatabaseHandler(ctx.getApplicationContext());
		}
		return sInstance;
	}

	public DatabaseHandler(Context context) {
		super(context, DATABASE_NAME, null, DATABASE_VERSION);
	}

	@Override
	public void onCreate(SQLiteDatabase db) {
		Log.d("create DB", "");
		// IF NOT EXISTS turns each statement into a no-op for a table that is already present.
		// That is what lets onOpen call this method on every open without errors or data loss.
		db.execSQL("CREATE TABLE IF NOT EXISTS " + CREATE_USER_TABLE);
		db.execSQL("CREATE TABLE IF NOT EXISTS " + CREATE_GAMES_TABLE);
		db.execSQL("CREATE TABLE IF NOT EXISTS " + CREATE_TOKEN_TABLE);
		db.execSQL("CREATE TABLE IF NOT EXISTS " + CREATE_RESULT_TABLE);
		db.execSQL("CREATE TABLE IF NOT EXISTS " + CREATE_LOCATION_TABLE);
		// The cookie table is only created here; no method of this class reads or writes it.
		db.execSQL("CREATE TABLE IF NOT EXISTS cookie(comment TEXT,comment_url TEXT,discard NUMERIC,domain TEXT,max_age NUMERIC,name TEXT,path TEXT,portlist TEXT,secure NUMERIC,value TEXT,version NUMERIC)");
	}

	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
		// Creates any table the older file lacks. Tables that already exist keep their old
		// columns, because nothing here alters them.
		db.execSQL("CREATE TABLE IF NOT EXISTS " + CREATE_USER_TABLE);
		db.execSQL("CREATE TABLE IF NOT EXISTS " + CREATE_GAMES_TABLE);
		db.execSQL("CREATE TABLE IF NOT EXISTS " + CREATE_TOKEN_TABLE);
		db.execSQL("CREATE TABLE IF NOT EXISTS " + CREATE_RESULT_TABLE);
		db.execSQL("CREATE TABLE IF NOT EXISTS " + CREATE_LOCATION_TABLE);
		db.execSQL("CREATE TABLE IF NOT EXISTS cookie(comment TEXT,comment_url TEXT,discard NUMERIC,domain TEXT,max_age NUMERIC,name TEXT,path TEXT,portlist TEXT,secure NUMERIC,value TEXT,version NUMERIC)");

		// Drops two tables that the current schema does not define; IF EXISTS keeps this harmless
		// when they are absent.
		db.execSQL("DROP TABLE IF EXISTS steps");
		db.execSQL("DROP TABLE IF EXISTS step_media");
	}

    @Override
    public void onOpen(SQLiteDatabase db) {
        // Rerunning onCreate on each open adds any table missing from an existing file without a
        // version change.
        onCreate(db);
    }

	/**
	 * A null where clause deletes every row but keeps the table. The name is used as given, so it
	 * must name an existing table.
	 */
	public void resetTable(String tablename) {
		SQLiteDatabase db = this.getWritableDatabase();
		db.delete(tablename, null, null);
	}



    /**
     * Stores one fix with its own timestamp from loc.getTime(), plus latitude, longitude and
     * accuracy. sent_date is written as NULL, so the row appears in getUnsentLocations.
     */
    public void addLocation(Location loc, Context ctx) {
        Log.d("", "Adding location pos_date: " + loc.getTime() + " lat: " + loc.getLatitude() + " lng: " + loc.getLongitude() + " accuracy: " + loc.getAccuracy());
        SQLiteDatabase db = this.getWritableDatabase();
        ContentValues values = new ContentValues();
        values.put(KEY_LOCATION_POS_DATE, loc.getTime());
        values.put(KEY_LOCATION_LAT, loc.getLatitude());
        values.put(KEY_LOCATION_LNG, loc.getLongitude());
        values.put(KEY_LOCATION_ACCURACY, loc.getAccuracy());
        values.putNull(KEY_LOCATION_SENT_DATE);
        db.insert(TABLE_LOCATION, null, values);
    }

    /**
     * Marks one location row as sent, matching it by tl.mId and writing the current wall-clock
     * time in milliseconds. After this the row no longer matches the IS NULL filter in
     * getUnsentLocations.
     */
    public void setLocationSent(TableLocation tl) {
        long millis = System.currentTimeMillis();
        Log.d("", "Setting location "+ tl.mId+" sent at "+millis);

        SQLiteDatabase db = this.getWritableDatabase();
        ContentValues values = new ContentValues();
        values.put(KEY_LOCATION_SENT_DATE, millis);
        db.update(TABLE_LOCATION, values, KEY_LOCATION_ID + "=" + tl.mId, null);
    }

	/**
	 * Expects the object to hold a "user" object and inserts one login row from it. A missing
	 * "user" key raises JSONException, which is printed and leaves the table unchanged.
	 */
	public void addUser(JSONObject json) {
		SQLiteDatabase db = this.getWritableDatabase();
		JSONObject user = null;

		try {

			user = json.getJSONObject("user");
			Log.e("JSON_LOGIN", user.toString());
			ContentValues values = new ContentValues();
			// optString returns an empty string for a missing uid, and Integer.parseInt("") throws
			// NumberFormatException, which the JSONException catch below does not handle.
			values.put(KEY_UID, Integer.parseInt(user.optString("uid")));
			values.put(KEY_EMAIL, user.optString("email"));
			values.put(KEY_LASTNAME, user.optString("lastname"));
			values.put(KEY_FIRSTNAME, user.optString("firstname"));
			db.insert(TABLE_USER, null, values);

		} catch (JSONException e) {
			e.printStackTrace();
		}

	}

	/**
	 * Reads only the first login row and maps its columns by position, so it depends on the column
	 * order in CREATE_USER_TABLE: 0 id, 1 firstname, 2 lastname, 3 email, 4 uid. With no row it
	 * returns an empty map, not null.
	 */
	public HashMap<String, String> getUserDetails() {
		HashMap<String, String> user = new HashMap<String, String>();
		String selectQuery = "SELECT  * FROM " + TABLE_USER;

		SQLiteDatabase db = this.getReadableDatabase();
		Cursor cursor = db.rawQuery(selectQuery, null);
		cursor.moveToFirst();
		if (cursor.getCount() > 0) {
			user.put("firstname", cursor.getString(1));
			user.put("lastname", cursor.getString(2));
			user.put("email", cursor.getString(3));
			user.put("uid", cursor.getString(4));
		}
		cursor.close();
		return user;
	}

	/**
	 * Treats any row in the login table as a logged-in user. If the query fails, the exception is
	 * swallowed, count stays at 0 and the method returns false.
	 */
	public boolean isUserLoggedIn() {
		String countQuery;
		int count = 0;
		countQuery = "SELECT  * FROM " + TABLE_USER;
		SQLiteDatabase db = this.getReadableDatabase();

		try {
			Cursor cursor = db.rawQuery(countQuery, null);
			count = cursor.getCount();
			cursor.close();
		} catch (Exception e) {

		}

		if (count != 0) {
			Tools.longInfo("USER IN DB", getUserDetails().toString());
			return true;
		} else
			return false;
	}

	/**
	 * Clears every row of the login table through the shared instance and returns true in all
	 * cases.
	 */
	public boolean logoutUser(Context ctx) {
		DatabaseHandler db = DatabaseHandler.getInstance(ctx);
		db.resetTable(TABLE_USER);
		return true;
	}

	/**
	 * Stores only the first object of the array as a games row and returns its id. For an empty
	 * array getJSONObject(0) throws, the exception is printed and 0 is returned. A non-numeric
	 * "id" throws NumberFormatException instead.
	 */
	public int addGameData(JSONArray json) {

		int gameId = 0;
		JSONObject gameData = null;
		try {
			gameData = json.getJSONObject(0);
			gameId = Integer.parseInt(gameData.getString("id"));
			Log.d(this.getClass().toString() + " addGameData",
					gameData.toString());
			ContentValues values = new ContentValues();
			values.put(KEY_ID, gameId);
			// Every other field uses optString, so a missing key is stored as an empty string.
			// Values are put as strings even into INTEGER and NUMERIC columns, and SQLite's column
			// affinity converts numeric-looking text: "45" stored in estimated_minutes becomes the
			// integer 45.
			values.put(KEY_NAME, gameData.optString("webtitle"));
			values.put(KEY_DESC, gameData.optString("webdescription"));
			values.put(KEY_BEGIN_DATE, gameData.optString("begin_date"));
			values.put(KEY_END_DATE, gameData.optString("end_date"));
			values.put(KEY_ERROR1, gameData.optString("error1_delay"));
			values.put(KEY_ERROR2, gameData.optString("error2_delay"));
			values.put(KEY_SKIP_DELAY, gameData.optString("skip_delay"));
			values.put(KEY_ERROR_TXT, gameData.optString("error_text"));
			values.put(KEY_SKIP_TXT, gameData.optString("skip_text"));
			values.put(KEY_SUCCESS_TXT, gameData.optString("success_text"));
			values.put(KEY_QUIT_TXT, gameData.optString("quit_text"));
			values.put(KEY_PAUSE_TXT, gameData.optString("pause_text"));
			values.put(KEY_UNPAUSE_TXT, gameData.optString("unpause_text"));
			values.put(KEY_AVATAR, gameData.optString("avatar"));
			values.put(KEY_DURATION, gameData.optString("estimated_minutes"));
			values.put(KEY_LENGTH, gameData.optString("length"));
			values.put(KEY_STARTPOINT, gameData.optString("startpoint"));
			values.put(KEY_NECESS_OBJ, gameData.optString("necessary_objects"));
			values.put(KEY_TYPE, gameData.optString("type"));
			values.put(KEY_DIFF, gameData.optString("difficulty"));
			values.put(KEY_PRICE, gameData.optString("team_price_cent"));
			values.put(KEY_PPRICE, gameData.optString("player_price_cent"));
			SQLiteDatabase db = this.getWritableDatabase();
			// Inserting Row
			db.insert(TABLE_GAMES, null, values);
		} catch (JSONException e) {
			e.printStackTrace();
		}

		return gameId;
	}

	/**
	 * Returns null when the parsed id is 0 or negative, and an empty map when no row matches.
	 * Otherwise each column value goes through Tools.forJSON and is stored under its column name,
	 * for example the key "webtitle".
	 */
	public HashMap<String, String> getGameData(String gameId) {
		HashMap<String, String> game = null;
		int gid = Integer.parseInt(gameId);
		if (gid > 0) {
			game = new HashMap<String, String>();

			// LIKE against a bare integer contains no wildcard, so for id 12 it matches only a
			// stored id whose text is exactly "12".
			String selectQuery = "SELECT  * FROM " + TABLE_GAMES
					+ " where id like " + gid;
			SQLiteDatabase db = this.getReadableDatabase();
			Cursor c = db.rawQuery(selectQuery, null);
			// This counts columns, not rows, so the logged value is the width of the games table.
			int count = c.getColumnCount();
			String content = null;
			if (c.moveToFirst()) {

				for (int i = 0; i < c.getColumnCount(); i++) {
					content = c.getString(i);
					content = Tools.forJSON(content);
					game.put(c.getColumnName(i), content);

				}

			}
			Tools.longInfo("DB INFO COUNT", "" + count);
			c.close();
		}

		return game;
	}

	/**
	 * Returns every games row as a map from column name to string value, in cursor order. An empty
	 * table gives an empty list.
	 */
	public ArrayList<HashMap<String, String>> getMyGames() {
		ArrayList<HashMap<String, String>> wordList;

		wordList = new ArrayList<HashMap<String, String>>();

		String selectQuery = "SELECT  * FROM " + TABLE_GAMES;

		SQLiteDatabase database = this.getReadableDatabase();

		Cursor cursor = database.rawQuery(selectQuery, null);
		int count = cursor.getCount();
		Tools.longInfo("DB GAMES COUNT", count + "");

		if (cursor.moveToFirst()) {
			do {
				HashMap<String, String> map = new HashMap<String, String>();
				for (int i = 0; i < cursor.getColumnCount(); i++) {
					map.put(cursor.getColumnName(i), cursor.getString(i));
				}
				wordList.add(map);
			} while (cursor.moveToNext());
		}
		Tools.longInfo("DB GAMES", wordList.toString());
		cursor.close();
		return wordList;
	}

 	/**
 	 * Returns true when at least one games row has this id, and closes the cursor on both paths.
 	 */
 	public boolean isGameinDb(int gameID) { // Cette fonction sert à savoir si
												// le jeu est déjà en BDD ou
												// non
		String selectQuery = "SELECT  * FROM " + TABLE_GAMES + " where id like "
				+ gameID;
		SQLiteDatabase db = this.getReadableDatabase();
		Cursor c = db.rawQuery(selectQuery, null);
		if ((c != null) && (c.moveToFirst())) {
			if (c.getCount() > 0) {
				Tools.longInfo("ISGAMEINBDD", "LE JEU EST DEJA EN BDD");
				c.close();
				return true; // si ya + d'un enregistrement, le jeu est bien en
								// bd
			}
		}
		if (c != null)
			c.close();
		return false;// sinon false, le jeu nest pas en bd
	}

	/**
	 * Opens a new play session for a game. start_date comes from Tools.getDate(), is_active is set
	 * to 1, and every counter, time and flag is set to 0.
	 */
	public int createGameToken(int gameId) {

		SQLiteDatabase db = this.getWritableDatabase();

		/**
		 * On crée un token auquel on associe l'id du jeu
		 * 
		 */
		ContentValues tk = new ContentValues();

		int value = 0;

		tk.put(KEY_GAME_ID, gameId);

		tk.put(KEY_TRIALS, value);

		tk.put(KEY_START_DATE, Tools.getDate());

		tk.put(KEY_GO_DATE, value);

		tk.put(KEY_END_DATE, value);

		tk.put(KEY_STEP_TIME, value);

		tk.put(KEY_LAST_TIME, value);

		tk.put(KEY_IS_ACTIVE, 1);

		tk.put(KEY_IS_PAUSED, value);

		tk.put(KEY_TIME_COURSE, value);

		tk.put(KEY_TIME_REFLEXION, value);

		tk.put(KEY_TIME_PENALTIES, value);

		tk.put(KEY_PAUSE_TIME, value);

		tk.put(KEY_PAUSE_DURATION, value);

		tk.put(KEY_CURRENT_RANK, 0);

		tk.put(KEY_GO_NEXT, value);

		tk.put(KEY_STEP_STATE, value);

		// SQLiteDatabase.insert returns the new row id, or -1 on failure, and the cast passes -1
		// through to the caller. Because of AUTOINCREMENT, ids count up from 1.
		long tkId = db.insert(TABLE_TOKEN, null, tk);

		return (int) tkId;

	}

	/**
	 * Overwrites every stored field of the token row whose id is tk.getKEY_ID(). game_id is left
	 * out of the update, so it keeps its value. If no row has that id, nothing changes.
	 */
	public void updateGameToken(TableToken tk) {

		SQLiteDatabase db = this.getWritableDatabase();

		/**
		 * On modifie un token à l'aide d'un objet de type Table token
		 * 
		 */
		ContentValues cv = new ContentValues();

		int tkID = tk.getKEY_ID();

		cv.put(KEY_TRIALS, tk.getKEY_TRIALS());

		cv.put(KEY_START_DATE, tk.getKEY_START_DATE());

		cv.put(KEY_GO_DATE, tk.getKEY_GO_DATE());

		cv.put(KEY_END_DATE, tk.getKEY_END_DATE());

		cv.put(KEY_STEP_TIME, tk.getKEY_STEP_TIME());

		cv.put(KEY_LAST_TIME, tk.getKEY_LAST_TIME());

		cv.put(KEY_IS_ACTIVE, tk.getKEY_IS_ACTIVE());

		cv.put(KEY_IS_PAUSED, tk.getKEY_IS_PAUSED());

		cv.put(KEY_TIME_COURSE, tk.getKEY_TIME_COURSE());

		cv.put(KEY_TIME_REFLEXION, tk.getKEY_TIME_REFLEXION());

		cv.put(KEY_TIME_PENALTIES, tk.getKEY_TIME_PENALTIES());

		cv.put(KEY_PAUSE_TIME, tk.getKEY_PAUSE_TIME());

		cv.put(KEY_PAUSE_DURATION, tk.getKEY_PAUSE_DURATION());

		cv.put(KEY_CURRENT_RANK, tk.getKEY_CURRENT_RANK());

		cv.put(KEY_GO_NEXT, tk.getKEY_GO_NEXT());

		cv.put(KEY_STEP_STATE, tk.getKEY_STEP_STATE());

		// The int id is concatenated straight into the where clause, which is why no bind
		// arguments are passed.
		db.update(TABLE_TOKEN, cv, KEY_ID + "=" + tkID, null);

	}

	/**
	 * Builds a TableToken from the row with this id. For a tkId of 0 or less, or when no row
	 * matches, it returns a freshly constructed TableToken with no field filled from the database.
	 */
	public TableToken initializeTableTokenClassGetters(int tkId) {

		TableToken tk = new TableToken();

		if (tkId > 0) {

			String selectQuery = "SELECT  * FROM " + TABLE_TOKEN
					+ " where id like " + tkId;
			Tools.longInfo("INITIALIZE TOKEN num token ", "" + tkId);
			SQLiteDatabase db = this.getReadableDatabase();
			Cursor c = db.rawQuery(selectQuery, null);
			Tools.longInfo("INITIALIZE TOKEN get count", "" + c.getCount());
			if (c.moveToFirst()) {

				/*
				 * 
				 * Then we initialize our Table Token to send back
				 */

				tk.setKEY_ID(c.getInt(c.getColumnIndex(KEY_ID)));
				// Columns are looked up by name, so this does not depend on column order. Every
				// value, dates included, is read with getInt.
				tk.setKEY_GAME_ID(c.getInt(c.getColumnIndex(KEY_GAME_ID)));
				tk.setKEY_TRIALS(c.getInt(c.getColumnIndex(KEY_TRIALS)));
				tk.setKEY_START_DATE(c.getInt(c.getColumnIndex(KEY_START_DATE)));
				tk.setKEY_GO_DATE(c.getInt(c.getColumnIndex(KEY_GO_DATE)));
				tk.setKEY_END_DATE(c.getInt(c.getColumnIndex(KEY_END_DATE)));
				tk.setKEY_LAST_TIME(c.getInt(c.getColumnIndex(KEY_LAST_TIME)));
				tk.setKEY_STEP_TIME(c.getInt(c.getColumnIndex(KEY_STEP_TIME)));
				tk.setKEY_LAST_TIME(c.getInt(c.getColumnIndex(KEY_LAST_TIME)));
				tk.setKEY_IS_ACTIVE(c.getInt(c.getColumnIndex(KEY_IS_ACTIVE)));
				tk.setKEY_IS_PAUSED(c.getInt(c.getColumnIndex(KEY_IS_PAUSED)));
				tk.setKEY_TIME_COURSE(c.getInt(c.getColumnIndex(KEY_TIME_COURSE)));
				tk.setKEY_TIME_REFLEXION(c.getInt(c.getColumnIndex(KEY_TIME_REFLEXION)));
				tk.setKEY_TIME_PENALTIES(c.getInt(c.getColumnIndex(KEY_TIME_PENALTIES)));
				tk.setKEY_PAUSE_TIME(c.getInt(c.getColumnIndex(KEY_PAUSE_TIME)));
				tk.setKEY_PAUSE_DURATION(c
						.getInt(c.getColumnIndex(KEY_PAUSE_DURATION)));
				tk.setKEY_CURRENT_RANK(c
						.getInt(c.getColumnIndex(KEY_CURRENT_RANK)));
				tk.setKEY_STEP_STATE(c.getInt(c.getColumnIndex(KEY_STEP_STATE)));
				tk.setKEY_GO_NEXT(c.getInt(c.getColumnIndex(KEY_GO_NEXT)));
				Tools.longInfo("INITIALIZE TOKEN ", tk.toString());
				Log.e("error in tokengetters ","n erreur = "+tk.getKEY_TIME_PENALTIES());
			}

			c.close();

		}

		return tk;

	}

	/**
	 * Looks only at the newest token for the game, the one with the highest id. It returns that id
	 * if is_active is nonzero. It returns 0 when that token is inactive or none exists, even if an
	 * older token is still active.
	 */
	public int getLastToken(int gameId) {

		String selectQuery = "SELECT  * FROM " + TABLE_TOKEN
				+ " where game_id like " + gameId + " ORDER BY ID DESC LIMIT 1";

		SQLiteDatabase db = this.getReadableDatabase();
		Cursor c = db.rawQuery(selectQuery, null);

		if ((c != null) && (c.moveToFirst())) {
			if (c.getInt(c.getColumnIndex(KEY_IS_ACTIVE)) != 0) {
				int i = c.getInt(c.getColumnIndex(KEY_ID));
				Log.e("id from last token ", "id = " + c.getInt(c.getColumnIndex(KEY_ID)));
				c.close();
				return i;
			}

		}

		c.close();
		return 0;

	}

	/**
	 * Appends one answer record. The time column is filled with Tools.getDate() at insert time
	 * rather than taken from tr.
	 */
	public void insertResult(TableResult tr) {
		/**
		 * Adding step val results
		 */

		SQLiteDatabase db = this.getWritableDatabase();

		ContentValues tk = new ContentValues();

		Log.e("", "DATETIME-------------------------"+Tools.getDate());

		tk.put(KEY_TOKEN_ID, tr.getKEY_TOKEN_ID());

		tk.put(KEY_STEP_ID, tr.getKEY_STEP_ID());

		tk.put(KEY_ANSWER, tr.getKEY_ANSWER());

		tk.put(KEY_TRIALS, tr.getKEY_TRIALS());

		tk.put(KEY_RESULT, tr.getKEY_RESULT());

		tk.put(KEY_TYPE, tr.getKEY_TYPE());

		tk.put(KEY_DATETIME, Tools.getDate());

		db.insert(TABLE_RESULT, null, tk);

	}

	/**
	 * Collects every result for one step within one token. The loop runs getCount() times and
	 * calls moveToNext after each row.
	 */
	public ArrayList<TableResult> getOneStepResult(int stepId, int tkId) {

		SQLiteDatabase db = this.getWritableDatabase();

		ArrayList<TableResult> listResult = new ArrayList<TableResult>();

		String selectQuery = "SELECT  * FROM " + TABLE_RESULT
				+ " where (tkid = " + tkId + " AND stpid = " + stepId + ")";

		Cursor c = db.rawQuery(selectQuery, null);

		Tools.longInfo("get count", "" + c.getCount());
		try {

			if (c.moveToFirst()) {

				for (int i = 0; i < c.getCount(); i++) {

					TableResult tr = new TableResult();

					tr.setKEY_TOKEN_ID(c.getInt(c.getColumnIndex(KEY_TOKEN_ID)));
					tr.setKEY_STEP_ID(c.getInt(c.getColumnIndex(KEY_STEP_ID)));
					tr.setKEY_ANSWER(c.getString(c.getColumnIndex(KEY_ANSWER)));
					tr.setKEY_TRIALS(c.getInt(c.getColumnIndex(KEY_TRIALS)));
					tr.setKEY_RESULT(c.getInt(c.getColumnIndex(KEY_RESULT)));
					tr.setKEY_DATETIME(c.getString(c.getColumnIndex(KEY_DATETIME)));
					tr.setKEY_TYPE(c.getString(c.getColumnIndex(KEY_TYPE)));

					listResult.add(tr);

					c.moveToNext();

				}

			}

		} catch (Exception e) {
			e.printStackTrace();

			// Any exception while reading makes the method return null, so callers must handle
			// null as well as an empty list.
			listResult = null;

		} finally {
			c.close();
		}

		return listResult;

	}

	/**
	 * Returns all results recorded under one token. The query has no ORDER BY, so their order is
	 * not specified. As in getOneStepResult, an exception gives null, while no matching rows gives
	 * an empty list.
	 */
	public ArrayList<TableResult> getAllResult(int tkId) {

		SQLiteDatabase db = this.getWritableDatabase();

		ArrayList<TableResult> listResult = new ArrayList<TableResult>();

		String selectQuery = "SELECT  * FROM " + TABLE_RESULT
				+ " where tkid like " + tkId;

		Cursor c = db.rawQuery(selectQuery, null);

		int size = c.getCount();
		Log.e("RESULT get count", "" + size);
		Log.e("RESULT tkid", "" + tkId);

		try {

			if (c.moveToFirst()) {

				do {

					TableResult tr = new TableResult();

					tr.setKEY_TOKEN_ID(c.getInt(c.getColumnIndex(KEY_TOKEN_ID)));
					tr.setKEY_STEP_ID(c.getInt(c.getColumnIndex(KEY_STEP_ID)));
					tr.setKEY_ANSWER(c.getString(c.getColumnIndex(KEY_ANSWER)));
					tr.setKEY_TRIALS(c.getInt(c.getColumnIndex(KEY_TRIALS)));
					tr.setKEY_DATETIME(c.getString(c.getColumnIndex(KEY_DATETIME)));
					tr.setKEY_RESULT(c.getInt(c.getColumnIndex(KEY_RESULT)));
					tr.setKEY_TYPE(c.getString(c.getColumnIndex(KEY_TYPE)));

					listResult.add(tr);

				} while (c.moveToNext());

			}

		} catch (Exception e) {
			e.printStackTrace();

			listResult = null;

		} finally {
			c.close();
		}

		return listResult;

	}

    /**
     * Lists every location row whose sent_date is NULL, meaning each row added by addLocation and
     * not yet passed to setLocationSent. Unlike the result readers, an exception here is only
     * printed, and the rows read before it are still returned.
     */
    public ArrayList<TableLocation> getUnsentLocations() {

        Log.d("","Getting Unsent Locations");
        SQLiteDatabase db = this.getReadableDatabase();
        ArrayList<TableLocation> listResult = new ArrayList<TableLocation>();
        String sqlUnsentLocations = "SELECT  * FROM "+TABLE_LOCATION+" where sent_date IS NULL";
        Cursor c = db.rawQuery(sqlUnsentLocations, null);

        c.getCount();

        try {

            if (c.moveToFirst()) {

                do {

                    TableLocation tl = new TableLocation();

                    tl.mId = c.getInt(c.getColumnIndex(KEY_LOCATION_ID));
                    tl.mLat = c.getDouble(c.getColumnIndex(KEY_LOCATION_LAT));
                    tl.mLng = c.getDouble(c.getColumnIndex(KEY_LOCATION_LNG));
                    tl.mAccuracy = c.getDouble(c.getColumnIndex(KEY_LOCATION_ACCURACY));
                    tl.mPosDate = c.getLong(c.getColumnIndex(KEY_LOCATION_POS_DATE));
                    tl.mSentDate = c.getLong(c.getColumnIndex(KEY_LOCATION_SENT_DATE));

                    listResult.add(tl);

                } while (c.moveToNext());

            }

        } catch (Exception e) {
            e.printStackTrace();

        } finally {
            c.close();
        }

        return listResult;

    }


}
