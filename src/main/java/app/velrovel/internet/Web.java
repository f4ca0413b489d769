/*
 * Sends every HTTP request of the app through request(), which builds a GET or POST on
 * HttpURLConnection and returns the status and body as a Reply. It adds the session cookies kept
 * for the URL and stores the reply's cookies back. On top of it, the load helpers keep a file copy
 * of each reply and fall back to it when offline. The user helpers read the JSON reply to store or
 * clear the logged-in user in the default shared preferences. The cookie manager is one lazily
 * made instance shared by all of them, so a cookie set by loginUser is sent by every later call.
 */
package app.velrovel.internet;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import app.velrovel.APIResponse.APIResponseUser;
import app.velrovel.ApiCall.ApiCallUserLoggedIn;
import app.velrovel.ApiCall.ApiCallUserLogin;
import app.velrovel.ApiCall.ApiCallUserLogout;
import app.velrovel.Config;
import app.velrovel.UtilitiesFunctions;

import com.google.gson.Gson;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParseException;
import com.google.gson.JsonParser;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.CookieManager;
import java.net.CookiePolicy;
import java.net.HttpCookie;
import java.net.HttpURLConnection;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URL;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONObject;

/**
 * Every request to the app's server goes through here (JSONParser too), so that one CookieManager
 * over MyCookieStore (the cookie table of the database) keeps the login session for later calls.
 * The cookies are applied by hand around each request: the ones kept for the URL are sent in a
 * "Cookie" header, and the reply's Set-Cookie headers are handed to the CookieManager.
 */
public class Web {

	/**
	 * Applied to both connecting and reading, so a silent server makes a call fail with an
	 * IOException after about 15 seconds per phase.
	 */
	private static final int TIMEOUT_MS = 15000;

	/**
	 * Stays null until a call passes a Context; requests made before then send no cookie and keep
	 * none.
	 */
	private static CookieManager s_cookieManager;

	/**
	 * One reply of the server: its HTTP status and its body.
	 */
	public static class Reply {
		public final int code;
		public final byte[] body;

		Reply(int code, byte[] body) {
			this.code = code;
			this.body = body;
		}

		public boolean isSuccess() {
			// Only 2xx counts, so a 3xx or 4xx reply with a body is still a failure for the load
			// helpers.
			return code >= 200 && code < 300;
		}

		public String text() {
			try {
				// UTF-8 is always supported on the platform, so the fallback to the default
				// charset is not expected to run.
				return new String(body, "UTF-8");
			} catch (UnsupportedEncodingException e) {
				return new String(body);
			}
		}
	}

	/**
	 * The cookie manager shared by every request, made on the first call that has a Context.
	 */
	public static synchronized CookieManager getCookieManager(Context context) {
		// A null Context never creates the manager; it only returns the existing one, or null. The
		// application context is kept so that the static store holds no activity.
		// ACCEPT_ORIGINAL_SERVER refuses cookies whose domain does not match the host that sent
		// them.
		if (s_cookieManager == null && context != null) {
			s_cookieManager = new CookieManager(new MyCookieStore(context.getApplicationContext()), CookiePolicy.ACCEPT_ORIGINAL_SERVER);
		}
		return s_cookieManager;
	}

	/**
	 * Builds the query or form text; for example, [(a,"x y"),(b,null)] gives "a=x+y&b=", and null
	 * params give "".
	 */
	private static String encodeParams(List<NameValuePair> params) throws UnsupportedEncodingException {
		StringBuilder sb = new StringBuilder();
		if (params != null) {
			for (NameValuePair p : params) {
				if (sb.length() > 0) sb.append('&');
				sb.append(URLEncoder.encode(p.getName(), "UTF-8")).append('=');
				sb.append(URLEncoder.encode(p.getValue() == null ? "" : p.getValue(), "UTF-8"));
			}
		}
		return sb.toString();
	}

