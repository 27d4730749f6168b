/*
 * Shows the full-screen promotion screen for UnbAds and reports the user's choice back through the
 * delegate it takes from the UnbAds singleton when the activity is constructed. onCreate finishes
 * at once if no delegate arrived; otherwise it starts the download, makes sure JSON is prepared,
 * applies the status-bar rule for the current orientation and picks a background variant. On a
 * real portrait/landscape switch the same status-bar rule is reapplied before setupLayout rescales
 * the header, because the size calculation reads the fullscreen flag. The back key, Close and Next
 * buttons each send onStop with Close or Next and then finish; Show All sends onStart without
 * finishing.
 */
package jp.co.daldaro.android.unbads;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.content.res.Configuration;
import android.graphics.Point;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.Bundle;
import android.view.Display;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.view.animation.AccelerateDecelerateInterpolator;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.ScaleAnimation;
import android.widget.RelativeLayout;

import java.util.List;
import java.util.Random;

import org.json.JSONObject;

public class UnbAdsActivity extends Activity {
  final static boolean DEBUG = false;

  class Setup {
    int tag;
    JSONObject info;
    boolean canOpenURL;
    Setup(int aTag, JSONObject aInfo, boolean aCanOpenURL) {
      tag=aTag; info = aInfo; canOpenURL=aCanOpenURL;
    }
  }

  /**
   * Runs during construction, before onCreate, so a missing delegate is seen by the null check
   * there.
   */
  UnbAds.Delegate m_delegate = UnbAds.obj().detachDelegate();

  boolean m_isPortrait;
  int m_bgType;

  boolean m_isAnimDone;

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    requestWindowFeature(Window.FEATURE_NO_TITLE);

    // Every handler below dereferences m_delegate, so without one the activity finishes
    // immediately and return skips the rest of setup.
    if (m_delegate == null) {
      LOG("[WARNING] m_delegate=%s", m_delegate);
      finish(); return;
    }

    UnbAds.start(getApplicationContext());
    UnbAds.obj().startDownload(UnbAds.loadLastLoadedUrl());
    // If no JSON is held yet, prepare() is called so later reads have data.
    if (UnbAds.obj().m_json == null) {
      LOG("[WARNING] m_json=%s", UnbAds.obj().m_json);
      UnbAds.obj().prepare(); // 来てるはずが無いので、とりあえず
    }

    // Portrait shows the status bar only when UnbAds asks for it; landscape is always fullscreen.
    m_isPortrait = (getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT);
    if (m_isPortrait) {
      if (UnbAds.obj().m_isStatusBarVisible) {
        getWindow().clearFlags(android.view.WindowManager.LayoutParams.FLAG_FULLSCREEN);
      } else {
        getWindow().addFlags(android.view.WindowManager.LayoutParams.FLAG_FULLSCREEN);
      }
    } else {
      getWindow().addFlags(android.view.WindowManager.LayoutParams.FLAG_FULLSCREEN);
    }

