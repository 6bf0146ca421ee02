/*
 * Shows family-permission requests as cards and lets a device that is not admin or parent type and
 * send a new request. onCreateView builds the views and the adapter, and each resume rebinds the
 * views and registers the send-result callbacks with ZmApplication. It then posts the listener
 * wiring and the start of cursor loader 2, and schedules the banner ad. Sending stores a
 * Notification3 in the EventRepository and starts sync on a new thread; ZmApplication later runs
 * sentRunnable or enableRunnable to reset the input. Loader results decide whether the list or the
 * empty view is shown, and the callbacks and the static isActive flag are cleared on onStop or
 * when the fragment is hidden.
 */
package com.fenrinia.gpstracking.ui;

import android.content.Context;
import android.database.Cursor;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.Fragment;
import androidx.loader.content.Loader;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.brarinix.fenrinia.api.agenda.BaseNotification;
import com.brarinix.fenrinia.api.agenda.Device;
import com.brarinix.fenrinia.api.agenda.Notification3;
import com.brarinix.fenrinia.api.data.providers.NotificationsContract;
import com.brarinix.fenrinia.api.locator.DeviceManager;
import com.brarinix.fenrinia.api.locator.Store;
import com.brarinix.fenrinia.api.preferences.SettingsStore;
import com.brarinix.fenrinia.api.preferences.SettingsStoreFactory;
import com.brarinix.fenrinia.api.util.ApiUtils;
import com.brarinix.fenrinia.api.util.Logger;
import com.brarinix.fenrinia.api.events.EventRepository;
import com.brarinix.fenrinia.api.events.EventRepositoryFactory;
import com.fenrinia.gpstracking.R;
import com.fenrinia.gpstracking.app.ScreenNames;
import com.fenrinia.gpstracking.app.ZmActivity;
import com.fenrinia.gpstracking.app.ZmFragment;
import com.fenrinia.gpstracking.cards.CardsAdapter;
import com.fenrinia.gpstracking.cards.decoration.SpacingDecoration;
import com.fenrinia.gpstracking.cards.holders.PermissionRequestCard;
import com.fenrinia.gpstracking.general.AdManager;
import com.fenrinia.gpstracking.general.AppUtils;
import com.fenrinia.gpstracking.general.ZmApplication;
import com.fenrinia.gpstracking.ui.analytics.AnalyticsTracker;
import com.fenrinia.gpstracking.ui.analytics.EventReporter;
import com.fenrinia.gpstracking.ui.widgets.SmartEditText;

import java.util.Calendar;

