/*
 * Wires an Android game activity to several outside services: AppBird hosts the game and calls
 * back into the BirdCallback implemented here for login, payment, sharing, upload and logout;
 * Dorrevik handles accounts and payment; Weibo handles sharing; MGCenter and MGUpload handle image
 * upload. Static fields carry values from a callback into the Runnables it posts to the shared
 * handler. Sharing tries a saved Weibo token first, and if that is missing or expired it runs
 * authorization, whose listener saves the new token and calls feedSendWeibo again. Back and menu
 * keys are passed to the game, and music is paused and resumed along with the activity.
 */
package com.mirorix.bird.dorrevik;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.os.Handler;
import android.view.KeyEvent;
import android.widget.Toast;

import com.dorrevik.error.DialogError;
import com.dorrevik.error.DorrevikError;
import com.dorrevik.net.DialogListener;
import com.dorrevik.net.Dorrevik;
import com.dorrevik.net.ServiceListener;
import com.dorrevik.net.payment.DorrevikPayment;
import com.dorrevik.net.payment.PaymentListener;
import com.dorrevik.to.DorrevikPaymentTO;
import com.dorrevik.util.Util;
import com.mirorix.app.bird.AppBird;
import com.mirorix.app.bird.BirdCallback;
import com.mirorix.mgcenter.MGCallback;
import com.mirorix.mgcenter.MGCenter;
import com.mirorix.mgcenter.MGUpload;
import com.mirorix.util.SysFunc;
import com.weibo.sdk.android.Oauth2AccessToken;
import com.weibo.sdk.android.Weibo;
import com.weibo.sdk.android.WeiboAuthListener;
import com.weibo.sdk.android.WeiboDialogError;
import com.weibo.sdk.android.WeiboException;
import com.weibo.sdk.android.api.StatusesAPI;
import com.weibo.sdk.android.net.RequestListener;

import java.io.IOException;
import java.net.URLEncoder;
import java.text.SimpleDateFormat;
import java.util.Date;

