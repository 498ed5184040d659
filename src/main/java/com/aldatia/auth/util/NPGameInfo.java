/*
 * Process-wide mutable static fields, each starting as an empty string or zero.
 */
package com.aldatia.auth.util;

public class NPGameInfo {
	
	public static String serverid = "";
	public static String roleid = "";
	public static int startY = 0;
	public static int Country = 0;
	public static String slanguage = "";
}