public class FamilyPermissionFragment extends ZmFragment implements
		androidx.loader.app.LoaderManager.LoaderCallbacks<Cursor> {

	/**
	 * Package-visible so PermissionRequestRunnable can turn on sync from its own thread; it also
	 * stores new requests and wipes events.
	 */
	EventRepository permissionManager;
	/**
	 * Holds the host activity, set in onCreateView; BannerAdRunnable reads it too.
	 */
	Context context;
	private ZmApplication app;
	private View rootView;
	private SettingsStore prefs;
	private CardsAdapter permissionsAdapter;
	private FamilyPermissionViews views;
	private ZmActivity activity;
	private Fragment fragment;
	private Device account;
	private Store accountManager;
	private Notification3 pendingRequest = null;
	/**
	 * Only ever set to true, in onLoadFinished when the query returns rows. While false,
	 * updateViewState hides the container for non-admin devices and hidePermissionInput shows the
	 * no-requests text.
	 */
	private boolean hasPermissions = false;
	/**
	 * Lets the Runnable posted in onResume pass this fragment to the LoaderManager, since inside
	 * that Runnable "this" means the Runnable.
	 */
	private final androidx.loader.app.LoaderManager.LoaderCallbacks<Cursor> loaderCallbacks = this;
	private Toast toast;
	private final String permissionsKey = "predefPermissions";
	/**
	 * Package-visible so BannerAdRunnable can set it; once true, later resumes do not create a
	 * second banner.
	 */
	boolean adShown = false;
	AdManager adController;
	LinearLayout adContainer;
	private LinearLayout adHolder;
	/**
	 * Static, so it is shared by every instance. It is true from onResume or un-hiding until
	 * onStop or hiding.
	 */
	public static boolean isActive = false;

	/**
	 * Registered with ZmApplication in onResume; the null check covers a run before onCreateView
	 * has found the container.
	 */
	private Runnable hideAdRunnable = new Runnable() {
		@Override
		public void run() {
			if (adContainer != null) {
				adContainer.setVisibility(View.GONE);
			}
		}
	};

	private Runnable showAdRunnable = new Runnable() {
		@Override
		public void run() {
			if (adContainer != null) {
				adContainer.setVisibility(View.VISIBLE);
			}
		}
	};

	/**
	 * An empty input is ignored. Otherwise the send button and the input stay disabled until
	 * ZmApplication runs sentRunnable (success) or enableRunnable (failure).
	 */
	private View.OnClickListener sendClickListener = new View.OnClickListener() {

		@Override
		public void onClick(View v) {
			// Cleared first, so each tap builds a new request instead of reusing an earlier one.
			pendingRequest = null;

			if (views.permissionInput.getText().toString().equalsIgnoreCase(""))
				return;

			((Main) getActivity()).onSecondaryAction();

			views.sendButton.setEnabled(false);
			views.permissionInput.setEnabled(false);
			hidePermissionInput();
			if(pendingRequest == null) {
				pendingRequest = new Notification3();
				((BaseNotification) pendingRequest).setTimestamp(ApiUtils.toUnixSeconds(Calendar.getInstance()));
				pendingRequest.setMessage(views.permissionInput.getText().toString());
				// Status "n" is one of the statuses the loader selects, so the new request appears
				// in the list once the repository has stored it.
				pendingRequest.setStatus("n");
				// The foreign id is the current time in milliseconds as a decimal string.
				pendingRequest.setPayloadForeignId("" + AppUtils.currentTimeMillis());
				pendingRequest.setStatusPermission("p");
				pendingRequest.setSeverity("normal");
				// The loader selects rows whose JSON data contains this place string.
				pendingRequest.setPlace("family-permission");
				pendingRequest.setEventType("familyPermission");
				pendingRequest.setSenderDeviceId(account.getDeviceId());
				pendingRequest.addOnlineDevices(context);
				permissionManager.insertOrRefresh(pendingRequest, false);
				EventReporter.sendEvent(context, "askYourParent", "askYourParentList", "tap", "ask");
			}
			// Sync is turned on off the UI thread; the outcome comes back through the registered
			// sent or failed callback.
			new Thread(new PermissionRequestRunnable(FamilyPermissionFragment.this)).start();

		}
	};

	/**
	 * Swaps the button and the no-requests text for the type box, then focuses the input and asks
	 * for the soft keyboard.
	 */
	private View.OnClickListener requestClickListener = new View.OnClickListener() {

		@Override
		public void onClick(View v) {
			views.noRequestsView.setVisibility(View.GONE);
			views.requestButton.setVisibility(View.GONE);

			views.typeBox.setVisibility(View.VISIBLE);
			views.permissionInput.requestFocus();
			InputMethodManager imm = (InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE);
			imm.showSoftInput(views.permissionInput, InputMethodManager.SHOW_IMPLICIT);
		}

	};

	/**
	 * Registered as the clear-events callback; it deletes every event in the repository.
	 */
	private Runnable refreshRunnable = new Runnable() {

		@Override
		public void run() {
			permissionManager.clearAll();

		}
	};

	/**
	 * Registered as the idle callback; running it has no effect.
	 */
	private Runnable emptyRunnable = new Runnable() {

		@Override
		public void run() {
		}
	};

	/**
	 * Failure callback: re-enables the input and the send button but keeps the typed text, so the
	 * same message can be sent again. It returns early if the input view was never bound.
	 */
	private Runnable enableRunnable = new Runnable() {

		@Override
		public void run() {
			if (views.permissionInput == null) return;

			views.permissionInput.setEnabled(true);
			if (!account.isAdminOrParent()) {
				views.requestButton.setVisibility(View.VISIBLE);
			}
			if (getActivity() != null) ((Main) getActivity()).onPrimaryAction();
			views.sendButton.setEnabled(true);
		}
	};

	/**
	 * Success callback: clears the text and shows a toast, cancelling the previous toast first so
	 * repeated sends do not queue several. It then closes the type box and restores the request
	 * button for non-admin devices.
	 */
	private Runnable sentRunnable = new Runnable() {

		@Override
		public void run() {
			pendingRequest = null;
			if (views.permissionInput == null)
				return;

			AnalyticsTracker.logEvent("clk", "askYourParent_sendPermissionBtn_");

			views.permissionInput.setText("");
			views.permissionInput.setEnabled(true);
			if (toast != null) toast.cancel();
			toast = Toast.makeText(context, context.getString(R.string.message_sent), Toast.LENGTH_SHORT);
			toast.show();
			hidePermissionInput();
			if (!account.isAdminOrParent()) {
				views.requestButton.setVisibility(View.VISIBLE);
			}

			if (getActivity() != null) ((Main) getActivity()).onPrimaryAction();
			views.sendButton.setEnabled(true);
		}
	};

	/**
	 * Consumes only the release of the back key, closing the input; every other action is left to
	 * default handling.
	 */
	protected TextView.OnEditorActionListener editorActionListener = new TextView.OnEditorActionListener() {
		@Override
		public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
			if ((event.getKeyCode() == KeyEvent.KEYCODE_BACK) && (event.getAction() == KeyEvent.ACTION_UP)) {
				hidePermissionInput();
				return true;
			}
			return false;
		}

	};


	/**
	 * Resolves the context, settings, repository and current device, then binds the views. The
	 * list gets a new layout manager and a spacing decoration, while the adapter is kept across
	 * view recreations.
	 */
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		rootView = inflater.inflate(R.layout.family_permission, container, false);

		context = getActivity();
		prefs = SettingsStoreFactory.create(context);
		app = (ZmApplication)getActivity().getApplication();
		activity = (ZmActivity)getActivity();
		fragment = this;
		permissionManager = EventRepositoryFactory.create(context);

		accountManager = DeviceManager.getStore(context);
		account = accountManager.getDevice();

		adContainer = (LinearLayout)rootView.findViewById(R.id.llAdmob);
		adHolder = (LinearLayout) rootView.findViewById(R.id.llAdholder);

		bindViews();

		// The adapter is created once per fragment instance; each new list view is set up with 10 dp
		// for all three spacing values.
		if(permissionsAdapter == null) {
			permissionsAdapter = new CardsAdapter(context, activity, (FamilyPermissionFragment) fragment);
		}

		int paddingSize = AppUtils.dpToPx(10, context);
		LinearLayoutManager layoutManager = new LinearLayoutManager(context);
		views.permissionList.setLayoutManager(layoutManager);
		views.permissionList.addItemDecoration(new SpacingDecoration(paddingSize, paddingSize, paddingSize));

		views.permissionList.setAdapter(permissionsAdapter);

		return rootView;
	}

	@Override
	public String getScreenName() {
		return ScreenNames.screenNames.get(FamilyPermissionFragment.class.getName());
	}

	private void bindViews() {
		// The holder is reused, but every field is looked up again from the current rootView, so
		// references follow a newly inflated layout.
		if (views == null) {
			views = new FamilyPermissionViews();
		}

		views.divider = rootView.findViewById(R.id.vDivider);
		views.permissionsContainer = (LinearLayout)rootView.findViewById(R.id.llPermissions);
		views.typeBox = (RelativeLayout)rootView.findViewById(R.id.rlTypeboxPermissions);
		views.permissionInput = (SmartEditText)rootView.findViewById(R.id.etPermission);
		views.permissionList = (RecyclerView)rootView.findViewById(R.id.rvFamilyPermissions);
		views.titleView = (TextView)rootView.findViewById(R.id.tvFamilyPermissionTitle);
		views.descView = (TextView)rootView.findViewById(R.id.tvFamilyPermissionDesc);
		views.sendButton = (ImageView)rootView.findViewById(R.id.ivSendMessage);
		views.requestButton = (Button)rootView.findViewById(R.id.btnMakeRequest);
		views.noRequestsView = (TextView)rootView.findViewById(R.id.tvNoRequests);
		views.emptyView = (FrameLayout)rootView.findViewById(R.id.llNonePermissionRequest);
		views.contentView = (LinearLayout)rootView.findViewById(R.id.llPermissionsContent);

		// Tints the send icon with the grey subheader color.
		views.sendButton.setColorFilter(androidx.core.content.ContextCompat.getColor(context, R.color.grey_subheader));

		// Visibility depends on the device role, so it is recomputed on every bind.
		updateViewState();
	}

	/**
	 * For a non-admin device with no loaded requests, the container is hidden. For an admin or
	 * parent, the admin title and description are shown and the request controls are removed.
	 * Below API 21 (Lollipop) the divider is forced visible.
	 */
	private void updateViewState() {
		if (views.typeBox != null) {
			if (!account.isAdminOrParent()) {
				if (!hasPermissions) {
					views.permissionsContainer.setVisibility(View.GONE);
				}
			} else {
				views.titleView.setText(context.getString(R.string.family_permissions));
				views.descView.setText(context.getString(R.string.ask_your_parent_desc_admin));
				views.permissionsContainer.setVisibility(View.VISIBLE);
				views.noRequestsView.setVisibility(View.GONE);
				views.requestButton.setVisibility(View.GONE);
			}
		}
		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
			views.divider.setVisibility(View.VISIBLE);
		}
	}

	@Override
	public void onResume() {
		super.onResume();
		((Main) getActivity()).onPrimaryAction();
		views.sendButton.setEnabled(true);
		if (this.isVisible()) {
			app.setLocationState(12);
			((Main) activity).getToolbarFactory().getDrawerToggle().refreshMenu();
			((Main) activity).updateToolbarTitle();
		}

		// Callbacks are registered before rebinding, so a send result that arrives now updates the
		// freshly bound views.
		registerCallbacks();

		bindViews();

		// Deferred through the view's message queue. Listeners and loader 2 are attached after the
		// current pass; initLoader reuses an existing loader 2 instead of creating a new one.
		getView().post(new Runnable() {

			@Override
			public void run() {
				views.sendButton.setOnClickListener(sendClickListener);
				views.requestButton.setOnClickListener(requestClickListener);
				views.permissionInput.setEditorActionListener(editorActionListener);
				androidx.loader.app.LoaderManager.getInstance(fragment).initLoader(2, null, loaderCallbacks);
			}
		});

		isActive = true;
		ZmApplication.setHideAdsCallback(hideAdRunnable);
		ZmApplication.setShowAdsCallback(showAdRunnable);
		// Load the banner ad a few seconds after the screen is shown
		new Handler().postDelayed(new BannerAdRunnable(this), 3000);
	}

	/**
	 * Hiding mirrors onStop. Showing repeats the toolbar and callback work of onResume and reloads
	 * the device from the store, so role checks use the current device. It does not restart the
	 * loader or schedule another ad.
	 */
	@Override
	public void onHiddenChanged(boolean hidden) {
		super.onHiddenChanged(hidden);
		if (hidden) {
			isActive = false;
			ZmApplication.setMessageFailedCallback(null);
			ZmApplication.setMessageSentCallback(null);
			ZmApplication.setClearEventsCallback(null);
			ZmApplication.setIdleCallback(null);
			hidePermissionInput();
		} else {
			((Main) getActivity()).onPrimaryAction();
			views.sendButton.setEnabled(true);
			app.setLocationState(12);
			((Main) activity).getToolbarFactory().getDrawerToggle().refreshMenu();
			((Main) activity).updateToolbarTitle();
			isActive = true;

			accountManager = DeviceManager.getStore(context);
			account = accountManager.getDevice();
			bindViews();

			registerCallbacks();
		}
	}

	private void registerCallbacks() {
		ZmApplication.setMessageSentCallback(sentRunnable);
		ZmApplication.setMessageFailedCallback(enableRunnable);
		ZmApplication.setClearEventsCallback(refreshRunnable);
		ZmApplication.setIdleCallback(emptyRunnable);
	}

	@Override
	public void onStart() {
		super.onStart();
		// Paired with endSession in onStop.
		AnalyticsTracker.startSession(getActivity());
		AnalyticsTracker.logEvent("open", "askYourParent_actSelf");
	}

	@Override
	public void onStop() {
		super.onStop();
		isActive = false;
		// onResume registers them again
		ZmApplication.setMessageFailedCallback(null);
		ZmApplication.setMessageSentCallback(null);
		ZmApplication.setClearEventsCallback(null);
		ZmApplication.setIdleCallback(null);
		AnalyticsTracker.endSession();
		hidePermissionInput();
	}

	// Loads the family permission notifications, newest first
	@Override
	public Loader<Cursor> onCreateLoader(int loaderId, Bundle args) {
		// Only loader id 2 is supported; any other id gets null.
		if (loaderId != 2) return null;

		// Selects rows with status a, e, n, s or q whose JSON data contains "family-permission",
		// with the newest timestamp first.
		return new androidx.loader.content.CursorLoader(context,
				new NotificationsContract(context).getContentUri(),
				NotificationsContract.columns,
				"_status in ('a','e','n','s','q') AND ( _jsonData like '%%family-permission%%' )",
				null, "_timestamp desc");
	}

	@Override
	public void onLoadFinished(Loader<Cursor> loader, Cursor data) {
		try {
			if (loader.getId() == 2) {
				if (permissionsAdapter != null) {
					Cursor cursor = data;
					// With rows, the list is shown and the adapter gets the new cursor, and any
					// open permission-request dialog is closed. With none, only the empty view is
					// shown and the adapter keeps its current cursor.
					if (cursor.getCount() > 0) {
						hasPermissions = true;
						views.permissionsContainer.setVisibility(View.VISIBLE);
						views.noRequestsView.setVisibility(View.GONE);
						views.contentView.setVisibility(View.VISIBLE);
						views.emptyView.setVisibility(View.GONE);

						permissionsAdapter.swapCursor(cursor);
						permissionsAdapter.notifyDataSetChanged();
						PermissionRequestCard.hideDialog(activity);
					} else {
						views.emptyView.setVisibility(View.VISIBLE);
						views.contentView.setVisibility(View.GONE);
					}
				} else {
					// If the adapter does not exist yet, the loader is restarted so the data is
					// delivered again.
					androidx.loader.app.LoaderManager.getInstance(fragment).restartLoader(2, null, loaderCallbacks);
				}
			}
		} catch (IllegalStateException ex) {
			Logger.error(getClass().getName(), "Error - getLoaderManager() - onLoadFinished.");
		}
	}

	@Override
	public void onLoaderReset(Loader<Cursor> loader) {
		if (loader.getId() == 2) {
			if (permissionsAdapter != null) {
				// The loader is about to close its cursor, so the adapter is detached from it
				// first.
				permissionsAdapter.swapCursor((Cursor) null);
				permissionsAdapter.notifyDataSetChanged();
			}
		}
	}

	private void hideKeyboard() {
		// Returns quietly when called before onCreateView or when the input is not bound.
		if (context == null) return;

		if (views != null && views.permissionInput != null) {
			InputMethodManager imm = (InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE);
			imm.hideSoftInputFromWindow(views.permissionInput.getWindowToken(), 0);
		}
	}

	/**
	 * Called on stop, hide, send and back. The type box disappears at once; after 300 ms the
	 * no-requests text returns if nothing was loaded, and the request button returns for non-admin
	 * devices.
	 */
	private void hidePermissionInput() {
		hideKeyboard();

		views.typeBox.setVisibility(View.GONE);

		Runnable hide = new Runnable() {
			@Override
			public void run() {
				if (!hasPermissions) {
					views.noRequestsView.setVisibility(View.VISIBLE);
				}

				if (!account.isAdminOrParent()) {
					views.requestButton.setVisibility(View.VISIBLE);
				}
			}
		};

		new Handler().postDelayed(hide, 300);
	}

	/**
	 * Holds the screen's views; bindViews refills every field from the current root view.
	 */
	static final class FamilyPermissionViews {
		public LinearLayout permissionsContainer;
		public RelativeLayout typeBox;
		public SmartEditText permissionInput;
		public RecyclerView permissionList;
		public TextView titleView;
		public TextView descView;
		public ImageView sendButton;
		public Button requestButton;
		public TextView noRequestsView;
		public FrameLayout emptyView;
		public LinearLayout contentView;
		public View divider;
	}
}
