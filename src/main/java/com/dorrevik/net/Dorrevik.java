/*
 * Wraps the web login and token lifecycle against the connect server, keeping the signed-in
 * member's fields in shared preferences under keys prefixed with DJ_PREFIX_STR. dialog builds the
 * login URL and shows it in a DjDialog whose DJWebViewClient watches navigations for the redirect
 * and cancel URIs; on a successful redirect it saves token, mid and names and starts DjService.
 * refreshToken and logoutToken read the saved token, sign it as md5(token|appKey) and make
 * synchronous requests; refresh rewrites every cached field from the reply, while logout blanks
 * them and stops DjService. Results reach callers only through the listener objects.
 */
package com.dorrevik.net;

import android.Manifest;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.util.Log;
import android.view.Window;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.dorrevik.error.DialogError;
import com.dorrevik.error.DorrevikError;
import com.dorrevik.util.Util;

import java.io.IOException;
import java.net.MalformedURLException;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * <p>
 * Main Dorrevik object for interacting with the Dorrevik API.
 * </p>
 */
public class Dorrevik {
    
    /**
     * DJWebViewClient matches each navigation URL against these two by prefix and handles them
     * itself instead of letting the WebView load them.
     */
    public static final String REDIRECT_URI     = "djconnect://success";
    public static final String CANCEL_URI       = "djconnect://cancel";
    /**
     * Prefix for the relative path passed to dialog; no separator is inserted, so the path must
     * start with '/'.
     */
    public static final String DIALOG_BASE_URL  = "https://connect.d.cn";
    public static final String MEMBER_INFO_URL  = "https://connect.d.cn/open/member/info";
    public static final String MEMBER_LOGOUT_URL  = "https://connect.d.cn/open/member/logout";
    
    /**
     * Prefix of every shared-preferences key this class writes, so the demo reads for example
     * dj_prefix_mid.
     */
    public static final String DJ_PREFIX_STR = "dj_prefix_";

    /**
     * appId is sent as a request parameter, while appKey is only used inside the MD5 signature and
     * passed to DjService.
     */
    private String appId;
    private String appKey;

    public Dorrevik(String appId,String appKey) {
    	this.appId = appId;
    	this.appKey = appKey;
    }

    /**
     * Convenience overload: puts servername into a fresh Bundle and delegates.
     */
    public void dialog(Context context,String url,String servername,DialogListener listener) {
        Bundle params = new Bundle();
        params.putString("servername",servername);
        dialog(context,url,params,listener);
    }

    /**
     * Mutates the caller's params by adding redirect_uri and app_id, so a reused Bundle carries
     * them into later calls. For the path "/open/login.html" the request becomes the base URL,
     * then that path, then "?" and the encoded params.
     */
    public void dialog(Context context,String url,Bundle params, DialogListener listener) {
    	url = Dorrevik.DIALOG_BASE_URL+url;
        params.putString("redirect_uri", REDIRECT_URI);
        params.putString("app_id", appId);
    	String requestURL = url+"?"+Util.encodeUrl(params);
    	// Without the INTERNET permission only an alert is shown and the listener is never called.
    	if (context.checkCallingOrSelfPermission(Manifest.permission.INTERNET) !=
    		PackageManager.PERMISSION_GRANTED) {
    		Util.alert(context,  "Application requires permission to access the Internet");
    	} else {
    		DjDialog dialog = new DjDialog(context,requestURL);
    		// The client gets the dialog so it can dismiss it once a redirect, cancel or load
    		// error has been handled.
    		dialog.setWebViewClient(new DJWebViewClient(appId,appKey,listener,dialog));
    		dialog.show();
    	}
    }

