package app.velrovel.ApiCall;

import android.content.Context;
import android.os.AsyncTask;

import app.velrovel.internet.Web;

/**
 * Asks Web, off the UI thread, whether the user is logged in. The Result is then passed to the
 * listener on the UI thread.
 */
public class ApiCallUserLoggedIn extends AsyncTask<Void, Void, ApiCallUserLoggedIn.Result>
{
    public static enum Result
    {
        NO_INTERNET,
        LOGGED_IN,
        NOT_LOGGED_IN,
        CANCELLED
    }

    private final Context m_context;
    private final ResultListener m_resultListener;

    public interface ResultListener
    {
        void onApiCallUserLoggedInPostExecute(Result result);
    }

    public ApiCallUserLoggedIn(ResultListener resultListener, Context context)
    {
        m_resultListener = resultListener;
        m_context = context;
    }

    @Override
    protected Result doInBackground(Void... params)
    {
        return Web.userIsLoggedIn(m_context);
    }

    /**
     * This will be executed in the UI thread so no need to make changes to the UI thread from here
     * @param result
     */
    @Override
    protected void onPostExecute(Result result)
    {
        if(m_resultListener != null)
            m_resultListener.onApiCallUserLoggedInPostExecute(result);
    }

    /**
     * Bon normalement faut le gerer un peu mieux
     */
    @Override
    protected void onCancelled() {
        // A cancellation is still reported to the listener, as CANCELLED, not dropped.
        if(m_resultListener != null)
            m_resultListener.onApiCallUserLoggedInPostExecute(Result.CANCELLED);
    }
}
