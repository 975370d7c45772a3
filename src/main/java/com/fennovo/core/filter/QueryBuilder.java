/*
 * Builds quoted JSON key-value fragments for a filter query. Each method returns null when its
 * filter is inactive, so a caller can leave that filter out.
 */
package com.fennovo.core.filter;

public class QueryBuilder {

	public static String categoryParam(String category) {
		return category != null ? "\"category\":\"" + category + "\"" : null;
	}

	static final int[] distanceSteps = { 0, 10, 20, 30, 40, 50, 60, 70, 80, 90, 100, 200, 300, 400, 500 };

	public static String distanceParam(double minInMeters, double maxInMeters) {
		String distance = "";

		int minIndex = 0;
		int maxIndex = distanceSteps.length - 1;

		// highest step (in km) below the minimum
		for (int i = distanceSteps.length - 1; i >= 0; i--) {
			// The two loops widen the range to the enclosing km steps. For min 15000 and max
			// 35000, the first loop stops at index 1, since 10000 < 15000. The second stops at
			// index 4, since 40000 > 35000. The result is "distance": [10,20,30,40].
			if (distanceSteps[i] * 1000 < minInMeters) {
				minIndex = i;
				break;
			}
		}

		// lowest step (in km) above the maximum
		for (int i = 0; i < distanceSteps.length; i++) {
			if (distanceSteps[i] * 1000 > maxInMeters) {
				maxIndex = i;
				break;
			}
		}

		for (int i = minIndex; i <= maxIndex; i++) {
			distance += distanceSteps[i];

			if (i != maxIndex)
				distance += ",";
		}

		distance = "\"distance\": [" + distance + "]";

		// Min 0 and max 500000 select every step, which means no distance filter, so null replaces
		// the full list.
		if (minInMeters == 0 && maxInMeters == 500000) {
			distance = null;
		}

		return distance;
	}

	public static String ratingParam(boolean onlyRated) {
		return !onlyRated ? null : "\"rating\":\"2\"";
	}

	public static String keyValueParam(String key, String value) {
		return value != null ? "\"" + key + "\":\"" + value + "\"" : null;
	}
}
