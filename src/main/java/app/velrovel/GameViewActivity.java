/*
 * Shows one game fetched through ApiCallGameView and turns the start button into a connect, buy or
 * play action depending on the response. MyNetworkService runs for the activity's lifetime.
 * Connecting goes through a login screen whose success triggers a new fetch. Buying loads a
 * purchase page into a WebView by POST, and that page can call back through the "Android" bridge.
 * Both bridge methods act only while the WebView's current host (mPageHost, set by
 * MyWebViewClient) matches the API host recorded on the buy click. A reported purchase fetches the
 * game again and rebuilds the screen.
 */
package app.velrovel;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.support.v7.app.ActionBarActivity;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.webkit.JavascriptInterface;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.Toast;

import app.velrovel.APIResponse.ApiResponseGameView;
import app.velrovel.ApiCall.ApiCallGameView;
import app.velrovel.adapter.ProductAdapter;
import app.velrovel.sqlite.DatabaseHandler;
import app.velrovel.sqlite.TableCookie;

import java.util.Locale;

import org.apache.http.util.EncodingUtils;

public class GameViewActivity extends ActionBarActivity  {

    private int m_gameId;
    /**
     * Set only in the play branch of the result listener. startGame reads its label to decide
     * whether a game may start.
     */
    public static Button buttonGameStart;
    private Intent mMyNetworkServiceIntent;
    private volatile String mApiHost;
    private volatile String mPageHost;

    /**
     * Each field is read once into a local, so the null checks and the comparison see the same
     * values. Hosts match case-insensitively, and the method returns false until both are known.
     */
    private boolean isPageOnApiHost() {
        String pageHost = mPageHost;
        String apiHost = mApiHost;
        return pageHost != null && apiHost != null && pageHost.equalsIgnoreCase(apiHost);
    }
    
	/**
	 * Without a game_id the screen finishes at once, before any request.
	 */
	protected void onCreate(Bundle savedInstanceState){
		super.onCreate(savedInstanceState);

        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());


        mMyNetworkServiceIntent = new Intent(GameViewActivity.this,
                MyNetworkService.class);
        mMyNetworkServiceIntent.putExtra("settings_tracking", prefs.getString("settings_tracking","off"));
        // Started before the game_id check, so an early finish still reaches onDestroy, which
        // stops it.
        startService(mMyNetworkServiceIntent);

		m_gameId = getIntent().getIntExtra("game_id", 0);
        if (m_gameId == 0) {
            finish();
            return;
        }
        
        // Show the Up button in the action bar.
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
		
