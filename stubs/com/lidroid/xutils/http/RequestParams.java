/* Stand-in for xUtils' RequestParams: the body parameters of a POST, sent as a form. */
package com.lidroid.xutils.http;

import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

public class RequestParams {
    private final List<String> body = new ArrayList<>();

    public void addBodyParameter(String name, String value) {
        body.add(URLEncoder.encode(name, StandardCharsets.UTF_8) + "="
                + URLEncoder.encode(value == null ? "" : value, StandardCharsets.UTF_8));
    }

    public String toFormBody() {
        return String.join("&", body);
    }
}