    // ２種類の背景画像から一つランダムに選ぶ
    m_bgType = new Random().nextInt(2);
  }

  @Override
  public boolean dispatchKeyEvent(KeyEvent event) {
    // Both DOWN and UP are consumed so the default back handling never runs; only UP notifies and
    // finishes, giving one notification per press.
    if (event.getKeyCode() == KeyEvent.KEYCODE_BACK) {
      if (event.getAction() == KeyEvent.ACTION_UP) {
        notifyBtnEvent();
        finish();
      }
      return true;
    }
    return super.dispatchKeyEvent(event);
  }

  @Override
  public void startActivity(Intent intent) {
    // Any launch failure is passed to STACK, whose body is empty, so the screen stays open with no
    // error shown.
    try {
      super.startActivity(intent);
    } catch(Exception e) {
      STACK(e);
    }
  }

  /**
   * Signature (View) matches layout onClick handlers; the screen stays open after notifying.
   */
  public void onShowAll(View v) {
      m_delegate.onStart(this, UnbAds.DelegateType.All);
  }

  public void onClose(View v) {
    m_delegate.onStop(this, UnbAds.DelegateWhich.Close);
    finish();
  }

  public void onNext(View v) {
    m_delegate.onStop(this, UnbAds.DelegateWhich.Next);
    finish();
  }

  @Override
  public void onConfigurationChanged(Configuration newConfig) {
      super.onConfigurationChanged(newConfig);
      // Other orientation values such as undefined are ignored and leave the layout unchanged.
      if (newConfig.orientation == Configuration.ORIENTATION_PORTRAIT
          || newConfig.orientation == Configuration.ORIENTATION_LANDSCAPE
          ) {
        boolean isPortrait = (newConfig.orientation == Configuration.ORIENTATION_PORTRAIT);
        // Rebuilds only on an actual switch, so repeated events with the same orientation do
        // nothing.
        if (isPortrait != m_isPortrait) {
          m_isPortrait = isPortrait;
          if (m_isPortrait) {
            if (UnbAds.obj().m_isStatusBarVisible) {
              getWindow().clearFlags(android.view.WindowManager.LayoutParams.FLAG_FULLSCREEN);
            } else {
              getWindow().addFlags(android.view.WindowManager.LayoutParams.FLAG_FULLSCREEN);
            }
          } else {
            getWindow().addFlags(android.view.WindowManager.LayoutParams.FLAG_FULLSCREEN);
          }

          // Must follow the flag change, since getViewSize subtracts the status bar only when
          // FLAG_FULLSCREEN is clear.
          setupLayout();
        }
      }
  }

  void setupLayout() {
    LOG("");

    // レイアウト調整
    {
      Point size = getViewSize();
      float minLength = Math.min(size.x, size.y);
      // Scale is the short screen side over 320, halved below. Example: 720x1280 portrait gives
      // 720/320=2.25, then 1.125, so the header is 675x129 with margins 22 left and 27 top.
      float scale = minLength / 320;

      // Assumes the content view's first child is the root container that receives the background.
      ViewGroup cv = (ViewGroup)findViewById(android.R.id.content);
      View containerView = cv.getChildAt(0);
      RectF frame;
      if (m_isPortrait) {
        setBackgroundDrawable(containerView, R.drawable.img_unbads_bg_port);
        scale *= 0.5f;
        // The RectF holds left/top as margins and right/bottom as width/height, not as edges.
        frame = new RectF(scale* 20,scale*24,scale*600,scale*115);
      } else {
        setBackgroundDrawable(containerView, R.drawable.img_unbads_bg_land);
        scale *= 0.5f;
        frame = new RectF(scale*200,scale*10,scale*560,scale*107);
      }
      RelativeLayout.LayoutParams containerViewLayout = new RelativeLayout.LayoutParams(
          (int)frame.right, (int)frame.bottom);
      containerViewLayout.setMargins((int)frame.left, (int)frame.top, 0, 0);
      containerViewLayout.addRule(RelativeLayout.CENTER_HORIZONTAL);
      View headView = findViewById(R.id.headView);
      headView.setLayoutParams(containerViewLayout);
    }
  }


  void adjustBtnState() {
    // Exactly one of Close and Next is visible: Close for more-app mode, Next otherwise.
    findViewById(R.id.btnClose).setVisibility(UnbAds.obj().m_isMoreApp ? View.VISIBLE : View.GONE);
    findViewById(R.id.btnNext).setVisibility(UnbAds.obj().m_isMoreApp ? View.GONE : View.VISIBLE);
  }

  /**
   * Reports whichever button is visible, checking Close first; if neither is visible nothing is
   * sent.
   */
  void notifyBtnEvent() {
    if (m_delegate != null) {
      if (findViewById(R.id.btnClose).getVisibility() == View.VISIBLE) {
        m_delegate.onStop(this, UnbAds.DelegateWhich.Close);
        return;
      }
      if (findViewById(R.id.btnNext).getVisibility() == View.VISIBLE) {
        m_delegate.onStop(this, UnbAds.DelegateWhich.Next);
        return;
      }
    }
  }

  int getStatusBarHeight() {
    int result = 0;
    // Looks up the platform dimen by name; returns 0 when the resource id is not found.
    int resourceId = getResources().getIdentifier("status_bar_height", "dimen", "android");
    if (resourceId > 0) {
      result = getResources().getDimensionPixelSize(resourceId);
    }
    return result;
  }

  Point getViewSize() {
    Point size = new Point();
    Display disp = (getWindowManager()).getDefaultDisplay();
    // getSize exists from API 13; older devices use the deprecated width/height getters.
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB_MR2) {
      disp.getSize(size);
    } else {
      size.x = disp.getWidth();
      size.y = disp.getHeight();
    }
    // Example: a 1280-pixel-high display with a 48-pixel status bar and no fullscreen flag yields
    // 1232.
    boolean isStatusBarVisible = (getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_FULLSCREEN) == 0;
    if (isStatusBarVisible) {
      size.y -= getStatusBarHeight();
    }
    return size;
  }

  /**
   * Returns null when the package has no launch intent or no activity resolves; otherwise builds
   * an explicit MAIN/LAUNCHER intent for the first match, started in a new task.
   */
  Intent getLaunchIntentForPackage(String packageNameOrUrl) {
    PackageManager pm = getPackageManager();
    Intent intent = pm.getLaunchIntentForPackage(packageNameOrUrl);
    if (intent == null) {
      LOG("[ERROR] url=%s", packageNameOrUrl);
      return null;
    }
    List<ResolveInfo> list = pm.queryIntentActivities(intent, PackageManager.MATCH_DEFAULT_ONLY);
    if (list.size() == 0) {
      LOG("[ERROR] url=%s", packageNameOrUrl);
      return null;
    }

    Intent mainIntent = new Intent(Intent.ACTION_MAIN);
    mainIntent.addCategory(Intent.CATEGORY_LAUNCHER);
    mainIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

    mainIntent.setClassName(
        list.get(0).activityInfo.packageName,
        list.get(0).activityInfo.name
    );
    return mainIntent;
  }

  ScaleAnimation createScaleAnimation(float aDuration,float aFromScale,float aToScale,float aPivotX,float aPivotY,Animation.AnimationListener aListener) {
    // Scales x and y equally; this constructor takes pivot values as absolute pixels, not
    // fractions.
    ScaleAnimation a = new ScaleAnimation(aFromScale,aToScale,aFromScale,aToScale,aPivotX,aPivotY);
    a.setInterpolator(new AccelerateDecelerateInterpolator());
    // Duration is given in seconds and converted to milliseconds, e.g. 0.3 becomes 300.
    a.setDuration((long)(aDuration*1000.0f));
    // Fill-after keeps the end state once the animation finishes instead of snapping back.
    a.setFillAfter(true);
    a.setAnimationListener(aListener);
    return a;
  }

  AlphaAnimation createAlphaAnimation(float aDuration,float aFrom,float aTo,Animation.AnimationListener aListener) {
    AlphaAnimation a = new AlphaAnimation(aFrom,aTo);
    a.setInterpolator(new AccelerateDecelerateInterpolator());
    a.setDuration((long)(aDuration*1000.0f));
    a.setFillAfter(true);
    a.setAnimationListener(aListener);
    return a;
  }

  Drawable getResourcesDrawable(int aDrawableId) {
    // From API 21 the theme-aware overload is used with a null theme.
    if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
      return getResources().getDrawable(aDrawableId,null);
    } else {
      return getResources().getDrawable(aDrawableId);
    }
  }

  void setBackgroundDrawable(View v,int aDrawableId) {
    // setBackground exists from API 16; earlier versions use the deprecated setter.
    if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
      v.setBackground(getResourcesDrawable(aDrawableId));
    } else {
      v.setBackgroundDrawable(getResourcesDrawable(aDrawableId));
    }
  }

  // ---------------------------
  // デバッグ用のLOG。実際には出力しない
  static void LOG(String aFormat,Object... aArgv) {
  }

  /**
   * Empty body: exceptions passed here are dropped without output.
   */
  static void STACK(Exception e) {
  }

  /**
   * Empty body: the condition is computed by the caller but never checked.
   */
  static void ASSERT(boolean aCond) {
  }
}
