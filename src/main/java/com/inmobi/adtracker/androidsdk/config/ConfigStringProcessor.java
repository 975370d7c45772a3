/*
 * Passes each fetched config string to ConfigManager.processConfig, returning its merged result or
 * null.
 */
package com.inmobi.adtracker.androidsdk.config;

import com.inmobi.common.config.ConfigFetcher;

final class ConfigStringProcessor implements ConfigFetcher.ConfigProcessor {

	@Override
	public String process(String data) {
		return ConfigManager.processConfig(data);
	}

}