public class BirdActivity extends Activity {
	private final int platform=22; //平台ID，唯一
	final Activity context=this;
	final String gameurl="http://server.game.example/"; //服务器原始地址（结尾必须有/）
	private MGCenter sdk; 
	/**
	 * Shared by every instance; the work posted here includes the login dialog that the background
	 * login thread asks for.
	 */
	private static Handler handler= new Handler();
	private Weibo weibo;
	/**
	 * The share text, image argument, order id and upload source are kept in static fields so that
	 * the posted Runnables and the retry after Weibo authorization can read them after the
	 * callback has returned.
	 */
	private static String cont;
	private static String img;
	private static String id = "";
	/**
	 * Set true only when a token refresh returns a non-empty token, and cleared by every outcome
	 * of snsLogout.
	 */
	private static boolean loggedIn = false;
	private static String uploadFrom = "";
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		// Created before super.onCreate so that the anonymous callbacks below can capture it as a
		// final local.
		final Dorrevik dorrevik = new Dorrevik("YOUR_APP_ID","YOUR_APP_KEY");
		final SimpleDateFormat simpleDateFormat = new SimpleDateFormat("yyyyMMddHHmmss");
		super.onCreate(savedInstanceState);
		final String channel = SysFunc.getResString(context, R.string.app_channel);
		AppBird.init(context, platform, channel, gameurl, new BirdCallback() {
			@Override
			public void snsReg() {
				//注册				
			}

			@Override
			public void snsLogin() {
				//登录
				new Thread(new Runnable() {
					public void run() {
						dorrevik.refreshToken(context, new ServiceListener() {
							@Override
							public void onDorrevikError(DorrevikError e) {
							}
							
							@Override
							public void onError(Error e) {
							}
							
							@Override
							public void onComplete(Bundle values) {
								// The token counts only if it is both present and non-empty; an
								// empty string leaves loggedIn false.
								if(values.getString("dj_prefix_token")!=null &&!"".equals(values.getString("dj_prefix_token"))){
									loggedIn = true;
									AppBird.token = values.getString("dj_prefix_token");
									AppBird.gameLogin();
								}
							}
						});
						// Checked once refreshToken has returned; if no refreshed token set
						// loggedIn, the login page dialog is posted to handler.
						if(!loggedIn){
							handler.post(new Runnable() { public void run() {
								dorrevik.dialog(context, "/open/login.html", "小鸟OL", new DialogListener() {

									@Override
									public void onError(DialogError e) {
										Util.alert(context,"onError:"+e.getMessage());
									}

									@Override
									public void onDorrevikError(DorrevikError e) {
										Util.alert(context,"onDorrevikError:"+e.getMessage());
									}

									@Override
									public void onComplete(Bundle values) {
										// Unlike the refresh path, this token is passed on without
										// any check for null or empty.
										AppBird.token = values.getString("token");
										AppBird.gameLogin();
									}

									@Override
									public void onCannel() {								
									}
								});						
							}});
						}
					}
				}).start();
			}

			@Override
			public void snsPay(final String order, double price, long gold) {
				//充值
				id = order;
				handler.post(new Runnable() {
					public void run() {
						DorrevikPayment pay = new DorrevikPayment();
						DorrevikPaymentTO to = new DorrevikPaymentTO();
						to.mid = "YOUR_MERCHANT_ID";//您的merchantID
						to.gid = "1";
						to.sid = "1";//您的serverID
						to.uif = id;
						to.utp = "0";
						to.eif = "extra";//extrainfo
						to.bakurl = "djpayment://success";//可用来回退的地址
						// The timestamp is taken when the Runnable runs, to the second, such as
						// 20240101093005, and is part of both the query and the signature.
						to.timestamp = simpleDateFormat.format(new Date());
						// 弹出充值界面
						pay.dialog(context,"http://zf.d.cn/189pay2/wap2paylist.do", to, new PaymentListener() {
							public void onDorrevikError(DorrevikError e) {
								Util.alert(context,"onDorrevikError:"+e.getMessage());
							}
							
							public void onError(Error e) {
								Util.alert(context,"error:"+e.getMessage());
							}
							
							@Override
							public String onQueryStringCreate(
									DorrevikPaymentTO to) {
								String verString = "mid=" + to.mid + "&gid="
										+ to.gid + "&sid=" + to.sid + "&uif="
										+ URLEncoder.encode(to.uif) + "&utp="
										+ to.utp + "&eif=" + to.eif + "&bakurl="
										+ URLEncoder.encode(to.bakurl) + "&timestamp="
										+ to.timestamp;
								String md5String = "mid=" + to.mid + "&gid="
										+ to.gid + "&sid=" + to.sid + "&uif="
										+ to.uif + "&utp=" + to.utp + "&eif="
										+ to.eif + "&bakurl=" + to.bakurl + "&timestamp="
										+ to.timestamp;
								String merchanteKey = "YOUR_MERCHANT_KEY";//您的merchanteKey
						        // Appending the merchant key to the raw string and hashing it
						        // gives the signature, lowercased and sent as the verstring
						        // parameter.
						        String md5 = Util.md5(md5String + "&merchantkey=" + merchanteKey).toLowerCase();
						        return verString + "&verstring=" + md5;
							}

							@Override
							public void onComplete(Bundle values) {
								Util.encodeUrl(values);
							}


						});
					}
				});
			}

			@Override
			public void snsVersion() {
				//获取版本号
			}

			@Override
			public void snsNotify(String title, String text) {
				//通知
			}

			@Override
			public void snsFeed(String cover, String title, String content, String url, String type, String info, String tijiao) {
				//分享
				cont = content+" "+url;
				img = type;
				feedSendWeibo();
			}

			@Override
			public void snsUpload(String path, String cover, String from) {
				//上传图片
				uploadFrom = from;
				handler.post(new Runnable() {
					public void run() {
						MGUpload.showDialog("http://files.game.example", "bird", uploadFrom);
					}
				});
			}
			
			@Override
			public void snsDownload(String url) {
				//下载
			}
			
			@Override
			public void snsExit() {
				//退出
			}

			@Override
			public void snsLogout() {
				// The flag is cleared on error, on a Dorrevik error and on success alike, so a
				// later snsLogin tries a refresh again.
				dorrevik.logoutToken(context,new ServiceListener() {
					
					@Override
					public void onError(Error e) {
						loggedIn = false;
						
					}
					
					@Override
					public void onDorrevikError(DorrevikError e) {
						loggedIn = false;
						
					}


					public void onComplete(Bundle values) {
						loggedIn = false;
						
					}
				});
			}

			@Override
			public void snsHome() {
				//回主页
			}

			@Override
			public void snsReload() {
				//重新加载
			}

			@Override
			public void snsPrefecture() {
				
			}			
		});
		sdk = MGCenter.getInstance("10000", "", gameurl, new MGCallback(){
			@Override
			public void LoginOk() {
				//回调:登陆
			}

			@Override
			public void PayOk() {
				//回调:充值
			}

			@Override
			public void LoginError() {
				//回调:失败
			}

			@Override
			public void PayError() {
				//回调:失败
			}

			// The result string from the upload is handed straight to the game through
			// AppBird.loadImage.
			public void UploadReturn(int status, String result) {
				//回调:上传图片
				AppBird.loadImage(result);
			}
		}, context, AppBird.channel, !AppBird.isWap());
		weibo = Weibo.getInstance("YOUR_WEIBO_APP_KEY", "http://portal.game.example/");
		// The webview is set up and the game loaded only after the AppBird, MGCenter and Weibo
		// objects have been assigned.
		AppBird.initWebview();
		AppBird.gameReLoad();
	}
	
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Cancelled results are not forwarded to MGUpload; the superclass sees every result.
		if(resultCode != RESULT_CANCELED) {
			MGUpload.onActivityResult(requestCode, resultCode, data);
		}
	    super.onActivityResult(requestCode, resultCode, data);
	}
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {// 按键返回监听
        // Only the first press is taken, so a held key with repeat count above zero falls through
        // to the default handling.
        if (keyCode == KeyEvent.KEYCODE_BACK && event.getRepeatCount() == 0) {
        	AppBird.gameExit();
            return true;
        } else if (keyCode == KeyEvent.KEYCODE_MENU && event.getRepeatCount() == 0) {
        	AppBird.gameMenu();
            return true;
        } else {
            return super.onKeyDown(keyCode, event);
        }
    }
	
	/** 分享 */
	public static Oauth2AccessToken accessToken;
		
	private void feedSendWeibo() {
		// Reads the saved token each time, so a token stored by AuthDialogListener is seen on the
		// retry.
		accessToken = AccessTokenKeeper.readAccessToken(context);
		if (accessToken != null && accessToken.isSessionValid()) {
			handler.post(new Runnable() {
				public void run() {
					// Landscape is requested before both the upload and the authorization dialog.
					context.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
					StatusesAPI statusesAPI = new StatusesAPI(accessToken);
					statusesAPI.uploadUrlText(cont, img, null, null, new RequestListener() {
						
						@Override
						public void onIOException(IOException e) {
							
						}
						
						@Override
						public void onError(WeiboException e) {
							
						}
						
						@Override
						public void onComplete(String response) {
							// The game is rewarded only when Weibo reports success; IO and Weibo
							// errors are ignored.
							AppBird.feedReward();
						}
					});					
				}
			});
		} else {
			handler.post(new Runnable() {
				public void run() {
					context.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
					weibo.authorize(context, new AuthDialogListener());						
				}
			});
		}
	}
	
	/**
	 * Completes the authorization that feedSendWeibo starts when it has no valid saved token.
	 */
	class AuthDialogListener implements WeiboAuthListener {

		@Override
		public void onComplete(Bundle values) {
			String token = values.getString("access_token");
			String expires_in = values.getString("expires_in");
			// Builds the token from the access_token and expires_in values of the result; if it is
			// not valid it is neither saved nor used, and the share stops there without any
			// message.
			accessToken = new Oauth2AccessToken(token, expires_in);
			if (accessToken.isSessionValid()) {
				Toast.makeText(context, "认证成功", Toast.LENGTH_SHORT).show();
				AccessTokenKeeper.keepAccessToken(context, accessToken);
				// Runs the share again, which now finds the saved token valid and posts the upload
				// using the text and image already stored in cont and img.
				feedSendWeibo();
			}
		}

		@Override
		public void onError(WeiboDialogError e) {
			Toast.makeText(getApplicationContext(),
					"Auth error : " + e.getMessage(), Toast.LENGTH_LONG).show();
		}

		@Override
		public void onCancel() {
			Toast.makeText(getApplicationContext(), "Auth cancel",
					Toast.LENGTH_LONG).show();
		}

		@Override
		public void onWeiboException(WeiboException e) {
			Toast.makeText(getApplicationContext(),
					"Auth exception : " + e.getMessage(), Toast.LENGTH_LONG).show();
		}

	}
	@Override
	protected void onPause() {
		// Music is paused before the superclass handles the pause, and resumed before it handles
		// the resume.
		AppBird.musicPause();
		super.onPause();
	}

	@Override
	protected void onResume() {
		AppBird.musicResume();
		super.onResume();
	}
}
