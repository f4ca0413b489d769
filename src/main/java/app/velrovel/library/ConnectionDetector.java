/*
 * Keeps a Context so that callers can ask UtilitiesFunctions.isConnected whether an active network
 * is connected, without passing the Context each time.
 */
package app.velrovel.library;

import android.content.Context;

import app.velrovel.UtilitiesFunctions;

/**
 * Tells whether the device has a connected network.
 */
public class ConnectionDetector {

	private Context m_context;

	public ConnectionDetector(Context context) {
		m_context = context;
	}

	public boolean isConnectingToInternet() {
		return UtilitiesFunctions.isConnected(m_context);
	}
}