	/**
	 * The "Cookie" header for the URL: the kept cookies whose path fits, as name=value pairs.
	 */
	private static String cookieHeader(CookieManager cookies, URI uri) {
		StringBuilder sb = new StringBuilder();
		// An empty path is taken as "/". A cookie with path "/api" is sent for "/api/user" but not
		// for "/game", and a secure cookie is sent only over https.
		String path = uri.getPath() == null || uri.getPath().equals("") ? "/" : uri.getPath();
		for (HttpCookie cookie : cookies.getCookieStore().get(uri)) {
			if (cookie.getPath() != null && !path.startsWith(cookie.getPath())) continue;
			if (cookie.getSecure() && !"https".equalsIgnoreCase(uri.getScheme())) continue;
			if (sb.length() > 0) sb.append("; ");
			sb.append(cookie.getName()).append('=').append(cookie.getValue());
		}
		return sb.toString();
	}

	/**
	 * Sends one request and reads the whole reply, whatever its status. "GET" puts the params in
	 * the query; "POST" sends them as a form, or sends json instead when it is given.
	 * An IOException means the server could not be reached.
	 */
	public static Reply request(Context context, String url, String method, List<NameValuePair> params, JSONObject json) throws IOException {
		boolean post = "POST".equalsIgnoreCase(method);
		String query = encodeParams(params);
		// A URL that already has a query gets "&": for example, ".../select?x=1" with game_id=5
		// becomes ".../select?x=1&game_id=5".
		if (!post && query.length() > 0) {
			url = url + (url.contains("?") ? "&" : "?") + query;
		}
		URI uri;
		try {
			// A malformed URL becomes an IOException, so callers treat it like an unreachable
			// server.
			uri = new URI(url);
		} catch (URISyntaxException e) {
			throw new IOException("Bad URL: " + url, e);
		}
		CookieManager cookies = getCookieManager(context);

		HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
		try {
			conn.setConnectTimeout(TIMEOUT_MS);
			conn.setReadTimeout(TIMEOUT_MS);
			conn.setUseCaches(false);
			conn.setRequestMethod(post ? "POST" : "GET");
			// cookies is null only while no call has yet passed a Context; the request then goes
			// out without cookies.
			if (cookies != null) {
				String header = cookieHeader(cookies, uri);
				if (header.length() > 0) conn.setRequestProperty("Cookie", header);
			}
			if (post) {
				byte[] out;
				// When json is given, a POST sends it alone and the params are not sent at all.
				if (json != null) {
					conn.setRequestProperty("Content-Type", "application/json; charset=utf-8");
					out = json.toString().getBytes("UTF-8");
				} else {
					conn.setRequestProperty("Content-Type", "application/x-www-form-urlencoded; charset=utf-8");
					out = query.getBytes("UTF-8");
				}
				// Must be set before getOutputStream opens the request body.
				conn.setDoOutput(true);
				OutputStream os = conn.getOutputStream();
				os.write(out);
				os.close();
			}

			// This call is where the request goes out; it waits for the status and headers before
			// any body is read.
			int code = conn.getResponseCode();
			if (cookies != null) {
				// Cookies are stored whatever the status, so an error reply can still set or
				// change the session.
				cookies.put(uri, conn.getHeaderFields());
			}
			// From 400 up the body is on the error stream, which may be null; the Reply then has
			// an empty body.
			InputStream in = code >= 400 ? conn.getErrorStream() : conn.getInputStream();
			ByteArrayOutputStream body = new ByteArrayOutputStream();
			if (in != null) {
				byte[] buffer = new byte[4096];
				int count;
				while ((count = in.read(buffer)) != -1) {
					body.write(buffer, 0, count);
				}
				in.close();
			}
			return new Reply(code, body.toByteArray());
		} finally {
			// Runs on success and on any exception, so no connection is left open.
			conn.disconnect();
		}
	}