    /**
     * Runs its request synchronously on the calling thread, which is why the demo calls it from a
     * worker thread.
     */
    public void logoutToken(Context context,final ServiceListener listener){
        String token = Util.getValueFromSharedPreferencesSave(Dorrevik.DJ_PREFIX_STR+"token",context);
        // A null or blank token skips both the server call and the clearing of cached fields;
        // DjService is still stopped below.
        if(token!=null&&token.trim().length()>0){
        	// Signature is the MD5 of the token, a '|' and appKey, the same scheme refreshToken
        	// uses.
        	String sig = Util.md5(token+"|"+appKey);
           Bundle params = new Bundle();
	       params.putString("app_id", appId);
	       params.putString("sig", sig);
	       params.putString("token",token);
	       try{
	    	   String resp =	Util.openUrl(Dorrevik.MEMBER_LOGOUT_URL, "get", params);
	    	   JSONObject jsonObj = new JSONObject(resp);
               // getString throws JSONException if error_code is absent, and that reaches onError
               // rather than onDorrevikError.
               String code = jsonObj.getString("error_code");
	    	   if("0".equalsIgnoreCase(code)){
	    		   if(listener!=null){
	    			   listener.onComplete(new Bundle());
	    		   }
	    	   }else{
	    		   if(listener!=null){
	    			   listener.onDorrevikError(new DorrevikError(code,Integer.valueOf(code),jsonObj.getString("error_msg")));
	    		   }
	    	   }
	       }catch (MalformedURLException e) {
	    	   if(listener!=null){
	    		   listener.onError(new Error(e.getMessage()));
	    	   }
	       } catch (IOException e) {
	    	   if(listener!=null){
	    		   listener.onError(new Error(e.getMessage()));
	    	   }
	       } catch (JSONException e) {
	    	   if(listener!=null){
	    		   listener.onError(new Error(e.getMessage()));
	    	   }
	       }
	       // Cached member fields are blanked after the request whatever its outcome, so a failed
	       // server logout still signs the app out locally; the appId key saved at login is left
	       // in place.
	       Bundle bundle = new Bundle();
	       bundle.putString(Dorrevik.DJ_PREFIX_STR+"token", "");
	       bundle.putString(Dorrevik.DJ_PREFIX_STR+"mid", "");
	       bundle.putString(Dorrevik.DJ_PREFIX_STR+"username", "");
	       bundle.putString(Dorrevik.DJ_PREFIX_STR+"nickname", "");
	       bundle.putString(Dorrevik.DJ_PREFIX_STR+"gender", "");
	       bundle.putString(Dorrevik.DJ_PREFIX_STR+"level", "");
	       bundle.putString(Dorrevik.DJ_PREFIX_STR+"avatarUrl", "");
	       bundle.putString(Dorrevik.DJ_PREFIX_STR+"createdDate", "");
	       Util.sharedPreferencesSave(bundle,context);
        }
        // The intent carries appId and appKey like the one that started the service; Android
        // matches the service to stop by its component alone.
        if (Util.isServiceRunning(context, DjService.class.getName())){
        	Intent intent = new Intent(context, DjService.class);
        	intent.putExtra("appId", appId);
			intent.putExtra("appKey", appKey);
            context.stopService(intent);
        }
    }

