/*
 * A surface view that installs GLRenderer and turns touches, back and menu keys, and direction
 * changes into small integer codes. Each event is wrapped in a Runnable and posted with
 * queueEvent. App therefore receives it on the render thread, in order with frame drawing, rather
 * than on the UI thread.
 */
package unbalance;

import android.content.Context;
import android.opengl.GLSurfaceView;
import android.os.Build;
import android.view.KeyEvent;
import android.view.MotionEvent;

class GLView extends GLSurfaceView {
	private GLRenderer	mRenderer;
	public GLView(Context context) {
		super(context);

		// setup
		if (Build.MODEL.equals("sdk")) {
			// When Build.MODEL is sdk, asks for RGB 565 with no alpha, depth or stencil buffer.
			setEGLConfigChooser(5, 6, 5, 0, 0, 0);
		}

		mRenderer = new GLRenderer();
		setRenderer(mRenderer);
	}

	final class Input {
		final static int KEY_TOUCH = 0;
		final static int KEY_BACK = 1;
		final static int KEY_MENU = 2;
		final static int EVT_PUSH = 0;
		final static int EVT_MOVE = 1;
		final static int EVT_PULL = 2;
		final static int EVT_CNCL = 3;
		final static int EVT_MAX = 4;
	}
	
	@Override
	public boolean onTouchEvent(MotionEvent event) {
		// getAction keeps the pointer index for multi-touch actions, so only these four plain
		// single-pointer actions match. Every touch is still reported as consumed.
		switch (event.getAction()) {
		case MotionEvent.ACTION_DOWN:	// 0
			// Event time in milliseconds is divided by 1e3, so 12345 ms arrives as 12.345 seconds.
			setInputEvent(Input.EVT_PUSH, Input.KEY_TOUCH, event.getX(), event.getY(), event.getEventTime() / 1e3);
			break;
		case MotionEvent.ACTION_MOVE:	// 2
			setInputEvent(Input.EVT_MOVE, Input.KEY_TOUCH, event.getX(), event.getY(), event.getEventTime() / 1e3);
			break;
		case MotionEvent.ACTION_UP:		// 1
			setInputEvent(Input.EVT_PULL, Input.KEY_TOUCH, event.getX(), event.getY(), event.getEventTime() / 1e3);
			break;
		case MotionEvent.ACTION_CANCEL:	// 3
			setInputEvent(Input.EVT_CNCL, Input.KEY_TOUCH, event.getX(), event.getY(), event.getEventTime() / 1e3);
			break;
		}
		return true;
	}

	/**
	 * Key repeats arrive as further ACTION_DOWN events and are forwarded as more pushes.
	 * Coordinates of -1 and time 0 mark events that have no position. Returns true only for back
	 * and menu.
	 */
	public boolean onKeyEvent(KeyEvent  event) {
		switch (event.getKeyCode()) {
		case KeyEvent.KEYCODE_BACK:
			switch(event.getAction()) {
			case KeyEvent.ACTION_DOWN:
				setInputEvent(Input.EVT_PUSH, Input.KEY_BACK, -1, -1, 0);
				break;
			case KeyEvent.ACTION_UP:
				setInputEvent(Input.EVT_PULL, Input.KEY_BACK, -1, -1, 0);
				break;
			default:
				break;
			}
			return true;
			
		case KeyEvent.KEYCODE_MENU:
			switch(event.getAction()){
			case KeyEvent.ACTION_DOWN:
				setInputEvent(Input.EVT_PUSH, Input.KEY_MENU, -1, -1, 0);
				break;
			case KeyEvent.ACTION_UP:
				setInputEvent(Input.EVT_PULL, Input.KEY_MENU, -1, -1, 0);
				break;
			default:
				break;
			}
			return true;
		}
		return false;
	}
	
	void setInputEvent(int state, int key, float x, float y, double t) {
		queueEvent(new InputEventQueue(state, key, x, y, t));
	}

	
	void onDirectionEvent(int dir, boolean binit) {
		setDirectionEvent(dir, binit);
	}

	void setDirectionEvent(int dir, boolean binit) {
		queueEvent(new DirectionEventQueue(dir, binit));
	}
	
	class InputEventQueue implements Runnable {
	    int event, key;
	    float x, y;
	    double time;
	    public InputEventQueue(int state, int key, float x, float y, double t){
	         // Values are copied at construction, so the render thread sees the event as it was
	         // when it was queued.
	         this.event = state;
	         this.key = key;
	         this.x = x;
	         this.y = y;
	         this.time = t;
	    }
	    // 別スレッドで実行したいコードを記述する。
	    public void run() {
	    	App.setInputEvent(event, key, x, y, time);
	    }
	}
	
	class DirectionEventQueue implements Runnable {
	    int dir;
	    boolean binit;
	    
	    public DirectionEventQueue(int dir, boolean binit){
	         this.dir = dir;
	         this.binit = binit;
	    }
	    // 別スレッドで実行したいコードを記述する。
	    public void run() {
	    	App.setDirectionType(dir, binit);
	    }
	}
}
