/*
 * STAND-IN, not the MobFox SDK: the listener of a MobFoxView's requests, with the calls the app
 * implements.
 */
package com.mobfox.sdk;

public interface BannerListener {
	void bannerLoadSucceeded();

	void noAdFound();

	void bannerLoadFailed(RequestException cause);
}
