package com.brarinix.fenrinia.api.location;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import com.brarinix.fenrinia.api.events.EventDraft;

/**
 * The app's message bus. The application registers its Handler, which gets the codes that the
 * data layer sends (48 account saved, 57 location accepted, 62 sharing resumed, 64 sharing paused,
 * 65-72 device communication sync results, 83 yearly event saved, 86 new synced agenda event with
 * "eventKey"), and the EventDrafts that nextSource() hands out in turn.
 */
public final class MessageRelay {

	private static Handler handler;
	private static EventDraft[] sources = new EventDraft[0];
	private static int nextSource = 0;

	private MessageRelay() {
	}

	public static synchronized void registerHandler(Handler messageHandler) {
		handler = messageHandler;
	}

	/** The registered handler; until one is registered, a main-looper handler that ignores all. */
	public static synchronized Handler getHandler() {
		if (handler == null) {
			handler = new Handler(Looper.getMainLooper());
		}
		return handler;
	}

	public static void postMessage(Message message) {
		getHandler().sendMessage(message);
	}

	public static void sendEmpty(int what) {
		getHandler().sendEmptyMessage(what);
	}

	public static void broadcast(int what) {
		sendEmpty(what);
	}

	public static synchronized void registerActions(EventDraft... drafts) {
		sources = drafts;
		nextSource = 0;
	}

	/** The registered drafts in turn, or null when none is registered. */
	public static synchronized EventDraft nextSource() {
		if (sources.length == 0) return null;
		EventDraft source = sources[nextSource];
		nextSource = (nextSource + 1) % sources.length;
		return source;
	}
}
