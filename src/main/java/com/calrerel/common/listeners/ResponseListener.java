/*
 * Callback pair for a server task: the raw response string on success, the exception on failure.
 */
package com.calrerel.common.listeners;

public interface ResponseListener {
	void onComplete(String response);

	void onException(Exception e);
}
