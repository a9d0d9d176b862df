/*
 * STAND-IN, not the MobFox SDK: a banner view that is inflated from XML. Every request finds no
 * ad: the listener is told so on the UI thread, and the view shows nothing.
 */
package com.mobfox.sdk;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.FrameLayout;

public class MobFoxView extends FrameLayout {

	private BannerListener mListener;

	public MobFoxView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public void setBannerListener(BannerListener listener) {
		mListener = listener;
	}

	public void loadNextAd() {
		post(new Runnable() {
			@Override
			public void run() {
				if (mListener != null)
					mListener.noAdFound();
			}
		});
	}

	public void pause() {
	}

	public void resume() {
	}
}
