/*
 * Shows a splash logo and then hands over to Main. On Android 13 and later it first asks for the
 * notification permission. Whatever the answer, startApp fades the logo in over one second, holds
 * it for one second through a Handler, fades it out over one second, then starts Main and
 * finishes. Below Android 13, or when the permission is already granted, startApp runs at once;
 * otherwise onRequestPermissionsResult calls it. onDestroy removes the pending hold so that a
 * destroyed splash cannot start Main.
 */
package unbalance;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.widget.ImageView;

import jp.co.daldaro.android.tumesyominna.R;

//ロゴ表示用Activityクラス
public class LogoActivity extends Activity {

    /**
     * True, so TRACE writes each message to the debug log.
     */
    static boolean DEBUG = true;

    static void TRACE(String format, Object... args) {
        if (DEBUG) {
            Log.d("tumesyominna logo", String.format(format, args));
        }
    }

    private ImageView logoImage;
    private final Handler handler = new Handler();
    /**
     * Kept in a field so onDestroy can remove the same instance that startFadeIn posted.
     */
    private Runnable startRunnable = new Runnable() {
            @Override
            public void run() {
                startFadeOut();
            }
        };
	/**
	 * Android 13 通知権限フォロー
	 */
	private static final String checkPermisson = Manifest.permission.POST_NOTIFICATIONS;
	/**
	 * Matched in onRequestPermissionsResult to pick out this request's answer.
	 */
	private final int REQUEST_PERMISSION = 1000;
	
    @Override
	public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        //タイトルバーを表示しない
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        // 画面の向きを縦向きに固定。
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        TRACE("LogoActivity >>>>> onCreate");
        setContentView(R.layout.main_logo);

        logoImage = (ImageView) findViewById(R.id.main_logo);
        // Hidden until startApp runs, so nothing shows while the permission question is still
        // open.
        logoImage.setVisibility(View.INVISIBLE);

		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU) {
			TRACE("Android 13 未満は通知権限不要");
			startApp();
		} else {
			String[] permissions = { checkPermisson };
			if (checkSelfPermission(checkPermisson)== PackageManager.PERMISSION_GRANTED) {
				TRACE("Android 13 通知許可済み");
				startApp();
			} else if (shouldShowRequestPermissionRationale(checkPermisson)) {
				TRACE("Android 13 shouldShowRequestPermissionRationale リクエスト");
				requestPermissions(permissions, REQUEST_PERMISSION); 
			} else {
				TRACE("Android 13 リクエスト");
				requestPermissions(permissions, REQUEST_PERMISSION);
			}
		}
	}

    @Override
    protected void onDestroy() {
        // A hold still pending must not start Main once the splash is gone.
        handler.removeCallbacks(startRunnable);
        super.onDestroy();
    }

    void startApp() {
        logoImage.setVisibility(View.VISIBLE);
        // Android 起動画面用コンテンツフェードインの処理
        startFadeIn();
    }
	
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		if (requestCode == REQUEST_PERMISSION) {
			// An empty result array, as when the request is cancelled, is handled like a denial.
			// The splash continues either way.
			if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
				TRACE("許可された");
			} else {
				TRACE("拒否された");
			}
			startApp();
		}
	}
	
    /**
     * フェードイン開始
     */

    void startFadeIn() {
        AlphaAnimation anim = new AlphaAnimation(0.0f, 1.0f);
        anim.setDuration(1000);
        // When the fade-in ends, startRunnable is posted 1000 ms later, which gives the one-second
        // hold before the fade-out.
        anim.setAnimationListener(new Animation.AnimationListener(){
                @Override
                public void onAnimationEnd(Animation animation) {
                    // 次の画面へ
                    handler.postDelayed(startRunnable, 1000);
                }
                @Override
                public void onAnimationRepeat(Animation animation) {
                }
                @Override
                public void onAnimationStart(Animation animation) {
                }
            });
        logoImage.startAnimation(anim);
        TRACE("startFadeIn開始");
    }

    /**
     * フェードアウト開始
     */
    void startFadeOut() {
        AlphaAnimation anim = new AlphaAnimation(1.0f, 0.0f);
        anim.setDuration(1000);
        anim.setAnimationListener(new Animation.AnimationListener(){
                @Override
                public void onAnimationEnd(Animation animation) {
                    // Without fillAfter, an AlphaAnimation leaves the view fully opaque when it
                    // ends, so hiding it stops the logo from flashing back before Main appears.
                    logoImage.setVisibility(View.INVISIBLE);
                    startNextActivity();
                }
                @Override
                public void onAnimationRepeat(Animation animation) {
                }
                @Override
                public void onAnimationStart(Animation animation) {
                }
            });
        logoImage.startAnimation(anim);
        TRACE("startFadeOut開始");
    }

    void startNextActivity() {
        // Mainを起動するインテントを作成
        Intent intent = new Intent(this,Main.class);
        TRACE(">>>>> startNextActivity");
        startActivity(intent);
        // Finishing removes the splash from the back stack, so Back from Main does not return to
        // it.
        finish();
    }
}
