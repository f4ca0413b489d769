/*
 * Loads one game's details off the UI thread and gives them to a listener. The constructor stores
 * the game id, and doInBackground sends it as the game_id parameter to the game-view endpoint. It
 * reads the reply through Web under a per-game name and parses it with Gson into
 * ApiResponseGameView, which holds the game and the user wrapper. onPostExecute forwards the
 * result on the UI thread. An I/O error, bad JSON and cancellation all arrive as null.
 */
package app.velrovel.ApiCall;

import android.content.Context;
import android.os.AsyncTask;

import app.velrovel.APIResponse.ApiResponseGameView;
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
import org.apache.http.message.BasicNameValuePair;

public class ApiCallGameView extends AsyncTask<Void, Void, ApiResponseGameView>
{
    private final Context m_context;
    private final int m_game_id;
    private final ResultListener m_resultListener;

    public interface ResultListener
    {
        void onPostExecute(ApiResponseGameView result);
    }

    public ApiCallGameView(int game_id, ResultListener resultListener, Context context)
    {
        m_game_id = game_id;
        m_resultListener = resultListener;
        m_context = context;
    }

    @Override
    protected ApiResponseGameView doInBackground(Void... params)
    {
        ApiResponseGameView response;
        try {
            // set all parameters
            List<NameValuePair> paramsUrl = new ArrayList<NameValuePair>();
            // The id is sent as a decimal string, so id 42 gives game_id=42.
            paramsUrl.add(new BasicNameValuePair("game_id", ""+m_game_id));

            String url = UtilitiesFunctions.getUrlBase(m_context) + Config.END_URL_GAME_VIEW;

            // The name includes the id, e.g. game_view_42, so each game passes a distinct name to
            // Web rather than sharing one.
            String filename = "game_view_"+m_game_id;
            InputStream inputStream  =  Web.loadFromUrlCacheToSdAndGetInputStream(url, filename, m_context, paramsUrl);

            Gson gson = new Gson();
            InputStreamReader inputStreamReader = new InputStreamReader(inputStream);

            // Pre-set so a JsonSyntaxException from Gson leaves null instead of an unassigned
            // variable.
            response = null;
            try
            {
                response = gson.fromJson(inputStreamReader, ApiResponseGameView.class);
            }
            catch(JsonSyntaxException e)
            {
                e.printStackTrace();
            }
            // Closing the reader also closes the stream obtained from Web.
            inputStreamReader.close();
        } catch (IOException e) {
            e.printStackTrace();
            // An IOException while loading or closing makes the whole call yield null.
            response = null;
        }

        return response;
    }

    /**
     * This will be executed in the UI thread so no need to make changes to the UI thread from here
     * @param result
     */
    @Override
    protected void onPostExecute(ApiResponseGameView result)
    {
        // A null listener is allowed and simply receives nothing.
        if(m_resultListener != null)
            m_resultListener.onPostExecute(result);
    }

    /**
     * Bon normalement faut le gerer un peu mieux
     */
    @Override
    protected void onCancelled() {
        // Cancellation reports null through the normal callback, the same value as a failed
        // request.
        if(m_resultListener != null)
            m_resultListener.onPostExecute(null);
    }
}
