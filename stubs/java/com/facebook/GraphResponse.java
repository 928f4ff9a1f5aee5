package com.facebook;

import org.json.JSONObject;

/**
 * Stand-in for a Graph API answer: the JSON object answered.
 */
public class GraphResponse {

    private final JSONObject m_kObject;

    public GraphResponse(JSONObject _kObject) {
        m_kObject = _kObject;
    }
}
