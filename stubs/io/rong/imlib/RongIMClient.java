/* Stand-in for RongCloud's IM client: disconnecting ends the session, so the kit forgets its user. */
package io.rong.imlib;

import io.rong.imkit.RongIM;

public class RongIMClient {
    private final RongIM kit;

    public RongIMClient(RongIM kit) {
        this.kit = kit;
    }

    public void disconnect(boolean isReceivePush) {
        kit.setCurrentUserInfo(null);
    }
}
