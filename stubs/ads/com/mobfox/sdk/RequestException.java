/*
 * STAND-IN, not the MobFox SDK: why a banner request failed.
 */
package com.mobfox.sdk;

public class RequestException extends Exception {
}
