package com.aldatia.authclient_three;

import android.graphics.Bitmap;

/**
 * One tab of the tool list, from the bookmark answer: its type (Banner, 9sGroup, Account, 9sCs,
 * VIP), its title and the images of its button when pressed and released.
 */
public class NPBookMarkData {

    /**
     * Set only by the constructor; nothing here changes a tab after it is built.
     */
    private String bookmarkType;
    private String bookmarkTitle;
    private Bitmap bookmarkBitmapPressed;
    private Bitmap bookmarkBitmapRelease;

    /**
     * The bitmaps are held as given, not copied, so recycling one elsewhere leaves this tab
     * holding a recycled bitmap.
     */
    public NPBookMarkData(String bookmarkType, String bookmarkTitle, Bitmap bookmarkBitmapPressed, Bitmap bookmarkBitmapRelease) {
        this.bookmarkType = bookmarkType;
        this.bookmarkTitle = bookmarkTitle;
        this.bookmarkBitmapPressed = bookmarkBitmapPressed;
        this.bookmarkBitmapRelease = bookmarkBitmapRelease;
    }

    public String getBookmarkType() {
        return bookmarkType;
    }

    public String getBookmarkTitle() {
        return bookmarkTitle;
    }

    public Bitmap getBookmarkBitmapPressed() {
        return bookmarkBitmapPressed;
    }

    public Bitmap getBookmarkBitmapRelease() {
        return bookmarkBitmapRelease;
    }
}
