/*
 * Bridges requests from the app's other code to Android UI work by turning each one into a Handler
 * message that handleMessage runs on the thread whose looper the handler was built on. init must
 * run first: it adds the loading spinner and creates m_handler, and every posting method except
 * showWait uses m_handler without a null check. Arguments travel in msg.obj as small holder
 * objects (LineupParams, MailToParams, MsgBoxParams, PurchaseParams) that the matching case casts
 * back. The query and setting methods near the end skip the handler and call Main.app() on the
 * caller's thread.
 */
package unbalance;

import android.app.AlertDialog;
import android.content.Intent;
import android.net.Uri;
import android.os.Handler;
import android.os.Message;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.ProgressBar;

import java.util.ArrayList;

class AndroidView
{
	static void TRACE(String  str,Object... args){ Util.TRACE(str,args); }
	
	/*=================================================================
		初期化
	==================================================================*/
	
	static void init()
	{
		m_waitView = addWaitView();
		m_handler = createHandler();

		// Applies any wait state requested before the handler existed: showWait only records the
		// flag while m_handler is null, so without this an earlier showWait(true) would never
		// show.
		showWait(m_isWaitVisible);
	}
	
	/*=================================================================
		ロード待ちビュー(クルクル)
	==================================================================*/
	
	static ProgressBar m_waitView;
	/**
	 * Last requested spinner state, kept so init can apply it; it starts false, so the spinner is
	 * hidden unless showWait(true) came first.
	 */
	static boolean m_isWaitVisible;
	
	/**
	 * Centers a spinner inside a full-screen LinearLayout and lays it over the existing content
	 * with addContentView, so it covers the activity without replacing its view; only the spinner
	 * is returned, since visibility is all that is toggled later.
	 */
	static ProgressBar addWaitView()
	{
		ProgressBar waitView = new ProgressBar(Main.app());
		LinearLayout layout = new LinearLayout(Main.app());
		layout.addView(waitView);
		layout.setGravity(Gravity.CENTER);
		ViewGroup.LayoutParams param = new ViewGroup.LayoutParams(
			ViewGroup.LayoutParams.MATCH_PARENT,
			ViewGroup.LayoutParams.MATCH_PARENT
		);
		Main.app().addContentView(layout, param);
		return waitView;
	}
	
	/*=================================================================
		ハンドラ
	==================================================================*/
	
	static final int MSG_NONE						= 0;
	/**
	 * handleMessage switches on these codes, so they must stay distinct; MSG_NONE and any code
	 * without a case fall through the switch and are ignored.
	 */
	static final int MSG_SHOW_WAIT					= 1;
	static final int MSG_HIDE_WAIT					= 2;
	static final int MSG_SHOW_URL					= 3;
	static final int MSG_SHOW_MAILTO				= 4;
	static final int MSG_SHOW_MSGBOX				= 5;
	static final int MSG_QUIT						= 6;
	static final int MSG_HELP						= 7;
	static final int MSG_HELP2						= 8;
	static final int MSG_SHOW_URL_WEBVIEW			= 9;
	static final int MSG_START_BANNER				= 10;
	static final int MSG_START_INTERSTITIAL			= 11;
	static final int MSG_SHOW_INTERSTITIAL			= 12;
	static final int MSG_INIT_PURCHASE				= 13;
	static final int MSG_REQ_PURCHASE_INFO			= 14;
	static final int MSG_REQ_PURCHASE				= 15;
	static final int MSG_SHOW_VIDEO_AD				= 16;
	static final int MSG_LOAD_VIDEO_AD				= 17;
	static final int MSG_STOP_BANNER					= 18;
	static final int MSG_SHOW_REWARD_INTERSTITAL	= 19;
	/**
	 * Set by init; the no-argument Handler constructor binds to the looper of the thread that
	 * calls init, and every message runs there.
	 */
	static Handler m_handler;
	
