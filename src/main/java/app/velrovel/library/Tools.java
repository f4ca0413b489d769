/*
 * Static helpers with no shared state, used by game screens and networking code. They pick a
 * step's caption, turn a distance into a white text bitmap, escape text for JSON, copy streams,
 * log long text, check connectivity with an alert, and build date strings and timestamps. The int
 * overload of textAsBitmap chains distToString into the String overload.
 */
package app.velrovel.library;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Bitmap.Config;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Paint.Align;
import android.util.Log;

import app.velrovel.R;
import app.velrovel.bo.Step;

import de.keyboardsurfer.android.widget.crouton.Crouton;
import de.keyboardsurfer.android.widget.crouton.Style;

import java.io.InputStream;
import java.io.OutputStream;
import java.text.CharacterIterator;
import java.text.SimpleDateFormat;
import java.text.StringCharacterIterator;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

public class Tools {

    /**
     * Which text is shown depends on the trial count and the step type.
     */
    public static String getStepDescription( final Step step, final int trial) {
        String caption;
        
        // after 4 trials the quizz question is no longer shown
        if ( trial < 4) {
            // For example, trial 3 of a "quizz" step returns question_text, while trial 4 of the
            // same step returns direction. Non-quizz steps always return direction.
            caption = step.type.contentEquals("quizz")?step.question_text:step.direction;
        } else
            caption = step.direction;
        return caption;
    }
	
    public static Bitmap textAsBitmap(final int distance) 
    {
        // 1500 gives " 1km" drawn at size 55, and exactly 1000 gives " 1000m" at size 70, since
        // neither branch in distToString takes a value equal to 1000.
        return textAsBitmap( distToString( distance), distance>1000?55:70);
    }

    public static Bitmap textAsBitmap(final String text, final int textSize) 
    {
        final Paint paint = new Paint();
        paint.setTextSize( textSize);
        paint.setColor(Color.WHITE);
        paint.setTextAlign(Align.LEFT);
        final int width = (int) (paint.measureText(text) + 0.5f); // round
        // ascent() is negative, so negating it gives the distance from the top edge to the
        // baseline. Adding descent() makes the bitmap just tall enough for the glyphs.
        final int baseline = (int) (-paint.ascent() + 0.5f);
        final int height = (int) (baseline + paint.descent() + 0.5f);
        final Bitmap image = Bitmap.createBitmap(width, height, Config.ARGB_8888);
        final Canvas canvas = new Canvas(image);
        canvas.drawText(text, 0, baseline, paint);
        return image;
    }  
    
    public static String distToString( final float distance)
    {
        // -1 is the marker for an unknown distance. Other values are truncated, so 25400 gives "
        // 25km" and 999.9 gives " 999m".
        if (distance==-1)       return " ? km";
        else if (distance > 10000) return " " + (int) (distance/1000) + "km";
        else if (distance > 1000) return " " + (int) (distance/1000) + "km";
        else return " " + (int) distance + "m";
    }
    
	public static String forJSON(final String s)
    {
        final StringBuilder result = new StringBuilder();
        // Double quotes are escaped, backslashes become single quotes and every other character is
        // copied unchanged; an empty string gives an empty result.
        final StringCharacterIterator iterator = new StringCharacterIterator(s);
        char character =  iterator.current();
        while (character != CharacterIterator.DONE ){
          // For example, a"b\c becomes a\"b'c.
          if (character == '"')
             result.append("\\\"");
          else if (character == '\\')
               result.append("'");
          else if(character == '\'')
                   result.append("'");
          else
            result.append(character);
          character = iterator.next();
        }
        return result.toString();
    }
    
    /**
     * Reads up to 1024 bytes per pass and writes exactly the count read, stopping when read
     * returns -1. Both streams stay open for the caller to close.
     */
    public static void CopyStream(InputStream is, OutputStream os) {
        try {
            final int buffer_size=1024;
            byte[] bytes=new byte[buffer_size];
            for(;;)
            {
              int count=is.read(bytes, 0, buffer_size);
              if(count==-1)
                  break;
              os.write(bytes, 0, count);
            }
        } catch(Exception ex){}
    }
	
    // Logs the text in chunks of 4000 characters
    public static void longInfo(final String CONTEXT, final String str) {
        if(str.length() > 4000) {
            Log.d(CONTEXT, str.substring(0, 4000));
            // Recursion on the remainder means 9000 characters log as 4000, 4000 and 1000.
            longInfo(CONTEXT, str.substring(4000));
        } else
            Log.d(CONTEXT, str);
    }
    
    /**
     * Returns whether a connection exists. Only caller 0 shows the alert, which needs
     * R.id.layout_main in the activity's layout. Any other caller value returns false silently.
     */
    public static boolean isInternet( final Activity activity, final int caller) {
        boolean        internet = true;
        ConnectionDetector detect = new ConnectionDetector(activity);

        if (!detect.isConnectingToInternet()) {
            internet = false;
            switch ( caller) {
                case 0:
                    final String welcome = activity.getResources().getString(R.string.no_internet);
                    Crouton.makeText( activity, welcome, Style.ALERT, R.id.layout_main ).show();
                    break;
            }
        }
        return internet;
    }
    
    public static String getDate() {
        // HH is the 24-hour clock, and the default locale controls the digits used.
        SimpleDateFormat dateFormat = new SimpleDateFormat("dd-MM-yyyy HH:mm:ss", Locale.getDefault());
        Date date = new Date();
        return dateFormat.format(date);
    }
    
    /**
     * Returns epoch milliseconds for now shifted by the given number of months, going back when
     * negative. A day past the end of the target month is clamped to that month's last day.
     */
    public static long setDate( final int plusXmonth)
    {
        Calendar cal = Calendar.getInstance();
        cal.add(Calendar.MONTH, plusXmonth);
        return cal.getTimeInMillis();
    }         
    
    public static boolean isInteger(final String candidate) {
      boolean isInteger = false;
      try {
          // Null, empty text, decimals and values outside the int range all throw and give false.
          // "-5" gives true, but "2147483648" gives false.
          Integer.parseInt(candidate);
          isInteger = true;
      } catch (NumberFormatException e) {
         // if it gets here it is definitely not a integer
      }
      return isInteger;
    }
}
