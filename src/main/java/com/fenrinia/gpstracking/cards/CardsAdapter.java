/*
 * Turns the rows of a notification cursor into timeline cards. getItemViewType reads each row's
 * _eventType column and maps it to one of the CARD_ constants, onCreateViewHolder inflates the
 * matching layout and holder, and bindView hands the positioned cursor to that holder and then
 * asks it to load an ad. Every holder is given the adapter itself, through which it reaches the
 * lazily created stores, the cached device, the hosting activity and fragment, and the scroll
 * campaigns that loadCampaigns collects at construction, keyed by list position. The constructor
 * passes no cursor, so rows only appear once one is supplied through the base class's swapCursor
 * or changeCursor.
 */
package com.fenrinia.gpstracking.cards;

import android.content.Context;
import android.database.Cursor;
import android.util.SparseArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.recyclerview.widget.RecyclerView;

import com.brarinix.fenrinia.api.agenda.CampaignControl;
import com.brarinix.fenrinia.api.agenda.ControlEvent;
import com.brarinix.fenrinia.api.agenda.Device;
import com.brarinix.fenrinia.api.events.EventRepository;
import com.brarinix.fenrinia.api.events.EventRepositoryFactory;
import com.brarinix.fenrinia.api.locator.DeviceManager;
import com.brarinix.fenrinia.api.locator.Store;
import com.brarinix.fenrinia.api.repository.AlertRepository;
import com.brarinix.fenrinia.api.repository.RecordRepository;
import com.brarinix.fenrinia.api.util.Logger;
import com.fenrinia.gpstracking.R;
import com.fenrinia.gpstracking.ads.AdCampaignManager;
import com.fenrinia.gpstracking.app.ZmActivity;
import com.fenrinia.gpstracking.app.ZmFragment;
import com.fenrinia.gpstracking.cards.holders.AgendaCard;
import com.fenrinia.gpstracking.cards.holders.CallCard;
import com.fenrinia.gpstracking.cards.holders.CardViewHolder;
import com.fenrinia.gpstracking.cards.holders.CheckinCard;
import com.fenrinia.gpstracking.cards.holders.DeviceAddedCard;
import com.fenrinia.gpstracking.cards.holders.DeviceRequestCard;
import com.fenrinia.gpstracking.cards.holders.GeofenceCard;
import com.fenrinia.gpstracking.cards.holders.InvitationCard;
import com.fenrinia.gpstracking.cards.holders.MessageCard;
import com.fenrinia.gpstracking.cards.holders.DeliveredMessageCard;
import com.fenrinia.gpstracking.cards.holders.NoteCard;
import com.fenrinia.gpstracking.cards.holders.PanicCard;
import com.fenrinia.gpstracking.cards.holders.PauseResumeCard;
import com.fenrinia.gpstracking.cards.holders.PermissionRequestCard;
import com.fenrinia.gpstracking.cards.holders.PlaceAlertCard;
import com.fenrinia.gpstracking.cards.holders.RatingCard;
import com.fenrinia.gpstracking.cards.holders.RemoveDeviceCard;
import com.fenrinia.gpstracking.cards.holders.SmsCard;
import com.fenrinia.gpstracking.cards.holders.SmsCard2;
import com.fenrinia.gpstracking.cards.holders.SpeedCard;
import com.fenrinia.gpstracking.cards.holders.WelcomeCard;
import com.fenrinia.gpstracking.general.ZmApplication;

import java.util.List;

public final class CardsAdapter extends CursorRecyclerAdapter {
	/**
	 * View-type codes returned by getItemViewType and switched on in onCreateViewHolder.
	 * CARD_ERROR (0) also covers rows that can't be read, unknown event types and the types
	 * explicitly mapped to it, and all of these get the card_empty layout with a MessageCard.
	 */
	public static final int CARD_ERROR = 0;
	public static final int CARD_NEW_DEVICE = 1;
	public static final int CARD_WELCOME = 2;
	public static final int CARD_RATING = 3;
	public static final int CARD_MONITOR_ALERT = 4;
	public static final int CARD_OVER_SPEED = 5;
	public static final int CARD_PROXIMITY_ALERT = 6;
	public static final int CARD_NEW_DEVICE_REMOVED = 7;
	public static final int CARD_PANIC = 8;
	public static final int CARD_SMS_TEXT = 9;
	public static final int CARD_CALL = 10;
	public static final int CARD_SMS = 11;
	public static final int CARD_INVITATION = 12;
	public static final int CARD_AGENDA = 13;
	public static final int CARD_CHECKIN = 14;
	public static final int CARD_SETTING = 15; // Pause and resume button card.
	public static final int CARD_REAL_TIME = 16;
	public static final int CARD_NOTE = 17;
	public static final int CARD_JOIN_PERMISSIONS = 18;
	public static final int CARD_FAMILY_PERMISSIONS = 19;

