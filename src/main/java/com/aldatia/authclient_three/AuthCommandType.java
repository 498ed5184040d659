package com.aldatia.authclient_three;

/**
 * The requests of AuthHttpClient. The int value travels in the handler messages and reaches the
 * listeners as their command type.
 */
public enum AuthCommandType {

    /**
     * Listeners compare their type argument with these numbers, so renumbering one breaks that
     * matching.
     */
    OpenIDLogin(1),
    GuestLogin(2),
    QALogin(3),
    QueryOpenID(4),
    BindingOpenID(5),
    SwitchOpenID(6),
    QuerySwitchOpenID(7),
    GetAccTransferToken(8),
    TransferTokenQuery(9),
    UseAccountMigrate(10),
    AccountMigrateLogin(11),
    DeactiveAccount(12),
    QueryFBConnection(13),
    FBBinding(14),
    FBSwitch(15),
    FBLogin(16),
    QueryVIP(17),
    GetHelmetInfo(18),
    GetToolListState(19),
    GetToolListBookmark(20),
    SendDebugLog(21);

    private int intValue;

    AuthCommandType(int Value){
        intValue = Value;
    }

    public int getIntValue(){
        return intValue;
    }
}
