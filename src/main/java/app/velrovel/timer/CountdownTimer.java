/*
 * Runs a countdown that locks a game step's answer field and button until it ends. The constructor
 * finds the views in the fragment's view, disables input, saves the label text and starts a
 * spinning image. onTick shows the whole seconds left, and onFinish restores input and the label,
 * stops the spinner and shakes the button.
 */
package app.velrovel.timer;

import android.content.Context;
import android.os.CountDownTimer;
import android.os.Vibrator;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.Animation.AnimationListener;
import android.view.animation.AnimationUtils;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import app.velrovel.GamePlayStepFragment;
import app.velrovel.R;

import at.markushi.ui.CircleButton;

public class CountdownTimer extends CountDownTimer {
	
	public ImageView im;
	public TextView txt;
	public CircleButton button;
	public EditText reply;
	GamePlayStepFragment fragment;
	String previous;
	public CharSequence resp;

	public CountdownTimer(long millisInFuture, long countDownInterval, GamePlayStepFragment fragment) {
		super(millisInFuture, countDownInterval);
		this.fragment = fragment;
		// The fragment's view must already exist when the timer is built, since every lookup here
		// calls getView() on it.
		this.button = (CircleButton) this.fragment.getView().findViewById(R.id.button);
		this.im = (ImageView) this.fragment.getView().findViewById(R.id.im_rotate);
		this.txt = (TextView) this.fragment.getView().findViewById(R.id.text_btn);
		this.reply = (EditText) this.fragment.getView().findViewById(R.id.editText);
		this.im.setVisibility(View.VISIBLE);
		this.button.setEnabled(false);
		this.button.setImageResource(android.R.color.transparent);
		this.reply.setEnabled(false);
		// The label is saved here because onTick overwrites it with the seconds left, and onFinish
		// puts it back.
		previous = txt.getText().toString();
		Animation an = AnimationUtils.loadAnimation(fragment.getActivity(), R.anim.rotate360);
		an.setDuration(5000);
		this.im.setVisibility(View.VISIBLE);
		this.im.startAnimation(an);
		an.setAnimationListener(new AnimationListener() {
				
				@Override
				public void onAnimationStart(Animation animation) {
					
				}
				
				@Override
				public void onAnimationRepeat(Animation animation) {
					
				}
				
				@Override
				public void onAnimationEnd(Animation animation) {
					
				}
			});
			
	}

	@Override
	public void onFinish() {
		// onFinish can run after the fragment's view is gone, so it skips all UI work then.
		if (this.fragment.getView()!=null){
					Vibrator vibrator = (Vibrator)this.fragment.getActivity().getSystemService(Context.VIBRATOR_SERVICE);
					if (GamePlayStepFragment.isVibrations)
						vibrator.vibrate(GamePlayStepFragment.vibrate_duration * 3);	
					
					this.reply.setEnabled(true);
					this.button.setEnabled(true);
					this.button.setImageResource(R.drawable.success);
					this.txt.setText(previous);
					this.im.setVisibility(View.INVISIBLE);
					this.im.clearAnimation();
					Animation an = AnimationUtils.loadAnimation(fragment.getActivity(), R.anim.shake_anim);
					this.button.startAnimation(an);
		  }
	}

	@Override
	public void onTick(long millisUntilFinished) {
		// Integer division truncates, so 4999 ms left shows "4" and 999 ms shows "0".
		this.txt.setText(millisUntilFinished / 1000 + "");
		
	}

}
