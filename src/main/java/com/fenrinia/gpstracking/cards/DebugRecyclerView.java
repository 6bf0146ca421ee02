/*
 * Debug screen that shows the card list. onCreate wires a CardsAdapter with no fragment into a
 * linear RecyclerView with spacing and a header, then starts loader 2. Loader 2's CursorLoader
 * queries the notifications content URI for timeline, family-permission, real-time and messenger
 * panic rows, newest first. onLoadFinished swaps the result into the adapter, or replaces an empty
 * result with a one-row emptyTimeline cursor, and onLoaderReset detaches the cursor. A recycler
 * listener resets the maps of map-bearing cards, and getScreenName gives the screen name
 * homeCards, which CardsAdapter uses to choose its scroll campaigns.
 */
package com.fenrinia.gpstracking.cards;

import android.content.Context;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.Bundle;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.bartoszlipinski.recyclerviewheader2.RecyclerViewHeader;
import com.brarinix.fenrinia.api.data.providers.NotificationsContract;
import com.brarinix.fenrinia.api.util.Logger;
import com.fenrinia.gpstracking.R;
import com.fenrinia.gpstracking.app.ZmActivity;
import com.fenrinia.gpstracking.cards.decoration.SpacingDecoration;
import com.fenrinia.gpstracking.cards.holders.PanicCard;
import com.fenrinia.gpstracking.cards.holders.PermissionRequestCard;
import com.fenrinia.gpstracking.cards.holders.PlaceAlertCard;
import com.fenrinia.gpstracking.cards.holders.SpeedCard;
import com.fenrinia.gpstracking.general.AppUtils;

