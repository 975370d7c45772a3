package com.crittercism.app;

import org.json.JSONObject;

/**
 * Stand-in for the Crittercism agent's configuration (a monitoring service, not rebuilt).
 */
public class CrittercismConfig {
	private final JSONObject mSettings;

	public CrittercismConfig(JSONObject settings) {
		mSettings = settings;
	}
}
