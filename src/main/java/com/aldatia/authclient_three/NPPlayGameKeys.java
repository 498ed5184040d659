package com.aldatia.authclient_three;

/**
 * Keys of the Bundle that NPPlayGameSDK's events carry.
 */
public enum NPPlayGameKeys {
    /**
     * Bundle keys are these names via toString(); renaming one changes the key the game reads.
     */
    NPGameUid,
    TOKEN,
    IsGooglePlayBinding,
    ICONIMAGEURL,
    DISPLAYNAME
}
