/*
 * Shows help pages in a WebView under a toolbar of five image buttons, with the screen locked to
 * portrait and fullscreen. Back and forward walk the WebView history, and the other three load
 * pages whose URLs come from string resources. After each load, the client calls setToolbarStatus
 * to enable back and forward only when the history allows. onDestroy tears the WebView down and
 * nulls mWebView, and every method that touches it returns early once it is null.
 */
package unbalance;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.StateListDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.LinearLayout;

import java.util.ArrayList;

import jp.co.daldaro.android.tumesyominna.R;

public class HelpActivity extends Activity implements OnClickListener {
	/**
	 * Each id serves both as a toolbar button's view id and as the key that onClick and
	 * createToolbarButton switch on.
	 */
	private static final int		ID_BTN_PREV						= 1;
	private static final int		ID_BTN_NEXT						= 2;
	private static final int		ID_BTN_SOUSA					= 3;
	private static final int		ID_BTN_RULE_TUME				= 4;
	private static final int		ID_BTN_RULE					= 5;

	static void TRACE(String format, Object ... args) {
		Util.TRACE(format, args);
	}

	/**
	 * Detaches both clients so no callback reaches the activity, and removes the view from its
	 * parent before destroying it. A second call does nothing.
	 */
	void releaseWeb(){
		if (mWebView != null) {
	        mWebView.stopLoading();
	        mWebView.clearCache (true);
	        mWebView.setWebChromeClient(null);
	        mWebView.setWebViewClient(null);
	        ViewGroup parent = (ViewGroup) mWebView.getParent();
	        if (parent !=null) parent.removeView(mWebView);
	        mWebView.destroy();
	        mWebView = null;
		}
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		TRACE("HelpActivity onCreate >>>>>");

		// 画面を縦向きで固定する。
		setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);

		// ステータスバーを表示させない設定をする。
		getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
		
		// タイトルのセット
		setTitle(R.string.help_name);

		// 画面の設定
		setContentView(R.layout.help);

		// The toolbar is built before the WebView is added, and the first page shown is
		// help_sousa_url.
		createToolbar();
		
		FrameLayout layout = ((FrameLayout)findViewById(R.id.frameLayout1));
		mWebView = new WebView(this);

		mWebView.setWebViewClient(new MyWebVeiwClient());
		layout.addView(mWebView);		

