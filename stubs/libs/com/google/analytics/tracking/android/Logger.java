package com.google.analytics.tracking.android;

/**
 * Stand-in for Google Analytics v3's Logger (analytics service, not rebuilt).
 */
public class Logger {
	public enum LogLevel { VERBOSE, INFO, WARNING, ERROR }

	private LogLevel mLevel = LogLevel.WARNING;

	public void setLogLevel(LogLevel level) {
		mLevel = level;
	}
}