	/**
	 * Downloads the URL into the app's private file filename and returns its content; when the
	 * server can't be reached (or answers an error), returns the copy kept from an earlier call,
	 * or throws FileNotFoundException when there is none.
	 */
	private static InputStream loadCached(String url, String filename, Context context, List<NameValuePair> params) throws FileNotFoundException {
		try {
			Reply reply = request(context, url, "GET", params, null);
			// An error status is handled like no network, so the kept copy is served instead of
			// the error page.
			if (!reply.isSuccess()) throw new IOException("HTTP " + reply.code + " for " + url);
			// The file is overwritten only after a successful reply, so a failure never spoils the
			// last good copy.
			FileOutputStream out = context.openFileOutput(filename, Context.MODE_PRIVATE);
			out.write(reply.body);
			out.close();
			return new ByteArrayInputStream(reply.body);
		} catch (IOException e) {
			e.printStackTrace();
			// Throws FileNotFoundException when no earlier call has saved this filename.
			return context.openFileInput(filename);
		}
	}

	public static InputStream loadFromUrlCacheToSdAndGetInputStream(String url, String filename, Context context, List<NameValuePair> params) throws IOException {
		// Same as loadCached; only its FileNotFoundException can come out, despite the wider
		// throws clause.
		return loadCached(url, filename, context, params);
	}

	public static InputStream loadFromUrlCacheToSdAndGetInputStream(String url, String filename, Context context) throws FileNotFoundException {
		return loadCached(url, filename, context, new ArrayList<NameValuePair>());
	}

	/**
	 * The game with its steps (game/select), kept per game in "game_select_" + id.
	 */
	public static InputStream loadGameFromUrlCacheToSdAndGetInputStream(int id, Context context) throws FileNotFoundException {
		List<NameValuePair> params = new ArrayList<NameValuePair>();
		// For example, id 7 asks game/select with game_id=7 and keeps the reply in the file
		// "game_select_7".
		params.add(new BasicNameValuePair("game_id", "" + id));
		String url = UtilitiesFunctions.getUrlBase(context) + Config.END_URL_GAME_SELECT;
		return loadCached(url, "game_select_" + id, context, params);
	}

	/**
	 * The reply's body, without any cache.
	 */
	public static InputStream getInputStreamFromUrl(String url, Context context, List<NameValuePair> params) throws IOException {
		Reply reply = request(context, url, "GET", params, null);
		// Unlike loadCached, an error status throws instead of falling back to a copy.
		if (!reply.isSuccess()) throw new IOException("HTTP " + reply.code + " for " + url);
		return new ByteArrayInputStream(reply.body);
	}

	/**
	 * The reply as a JSON object; anything else counts as a failed call.
	 */
	private static JsonObject parseObject(Reply reply) throws IOException {
		try {
			// An HTML error page or a JSON array is rejected, which userIsLoggedIn then reports as
			// NO_INTERNET.
			JsonElement element = JsonParser.parseString(reply.text());
			if (!element.isJsonObject()) throw new IOException("Not a JSON object (HTTP " + reply.code + ")");
			return element.getAsJsonObject();
		} catch (JsonParseException e) {
			throw new IOException("Unreadable reply (HTTP " + reply.code + ")", e);
		}
	}

	/**
	 * Keeps the user of a reply ({"user":{"id","email","firstname","lastname"}}) in the
	 * preferences; false when the reply carries no user.
	 */
	private static boolean storeUser(Context context, JsonObject reply) {
		// A reply with no "user" member gives a null user, and so false. Only the id and the two
		// names are written, and apply writes them in the background.
		APIResponseUser response = new Gson().fromJson(reply, APIResponseUser.class);
		if (response == null || response.user == null) return false;
		PreferenceManager.getDefaultSharedPreferences(context).edit()
				.putInt(Config.PREF_KEY_USER_ID, response.user.id)
				.putString(Config.PREF_KEY_USER_FIRSTNAME, response.user.firstname)
				.putString(Config.PREF_KEY_USER_LASTNAME, response.user.lastname)
				.apply();
		return true;
	}

