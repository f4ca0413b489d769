/*
 * Builds the popup as a vertical LinearLayout of a pointer ImageView and a FrameLayout body. Once
 * the body exists, setContentView and setBackgroundDrawable are redirected to it. showAsPointer
 * computes everything at show time from the anchor's screen position: the horizontal offset for
 * the align mode, which side the pointer sits on, the pointer's margin so it aims at the anchor's
 * centre, and the vertical position. The align mode, margin and pointer image therefore take
 * effect only if set before showAsPointer.
 */
package com.syteria.ppw;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupWindow;

/**
 * A popup with a pointer image aimed at an anchor view. The popup sits under the anchor with the
 * pointer on top, or above it with the pointer (turned over) underneath when the anchor is in the
 * lower half of the screen. A tap on the popup dismisses it.
 */
public class PointerPopupWindow extends PopupWindow {

	public enum AlignMode {
		/** The popup is centred on the anchor, even if part of it leaves the screen. */
		DEFAULT,
		/** The popup is shifted to stay inside the screen margin; the pointer stays on the anchor. */
		AUTO_OFFSET
	}

	/**
	 * Holds the pointer and the body; showAsPointer moves the pointer before or after the body on
	 * each show.
	 */
	private final LinearLayout m_container;
	private final FrameLayout m_content;
	private final ImageView m_pointer;
	private AlignMode m_alignMode = AlignMode.DEFAULT;
	private int m_marginScreen = 0;

	public PointerPopupWindow(Context context, int width) {
		super(context);
		m_container = new LinearLayout(context);
		m_container.setOrientation(LinearLayout.VERTICAL);
		m_pointer = new ImageView(context);
		m_content = new FrameLayout(context);
		m_container.addView(m_pointer, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));
		m_container.addView(m_content, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
		m_container.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				dismiss();
			}
		});
		// Calls super so that the override does not try to put the container inside its own body.
		super.setContentView(m_container);
		// The window itself stays transparent, so only the body's background and the pointer image
		// are drawn.
		super.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
		setWidth(width);
		setHeight(ViewGroup.LayoutParams.WRAP_CONTENT);
	}

	/**
	 * The view goes in the body of the popup, under (or over) the pointer.
	 */
	@Override
	public void setContentView(View contentView) {
		// m_content is null only while PopupWindow's constructor runs, before the fields are
		// assigned.
		if (m_content == null) {
			super.setContentView(contentView);
			return;
		}
		m_content.removeAllViews();
		if (contentView != null) m_content.addView(contentView);
	}

	/**
	 * The background is the body's only, so the pointer keeps its own shape.
	 */
	@Override
	public void setBackgroundDrawable(Drawable background) {
		if (m_content == null) {
			// called by PopupWindow's own constructor
			super.setBackgroundDrawable(background);
			return;
		}
		m_content.setBackgroundDrawable(background);
	}

	public void setPointerImageRes(int res) {
		m_pointer.setImageResource(res);
	}

	public void setAlignMode(AlignMode alignMode) {
		m_alignMode = alignMode;
	}

	/**
	 * Smallest gap in pixels kept between the popup and the screen's sides in AUTO_OFFSET mode.
	 */
	public void setMarginScreen(int marginScreen) {
		m_marginScreen = marginScreen;
	}

	public void showAsPointer(View anchor) {
		DisplayMetrics metrics = anchor.getResources().getDisplayMetrics();
		int screenWidth = metrics.widthPixels;
		int screenHeight = metrics.heightPixels;
		int[] location = new int[2];
		anchor.getLocationOnScreen(location);
		int anchorCenterX = location[0] + anchor.getWidth() / 2;
		int width = getWidth();

		// AUTO_OFFSET example: with a screen 1080 wide, a width of 600, a margin of 20 and the
		// anchor centre at 100, x is -200 and is raised to 20. A popup 1060 wide does not fit in
		// 1080 - 40, so it is centred at x = 10.
		int x = anchorCenterX - width / 2;
		if (m_alignMode == AlignMode.AUTO_OFFSET) {
			if (width + 2 * m_marginScreen >= screenWidth) {
				x = (screenWidth - width) / 2;
			} else if (x < m_marginScreen) {
				x = m_marginScreen;
			} else if (x + width > screenWidth - m_marginScreen) {
				x = screenWidth - m_marginScreen - width;
			}
		}

		// pointer on top when the popup goes under the anchor, underneath (turned over) otherwise
		boolean above = location[1] + anchor.getHeight() / 2 > screenHeight / 2;
		// Example: with a screen 1920 high, an anchor centre at 1200 is below 960, so the popup
		// goes above the anchor.
		m_container.removeView(m_pointer);
		// Index 1 places the pointer after the body, and index 0 before it.
		m_container.addView(m_pointer, above ? 1 : 0);
		m_pointer.setRotation(above ? 180 : 0);
		Drawable pointer = m_pointer.getDrawable();
		int pointerWidth = pointer == null ? 0 : pointer.getIntrinsicWidth();
		LinearLayout.LayoutParams lp = (LinearLayout.LayoutParams) m_pointer.getLayoutParams();
		// Example: with a width of 600, x at 20, the anchor centre at 100 and a pointer 40 wide,
		// the margin is 100 - 20 - 20 = 60. The clamp to 0..560 keeps the pointer inside the popup
		// when the anchor is near an edge.
		lp.leftMargin = Math.max(0, Math.min(width - pointerWidth, anchorCenterX - x - pointerWidth / 2));
		m_pointer.setLayoutParams(lp);

		int y;
		if (above) {
			// The popup is not shown yet, so it is measured at its fixed width to learn its height
			// and end just at the anchor's top.
			m_container.measure(View.MeasureSpec.makeMeasureSpec(width, View.MeasureSpec.EXACTLY),
					View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED));
			y = location[1] - m_container.getMeasuredHeight();
		} else {
			y = location[1] + anchor.getHeight();
		}
		// x and y are screen coordinates; the anchor only supplies the window to attach to.
		showAtLocation(anchor, Gravity.NO_GRAVITY, x, y);
	}
}
