/*
 * Inflates media_player_view into itself and handles touches on the wheel image. At ACTION_DOWN
 * each gesture is classed as a centre press or a turn by its distance from the view's centre.
 * Centre gestures change mState on ACTION_UP through changeState, which updates the label,
 * vibrates and tells the listener. Turns rotate the picture as the finger moves, and on release
 * report the whole steps turned as seconds. setState and the time setters let the owner mirror the
 * player and never call the listener.
 */
package pt.teixeira.View;

import android.content.Context;
import android.os.Vibrator;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

/**
 * Compound control: the player's wheel. A tap on its centre toggles play and pause (from stop it
 * plays), a long press on the centre stops, and turning the wheel changes the track time. It shows
 * the state and the current and total times.
 */
public class MediaPlayerControl extends LinearLayout implements View.OnTouchListener {

	/** Player states, as the player activity and the server number them */
	public static final int STATE_STOP = 1;
	public static final int STATE_PAUSE = 2;
	public static final int STATE_PLAY = 3;

	public static final int SCROLL_SPEED_SLOW = 0;
	public static final int SCROLL_SPEED_FAST = 1;

	/** Degrees the wheel turns for one time step, and the seconds a step is worth at each speed */
	private static final float DEGREES_PER_STEP = 30f;
	/**
	 * Indexed by mScrollSpeed, so only SCROLL_SPEED_SLOW (0) and SCROLL_SPEED_FAST (1) are valid
	 * speeds.
	 */
	private static final int[] SECONDS_PER_STEP = { 5, 15 };

	/** Radius of the centre button, as a fraction of the wheel's */
	private static final float CENTRE_RADIUS = 0.35f;
	private static final int VIBRATION_MS = 30;

	/**
	 * Events triggered by the user on the wheel
	 */
	public interface OnStateChangedListener {
		public void onStateChanged(int newState);
		/** seconds to move the track time by: positive forward (clockwise), negative back */
		public void onTimeChanged(int value);
	}

	ImageView mWheel = null;
	TextView mStateInfo = null;
	TextView mChrono = null;
	TextView mTotalTime = null;

	OnStateChangedListener mListener = null;
	Vibrator mVibrator = null;

	int mState = STATE_STOP;
	boolean mVibrationOn = true;
	int mScrollSpeed = SCROLL_SPEED_SLOW;

	// the touch being followed
	boolean mTouchOnCentre = false;
	float mLastAngle = 0;
	/**
	 * Degrees turned since ACTION_DOWN, positive clockwise.
	 */
	float mTurnedDegrees = 0;

	public MediaPlayerControl(Context context) {
		super(context);
		((LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE)).inflate(R.layout.media_player_view, this, true);
		init();
	}

	/**
	 * Constructor to be used when this control is created from an XML layout
	 */
	public MediaPlayerControl(Context context, AttributeSet attrs) {
		super(context, attrs);
		((LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE)).inflate(R.layout.media_player_view, this, true);
		init();
	}

	@Override
	public void finalize() {
		mListener = null;
	}

	void init() {
		mWheel = (ImageView) findViewById(R.id.wheelControl);
		mStateInfo = (TextView) findViewById(R.id.stateInfoArea);
		mChrono = (TextView) findViewById(R.id.chrono);
		mTotalTime = (TextView) findViewById(R.id.totalTime);

		mVibrator = (Vibrator) getContext().getSystemService(Context.VIBRATOR_SERVICE);
		mWheel.setOnTouchListener(this);

		// Both constructors inflate the layout before calling init, because init looks up its
		// views in that layout.
		resetCurrentTime();
		setTotalTimeText(formatTime(0));
		setState(STATE_STOP);
	}

	public void setOnStateChangedListener(OnStateChangedListener listener) {
		mListener = listener;
	}

	/** Shows the state; the listener is not called */
	public void setState(int state) {
		mState = state;
		switch (state) {
		case STATE_PLAY: mStateInfo.setText("PLAYING"); break;
		case STATE_PAUSE: mStateInfo.setText("PAUSED"); break;
		default: mStateInfo.setText("STOPPED"); break;
		}
	}

	public int getState() {
		return mState;
	}

	public void setVibrationState(boolean on) {
		mVibrationOn = on;
	}

	public void setScrollSpeed(int speed) {
		mScrollSpeed = speed;
	}

	public void resetCurrentTime() {
		mChrono.setText(formatTime(0));
	}

	public void setCurrentTimeText(int seconds) {
		mChrono.setText(formatTime(seconds));
	}

	public void setTotalTimeText(String time) {
		mTotalTime.setText(time);
	}

	/** Turns the wheel's picture to the given angle in degrees */
	public void setWheelPosition(int degrees) {
		mWheel.setRotation(degrees);
	}

	static String formatTime(int seconds) {
		int s = Math.max(seconds, 0);
		// Example: 125 s shows "02:05" and negative values show "00:00". Minutes are not folded
		// into hours, so 3700 s shows "61:40".
		return String.format("%02d:%02d", s / 60, s % 60);
	}

	private void vibrate() {
		if (mVibrationOn && mVibrator != null)
			mVibrator.vibrate(VIBRATION_MS);
	}

	private void changeState(int newState) {
		setState(newState);
		vibrate();
		if (mListener != null)
			mListener.onStateChanged(newState);
	}

	@Override
	public boolean onTouch(View view, MotionEvent event) {
		float dx = event.getX() - view.getWidth() / 2f;
		float dy = event.getY() - view.getHeight() / 2f;
		// screen y grows downwards, so the angle grows clockwise
		float angle = (float) Math.toDegrees(Math.atan2(dy, dx));

		switch (event.getAction()) {
		case MotionEvent.ACTION_DOWN:
			// Example: on a 200-pixel square wheel the centre area has a radius of 0.35 × 100 = 35
			// pixels. The turn counters restart so that each gesture counts on its own.
			mTouchOnCentre = Math.hypot(dx, dy) <= CENTRE_RADIUS * Math.min(view.getWidth(), view.getHeight()) / 2f;
			mLastAngle = angle;
			mTurnedDegrees = 0;
			break;
		case MotionEvent.ACTION_MOVE:
			if (!mTouchOnCentre) {
				float turn = angle - mLastAngle;
				// This handles the jump where atan2 wraps at ±180°. Moving from 170° to -170°
				// gives a raw turn of -340°, corrected to +20° clockwise.
				if (turn > 180)
					turn -= 360;
				else if (turn < -180)
					turn += 360;
				mTurnedDegrees += turn;
				mLastAngle = angle;
				mWheel.setRotation(mWheel.getRotation() + turn);
			}
			break;
		case MotionEvent.ACTION_UP:
			if (mTouchOnCentre) {
				// A long press is judged only at release, from the event times, so a stop happens
				// only when the finger lifts.
				if (event.getEventTime() - event.getDownTime() >= ViewConfiguration.getLongPressTimeout())
					changeState(STATE_STOP);
				else
					changeState(mState == STATE_PLAY ? STATE_PAUSE : STATE_PLAY);
			} else {
				// The cast truncates towards zero: 75° gives 2 steps, -40° gives -1 and 29° gives
				// none. At slow speed, 2 steps report 10 seconds. A turn under a step moves the
				// picture but sends nothing.
				int steps = (int) (mTurnedDegrees / DEGREES_PER_STEP);
				if (steps != 0) {
					vibrate();
					if (mListener != null)
						mListener.onTimeChanged(steps * SECONDS_PER_STEP[mScrollSpeed]);
				}
			}
			break;
		}
		// Returning true keeps the MOVE and UP events of the gesture coming to this listener.
		return true;
	}
}
