/*
 * Logs the user in through Facebook: the button starts FacebookSignIn, and ApiCallUserLoginFb then
 * sends the id and token it gives to the server. The result goes to the listener shared with the
 * password login, which either ends the activity or re-enables the button with a message.
 */
package app.velrovel;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import app.velrovel.ApiCall.ApiCallUserLoginFb;

import com.facebook.FacebookSignIn;

/**
 * Login through Facebook (placed in UserLoginManagerActivity): the Facebook sign-in gives the
 * user's id and token, which the server takes in user/login_fb. Once logged in, the activity ends
 * with Config.REQUEST_OK; any other result is written under the button.
 */
public class UserLoginFacebookFragment extends Fragment {

	private Button m_loginButton;
	private TextView m_message;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.fragment_login_facebook, container, false);
		m_loginButton = (Button) view.findViewById(R.id.login_facebook_button);
		m_message = (TextView) view.findViewById(R.id.login_facebook_message);

		m_loginButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				signIn();
			}
		});
		return view;
	}

	private void signIn() {
		// The button stays disabled until the sign-in is cancelled or the server's result is
		// handled, so a second tap can't start a second sign-in.
		m_loginButton.setEnabled(false);
		new FacebookSignIn(getActivity()).signIn(new FacebookSignIn.Callback() {
			@Override
			public void onSignedIn(String uid, String token) {
				// The callback can arrive after the fragment has left its activity, when its views
				// and getActivity() would be stale.
				if (!isAdded()) return;
				login(uid, token);
			}

			@Override
			public void onCancel() {
				if (!isAdded()) return;
				m_loginButton.setEnabled(true);
				m_message.setText(R.string.action_cancelled);
			}
		});
	}

	private void login(String uid, String token) {
		// The button stays disabled here; only the shared result listener turns it back on after a
		// failure.
		m_message.setText(R.string.login_in_progress);

		new ApiCallUserLoginFb(uid, token, UserLoginPasswordFragment.resultListener(this, m_loginButton, m_message), getActivity()).execute();
	}
}
