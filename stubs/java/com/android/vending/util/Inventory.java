package com.android.vending.util;

import java.util.ArrayList;
import java.util.List;

/**
 * Stand-in for what the user owns in Google Play: the purchases not consumed yet.
 */
public class Inventory {

    private final List<Purchase> m_kPurchases;

    Inventory(List<Purchase> _kPurchases) {
        m_kPurchases = _kPurchases;
    }

    /** A new list, which the caller may change. */
    public List<Purchase> getAllPurchases() {
        return new ArrayList<Purchase>(m_kPurchases);
    }
}