		ApiCallGameView.ResultListener resultListener = new MyResultListener();
		(new ApiCallGameView(m_gameId, resultListener, this)).execute();
	}

    @Override
    public void onDestroy()
    {
        super.onDestroy();
        // The intent is set in every onCreate, including the early-finish path, so this stops the
        // service started there.
        if (mMyNetworkServiceIntent!=null)
            stopService(mMyNetworkServiceIntent);
    }

    //ActivityResult de la connexion de l'utilisateur
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // The login started from the connect button reloads the view once it succeeds, so the
        // purchase state reflects the logged-in user.
        if(requestCode == Config.LOGIN_REQUEST) {
            // Only a successful login started from the connect button triggers a reload. Any other
            // result leaves the connect button in place.
            if(resultCode == Config.REQUEST_OK) {
                //recharger la vue
        		ApiCallGameView.ResultListener resultListener = new MyResultListener();
        		(new ApiCallGameView(m_gameId, resultListener, this)).execute();
            }
        }
    }

    private void startGame() {
        if(m_gameId!=0) {
            // Guards on the visible label. For example, while it still reads the connect or buy
            // text, a toast is shown and no game starts.
            if (!buttonGameStart.getText().toString().equals(getString(R.string.game_view_play))) {
                Toast.makeText(getApplicationContext(), getString(R.string.game_view_not_ready), Toast.LENGTH_SHORT).show();

            } else {
                Intent i = new Intent(this, GamePlayActivity.class);
                i.putExtra("id", m_gameId);
                startActivity(i);
            }
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.menu_settings, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            // Finishes the screen, then still falls through to the superclass call.
            case android.R.id.home:
                finish();

                break;
            case R.id.settings:
                Intent myIntent = new Intent(GameViewActivity.this, SettingsActivity.class);
                myIntent.putExtra("caller", "GameViewActivity");
                startActivity(myIntent);
                break;
            case R.id.requirements:
                Intent i = new Intent(this,RequirementsActivity.class);
                startActivity(i);
                break;
        }
        return super.onOptionsItemSelected(item);
    }


    //affiche le parcours une fois la requête à l'API terminée
	private class MyResultListener implements ApiCallGameView.ResultListener
	{
		 /**
		  * Handles three outcomes: a null result shows a dialog whose button finishes the screen,
		  * a result without a game only shows a toast, and anything else builds the full view.
		  */
		 public void onPostExecute(final ApiResponseGameView result) 
		 {		 
			//vérifier que l'objet n'est pas null
			if (result == null ) {
				
				AlertDialog.Builder mBuilder = new AlertDialog.Builder(GameViewActivity.this,AlertDialog.THEME_HOLO_LIGHT);
				
				mBuilder.setMessage(getString(R.string.game_view_not_dl));
				
				mBuilder.setPositiveButton( "ok", new DialogInterface.OnClickListener() {
				    public void onClick(DialogInterface dialog, int which) {
				         finish();
				    }
				});
				
				AlertDialog dialog = mBuilder.create();
				dialog.show();
			}
			//vérifier que le résultat contient un parcours
			else if (result.game == null) {
				Toast.makeText(getApplicationContext(), "game null", Toast.LENGTH_SHORT).show();
			}			
			else {
				runOnUiThread(new Runnable() 
				{
				  public void run() 
				  {
				    // The whole layout is replaced on each successful result, so a reload after
				    // login or purchase rebuilds every view and listener from scratch.
				    setContentView(R.layout.game_view_activity);
	              	
	              	final View row_trip = findViewById(R.id.row_trip);
	              	row_trip.setVisibility(View.VISIBLE);
				    
				    final WebView myWebView = (WebView) findViewById(R.id.webview);
				    // Hidden until the buy button is pressed, which swaps it in place of row_trip.
				    myWebView.setVisibility(View.GONE);
	              	ProductAdapter.setData(findViewById(R.id.game_view_activity), result.game, GameViewActivity.this);
	              	
	              	View layoutDesc = findViewById(R.id.layoutDesc);
	    			layoutDesc.setVisibility(View.VISIBLE);
	              	
	              	View separator = findViewById(R.id.separator);
    	        	separator.setVisibility(View.VISIBLE);
    	        	
    	        	View layoutButtons = findViewById(R.id.layoutButtons);
    	        	layoutButtons.setVisibility(View.VISIBLE);
	              	
    	        	
    	        	
    	        	//VERIFY IS GAME IS BOUGHT
    	        	
	              	if(result.user == null) {
	              		// This local variable leaves the static buttonGameStart untouched, so only
	              		// the play branch sets the field startGame reads.
	              		Button buttonGameStart = (Button) findViewById(R.id.buttonGameStart);
	            		
	            		buttonGameStart.setText(R.string.game_view_connect);
	            		
	            		buttonGameStart.setOnClickListener(new View.OnClickListener()
	    	          	{
	    	    			public void onClick(View v) 
	    	    			{	    	    		

	    	    				Intent i = new Intent(GameViewActivity.this, UserLoginManagerActivity.class);
	    		            	startActivityForResult(i,Config.LOGIN_REQUEST); 
	    	    			}
	    	          	});
	              	}
	              	else if(result.game.is_bought == false && result.game.team_price_cent > 0){
		              	
            	        	Button buttonGameStart = (Button) findViewById(R.id.buttonGameStart);
            	        	        				        			
            	        	buttonGameStart.setText(R.string.game_view_buy);
            	        	        	
        	          	   	buttonGameStart.setOnClickListener(new View.OnClickListener()
        		          	{
        		    			public void onClick(View v) 
        		    			{	    	    		

        		          		String api_domain; 
        		          		String lang_part = Locale.getDefault().getLanguage();
        		          		// Any other language falls back to French. For example, "de"
        		          		// becomes "fr".
        		          		if(!lang_part.equals("fr") && !lang_part.equals("en") && !lang_part.equals("it")) {
        		          			lang_part = "fr";
        		          		}        		          		
        		    	    	api_domain = UtilitiesFunctions.getUrlBase(GameViewActivity.this);
        		    	    	
        		          		// For example, game 42 with English gives base +
        		          		// "/en/appgame_all-42".
        		          		String url = api_domain+"/"+lang_part+"/appgame_all-"+m_gameId;
        		          		// Recorded before the page loads, so the bridge check has the API
        		          		// host to compare with once the page starts.
        		          		mApiHost = Uri.parse(url).getHost();
        			            
        			            row_trip.setVisibility(View.GONE);
        			            myWebView.setVisibility(View.VISIBLE);
        	        	        WebSettings webSettings = myWebView.getSettings();
        	        	        webSettings.setJavaScriptEnabled(true);
        	        	        webSettings.setBuiltInZoomControls(true);       
        	        	        
        	        	        class WebAppInterface {
        	        	              Context mContext;

        	        	            /** Instantiate the interface and set the context */
        	        	            WebAppInterface(Context c) {
        	        	                mContext = c;
        	        	            }

        	        	            /** Show a toast from the web page */
        	        	            @JavascriptInterface
        	        	            public void showToast(String toast) {
        	        	                // Pages from any other host, reached by following links
        	        	                // inside the WebView, cannot trigger the toast.
        	        	                if (!isPageOnApiHost()) {
        	        	                    return;
        	        	                }
        	        	                Toast.makeText(mContext, toast, Toast.LENGTH_SHORT).show();
        	        	            }
        	        	            
        	        	            /** Reload the game from the web page once it is bought */
        	        	            @JavascriptInterface
        	        	            public void gameIsBought(int game_id) {
        	        	                if (!isPageOnApiHost()) {
        	        	                    return;
        	        	                }
	    	        					// Uses the id sent by the page. The new result goes
	    	        					// through MyResultListener, which rebuilds the whole
	    	        					// layout.
	    	        					ApiCallGameView.ResultListener resultListener = new MyResultListener();
	    	        					(new ApiCallGameView(game_id, resultListener, GameViewActivity.this)).execute();
        	        	            }	        	            
        	        	        }
        	        	        myWebView.addJavascriptInterface(new WebAppInterface(GameViewActivity.this), "Android");	        	        	        
        	        	        
                	             myWebView.setWebViewClient(new MyWebViewClient(GameViewActivity.this));
                	             DatabaseHandler db = DatabaseHandler.getInstance(GameViewActivity.this);
                	            // The cookie is looked up by the URL's host and the cookie name,
                	            // and may be null.
                	            String access_token = TableCookie.get(db, Uri.parse(url).getHost(), "authlite_default_autologin");
                	            String android_id = Settings.Secure.getString(getContentResolver(), Settings.Secure.ANDROID_ID); 
                        		
                	            // Form-encoded; with no stored token the value is left empty.
                	            byte[] post = EncodingUtils.getBytes("android_id="+Uri.encode(android_id)+"&access_token="+(access_token == null ? "" : Uri.encode(access_token)), "UTF-8");
                	            // Sends a POST with the form body built above rather than a GET.
                	            myWebView.postUrl(url, post);
                	            myWebView.setVisibility(View.VISIBLE);
        			    		}
        		          	});            		
            		}
	              	else {
	              	
            	        	buttonGameStart = (Button) findViewById(R.id.buttonGameStart);
            	        	
            	        	buttonGameStart.setText(R.string.game_view_play);
            	        	
            	        	buttonGameStart.setOnClickListener(new View.OnClickListener()
    	    	          	{
    	    	    			public void onClick(View v) 
    	    	    			{	    	    		
    	    	    	    		startGame();
    	    	    			}
    	    	          	});
	              	}
					
				  }
				});
			}
		 }
	}
	
	
	private class MyWebViewClient extends WebViewClient {
		  Context m_context;
		  
		       MyWebViewClient(Context context) {
                   m_context = context;
               }

               @Override
               public boolean shouldOverrideUrlLoading(WebView view, String url) {
                   // Returning false lets the WebView load links itself, so navigation stays
                   // inside it and onPageStarted keeps mPageHost current.
                   return false;
               }

               @Override
               public void onPageStarted(WebView view, String url, Bitmap favicon) {
                   // Updated at the start of each page load. A null URL clears the host, which
                   // makes isPageOnApiHost false.
                   mPageHost = url != null ? Uri.parse(url).getHost() : null;
                   super.onPageStarted(view, url, favicon);
               }
       }
}
