package com.facebook;

import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Stand-in for a Graph API request (no Graph server here). The "me" request answers, on the main
 * thread, what the stand-in knows of the user: "id" is the token's user id; other requested
 * fields are left out.
 */
public class GraphRequest {

    public interface GraphJSONObjectCallback {
        void onCompleted(JSONObject _kObject, GraphResponse _kResponse);
    }

    private final AccessToken m_kToken;
    private final GraphJSONObjectCallback m_Callback;
    private Bundle m_kParameters = new Bundle();

    private GraphRequest(AccessToken _kToken, GraphJSONObjectCallback _callback) {
        m_kToken = _kToken;
        m_Callback = _callback;
    }

    public static GraphRequest newMeRequest(AccessToken _kToken, GraphJSONObjectCallback _callback) {
        return new GraphRequest(_kToken, _callback);
    }

    public void setParameters(Bundle _kParameters) {
        m_kParameters = _kParameters;
    }

    public void executeAsync() {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            public void run() {
                JSONObject kMe = new JSONObject();
                String kFields = m_kParameters.getString("fields", "id");
                try {
                    for (String kField : kFields.split(",")) {
                        if (kField.trim().equals("id")) {
                            kMe.put("id", m_kToken.getUserId());
                        }
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                m_Callback.onCompleted(kMe, new GraphResponse(kMe));
            }
        });
    }
}
