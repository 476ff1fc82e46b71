package com.dorrevik.net.payment;

import android.os.Bundle;

import com.dorrevik.error.DorrevikError;
import com.dorrevik.to.DorrevikPaymentTO;

public interface PaymentListener {

    public void onComplete(Bundle values);

    public void onError(Error e);

    public void onDorrevikError(DorrevikError e);

    /** The query of the payment page for this order, signed. */
    public String onQueryStringCreate(DorrevikPaymentTO paymentTO);
}
