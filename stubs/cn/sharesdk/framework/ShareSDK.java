/* Stand-in for ShareSDK, whose sharing goes to outside platforms: there is nothing here to stop. */
package cn.sharesdk.framework;

import android.content.Context;

public class ShareSDK {
    public static void stopSDK(Context context) {
    }
}
