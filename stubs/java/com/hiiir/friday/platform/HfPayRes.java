package com.hiiir.friday.platform;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * Stand-in for the Friday store's payment answer, carried as extra "order_result" of the payment
 * activity's result (see HfPlatform): order serial number, product id, buyer id and amount.
 */
public class HfPayRes implements Parcelable {

    private final String m_kSn;
    private final String m_kProductId;
    private final String m_kCustId;
    private final double m_fAmount;

    public HfPayRes(String _kSn, String _kProductId, String _kCustId, double _fAmount) {
        m_kSn = _kSn;
        m_kProductId = _kProductId;
        m_kCustId = _kCustId;
        m_fAmount = _fAmount;
    }

    public String getSn() {
        return m_kSn;
    }

    public String getProductId() {
        return m_kProductId;
    }

    public String getCustId() {
        return m_kCustId;
    }

    public double getAmount() {
        return m_fAmount;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel _kOut, int _nFlags) {
        _kOut.writeString(m_kSn);
        _kOut.writeString(m_kProductId);
        _kOut.writeString(m_kCustId);
        _kOut.writeDouble(m_fAmount);
    }

    public static final Parcelable.Creator<HfPayRes> CREATOR = new Parcelable.Creator<HfPayRes>() {
        public HfPayRes createFromParcel(Parcel _kIn) {
            return new HfPayRes(_kIn.readString(), _kIn.readString(), _kIn.readString(), _kIn.readDouble());
        }

        public HfPayRes[] newArray(int _nSize) {
            return new HfPayRes[_nSize];
        }
    };
}
