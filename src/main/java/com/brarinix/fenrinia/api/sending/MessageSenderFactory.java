package com.brarinix.fenrinia.api.sending;

import android.content.Context;

/**
 * Hands out the chat's MessageSender.
 */
public final class MessageSenderFactory {

    private MessageSenderFactory() {
    }

    public static MessageSender getInstance(Context context) {
        return new MessageSender(context);
    }
}
