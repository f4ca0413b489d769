/*
 * Stand-in for the Play services (API 6 and before) class com.google.android.gms.plus.PlusClient
 * (not served by any registry): a sign-in client reduced to its connection state. connect() is
 * done at once and calls onConnected; no account is ever signed in, so there are no scopes to
 * grant and no failure to report.
 */
package com.google.android.gms.plus;

import android.content.Context;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesClient;

public class PlusClient {
	public interface OnAccessRevokedListener {
		void onAccessRevoked(ConnectionResult status);
	}

	public static class Builder {
		private final GooglePlayServicesClient.ConnectionCallbacks mCallbacks;

		public Builder(Context context, GooglePlayServicesClient.ConnectionCallbacks callbacks,
				GooglePlayServicesClient.OnConnectionFailedListener failedListener) {
			mCallbacks = callbacks;
		}

		/** No account is signed in, so no scope is asked for. */
		public Builder setScopes(String... scopes) {
			return this;
		}

		public PlusClient build() {
			return new PlusClient(mCallbacks);
		}
	}

	private final GooglePlayServicesClient.ConnectionCallbacks mCallbacks;
	private boolean mConnected;

	private PlusClient(GooglePlayServicesClient.ConnectionCallbacks callbacks) {
		mCallbacks = callbacks;
	}

	public void connect() {
		mConnected = true;
		mCallbacks.onConnected(null);
	}

	public void disconnect() {
		mConnected = false;
	}

	public boolean isConnected() {
		return mConnected;
	}

	/** connect() completes at once, so the client is never half-way. */
	public boolean isConnecting() {
		return false;
	}

	/** No account is kept, so there is none to forget. */
	public void clearDefaultAccount() {
	}

	public void revokeAccessAndDisconnect(OnAccessRevokedListener listener) {
		disconnect();
		listener.onAccessRevoked(new ConnectionResult(ConnectionResult.SUCCESS, null));
	}
}
