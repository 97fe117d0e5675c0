/*
 * Holds the raw reply text and its parsed JSON. send leaves both null when the request fails, and
 * only data null when the text is not JSON.
 */
package com.lormebex.sdk.net.rest;

import com.lormebex.sdk.json.JsonObject;

public class ApiResponse {

    private String body;

    private JsonObject data;

    public ApiResponse(String body, JsonObject data) {
        this.body = body;
        this.data = data;
    }

    public String getBody() {
        return body;
    }

    public JsonObject getData() {
        return data;
    }
}
