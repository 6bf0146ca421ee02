/*
 * Lists the invitations passed in the "invites" extra and lets the user pick one to accept or go
 * to sign-up instead. The adapter runs adapterCallback when a row is chosen. That task unchecks
 * every visible row and notifies the adapter so it can redraw the choice. Accept opens InviteInfo
 * for the adapter's selected invite, and new account opens SignUp and clears stored invitations.
 */
package com.fenrinia.gpstracking.ui.invites;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Typeface;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.TextView;

import com.brarinix.fenrinia.api.invite.Invite;
import com.fenrinia.gpstracking.R;
import com.fenrinia.gpstracking.adapters.InviteListAdapter;
import com.fenrinia.gpstracking.general.AppUtils;
import com.fenrinia.gpstracking.general.ZmApplication;
import com.fenrinia.gpstracking.ui.SignUp;
import com.fenrinia.gpstracking.ui.analytics.AnalyticsTracker;
import com.fenrinia.gpstracking.ui.fonts.FontLoader;

import java.util.ArrayList;
import java.util.List;

public class InviteScreenList extends Activity {

	protected Context context;
	protected Activity activity;
	protected InviteListAdapter inviteAdapter;

	protected List invites;
	protected Typeface typeface;

	protected TextView captionView;
	protected TextView warningView;
	protected ListView inviteListView;
	protected Button newAccountButton;
	protected Button acceptButton;

	protected Runnable adapterCallback;

	/**
	 * Unselects and unchecks every row of the invite list.
	 */
	static void clearSelections(InviteScreenList list) {
		// getChildCount counts the row views that exist now, not all items, so only those rows are
		// reset.
		int count = list.inviteListView.getChildCount();
		for (int i = 0; i < count; i++) {
			list.inviteListView.getChildAt(i).setSelected(false);
			RadioButton selectedButton = (RadioButton) list.inviteListView
					.getChildAt(i).findViewById(R.id.rbSelected);
			if (selectedButton != null) {
				selectedButton.setChecked(false);
			}
		}
		list.inviteListView.invalidate();
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		AppUtils.init();
		this.activity = this;
		this.context = this;

		// Filled before the adapter is created from it below.
		this.invites = new ArrayList();
		this.loadInvites();

		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.invite_screen_list);

		this.typeface = FontLoader.loadTypeface(5, this);

		this.captionView = (TextView) findViewById(R.id.tvCaption);
		this.warningView = (TextView) findViewById(R.id.tvWarning);
		this.acceptButton = (Button) findViewById(R.id.btnAccept);
		this.newAccountButton = (Button) findViewById(R.id.btnNewAccount);
		this.inviteListView = (ListView) findViewById(R.id.lvInvites);

		this.adapterCallback = new InviteSelectionTask(this);

		inviteAdapter = new InviteListAdapter(this.context, this.invites);
		inviteAdapter.setSelectionCallback(adapterCallback);

		inviteListView.setAdapter(inviteAdapter);

		this.newAccountButton.setOnClickListener(new ListNewAccountClickListener(this));

		this.acceptButton.setOnClickListener(new ListAcceptClickListener(this));
	}

	protected final void proceedToSignUp() {
		AnalyticsTracker.logEvent("clk", "selectSign_singUpBtn");
		Intent intent = new Intent(this.activity, SignUp.class);
		this.activity.startActivity(intent);

		// SignUp is started before the clearing, and this screen is not finished, so it stays in
		// the back stack.
		int totalInvites = this.invites.size();
		// Each pass calls Invite.clear with the activity, and the invite read from the list is not
		// passed on. With no invites, Invite.clear is not called at all.
		for (int i = 0; i < totalInvites; i++) {
			this.invites.get(i);
			Activity act = this.activity;
			Invite.clear(act);
		}
	}

	/**
	 * Callers must supply an "invites" extra holding an Object array of Invite. Without one, the
	 * array is null and reading its length throws. Elements are cast and appended in order.
	 */
	private void loadInvites() {

		Bundle extras = getIntent().getExtras();
		Object[] extraInvites = (Object[]) extras.get("invites");
		int totalObjects = extraInvites.length;
		Invite invite;
		for (int i = 0; i < totalObjects; i++) {
			invite = (Invite) extraInvites[i];
			this.invites.add(invite);
		}
	}

	@Override
	protected void onStart() {
		super.onStart();

	}

	@Override
	protected void onStop() {
		super.onStop();

	}

	@Override
	public void onResume() {
		super.onResume();
		// Resume and pause both call updateForegroundState, so the application hears of each
		// change in this screen's state.
		ZmApplication.updateForegroundState();
	}

	@Override
	public void onPause() {
		super.onPause();
		ZmApplication.updateForegroundState();
	}

	/** A row was chosen: the others are unchecked and the list shows the choice. */
	static final class InviteSelectionTask implements Runnable {
		private final InviteScreenList screen;

		InviteSelectionTask(InviteScreenList screen) {
			this.screen = screen;
		}

		public void run() {
			clearSelections(screen);
			screen.inviteAdapter.notifyDataSetChanged();
		}
	}

	/** Accept: the chosen invite's details and validation in InviteInfo; none chosen, nothing. */
	static final class ListAcceptClickListener implements View.OnClickListener {
		private final InviteScreenList screen;

		ListAcceptClickListener(InviteScreenList screen) {
			this.screen = screen;
		}

		public void onClick(View v) {
			Invite invite = screen.inviteAdapter.getSelected();
			if (invite != null) {
				screen.startActivity(InviteInfo.intentFor(screen, invite));
			}
		}
	}

	static final class ListNewAccountClickListener implements View.OnClickListener {
		private final InviteScreenList screen;

		ListNewAccountClickListener(InviteScreenList screen) {
			this.screen = screen;
		}

		public void onClick(View v) {
			screen.proceedToSignUp();
		}
	}
}
