/*
 * Extends the library's SlidingUpPanelLayout only to skip setPanelHeight calls that repeat the
 * current height. The three constructors pass straight through, for creation both in code and from
 * layout XML.
 */
package app.velrovel.library;

import android.content.Context;
import android.util.AttributeSet;

/**
 * The app's sliding panel (GamePlayActivity's bottom panel): the served SlidingUpPanelLayout,
 * named in the app's own package for its layouts.
 */
public class SlidingUpPanelLayout extends com.sothree.slidinguppanel.SlidingUpPanelLayout {

	public SlidingUpPanelLayout(Context context) {
		super(context);
	}

	/**
	 * The constructor used when the view is inflated from a layout.
	 */
	public SlidingUpPanelLayout(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public SlidingUpPanelLayout(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	/**
	 * GamePlayActivity sets the height on every layout pass; only a new height asks for a new
	 * layout, else each layout would ask for the next one without end.
	 */
	@Override
	public void setPanelHeight(int val) {
		if (val != getPanelHeight()) {
			super.setPanelHeight(val);
		}
	}
}
