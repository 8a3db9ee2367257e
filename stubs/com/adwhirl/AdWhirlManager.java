/*
 * Stand-in for the AdWhirl ad SDK, which cannot be had here: there is no ad configuration to expire.
 */
package com.adwhirl;

public class AdWhirlManager {
	public static void setConfigExpireTimeout(long timeout) {
	}
}
