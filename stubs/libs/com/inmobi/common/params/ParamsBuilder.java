package com.inmobi.common.params;

import android.content.Context;

import java.util.HashMap;
import java.util.Map;

/**
 * Stand-in for a piece of the InMobi ad-tracker SDK (an ad service, not rebuilt): just enough for
 * the SDK files of the first commit to compile and run; it sends nothing.
 */
public class ParamsBuilder {
	public static Map build(Context context, Object paramsConfig) {
		return new HashMap();
	}
}