    /**
     * Only checks the token for null, so the empty token that logout leaves behind is still sent.
     * On success every cached field, including a possibly new token, is overwritten from the
     * reply.
     */
    public void refreshToken(Context context,final ServiceListener listener){
        Log.d("refreshToken","DjTimerTask start");
        String token = Util.getValueFromSharedPreferencesSave(Dorrevik.DJ_PREFIX_STR+"token",context);
        if (appId != null && appKey != null && token != null) {
            String sig = Util.md5(token+"|"+appKey);
            Bundle params = new Bundle();
            params.putString("app_id", appId);
            params.putString("sig", sig);
            params.putString("token",token);
            try{
                String resp =	Util.openUrl(Dorrevik.MEMBER_INFO_URL, "get", params);
                // A null or blank response becomes onError("empty response") instead of a JSON
                // parse failure.
                if(resp!=null&&resp.trim().length()>0){
                    JSONObject jsonObj = new JSONObject(resp);
                    String code = jsonObj.getString("error_code");
                    Log.d("refreshToken","[code:"+code+"][appId:"+appId+"]");
                    if("0".equalsIgnoreCase(code)){
                        // Each field is read with getString, so a success reply missing any of
                        // them throws JSONException before anything is saved.
                        String mtoken = jsonObj.getString("token");
                        String memberId = jsonObj.getString("memberId");
                        String mnickname = jsonObj.getString("nickname");
                        String mgender = jsonObj.getString("gender");
                        String musername = jsonObj.getString("username");
                        String mlevel = jsonObj.getString("level");
                        String mavatarUrl = jsonObj.getString("avatar_url");
                        String mCreatedDate = jsonObj.getString("created_date");
                        Log.d("djservice","["+musername+"]["+mnickname+"]");
                        Bundle bundle = new Bundle();
                        bundle.putString(Dorrevik.DJ_PREFIX_STR+"token", mtoken);
                        bundle.putString(Dorrevik.DJ_PREFIX_STR+"mid", memberId);
                        bundle.putString(Dorrevik.DJ_PREFIX_STR+"username", musername);
                        bundle.putString(Dorrevik.DJ_PREFIX_STR+"nickname", mnickname);
                        bundle.putString(Dorrevik.DJ_PREFIX_STR+"gender", mgender);
                        bundle.putString(Dorrevik.DJ_PREFIX_STR+"level", mlevel);
                        bundle.putString(Dorrevik.DJ_PREFIX_STR+"avatarUrl", mavatarUrl);
                        bundle.putString(Dorrevik.DJ_PREFIX_STR+"createdDate", mCreatedDate);
                        Util.sharedPreferencesSave(bundle,context);
                        if(listener!=null){
                            // The listener receives the same prefixed-key Bundle that was saved,
                            // not the raw JSON.
                            listener.onComplete(bundle);
                        }
                    }else{
                        if(listener!=null){
                            listener.onDorrevikError(new DorrevikError(code,Integer.valueOf(code),jsonObj.getString("error_msg")));
                        }
                    }
                }else if(listener!=null){
                    listener.onError(new Error("empty response"));
                }


            }catch (MalformedURLException e) {
                Log.d("djservice",e.getMessage());
                if(listener!=null){
                    listener.onError(new Error(e.getMessage()));
                }
            } catch (IOException e) {
                Log.d("djservice", e.getMessage());
                if(listener!=null){
                    listener.onError(new Error(e.getMessage()));
                }
            } catch (JSONException e) {
                Log.d("djservice",e.getMessage());
                if(listener!=null){
                    listener.onError(new Error(e.getMessage()));
                }
            }
        }
    }

    /**
     * Handle processing of the Dialog callback.
     */
    private class DJWebViewClient extends WebViewClient {

    	private DialogListener listener;
    	private Dialog dialog;
    	/**
    	 * One progress dialog reused across page loads: shown in onPageStarted and dismissed in
    	 * onPageFinished.
    	 */
    	private ProgressDialog progressDialog;
		private String appId;
		private String appKey;

    	public DJWebViewClient(String appId,String appKey,DialogListener listener,Dialog dialog) {
    		this.listener = listener;
    		this.appId =appId;
    		this.appKey =appKey;
    		this.dialog = dialog;
    		progressDialog = new ProgressDialog(dialog.getContext());
    		progressDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
    		progressDialog.setMessage("加载中...");
    	}
    	
    	/**
    	 * Returns true for every URL, so the WebView never navigates on its own: redirect URLs go
    	 * to process, cancel URLs close the dialog, and any other URL is loaded explicitly into
    	 * the same view.
    	 */
    	@Override
    	public boolean shouldOverrideUrlLoading(WebView view, String url) {
			super.shouldOverrideUrlLoading(view, url);
    		boolean flag = true;
    		if (url.startsWith(Dorrevik.REDIRECT_URI)) {
    	         flag = process(view,url);
    		} else if (url.startsWith(Dorrevik.CANCEL_URI)) {
    			 // Cancel calls onCannel and dismisses the dialog without saving anything.
    			 listener.onCannel();
    			 dialog.dismiss();
    		}else{
    			view.loadUrl(url);
            }
    		return flag;
    	}
    	
