package com.dorrevik.to;

/**
 * The order handed to the payment page.
 */
public class DorrevikPaymentTO {
    public String mid;
    public String gid;
    public String sid;
    public String uif;
    public String utp;
    public String eif;
    public String bakurl;
    public String timestamp;
}
