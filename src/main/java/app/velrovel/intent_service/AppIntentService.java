/*
 * Relays messages between parts of the app. The IntentService handles queued intents one at a time
 * on its worker thread. For each one, onHandleIntent reads a sender string, a target action and
 * three int extras. It then sends an ordered broadcast whose action is that target and which
 * carries the same sender and data extras. After each relay it pauses, so a burst of requests is
 * spaced out.
 */
package app.velrovel.intent_service;

import android.app.IntentService;
import android.content.Intent;

import app.velrovel.library.Tools;

public class AppIntentService extends IntentService {
    
    public static final String  ACTION_FOR_FM       = "com.app.velrovel.mapEngine.fragGoogleMap";
    public static final String  ACTION_FOR_FRAGPLAY = "com.app.velrovel.playEngine.fragPlayActivity";
    public static final String  ACTION_FOR_LOC      = "com.app.velrovel.location.F_ACTI";
    public static final String  ACTION_FOR_FRAG     = "com.app.velrovel.services.F_FRAG";
    public static final String  ACTION_FOR_SERVICE  = "com.app.velrovel.services.FS";
    /**
     * The key strings differ from the constant names (this one is "EXTRA_KEY_ACTION"), so senders
     * and receivers must use the constants rather than literal names.
     */
    public static final String  EXTRA_KEY_TARGET    = "EXTRA_KEY_ACTION" ;
    public static final String  EXTRA_KEY_SENDER    = "EXTRA_KEY_IN" ;
    public static final String  EXTRA_KEY_DATA1     = "EXTRA_KEY_DATA1";
    public static final String  EXTRA_KEY_DATA2     = "EXTRA_KEY_DATA2";
    public static final String  EXTRA_KEY_DATA3     = "EXTRA_KEY_DATA3";
    
    /**
     * The fields are overwritten by every intent. Intents are handled one after another on a
     * single worker thread, so two calls never share them at the same time.
     */
    int         data1, data2, data3;
    String      ExtraAction, extraSender, extraTarget, woeid;
    /**
     * Any data extra missing from the incoming intent is forwarded as -1.
     */
    int         defaultValue = -1;
     
    /**
     * Calls the super IntentService(String) constructor with a name for the
     * worker thread.
     */
    public AppIntentService() {
        super("com.app.velrovel.services.MyIntentService");
    }
 
    /*
     * Relays the sender and data extras of the received intent as an ordered
     * broadcast to the target action.
     */
    @Override
    protected void onHandleIntent(Intent intent) {
        extraSender   = intent.getStringExtra(EXTRA_KEY_SENDER);
        extraTarget     = intent.getStringExtra(EXTRA_KEY_TARGET);
        // For example, an intent carrying only DATA1 = 5 produces a broadcast with DATA1 = 5,
        // DATA2 = -1 and DATA3 = -1.
        data1           = intent.getIntExtra(EXTRA_KEY_DATA1, defaultValue);
        data2           = intent.getIntExtra(EXTRA_KEY_DATA2, defaultValue);
        data3           = intent.getIntExtra(EXTRA_KEY_DATA3, defaultValue);
        
        try {
            Intent intentResponse = new Intent(); 
            // Concatenating with "" turns a null target into the text "null", because longInfo
            // calls length() on its argument.
            Tools.longInfo("INTENT SERVICE APPINT Destination", ""+extraTarget);
            intentResponse.setAction(extraTarget); 
            // Each category on an intent must appear in a receiver's filter, so a receiver must
            // declare CATEGORY_DEFAULT to get this broadcast.
            intentResponse.addCategory(Intent.CATEGORY_DEFAULT); 
            intentResponse.putExtra (EXTRA_KEY_SENDER, extraSender); 
            intentResponse.putExtra (EXTRA_KEY_DATA1, data1); 
            intentResponse.putExtra (EXTRA_KEY_DATA2, data2); 
            intentResponse.putExtra (EXTRA_KEY_DATA3, data3); 
            // An ordered broadcast reaches receivers one at a time in priority order. The null
            // permission means receivers need no permission to get it.
            sendOrderedBroadcast (intentResponse, null); 
        } catch (Exception e) {
        e.printStackTrace();
        }
 
        try {
            // Wait one second before handling the next request.
            Thread.sleep(1000);
        } catch (InterruptedException e) {
            e.printStackTrace();
        }
    } 
}
