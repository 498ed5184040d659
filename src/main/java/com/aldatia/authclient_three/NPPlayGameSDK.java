package com.aldatia.authclient_three;

import java.util.ArrayList;
import java.util.List;

/**
 * The SDK core. The state below is shared by the network clients, the tool list and the chat room.
 */
public class NPPlayGameSDK {

    /** false sends the clients' https addresses over http */
    public static boolean sslStatus = true;

    // tool list
    public static String toollistServerID = "";
    public static String toollistRoleID = "";
    public static int toollistPosition = 0;
    public static int toollistYaxis = 0;
    public static String boardLogdate = "";
    public static boolean isVIPPlayer = false;
    public static List<NPBookMarkData> npBookMarkDataList = new ArrayList<>();

    // chat room
    public static int chatPageIndex = 0;
}
