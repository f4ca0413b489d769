/*
 * Fetches a message from the server off the UI thread and passes the parsed reply to a listener.
 * doInBackground reads the get-message endpoint through Web.getInputStreamFromUrl, which takes no
 * file name, unlike the game calls. Gson then maps the reply onto ApiResponseInfoMessage. The
 * listener method has its own name, onApiCallInfoMessagePostExecute, so one object can implement
 * this interface alongside others. Null reaches it after an I/O error, malformed JSON or
 * cancellation.
 */
package app.velrovel.ApiCall;

import android.content.Context;
import android.os.AsyncTask;

import app.velrovel.APIResponse.ApiResponseInfoMessage;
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

public class ApiCallInfoMessage extends AsyncTask<Void, Void, ApiResponseInfoMessage>
{
    private final Context m_context;
    private final ResultListener m_resultListener;

    public interface ResultListener
    {
        void onApiCallInfoMessagePostExecute(ApiResponseInfoMessage result);
    }

    public ApiCallInfoMessage(ResultListener resultListener, Context context)
    {
        m_resultListener = resultListener;
        m_context = context;
    }

    @Override
    protected ApiResponseInfoMessage doInBackground(Void... params)
    {
        ApiResponseInfoMessage res;
        try {
            // No query parameters are sent; the list is empty.
            List<NameValuePair> paramsUrl = new ArrayList<NameValuePair>();
            String url = UtilitiesFunctions.getUrlBase(m_context) + Config.END_URL_GET_MESSAGE;
            InputStream inputStream = Web.getInputStreamFromUrl(url, m_context, paramsUrl);
            Gson gson = new Gson();
            InputStreamReader inputStreamReader = new InputStreamReader(inputStream);

            // Initialised so that an ignored JsonSyntaxException still leaves a defined null
            // result.
            res = null;
            try {
                res = gson.fromJson(inputStreamReader, ApiResponseInfoMessage.class);
            }
            catch(JsonSyntaxException ignored) {}
            // Closing the reader closes the stream from Web as well.
            inputStreamReader.close();
        } catch (IOException e) {
            e.printStackTrace();
            // An IOException while reading or closing also gives null.
            res = null;
        }
        return res;
    }
    /**
     * This will be executed in the UI thread so no need to make changes to the UI thread from here
     * @param result
     */
    @Override
    protected void onPostExecute(ApiResponseInfoMessage result)
    {
        // Without a listener the parsed message is discarded.
        if(m_resultListener != null)
            m_resultListener.onApiCallInfoMessagePostExecute(result);
    }

    /**
     * Bon normalement faut le gerer un peu mieux
     */
    @Override
    protected void onCancelled() {
        // Cancellation is delivered as null, the same as any failed fetch.
        if(m_resultListener != null)
            m_resultListener.onApiCallInfoMessagePostExecute(null);
    }
}
