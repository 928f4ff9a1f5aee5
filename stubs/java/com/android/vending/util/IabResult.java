package com.android.vending.util;

/**
 * Stand-in for the billing helper's outcome: a response code (0 is success, see IabHelper) and a
 * message that ends with "(response: code)".
 */
public class IabResult {

    private final int m_nResponse;
    private final String m_kMessage;

    public IabResult(int _nResponse, String _kMessage) {
        m_nResponse = _nResponse;
        // Real class appends the code's description instead.
        m_kMessage = _kMessage + " (response: " + _nResponse + ")";
    }

    public String getMessage() {
        return m_kMessage;
    }

    public boolean isSuccess() {
        return m_nResponse == IabHelper.BILLING_RESPONSE_RESULT_OK;
    }

    public boolean isFailure() {
        return !isSuccess();
    }

    @Override
    public String toString() {
        return "IabResult: " + m_kMessage;
    }
}
