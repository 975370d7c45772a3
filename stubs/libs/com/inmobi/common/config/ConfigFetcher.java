package com.inmobi.common.config;

import android.content.Context;

import com.inmobi.common.util.SdkException;

import java.util.Map;

/**
 * Stand-in for a piece of the InMobi ad-tracker SDK (an ad service, not rebuilt): just enough for
 * the SDK files of the first commit to compile and run; it sends nothing.
 */
public class ConfigFetcher {
	public interface ConfigProcessor {
		String process(String data);
	}

	public static class Result {
		private final String mData;

		Result(String data) {
			mData = data;
		}

		public String getData() {
			return mData;
		}
	}

	/** No config server here: the processor gets an empty config. */
	public static Result fetch(String product, Context context, Map params, ConfigProcessor processor) throws SdkException {
		return new Result(processor.process("{}"));
	}
}