public class DebugRecyclerView extends ZmActivity implements
		androidx.loader.app.LoaderManager.LoaderCallbacks<Cursor> {

	private RecyclerView recyclerView;
	private Context context;
	private CardsAdapter adapter;
	private androidx.loader.app.LoaderManager.LoaderCallbacks<Cursor> loaderCallbacks = this;
	private RecyclerViewHeader header;
	

	/**
	 * Clears the map of each recycled PlaceAlertCard, SpeedCard or PanicCard and sets its map type
	 * to 0, so a reused holder doesn't show the previous card's drawings. A holder whose map is
	 * null is left untouched.
	 */
	private RecyclerView.RecyclerListener scrollListener = new RecyclerView.RecyclerListener() {
		@Override
		public final void onViewRecycled(RecyclerView.ViewHolder cardHolder) {
			if (cardHolder == null)
				return;

			if (cardHolder instanceof PlaceAlertCard) {
				PlaceAlertCard ph = (PlaceAlertCard) cardHolder;
				if (ph.map == null)
					return;
				ph.map.clear();
				ph.map.setMapType(0);
			} else if (cardHolder instanceof SpeedCard) {
				SpeedCard sc = (SpeedCard) cardHolder;
				if (sc.map == null)
					return;
				sc.map.clear();
				sc.map.setMapType(0);
			} else if (cardHolder instanceof PanicCard) {
				PanicCard ph = (PanicCard) cardHolder;
				if (ph.map == null)
					return;
				ph.map.clear();
				ph.map.setMapType(0);
			} else if (cardHolder instanceof SpeedCard) {
				SpeedCard sc = (SpeedCard) cardHolder;
				if (sc.map == null)
					return;
				sc.map.clear();
				sc.map.setMapType(0);
			}
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.debug_recycler_view);
		context = this;

		recyclerView = (RecyclerView) findViewById(R.id.recyclerView);
		// The null fragment makes the adapter take its ad manager and screen name from this
		// activity.
		adapter = new CardsAdapter(DebugRecyclerView.this, DebugRecyclerView.this, null);
		// 10 dp converted to pixels for this display, used for all three spacing arguments.
		int spacing = AppUtils.dpToPx(10, context);
		LinearLayoutManager layoutManager = new LinearLayoutManager(this);
		recyclerView.setLayoutManager(layoutManager);
		recyclerView.addItemDecoration(new SpacingDecoration(spacing, spacing, spacing));
		recyclerView.setAdapter(adapter);
		recyclerView.setRecyclerListener(scrollListener);
		
		header = (RecyclerViewHeader) findViewById(R.id.header);
		header.attachTo(recyclerView);
		
		// Loader id 2 must match the id checked in onCreateLoader, onLoadFinished and
		// onLoaderReset.
		androidx.loader.app.LoaderManager.getInstance(DebugRecyclerView.this).initLoader(2, null, loaderCallbacks);
	}

	@Override
	protected void onResume() {
		super.onResume();
	}

	@Override
	public void onLoadFinished(androidx.loader.content.Loader<Cursor> loader, Cursor c) {
		try {
			if (loader.getId() == 2) {
				if (adapter != null) {
					if (c.getCount() > 0) {
						// swapCursor does not close the cursor it replaces; a CursorLoader closes
						// the cursors it delivered itself.
						adapter.swapCursor(c);
						adapter.notifyDataSetChanged();
						
						PermissionRequestCard.hideDialog(this);
					} else {
						// Nothing to show: display a single empty-timeline card instead
						Cursor c2 = makeFakeCursorForEmptyCard();
						// changeCursor also closes whatever cursor the adapter held before.
						adapter.changeCursor(c2);
						adapter.notifyDataSetChanged();
					}
				} else {
					// Without an adapter the load is restarted instead of being dropped.
					androidx.loader.app.LoaderManager.getInstance(DebugRecyclerView.this).restartLoader(2, null, loaderCallbacks);
				}
			}
		} catch (IllegalStateException ise) {
			Logger.error(this.getClass().getName(),
					"Error - getLoaderManager() - onLoadFinished.");

		}
	}

	/**
	 * Builds a MatrixCursor with the notification column names and one row: _id 0, status "a", the
	 * creation time in Unix seconds and event type emptyTimeline. Its JSON carries the localized
	 * card_empty_notification text as msg.
	 */
	private Cursor makeFakeCursorForEmptyCard() {
		Logger.debug(DebugRecyclerView.class.getName(),
				"Entered makeFakeCursorForEmptyCard()");
		MatrixCursor c = new MatrixCursor(new String[] { "_id",
				"_foreignId", "_status", "_cTime",
				"_timestamp", "_syncTime", "_eventType",
				"_jsonData" });

		// Milliseconds to seconds by integer division, e.g. 12345678 ms becomes 12345.
		long ct = System.currentTimeMillis() / 1000L;
		String msg = this.getString(R.string.card_empty_notification);
		c.addRow(new String[] {
				"0",
				"0",
				"a",
				Long.toString(ct),
				"",
				"",
				"emptyTimeline",
				"{\"deliveryTime\":null,\"status\":\"n\",\"severity\":\"normal\",\"eventType\":\"emptyTimeline\",\"place\":\"device-timeline\",\"msg\":\""
						+ msg
						+ "\",\"accessLevel\":\"o\",\"cTime\":\"1421695990\",\"statusTime\":\"1421696080\"}" });
		return c;
	}

	@Override
	public androidx.loader.content.Loader<Cursor> onCreateLoader(int id, Bundle args) {
		switch (id) {
		case 2:
			NotificationsContract dh = new NotificationsContract(context);
			Uri baseUri = dh.getContentUri();
			String[] columns = NotificationsContract.columns;
			// Keeps rows whose status is one of the listed codes and whose JSON text contains one
			// of the place or event markers. Panic rows are kept only when they also mention
			// device-messenger. %% here is two LIKE wildcards in a row, which matches the same
			// rows as one.
			String where = "_status in ('a','e','n','s','active','new','sync') AND ( _jsonData like '%%device-timeline%%' OR _jsonData like '%%family-permission%%' OR _jsonData like '%%realTimeRequested%%' OR (_jsonData like '%%device-messenger%%' AND  _jsonData like '%%panic%%' ))";
			String sort;
			// Newest timestamp first, with ties broken by descending _id.
			sort = "_timestamp desc, _id desc";
			androidx.loader.content.CursorLoader cl = new androidx.loader.content.CursorLoader(context, baseUri,
					columns, where, null, sort);
			return cl;
		}
		// Any other id gets no loader.
		return null;
	}

	@Override
	public void onLoaderReset(androidx.loader.content.Loader<Cursor> loader) {
		if (loader.getId() == 2) {
			if (adapter != null) {
				// Detaches the cursor without closing it, because the loader closes its own data
				// on reset.
				adapter.swapCursor(null);
			}
		}
	}

	@Override
	public String getScreenName() {
		return "homeCards";
	}
}
