/* Stand-in for xUtils' ResponseInfo: the body of a successful response. */
package com.lidroid.xutils.http;

public class ResponseInfo<T> {
    public final T result;

    @SuppressWarnings("unchecked")
    public ResponseInfo(Object result) {
        this.result = (T) result;
    }
}
