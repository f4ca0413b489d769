package app.velrovel.location;

import android.content.Context;

/**
 * Error messages for location service errors.
 */
public class LocationServiceErrorMessages {

    // This class is never instantiated.
    private LocationServiceErrorMessages() {
    }
    // No error code has a message; an empty string is returned.
    public static String getErrorString(Context context, int errorCode) {
	    	context.getResources();
        switch (errorCode) {
        default:
            // Callers always get an empty string, never null, whatever the code.
            return "";
        }
    }
}
