package com.fennovo.core;

/**
 * Each method passes both strings through unchanged and in the same order.
 */
public class SupportLog
{
	   public static void logInfo(String msg1, String msg2)
	   {
		   com.helpshift.HelpshiftLog.info(msg1, msg2);
	   }
	   
	   public static void logDebug(String msg1, String msg2)
	   {
		   com.helpshift.HelpshiftLog.debug(msg1, msg2);
	   }
	   
	   public static void logWarning(String msg1, String msg2)
	   {
		   com.helpshift.HelpshiftLog.warn(msg1, msg2);
	   }
	   
	   public static void logError(String msg1, String msg2)
	   {
		   com.helpshift.HelpshiftLog.error(msg1, msg2);
	   }
}
