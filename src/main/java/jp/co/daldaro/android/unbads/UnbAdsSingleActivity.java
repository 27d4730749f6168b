/*
 * Shows one promoted app as an icon button, taken from the "single" array of the JSON held by
 * UnbAds. onCreate binds the layout's button to the one Data.Item and hides it. On the first
 * window focus, setupUI picks an entry, and setupLayout sizes and centres the button and makes it
 * visible; animUI then fades it in. A click opens the app or its store page and remembers the
 * button, and each later focus gain passes that button to onNext.
 */
package jp.co.daldaro.android.unbads;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Point;
import android.graphics.RectF;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.view.animation.Animation;
import android.widget.ImageButton;
import android.widget.RelativeLayout;

import java.util.Collections;
import java.util.Iterator;
import java.util.Vector;

import org.json.JSONArray;
import org.json.JSONObject;

public class UnbAdsSingleActivity extends UnbAdsActivity
{
	/**
	 * Holds ItemMax items; length counts the items given a Setup by setupUI and stays 0 until
	 * then.
	 */
	Data m_data			= new Data();
	JSONObject	m_json;
	View	m_senderView;
	//------------------------------------------------------------------------------------
	class Data
	{
		static final int	ItemMax	= 1;

		class Item
		{
			class Rect
			{
				int	x;
				int	y;
				int	w;
				int	h;
			}
			Setup	setup;
			ImageButton	root;
			ImageButton	btn;
			/**
			 * One rect per view returned by views(), so views() must not return more than ItemMax
			 * views.
			 */
			Rect[]	rects	= new Rect[ItemMax];

			Item()
			{
				int	i;

				for (i = 0; i < rects.length; i++) rects[i] = new Rect();
			}
			void set(View v)
			{
				// The same button serves as both the visibility root and the image target.
				btn = root = (ImageButton)v;
				setRects();
			}
			View[] views()
			{
				return(new View[] { btn });
			}
			void setRects()
			{
				int	i;
				View[]	views;
				View	v;
				Item.Rect	r;
				RelativeLayout.LayoutParams	lp;

				views = views();
				for (i = 0; i < views.length; i++)
				{
					v = views[i];
					r = rects[i];
					// The cast requires the view to sit in a RelativeLayout.
					lp = (RelativeLayout.LayoutParams)v.getLayoutParams();
					r.x= lp.leftMargin;
					r.y = lp.topMargin;
					r.w = lp.width;
					r.h = lp.height;
				}
			}
		}

		Item[]	items;
		int		length;

		Data()
		{
			int	i;

			items = new Item[ItemMax];
			for (i = 0; i < items.length; i++) items[i] = new Item();
			length = 0;
		}
	}
	@Override protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		int	i;

