/*
 * Keeps the views of one visitor row in the chat list and fills them from a ChatItem in bind. A
 * failed item shows the failure icon and label, and a row tap reports the row's adapter position
 * to the listener. An attachment whose extension is JPEG, JPG, PNG or GIF is loaded into a
 * square-cropped thumbnail, with an upload progress bar. Any other item shows its message text.
 * Tapping the thumbnail starts a viewer through one reused intent, which bind points at the
 * current file.
 */
package com.zopim.android.sdk.chatlog;

import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import androidx.core.widget.ContentLoadingProgressBar;
import androidx.recyclerview.widget.RecyclerView;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.squareup.picasso.Callback;
import com.squareup.picasso.Picasso;
import com.squareup.picasso.RequestCreator;
import com.zopim.android.sdk.R;
import com.zopim.android.sdk.attachment.FileExtension;
import com.zopim.android.sdk.util.CropSquareTransform;

/**
 * ViewHolder pattern implementation for displaying visitor messages in the chat
 *
 */
final class VisitorMessageHolder extends RecyclerView.ViewHolder {

    private static final String TAG = VisitorMessageHolder.class.getSimpleName();

    public View messageContainer;
    public TextView sendFailedLabel;
    public TextView messageText;
    public ImageView sendFailedIcon;
    public ImageView attachmentThumbnail;
    public ContentLoadingProgressBar attachmentProgress;
    public View attachmentContainer;
    private ChatItem item;
    /**
     * One intent is reused for the life of the holder. Only the image branch of bind sets its
     * data.
     */
    public Intent attachmentIntent = new Intent(Intent.ACTION_VIEW);
    private int previewRadius;
    public OnClickListener failedMessageListener;

    /**
     * Holders are recycled, so each branch sets visibility and the click listener both ways.
     * Otherwise state from the previously bound item would remain.
     */
    public void bind(final ChatItem item) {
        if (item == null) {
            Log.e(TAG, "Item must not be null");
            return;
        }
        this.item = item;

        if (item.failed) {
            sendFailedIcon.setVisibility(View.VISIBLE);
            sendFailedLabel.setVisibility(View.VISIBLE);
            itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (failedMessageListener != null) {
                        // The position is read at click time, not at bind time, so it follows
                        // later inserts and removals. It can be RecyclerView.NO_POSITION when the
                        // holder is no longer bound.
                        failedMessageListener.onClick(getAdapterPosition());
                    } else {
                        Log.i(TAG, "Failed message click listener not configured. Click events are ignored.");
                    }
                }
            });
        } else {
            sendFailedLabel.setVisibility(View.GONE);
            sendFailedIcon.setVisibility(View.GONE);
            itemView.setOnClickListener(null);
        }

        if (item.attachment != null) {
            if (item != null && item.attachment != null) {
                // The file's extension alone decides whether a preview is shown.
                switch (FileExtension.getExtension(item.attachment)) {
                    case JPEG:
                    case JPG:
                    case PNG:
                    case GIF:
                        // preview attachment

                        RequestCreator creator = Picasso.with(itemView.getContext())
                                .load(item.attachment)
                                .error(R.drawable.ic_chat_default_avatar)
                                .placeholder(R.drawable.bg_picasso_placeholder);

                        // On API level 10 and below the crop radius is 0, so those thumbnails get
                        // no rounded corners.
                        if (Build.VERSION.SDK_INT <= 10) {
                            creator.transform(new CropSquareTransform(0));
                        } else {
                            creator.transform(new CropSquareTransform(previewRadius));
                        }

                        creator.into(attachmentThumbnail, new Callback() {
                            @Override
                            public void onSuccess() {
                                // show the progress bar only while the upload is running
                                switch (item.progress) {
                                    case -1:
                                    case 0:
                                        attachmentProgress.setVisibility(View.INVISIBLE);
                                        break;
                                    case 100:
                                        attachmentProgress.setVisibility(View.INVISIBLE);
                                        break;
                                    default:
                                        attachmentProgress.setVisibility(View.VISIBLE);
                                }
                            }

                            @Override
                            public void onError() {
                                attachmentProgress.setVisibility(View.INVISIBLE);
                            }
                        });

                        // show attachment, hide text message
                        messageText.setVisibility(View.GONE);
                        // The container's visibility is used here, while the thumbnail inside it
                        // carries the click listener set in the constructor.
                        attachmentContainer.setVisibility(View.VISIBLE);
                        // set intent for handling attachment click
                        Uri uri = Uri.fromFile(item.attachment);
                        // With the wildcard image type, the viewer is chosen from apps that accept
                        // any image.
                        attachmentIntent.setDataAndType(uri, "image/*");
                        break;
                    default:
                        // A non-image attachment falls back to the message text, like an item
                        // without an attachment.
                        messageText.setText(item.message);
                        messageText.setVisibility(View.VISIBLE);
                        attachmentContainer.setVisibility(View.GONE);
                        break;
                }
            }
        } else {
            messageText.setText(item.message);
            messageText.setVisibility(View.VISIBLE);
            attachmentContainer.setVisibility(View.GONE);
        }
    }

    /**
     * This field initializer runs after super(itemView) and before the rest of the constructor
     * body, so the listener already exists when the constructor attaches it.
     */
    View.OnClickListener attachmentClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            try {
                itemView.getContext().startActivity(attachmentIntent);
            } catch (ActivityNotFoundException e) {
                // This is thrown when no installed app handles the intent. The user gets a short
                // toast instead of a crash.
                Log.i(TAG, "Can't open attachment. No application can handle this uri. " + attachmentIntent.getData());
                Toast.makeText(itemView.getContext(), R.string.attachment_open_error_message, Toast.LENGTH_SHORT).show();
            }
        }
    };

    public VisitorMessageHolder(View itemView, OnClickListener listener) {
        super(itemView);
        messageContainer = itemView.findViewById(R.id.message_container);
        messageText = (TextView) itemView.findViewById(R.id.message_text);
        sendFailedLabel = (TextView) itemView.findViewById(R.id.send_failed_label);
        sendFailedIcon = (ImageView) itemView.findViewById(R.id.send_failed_icon);
        attachmentContainer = itemView.findViewById(R.id.attachment_image_container);
        attachmentThumbnail = (ImageView) itemView.findViewById(R.id.attachment_thumbnail);
        attachmentProgress = (ContentLoadingProgressBar) itemView.findViewById(R.id.attachment_progress);
        failedMessageListener = listener;
        attachmentThumbnail.setOnClickListener(attachmentClickListener);
        // getDimensionPixelSize converts the dimension resource to whole pixels for the crop
        // transform.
        previewRadius = itemView.getContext().getResources().getDimensionPixelSize(R.dimen.attachment_preview_radius);
        // With NO_HISTORY, the viewer activity is not kept in the back stack once the user leaves
        // it.
        attachmentIntent.setFlags(Intent.FLAG_ACTIVITY_NO_HISTORY);
    }

    public interface OnClickListener {

        /**
         * position is the holder's adapter position at the moment of the tap.
         */
        void onClick(int position);
    }
}
