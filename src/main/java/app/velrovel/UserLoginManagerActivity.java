/*
 * Shows the login forms or signs the user out, depending on what the server reports. onCreate
 * starts MyNetworkService, which onDestroy stops, then runs ApiCallUserLoggedIn and handles its
 * result on the UI thread. When the user is not logged in, the password and Facebook fragments are
 * added once and afterwards fetched from the fragment manager by tag. When the user is logged in,
 * ApiCallUserLogout runs at once and the screen finishes once the logout is confirmed. The other
 * results only change the action bar title.
 */
package app.velrovel;

import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v7.app.ActionBar;
import android.support.v7.app.ActionBarActivity;

import app.velrovel.ApiCall.ApiCallUserLoggedIn;
import app.velrovel.ApiCall.ApiCallUserLogout;

public class UserLoginManagerActivity extends ActionBarActivity {

    private UserLoginPasswordFragment userLoginPasswordFragment;
    private UserLoginFacebookFragment userLoginFacebookFragment;

	private Intent mMyNetworkServiceIntent;
    
    @Override
    protected void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

		//init Network Service
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
		mMyNetworkServiceIntent = new Intent(UserLoginManagerActivity.this, MyNetworkService.class);
		mMyNetworkServiceIntent.putExtra("settings_tracking",  prefs.getString("settings_tracking","off"));
		startService(mMyNetworkServiceIntent);
		
		setContentView(R.layout.activity_login);
				
		// Get the user logged in status from the server with a ApiCall
		ApiCallUserLoggedIn.ResultListener resultListener = new ApiCallUserLoggedIn.ResultListener() {
			@Override public void onApiCallUserLoggedInPostExecute(final ApiCallUserLoggedIn.Result result) {
				runOnUiThread(new Runnable() { @Override public void run() {
					// This code is executed on GUI thread
					// We can now do GUI calls
					// A screen destroyed on rotation leaves this to the new screen's own call.
					if (getSupportFragmentManager().isDestroyed()) return;
					
					// Update the ActionBar title
					ActionBar actionBar = getSupportActionBar();
					actionBar.setDisplayHomeAsUpEnabled(true);

					if (result == ApiCallUserLoggedIn.Result.NOT_LOGGED_IN) {
						actionBar.setTitle(R.string.action_sign_in_short);
						
						// Only TAG_PASSWORD is looked up to choose between adding and reusing.
						// Both fragments are added together under their tags, and the fields are
						// then refilled from the manager's instances.
						if (getSupportFragmentManager().findFragmentByTag("TAG_PASSWORD") == null) {
							// Create fragments and place them in the layout, even once the screen
							// has been left
							userLoginPasswordFragment = new UserLoginPasswordFragment();
							userLoginFacebookFragment = new UserLoginFacebookFragment();
					        
							getSupportFragmentManager().beginTransaction()
								.add(R.id.all_login_form, userLoginFacebookFragment, "TAG_FACEBOOK")
								.add(R.id.all_login_form, userLoginPasswordFragment, "TAG_PASSWORD")
								.commitAllowingStateLoss();
						} else {
							// Get fragments from the FragmentManager using their tag
							userLoginFacebookFragment = (UserLoginFacebookFragment) getSupportFragmentManager().findFragmentByTag("TAG_FACEBOOK");
							userLoginPasswordFragment = (UserLoginPasswordFragment) getSupportFragmentManager().findFragmentByTag("TAG_PASSWORD");
						}
					} else if (result == ApiCallUserLoggedIn.Result.LOGGED_IN) {
						// Opening this screen while logged in signs the user out straight away,
						// with no prompt.
						actionBar.setTitle(R.string.action_sign_out_short);
						
						ApiCallUserLogout.ResultListener resultListener = new ApiCallUserLogout.ResultListener() {
							@Override public void onApiCallUserLogoutPostExecute(final ApiCallUserLogout.Result result) {
								runOnUiThread(new Runnable() { @Override public void run() {
									// This code is executed on GUI thread
									// We can now do GUI calls
									
									if (result == ApiCallUserLogout.Result.NOT_LOGGED_IN) {
										// Only a NOT_LOGGED_IN logout result closes the screen and
										// resets croutonShowed to 0; any other result leaves it
										// open with the sign-out title.
										finish();
										MainActivity.croutonShowed = 0;
									}
								} }); // End of runOnUiThread
							} // End of onApiCallUserLogoutPostExecute
						};
						new ApiCallUserLogout(resultListener, UserLoginManagerActivity.this).execute();
					} else if (result == ApiCallUserLoggedIn.Result.NO_INTERNET) {
						actionBar.setTitle(R.string.action_no_internet);
					} else if (result == ApiCallUserLoggedIn.Result.CANCELLED) {
						actionBar.setTitle(R.string.action_cancelled);
					}
				} }); // End of runOnUiThread
			} // End of onApiCallUserLoggedInPostExecute
		};
		// The call runs asynchronously through execute; the listener above receives the result and
		// moves to the UI thread itself.
		new ApiCallUserLoggedIn(resultListener, this).execute();
    }

	@Override
	protected void onDestroy() {
	  	super.onDestroy();
	  	stopService(mMyNetworkServiceIntent);
	}
    
  	@Override
    public void onBackPressed() {
      super.onBackPressed();
      finish();
    }
    
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
	  // Only forwards to the superclass, which passes activity results on to the fragments hosted
	  // here.
	  super.onActivityResult(requestCode, resultCode, data);
	}
}
