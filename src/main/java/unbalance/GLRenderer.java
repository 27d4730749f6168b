/*
 * Render-thread callbacks from GLSurfaceView that pass surface creation, resize and every frame on
 * to App.
 */
package unbalance;

import android.opengl.GLSurfaceView;

import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.opengles.GL10;

class GLRenderer implements GLSurfaceView.Renderer {
	static void TRACE(String format, Object ... args) {
		Util.TRACE(format, args);
	}

	@Override
	public void onSurfaceCreated(GL10 gl, EGLConfig config) {
		// This runs again whenever the EGL context is recreated, so App.start can be called more
		// than once.
		TRACE("onSurfaceCreated");
		App.start();
	}

	@Override
	public void onSurfaceChanged(GL10 gl, int width, int height) {
		App.setViewSize(width, height);
	}

	@Override
	public void onDrawFrame(GL10 gl) {
		App.run();
	}
}
