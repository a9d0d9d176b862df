package pt.teixeira.View;

import android.content.Context;
import android.os.Handler;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;

/**
 * Compound control: inflates its own layout into itself and acts as the touch listener for the pad
 * and the four arrow images.
 */
public class MousePad extends LinearLayout implements View.OnTouchListener {

	private static final boolean D = false;
	private static final String TAG_PAD = "MOUSE_PAD";
	
	// buttons for actions
	public static final int BUTTON_MOUSE_LEFT = 0;
	public static final int BUTTON_MOUSE_RIGHT = 1;
	
	// Buttons state
	private static final int BUTTON_NONE = -1;
	
	// Arrow buttons
	public static final int BUTTON_ARROW_UP = 10;
	public static final int BUTTON_ARROW_LEFT = 11;
	public static final int BUTTON_ARROW_RIGHT = 12;
	public static final int BUTTON_ARROW_DOWN = 13;
	
	
	Button mButtonLeft = null;
	Button mButtonRight = null; 
	
	LinearLayout mButtonsArea = null;
	LinearLayout mMousePad = null;
	LinearLayout mScrollPad = null;
	
	GestureDetector mPadMoveDetector = null;
	
	// arrow's buttons (for sending keys as event)
	ImageView mArrowUp = null;
	ImageView mArrowLeft = null;
	ImageView mArrowRight = null;
	ImageView mArrowDown = null;
	
	LinearLayout mArrowsArea = null;
	
	// event handler 
	OnPadActionListener mPadActionListener = null;		
	OnPadButtonClickListener mButtonClickListener = null; 
	
	Context mContext = null;
	
	// handler for dealing with long press
	Handler mHandler = null;
	
	/**
	 * Shared by the UI thread and LongPressChecker. It is true while an arrow is held, and both
	 * sides touch it under mSync when clearing or checking it.
	 */
	volatile boolean mIsArrowButtonDown = false;
	
	// synch object for avoiding long press concurrency
	Object mSync = new Object();
	
	/**
	 * Pad Click Handler
	 * Handle single tap and double tap / click
	 */
	class PadClickHandler implements GestureDetector.OnDoubleTapListener {

		@Override
		public boolean onDoubleTap(MotionEvent arg0) {
			if(mPadActionListener != null)
				mPadActionListener.onPadClick(2);
			return true;
		}

		@Override
		public boolean onDoubleTapEvent(MotionEvent arg0) {
			return false;
		}

		@Override
		public boolean onSingleTapConfirmed(MotionEvent arg0) {
			if(mPadActionListener != null)
				mPadActionListener.onPadClick(1);
				
			return false;
		}
		
	}
	
	/**
	 * Pad Move Gesture Handler
	 * Handle the motion of the "finger" over the pad 
	 */
	class PadMoveGestureHandler extends GestureDetector.SimpleOnGestureListener {
		/*
		* Sends the relative displacement of the finger movement
		*/
		@Override
		public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
			// The distances are the previous position minus the current one, so a finger moving
			// right gives a negative deltaX. The int cast truncates toward zero, so a 0.8 px step
			// is sent as 0.
			if(mPadActionListener != null) 
				mPadActionListener.onPadMove((int)distanceX, (int)distanceY);							
									
