/*
 * Shows up to nine app promotions from the "multi" array of the shared JSON as icon buttons,
 * arranged in a fixed pattern for each count and each orientation. onCreate binds and hides the
 * nine slots. The first time the window gains focus, setupUI shuffles and trims the entries and
 * fills the slots through setupLayout and setupButton, then animUI plays a pop-in animation. Later
 * focus gains run updateUI, which rechecks which apps can be opened and refreshes only the slots
 * whose state changed. A tap either launches the app or opens its store link.
 */
package jp.co.daldaro.android.unbads;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Point;
import android.graphics.RectF;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationSet;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import java.util.Collections;
import java.util.Date;
import java.util.Iterator;
import java.util.Vector;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * 広告円盤Multiレイアウト用Activity
 */
public class UnbAdsMultiActivity extends UnbAdsActivity {
    /** {@inheritDoc} */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        /* 開始処理 */
        if ( isFinishing() ) {
            LOG("[WARNING] isFinishing");
            return;
        }
        setContentView(R.layout.unbads_activity_multi);
        adjustBtnState();
        // Slot order view01..view09 is the index order that setupLayout and setupButton use. Each
        // set() call also records the slot's XML margins and sizes as the baseline for later
        // scaling.
        m_data.items[0].set( findViewById(R.id.view01) );
        m_data.items[1].set( findViewById(R.id.view02) );
        m_data.items[2].set( findViewById(R.id.view03) );
        m_data.items[3].set( findViewById(R.id.view04) );
        m_data.items[4].set( findViewById(R.id.view05) );
        m_data.items[5].set( findViewById(R.id.view06) );
        m_data.items[6].set( findViewById(R.id.view07) );
        m_data.items[7].set( findViewById(R.id.view08) );
        m_data.items[8].set( findViewById(R.id.view09) );
        // Every slot starts hidden. Only slots that setupButton places become visible, and
        // updateUI and animUI skip slots that are not visible.
        for ( int i = 0; i < m_data.items.length; ++i ) {
            m_data.items[i].root.setVisibility(View.GONE);
        }
        
