/*
 * STAND-IN, not the AdMob SDK: a banner view that is inflated from XML. Every request finds no
 * ad: the listener is told so on the UI thread, and the view shows nothing.
 */
package com.google.ads;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.FrameLayout;

public class AdView extends FrameLayout implements Ad {

	private AdListener mListener;

	public AdView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public void setAdListener(AdListener listener) {
		mListener = listener;
	}

	public void loadAd(AdRequest request) {
		post(new Runnable() {
			@Override
			public void run() {
				if (mListener != null)
					mListener.onFailedToReceiveAd(AdView.this, AdRequest.ErrorCode.NO_FILL);
			}
		});
	}

	/**
	 * Does nothing here, whereas the AdMob SDK's stopLoading cancels a pending ad request.
	 */
	public void stopLoading() {
	}
}
