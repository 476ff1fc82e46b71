/*
 * Builds a demo screen of five stacked buttons that exercise the SDK: a web login dialog, a read
 * of the member fields the SDK caches in shared preferences, a token refresh and a logout on
 * worker threads, and a payment dialog whose signed query string the listener builds. One Dorrevik
 * instance, created in onCreate from the app id and key fields, is shared by the login, refresh
 * and logout handlers. The read, refresh and logout buttons act on values that a successful login
 * stores. Until a token is stored, refresh sends no request and logout only stops the service if
 * it is running.
 */
package com.dorrevik.activity;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;

import com.dorrevik.error.DialogError;
import com.dorrevik.error.DorrevikError;
import com.dorrevik.net.DialogListener;
import com.dorrevik.net.Dorrevik;
import com.dorrevik.net.ServiceListener;
import com.dorrevik.net.payment.DorrevikPayment;
import com.dorrevik.net.payment.PaymentListener;
import com.dorrevik.to.DorrevikPaymentTO;
import com.dorrevik.util.Util;

import java.net.URLEncoder;
import java.text.SimpleDateFormat;
import java.util.Date;

public class DemoActivity extends Activity {
	/**
	 * appId and appKey go only to the Dorrevik constructor; merchantkey is appended to the payment
	 * signature input and never placed in the query string.
	 */
	private String appId= "YOUR_APP_ID";
	private String appKey= "YOUR_APP_KEY";
	private String merchantkey="YOUR_MERCHANT_KEY";
	public void onCreate(Bundle savedInstanceState) {
		   super.onCreate(savedInstanceState);

		// Declared final so the anonymous click listeners below can capture it; the login, refresh
		// and logout handlers all use this one instance and so the same id and key.
		final Dorrevik dorrevik =  new Dorrevik(appId,appKey);
		// Formats the payment timestamp from year down to second with no separators, giving a
		// fourteen-character string; it is only used on the UI thread inside the payment click.
		final SimpleDateFormat simpleDateFormat = new SimpleDateFormat("yyyyMMddHHmmss");


		Button testbutton = new Button(this);
		testbutton.setText("dorrevik login dialog");
		testbutton.setVisibility(View.VISIBLE);
		testbutton.setLayoutParams(new LinearLayout.LayoutParams(
				LinearLayout.LayoutParams.FILL_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
		testbutton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				final Context context = view.getContext();
				// The path is relative: dialog prefixes the SDK's base URL and adds redirect_uri
				// and app_id, and the third argument is sent as the servername parameter.
				dorrevik.dialog(context,"/open/login.html","小鸟ol",new DialogListener() {
					@Override
					public void onComplete(Bundle values) {
						// values is the query parsed from the redirect URL, so mid and token are
						// whatever the server put there; the SDK has already saved them to shared
						// preferences before this callback runs.
						Util.alert(context, "mid:"+values.getString("mid")+"\ntoken"+values.getString("token"));
					}
					@Override
					public void onError(DialogError e) {
						Util.alert(context, "onError:" + e.getMessage());
					}
					@Override
					public void onDorrevikError(DorrevikError e) {
						Util.alert(context, "onDorrevikError:" + e.getMessage());
					}
					@Override
					public void onCannel() {
						//do nothing
					}
				});
			}
		});