		loadUrlFromResID(R.string.help_sousa_url);
	}

	@Override
	protected void onRestart() {
		TRACE(getLocalClassName() + "::onRestart");
		super.onRestart();
	}

	@Override
	protected void onStart() {
		TRACE(getLocalClassName() + "::onStart");
		super.onStart();
	}
	@Override
	protected void onResume() {
		TRACE(getLocalClassName() + "::onResume");
		super.onResume();
	}
	@Override
	protected void onPause() {
		TRACE(getLocalClassName() + "::onPause");
		super.onPause();
	}
	@Override

	protected void onStop() {
		TRACE(getLocalClassName() + "::onStop");
		super.onStop();
	}
	@Override
	protected void onDestroy() {
  		TRACE(getLocalClassName() + "::onDestroy");

		releaseWeb();

		super.onDestroy();
	}
	
	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
	}
	
	private void createToolbar() {
		TRACE("createToolbar()");

		LinearLayout toolbar = (LinearLayout) findViewById(R.id.linearLayout1);
		
		// 左寄せに配置
		createButton(toolbar, ID_BTN_PREV);
		createButton(toolbar, ID_BTN_NEXT);

		// The spacer has weight 1 and takes all leftover width, so the two buttons before it sit
		// at the left end and the three after it at the right.
		toolbar.addView(createSpaceView());
		
		// 右寄せに配置
		createButton(toolbar, ID_BTN_SOUSA);
		createButton(toolbar, ID_BTN_RULE_TUME);
		createButton(toolbar, ID_BTN_RULE);
	}
	
	private void createButton(ViewGroup toolbar, int id){
		ImageButton		btn = createToolbarButton(id);
		
		// The list lets setToolbarStatus find the back and forward buttons later.
		mToolbarItemArray.add(btn);
		toolbar.addView(btn);
	}
	
	private View createSpaceView() {
		View space = new View(this);
		LinearLayout.LayoutParams param = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.FILL_PARENT, LinearLayout.LayoutParams.FILL_PARENT);
		param.weight = 1.0f;
		space.setLayoutParams(param);
		return space;
	}
	
	@SuppressWarnings("deprecation")
	private ImageButton createToolbarButton(int id) {
		ImageButton	btn = new ImageButton(this);
		
		btn.setOnClickListener(this);
		btn.setId(id);
		StateListDrawable  btnSelector = new StateListDrawable();
		
		Bitmap		bmpsrc = null;
		Bitmap		bmpnml, bmpclk, bmpdsb;

		DisplayMetrics	dispMetrics = new DisplayMetrics(); 
		getWindowManager().getDefaultDisplay().getMetrics( dispMetrics );
		
		int w, h, y;
		switch(id){
		case ID_BTN_PREV:
			bmpsrc = BitmapFactory.decodeResource(getResources(), R.drawable.bar_btn_help_back);
			break;
		case ID_BTN_NEXT:
			bmpsrc = BitmapFactory.decodeResource(getResources(), R.drawable.bar_btn_help_next);
			break;
		case ID_BTN_SOUSA:
			bmpsrc = BitmapFactory.decodeResource(getResources(), R.drawable.bar_btn_help_sousa);
			break;
		case ID_BTN_RULE_TUME:
			bmpsrc = BitmapFactory.decodeResource(getResources(), R.drawable.bar_btn_help_rule_tsume);
			break;
		case ID_BTN_RULE:
			bmpsrc = BitmapFactory.decodeResource(getResources(), R.drawable.bar_btn_help_rule);
			break;
		default:
			break;
		}
		TRACE("bmpsrc getWidth():" + bmpsrc.getWidth() + " getHeight():" + bmpsrc.getHeight());
		w = bmpsrc.getWidth();
		y = 0;
		// The source image stacks three equal frames, normal, pressed and disabled, with a
		// one-pixel row between them. For a height of 152, h is (152 - 2) / 3 = 50, so the frames
		// start at y 0, 51 and 102.
		h = (bmpsrc.getHeight() - 2) / 3;

		bmpnml = Bitmap.createBitmap(bmpsrc, 0, y, w, h);
		y += h + 1;
		bmpclk = Bitmap.createBitmap(bmpsrc, 0, y, w, h);
		y += h + 1;
		bmpdsb = Bitmap.createBitmap(bmpsrc, 0, y, w, h);

		// StateListDrawable uses the first state set that matches, so pressed must come before
		// enabled, and the empty set last catches a disabled button. If enabled came first, a
		// pressed button would show the normal frame.
		btnSelector.addState(new int[] { android.R.attr.state_pressed }, new BitmapDrawable(bmpclk));
		btnSelector.addState(new int[] { android.R.attr.state_enabled  }, new BitmapDrawable(bmpnml));
		btnSelector.addState(new int[] { }, new BitmapDrawable(bmpdsb));
		
		btn.setBackgroundDrawable(btnSelector);
		// 親Layout
		LinearLayout.LayoutParams param = new LinearLayout.LayoutParams(bmpnml.getWidth(), bmpnml.getHeight());
		param.gravity = Gravity.CENTER;

		param.weight  = 0.0f;
		// Each button is one frame in pixel size. Its margins are 2 times scaledDensity, for
		// example 3 pixels per side at 1.5.
		param.leftMargin = (int)(2 * dispMetrics.scaledDensity);
		param.rightMargin = (int)(2 * dispMetrics.scaledDensity);
		
		btn.setLayoutParams(param);
		return btn;
	}

	/**
	 * Enables back only when the WebView can go back, and forward only when it can go forward; a
	 * disabled button shows its third frame. Other buttons are left unchanged.
	 */
	public void setToolbarStatus(){
		if (mWebView == null) return;
		
		for (int i = 0; i < mToolbarItemArray.size(); i++) {
			ImageButton mToolbarButton = mToolbarItemArray.get(i);
			if(mToolbarButton.getId() == ID_BTN_PREV){
				// 戻る使用可能
				if(mWebView.canGoBack()){
					mToolbarButton.setEnabled(true);
				}else{
					mToolbarButton.setEnabled(false);
				}
			}else if(mToolbarButton.getId() == ID_BTN_NEXT){
				// 進むのチェック
				if(mWebView.canGoForward()){
					mToolbarButton.setEnabled(true);
				}else{
					mToolbarButton.setEnabled(false);
				}
			}
		}
	}
	
	/**
	 * Null until onCreate and again after releaseWeb.
	 */
	private WebView mWebView = null;
	private ArrayList<ImageButton> mToolbarItemArray = new ArrayList<ImageButton>();
	private class MyWebVeiwClient extends WebViewClient {
		public boolean shouldOverrideUrlLoading(WebView view, String url) {

			// Only the mailto: and tel: schemes go out; when no app takes one, nothing opens.
			if(url.startsWith("mailto:")) {
				// mailtoリンクなのでメーラーを起動する
				Intent intent = new Intent();
				intent.setAction(Intent.ACTION_SENDTO);
				intent.setData(Uri.parse(url));
				try { startActivity(intent); } catch (ActivityNotFoundException e) {}

				// mailto以外のリンク動作はしない
				return true;
			}else if(url.startsWith("tel:")) {
				// telリンクなので外部アプリで開く
				Intent intent = new Intent();
				// ACTION_VIEW on a tel: URI opens the dialer with the number rather than placing
				// the call.
				intent.setAction(Intent.ACTION_VIEW);
				intent.setData(Uri.parse(url));
				try { startActivity(intent); } catch (ActivityNotFoundException e) {}

				// WebViewでは開かない
				return true;
			}
			// それ以外はWebViewで開かせる
			return super.shouldOverrideUrlLoading(view, url);
		}
		/**
		 * Runs after every finished load, including back and forward, so the toolbar follows the
		 * current history.
		 */
		public void onPageFinished(WebView view, String url){
			TRACE(this.toString() + "::onPageFinished");
			
			super.onPageFinished(view, url);
			setToolbarStatus();
		}
	}
	
	// webページを表示する
	private void loadUrlFromResID(int resid){
		String url = Util.getStringFromResourceID(resid);
		if (mWebView == null) return;	// 既にリソース解放されている
		
		mWebView.loadUrl(url);
	}

	@Override
	public void onClick(View v) {
		TRACE(getLocalClassName() + "::onClick");
		if (mWebView == null) return;	// 既にリソース解放されている
		
		switch(v.getId()){
		case ID_BTN_PREV:
			// Button states are refreshed later, by onPageFinished.
			mWebView.goBack();
			break;
		case ID_BTN_NEXT:
			mWebView.goForward();
			break;
		case ID_BTN_SOUSA:		// 操作
			loadUrlFromResID(R.string.help_sousa_url);
			break;
		case ID_BTN_RULE_TUME:	// ルールとツメ将棋
			loadUrlFromResID(R.string.help_ruletume_url);
			break;
		case ID_BTN_RULE:		// ルール
			loadUrlFromResID(R.string.help_rule_url);
			break;
		default:
			break;
		}
	}
}
