/*
 * Pairs a goal status with a JSON payload for logging as one JSON string.
 */
package com.inmobi.adtracker.androidsdk.events;

import com.inmobi.common.util.Logger;

import org.json.JSONObject;

public class EventRecord {
	private GoalStatus status;
	private JSONObject payload;

	public EventRecord(GoalStatus status, JSONObject payload) {
		this.status = status;
		this.payload = payload;
	}

	@Override
	public String toString() {
		JSONObject json = new JSONObject();

		// The output takes the form {"t": code, "v": payload}, e.g. GOAL_DUMPED gives t=2; if a
		// put fails, the fields already added are still returned.
		try {
			json.put("t", status.getCode());
			json.put("v", payload);
		} catch (Exception e) {
			Logger.error(
					"IMAdTrackerSDK_V_2_5_3",
					"Unable to log json.", e);
		}

		return json.toString();
	}
}
