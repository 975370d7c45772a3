/*
 * Setters for a request's location, category, ground, language and best-only filters.
 */
package com.fennovo.requests;

public interface Filterable {

	void setLocation(double latitude, double longitude);

	void setCategory(String string);

	void setGround(String string);

	void setLanguage(String string);

	void setOnlyTheBest(boolean onlytheBest);

}