		if (isFinishing())
		{
			LOG("[WARNING] isFinishing");
			return;
		}
		setContentView(R.layout.unbads_activity_single);
		adjustBtnState();
		m_data.items[0].set(findViewById(R.id.btn01));
		for (i = 0; i < m_data.items.length; i++)
		{
			// Stays hidden until setupButton gives it an icon and bounds.
			m_data.items[i].root.setVisibility(View.GONE);
		}
		m_json = UnbAds.obj().m_json;
		super.setupLayout();
	}
	@Override public void onWindowFocusChanged(boolean hasFocus)
	{
		super.onWindowFocusChanged(hasFocus);
		LOG("hasFocus=%s", hasFocus);
		if (hasFocus)
		{
			if (!m_isAnimDone)
			{
				// The flag is set before the work, so returning from a launched app skips
				// re-selection while the flag stays true.
				m_isAnimDone = true;
				setupUI();
				animUI();
			}
			if (m_senderView != null)
			{
				onNext(m_senderView);
			}
		}
	}
	public	void onClick(View sender)
	{
		Intent	intent;
		JSONObject	obj;
		JSONArray	array;
		String	url;
		int	idx;

		intent = null;
		// The tag comes from setup.tag in setupButton and indexes the JSON array; an index out of
		// range yields no intent and nothing starts.
		idx = (Integer)sender.getTag();
		array = UnbAds.getJsonArray(m_json, "single");
		if ((idx >= 0) && (idx < array.length()))
		{
			obj = array.optJSONObject(idx);
			url = obj.optString("scheme");
			// If the scheme cannot be opened, the store URL is viewed instead; otherwise the
			// scheme string is resolved to a launch intent.
			if (!UnbAds.canOpenURL(url))
			{
				url = obj.optString("store");
				intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
			}
			else
			{
				intent = getLaunchIntentForPackage(url);
			}
			LOG("url=%s intent=%s", url, intent);
		}
		if (intent != null)
		{
			startActivity(intent);
			// Recorded only when something was started, so the next focus gain calls onNext.
			m_senderView = sender;
		}
	}

	void setupUI()
	{
		int	i;
		Vector<Setup>	setups;
		Iterator<Setup>	it;
		JSONObject	obj;
		JSONArray	array;
		String	scheme;

		setups = new Vector<Setup>();
		array = UnbAds.getJsonArray(m_json, "single");
		for (i = 0; i < array.length(); i++)
		{
			obj = array.optJSONObject(i);
			scheme = obj.optString("scheme");
			setups.add(new Setup(i, obj, UnbAds.canOpenURL(scheme)));
		}
		// Shuffling before filtering makes the kept entry random. With A openable and B, C not, A
		// is removed and the trim keeps whichever of B or C was shuffled first.
		Collections.shuffle(setups);
		if (setups.size() > 1)
		{
			// prefer entries whose app cannot be opened yet
			it = setups.iterator();
			// The loop stops once one entry remains, so if every entry is openable, one openable
			// entry is still shown.
			while (it.hasNext() && (setups.size() > 1))
			{
				if (it.next().canOpenURL)
				{
					it.remove();
				}
			}
			while (setups.size() > Data.ItemMax)
			{
				setups.remove(setups.size() - 1);
			}
		}
		m_data.length = setups.size();
		for (i = 0; i < m_data.length; i++)
		{
			m_data.items[i].setup = setups.get(i);
		}
		setupLayout();
	}
	@Override void setupLayout()
	{
		Point	ss;
		float	density, size, x, y;

		super.setupLayout();
		ss = getViewSize();
		density = getResources().getDisplayMetrics().density;
		LOG("size=(%s,%s) density=%s", ss.x, ss.y, density);
		if (m_isPortrait)
		{
			// Portrait example: width 1080, density 3 gives (1080 - 48) / 1 = 1032, under the 2100
			// cap, and x = (1080 - 1032) / 2 = 24.
			size = (ss.x - 16.0f * density) / Data.ItemMax;
			if (size > 700.0f * density) size = 700.0f * density;
			x = (ss.x - size) / 2.0f;
			y = (ss.y - size) / 2.0f;
			LOG("center=(%s,%s,%s,%s)", x, y, size, size);
			setupButton(0, new RectF(x, y, size, size));
		}
		else
		{
			// Landscape uses 70% of the height, and the 1.1 factor moves the button below true
			// centre.
			size = ((ss.y - 16.0f * density) / Data.ItemMax) * 0.7f;
			if (size > 700.0f * density) size = 700.0f * density;
			x = (ss.x - size) / 2.0f;
			y = ((ss.y - size) / 2.0f) * 1.1f;
			LOG("center=(%s,%s,%s,%s)", x, y, size, size);
			setupButton(0, new RectF(x, y, size, size));
		}
	}
	void setupButton(int idx, RectF bounds)
	{
		Data.Item	item;
		RelativeLayout.LayoutParams	params;
		Bitmap	bitmap;

		if (idx >= m_data.length) return;	// no app chosen yet, or none to show
		item = m_data.items[idx];
		bitmap = BitmapFactory.decodeFile(UnbAds.getPathForMaster(UnbAds.getLastPathComponent(item.setup.info.optString("icon"))));
		item.btn.setImageBitmap(bitmap);
		item.btn.setTag(item.setup.tag);
		// The RectF carries width and height in right and bottom, not edge coordinates.
		params = new RelativeLayout.LayoutParams((int)bounds.right, (int)bounds.bottom);
		params.setMargins((int)bounds.left, (int)bounds.top, 0, 0);
		item.root.setLayoutParams(params);
		item.root.setVisibility(View.VISIBLE);
	}
	/**
	 * Scales the button's existing margins and size up by bounds.right over its current width, and
	 * never shrinks them. Width 100 with bounds.right 150 gives a scale of 1.5, so every value
	 * grows by half.
	 */
	void setupButton(ImageButton btn, Setup setup, RectF bounds)
	{
		Bitmap	icon;
		float	scale;

		icon = BitmapFactory.decodeFile(UnbAds.getPathForMaster(UnbAds.getLastPathComponent(setup.info.optString("icon"))));
		btn.setImageBitmap(icon);
		btn.setTag(setup.tag);
		scale = bounds.right / btn.getLayoutParams().width;
		if (scale > 1.0f)
		{
			RelativeLayout.LayoutParams	params = (RelativeLayout.LayoutParams)btn.getLayoutParams();

			params.leftMargin = (int)(params.leftMargin * scale);
			params.topMargin = (int)(params.topMargin * scale);
			params.width = (int)(params.width * scale);
			params.height = (int)(params.height * scale);
			btn.setLayoutParams(params);
		}
	}
	void animUI()
	{
		int	i;

		for (i = 0; i < Data.ItemMax; i++)
		{
			// Only buttons that setupButton made visible are animated.
			if (m_data.items[i].root.getVisibility() == View.VISIBLE)
			{
				animButton(i);
			}
		}
	}
	void animButton(int idx)
	{
		Data.Item	item;
		View	v;
		Animation	anim;

		item = m_data.items[idx];
		v = item.root;
        anim = createAlphaAnimation(0.5f, 0.0f, 1.0f, null);
        // Delays the fade by 333 ms.
        anim.setStartOffset(333);
        v.setAnimation(anim);
	}
}
