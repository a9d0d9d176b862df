/*
 * STAND-IN, not the AdMob SDK: the ad that AdListener's calls name. It holds nothing; the app
 * calls no member of it.
 */
package com.google.ads;

public interface Ad {
}