	static Handler createHandler()
	{
		return new Handler()
		{
			@Override
			public void handleMessage(Message msg)
			{
				// Each case that reads msg.obj casts it to the holder type its posting method
				// used, so a code sent with a different object type fails with ClassCastException
				// here.
				switch (msg.what)
				{
				case MSG_SHOW_WAIT:
					m_waitView.setVisibility(View.VISIBLE);
					break;
				case MSG_HIDE_WAIT:
					m_waitView.setVisibility(View.GONE);
					break;
					
				case MSG_SHOW_URL:
					{
						LineupParams params = (LineupParams)msg.obj;
						Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(params.url));
						Main.app().startActivity(intent);
					}
					break;
					
				case MSG_SHOW_MAILTO:
					{
						MailToParams params = (MailToParams)msg.obj;
						
						// The attachment is written to cache/<filename> first, in SJIS when the
						// default language is Japanese and UTF-8 otherwise, so the file exists
						// before the mail app is handed its path.
						String path = Util.getPathForSD("cache/" + params.filename);
						Util.saveText(path, params.data, Util.isDefLang("ja") ? "SJIS" : "UTF8");
						
						// メイルアプリ起動
						Intent intent = new Intent(Intent.ACTION_SEND_MULTIPLE);
						intent.setData(Uri.parse("mailto:"));
						intent.putExtra(Intent.EXTRA_EMAIL, new String[] { params.to });
						intent.putExtra(Intent.EXTRA_SUBJECT, params.subject);
						intent.putExtra(Intent.EXTRA_TEXT, params.body);
						intent.setType(params.mimeType);
						ArrayList<Uri> uris = new ArrayList<>();
						uris.add(Uri.parse("file://" + path));
						intent.putParcelableArrayListExtra(Intent.EXTRA_STREAM, uris);
						// A chooser with no title lets the user pick which app sends the mail.
						Main.app().startActivity(Intent.createChooser(intent, null));
					}
					break;
					
				case MSG_SHOW_MSGBOX:
					{
						MsgBoxParams params = (MsgBoxParams)msg.obj;
						AlertDialog.Builder dlg = new AlertDialog.Builder(Main.app());
						dlg.setTitle(params.title);
						dlg.setMessage(params.msg);
						// The OK button has no listener, so pressing it only dismisses the dialog.
						dlg.setPositiveButton("OK", null);
						dlg.show();
					}
					break;
					
				case MSG_QUIT:
					Main.app().finish();
					break;
					
				case MSG_HELP:
					{
						TRACE("ヘルプ>>>>>>>>>>>>>>>>>>>>>>>>>");
						Intent intent = new Intent(Main.app(), HelpActivity.class);
						Main.app().startActivity(intent);
						
					}
					break;
					
				case MSG_HELP2:
					{
						// Handled exactly like MSG_SHOW_URL: the URL opens with ACTION_VIEW in
						// whatever app claims it.
						LineupParams params = (LineupParams)msg.obj;
						Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(params.url));
						Main.app().startActivity(intent);
					}
					break;
					
				case MSG_SHOW_URL_WEBVIEW:
					{
						LineupParams params = (LineupParams)msg.obj;
						Intent intent = new Intent(Main.app(), WebActivity.class);
						// The address travels to WebActivity under the URL_STR extra key.
						intent.putExtra("URL_STR", params.url);
						Main.app().startActivity(intent);
					}
					break;
	
				case MSG_START_BANNER:
					TRACE("MSG_START_BANNER>>>>>>>>>>>>>>>>>>>>>>>>>");
					Main.app().startAdMob();
					break;
					
				case MSG_STOP_BANNER:
					TRACE("MSG_STOP_BANNER>>>>>>>>>>>>>>>>>>>>>>>>>");
					Main.app().stopAdMob();
					break;
					
				case MSG_START_INTERSTITIAL:
					TRACE("MSG_START_INTERSTITIAL>>>>>>>>>>>>>>>>>>>>>>>>>");
					Main.app().startInterstitial();
					break;
					
				case MSG_SHOW_INTERSTITIAL:
					TRACE("MSG_SHOW_INTERSTITIAL>>>>>>>>>>>>>>>>>>>>>>>>>");
					Main.app().showInterstitial();
					break;
					
				case MSG_INIT_PURCHASE:
					{
						PurchaseParams params = (PurchaseParams)msg.obj;
						TRACE("MSG_INIT_PURCHASE>>>>>>>>>>>>>>>>>>>>>>>>>");
						// Hands the product code captured by initPurchase to the billing setup.
						Main.app().initBillingHelper(params.code);
					}
					break;
					
				case MSG_REQ_PURCHASE_INFO:
					Main.app().requestPurchaseInfo();
					break;
					
				case MSG_REQ_PURCHASE:
					Main.app().requestPurchase();
					break;
					
				case MSG_SHOW_VIDEO_AD:
					Main.app().showRewardAd();
					break;
					
				case MSG_LOAD_VIDEO_AD:
					Main.app().loadRewardAd();
					break;
					
				case MSG_SHOW_REWARD_INTERSTITAL:
					Main.app().showRewardInterstitial();
					break;
				}
			}
		};
	}
	
	/*=================================================================
		JNIメソッド
	==================================================================*/

	static class LineupParams
	{
		String url;
		LineupParams(String url)
		{
			this.url = url;
		}
	}
	
	/**
	 * Records the state before posting so init can apply it later; unlike the other posting
	 * methods, this one may be called before init.
	 */
	static void showWait(boolean isWait)
	{
		m_isWaitVisible = isWait;
		if (m_handler != null) m_handler.sendEmptyMessage(isWait ? MSG_SHOW_WAIT : MSG_HIDE_WAIT);
	}
	
	/**
	 * Only posts the message, so it returns before the viewer starts; the activity launch happens
	 * later on the handler's thread.
	 */
	static void showUrl(String url)
	{
		m_handler.sendMessage(Message.obtain(
			m_handler, MSG_SHOW_URL, new LineupParams(url)
		));
	}
	
	static void showUrlWebView(String url)
	{
		m_handler.sendMessage(Message.obtain(
			m_handler, MSG_SHOW_URL_WEBVIEW, new LineupParams(url)
		));
	}
	
	static class MailToParams
	{
		String to;
		String subject;
		String body;
		String data;
		String mimeType;
		String filename;
		MailToParams(String to, String subject, String body, String data, String mimeType, String filename)
		{
			this.to = to;
			this.subject = subject;
			this.body = body;
			this.data = data;
			this.mimeType = mimeType;
			this.filename = filename;
		}
	}

	/**
	 * Bundles all six strings for MSG_SHOW_MAILTO: data becomes the attached file's content and
	 * filename its name under cache/, while body is the mail text.
	 */
	static void showMailTo(String to, String subject, String body, String data, String mimeType, String filename)
	{
		m_handler.sendMessage(Message.obtain(
			m_handler, MSG_SHOW_MAILTO, new MailToParams(to, subject, body, data, mimeType, filename)
		));
	}

	static class MsgBoxParams
	{
		String title;
		String msg;
		MsgBoxParams(String title, String msg)
		{
			this.title = title;
			this.msg = msg;
		}
	}
	
	/**
	 * The dialog is built and shown on the handler's thread, so this returns without waiting for
	 * the user.
	 */
	static void msgBox(String title, String msg)
	{
		m_handler.sendMessage(Message.obtain(
			m_handler, MSG_SHOW_MSGBOX, new MsgBoxParams(title, msg)
		));
	}
	
	static void quit()
	{
		m_handler.sendEmptyMessage(MSG_QUIT);
	}

	static void help()
	{
		m_handler.sendEmptyMessage(MSG_HELP);
	}
	
	static void help2(String url)
	{
		m_handler.sendMessage(Message.obtain(
			m_handler, MSG_HELP2, new LineupParams(url)
		));
	}
	
	/**
	 * Posts MSG_START_BANNER, whose case calls startAdMob with no arguments.
	 */
	static void startBanner(int adNo)
	{
		m_handler.sendEmptyMessage(MSG_START_BANNER);
	}

	static void stopBanner()
	{
		m_handler.sendEmptyMessage(MSG_STOP_BANNER);
	}

	static void startInterstitial()
	{
		m_handler.sendEmptyMessage(MSG_START_INTERSTITIAL);
	}
	
	static void showInterstitial()
	{
		m_handler.sendEmptyMessage(MSG_SHOW_INTERSTITIAL);
	}
	
	static class PurchaseParams
	{
		String code;
		PurchaseParams(String code)
		{
			this.code = code;
		}
	}
	
	/**
	 * Wraps the product code so the handler can pass it to initBillingHelper.
	 */
	static void initPurchase(String productCode)
	{
		m_handler.sendMessage(Message.obtain(
			m_handler, MSG_INIT_PURCHASE, new PurchaseParams(productCode)
		));
	}
	
	static void requestPurchaseInfo()
	{
		m_handler.sendEmptyMessage(MSG_REQ_PURCHASE_INFO);
	}
	
	static void requestPurchase()
	{
		m_handler.sendEmptyMessage(MSG_REQ_PURCHASE);
	}
	
	/**
	 * From here on most methods call Main.app() directly on the caller's thread and return results
	 * synchronously; only showVideoAd, loadVideoAd and showRewardInterstitial post messages.
	 */
	static void startSettingUnbAds(int settingID)
	{
		Main.app().startSetting(settingID);
	}
	
	static int getVersionUnbAds()
	{
		return Main.app().getUnbAdsVersion();
	}
	
	static boolean isVideoAd()
	{
		return Main.app().isRedyRewardAd();
	}
	
	static void showVideoAd()
	{
		m_handler.sendEmptyMessage(MSG_SHOW_VIDEO_AD);
	}
	
	static void loadVideoAd()
	{
		m_handler.sendEmptyMessage(MSG_LOAD_VIDEO_AD);
	}
	
	static boolean isVideoAdStartWait()
	{
		return Main.app().isRewardAdStartWait();
	}
	
	static boolean isVideoAdEndWait()
	{
		return Main.app().isRewardAdEndWait();
	}
	
	static boolean isVideoAdRewardCompleted()
	{
		return Main.app().isRewardAdCompleted();
	}
	
	static void showRewardInterstitial()
	{
		m_handler.sendEmptyMessage(MSG_SHOW_REWARD_INTERSTITAL);
	}
	
	static int getStateRewardInterstitial()
	{
		return Main.app().getStateRewardInterstitial();
	}
	
	static boolean isRewardCompRewardInterstitial()
	{
		return Main.app().isRewardCompRewardInterstitial();
	}
	
	static void setTemporarilyInvalidOpenAds(boolean bInvalid)
	{
		Main.app().setTemporarilyInvalidOpenAds(bInvalid);
	}
	
	
}
