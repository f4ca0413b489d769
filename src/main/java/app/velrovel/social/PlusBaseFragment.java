package app.velrovel.social;

import android.app.Activity;
import android.content.Intent;
import android.content.IntentSender;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.util.Log;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesClient;
import com.google.android.gms.plus.PlusClient;

/**
 * Simple base class you can use to help manage a connection to a PlusClient.
 */
public abstract class PlusBaseFragment extends DialogFragment implements
		GooglePlayServicesClient.ConnectionCallbacks, GooglePlayServicesClient.OnConnectionFailedListener {
	
	private static final String TAG = PlusBaseFragment.class
			.getSimpleName();
	/**
	 * Request code that tags the resolution activity, so onActivityResult only acts on results
	 * started by startResolution.
	 */
	private static final int OUR_REQUEST_CODE = 49404;

	public PlusClient mPlusClient;
	public ConnectionResult mConnectionResult;

	public boolean mPlusClientIsConnecting = false;
	/**
	 * When true, the next resolvable connection failure starts its resolution at once.
	 * startResolution clears it, and signIn or a RESULT_OK sets it again.
	 */
	public boolean mAutoResolveOnFail;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The client is built once per fragment instance, with this fragment as both connection
		// and failure listener. onStart connects it and onStop disconnects it.
		mPlusClient = new PlusClient.Builder(getActivity(), this, this)
				.setScopes("https://www.googleapis.com/auth/plus.login", "profile",
						"https://www.googleapis.com/auth/userinfo.email")
				.build();
	}

	/** Initiates a user-triggered sign in flow. */
	public void signIn() {
		if (!mPlusClient.isConnected()) {
			setProgressBarVisible(true);
			// A user-triggered sign-in turns on auto-resolution, so a later failure with a
			// resolution is resolved rather than only stored.
			mAutoResolveOnFail = true;

			// A failure result that is already held is resolved now. Otherwise connect, and let
			// onConnectionFailed supply one.
			if (mConnectionResult != null) {
				startResolution();
			} else {
				Log.e("","CONNECT SIGNIN");
				initiatePlusClientConnect();
			}
		}
		updateConnectButtonState();
	}

	/** Initiates a new sign in flow for this Google Plus client. */
	public void initiatePlusClientConnect() {
		Log.e("","CONNECT CHECK"+mPlusClient.isConnecting());
		// Skips connect() while a connection is pending or established, so the repeated calls from
		// onStart, signIn and onActivityResult do nothing extra.
		if (!mPlusClient.isConnected() && !mPlusClient.isConnecting()) {
			Log.e("","CONNECT");
			mPlusClient.connect();
		}
	}

	/** Terminate the currently connected session. */
	private void initiatePlusClientDisconnect() {
		if (mPlusClient.isConnected()) {
			mPlusClient.disconnect();
		}
	}

	/** Clears the default account and disconnects the client. */
	public void signOut() {
		if (mPlusClient.isConnected()) {
			// The account is cleared while the client is still connected, before the disconnect.
			mPlusClient.clearDefaultAccount();
			initiatePlusClientDisconnect();
			Log.v(TAG, "Sign out successful!");
		}
		updateConnectButtonState();
	}

	public void revokeAccess() {
		if (mPlusClient.isConnected()) {
			mPlusClient.clearDefaultAccount();
			// The button state and the subclass hook run only in the revoke callback, not right
			// away.
			mPlusClient
					.revokeAccessAndDisconnect(new PlusClient.OnAccessRevokedListener() {
						@Override
						public void onAccessRevoked(ConnectionResult status) {
							updateConnectButtonState();
							PlusBaseFragment.this.onPlusClientRevokeAccess();
						}
					});
		}
	}
	
	/**
	 * Connecting on start and disconnecting on stop ties the session to the time the fragment is
	 * started.
	 */
	public void onStart()
	{
		super.onStart();
		Log.e("","CONNECT ONSTART");
		initiatePlusClientConnect();
	}
	public void onStop()
	{
		super.onStop();
		initiatePlusClientDisconnect();
		
	}

	/*
	 * Helper methods to toggle/update the UI when a user connects or disconnects
	 * from the Google+ platform.
	 */

	protected abstract void updateConnectButtonState();

	protected abstract void onPlusClientSignOut();

	protected abstract void onPlusClientBlockingUI(boolean show);

	protected abstract void onPlusClientRevokeAccess();

	protected abstract void onPlusClientSignIn();

	public boolean isPlusClientConnecting() {
		return mPlusClientIsConnecting;
	}

	/**
	 * The flag read by isPlusClientConnecting and the subclass blocking UI always change together
	 * through this method.
	 */
	public void setProgressBarVisible(boolean flag) {
		mPlusClientIsConnecting = flag;
		onPlusClientBlockingUI(flag);
	}

	/*
	 * A helper method to resolve the current ConnectionResult error.
	 */
	public void startResolution() {
		try {
			// Don't start another resolution now until we have a result from
			// the activity we're about to start.
			mAutoResolveOnFail = false;

			// If we can resolve the error, then call start resolution and pass
			// it an integer tag we can use to track. This means that when we
			// get the onActivityResult callback we'll know its from being
			// started here.
			mConnectionResult.startResolutionForResult(getActivity(),
					OUR_REQUEST_CODE);
		} catch (IntentSender.SendIntentException e) {
			// Any problems, just try to connect() again so we get a new
			// ConnectionResult.
			mConnectionResult = null;
			Log.e("","STARTRESOLUTION");
			initiatePlusClientConnect();
		}
	}

	/*
	 * We can override this function easily in subclasses if we want custom
	 * behavior.
	 */
	public PlusClient getPlusClient() {
		return this.mPlusClient;
	}

	@Override
	public void onActivityResult(int requestCode, int responseCode,
			Intent intent) {
		updateConnectButtonState();

		// Only results for OUR_REQUEST_CODE are handled; any other result only refreshes the
		// button state.
		if (requestCode == OUR_REQUEST_CODE
				&& responseCode == Activity.RESULT_OK) {
			mAutoResolveOnFail = true;
			// If we have a successful result, we will want to be able to resolve
			// any further errors, so turn on resolution with our flag.
			Log.e("","CONNECT ONACTIVITYRESULT");
			initiatePlusClientConnect();
		} else if (requestCode == OUR_REQUEST_CODE
				&& responseCode != Activity.RESULT_OK) {
			// If we've got an error we can't resolve, we're no longer in the
			// midst of signing in, so we can stop the progress spinner.
			setProgressBarVisible(false);
		}
	}

	@Override
	public void onConnected(Bundle connectionHint) {
		setProgressBarVisible(false);
		onPlusClientSignIn();
		updateConnectButtonState();
	}

	@Override
	public void onDisconnected() {
		updateConnectButtonState();
		onPlusClientSignOut();
	}

	@Override
	public void onConnectionFailed(ConnectionResult result) {
		updateConnectButtonState();
		// A failure without a resolution ends the sign-in, and mConnectionResult keeps the
		// earlier resolvable result, if any.
		if (result.hasResolution()) {
			mConnectionResult = result;
			if (mAutoResolveOnFail) {
				// This is a local helper function that starts the resolution of
				// the problem, which may be showing the user an account chooser
				// or similar.
				startResolution();
			}
		} else {
			setProgressBarVisible(false);
		}
	}
}
