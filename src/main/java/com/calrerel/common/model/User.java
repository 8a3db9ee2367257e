/*
 * Holds the user's id, which the session reads from its preferences.
 */
package com.calrerel.common.model;

public class User {
	public String id;
}
