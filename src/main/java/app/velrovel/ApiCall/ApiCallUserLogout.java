package app.velrovel.ApiCall;

import android.content.Context;
import android.os.AsyncTask;

import app.velrovel.internet.Web;

/**
 * This class represents a light wrapper for logging out a user of the web backend.
 */
public class ApiCallUserLogout extends AsyncTask<Void, Void, ApiCallUserLogout.Result> {

    /**
     * Enumeration representing the possible return values after a logout attempt.
     */
    public enum Result {
        /**
         * The response from the web backend wasn't successful.
         */
        NO_INTERNET,
        /**
         * The user has still a valid session.
         */
        LOGGED_IN,
        /**
         * The user has logged out.
         */
        NOT_LOGGED_IN,
        /**
         * The AsyncTask has been canceled.
         */
        CANCELLED
    }

    /** The ResultListener of this AsyncTask. */
    private final ResultListener m_resultListener;
    /** The context of this application. */
    private final Context m_context;

    /**
     * A ResultListener listens for when the AsyncTask is finishes and delivers the result of the computation.
     */
    public interface ResultListener {
        /**
         * Called when the AsyncTask has finished computing the result.
         * @param result The result of the AsyncTask.
         */
        void onApiCallUserLogoutPostExecute(Result result);
    }

    /**
     * The constructor for this AsyncTask, we need a listener to listen for the result.
     * @param resultListener The implementing class which wants to listen for the result.
     * @param context        The context of this application.
     */
    public ApiCallUserLogout(ResultListener resultListener, Context context) {
        m_resultListener = resultListener;
        m_context = context;
    }

    /**
     * Runs on a worker thread, so the result reaches the listener only through onPostExecute or
     * onCancelled.
     */
    @Override
    protected Result doInBackground(Void... p_params) {
        return Web.userDoLogout(m_context);
    }

    /**
     * Runs on the UI thread. With a null listener the result is dropped.
     */
    @Override
    protected void onPostExecute(Result result) {
        if (m_resultListener != null) {
            m_resultListener.onApiCallUserLogoutPostExecute(result);
        }
    }

    /**
     * After cancel(), AsyncTask calls this instead of onPostExecute, so the listener still gets
     * exactly one callback, CANCELLED, whatever doInBackground returned.
     */
    @Override
    protected void onCancelled() {
        if (m_resultListener != null) {
            m_resultListener.onApiCallUserLogoutPostExecute(Result.CANCELLED);
        }
    }

}
