package com.badlogic.gdx.backends.android;

import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.SurfaceView;
import android.view.View;

import com.evsalia.wild.input.AndroidInputGlue;

import java.util.ArrayList;

/**
 * The engine's own input, in place of libgdx's class of the same name. It listens to the touches
 * and keys of a SurfaceView on the UI thread and queues them; processEvents hands them, in order,
 * to the natives of {@link AndroidInputGlue}.
 */
public class AndroidInput implements View.OnTouchListener, View.OnKeyListener {

	/**
	 * Sees the back key before anything else does.
	 */
	public interface OnBackKeyListener {
		enum Action { DOWN, UP }

		/**
		 * @return true to eat the event
		 */
		boolean onBackKey(Action action);
	}

	private static final int TOUCH_DOWN = 0, TOUCH_UP = 1, TOUCH_DRAGGED = 2, KEY_DOWN = 3, KEY_UP = 4, KEY_TYPED = 5;

	/**
	 * Each event is its type followed by its values: x, y and pointer for touches, the key code
	 * or the character for keys.
	 */
	private final ArrayList<int[]> events = new ArrayList<int[]>();
	private boolean catchBack, catchMenu;
	private OnBackKeyListener onBackKeyListener;

	public AndroidInput(SurfaceView view) {
		view.setOnTouchListener(this);
		view.setOnKeyListener(this);
	}

	public void setCatchBackKey(boolean catchBack) {
		this.catchBack = catchBack;
	}

	public void setCatchMenuKey(boolean catchMenu) {
		this.catchMenu = catchMenu;
	}

	public void setOnBackKeyListener(OnBackKeyListener listener) {
		onBackKeyListener = listener;
	}

	@Override
	public boolean onTouch(View view, MotionEvent event) {
		int index = event.getActionIndex();
		switch (event.getActionMasked()) {
		case MotionEvent.ACTION_DOWN:
		case MotionEvent.ACTION_POINTER_DOWN:
			queueTouch(TOUCH_DOWN, event, index);
			break;
		case MotionEvent.ACTION_UP:
		case MotionEvent.ACTION_POINTER_UP:
		case MotionEvent.ACTION_CANCEL:
			queueTouch(TOUCH_UP, event, index);
			break;
		case MotionEvent.ACTION_MOVE:
			for (int i = 0; i < event.getPointerCount(); i++) {
				queueTouch(TOUCH_DRAGGED, event, i);
			}
			break;
		}
		return true;
	}

	private void queueTouch(int type, MotionEvent event, int index) {
		synchronized (events) {
			events.add(new int[] { type, (int) event.getX(index), (int) event.getY(index), event.getPointerId(index) });
		}
	}

	/**
	 * A caught back or menu key goes to the game and is consumed; an uncaught one is left to the
	 * system. Other keys go to the game and on to the system too.
	 */
	@Override
	public boolean onKey(View view, int keyCode, KeyEvent event) {
		boolean down = event.getAction() == KeyEvent.ACTION_DOWN;
		if (!down && event.getAction() != KeyEvent.ACTION_UP) {
			return false;
		}
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			if (onBackKeyListener != null && onBackKeyListener.onBackKey(down ? OnBackKeyListener.Action.DOWN : OnBackKeyListener.Action.UP)) {
				return true;
			}
			if (!catchBack) {
				return false;
			}
		} else if (keyCode == KeyEvent.KEYCODE_MENU && !catchMenu) {
			return false;
		}
		synchronized (events) {
			events.add(new int[] { down ? KEY_DOWN : KEY_UP, keyCode });
			int character = event.getUnicodeChar();
			if (down && character != 0) {
				events.add(new int[] { KEY_TYPED, character });
			}
		}
		return keyCode == KeyEvent.KEYCODE_BACK || keyCode == KeyEvent.KEYCODE_MENU;
	}

	/**
	 * Hands the queued events to the natives, on the calling thread, and empties the queue.
	 */
	public void processEvents() {
		int[][] queued;
		synchronized (events) {
			queued = events.toArray(new int[events.size()][]);
			events.clear();
		}
		for (int[] e : queued) {
			switch (e[0]) {
			case TOUCH_DOWN:
				AndroidInputGlue.nativeTouchDown(e[1], e[2], e[3]);
				break;
			case TOUCH_UP:
				AndroidInputGlue.nativeTouchUp(e[1], e[2], e[3]);
				break;
			case TOUCH_DRAGGED:
				AndroidInputGlue.nativeTouchDragged(e[1], e[2], e[3]);
				break;
			case KEY_DOWN:
				AndroidInputGlue.nativeKeyDown(e[1]);
				break;
			case KEY_UP:
				AndroidInputGlue.nativeKeyUp(e[1]);
				break;
			case KEY_TYPED:
				AndroidInputGlue.nativeKeyTyped((char) e[1]);
				break;
			}
		}
	}
}
