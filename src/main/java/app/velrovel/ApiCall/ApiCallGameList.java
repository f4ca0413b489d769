/*
 * Loads the game list off the UI thread and hands it to a listener. doInBackground joins the base
 * URL with the game-list endpoint, gets a stream from Web under the name game_list, and lets Gson
 * parse it into APIResponseGameList. onPostExecute then passes that object to ResultListener on
 * the UI thread. An I/O error, malformed JSON and cancellation all reach the listener as null, so
 * callers must treat null as no list.
 */
package app.velrovel.ApiCall;

import android.content.Context;
import android.os.AsyncTask;

import app.velrovel.APIResponse.APIResponseGameList;
import app.velrovel.Config;
import app.velrovel.UtilitiesFunctions;
import app.velrovel.internet.Web;

import com.google.gson.Gson;
import com.google.gson.JsonSyntaxException;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.NameValuePair;

public class ApiCallGameList extends AsyncTask<Void, Void, APIResponseGameList>
{
    private final Context m_context;
    private final ResultListener m_resultListener;

    public interface ResultListener
    {
        void onPostExecute(APIResponseGameList result);
    }

    public ApiCallGameList(ResultListener resultListener, Context context)
    {
        m_resultListener = resultListener;
        m_context = context;
    }

    @Override
    protected APIResponseGameList doInBackground(Void... params)
    {
        APIResponseGameList response;
        try {
            // set all parameters
            List<NameValuePair> paramsUrl = new ArrayList<NameValuePair>();

            // The base URL comes from UtilitiesFunctions with this context, so the endpoint
            // constant only supplies the path suffix.
            String url = UtilitiesFunctions.getUrlBase(m_context) + Config.END_URL_GAME_LIST;

            String filename = "game_list";
            // The request carries an empty parameter list, and game_list is the fixed name passed
            // to Web for this call.
            InputStream inputStream  =  Web.loadFromUrlCacheToSdAndGetInputStream(url, filename, m_context, paramsUrl);

            Gson gson = new Gson();
            InputStreamReader inputStreamReader = new InputStreamReader(inputStream);

            // Needed because the Gson assignment below may not complete; after a
            // JsonSyntaxException the method returns null.
            response = null;
            try
            {
                response = gson.fromJson(inputStreamReader, APIResponseGameList.class);
            }
            catch(JsonSyntaxException e)
            {
                e.printStackTrace();
            }
            // Closing the reader also closes the underlying stream from Web.
            inputStreamReader.close();
        } catch (IOException e) {
            e.printStackTrace();
            // Any IOException, from loading or from close, turns the result into null.
            response = null;
        }

        return response;
    }

    /**
     * This will be executed in the UI thread so no need to make changes to the UI thread from here
     * @param result
     */
    @Override
    protected void onPostExecute(APIResponseGameList result)
    {
        // The listener is optional; with none, the result is dropped.
        if(m_resultListener != null)
            m_resultListener.onPostExecute(result);
    }

    /**
     * Bon normalement faut le gerer un peu mieux
     */
    @Override
    protected void onCancelled() {
        // Cancellation uses the same callback with null, so the listener cannot tell it apart from
        // a failed load.
        if(m_resultListener != null)
            m_resultListener.onPostExecute(null);
    }
}
