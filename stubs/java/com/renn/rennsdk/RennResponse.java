/*
 * Stand-in for the Renren SDK's RennResponse, which no registry serves: the JSON object a request
 * answered.
 */
package com.renn.rennsdk;

import org.json.JSONObject;

public class RennResponse {

    private final JSONObject mResponseObject;

    RennResponse(JSONObject responseObject) {
        mResponseObject = responseObject;
    }

    public JSONObject getResponseObject() {
        return mResponseObject;
    }
}
