package com.hiiir.friday.platform;

/**
 * Stand-in for the Friday store's order: product name, price and id, and the buyer's id.
 */
public class HfPayInfo {

    String m_kProductName;
    double m_fProductPrice;
    String m_kProductId;
    String m_kCustId;

    public void setProductName(String _kProductName) {
        m_kProductName = _kProductName;
    }

    public void setProductPrice(double _fProductPrice) {
        m_fProductPrice = _fProductPrice;
    }

    public void setProductId(String _kProductId) {
        m_kProductId = _kProductId;
    }

    public void setCustId(String _kCustId) {
        m_kCustId = _kCustId;
    }
}
