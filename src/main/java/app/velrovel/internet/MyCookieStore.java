package app.velrovel.internet;

import android.content.Context;

import app.velrovel.sqlite.DatabaseHandler;
import app.velrovel.sqlite.TableCookie;

import java.net.CookieStore;
import java.net.HttpCookie;
import java.net.URI;
import java.util.List;

/**
 * Every CookieStore call is handed to TableCookie with the same DatabaseHandler. This class holds
 * no cookies itself, so matching, expiry and duplicates follow TableCookie.
 */
public class MyCookieStore  implements CookieStore {
    
    private Context m_context;
    private DatabaseHandler m_db;

    public MyCookieStore(Context context) {
        this.m_context = context;
        // The handler is fetched once and reused for every later call.
        m_db = DatabaseHandler.getInstance(m_context);
    }
    
    /*
     * add(URI, HttpCookie)  Adds one cookie to the store.
    get(URI)  Get cookies associated with given URI, or whose domain matches the given URI.
    getCookies()  Get all not-expired cookies in cookie store.
    getURIs()     Get all URIs, which are associated with at least one cookie of this cookie store.
    remove(URI, HttpCookie)   Remove a cookie from store.
    removeAll()  Remove all cookies in this cookie store.
     */

    @Override
    public void add(URI uri, HttpCookie cookie) {
        TableCookie.add(m_db, uri, cookie);
    }

    @Override
    public List<HttpCookie> get(URI uri) {
        return TableCookie.get(m_db, uri);
    }

    @Override
    public List<HttpCookie> getCookies() {
        return TableCookie.getCookies( m_db);
    }

    @Override
    public List<URI> getURIs() {
        return TableCookie.getURIs( m_db);
    }

    @Override
    public boolean remove(URI uri, HttpCookie cookie) {
        return TableCookie.remove(m_db, uri, cookie);
    }

    @Override
    public boolean removeAll() {
        return TableCookie.removeAll(m_db);
    }

}
