/*
 * Collects form fields through chained param calls and posts them to ApiConfig.baseUrl plus the
 * path. It returns the reply text together with its parsed JsonObject. send never throws: an
 * IOException is logged and gives a response with neither body nor data, and a reply that is not
 * JSON keeps its body but has null data. The form lives in the instance, so each request should
 * start from a new client made by create.
 */
package com.lormebex.sdk.net.rest;

import android.content.Context;

import com.lormebex.sdk.ApiConfig;
import com.lormebex.sdk.json.JsonObject;
import com.lormebex.sdk.util.SdkLogger;

import org.json.JSONException;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;

/**
 * 以表单 POST 请求登录服务器
 */
public class DefaultRestClient {

    private String path;

    private StringBuilder form = new StringBuilder();

    public static DefaultRestClient create(Context context) {
        return new DefaultRestClient();
    }

    public DefaultRestClient path(String path) {
        this.path = path;
        return this;
    }

    public DefaultRestClient param(String name, Object value) {
        // Null values are left out, so param("a", 1).param("b", null).param("c", "x y") gives
        // a=1&c=x+y.
        if (value != null) {
            try {
                // The ampersand is added only once the form already holds a pair, so it appears
                // only between pairs.
                form.append(form.length() == 0 ? "" : "&").append(URLEncoder.encode(name, "UTF-8"))
                        .append('=').append(URLEncoder.encode(String.valueOf(value), "UTF-8"));
            } catch (IOException e) {
                // URLEncoder declares UnsupportedEncodingException, which is an IOException, even
                // though every Java platform supports UTF-8.
                throw new IllegalStateException(e);
            }
        }
        return this;
    }

    /**
     * 发送请求；请求失败时返回没有内容的响应
     */
    public ApiResponse send() {
        String body;
        try {
            HttpURLConnection connection = (HttpURLConnection) new URL(ApiConfig.baseUrl + path).openConnection();
            connection.setRequestMethod("POST");
            connection.setDoOutput(true);
            connection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
            try (OutputStream out = connection.getOutputStream()) {
                out.write(form.toString().getBytes("UTF-8"));
            }
            // getInputStream throws for HTTP statuses of 400 and above, so such replies also end
            // as an empty response.
            try (InputStream in = connection.getInputStream()) {
                ByteArrayOutputStream bytes = new ByteArrayOutputStream();
                byte[] buffer = new byte[4096];
                for (int n; (n = in.read(buffer)) > 0; ) {
                    bytes.write(buffer, 0, n);
                }
                body = bytes.toString("UTF-8");
            }
        } catch (IOException e) {
            SdkLogger.error("RestClient", path + " failed: " + e);
            return new ApiResponse(null, null);
        }
        try {
            return new ApiResponse(body, new JsonObject(body));
        } catch (JSONException e) {
            return new ApiResponse(body, null);
        }
    }
}
