/*
 * Stand-in for RongCloud's IM kit (io.rong.imkit.RongIM), a chat service that needs RongCloud's
 * servers. It keeps the current user that it is given until its client disconnects.
 */
package io.rong.imkit;

import io.rong.imlib.RongIMClient;
import io.rong.imlib.model.UserInfo;

public class RongIM {
    private static final RongIM INSTANCE = new RongIM();
    private final RongIMClient client = new RongIMClient(this);
    private UserInfo currentUserInfo;

    public static RongIM getInstance() {
        return INSTANCE;
    }

    public RongIMClient getRongIMClient() {
        return client;
    }

    public void setCurrentUserInfo(UserInfo userInfo) {
        currentUserInfo = userInfo;
    }

    public UserInfo getCurrentUserInfo() {
        return currentUserInfo;
    }

    /** No messages are sent here, so there is nothing to attach the user to. */
    public void setMessageAttachedUserInfo(boolean state) {
    }
}
