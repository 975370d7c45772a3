package com.inmobi.adtracker.androidsdk.events;

/** 
 * Various states of a goal status
 * 
 */
public enum GoalStatus {
	/**
	 * These codes are written under "t" by EventRecord; changing them changes the reported values.
	 */
	GOAL_SUCCESS(0), GOAL_FAILURE(1), GOAL_DUMPED(2);

	private int code;

	private GoalStatus(int code) {
		this.code = code;
	}

	public int getCode() {
		return this.code;
	}

}
