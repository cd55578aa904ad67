/* Stand-in for Qiniu's ResponseInfo: how an upload ended, OK or with an error. */
package com.qiniu.android.http;

public class ResponseInfo {
    private final String error;

    public ResponseInfo(String error) {
        this.error = error;
    }

    public boolean isOK() {
        return error == null;
    }
}
