package com.aldatia.toollist_three.tool;

/**
 * The requests of ToolListHttpClient. The int value reaches the listeners as their type.
 */
public enum ToolListCommandType {

    /**
     * Values run from 1 to 10 in declaration order. Changing one changes the type that listeners
     * receive for that request.
     */
    GetToollistBanner(1),
    GetAnnouncementListMainPage(2),
    GetAnnouncementListSecondPage(3),
    GetCustomerServicePage(4),
    GetMemberListItemTitle(5),
    QRCodeLogin(6),
    GameToolsVVIPMainTitle(7),
    GetVIPMemberQualifications(8),
    GameToolsVVIPNewDiscountInfo(9),
    GetVIPGiftListInfo(10);

    private int intValue;

    ToolListCommandType(int Value){
        intValue = Value;
    }

    public int getIntValue(){
        return intValue;
    }
}