			return true;
		}
	}
	
	/**
	 * Default Constructor
	 * @param context
	 */
	public MousePad(Context context) {
		
		super(context);
		
		mContext = context;
		
		LayoutInflater inflater = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		
		// Inflate specific layout of the control 
		inflater.inflate(R.layout.mouse_pad_view, this, true);
		
		init();
	}
	 
	/**
	 * Constructor to be used when this control is created from an XML layout
	 * @param context
	 * @param attrs
	 */
	public MousePad(Context context, AttributeSet attrs) {
		super(context, attrs);
		
		mContext = context;
		
		LayoutInflater inflater = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);		
		
		// Inflate specific layout of the control (from xml file)
		inflater.inflate(R.layout.mouse_pad_view, this, true);
		
		init();
	}	
	
	@Override
	public void finalize() {
	}
	
	/**
	 * Init control and map UI components
	 */
	void init() {
		
		mButtonLeft = (Button) findViewById(R.id.leftButton);
		mButtonRight = (Button) findViewById(R.id.rightButton);
		mMousePad = (LinearLayout) findViewById(R.id.mousePad);
		mScrollPad = (LinearLayout) findViewById(R.id.scrollPad);
		mButtonsArea = (LinearLayout) findViewById(R.id.buttonsLayout);
		
		mArrowsArea = (LinearLayout)findViewById(R.id.arrowsPad);
		mArrowUp = (ImageView)findViewById(R.id.arrowUp);
		mArrowLeft = (ImageView)findViewById(R.id.arrowLeft);
		mArrowRight = (ImageView)findViewById(R.id.arrowRight);
		mArrowDown = (ImageView)findViewById(R.id.arrowDown);
		
		// Both areas start hidden; the visibility setters below reveal them.
		mScrollPad.setVisibility(View.GONE);
		mButtonsArea.setVisibility(View.GONE);
						
		mPadMoveDetector = new GestureDetector(new PadMoveGestureHandler());
		// This replaces the detector's default double-tap listener, so taps are routed to
		// PadClickHandler.
		mPadMoveDetector.setOnDoubleTapListener(new PadClickHandler());
		
		// the pad and the arrow buttons deliver their touch events to this control
		mMousePad.setOnTouchListener(this);
		
		mArrowUp.setOnTouchListener(this);
		mArrowLeft.setOnTouchListener(this);
		mArrowRight.setOnTouchListener(this);
		mArrowDown.setOnTouchListener(this);
		mArrowsArea.setOnTouchListener(this);
		
		// the mouse buttons report their clicks through onMouseButtonClick
		mButtonLeft.setOnClickListener(this::onMouseButtonClick);
		mButtonRight.setOnClickListener(this::onMouseButtonClick);
		
		// The handler is bound to the thread running init, normally the UI thread, so repeats
		// posted by LongPressChecker reach the listener on it.
		mHandler = new Handler();
	}
	
	/****************************************************************************
	 * 								Interfaces
	 *****************************************************************************/
	
	/**************** CALLBACK INTERFACES ****************/
	
	/**
	 * Event triggered while moving the finger in the pad area
	 */
	public interface OnPadActionListener {
		public void onPadMove(int deltaX, int deltaY);		
		public void onPadClick(int type);
	}
	
	/**
	 * Events triggered when one of the mouse or arrow buttons is clicked
	 */
	public interface OnPadButtonClickListener {
		public void onMousePadButtonClick(int button);
		public void onArrowButtonClick(int arrow);
	}
	
	public interface OnScrollPadActionListener {
		public void onScrollPadChange(int delta);
	}
	
	/****************************************************************************
	 * 								Methods
	 *****************************************************************************/
	
	/**
	 * Notifies the listener which mouse button was pressed
	 * @param view
	 */
	public void onMouseButtonClick(View view) {
		
		int button = BUTTON_NONE;
		
		if (view.getId() == R.id.leftButton)
			button = BUTTON_MOUSE_LEFT;
		else if (view.getId() == R.id.rightButton)
			button = BUTTON_MOUSE_RIGHT;
							
		// Views other than the two mouse buttons leave BUTTON_NONE and trigger no callback.
		if((mButtonClickListener != null) && (button != BUTTON_NONE))	
			mButtonClickListener.onMousePadButtonClick(button);	
	}	
	
	public void setMouseButtonsVisibility(int visibility) {			
		// If setVisibility throws, the area falls back to VISIBLE.
		try {
			mButtonsArea.setVisibility(visibility);
		} catch (Exception ex) {
			// something went wrong with the attrs
			// show buttons area
			mButtonsArea.setVisibility(View.VISIBLE);
		} 
	}
	
	public void setScrollPadVisibility(int visibility) {
		try {
			mScrollPad.setVisibility(visibility);
		} catch (Exception ex) {
			// something went wrong with the attrs
			// show scroll pad
			mScrollPad.setVisibility(View.VISIBLE);
		} 
	}
	
	/**
	 * Set the observer for the events triggered by the 
	 * action over the pad
	 * Ex - onPadMove
	 * @param listener
	 */
	public void setOnPadActionListener(OnPadActionListener listener) {
		mPadActionListener = listener;
	}
	
	/**
	 * Set the observer for the events triggered by the buttons
	 * Ex - onMousePadButtonClick
	 * @param listener
	 */
	public void setOnPadButtonClickListener(OnPadButtonClickListener listener) {
		mButtonClickListener = listener;
	}

	/**
	 * Class for controlling long presses on arrow buttons
	 */
	class LongPressChecker extends Thread {
				
		private int arrowId = -1;
		
		public LongPressChecker(int arrowId) {
			this.arrowId = arrowId;
			// Set on the UI thread that handles the press, so a release that follows at once
			// clears it before the repeats start.
			mIsArrowButtonDown = true;
		}
		
		@Override
		public void run() {
			try {
				Thread.sleep(1000);
				while(mIsArrowButtonDown) {
					Thread.sleep(100);
					// The check runs under mSync after each sleep, so a release that arrived
					// during the sleep stops the thread before another click is posted.
					synchronized (mSync) {
						if(!mIsArrowButtonDown)
							return;
					}
						
					mHandler.post(new Runnable() {
						
						@Override
						public void run() {
							// a release handled before this repeat ran has the last word
							if(mIsArrowButtonDown)
								mButtonClickListener.onArrowButtonClick(arrowId);
						}
					});
					
					
				}
			} catch (InterruptedException e) {
			}
		}
	}
	
	/****************************************************************************
	 * 								Event Listeners
	 *****************************************************************************/

	@Override
	public boolean onTouch(View view, MotionEvent event) {
		
		// The method returns true for every view so the pad and arrows keep receiving the rest of
		// the gesture (move, up) after ACTION_DOWN.
		if(view.getId() == R.id.arrowUp) {
			// check action type 
			if(event.getAction() == MotionEvent.ACTION_DOWN) {
				// change arrow asset
				((ImageView)view).setImageResource(R.drawable.my_icon_arrow_u_orange);
				// A press is ignored while any arrow is held, so only one repeater thread runs at
				// a time.
				if((mButtonClickListener != null) && !mIsArrowButtonDown) {
					// triggers the event for arrow's key
					mIsArrowButtonDown = true;					
					new LongPressChecker(BUTTON_ARROW_UP).start();					
					mButtonClickListener.onArrowButtonClick(BUTTON_ARROW_UP);
					
				}
				
					
			} else if(event.getAction() == MotionEvent.ACTION_UP || event.getAction() == MotionEvent.ACTION_CANCEL) {				
										
				synchronized (mSync) {
					// Releasing any arrow, or a cancelled touch on it, clears the shared flag, which
					// ends the running repeater.
					mIsArrowButtonDown = false;	
				}
				
				// change arrow asset
				((ImageView)view).setImageResource(R.drawable.my_icon_arrow_u_white);				
			}
		} else if(view.getId() == R.id.arrowLeft) {
			// check action type 
			if(event.getAction() == MotionEvent.ACTION_DOWN) {
				// change arrow asset
				((ImageView)view).setImageResource(R.drawable.my_icon_arrow_l_orange);
				if((mButtonClickListener != null) && !mIsArrowButtonDown) {
					// triggers the event for arrow's key
					mButtonClickListener.onArrowButtonClick(BUTTON_ARROW_LEFT);
					new LongPressChecker(BUTTON_ARROW_LEFT).start();		
				}				
			} else if(event.getAction() == MotionEvent.ACTION_UP || event.getAction() == MotionEvent.ACTION_CANCEL) {
				synchronized (mSync) {
					mIsArrowButtonDown = false;
				}
			
				// change arrow asset
				((ImageView)view).setImageResource(R.drawable.my_icon_arrow_l_white);				
			}
		} else if(view.getId() == R.id.arrowRight) {
			// check action type 
			if(event.getAction() == MotionEvent.ACTION_DOWN) {
				// change arrow asset
				((ImageView)view).setImageResource(R.drawable.my_icon_arrow_r_orange);
				if((mButtonClickListener != null) && !mIsArrowButtonDown) {
					// triggers the event for arrow's key
					mButtonClickListener.onArrowButtonClick(BUTTON_ARROW_RIGHT);
					new LongPressChecker(BUTTON_ARROW_RIGHT).start();
				}
				
				
			} else if(event.getAction() == MotionEvent.ACTION_UP || event.getAction() == MotionEvent.ACTION_CANCEL) {
				synchronized (mSync) {
					mIsArrowButtonDown = false;
				}
				
				// change arrow asset
				((ImageView)view).setImageResource(R.drawable.my_icon_arrow_r_white);				
			}
		} else if(view.getId() == R.id.arrowDown) {
			// check action type 
			if(event.getAction() == MotionEvent.ACTION_DOWN) {
				// change arrow asset
				((ImageView)view).setImageResource(R.drawable.my_icon_arrow_d_orange);
				if((mButtonClickListener != null) && !mIsArrowButtonDown) {
					// triggers the event for arrow's key
					mButtonClickListener.onArrowButtonClick(BUTTON_ARROW_DOWN);
					new LongPressChecker(BUTTON_ARROW_DOWN).start();
				}
				
				
			} else if(event.getAction() == MotionEvent.ACTION_UP || event.getAction() == MotionEvent.ACTION_CANCEL) {
				synchronized (mSync) {
					mIsArrowButtonDown = false;
				}
				
				// change arrow asset
				((ImageView)view).setImageResource(R.drawable.my_icon_arrow_d_white);				
			}
		} else if (view.getId() == R.id.arrowsPad) {
			// touches on the arrows area itself are consumed without action
		} else if(view.getId() == R.id.mousePad) {
			// The detector turns raw pad events into onPadMove and into single and double clicks.
			mPadMoveDetector.onTouchEvent(event);
		}
				
		return true;
	}

}
