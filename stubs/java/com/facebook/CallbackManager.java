package com.facebook;

import android.content.Intent;

import java.util.HashMap;
import java.util.Map;

/**
 * Stand-in for the Facebook SDK's callback manager: the login and the dialogs register here, by
 * request code, what handles the result of the activity they start; the host's onActivityResult
 * hands every result to onActivityResult, which passes it to the handler of its request code.
 */
public class CallbackManager {

    /** What a login or dialog does with the result of its activity. */
    public interface ResultHandler {
        void onResult(int _nResultCode, Intent _kData);
    }

    public static class Factory {
        public static CallbackManager create() {
            return new CallbackManager();
        }
    }

    private final Map<Integer, ResultHandler> m_kHandlers = new HashMap<Integer, ResultHandler>();

    /** A later handler for the same request code replaces the earlier one. */
    public void registerCallback(int _nRequestCode, ResultHandler _handler) {
        m_kHandlers.put(_nRequestCode, _handler);
    }

    public boolean onActivityResult(int _nRequestCode, int _nResultCode, Intent _kData) {
        ResultHandler handler = m_kHandlers.get(_nRequestCode);
        if (handler == null) {
            return false;
        }
        handler.onResult(_nResultCode, _kData);
        return true;
    }
}
