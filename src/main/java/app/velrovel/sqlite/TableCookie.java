/*
 * Stores java.net HttpCookie objects in a SQLite table reached through a DatabaseHandler, with one
 * column per cookie attribute. add writes a row after deleting any row with the same domain and
 * name. The read methods rebuild cookies through cookiefromCursor, and get(handler, uri) also
 * deletes the rows it finds expired or marked deleted while it reads. Max age is kept as an
 * absolute expiry time in milliseconds, so the values read back are timestamps rather than
 * durations.
 */
package app.velrovel.sqlite;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import java.net.HttpCookie;
import java.net.URI;
import java.net.URISyntaxException;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public class TableCookie {

  public static final String KEY_COMMENT = "comment";
  public static final String KEY_COMMENT_URL = "comment_url";
  public static final String KEY_DISCARD = "discard";
  public static final String KEY_DOMAIN = "domain";
  public static final String KEY_MAX_AGE = "max_age";
  public static final String KEY_NAME = "name";
  public static final String KEY_PATH = "path";
  public static final String KEY_PORTLIST = "portlist";
  public static final String KEY_SECURE = "secure";
  public static final String KEY_VALUE = "value";
  public static final String KEY_VERSION = "version";
  public static final String TABLE_NAME = "cookie";

  /**
   * The table has no key or unique constraint, so one row per domain and name holds only because
   * add deletes the matching row before it inserts.
   */
  public static final String CREATE_QUERY = new StringBuilder("CREATE TABLE IF NOT EXISTS " + TABLE_NAME + "(")
    .append(KEY_COMMENT).append(" TEXT,")
    .append(KEY_COMMENT_URL).append(" TEXT,")
    .append(KEY_DISCARD).append(" NUMERIC,")
    .append(KEY_DOMAIN).append(" TEXT,")
    .append(KEY_MAX_AGE).append(" NUMERIC,")
    .append(KEY_NAME).append(" TEXT,")
    .append(KEY_PATH).append(" TEXT,")
    .append(KEY_PORTLIST).append(" TEXT,")
    .append(KEY_SECURE).append(" NUMERIC,")
    .append(KEY_VALUE).append(" TEXT,")
    .append(KEY_VERSION).append(" NUMERIC)").toString();
  
  public static void add(DatabaseHandler handler, URI uri, HttpCookie cookie) {
    // Deleting first makes add a replace: adding a cookie with a non-null domain twice, with the
    // same name, leaves one row holding the second call's values. A null domain is matched as the
    // text "null", so such rows are not replaced.
    remove(handler, uri, cookie);
    SQLiteDatabase db = handler.getWritableDatabase();
    ContentValues values = new ContentValues();
    values.put(KEY_COMMENT, cookie.getComment());
    values.put(KEY_COMMENT_URL, cookie.getCommentURL());
    // Booleans are stored as integers, and cookiefromCursor turns them back into booleans with its
    // == 1 test.
    values.put(KEY_DISCARD, cookie.getDiscard());
    values.put(KEY_DOMAIN, cookie.getDomain());
    // stored as an absolute expiry timestamp in milliseconds (max age is in seconds)
    values.put(KEY_MAX_AGE, (new Date()).getTime() + cookie.getMaxAge() * 1000);
    values.put(KEY_NAME, cookie.getName());
    values.put(KEY_PATH, cookie.getPath());
    values.put(KEY_PORTLIST, cookie.getPortlist());
    values.put(KEY_SECURE, cookie.getSecure());
    values.put(KEY_VALUE, cookie.getValue());
    values.put(KEY_VERSION, cookie.getVersion());
    db.insert(TABLE_NAME, null, values);
  }

  /**
   * Returns the cookies whose stored domain exactly equals the host of uri, pruning stale rows
   * along the way; when nothing matches, the list is empty.
   */
  public static List<HttpCookie> get(DatabaseHandler handler, URI uri) {
    SQLiteDatabase db = handler.getReadableDatabase();
    List<HttpCookie> cookies = new ArrayList<HttpCookie>();
    String query =  "SELECT * FROM " + TABLE_NAME + " WHERE " + KEY_DOMAIN + " = ?";
    Cursor c = db.rawQuery(query, new String[] { String.valueOf(uri.getHost()) });
    if(c.moveToFirst()) {
        do {
          HttpCookie cookie = cookiefromCursor(c);
          // maxAge here is the absolute expiry stored by add. For example, a cookie added at time
          // T with max age 3600 holds T + 3,600,000 and is deleted by the first read after that
          // instant.
          boolean removePersistent = cookie.getMaxAge() == 0;
          boolean expire =  cookie.getMaxAge() > 0 && cookie.getMaxAge() < (new Date()).getTime();
          // A cookie named session whose value is deleted is removed rather than returned.
          boolean deleted = cookie.getName().equals("session") && cookie.getValue().equals("deleted");
          boolean delete = removePersistent || expire || deleted;
          if (delete) {
            // Deletion uses this cookie's own domain and name, so the row just read is the one
            // dropped.
            remove(handler, uri, cookie);
          } else {
            cookies.add(cookie);
          }
        } while (c.moveToNext());
      }
    c.close();
    return cookies;
  }

  /**
   * Returns the value of the first row matching both domain and name, or null when none matches;
   * unlike get(handler, uri), it does no expiry check.
   */
  public static String get(DatabaseHandler handler, String domain, String cookieName) {
	String value = null;
    SQLiteDatabase db = handler.getReadableDatabase();
    List<HttpCookie> cookies = new ArrayList<HttpCookie>();
    String query =  "SELECT * FROM " + TABLE_NAME + " WHERE " + KEY_DOMAIN + " = ? AND " + KEY_NAME + " = ?";
    Cursor c = db.rawQuery(query, new String[] { String.valueOf(domain), String.valueOf(cookieName) });
    if(c.moveToFirst()) {
    	HttpCookie cookie = cookiefromCursor(c);
    	value = cookie.getValue();
      }
    c.close();
    return value;
  }

  /**
   * Returns every stored row as a cookie, with no expiry or deletion check.
   */
  public static List<HttpCookie> getCookies(DatabaseHandler handler) {
    SQLiteDatabase db = handler.getReadableDatabase();
    List<HttpCookie> cookies = new ArrayList<HttpCookie>();
    String query =  "SELECT * FROM " + TABLE_NAME;
    Cursor c = db.rawQuery(query, null);
    if(c.moveToFirst()) {
        do {
          HttpCookie cookie = cookiefromCursor(c);
            cookies.add(cookie);
        } while (c.moveToNext());
      }
    c.close();
    return cookies;
  }

  /**
   * Builds one URI per row from its domain column, so a domain shared by several cookies appears
   * several times.
   */
  public static List<URI> getURIs(DatabaseHandler handler) {
    SQLiteDatabase db = handler.getReadableDatabase();
    List<URI> uris = new ArrayList<URI>();
    String query = "SELECT * FROM " + TABLE_NAME;
    Cursor c = db.rawQuery(query, null);
    if(c.moveToFirst()) {
        do {
          int columnIndexUri = c.getColumnIndex(KEY_DOMAIN);
          String uri = c.getString(columnIndexUri);
          URI cur = null;
          try {
			// When the domain text fails to parse as a URI, the exception is printed and null is
			// added in its place, which keeps one entry per row.
			cur = new URI(uri);
		} catch (URISyntaxException e) {
			e.printStackTrace();
		}
          uris.add(cur);
        } while (c.moveToNext());
      }
    c.close();
    return uris;
  }

  /**
   * Rows are matched on the cookie's own domain and name, not on uri, and the result is true
   * whether or not any row was deleted.
   */
  public static boolean remove(DatabaseHandler handler, URI uri, HttpCookie cookie) {
    SQLiteDatabase db = handler.getReadableDatabase();
    String query = "DELETE FROM " + TABLE_NAME + " WHERE " + KEY_DOMAIN + " = ? AND " 
    + KEY_NAME + " = ?";
    db.execSQL(query, new Object[] { String.valueOf(cookie.getDomain()), String.valueOf(cookie.getName()) });
    return true;
  }

  /**
   * Empties the table and always returns true.
   */
  public static boolean removeAll(DatabaseHandler handler) {
    SQLiteDatabase db = handler.getReadableDatabase();
    String query = "DELETE FROM " + TABLE_NAME;
    db.execSQL(query);
    return true;
  }
  
  /**
   * Rebuilds a cookie from the current cursor row by column name; the caller positions the cursor
   * and closes it.
   */
  public static HttpCookie cookiefromCursor(Cursor c) {
    int columnIndexComment = c.getColumnIndex(KEY_COMMENT);
    int columnIndexCommentUrl = c.getColumnIndex(KEY_COMMENT_URL);
    int columnIndexDiscard = c.getColumnIndex(KEY_DISCARD);
    int columnIndexDomain = c.getColumnIndex(KEY_DOMAIN);
    int columnIndexMaxAge = c.getColumnIndex(KEY_MAX_AGE);
    int columnIndexName = c.getColumnIndex(KEY_NAME);
    int columnIndexPath = c.getColumnIndex(KEY_PATH);
    int columnIndexPortlist = c.getColumnIndex(KEY_PORTLIST);
    int columnIndexSecure = c.getColumnIndex(KEY_SECURE);
    int columnIndexValue = c.getColumnIndex(KEY_VALUE);
    int columnIndexVersion = c.getColumnIndex(KEY_VERSION);
    String comment = c.getString(columnIndexComment);
    String commentUrl = c.getString(columnIndexCommentUrl);
    int discard = c.getInt(columnIndexDiscard);
    String domain = c.getString(columnIndexDomain);
    long maxAge = c.getLong(columnIndexMaxAge);
    String name = c.getString(columnIndexName);
    String path = c.getString(columnIndexPath);
    String portlist = c.getString(columnIndexPortlist);
    int secure = c.getInt(columnIndexSecure);
    String value = c.getString(columnIndexValue);
    int version = c.getInt(columnIndexVersion);
    HttpCookie cur = new HttpCookie(name, value);
    cur.setComment(comment);
    cur.setCommentURL(commentUrl);
    cur.setDiscard(discard == 1);
    cur.setDomain(domain);
    // This receives the absolute millisecond expiry written by add, not a duration in seconds, and
    // get(handler, uri) compares it with the current time.
    cur.setMaxAge(maxAge);
    cur.setPath(path);
    cur.setPortlist(portlist);
    cur.setSecure(secure == 1);
    cur.setVersion(version);
    return cur;
    
  }
  
  public static String findDomain(URI uri, HttpCookie cookie) {
    return "";
  }
  
  public static String findPath(URI uri, HttpCookie cookie) {
    return "";
  }
  
}
