/*
 * Shows a message card with no actions: bind parses the cursor's _jsonData column as JSON and
 * renders its msg field as HTML in the text view.
 */
package com.fenrinia.gpstracking.cards.holders;

import android.database.Cursor;
import android.text.Html;
import android.view.View;
import android.widget.TextView;

import com.brarinix.fenrinia.api.util.Logger;
import com.fenrinia.gpstracking.R;
import com.fenrinia.gpstracking.cards.CardsAdapter;

import org.json.JSONObject;

public class MessageCard extends CardViewHolder {

    private TextView messageView;

    public MessageCard(View cardLayout, CardsAdapter adapter) {
        super(cardLayout, adapter);
        messageView = cardLayout.findViewById(R.id.tvCardText);
    }

    @Override
    public void bind(Cursor cursor) {
        try {
            // A missing column, invalid JSON or a missing "msg" field throws. The error is logged
            // and the text is cleared.
            JSONObject msg = new JSONObject(cursor.getString(cursor.getColumnIndex("_jsonData")));
            String message = msg.getString("msg");

            // The layout may lack tvCardText. In that case bind still parses the JSON but shows
            // nothing.
            if (messageView != null) {
                // Html.fromHtml renders tags, so a msg of <b>Hi</b> shows Hi in bold.
                messageView.setText(Html.fromHtml(message));
            }
        } catch (Exception e) {
            Logger.error(this.getClass().getName(), "Exception in loadCard: " + e.getMessage());
            if (messageView != null) {
                messageView.setText("");
            }
        }
    }

    @Override
    public void initViews() {}

    @Override
    public void setupActions() {}

}