	/**
	 * These four are filled on first use by the getters below and then reused; the constructor
	 * creates none of them.
	 */
	private Store userProfile;
	private EventRepository accountStore;
	private RecordRepository contactStore;
	private Device deviceInfoCache;

	private Context context;
	private ZmActivity activity;
	private ZmApplication app;
	private ZmFragment campaignSource;
	/**
	 * Filled by loadCampaigns with keys taken from campaign event values. SparseArray.append puts
	 * a key that is not above the current largest key into its sorted place, and a repeated
	 * position replaces the campaign stored there earlier.
	 */
	private SparseArray<CampaignControl> campaignsByPosition = new SparseArray<CampaignControl>();

	/**
	 * The base onBindViewHolder calls this only after moving the cursor to the row, so the holder
	 * reads the current row. The cast relies on every holder built by onCreateViewHolder being a
	 * CardViewHolder; loadAd runs after bind on each rebind.
	 */
	@Override
	public void bindView(RecyclerView.ViewHolder holder,
			Cursor cursor) {
			CardViewHolder cardViewHolder = ((CardViewHolder) holder);
			cardViewHolder.bind(cursor);
			cardViewHolder.loadAd();
	}

	/**
	 * Moves the shared cursor to the position and compares its _eventType value case-insensitively
	 * against known names, first match winning. Invalid data, a missing cursor or a failed move
	 * give CARD_ERROR. Example: a row whose type is "PANIC" matches "panic" and returns CARD_PANIC
	 * (8), so onCreateViewHolder builds a PanicCard.
	 */
	@Override
	public int getItemViewType(int position) {
		String eventType = "";
		Cursor cursor = getCursor();
		if (isDataValid() && cursor != null && cursor.moveToPosition(position)) {
			eventType = cursor.getString(cursor
					.getColumnIndex("_eventType"));
		} else {
			return CARD_ERROR;
		}
		
		if (eventType.equalsIgnoreCase("overSpeed")) {
			return CARD_OVER_SPEED;
		} else if (eventType
				.equalsIgnoreCase("placeMonitorAlert")) {
			return CARD_MONITOR_ALERT;
		} else if (eventType
				.equalsIgnoreCase("cardRating")) {
			return CARD_RATING;
		} else if (eventType
				.equalsIgnoreCase("newDeviceIn")) {
			return CARD_NEW_DEVICE;
		} else if(eventType.equalsIgnoreCase("inviteAccept")){
			return CARD_ERROR;
		}else if (eventType
				.equalsIgnoreCase("welcomeAlertSpeed")
				|| eventType
						.equalsIgnoreCase("welcomeCall")
				|| eventType
						.equalsIgnoreCase("welcomeSms")) {
			return CARD_WELCOME;
		} else if (eventType.equalsIgnoreCase("getAway")
				|| eventType.equalsIgnoreCase("getClose")
				|| eventType
						.equalsIgnoreCase("getCloseAway")) {
			return CARD_PROXIMITY_ALERT;
		} else if (eventType.equalsIgnoreCase("smsWords") || eventType.equalsIgnoreCase("smsWordsIn") || eventType.equalsIgnoreCase("smsWordsOut")) {
			return CARD_SMS_TEXT;
		} else if (eventType
				.equalsIgnoreCase("removeDevice")) {
			return CARD_NEW_DEVICE_REMOVED;
		} else if (eventType
				.equalsIgnoreCase("panic")) {
			return CARD_PANIC;
		} else if (eventType
				.equalsIgnoreCase("smsArrived")) {
			return CARD_SMS;
		} else if (eventType
				.equalsIgnoreCase("callsArrived")) {
			return CARD_CALL;
		} else if (eventType.equalsIgnoreCase("inviteResend")
				|| eventType
						.equalsIgnoreCase("inviteDelete")
				|| eventType
						.equalsIgnoreCase("inviteSent")
				|| eventType.equalsIgnoreCase("resent")) {
			return CARD_INVITATION;
		} else if (eventType.equalsIgnoreCase("emptyTimeline")) {
			return CARD_ERROR;
		} else if (eventType.equalsIgnoreCase("createAgenda")
				|| eventType.equalsIgnoreCase("editAgenda")
				|| eventType
						.equalsIgnoreCase("notificationAgenda")) {
			return CARD_AGENDA;
		} else if (eventType
				.equalsIgnoreCase("cardCheckin")) {
			return CARD_CHECKIN;
		} else if (eventType
				.equalsIgnoreCase("resumetReading")
				|| eventType
						.equalsIgnoreCase("pauseReading")
				|| eventType
						.equalsIgnoreCase("resumetReading")
				|| eventType
						.equalsIgnoreCase("pauseReading")) {
			return CARD_SETTING;
		} else if (eventType
				.equalsIgnoreCase("realTimeRequested")) {
			return CARD_REAL_TIME;
		} else if (eventType
				.equalsIgnoreCase("createNote")) {
			return CARD_NOTE;
		} else if(eventType.equalsIgnoreCase("deviceJoinPermission")) {
			return CARD_JOIN_PERMISSIONS;
		} else if(eventType.equalsIgnoreCase("familyPermission")) {
			return CARD_FAMILY_PERMISSIONS;
		}
		// Any other value, including an empty string, falls through to the error card.
		return CARD_ERROR;
	}