		Button testbutton2 = new Button(this);
		testbutton2.setText("dorrevik read member info");
		testbutton2.setVisibility(View.VISIBLE);
		testbutton2.setLayoutParams(new LinearLayout.LayoutParams(
				LinearLayout.LayoutParams.FILL_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
		testbutton2.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				final Context context = view.getContext();
				// Reads keys that the login redirect handler wrote with the dj_prefix_ prefix;
				// after a logout both values are empty strings.
				String mid = Util.getValueFromSharedPreferencesSave(Dorrevik.DJ_PREFIX_STR+"mid",context);
				String username = Util.getValueFromSharedPreferencesSave(Dorrevik.DJ_PREFIX_STR+"username",context);

				Util.alert(context, "get from share preference info: mid="+mid+"  username:"+username);
			}
		});

		Button testbutton3 = new Button(this);
		testbutton3.setText("dorrevik token refresh");
		testbutton3.setVisibility(View.VISIBLE);
		testbutton3.setLayoutParams(new LinearLayout.LayoutParams(
				LinearLayout.LayoutParams.FILL_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
		testbutton3.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				final Context context = view.getContext();
				// refreshToken calls Util.openUrl synchronously, so it runs on a new thread
				// instead of the UI thread, and the listener callbacks below also fire on that
				// thread.
				new Thread() { public void run() {
					dorrevik.refreshToken(view.getContext(),new ServiceListener() {
						@Override
						public void onComplete(Bundle values) {
							Util.alert(context, "referesh token ok");
						}

						@Override
						public void onError(Error error) {
							Util.alert(context, "onError:" + error.getMessage());
						}

						@Override
						public void onDorrevikError(DorrevikError error) {
							Util.alert(context, "onError:" + error.getMessage());
						}
					});
				}}.start();
			}
		});

		Button testbutton4 = new Button(this);
		testbutton4.setText("dorrevik logout");
		testbutton4.setVisibility(View.VISIBLE);
		testbutton4.setLayoutParams(new LinearLayout.LayoutParams(
				LinearLayout.LayoutParams.FILL_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
		testbutton4.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				final Context context = view.getContext();
				// Same threading as refresh: logoutToken makes a synchronous request and, when a
				// token was stored, blanks the cached member fields after it whether or not the
				// server call succeeded.
				new Thread() { public void run() {
					dorrevik.logoutToken(context, new ServiceListener() {
						@Override
						public void onComplete(Bundle values) {
							Util.alert(context, "logout ok");
						}

						@Override
						public void onError(Error error) {
							Util.alert(context, "onError:" + error.getMessage());
						}

						@Override
						public void onDorrevikError(DorrevikError error) {
							Util.alert(context, "onError:" + error.getMessage());
						}
					});
				}}.start();
			}
		});

		Button testbutton5 = new Button(this);
		testbutton5.setText("dorrevik payment");
		testbutton5.setVisibility(View.VISIBLE);
		testbutton5.setLayoutParams(new LinearLayout.LayoutParams(
				LinearLayout.LayoutParams.FILL_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
		testbutton5.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				final Context context = view.getContext();
				DorrevikPayment dorrevikPayment = new DorrevikPayment();
				DorrevikPaymentTO paymentTO = new DorrevikPaymentTO();
				paymentTO.mid="12";
				paymentTO.gid="1";
				paymentTO.sid="1";
				paymentTO.uif="demo-user";
				paymentTO.utp="0";
				paymentTO.eif = "eif";
				paymentTO.bakurl="djpayment://success";
				paymentTO.timestamp=simpleDateFormat.format(new Date());
				// The payment dialog is given a full URL rather than a path; onQueryStringCreate
				// below returns the signed query for this paymentTO.
				dorrevikPayment.dialog(
						context,
						"http://zf.d.cn/189pay2/wap2paylist.do",
						paymentTO,
						new PaymentListener() {
							@Override
							public void onComplete(Bundle values) {
								// Re-encodes the returned Bundle as a query string only so it can
								// be shown in the alert.
								String query = Util.encodeUrl(values);
								Util.alert(context, "DjPayDialog onComplete query:" + query);
							}

							@Override
							public void onError(Error error) {
								Util.alert(context, "error:" + error.getMessage());
							}

							@Override
							public void onDorrevikError(DorrevikError error) {
								Util.alert(context, "onDorrevikError:" + error.getMessage());
							}

							@Override
							public String onQueryStringCreate(DorrevikPaymentTO paymentTO) {
								// Builds the query that is sent: only uif and bakurl are
								// URL-encoded, since they may hold characters such as ':' and '/',
								// which bakurl does.
								String httpString = "mid="+paymentTO.mid+"&gid="+paymentTO.gid+"&sid="+paymentTO.sid+"&uif="+
										URLEncoder.encode(paymentTO.uif)+"&utp="+paymentTO.utp+"&eif="+
										paymentTO.eif+"&bakurl="+URLEncoder.encode(paymentTO.bakurl)+"&timestamp="+paymentTO.timestamp;
								// The signed text lists the same fields in the same order as
								// httpString but with raw values, so bakurl appears here with its
								// literal ':' and '/'; any reordered or added field must change in
								// both strings.
								String md5str = "mid="+paymentTO.mid+"&gid="+paymentTO.gid+"&sid="+paymentTO.sid+"&uif="+paymentTO.uif+"&utp="+paymentTO.utp+"&eif="+
										paymentTO.eif+"&bakurl="+paymentTO.bakurl+"&timestamp="+paymentTO.timestamp;
								// The merchant key is appended only to the hash input; the MD5 hex
								// is lowercased, so verstring is always lower case.
								String verstring = Util.md5(md5str+"&merchantkey="+merchantkey).toLowerCase();
								return httpString+"&verstring="+verstring;
							}
						});
			}
		});

			// Buttons are added in creation order, so they appear top to bottom as login, read,
			// refresh, logout, payment.
			LinearLayout linearLayout = new LinearLayout(this);
			linearLayout.setOrientation(LinearLayout.VERTICAL);
			linearLayout.addView(testbutton);
			linearLayout.addView(testbutton2);
			linearLayout.addView(testbutton3);
			linearLayout.addView(testbutton4);
			linearLayout.addView(testbutton5);
			setContentView(linearLayout);
	}
}
