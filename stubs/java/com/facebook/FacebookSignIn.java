/*
 * Stand-in for the Facebook sign-in service (its SDK and login flow are not served here).
 * Asked to sign in, it asks the user for their Facebook user id in a dialog (filled in with the
 * last id given, kept in the default preference "facebook_uid") and hands back that id with a
 * fresh access token (a random UUID, new at each sign-in). No network: the app's server is the one
 * that takes the pair (user/login_fb).
 */
package com.facebook;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.preference.PreferenceManager;
import android.text.InputType;
import android.widget.EditText;

import java.util.UUID;

public class FacebookSignIn {

	public static final String PREF_UID = "facebook_uid";

	/**
	 * Told the outcome of a sign-in.
	 */
	public interface Callback {
		void onSignedIn(String uid, String token);

		void onCancel();
	}

	private final Activity m_activity;

	public FacebookSignIn(Activity activity) {
		m_activity = activity;
	}

	public void signIn(final Callback callback) {
		final EditText uidField = new EditText(m_activity);
		uidField.setInputType(InputType.TYPE_CLASS_NUMBER);
		uidField.setHint("Identifiant Facebook");
		uidField.setText(PreferenceManager.getDefaultSharedPreferences(m_activity).getString(PREF_UID, ""));

		new AlertDialog.Builder(m_activity)
				.setTitle("Facebook")
				.setMessage("Connectez-vous avec votre compte Facebook")
				.setView(uidField)
				.setPositiveButton("Se connecter", new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						String uid = uidField.getText().toString().trim();
						PreferenceManager.getDefaultSharedPreferences(m_activity).edit().putString(PREF_UID, uid).apply();
						if (uid.equals("")) {
							callback.onCancel();
						} else {
							callback.onSignedIn(uid, UUID.randomUUID().toString());
						}
					}
				})
				.setNegativeButton("Annuler", new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						callback.onCancel();
					}
				})
				.setOnCancelListener(new DialogInterface.OnCancelListener() {
					@Override
					public void onCancel(DialogInterface dialog) {
						callback.onCancel();
					}
				})
				.show();
	}
}
