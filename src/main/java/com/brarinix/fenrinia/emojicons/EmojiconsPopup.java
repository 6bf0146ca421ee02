package com.brarinix.fenrinia.emojicons;

import android.app.Activity;
import android.graphics.Rect;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupWindow;

import com.brarinix.fenrinia.emojicons.emoji.EmojiconReplace;

/**
 * The emoji keyboard: a popup in the soft keyboard's place with the emoji grid, a backspace key
 * and a close key.
 */
public class EmojiconsPopup extends PopupWindow {

    public interface OnCloseListener {
        void onClose();
    }

    public interface OnEmojiconBackspaceClickedListener {
        void onEmojiconBackspaceClicked();
    }

    private final Activity activity;
    private final View rootView;
    private boolean keyboardOpen;
    private boolean pendingOpen;
    private OnCloseListener onCloseListener;
    private EmojiconGrid.OnEmojiconClickedListener onEmojiconClickedListener;
    private OnEmojiconBackspaceClickedListener onEmojiconBackspaceClickedListener;

    public EmojiconsPopup(Activity activity) {
        super(activity);
        this.activity = activity;
        this.rootView = activity.getWindow().getDecorView();
    }

    /** Builds the popup's views and follows the soft keyboard's height. */
    public void init() {
        LinearLayout keys = new LinearLayout(activity);
        keys.addView(key(android.R.drawable.ic_input_delete, new View.OnClickListener() {
            public void onClick(View v) {
                if (onEmojiconBackspaceClickedListener != null) {
                    onEmojiconBackspaceClickedListener.onEmojiconBackspaceClicked();
                }
            }
        }));
        keys.addView(key(android.R.drawable.ic_menu_close_clear_cancel, new View.OnClickListener() {
            public void onClick(View v) {
                if (onCloseListener != null) {
                    onCloseListener.onClose();
                }
            }
        }));
        LinearLayout content = new LinearLayout(activity);
        content.setOrientation(LinearLayout.VERTICAL);
        content.addView(keys);
        content.addView(new EmojiconGrid(activity, new EmojiconGrid.OnEmojiconClickedListener() {
            public void onEmojiconClicked(EmojiconReplace emojicon) {
                if (onEmojiconClickedListener != null) {
                    onEmojiconClickedListener.onEmojiconClicked(emojicon);
                }
            }
        }));
        setContentView(content);
        setWidth(ViewGroup.LayoutParams.MATCH_PARENT);
        setHeight((int) (250 * activity.getResources().getDisplayMetrics().density));

        rootView.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            public void onGlobalLayout() {
                Rect visible = new Rect();
                rootView.getWindowVisibleDisplayFrame(visible);
                int keyboardHeight = rootView.getRootView().getHeight() - visible.bottom;
                keyboardOpen = keyboardHeight > 100 * activity.getResources().getDisplayMetrics().density;
                if (keyboardOpen) {
                    setHeight(keyboardHeight);
                    if (pendingOpen) {
                        showAtBottom();
                        pendingOpen = false;
                    }
                } else if (isShowing()) {
                    dismiss();
                }
            }
        });
    }

    private ImageView key(int image, View.OnClickListener listener) {
        ImageView key = new ImageView(activity);
        key.setImageResource(image);
        key.setOnClickListener(listener);
        return key;
    }

    public boolean isKeyboardOpen() {
        return keyboardOpen;
    }

    /** Shows the popup over the soft keyboard. */
    public void showAtBottom() {
        showAtLocation(rootView, Gravity.BOTTOM, 0, 0);
    }

    /** Shows the popup as soon as the soft keyboard is open. */
    public void showAtBottomPending() {
        if (keyboardOpen) {
            showAtBottom();
        } else {
            pendingOpen = true;
        }
    }

    public void setOnCloseListener(OnCloseListener listener) {
        this.onCloseListener = listener;
    }

    public void setOnEmojiconClickedListener(EmojiconGrid.OnEmojiconClickedListener listener) {
        this.onEmojiconClickedListener = listener;
    }

    public void setOnEmojiconBackspaceClickedListener(OnEmojiconBackspaceClickedListener listener) {
        this.onEmojiconBackspaceClickedListener = listener;
    }
}
