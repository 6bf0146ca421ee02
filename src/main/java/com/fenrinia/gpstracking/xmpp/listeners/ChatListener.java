package com.fenrinia.gpstracking.xmpp.listeners;

import java.util.List;

/**
 * Hears the family chat. Calls arrive on the main thread.
 */
public interface ChatListener {

    /** The device ids of the family members now typing; empty when nobody is. */
    void onTypingChanged(List<String> deviceIds);

    /** A message came in, was sent or was read. */
    void onMessagesChanged();
}
