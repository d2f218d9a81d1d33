/*
 * Builds the JSON objects that the plugin modules pass to script callbacks. Each has the keys
 * code, msg and data, and callers may add more keys, such as "type", before invoking.
 */
package com.fennoria.plugins;

import com.alibaba.fastjson.JSONObject;

class Callback {

    /**
     * The caller chooses the code. success below always sends "1" and failure always sends "0".
     */
    static JSONObject buildResult(String code, Object data, String msg) {
        JSONObject result = new JSONObject();
        result.put("code", code);
        result.put("msg", msg);
        result.put("data", data);
        return result;
    }


    static JSONObject failure(Object data, String msg) {
        JSONObject result = new JSONObject();
        result.put("code", "0");
        result.put("msg", msg);
        result.put("data", data);
        return result;
    }


    static JSONObject success(Object data, String msg) {
        JSONObject result = new JSONObject();
        result.put("code", "1");
        result.put("msg", msg);
        result.put("data", data);
        return result;
    }
}
