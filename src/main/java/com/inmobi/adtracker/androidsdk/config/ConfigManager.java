package com.inmobi.adtracker.androidsdk.config;

import android.content.Context;

import com.inmobi.common.config.ConfigFetcher;
import com.inmobi.common.params.ParamsBuilder;
import com.inmobi.common.util.JsonUtil;
import com.inmobi.common.util.Logger;
import com.inmobi.common.util.SdkException;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * All state is static, so one config is shared by every caller in the process.
 */
public class ConfigManager {

	private static Context appContext = null;

	private static AdTrackerConfig sdkConfig = new AdTrackerConfig();

	private static JSONObject commonConfig = null;

	private static final ConfigFetcher.ConfigProcessor configParser = new ConfigStringProcessor();

	private static Map paramsMap = new HashMap();

	/**
	 * Each call runs refresh, and callers get the same sdkConfig instance, updated in place.
	 */
	public static AdTrackerConfig getConfig(Context context) {
		refresh(context);
		return sdkConfig;
	}

	private static void init(Context context) {
		// Only the first call with a non-null context initializes. A null context before that
		// throws; a null context afterwards is ignored.
		if (context != null && appContext == null) {
			if (appContext == null) {

				// The application context is kept rather than the caller's context.
				appContext = context.getApplicationContext();

				// build parameters to fetch config
				paramsMap = buildParams(context);

				try {
					// A failed first fetch is ignored and sdkConfig keeps its defaults.
					processConfig(ConfigFetcher.fetch("iat", context,
							paramsMap, configParser).getData());
				} catch (SdkException e) {
					// Ignore this exception
				}
			}
		} else {
			if (appContext == null && context == null) {
				throw new NullPointerException();
			}
		}
	}

	/**
	 * Initializes the manager if needed and then requests the config.
	 */
	private static void refresh(Context context) {
		init(context);
		try {
			// The result is discarded and every exception swallowed, so getConfig always returns
			// the current config.
			ConfigFetcher.fetch("iat", context, paramsMap, configParser);
		} catch (Exception e) {
			// Ignore this exception
		}
	}

	public static Map buildParams(Context context) {
		// Depends on appContext, so it only has a context once init has run.
		return ParamsBuilder.build(appContext,
				sdkConfig.getParamsConfig());
	}

	static String processConfig(String data) {
		// Built from the params config as it stands before this update is applied.
		paramsMap = buildParams(appContext);

		JSONObject root = null;

		try {

			root = new JSONObject(data);

			// if common is not present create an empty json object
			JSONObject common = null;
			try {
				// A missing or non-object "common" falls back to an empty object.
				common = root.getJSONObject("common");
			} catch (Exception e) {
				common = new JSONObject();
			}

			// if AND is not present create an empty json object
			JSONObject and = null;
			try {
				// Same fallback for "AND".
				and = root.getJSONObject("AND");
			} catch (Exception e) {
				and = new JSONObject();
			}

			// merge common with and
			commonConfig = JsonUtil.merge(and, common, true);

			// update sdk config
			sdkConfig.updateFromJson(commonConfig);

			// AND is replaced by sdkConfig's own serialization, so it holds only the keys toJson
			// writes.
			try {
				// replace AND with the merged json
				root.put("AND", sdkConfig.toJson());
				
				// return merged config
				return root.toString();
			} catch (JSONException e) {
				// Ignore this exception
			}

		} catch (Exception e) {
			Logger.error("IMAdTrackerSDK_V_2_5_3",
					"Config couldn't be parsed", e);
		}

		// Reached on a parse or serialization failure; in the latter case sdkConfig has already
		// been updated.
		return null;

	}
}
