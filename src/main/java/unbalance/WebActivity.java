/*
 * Shows one web page full screen in portrait. onCreate builds a WebView in code, adds it to the
 * layout's frame and loads the URL passed in the intent extra URL_STR. Link taps pass through a
 * custom client that hands mail, phone and store links to other apps and leaves all other links to
 * the WebView. onDestroy tears the view down through releaseWeb before the superclass runs, and
 * the other lifecycle methods only log.
 */
package unbalance;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.net.Uri;
import android.os.Bundle;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.FrameLayout;

import com.bytedance.R;

public class WebActivity extends Activity
{
	
	
	/**
	 * Created in onCreate and set back to null by releaseWeb, which is how a second releaseWeb
	 * call knows it has nothing to do.
	 */
	private WebView mWebView = null;

    
    
	/**
	 * トレース
	 */
	static void TRACE(String fmt, Object... args) 
	{
		Util.TRACE(fmt, args);
	}
    
    
     /**
	 * Web 開放
	 */
	void releaseWeb() 
	{
		if( mWebView != null )
		{
			// Loading is stopped and both clients are detached before destroy, so no page callback
			// reaches this activity during teardown.
			mWebView.stopLoading();
			mWebView.clearCache(true);
			mWebView.setWebChromeClient(null);
			mWebView.setWebViewClient(null);
			
			ViewGroup parent = (ViewGroup)mWebView.getParent();
			if( parent != null )
			{
				// The view is taken out of its parent before destroy, so the layout no longer
				// holds it.
				parent.removeView(mWebView);
			}
			
			mWebView.destroy();
			mWebView = null;
		}
	}
   
  
    /**
     * ライフサイクル
     */
    
    @Override
    protected void onCreate(Bundle savedInstanceState) 
    {
        super.onCreate(savedInstanceState);
		TRACE("AppListActivity onCreate >>>>>");
    	
    	// 縦方向固定
		setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
		
	    // Hides the status bar for this window.
	    getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN); 
    	
    	// インテント取得
		Intent intent = getIntent();
	        
	    // タイトルを指定
	    setTitle(R.string.app_name);

        // レイアウトを指定
	    setContentView(jp.co.daldaro.android.tumesyominna.R.layout.web);
	    
	    // 親ビュー取得
	    FrameLayout frameLayout = (FrameLayout) findViewById(jp.co.daldaro.android.tumesyominna.R.id.frameLayout1);
	    
    	// 新規作成
    	mWebView = new WebView(this);
    	// This client routes the special link schemes and lets every other link load inside this
    	// view.
    	mWebView.setWebViewClient(new MyWebVeiwClient());
    	
    	// 基底ビューに追加
	    frameLayout.addView(mWebView);
	    
	    // URL取得
        String url_str = intent.getStringExtra("URL_STR");
    	
    	// Web読み込み
	    mWebView.loadUrl(url_str);

    }

    
    
    // アクティビティ上にWebブラウザをおく時のクライアント
    private class MyWebVeiwClient extends WebViewClient 
    {
        // ページのロードが完了した時のイベント
    	public void onPageFinished(WebView view, String url) 
    	{
    		// Only logs; nothing else waits on the page finishing.
    		TRACE(this.toString() + "::onPageFinished");
    		super.onPageFinished(view, url);
   	      
    	}
        
        // リンクがクリックされた時のイベント
    	public boolean shouldOverrideUrlLoading(WebView view, String url) 
    	{
    		// The mailto:, tel: and market: schemes go out, checked in that order; when no app
    		// takes the link, nothing opens.
    		TRACE(toString() + " >> %s", url);
    		
    		// mailto
    		if( url.startsWith("mailto:") )
    		{
				Intent intent = new Intent();
				intent.setAction(Intent.ACTION_SENDTO);
				intent.setData(Uri.parse(url));
			    // Mail goes through a chooser so the user picks the app, and the page stays open
			    // afterwards.
			    startActivity(Intent.createChooser(intent, null));
			    return true;
    		}
    		// 電話
    		else if( url.startsWith("tel:") )
    		{
				Intent intent = new Intent();
				intent.setAction(Intent.ACTION_VIEW);
				intent.setData(Uri.parse(url));
			    try { startActivity(intent); } catch (ActivityNotFoundException e) {}
			    return true;
    		}
    		// マーケット
    		else if( url.startsWith("market:") )
    		{
				Intent intent = new Intent();
				intent.setAction(Intent.ACTION_VIEW);
				intent.setData(Uri.parse(url));
			    try { startActivity(intent); } catch (ActivityNotFoundException e) {}
			    
			    // After handing off a store link the activity closes, whereas the mail and phone
			    // branches keep the page open.
			    finish();
			    return true;
    		}
    		

    		
    		// Any other URL, including http and https, falls to the default, which returns false
    		// so the page loads in this WebView.
    		return super.shouldOverrideUrlLoading(view, url);
    	}
    }
    

    
    @Override
    protected void onRestart() 
    {
		TRACE(getLocalClassName() + "::onRestart");
        super.onRestart();
    }
    
	 @Override
	    protected void onStart() 
	    {
			TRACE(getLocalClassName() + "::onStart");
	        super.onStart();
	        
	    }
	    
	 @Override
	    protected void onResume() 
	    {
			TRACE(getLocalClassName() + "::onResume");
	        super.onResume();
	        
	    }
	    
	 @Override
	    protected void onPause() 
	    {
			TRACE(getLocalClassName() + "::onPause");
	        super.onPause();
	        
	    }
	    
	 @Override
	    protected void onStop() 
	    {
			TRACE(getLocalClassName() + "::onStop");
	        super.onStop();
	    }
	    
	 @Override
	    protected void onDestroy() 
	    {
			TRACE(getLocalClassName() + "::onDestroy");
	         // releaseWeb runs first, detaching and destroying the WebView before the activity
	         // finishes its own teardown.
	         releaseWeb();
	        super.onDestroy();
	    }
	    
	 @Override
	    public void onConfigurationChanged(Configuration newConfig)
	    {
	        // Only passes through to the superclass; orientation stays fixed to portrait from
	        // onCreate.
	        super.onConfigurationChanged(newConfig);
	    }

}
