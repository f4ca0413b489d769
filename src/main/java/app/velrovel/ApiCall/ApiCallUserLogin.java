/*
 * Logs a user in with email and password off the UI thread and reports a Result value to a
 * listener. doInBackground first rejects blank input without any network call. Otherwise it posts
 * both fields to the login endpoint through Web.loginUser, which decides the Result.
 * ApiCallUserLoginFb reuses this Result enum and ResultListener. Because every path returns an
 * enum value, the listener always gets a non-null outcome, including CANCELLED when the task is
 * cancelled.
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

public class ApiCallUserLogin extends AsyncTask<Void, Void, ApiCallUserLogin.Result>
{
    /**
     * Outcomes of a login attempt. EMPTY_PARAMETER and CANCELLED are set locally, and NO_INTERNET
     * is set on an IOException; the other values can only come from Web.loginUser.
     */
    public static enum Result
    {
        NO_INTERNET,
        LOGGED_IN,
        WRONG_EMAIL,
        WRONG_PASSWORD,
        EMPTY_PARAMETER,
        CANCELLED
    }

    private final Context m_context;
    private final String m_email;
    private final String m_password;
    private final ResultListener m_resultListener;

    public interface ResultListener
    {
        void onApiCallUserLoginPostExecute(Result result);
    }

    public ApiCallUserLogin(String email, String password, ResultListener resultListener, Context context)
    {
        m_email = email;
        m_password = password;
        m_resultListener = resultListener;
        m_context = context;
    }

    @Override
    protected Result doInBackground(Void... params)
    {
        Result result;
        // Trimming means whitespace-only input such as a single space also counts as empty; the
        // untrimmed values are what get sent.
        if (m_email.trim().equals("")) {
            result = Result.EMPTY_PARAMETER;
        } else if (m_password.trim().equals("")) {
            result = Result.EMPTY_PARAMETER;
        } else {
            try {
                // set all parameters
                List<NameValuePair> loginParams = new ArrayList<NameValuePair>();
                // The parameter names email and password are the form keys the login endpoint
                // receives.
                loginParams.add(new BasicNameValuePair("email", m_email));
                loginParams.add(new BasicNameValuePair("password", m_password));

                String url_login = UtilitiesFunctions.getUrlBase(m_context) + Config.END_URL_USER_LOGIN;

                // Web.loginUser decides between LOGGED_IN, WRONG_EMAIL, WRONG_PASSWORD and any
                // other value it returns.
                result = Web.loginUser(url_login, loginParams, m_context);

            } catch (IOException e) {
                e.printStackTrace();
                // Any IOException during the request is reported as NO_INTERNET.
                result = Result.NO_INTERNET;
            }
        }
        return result;
    }

    /**
     * This will be executed in the UI thread so no need to make changes to the UI thread from here
     * @param result
     */
    @Override
    protected void onPostExecute(Result result)
    {
        // A null listener just drops the outcome.
        if(m_resultListener != null)
            m_resultListener.onApiCallUserLoginPostExecute(result);
    }

    /**
     * Bon normalement faut le gerer un peu mieux
     */
    @Override
    protected void onCancelled() {
        // Cancellation maps to CANCELLED rather than null, so listeners can switch on the value
        // safely.
        if(m_resultListener != null)
            m_resultListener.onApiCallUserLoginPostExecute(Result.CANCELLED);
    }
}
