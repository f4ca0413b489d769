/*
 * Logs a user in with a Facebook uid and token instead of email and password, reusing
 * ApiCallUserLogin.Result and its ResultListener. Callers can therefore share one callback for
 * both login routes. doInBackground rejects a blank uid or token as EMPTY_PARAMETER before any
 * network work. Otherwise it posts both values to the Facebook login endpoint through
 * Web.loginUser. CANCELLED is returned both on real cancellation and when a NullPointerException
 * occurs while building the URL or logging in.
 */
package app.velrovel.ApiCall;

import android.content.Context;
import android.os.AsyncTask;

import app.velrovel.Config;
import app.velrovel.UtilitiesFunctions;
import app.velrovel.internet.Web;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;

public class ApiCallUserLoginFb extends AsyncTask<Void, Void, ApiCallUserLogin.Result>
{
    private final Context m_context;
    private final String m_fb_uid;
    private final String m_fb_token;
    private final ApiCallUserLogin.ResultListener m_resultListener;

    /**
     * The listener type is ApiCallUserLogin's, so onApiCallUserLoginPostExecute receives results
     * from both login tasks.
     */
    public ApiCallUserLoginFb(String fb_uid, String fb_token, ApiCallUserLogin.ResultListener resultListener, Context context)
    {
        m_fb_uid = fb_uid;
        m_fb_token = fb_token;
        m_resultListener = resultListener;
        m_context = context;
    }

    @Override
    protected ApiCallUserLogin.Result doInBackground(Void... params)
    {
        ApiCallUserLogin.Result result;
        // Whitespace-only values count as empty because of trim, e.g. a uid of "  " gives
        // EMPTY_PARAMETER.
        if (m_fb_uid.trim().equals("")) {
            result = ApiCallUserLogin.Result.EMPTY_PARAMETER;
        } else if (m_fb_token.trim().equals("")) {
            result = ApiCallUserLogin.Result.EMPTY_PARAMETER;
        } else {
            try {
                // set all parameters
                List<NameValuePair> loginParams = new ArrayList<NameValuePair>();
                // The parameter keys fb_uid and fb_token are what the Facebook login endpoint
                // receives.
                loginParams.add(new BasicNameValuePair("fb_uid", m_fb_uid));
                loginParams.add(new BasicNameValuePair("fb_token", m_fb_token));

                try
                {
                    // Both URL building and the login call sit inside this inner try, so a
                    // NullPointerException from either one is caught here.
                    String url_login = UtilitiesFunctions.getUrlBase(m_context) + Config.END_URL_USER_LOGIN_FB;
                    result = Web.loginUser(url_login, loginParams, m_context);
                }
                catch(NullPointerException e)
                {
                    e.printStackTrace();
                    // A NullPointerException becomes CANCELLED, so that value does not prove the
                    // task was cancelled.
                    result = ApiCallUserLogin.Result.CANCELLED;
                }

            } catch (IOException e) {
                e.printStackTrace();
                // An IOException from Web.loginUser propagates past the inner catch and is
                // reported as NO_INTERNET.
                result = ApiCallUserLogin.Result.NO_INTERNET;
            }
        }
        return result;
    }

    /**
     * This will be executed in the UI thread so no need to make changes to the UI thread from here
     * @param result
     */
    @Override
    protected void onPostExecute(ApiCallUserLogin.Result result)
    {
        // Without a listener the outcome is dropped.
        if(m_resultListener != null)
            m_resultListener.onApiCallUserLoginPostExecute(result);
    }

    /**
     * Bon normalement faut le gerer un peu mieux
     */
    @Override
    protected void onCancelled() {
        // Cancellation reports CANCELLED, the same value used for the NullPointerException case
        // above.
        if(m_resultListener != null)
            m_resultListener.onApiCallUserLoginPostExecute(ApiCallUserLogin.Result.CANCELLED);
    }
}
