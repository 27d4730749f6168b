/*
 * Renders text into an offscreen ARGB bitmap with the Android canvas, then hands the pixels to
 * OpenGL or to a byte buffer. One Paint, one bounds Rect, one bitmap and one canvas are static and
 * shared by every call. A caller measures with setTextBounds and reads getBoundsWidth and
 * getBoundsHeight. It then calls begin, draws with drawText or drawString, uploads or copies the
 * pixels, and finishes with end.
 */
package unbalance;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.opengl.GLES11;
import android.opengl.GLUtils;
import android.text.Layout;
import android.text.StaticLayout;
import android.text.TextPaint;

import java.nio.ByteBuffer;

class DC {
	static Bitmap			m_bitmap;
	static Canvas			m_canvas;
	static Typeface			m_stylePlain = Typeface.create(Typeface.DEFAULT, Typeface.NORMAL);
	static Typeface			m_styleBold = Typeface.create(Typeface.DEFAULT, Typeface.BOLD);
	static Typeface			m_styleItalic = Typeface.create(Typeface.DEFAULT, Typeface.ITALIC);
	static Paint			m_paint = new Paint();
	static Rect m_bounds = new Rect();
	
	/**
	 * Style codes start at 1, so any other value, including 0, leaves the Paint's typeface as it
	 * was.
	 */
	final class Font {
		final static int STYLE_PLAIN	= 1;
		final static int STYLE_BOLD		= 2;
		final static int STYLE_ITALIC	= 3;
	};
	
	final static int ALIGN_LEFT		= 0;
	final static int ALIGN_CENTER	= 1;
	final static int ALIGN_RIGHT	= 2;

	static void TRACE(String format, Object ... args) {
		Util.TRACE(format, args);
	}
	
	static void init() {
		// setup
		m_paint.setAntiAlias(true);
	}
	
	/**
	 * Configures the shared Paint for the next measure or draw. A style or align value that
	 * matches no case keeps the typeface or alignment set by the previous call.
	 */
	static void preparePaint(int color, int style, int size, int align) {
		m_paint.setColor(color);
		switch(style) {
		case Font.STYLE_PLAIN:
			m_paint.setTypeface(m_stylePlain);
			break;
		case Font.STYLE_BOLD:
			m_paint.setTypeface(m_styleBold);
			break;
		case Font.STYLE_ITALIC:
			m_paint.setTypeface(m_styleItalic);
			break;
		}
		
		m_paint.setTextSize(size);
		
		switch(align) {
		case ALIGN_LEFT:
			m_paint.setTextAlign(Paint.Align.LEFT);
			break;
		case ALIGN_CENTER:
			m_paint.setTextAlign(Paint.Align.CENTER);
			break;
		case ALIGN_RIGHT:
			m_paint.setTextAlign(Paint.Align.RIGHT);
			break;
		}
	}

	static int adjustLineH(int value) {
		return value;
	}

	static int adjustLineY(int value) {
		return value;
	}
	
	/**
	 * Wraps the text to width w and stores the result in m_bounds. The width is the widest line's
	 * measured width, rounded up. The height is one fixed line height per wrapped line, where line
	 * height is ceil(-ascent) plus ceil(descent). For example, ascent -18.5 and descent 4.2 give
	 * 19 + 5 = 24, so three lines give 72.
	 */
	static void setTextBounds(String text, int w, int h, int style, int size) {
		int			lineH;
		
		preparePaint(0xffFFffFF, style, size, ALIGN_LEFT);
		lineH  = (int)Math.ceil(-m_paint.ascent());
		lineH += (int)Math.ceil(m_paint.descent());
		lineH  = adjustLineH(lineH);
		// Bounds restart at (0,0), so width() equals right and height() equals bottom.
		m_bounds.setEmpty();
		
		StaticLayout		layout = new StaticLayout(
			text, new TextPaint(m_paint), 
			w, Layout.Alignment.ALIGN_NORMAL, 1.0f, 0.0f, false
		);

		for (int i = 0; i < layout.getLineCount(); i++ ) {
			String     line = text.substring(layout.getLineStart(i), layout.getLineEnd(i));
			int        textWidth = (int)Math.ceil(m_paint.measureText(line));
			
			if (m_bounds.right < textWidth) {
				m_bounds.right = textWidth;
			}
			m_bounds.bottom += lineH;
		}
	}

	static int getBoundsWidth() {
		return m_bounds.width();
	}

	static int getBoundsHeight() {
		return m_bounds.height();
	}

	/**
	 * Only the size is set here, so the typeface comes from the last preparePaint call.
	 */
	static int getTextWidth(String text, int size) {
		m_paint.setTextSize(size);
		return (int)Math.ceil(m_paint.measureText(text));
	}

	static int getTextHeight(String text, int size) {
		int			lineH;

		m_paint.setTextSize(size);
		lineH  = (int)Math.ceil(-m_paint.ascent());
		lineH += (int)Math.ceil(m_paint.descent());
		return adjustLineH(lineH);
	}

	static void begin(int w, int h) {
		m_bitmap = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
		m_bitmap.eraseColor(0x00000000);
		m_canvas = new Canvas(m_bitmap);
	}
	
	/**
	 * The box's top-left is (x, y). The Paint stays LEFT-aligned so that horizontal placement
	 * comes only from the layout alignment, and ALIGN_RIGHT maps to ALIGN_OPPOSITE.
	 */
	static void drawText(String text, int x, int y, int w, int h, int color, int style, int size, int align) {
		Layout.Alignment	align_aph = null;
		
		preparePaint(color, style, size, ALIGN_LEFT);
		switch(align) {
		case ALIGN_CENTER:
			align_aph = Layout.Alignment.ALIGN_CENTER;
			break;
		case ALIGN_RIGHT:
			align_aph = Layout.Alignment.ALIGN_OPPOSITE;
			break;
		case ALIGN_LEFT:
			align_aph = Layout.Alignment.ALIGN_NORMAL;
			break;
		}

		// Restoring afterwards keeps the translation from shifting later draws.
		m_canvas.save();
			m_canvas.translate(x, y);

			StaticLayout 		layout = new StaticLayout(
				text, new TextPaint(m_paint), 
				w, align_aph, 1.0f, 0.0f, false
			);
	        layout.draw(m_canvas);

		m_canvas.restore();
	}
	
	static void drawString(String text, int x, int y, int color, int style, int size) {
		preparePaint(color, style, size, ALIGN_LEFT);
		
		// y is the top of the text, and adding the rounded-up ascent gives the baseline: y 10 with
		// ascent -18.5 draws at 29.
		y += adjustLineY((int)Math.ceil(-m_paint.ascent()));
		m_canvas.drawText(text, x, y, m_paint);
	}

	static void texSubImage2D() {
		GLUtils.texSubImage2D(GLES11.GL_TEXTURE_2D, 0, 0, 0, m_bitmap);
	}
	
	static void getBytes(ByteBuffer pBuffer) {
		m_bitmap.copyPixelsToBuffer(pBuffer);
	}
	
	/**
	 * Drawing after this needs a new begin.
	 */
	static void end() {
		m_canvas = null;
		m_bitmap.recycle();
		m_bitmap = null;
	}
}
