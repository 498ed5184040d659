package com.aldatia.authclient_three;

/**
 * The events NPPlayGameSDK reports to its onNPServiceListener; the code travels as the event's
 * code and valueOf(int) turns it back into the key.
 */
public enum NPCallBackKeys {

    /**
     * Listeners get these numbers as the event's code; changing one changes what the game
     * receives.
     */
    NPSignInSuccess(1),
    BindindSuccess(2),
    SwitchAccountSuccess(3),
    SwitchAccountError(4),
    SwitchBindDialogClose(5),
    AccountTransferSuccess(6),
    AccountTransferDialogClose(7),
    GooglePlaySignInSuccess(8),
    PermissionsDenied(9);

    private int intValue;

    NPCallBackKeys(int Value) {
        intValue = Value;
    }

    public int getIntValue() {
        return intValue;
    }

    /** The key of code; null for a code the SDK never sends. */
    public static NPCallBackKeys valueOf(int code) {
        for (NPCallBackKeys key : values()) {
            if (key.intValue == code) {
                return key;
            }
        }
        return null;
    }
}
