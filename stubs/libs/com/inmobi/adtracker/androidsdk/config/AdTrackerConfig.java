package com.inmobi.adtracker.androidsdk.config;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Stand-in for a piece of the InMobi ad-tracker SDK (an ad service, not rebuilt): just enough for
 * the SDK files of the first commit to compile and run; it sends nothing.
 */
public class AdTrackerConfig {
	private final EventConfig mEventConfig = new EventConfig();
	private final GoalSettings mGoalSettings = new GoalSettings();

	public Object getParamsConfig() {
		return null;
	}

	public void updateFromJson(JSONObject json) {
		mEventConfig.updateFromJson(json);
	}

	public JSONObject toJson() throws JSONException {
		return mEventConfig.toJson();
	}

	public EventConfig getEventConfig() {
		return mEventConfig;
	}

	public GoalSettings getGoalSettings() {
		return mGoalSettings;
	}

	public static class GoalSettings {
		public int getMaxRetryDelay() {
			return 0;
		}
	}
}
