/*
 * Because getInt is overridden to call optInt, a field that holds something other than a number
 * also reads as 0 instead of throwing JSONException.
 */
package com.lormebex.sdk.json;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 服务器返回的 JSON 对象；缺少的整数字段读作 0
 */
public class JsonObject extends JSONObject {

    public JsonObject(String json) throws JSONException {
        super(json);
    }

    @Override
    public int getInt(String name) {
        return optInt(name);
    }
}
