/*
 * Thin logging facade that forwards the tag and message unchanged to HelpshiftLog, one method per
 * level: info, debug, warn and error.
 */
package com.fennovo.core;

public class SupportLog
{
	   public static void logInfo(String tag, String message)
	   {
		   com.helpshift.HelpshiftLog.info(tag, message);
	   }
	   
	   public static void logDebug(String tag, String message)
	   {
		   com.helpshift.HelpshiftLog.debug(tag, message);
	   }
	   
	   public static void logWarning(String tag, String message)
	   {
		   com.helpshift.HelpshiftLog.warn(tag, message);
	   }
	   
	   public static void logError(String tag, String message)
	   {
		   com.helpshift.HelpshiftLog.error(tag, message);
	   }
}
