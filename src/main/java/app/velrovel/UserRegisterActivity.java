package app.velrovel;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.os.AsyncTask;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v7.app.ActionBarActivity;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;

import app.velrovel.ApiCall.ApiCallUserLogin;

import com.github.johnpersano.supertoasts.SuperCardToast;
import com.github.johnpersano.supertoasts.SuperToast;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.client.HttpClient;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Registration screen. The first button checks the form locally, asks the server whether the email
 * is free, then posts the registration. After a success, the second button saves the user in
 * preferences and logs in.
 */
public class UserRegisterActivity extends ActionBarActivity{

    // declare items
    EditText lastname, firstname, email, password, password2;
    /**
     * Copies of the form texts, taken on each validate click. The confirm handler reuses these
     * copies, not what the fields hold at that moment.
     */
    String s_lastname, s_firstname, s_email, s_password, s_password2;
    Button validate,confirm;
    private String result_email;
    /**
     * Set only from the "user_id" of a successful registration reply; it stays 0 until then.
     */
    private int userId;
    String url_reg; String url ;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_register);

        // Both endpoints are built once, from the configured base URL, when the activity is
        // created.
        url = UtilitiesFunctions.getUrlBase(getApplicationContext())+Config.END_URL_EMAIL_EXIST;
        url_reg = UtilitiesFunctions.getUrlBase(getApplicationContext())+Config.END_URL_REGISTER;

        // get items from the form
        lastname = (EditText) findViewById(R.id.register_lastname);
        firstname = (EditText) findViewById(R.id.register_firstname);
        email = (EditText) findViewById(R.id.register_email);
        password = (EditText) findViewById(R.id.register_password);
        password2 = (EditText) findViewById(R.id.register_password2);
        validate = (Button) findViewById(R.id.register_ok);
        confirm = (Button)findViewById(R.id.reg_confirm);

        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        // event when validating the registration form
        validate.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // get texts from the form
                s_lastname = lastname.getText().toString();
                s_firstname = firstname.getText().toString();
                s_email = email.getText().toString();
                s_password = password.getText().toString();
                s_password2 = password2.getText().toString();

                // The arguments go in the order url, firstname, lastname, email, password.
                // Registering reads them by index, so the two places must change together.
                if (IsValidForm()) {
                    // send the registration request
                    new Registering().execute(url_reg, s_firstname, s_lastname, s_email, s_password);
                }
            }
        });


        // once registered : store the user data, log in then go back to the homepage
        confirm.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // The user data is written before the login request starts, so it is stored
                // whatever the login outcome.
                SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(UserRegisterActivity.this.getApplicationContext());
                prefs.edit().putInt("userID", userId).apply();
                prefs.edit().putString("email", s_email).apply();
                prefs.edit().putString("lastname", s_lastname).apply();
                prefs.edit().putString("firstname", s_firstname).apply();
                prefs.edit().putString("loggedName", s_lastname + " " + s_firstname).apply();

                ApiCallUserLogin.ResultListener resultListener = new ApiCallUserLogin.ResultListener()
                {
                    /**
                     * This will be executed in the UI thread so no need to make changes to the UI thread from here
                     * @param result
                     */
                    @Override
                    public void onApiCallUserLoginPostExecute(ApiCallUserLogin.Result result)
                    {
                        // Every login result, failures included, ends this screen with RESULT_OK.
                        Intent returnIntent = new Intent();
                        setResult(Activity.RESULT_OK,returnIntent);
                        finish();
                    }
                };

                new ApiCallUserLogin(s_email, s_password, resultListener, getApplicationContext()).execute();

                // MainActivity is started at once, without waiting for the login result.
                Intent intent = new Intent(UserRegisterActivity.this, MainActivity.class);
                startActivity(intent);



            }
        });


    }

    /**
     * POST variables for registering
     * from the EditText items
     */
    public class Registering extends AsyncTask<String, Void, String> {
        @Override
        protected String doInBackground(String... params) {
            // Stays null when any exception occurs. TryToRegister shows that as a network error.
            String res = null;
            HttpClient httpclient = new DefaultHttpClient();
            try {
                HttpPost request = new HttpPost(params[0]);

                List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>(5);

                nameValuePairs.add(new BasicNameValuePair("firstname", params[1]));
                nameValuePairs.add(new BasicNameValuePair("lastname", params[2]));
                nameValuePairs.add(new BasicNameValuePair("email", params[3]));
                nameValuePairs.add(new BasicNameValuePair("password", params[4]));


                request.setEntity(new UrlEncodedFormEntity(nameValuePairs));

                HttpResponse response = httpclient.execute(request);
                BufferedReader in = new BufferedReader(new InputStreamReader(
                        response.getEntity().getContent()));
                // Only the first line of the body is kept, so the JSON reply must fit on one line.
                res = in.readLine();
                in.close();
            } catch (Exception e) {
                Log.e("log_tag", "Error in http connection " + e.toString());
            } finally {
                httpclient.getConnectionManager().shutdown();
            }
            return res;
        }

        @Override
        protected void onPostExecute(String res) {
            super.onPostExecute(res);
            TryToRegister(res);
        }
    }

    /**
     * JSON return for registering
     * @param result_reg
     */
    public void TryToRegister(String result_reg){
        // null means the request failed. A reply without "user_id" counts as a refused
        // registration.
        if (result_reg != null) {
            try {
                JSONObject jId = new JSONObject(result_reg);
                if (jId.has("user_id")) { // if the user_id doesn't exists, error
                    userId = jId.getInt("user_id");
                    SuperToast superToast = new SuperToast(getApplicationContext());
                    superToast.setDuration(SuperToast.Duration.MEDIUM);
                    superToast.setText(getString(R.string.reg_ok));
                    superToast.setBackground(SuperToast.Background.GREEN);
                    superToast.setIcon(R.drawable.success, SuperToast.IconPosition.RIGHT);
                    superToast.show();
                    validate.setVisibility(View.GONE);
                    // Only this path shows the confirm button, and by then userId holds the
                    // server's id.
                    confirm.setVisibility(View.VISIBLE);

                }else{
                    DisplayError(getString(R.string.reg_error));
                }
            } catch (JSONException e) {
                // An unparseable reply is logged and shown as a refused registration.
                e.printStackTrace();
                DisplayError(getString(R.string.reg_error));
            }
        }else{
            DisplayError(getString(R.string.reg_error_network));
        }
    }

    /**
     * Verifies if the form is valid
     * @return boolean (true/false)
     */
    public boolean IsValidForm(){
        // The checks run cheapest first. The server email lookup comes last, so it happens only
        // when every local check has passed.
        if(UtilitiesFunctions.isConnected(getApplicationContext()) == false){
            // internet connection error
            DisplayError(getString(R.string.reg_no_connection));
            return false;
        }else{
            if(AllFilled(s_lastname, s_firstname, s_email, s_password, s_password2) == false){
                // if one field is left empty
                DisplayError(getString(R.string.reg_one_field_empty));
                return false;
            }else{
                // The length is taken from the EditText text, so a 65-character name passes and 66
                // fails.
                if (lastname.length() <= 65 && firstname.length() <= 65){
                    if(SamePassword(s_password, s_password2) == false) {
                        // if two passwords are different
                        DisplayError(getString(R.string.reg_not_same_pwd));
                        return false;
                    } else{
                        if(UtilitiesFunctions.isEmailValid(s_email) == false) {
                            // email not valid
                            DisplayError(getString(R.string.reg_email_not_valid));
                            return false;
                        }else{
                            if(EmailAvailable(url, s_email) == false){
                                // email available check; a network error is already shown
                                if (result_email != null) DisplayError(getString(R.string.reg_email_not_free));
                                return false;
                            }
                        }
                    }
                }else{
                    // names too long
                    DisplayError(getString(R.string.reg_too_long));
                    return false;
                }
            }
        }
        //if everything's ok, return true
        return true;
    }

    /**
     * Display an error message in a CardToast
     * @param s
     */
    public void DisplayError(String s)
    {
        // Errors stay 3500 ms and can be swiped away; the success toast stays 2750 ms.
        SuperCardToast superCardToast = new SuperCardToast(this);
        superCardToast.setText(s);
        superCardToast.setDuration(SuperToast.Duration.LONG);
        superCardToast.setBackground(SuperToast.Background.RED);
        superCardToast.setTextColor(Color.WHITE);
        superCardToast.setSwipeToDismiss(true);
        superCardToast.setAnimations(SuperToast.Animations.FLYIN);
        superCardToast.show();

    }

    /**
     * Return if every data from the form is non-empty
     * @param s_lastname
     * @param s_firstname
     * @param s_email
     * @param s_password
     * @param s_password2
     * @return true (if all fields are non-empty), false (if at least one field is left empty)
     */
    public boolean AllFilled(String s_lastname, String s_firstname, String s_email, String s_password, String s_password2){
        // Returns true only when all five strings are non-empty; whitespace counts as content.
        if(s_lastname.equals("") == false && s_firstname.equals("") == false && s_email.equals("") == false && s_password.equals("") == false &&  s_password2.equals("") == false){
            return true;
        }else{
            return false;
        }
    }

    /**
     * Return if two passwords are equal
     * @param s_pwd
     * @param s_pwd2
     * @return true, if yes
     * @return false, if no
     */
    public boolean SamePassword(String s_pwd, String s_pwd2){
        // Exact, case-sensitive comparison.
        if(s_pwd.equals(s_pwd2)){
            return true;
        }else{
            return false;
        }
    }

    /**
     * Class that checks if an email address is free or not
     */
    public class VerifyEmail extends AsyncTask<String, Void, String> {
        @Override
        protected String doInBackground(String... params) {
            String res = null;
            HttpClient httpclient = new DefaultHttpClient();
            try {
                HttpPost request = new HttpPost(params[0]);

                List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>(3);
                nameValuePairs.add(new BasicNameValuePair("email", params[1]));
                request.setEntity(new UrlEncodedFormEntity(nameValuePairs));

                HttpResponse response = httpclient.execute(request);
                BufferedReader in = new BufferedReader(new InputStreamReader(
                        response.getEntity().getContent()));
                // Only the first line of the reply is parsed.
                res = in.readLine();
                in.close();
            } catch (Exception e) {
                Log.e("log_tag", "Error in http connection " + e.toString());
            } finally {
                httpclient.getConnectionManager().shutdown();
            }
            return res;
        }

    }

    /**
     * Return if the email address is available
     * @param url
     * @param emailCheck
     * @return true if it's available
     * @return false if it's not available, or if the server could not be asked
     */
    public boolean EmailAvailable(String url, String emailCheck)
    {
        // Waits for VerifyEmail at most 4 s, under the 5 s after which the system reports the
        // screen as not responding. On interruption, failure or timeout result_email is null.
        result_email = null;
        try {
            result_email = new VerifyEmail().execute(url, emailCheck).get(4, TimeUnit.SECONDS);
        } catch (InterruptedException e) {
            e.printStackTrace();
        } catch (ExecutionException e) {
            e.printStackTrace();
        } catch (TimeoutException e) {
            e.printStackTrace();
        }
        // Only "exists" equal to 1 marks the address as taken. A missing key, any other value, or
        // unparseable JSON counts as available.
        if (result_email != null) {
            try {
                JSONObject jObj = new JSONObject(result_email);
                // if the email address is available: exists = 0 else exists = 1

                if (jObj.has("exists")){
                    if(jObj.getInt("exists") == 1){
                        return false;
                    }
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }else{
            // no network !
            DisplayError("erreur réseau");
            return false;
        }
        // if everything's fine, return true
        return true;
    }
}