	/**
	 * Builds one holder per view type, inflating its layout against the parent without attaching
	 * it, because the RecyclerView attaches the view itself. Some pairings don't follow the
	 * constant names: CARD_INVITATION gets DeliveredMessageCard, CARD_JOIN_PERMISSIONS gets
	 * InvitationCard and CARD_FAMILY_PERMISSIONS gets PermissionRequestCard. Any code not listed
	 * uses the card_empty case.
	 */
	@Override
	public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, final int viewType) {
		RecyclerView.ViewHolder vh = null;
		View view = null;
		switch (viewType) {
		case CARD_NEW_DEVICE:
			view = LayoutInflater.from(parent.getContext()).inflate(
					R.layout.card_new_device, parent, false);
			vh = new DeviceAddedCard(view, this);
			break;
		case CARD_WELCOME:
			view = LayoutInflater.from(parent.getContext()).inflate(
					R.layout.card_welcome, parent, false);
			vh = new WelcomeCard(view, this);
			break;
		case CARD_RATING:
			view = LayoutInflater.from(parent.getContext()).inflate(
					R.layout.card_rating, parent, false);
			vh = new RatingCard(view, this);
			break;
		case CARD_MONITOR_ALERT:
			view = LayoutInflater.from(parent.getContext()).inflate(
					R.layout.card_place_monitor_alert, parent, false);
			vh = new PlaceAlertCard(view, this);
			break;
		case CARD_OVER_SPEED:
			view = LayoutInflater.from(parent.getContext()).inflate(
					R.layout.card_alert_overspeed, parent, false);
			vh = new SpeedCard(view, this);
			break;
		case CARD_PROXIMITY_ALERT:
			view = LayoutInflater.from(parent.getContext()).inflate(
					R.layout.card_alert_proximity, parent, false);
			vh = new GeofenceCard(view, this);
			break;
		case CARD_NEW_DEVICE_REMOVED:
			view = LayoutInflater.from(parent.getContext()).inflate(
					R.layout.card_device_removed, parent, false);
			vh = new RemoveDeviceCard(view, this);
			break;
		case CARD_PANIC:
			view = LayoutInflater.from(parent.getContext()).inflate(
					R.layout.card_panic, parent, false);
			vh = new PanicCard(view, this);
			break;
		case CARD_SMS_TEXT:
			view = LayoutInflater.from(parent.getContext()).inflate(
					R.layout.card_sms_words, parent, false);
			vh = new SmsCard2(view, this);
			break;
		case CARD_CALL:
			view = LayoutInflater.from(parent.getContext()).inflate(
					R.layout.card_call, parent, false);
			vh = new CallCard(view, this);
			break;
		case CARD_SMS:
			view = LayoutInflater.from(parent.getContext()).inflate(
					R.layout.card_sms, parent, false);
			vh = new SmsCard(view, this);
			break;
		case CARD_INVITATION:
			view = LayoutInflater.from(parent.getContext()).inflate(
					R.layout.card_invite, parent, false);
			vh = new DeliveredMessageCard(view, this);
			break;
		case CARD_AGENDA:
			view = LayoutInflater.from(parent.getContext()).inflate(
					R.layout.card_agenda, parent, false);
			vh = new AgendaCard(view, this);
			break;
		case CARD_CHECKIN:
			view = LayoutInflater.from(parent.getContext()).inflate(
					R.layout.card_checkin, parent, false);
			vh = new CheckinCard(view, this);
			break;
		case CARD_SETTING:
			view = LayoutInflater.from(parent.getContext()).inflate(
					R.layout.card_location_sharing, parent, false);
			vh = new PauseResumeCard(view, this);
			break;
		case CARD_REAL_TIME:
			view = LayoutInflater.from(parent.getContext()).inflate(
					R.layout.card_real_time, parent, false);
			vh = new DeviceRequestCard(view, this);
			break;
		case CARD_NOTE:
			view = LayoutInflater.from(parent.getContext()).inflate(
					R.layout.card_note, parent, false);
			vh = new NoteCard(view, this);
			break;
		case CARD_JOIN_PERMISSIONS:
			view = LayoutInflater.from(parent.getContext()).inflate(
					R.layout.card_join_permission, parent, false);
			vh = new InvitationCard(view, this);
			break;
		case CARD_FAMILY_PERMISSIONS:
			view = LayoutInflater.from(parent.getContext()).inflate(
					R.layout.card_family_permission, parent, false);
			vh = new PermissionRequestCard(view, this);
			break;
		case CARD_ERROR:
		default:
			view = LayoutInflater.from(parent.getContext()).inflate(
					R.layout.card_empty, parent, false);
			vh = new MessageCard(view, this);
			break;
		}
		return vh;
	}
	
	/**
	 * Passes a null cursor to the base class, so getItemCount is 0 until a cursor is swapped in.
	 * The activity must be non-null because its application is read here. fragment may be null, as
	 * in DebugRecyclerView. loadCampaigns runs once here, so campaigns reaching the ad manager
	 * later are only seen if it is called again.
	 */
	public CardsAdapter(Context context, ZmActivity activity,
			ZmFragment fragment) {
		super(context, null);
		this.context = context;
		this.activity = activity;
		this.campaignSource = fragment;

		// The cast assumes the activity's application object is a ZmApplication.
		app = (ZmApplication) this.activity.getApplication();
		loadCampaigns();

	}
	
	// Collects the scroll campaigns of the current screen, keyed by the position given after the '|' in their first event.
	public void loadCampaigns() {
		try {
			AdCampaignManager manager = this.activity.getAdManager();
			String screen = this.activity.getScreenName();

			// A non-null fragment replaces the activity as the source of both the ad manager and
			// the screen name, so the two always come from the same host.
			if (this.campaignSource != null) {
				manager = this.campaignSource.getAdManager();
				screen = this.campaignSource.getScreenName();
			}

			if (manager != null) {
				List<CampaignControl> groups = manager.getCampaigns();

				if (groups != null && groups.size() > 0) {
					for (CampaignControl campaign : groups) {
						if (campaign.hasEventAt("scroll", screen)) {
							// Example: a first event value "x|3" splits into "x" and "3", so that
							// campaign is stored for position 3. A value without '|', a
							// non-numeric part or an empty event list throws, and the catch below
							// then ends the loop, keeping the campaigns already added.
							String k = campaign.getEvents().get(0).getValue()
									.split("\\|")[1];
							campaignsByPosition.append(Integer.valueOf(k),
									campaign);
						}
					}
				}
			}
		} catch (Exception e) {
			Logger.error(getClass().getName(), "Error to load campaigns.");
			Logger.logException(e);
		}
	}

	public ZmActivity getActivity() {
		return activity;
	}

	/**
	 * getFragment and getCampaignSource return the same field, which is null when the adapter was
	 * built without a fragment.
	 */
	public ZmFragment getFragment() {
		return campaignSource;
	}

	public ZmFragment getCampaignSource() {
		return campaignSource;
	}

	/**
	 * Created from the context on the first call and kept. getDeviceInfo and getDeviceForKey both
	 * read through it.
	 */
	public Store getAccountStore() {
		if (userProfile == null) {
			userProfile = DeviceManager.getStore(context);
		}
		return userProfile;
	}

	/**
	 * Built with AlertRepository.create on the first call, then reused.
	 */
	public RecordRepository getContactStore() {
		if (contactStore == null) {
			contactStore = AlertRepository.create(context);
		}
		return contactStore;
	}

	/**
	 * Built with EventRepositoryFactory.create on the first call, then reused for every later
	 * holder.
	 */
	public EventRepository getDataStore() {
		if (accountStore == null) {
			accountStore = EventRepositoryFactory.create(context);
		}
		return accountStore;
	}

	/**
	 * Same result as getDeviceInfo, including its caching.
	 */
	public Device getAccountInfo() {
		return getDeviceInfo();
	}

	/**
	 * Caches the first non-null device read. A null result is not stored, so the store is asked
	 * again on the next call. Once cached, later changes in the store are not seen by this
	 * adapter.
	 */
	public Device getDeviceInfo() {
		if (deviceInfoCache == null)
			deviceInfoCache = getAccountStore().getDevice();
		return deviceInfoCache;
	}

	/**
	 * Not cached: every call looks the key up in the store again.
	 */
	public Device getDeviceForKey(String deviceId) {
		Device device = getAccountStore().getByKey(deviceId);
		return device;
	}

	public ZmApplication getZmApplication() {
		return app;
	}

	/**
	 * Returns the adapter's own array, so changes made by callers are seen by the adapter.
	 */
	public SparseArray<CampaignControl> getCampaignsByPosition() {
		return campaignsByPosition;
	}
}
