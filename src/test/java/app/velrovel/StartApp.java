/*
 * Builds MainActivity with Robolectric's setup(), waits until its connect button shows text, then
 * draws the window into a 480×800 PNG and prints where the file went. The NATIVE graphics mode
 * gives real pixels to draw into. Phone.setUp runs first in the test, and Phone.tearDown runs
 * after it through @After, so tearDown still runs when the wait or the capture throws.
 */
package app.velrovel;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;

import java.io.File;
import java.io.FileOutputStream;
import java.util.concurrent.Callable;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

/**
 * The README's start: opens MainActivity as the launcher does, against the server stand-in, and
 * saves a PNG of the screen in screens/main.png. Run it with
 * mvn -q test -Dtest=StartApp -Dsurefire.failIfNoSpecifiedTests=false
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartApp {

	@After
	public void tearDown() {
		Phone.tearDown();
	}

	@Test
	public void start() throws Exception {
		Phone.setUp();
		final MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
		// The capture waits for this condition, which is any text on btn_connect, taken as the
		// sign that the screen is filled in.
		Phone.waitFor(new Callable<Boolean>() {
			@Override
			public Boolean call() {
				return activity.btn_connect.getText().length() > 0;
			}
		});
		File file = screenshot(activity, new File("screens/main.png"));
		System.out.println("MainActivity is open; its screen is in " + file.getAbsolutePath());
	}

	static File screenshot(Activity activity, File file) throws Exception {
		View root = activity.getWindow().getDecorView();
		// Measuring and laying out at exactly 480×800 gives the views the bitmap's size; views
		// drawn without this would have no size.
		root.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
				View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
		root.layout(0, 0, 480, 800);
		Bitmap bitmap = Bitmap.createBitmap(480, 800, Bitmap.Config.ARGB_8888);
		root.draw(new Canvas(bitmap));
		file.getParentFile().mkdirs();
		FileOutputStream out = new FileOutputStream(file);
		bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
		out.close();
		return file;
	}
}
