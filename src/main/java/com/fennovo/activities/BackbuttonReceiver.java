package com.fennovo.activities;

/**
 * Receives back button presses.
 */
public interface BackbuttonReceiver
{
	/**
	 * Implemented by components that want back presses passed to them.
	 */
	public boolean onBackPressed();
}