        m_json = UnbAds.obj().m_json;
        // The base version is called on purpose, skipping this class's override. No slot has a
        // Setup yet, and m_data.length is still 0.
        super.setupLayout();
    }
    
    /** {@inheritDoc} */
    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);
        LOG("hasFocus=%s", hasFocus );
        // The first focus gain builds and animates the slots. Later gains, such as coming back
        // after onClick started another activity, only refresh the installed state.
        if ( hasFocus ) {
            if ( !m_isAnimDone ) {
                m_isAnimDone = true;
                setupUI();
                animUI();
            } else {
                updateUI();
            }
        }
    }
    
    /** OnClickのコールバック関数 */
    public void onClick( View v ) {
        // The tag was set by setupButton from setup.tag and is read as an index into the same
        // "multi" array. An index outside the array returns without doing anything.
        int tag = (Integer)v.getTag();
        JSONArray array = UnbAds.getJsonArray( m_json, "multi" );
        if (tag < 0 || tag >= array.length()){
            return;
        }
        
        JSONObject dict = array.optJSONObject(tag);
        String url = dict.optString("scheme");
        Intent intent;
        // An entry whose scheme can be opened gets a launch intent. Otherwise a plain VIEW intent
        // is built for the entry's "store" URL.
        if ( !UnbAds.canOpenURL(url) ) {
            url = dict.optString("store");
            intent = new Intent( Intent.ACTION_VIEW, Uri.parse(url) );
        } else {
            intent = getLaunchIntentForPackage(url);
        }
        LOG( "url=%s intent=%s", url, intent );
        // When getLaunchIntentForPackage returns null, the tap does nothing.
        if ( intent != null ) {
            startActivity(intent);
        }
    }
    
    /** JSONの情報を反映する */
    void setupUI() {
        // Each Setup keeps its index in the JSON array together with the entry and its installed
        // state, so shuffling does not lose the index that onClick relies on.
        Vector<Setup> setVec = new Vector<Setup>();
        JSONArray array = UnbAds.getJsonArray( m_json, "multi" );
        for ( int i = 0; i < array.length(); ++i ) {
            JSONObject info = array.optJSONObject(i);
            boolean canOpenURL = UnbAds.canOpenURL( info.optString("scheme") );
            setVec.add( new Setup( i, info, canOpenURL ) );
        }
        // 配置をランダムにする
        Collections.shuffle(setVec);
        // 多すぎる場合はインストール済みのものから除外する
        if ( setVec.size() > Data.ItemMax ) {
            // Entries that can already be opened are removed first, in shuffled order, and only
            // until nine remain. Example: 12 entries with 2 installed gives 12→10, then the loop
            // below drops one more from the end, leaving 9.
            Iterator<Setup> iter = setVec.iterator();
            while ( iter.hasNext() && setVec.size() > Data.ItemMax ) {
                Setup set = iter.next();
                if ( set.canOpenURL ) {
                    iter.remove();
                }
            }
            // If too few entries are installed to reach nine, the tail of the shuffled list is cut
            // instead.
            while ( setVec.size() > Data.ItemMax ) {
                setVec.remove( setVec.size()-1 );
            }
        }
        // length chooses the arrangement in setupLayout. Slots at length and above keep no Setup
        // and stay hidden.
        m_data.length = setVec.size();
        for ( int i = 0; i < m_data.length; ++i ) {
            m_data.items[i].setup = setVec.get(i);
        }
        // This call reaches this class's override, which places the first length slots.
        setupLayout();
    }
    
    /** レイアウト調整 */
    @Override
    void setupLayout() {
        super.setupLayout();
        Point pt = getViewSize();
        float density = getResources().getDisplayMetrics().density;
        // isTablet only appears in the log and does not change the layout.
        boolean isTablet = Math.min(pt.x, pt.y) / density >= 600;
        float screenAspectRatio = (float)pt.y/pt.x;
        LOG( "size=(%s,%s) density=%s isTablet=%s screenAspectRatio=%s", pt.x,pt.y, density, isTablet, screenAspectRatio );
        if ( m_isPortrait ) {
            float adjY = 1.25f;
            // The icon size is one third of the width after 13dp of margin on each side, capped at
            // 196dp. Example: 1080px wide at density 3 gives (1080−78)/3 = 334px, under the 588px
            // cap.
            float s1 = (pt.x - 13*2*density) / 3.0f;
            // The column step is the icon size plus a 5dp gap. In the example it is 339px.
            float s2 = 0 + (s1 + 5*density);
            float sz = 98*2*density;
            if ( s1 > sz ) {
                s1 = sz;
            }
            // cX and cY are the top-left corner of an icon centred on the screen. Every slot below
            // is an offset from this point.
            float cX = (pt.x - s1) / 2.0f;
            float cY = (pt.y - s1) / 2.0f;
            // The row step is stretched by 1.25 and scaled by the aspect ratio relative to 16:9.
            // Example: 1080×1920 has ratio 1.777…, so Y = 1 × 1.25 × 339 ≈ 423.75px.
            float Y = screenAspectRatio/(16.0f/9) * adjY * s2;
            
            LOG( "center=(%s,%s,%s,%s)", cX,cY,s1,s1 );
            // Each RectF carries left, top, width and height, not right and bottom. setupButton
            // reads right as the width and bottom as the height.
            switch ( m_data.length ) {
            case 1:
                setupButton( 0, new RectF(cX, cY, s1, s1) );
                break;
            case 2:
                setupButton( 0, new RectF(cX-s2/2, cY, s1, s1) );
                setupButton( 1, new RectF(cX+s2/2, cY, s1, s1) );
                break;
            case 3:
                // For three icons, one sits above the centre and two sit side by side below it,
                // half a step away each way.
                setupButton( 0, new RectF(cX, cY-Y/2, s1, s1) );
                setupButton( 1, new RectF(cX-s2/2, cY+Y/2, s1, s1) );
                setupButton( 2, new RectF(cX+s2/2, cY+Y/2, s1, s1) );
                break;
            case 4:
                setupButton( 0, new RectF(cX-s2/2, cY-Y/2, s1, s1) );
                setupButton( 1, new RectF(cX+s2/2, cY-Y/2, s1, s1) );
                setupButton( 2, new RectF(cX-s2/2, cY+Y/2, s1, s1) );
                setupButton( 3, new RectF(cX+s2/2, cY+Y/2, s1, s1) );
                break;
            case 5:
                // For five icons, the four corners of a 3×3 grid are used plus the centre.
                setupButton( 0, new RectF(cX-s2, cY-Y, s1, s1) );
                setupButton( 1, new RectF(cX+s2, cY-Y, s1, s1) );
                setupButton( 2, new RectF(cX, cY, s1, s1) );
                setupButton( 3, new RectF(cX-s2, cY+Y, s1, s1) );
                setupButton( 4, new RectF(cX+s2, cY+Y, s1, s1) );
                break;
            case 6:
                // For six icons, each column is a zigzag: the middle column is a full step up and
                // down, and the outer columns half a step.
                setupButton( 0, new RectF(cX-s2, cY-Y/2, s1, s1) );
                setupButton( 1, new RectF(cX, cY-Y, s1, s1) );
                setupButton( 2, new RectF(cX+s2, cY-Y/2, s1, s1) );
                setupButton( 3, new RectF(cX-s2, cY+Y/2, s1, s1) );
                setupButton( 4, new RectF(cX, cY+Y, s1, s1) );
                setupButton( 5, new RectF(cX+s2, cY+Y/2, s1, s1) );
                break;
            case 7:
                // For seven icons, the six-icon pattern is reused and slot 3 is added at the
                // centre.
                setupButton( 0, new RectF(cX-s2, cY-Y/2, s1, s1) );
                setupButton( 1, new RectF(cX, cY-Y, s1, s1) );
                setupButton( 2, new RectF(cX+s2, cY-Y/2, s1, s1) );
                setupButton( 3, new RectF(cX, cY, s1, s1) );
                setupButton( 4, new RectF(cX-s2, cY+Y/2, s1, s1) );
                setupButton( 5, new RectF(cX, cY+Y, s1, s1) );
                setupButton( 6, new RectF(cX+s2, cY+Y/2, s1, s1) );
                break;
            case 8:
                // For eight icons, the centre is left empty and the middle column is pulled in to
                // half a step.
                setupButton( 0, new RectF(cX-s2, cY-Y, s1, s1) );
                setupButton( 1, new RectF(cX, cY-Y/2, s1, s1) );
                setupButton( 2, new RectF(cX+s2, cY-Y, s1, s1) );
                setupButton( 3, new RectF(cX-s2, cY, s1, s1) );
                setupButton( 4, new RectF(cX+s2, cY, s1, s1) );
                setupButton( 5, new RectF(cX-s2, cY+Y, s1, s1) );
                setupButton( 6, new RectF(cX, cY+Y/2, s1, s1) );
                setupButton( 7, new RectF(cX+s2, cY+Y, s1, s1) );
                break;
            case 9:
                // For nine icons, the slots fill a full 3×3 grid row by row.
                setupButton( 0, new RectF(cX-s2, cY-Y, s1, s1) );
                setupButton( 1, new RectF(cX, cY-Y, s1, s1) );
                setupButton( 2, new RectF(cX+s2, cY-Y, s1, s1) );
                setupButton( 3, new RectF(cX-s2, cY, s1, s1) );
                setupButton( 4, new RectF(cX, cY, s1, s1) );
                setupButton( 5, new RectF(cX+s2, cY, s1, s1) );
                setupButton( 6, new RectF(cX-s2, cY+Y, s1, s1) );
                setupButton( 7, new RectF(cX, cY+Y, s1, s1) );
                setupButton( 8, new RectF(cX+s2, cY+Y, s1, s1) );
                break;
            }
        }
        else
        {
            float adjY = 1.25f;
            // In landscape the icon size comes from the height instead. Rows are spaced by s2 and
            // columns by X.
            float s1 = (pt.y - 13*2*density) / 3.0f;
            float s2 = 0 + (s1 + 5*density);
            float sz = 98*2*density;
            if ( s1 > sz ) {
                s1 = sz;
            }
            float cX = (pt.x - s1) / 2.0f;
            float cY = (pt.y - s1) / 2.0f;
            // X is the column step, scaled the other way by the aspect ratio. Example: 1920×1080
            // at density 3 gives s1 = 334, s2 = 339 and ratio 0.5625, so X = 1 × 1.25 × 339 ≈
            // 423.75.
            float X = 9.0f/16/screenAspectRatio * adjY * s2;
            
            LOG( "center=(%s,%s,%s,%s)", cX,cY,s1,s1 );
            switch ( m_data.length ) {
            case 1:
                setupButton( 0, new RectF(cX, cY, s1, s1) );
                break;
            case 2:
                setupButton( 0, new RectF(cX-X/2, cY, s1, s1) );
                setupButton( 1, new RectF(cX+X/2, cY, s1, s1) );
                break;
            case 3:
                setupButton( 0, new RectF(cX, cY-s2/2, s1, s1) );
                setupButton( 1, new RectF(cX-X/2, cY+s2/2, s1, s1) );
                setupButton( 2, new RectF(cX+X/2, cY+s2/2, s1, s1) );
                break;
            case 4:
                setupButton( 0, new RectF(cX-X/2, cY-s2/2, s1, s1) );
                setupButton( 1, new RectF(cX+X/2, cY-s2/2, s1, s1) );
                setupButton( 2, new RectF(cX-X/2, cY+s2/2, s1, s1) );
                setupButton( 3, new RectF(cX+X/2, cY+s2/2, s1, s1) );
                break;
            case 5:
                setupButton( 0, new RectF(cX-X, cY-s2/2, s1, s1) );
                setupButton( 1, new RectF(cX+X, cY-s2/2, s1, s1) );
                setupButton( 2, new RectF(cX, cY, s1, s1) );
                setupButton( 3, new RectF(cX-X, cY+s2/2, s1, s1) );
                setupButton( 4, new RectF(cX+X, cY+s2/2, s1, s1) );
                break;
            case 6:
                // X is a float, so X*1/2*3 is 1.5·X, and the two outer icons sit on the centre
                // row.
                setupButton( 0, new RectF(cX-X*1/2*3, cY, s1, s1) );
                setupButton( 1, new RectF(cX-X*1/2, cY-s2/2, s1, s1) ); // 左
                setupButton( 2, new RectF(cX+X*1/2, cY-s2/2, s1, s1) ); 
                setupButton( 3, new RectF(cX-X*1/2, cY+s2/2, s1, s1) ); // 左
                setupButton( 4, new RectF(cX+X*1/2, cY+s2/2, s1, s1) );
                setupButton( 5, new RectF(cX+X*1/2*3, cY, s1, s1) );
                break;
            case 7:
                // X*7/4 is 1.75·X and X*7/8.0f is 0.875·X. The outer icons sit on the centre row,
                // and the four inner icons form two rows around the centre icon.
                setupButton( 0, new RectF(cX-X*7/4, cY, s1, s1) );
                setupButton( 1, new RectF(cX-X*7/8.0f, cY-s2/2, s1, s1) ); // 左
                setupButton( 2, new RectF(cX+X*7/8.0f, cY-s2/2, s1, s1) );
                setupButton( 3, new RectF(cX, cY, s1, s1) );
                setupButton( 4, new RectF(cX-X*7/8.0f, cY+s2/2, s1, s1) ); // 左
                setupButton( 5, new RectF(cX+X*7/8.0f, cY+s2/2, s1, s1) );
                setupButton( 6, new RectF(cX+X*7/4, cY, s1, s1) );
                break;
            case 8:
                // For eight icons, the outer and middle columns hold rows above and below, and two
                // inner icons sit on the centre row.
                setupButton( 0, new RectF(cX-X*7/4, cY-s2/2, s1, s1) );
                setupButton( 1, new RectF(cX, cY-s2/2, s1, s1) );
                setupButton( 2, new RectF(cX+X*7/4, cY-s2/2, s1, s1) );
                setupButton( 3, new RectF(cX-X*7/8.0f, cY, s1, s1) ); // 左
                setupButton( 4, new RectF(cX+X*7/8.0f, cY, s1, s1) );
                setupButton( 5, new RectF(cX-X*7/4, cY+s2/2, s1, s1) ); // 左
                setupButton( 6, new RectF(cX, cY+s2/2, s1, s1) );
                setupButton( 7, new RectF(cX+X*7/4, cY+s2/2, s1, s1) );
                break;
            case 9:
                // For nine icons, slots are paired by position rather than index order: 1 and 5
                // sit at ±0.875·X on the top row, and 3 and 7 sit on the bottom row.
                setupButton( 0, new RectF(cX-X*7/4, cY-s2/2, s1, s1) );
                setupButton( 1, new RectF(cX-X*7/8.0f, cY-s2/2, s1, s1) ); // 左
                setupButton( 2, new RectF(cX+X*7/4, cY-s2/2, s1, s1) );
                setupButton( 3, new RectF(cX-X*7/8.0f, cY+s2/2, s1, s1) ); // 左
                setupButton( 4, new RectF(cX, cY, s1, s1) );
                setupButton( 5, new RectF(cX+X*7/8.0f, cY-s2/2, s1, s1) );
                setupButton( 6, new RectF(cX-X*7/4, cY+s2/2, s1, s1) ); // 左
                setupButton( 7, new RectF(cX+X*7/8.0f, cY+s2/2, s1, s1) );
                setupButton( 8, new RectF(cX+X*7/4, cY+s2/2, s1, s1) );
                break;
            }
        }
    }
    
    /** ボタンを配置する   */
    void setupButton( int i, RectF rcTo ) {
        // Slot i must already have a Setup, which setupUI assigns only for indices below
        // m_data.length.
        Data.Item item = m_data.items[i];
        // The icon is read from a local file named by the last path component of the entry's
        // "icon" value.
        Bitmap bmp = BitmapFactory.decodeFile( UnbAds.getPathForMaster( UnbAds.getLastPathComponent(
                    item.setup.info.optString("icon") ) ) );
        item.btn.setImageBitmap(bmp);
        item.btn.setTag(item.setup.tag); // タグを指定
        item.lbl.setText( item.setup.info.optString("name") );
        boolean isNew = false;
        // The NEW badge is only considered for apps that cannot be opened yet.
        if ( !item.setup.canOpenURL ) {
            String str = item.setup.info.optString("new");
            if ( str != null ) {
                long dt0 = UnbAds.toDate( str, "yyyy-MM-dd" ).getTime();
                long dt1 = new Date().getTime();
                // The badge stays on until 24 hours after the instant that toDate returns for the
                // "new" value.
                isNew = dt0+86400*1000L/*1日*/ >= dt1;
            }
        }
        item.news.setVisibility( isNew ? View.VISIBLE : View.INVISIBLE );
        // 最初からAlphaを 0.5/1 にしておく
        if ( Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB ) {
            item.base.setAlpha( item.setup.canOpenURL ? 0.5f : 1.0f );
        } else {
            // Before Honeycomb, a zero-length alpha animation from a value to the same value holds
            // the view at 0.5 or 1.0 instead of setAlpha.
            item.base.setAnimation(
                    createAlphaAnimation( 0, item.setup.canOpenURL ? 0.5f : 1.0f, item.setup.canOpenURL ? 0.5f : 1.0f, null ) );
        }
        // got is a child of root, not of base, so the 0.5 alpha set on base does not fade the
        // installed badge.
        item.got.setVisibility( item.setup.canOpenURL ? View.VISIBLE : View.INVISIBLE );
        // rects[0]の座標・サイズを調整
        float factor = rcTo.right / item.rects[0].w;
        if ( factor > 1.0f ) {
            View[] views = item.views();
            // Scaling starts at index 2, so only bg, btn, lbl, news and got are scaled. Root gets
            // fresh params below. Slots are only ever enlarged: with a factor of 1 or less the XML
            // child sizes stay as they are.
            for ( int j = 2; j < views.length; ++j ) {
                View v = views[j];
                Data.Item.Rect rc=item.rects[j];
                RelativeLayout.LayoutParams param = (RelativeLayout.LayoutParams)v.getLayoutParams();
                // The values come from the recorded rects, not the current params, so calling this
                // again scales from the originals and never compounds.
                param.leftMargin = Math.round( rc.x*factor );   param.topMargin = Math.round( rc.y*factor );
                param.width = Math.round( rc.w*factor );        param.height = Math.round( rc.h*factor );
                v.setLayoutParams( param );
            }
        }
        // 座標・サイズを調整
        RelativeLayout.LayoutParams param = new RelativeLayout.LayoutParams( (int)rcTo.right, (int)rcTo.bottom );
        param.setMargins( (int)rcTo.left, (int)rcTo.top, 0, 0 );
        item.root.setLayoutParams( param );
        item.root.setVisibility(View.VISIBLE);
    }
    
    /** UIを反映する */
    void updateUI() {
        // Slots are rechecked only when they are visible, since hidden slots may have no Setup.
        for ( int i = 0; i < Data.ItemMax; ++i ) {
            Data.Item item = m_data.items[i];
            if ( item.root.getVisibility() != View.VISIBLE ) continue;
            item.setup.canOpenURL = UnbAds.canOpenURL( item.setup.info.optString("scheme") );
            // The got badge's visibility stands in for the last known installed state, so only
            // slots whose state flipped are refreshed and animated again.
            if ( item.setup.canOpenURL != (item.got.getVisibility() == View.VISIBLE) ) {
                boolean isNew = false;
                if ( !item.setup.canOpenURL ) {
                    String str = item.setup.info.optString("new");
                    if ( str != null ) {
                        // The date check here is done in seconds, whereas setupButton uses
                        // milliseconds. Both give the same one-day window.
                        double dt0 = UnbAds.toDate( str, "yyyy-MM-dd" ).getTime()/1000.0;
                        double dt1 = new Date().getTime()/1000.0;
                        isNew = dt0+86400/*1日*/ >= dt1;
                    }
                }
                item.news.setVisibility( isNew ? View.VISIBLE : View.INVISIBLE );
                if ( Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB ) {
                    item.base.setAlpha( item.setup.canOpenURL ? 0.5f : 1.0f );
                } else {
                    item.base.setAnimation( createAlphaAnimation(
                            0, item.setup.canOpenURL ? 0.5f : 1.0f, item.setup.canOpenURL ? 0.5f : 1.0f, null ) );
                }
                item.got.setVisibility( item.setup.canOpenURL ? View.VISIBLE : View.INVISIBLE );
                // The pop-in animation is replayed so the changed state is noticeable.
                animButton(i); // 再アニメーションする
            }
        }
    }
    
    /** アニメーションする */
    void animUI() {
        // Slots hidden because there were fewer entries than ItemMax are skipped.
        for ( int i = 0; i < Data.ItemMax; ++i ) {
            if ( m_data.items[i].root.getVisibility() != View.VISIBLE ) continue;
            animButton(i);
        }
    }
    
    /** ボタンをアニメーションする */
    void animButton(int i) {
        final View v = m_data.items[i].root;
        // The pivot is the centre of the root's layout size, which setupButton set to s1 × s1.
        final float cX = v.getLayoutParams().width/2.0f;
        final float cY = v.getLayoutParams().height/2.0f;
        
        // 拡大しながら現れ、伸縮を繰り返して元のサイズに戻る (1.0->1.4->0.8->1.1->0.95->1.0)
        AnimationSet set = new AnimationSet(false);
        // Each step starts the next one from its onAnimationEnd on the same view, so the stages
        // run one after another. Every stage ends at the scale where the next one begins.
        Animation a1 = createScaleAnimation( 0.2f, 1.0f, 1.4f, cX, cY, 
                new Animation.AnimationListener() {
                    @Override
                    public void onAnimationStart(Animation animation) {}
                    @Override
                    public void onAnimationEnd(Animation animation) {
                        // 1.4->0.8
                        Animation a2 = createScaleAnimation( 0.2f, 1.4f, 0.8f, cX, cY, 
                                new Animation.AnimationListener() {
                                    @Override
                                    public void onAnimationStart(Animation animation) {}
                                    @Override
                                    public void onAnimationEnd(Animation animation) {
                                        // 0.8->1.1
                                        Animation a3 = createScaleAnimation( 0.2f, 0.8f, 1.1f, cX, cY, 
                                                new Animation.AnimationListener() {
                                                    @Override
                                                    public void onAnimationStart(Animation animation) {}
                                                    @Override
                                                    public void onAnimationEnd(Animation animation) {
                                                        // 1.1->0.95
                                                        Animation a4 = createScaleAnimation( 0.2f, 1.1f, 0.95f, cX, cY, 
                                                                new Animation.AnimationListener() {
                                                                    @Override
                                                                    public void onAnimationStart(Animation animation) {}
                                                                    @Override
                                                                    public void onAnimationEnd(Animation animation) {
                                                                        // 0.95->1.0
                                                                        Animation a5 = createScaleAnimation( 0.2f, 0.95f, 1.0f, cX, cY, 
                                                                                new Animation.AnimationListener() {
                                                                                    @Override
                                                                                    public void onAnimationStart(Animation animation) {}
                                                                                    @Override
                                                                                    public void onAnimationEnd(Animation animation) {}
                                                                                    @Override
                                                                                    public void onAnimationRepeat(Animation animation) {}
                                                                                });
                                                                        v.startAnimation(a5);
                                                                    }
                                                                    @Override
                                                                    public void onAnimationRepeat(Animation animation) {}
                                                                });
                                                        v.startAnimation(a4);
                                                    }
                                                    @Override
                                                    public void onAnimationRepeat(Animation animation) {}
                                                });
                                        v.startAnimation(a3);
                                    }
                                    @Override
                                    public void onAnimationRepeat(Animation animation) {}
                                });
                        // startAnimation replaces whatever animation the view is running, which is
                        // how each stage hands over to the next.
                        v.startAnimation(a2);
                    }
                    @Override
                    public void onAnimationRepeat(Animation animation) {}
                });
        set.addAnimation(a1);
        // The fade-in from 0 to 1 runs alongside the first enlarging stage only, because both
        // belong to this set.
        set.addAnimation( createAlphaAnimation( 0.2f, 0.0f, 1.0f, null ) );
        // 一定時間待ってからアニメーション開始
        set.setStartOffset( 333L );
        v.startAnimation(set);
    }
    
    /** データ */
    class Data {
        /** 最大個数 */
        static final int ItemMax = 9;
        /** Itemの配列 */
        Item[] items = new Item[ItemMax];
        /** 広告の数 */
        int length;
        
        Data() {
            for ( int i = 0; i < items.length; ++i ) {
                items[i] = new Item();
            }
            length = 0;
        }
        
        /**
         * Item holds one slot's views, its XML layout snapshot and the Setup currently shown in
         * it.
         */
        class Item {
            /* レイアウト */
            /** ルートView */
            ViewGroup root;
            /** rootの子View */
            ViewGroup base;
            
            /**
             * bg, btn, lbl and news are children 0–3 of base, in that order.
             */
            ImageView bg;   ImageButton btn;    TextView lbl;
            ImageView news; ImageView got;
            /** レイアウトの設定値 */
            Item() {
                // There are seven rects, one for each entry in views(), in the same order.
                rects = new Rect[7];
                for (int i = 0; i < rects.length; ++i) {
                    rects[i] = new Rect();
                }
            }
            class Rect {
                int x; int y; int w; int h; 
            };
            Rect[] rects;
            
            /** セットアップ */
            Setup setup;
            
            void set( View v ) {
                root = (ViewGroup)v;
                // set() assumes the slot's XML nests base as root's first child and got as root's
                // second child.
                base = (ViewGroup)root.getChildAt(0);
                bg = (ImageView)base.getChildAt(0);
                btn = (ImageButton)base.getChildAt(1);
                lbl = (TextView)base.getChildAt(2);
                news = (ImageView)base.getChildAt(3);
                got = (ImageView)root.getChildAt(1);
                setRects();
            }
            
            /**
             * This order matches rects, and setupButton relies on it to skip root and base by
             * starting at index 2.
             */
            View[] views() {
                return new View[] { root,base,bg,btn,lbl,news,got };
            }
            
            /**
             * The snapshot is taken once, at bind time, before setupButton changes any params.
             * Every view must carry RelativeLayout params, or the cast fails.
             */
            void setRects() {
                View[] views = views();
                for (int i = 0; i < views.length; ++i ) {
                    View v = views[i];
                    Rect rc=rects[i];
                    RelativeLayout.LayoutParams param = (RelativeLayout.LayoutParams)v.getLayoutParams();
                    rc.x = param.leftMargin;  rc.y = param.topMargin;
                    rc.w = param.width;       rc.h = param.height;
                }
            }
        }
    }
    /** データ */
    Data m_data = new Data();
    /** JSONオブジェクト */
    JSONObject m_json;
}
