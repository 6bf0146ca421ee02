// Stand-in for the Zopim chat SDK's chat log row: the fields that VisitorMessageHolder reads.
package com.zopim.android.sdk.chatlog;

import java.io.File;

class ChatItem {
    String message;
    /** The file sent with the message, or null for a text message. */
    File attachment;
    /** The attachment's upload in percent; -1 when no upload runs. */
    int progress = -1;
    /** True when the message could not be sent. */
    boolean failed;
}