	public static ApiCallUserLoggedIn.Result userIsLoggedIn(Context context) {
		try {
			String url = UtilitiesFunctions.getUrlBase(context) + Config.END_URL_USER_LOGGED_IN;
			JsonObject reply = parseObject(request(context, url, "GET", null, null));
			// A readable reply without a user means NOT_LOGGED_IN. Only an IOException (no server,
			// or an unreadable or non-object reply) means NO_INTERNET.
			return storeUser(context, reply) ? ApiCallUserLoggedIn.Result.LOGGED_IN : ApiCallUserLoggedIn.Result.NOT_LOGGED_IN;
		} catch (IOException e) {
			e.printStackTrace();
			return ApiCallUserLoggedIn.Result.NO_INTERNET;
		}
	}

	/**
	 * Posts the login (email/password or fb_uid/fb_token) to url. The server answers the user on
	 * success, or an "error": "wrong_email", "wrong_password" or "empty_parameter".
	 */
	public static ApiCallUserLogin.Result loginUser(String url, List<NameValuePair> params, Context context) throws IOException {
		JsonObject reply = parseObject(request(context, url, "POST", params, null));
		if (storeUser(context, reply)) return ApiCallUserLogin.Result.LOGGED_IN;
		// A missing or JSON-null "error" becomes "", which matches none of the three codes below.
		String error = reply.has("error") && !reply.get("error").isJsonNull() ? reply.get("error").getAsString() : "";
		if (error.equals("wrong_email")) return ApiCallUserLogin.Result.WRONG_EMAIL;
		if (error.equals("wrong_password")) return ApiCallUserLogin.Result.WRONG_PASSWORD;
		if (error.equals("empty_parameter")) return ApiCallUserLogin.Result.EMPTY_PARAMETER;
		// Any other reply, including an unknown error code, is thrown like a failed call.
		throw new IOException("Unexpected login reply: " + reply);
	}

	/**
	 * Ends the session on the server, then asks it whether a user is still logged in.
	 */
	public static ApiCallUserLogout.Result userDoLogout(Context context) {
		try {
			String url = UtilitiesFunctions.getUrlBase(context) + Config.END_URL_USER_LOGOUT;
			// The logout reply itself is not read; only whether the server answered matters, and
			// the check below decides the result.
			request(context, url, "GET", null, null);
		} catch (IOException e) {
			e.printStackTrace();
			return ApiCallUserLogout.Result.NO_INTERNET;
		}
		// If the server still sees a session, the result is LOGGED_IN and storeUser refreshes the
		// kept user. Only NOT_LOGGED_IN clears the three user preferences.
		switch (userIsLoggedIn(context)) {
		case LOGGED_IN:
			return ApiCallUserLogout.Result.LOGGED_IN;
		case NOT_LOGGED_IN:
			SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(context).edit();
			editor.remove(Config.PREF_KEY_USER_ID);
			editor.remove(Config.PREF_KEY_USER_FIRSTNAME);
			editor.remove(Config.PREF_KEY_USER_LASTNAME);
			editor.apply();
			return ApiCallUserLogout.Result.NOT_LOGGED_IN;
		default:
			return ApiCallUserLogout.Result.NO_INTERNET;
		}
	}

	/**
	 * Posts json as the request body (with the session's cookies once any call has made the cookie
	 * manager). Returns the reply's body, or null when the server could not be reached.
	 */
	public static String SendHttpPost(String url, JSONObject json) {
		try {
			// A null Context never makes the cookie manager, so cookies go along only if an
			// earlier call already made it.
			Reply reply = request(null, url, "POST", null, json);
			// The body is returned whatever the status, so an error page comes back as text.
			return reply.text();
		} catch (IOException e) {
			e.printStackTrace();
			return null;
		}
	}
}
