package com.aldatia.authclient_three;

import android.widget.ImageView;

import java.io.Serializable;

/**
 * One channel of the chat room: its tab's name and icons (drawable names, normal and pressed) and
 * the branch it shows. It travels to NPChatActivity as an extra; the tab's icon view is kept only
 * in the activity.
 */
public class NPChatChannelData implements Serializable {

    /**
     * Fixed, so a serialized extra keeps matching this class as long as its fields stay
     * compatible.
     */
    private static final long serialVersionUID = 1L;

    private final String channelName;
    private final String branchName;
    private final String branchTag;
    private final String iconFileName;
    private final String iconPressFileName;
    /**
     * ImageView is not Serializable, so it is transient: after the extra is read back it is null
     * until setIconImg is called.
     */
    private transient ImageView iconImg;

    public NPChatChannelData(String channelName, String branchName, String branchTag, String iconFileName,
            String iconPressFileName) {
        this.channelName = channelName;
        this.branchName = branchName;
        this.branchTag = branchTag;
        this.iconFileName = iconFileName;
        this.iconPressFileName = iconPressFileName;
    }

    public String getChannelName() {
        return channelName;
    }

    public String getBranchName() {
        return branchName;
    }

    public String getBranchTag() {
        return branchTag;
    }

    public String getIconFileName() {
        return iconFileName;
    }

    public String getIconPressFileName() {
        return iconPressFileName;
    }

    public ImageView getIconImg() {
        return iconImg;
    }

    public void setIconImg(ImageView iconImg) {
        this.iconImg = iconImg;
    }
}
