/* Stand-in for xUtils' HttpException: a request that failed, by HTTP status or I/O error. */
package com.lidroid.xutils.exception;

public class HttpException extends Exception {

    public HttpException(String message) {
        super(message);
    }
}
