package com.brarinix.fenrinia.api.messages;

import android.content.Context;

/**
 * Hands out the agenda's MessageRepository.
 */
public final class MessageRepositoryFactory {

    private MessageRepositoryFactory() {
    }

    public static MessageRepository create(Context context) {
        return new MessageRepository(context);
    }
}