    	private boolean process(WebView view, String url) {
            // the query carries the token, so only the part before it is logged
            Log.d("djdialog",url.indexOf('?') >= 0 ? url.substring(0, url.indexOf('?')) : url);
    		// Util.parseUrl turns the redirect's query into a Bundle; success is recognised only
    		// by the absence of error_code.
    		Bundle values = Util.parseUrl(url);
    		String error = values.getString("error_code");
    		if (error == null) {
    			Bundle bundle = new Bundle();
    			// appId, token, mid, nickname and username come from the login, while gender,
    			// level, avatarUrl and createdDate are blanked here and are filled only by
    			// refreshToken.
    			bundle.putString(Dorrevik.DJ_PREFIX_STR+"appId", this.appId);
    			bundle.putString(Dorrevik.DJ_PREFIX_STR+"token",values.getString("token"));
    			bundle.putString(Dorrevik.DJ_PREFIX_STR+"mid",values.getString("mid"));
    			bundle.putString(Dorrevik.DJ_PREFIX_STR+"nickname",values.getString("nickname"));
    			bundle.putString(Dorrevik.DJ_PREFIX_STR+"username",values.getString("username"));
    			bundle.putString(Dorrevik.DJ_PREFIX_STR+"gender","");
    			bundle.putString(Dorrevik.DJ_PREFIX_STR+"level","");
    			bundle.putString(Dorrevik.DJ_PREFIX_STR+"avatarUrl","");
    			bundle.putString(Dorrevik.DJ_PREFIX_STR+"createdDate","");
                Log.d("djdialog", DjService.class.getName());
    			Util.sharedPreferencesSave(bundle, view.getContext());
                // DjService is started with the app credentials in its intent only when it is not
                // already running, so repeated logins do not start it again.
                if (!Util.isServiceRunning(view.getContext(), DjService.class.getName())){
    	        	Intent intent = new Intent(view.getContext(), DjService.class);
    	        	intent.putExtra("appId", this.appId);
    	        	intent.putExtra("appKey", this.appKey);
    	            view.getContext().startService(intent);
    	        }
    			// onComplete gets the raw parsed query values, not the prefixed Bundle saved
    			// above.
    			listener.onComplete(values);
    		} else {
    			// error_code 100 is treated as a user cancel; any other code becomes a
    			// DorrevikError built from the code string.
    			if (error.equalsIgnoreCase("100")) {
    				listener.onCannel();
    			} else {
    				listener.onDorrevikError(new DorrevikError(error));
    			}
    		}
    		// The dialog is dismissed on every outcome of the redirect, after the listener has
    		// run.
    		dialog.dismiss();
    		return true;
    	}
    	
    	/**
    	 * A failed page load reports a DialogError with the WebView's description, code and
    	 * failing URL, then closes the dialog.
    	 */
    	@Override
    	public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
    		super.onReceivedError(view, errorCode, description, failingUrl);
            Log.d("djdailog","[description:"+description+"] [errorCode:"+errorCode+"] [failingUrl:"+failingUrl+"]");
    		listener.onError(new DialogError(description, errorCode, failingUrl));
    		dialog.dismiss();
    	}
    	
    	@Override
    	public void onPageStarted(WebView view, String url, Bitmap favicon) {
    		super.onPageStarted(view, url, favicon);
    		progressDialog.show();
    	}
    	
    	/**
    	 * Dismisses the progress dialog that onPageStarted showed for this load.
    	 */
    	@Override
    	public void onPageFinished(WebView view, String url) {
    		super.onPageFinished(view, url);
    		progressDialog.dismiss();
    	}
    }


}
