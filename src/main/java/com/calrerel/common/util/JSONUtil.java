package com.calrerel.common.util;

/** Base of the apps' JSON helpers. */
public class JSONUtil {
	protected static final String TAG = "IDJSONUtil";
}
