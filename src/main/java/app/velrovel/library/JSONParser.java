/*
 * Turns a Web.request reply into an org.json JSONObject; since the call goes through Web, the
 * login session's cookies go with it.
 */
package app.velrovel.library;

import android.content.Context;

import app.velrovel.internet.Web;

import java.io.IOException;
import java.util.List;

import org.apache.http.NameValuePair;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Sends a GET (params in the query) or POST (params as a form) request through Web, with the
 * session's cookies, and reads the reply as a JSON object.
 */
public class JSONParser {

	public JSONParser() {
	}

	/**
	 * Returns the parsed reply, or null when the server can't be reached or the reply isn't a JSON
	 * object.
	 */
	public JSONObject makeHttpRequest(String url, String method, List<NameValuePair> params, Context context) {
		try {
			Web.Reply reply = Web.request(context, url, method, params, null);
			// The status is not checked, so an error reply whose body is a JSON object is returned
			// just like a success.
			return new JSONObject(reply.text());
		} catch (IOException e) {
			e.printStackTrace();
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return null;
	}
}
