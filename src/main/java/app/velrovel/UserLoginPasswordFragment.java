/*
 * Logs in with the typed email and password through ApiCallUserLogin. resultListener is static so
 * that the Facebook fragment can reuse it with its own button and message view. It takes the
 * fragment so that, when the answer comes back, it can check that the screen is still there. The
 * second button opens the registration screen on top of this one.
 */
package app.velrovel;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import app.velrovel.ApiCall.ApiCallUserLogin;

/**
 * Login with email and password (placed in UserLoginManagerActivity). Once logged in, the activity
 * ends with Config.REQUEST_OK; any other result is written under the form. The second button
 * opens the registration.
 */
public class UserLoginPasswordFragment extends Fragment {

	private EditText m_email;
	private EditText m_password;
	private Button m_loginButton;
	private TextView m_message;

	/**
	 * What both logins (this one and the Facebook one) do with their result: LOGGED_IN ends the
	 * activity with Config.REQUEST_OK; any other result is written in message and the button is
	 * offered again.
	 */
	static ApiCallUserLogin.ResultListener resultListener(final Fragment fragment, final Button button, final TextView message) {
		return new ApiCallUserLogin.ResultListener() {
			@Override
			public void onApiCallUserLoginPostExecute(ApiCallUserLogin.Result result) {
				Activity activity = fragment.getActivity();
				// The call can finish after the user has left; with no attached fragment, nothing
				// is touched.
				if (activity == null || !fragment.isAdded()) return;
				if (result == ApiCallUserLogin.Result.LOGGED_IN) {
					activity.setResult(Config.REQUEST_OK);
					activity.finish();
				} else {
					button.setEnabled(true);
					message.setText(messageFor(result));
				}
			}
		};
	}

	/**
	 * Maps a failed result to the text shown under the form; any result not listed falls back to
	 * action_cancelled.
	 */
	private static int messageFor(ApiCallUserLogin.Result result) {
		switch (result) {
		case WRONG_EMAIL:
			return R.string.login_wrong_email;
		case WRONG_PASSWORD:
			return R.string.login_wrong_password;
		case EMPTY_PARAMETER:
			return R.string.login_empty_parameter;
		case NO_INTERNET:
			return R.string.no_internet;
		default:
			return R.string.action_cancelled;
		}
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.fragment_login_password, container, false);
		m_email = (EditText) view.findViewById(R.id.login_email);
		m_password = (EditText) view.findViewById(R.id.login_password);
		m_loginButton = (Button) view.findViewById(R.id.login_password_button);
		m_message = (TextView) view.findViewById(R.id.login_password_message);

		m_loginButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				login();
			}
		});

		view.findViewById(R.id.login_register_button).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// The registration opens as a new activity, and this login screen stays underneath
				// it.
				startActivity(new Intent(getActivity(), UserRegisterActivity.class));
			}
		});
		return view;
	}

	private void login() {
		// Both fields are sent as typed, even when empty; the server's empty_parameter answer then
		// becomes the login_empty_parameter message.
		m_loginButton.setEnabled(false);
		m_message.setText(R.string.login_in_progress);

		new ApiCallUserLogin(m_email.getText().toString(), m_password.getText().toString(),
				resultListener(this, m_loginButton, m_message), getActivity()).execute();
	}
}
