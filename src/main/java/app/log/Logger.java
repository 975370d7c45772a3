/*
 * Gates each log call on a shared minimum level, builds the message text and hands it to the
 * Android log through a single Printer. Every public method first compares its own level with
 * settings.level and returns 0 without any formatting when the call is below it. Otherwise the
 * template becomes text via Strings.asString and is filled by String.format only when arguments
 * are given. The result goes to Printer.println, whose return value is passed back. At DEBUG or
 * lower, the Printer also runs the message through a date and thread-name format step and appends
 * the caller's file and line to the tag.
 */
package app.log;

import android.util.Log;

import java.text.DateFormat;
import java.text.SimpleDateFormat;

public final class Logger {

	/**
	 * Holds the minimum level, tag and format; its one instance is shared by Logger and Printer,
	 * and the VERBOSE default lets every call through.
	 */
	public static class Settings {
		protected Settings() { }

		protected int    level  = Log.VERBOSE;
		protected String format = "";
		protected String tag    = "";

	}

	public static class Printer {

		public int println(final int level, final String message) {
			// Returns what Log.println reports, the number of bytes written.
			return Log.println(level, buildTag(), formatMessage(message));
		}

		protected String formatMessage(final String message) {
			String result = message;
			
			if (settings.level <= Log.DEBUG) {
				final DateFormat df = new SimpleDateFormat("");
				final String date = df.format(System.currentTimeMillis());
				final String thread = Thread.currentThread().getName();
				
	            result = String.format("", date, thread, message);
			}
			return result;
		}

		protected static String buildTag() {
			
			String result = settings.tag;
			
			if (settings.level <= Log.DEBUG) {
				final StackTraceElement[] es = Thread.currentThread().getStackTrace();
				// index of the caller of the public logging method
				final StackTraceElement e = es[5];
				
				// getFileName can return null, which string concatenation turns into the text
				// "null" in the tag.
				final String className = e.getFileName();
				result = settings.tag + "/" + className + ":" + e.getLineNumber();
			}
			return result;
		}

	}

	private static final Settings settings = new Settings();
	private static Printer printer = new Printer();

	public static int verbose(final Object template, final Object... args) {
		if (settings.level > Log.VERBOSE) return 0;

		final String pattern = Strings.asString(template);
		// String.format runs only when arguments are given, so a template holding a literal % and
		// no args is logged unchanged; debug("%d items", 3) gives "3 items".
		final String message = args.length > 0 ? String.format(pattern, args) : pattern;
		return printer.println(Log.VERBOSE, message);
	}

	public static int debug(final Object template, final Object... args) {
		
		if (settings.level > Log.DEBUG) return 0;
		
		final String pattern = Strings.asString(template);
		final String message = args.length > 0 ? String.format(pattern, args) : pattern;
		return printer.println(Log.DEBUG, message);
	}

	public static int debugWithThrowable(final Throwable throwable, final Object template, final Object... args) {
		
		if (settings.level > Log.DEBUG) return 0;

		final String pattern = Strings.asString(template);
		final String message = args.length > 0 ? String.format(pattern, args) : pattern;
		// The stack trace follows the message on a new line, so both land in one log entry.
		final String result = message + '\n' + Log.getStackTraceString(throwable);
		return printer.println(Log.DEBUG, result);
	}

	public static int errorStackTrace(final Throwable throwable) {
		// Logs only the throwable's stack trace, with no message text.
		return settings.level <= Log.ERROR ? printer.println(Log.ERROR, Log.getStackTraceString(throwable)) : 0;
	}

	public static int error(final Object template, final Object... args) {
			
		if (settings.level > Log.ERROR) return 0;
		
		final String pattern = Strings.asString(template);
		final String message = args.length > 0 ? String.format(pattern, args) : pattern;
		return printer.println(Log.ERROR, message);
	}

	public static int errorWithThrowable(final Throwable throwable, final Object template, final Object... args) {
		
		if (settings.level > Log.ERROR) return 0;

		final String pattern = Strings.asString(template);
		final String message = args.length > 0 ? String.format(pattern, args) : pattern;
		final String result = message + '\n' + Log.getStackTraceString(throwable);
		return printer.println(Log.ERROR, result);
	}

}
