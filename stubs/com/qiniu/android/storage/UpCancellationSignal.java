/* Stand-in for Qiniu's UpCancellationSignal: asked before each step of an upload. */
package com.qiniu.android.storage;

public interface UpCancellationSignal {
    boolean isCancelled();
}
