/*
 * Stand-in for the Play services (API 6 and before) interface
 * com.google.android.gms.common.GooglePlayServicesClient (not served by any registry): only the
 * callback interfaces the app implements.
 */
package com.google.android.gms.common;

import android.os.Bundle;

public interface GooglePlayServicesClient {
	interface ConnectionCallbacks {
		void onConnected(Bundle connectionHint);

		void onDisconnected();
	}

	interface OnConnectionFailedListener {
		void onConnectionFailed(ConnectionResult result);
	}
}
