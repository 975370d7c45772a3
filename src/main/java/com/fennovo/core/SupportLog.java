package com.fennovo.core;

/**
 * Each method passes both strings through unchanged and in the same order.
 */
public class SupportLog
{
	   public static void logInfo(String msg1, String msg2)
	   {
		   com.helpshift.c_2.b(msg1, msg2);
	   }
	   
	   public static void logDebug(String msg1, String msg2)
	   {
		   com.helpshift.c_2.d(msg1, msg2);
	   }
	   
	   public static void logWarning(String msg1, String msg2)
	   {
		   com.helpshift.c_2.a(msg1, msg2);
	   }
	   
	   public static void logError(String msg1, String msg2)
	   {
		   com.helpshift.c_2.c(msg1, msg2);
	   }
}
