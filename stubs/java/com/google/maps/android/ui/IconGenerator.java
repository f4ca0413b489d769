/*
 * Stand-in for the map-utilities class com.google.maps.android.ui.IconGenerator (the served
 * version needs map classes no registry serves): draws a view, or a text, on a background into a
 * Bitmap for a marker icon.
 */
package com.google.maps.android.ui;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.TextView;

public class IconGenerator {
	/** Carries the background. */
	private final FrameLayout mContainer;
	/** Carries the content padding and the content. */
	private final FrameLayout mContent;
	private final TextView mTextView;

	public IconGenerator(Context context) {
		GradientDrawable bubble = new GradientDrawable();
		bubble.setColor(Color.WHITE);
		bubble.setStroke(2, Color.GRAY);
		bubble.setCornerRadius(8);
		mContainer = new FrameLayout(context);
		mContainer.setBackground(bubble);
		mContent = new FrameLayout(context);
		mContainer.addView(mContent);
		mTextView = new TextView(context);
		mTextView.setTextColor(Color.BLACK);
		mContent.addView(mTextView);
	}

	public void setContentView(View contentView) {
		mContent.removeAllViews();
		mContent.addView(contentView);
	}

	public void setContentPadding(int left, int top, int right, int bottom) {
		mContent.setPadding(left, top, right, bottom);
	}

	public void setBackground(Drawable background) {
		mContainer.setBackground(background);
	}

	/** Draws text, in the generator's own text view, as the content. */
	public Bitmap makeIcon(String text) {
		mTextView.setText(text);
		if (mTextView.getParent() == null) {
			setContentView(mTextView);
		}
		return makeIcon();
	}

	/** Draws the current content, at its wanted size, into a new Bitmap. */
	public Bitmap makeIcon() {
		int unspecified = View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED);
		mContainer.measure(unspecified, unspecified);
		int width = Math.max(1, mContainer.getMeasuredWidth());
		int height = Math.max(1, mContainer.getMeasuredHeight());
		mContainer.layout(0, 0, width, height);
		Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
		mContainer.draw(new Canvas(bitmap));
		return bitmap;
	}
}
