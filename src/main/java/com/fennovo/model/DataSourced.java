/*
 * Base type recording whether an object came from database or network.
 */
package com.fennovo.model;

public class DataSourced {
	public enum DataSource {
		DB, Network;
	}

	public DataSource source;
}
