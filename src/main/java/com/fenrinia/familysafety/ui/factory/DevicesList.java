/*
 * Builds a strip of avatar tiles for the account's devices and adds, outside wizard mode, tiles
 * for invited contacts and "invite" add slots up to the account's device limit. setup picks one of
 * three visual presets, looks up the device repository and invite store, reads the device limit,
 * sizes the tiles and then calls populateAvatars, which rebuilds the children from scratch.
 * Selection lives in selectedIds and is pushed onto the children by updateSelection after each
 * rebuild and on each setSelectedIds. Pending invites are kept as a JSON array string under
 * "invitedContactsSlots" in the invite store, which removeInvitedContact and sendPendingInvites
 * both read. init, or setup with a non-null activity, must run before populateAvatars, because
 * inflater is only assigned there.
 */
package com.fenrinia.familysafety.ui.factory;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.graphics.Bitmap;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.RelativeLayout;

import com.fenrinia.familysafety.general.AccountPrefs;
import com.fenrinia.familysafety.general.ZmApplication;
import com.fenrinia.gpstracking.R;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONArray;
import org.json.JSONObject;

public class DevicesList extends LinearLayout {

	/**
	 * Keyed by device id, so avatars are laid out in id order and a repeated id replaces its
	 * earlier entry. It is cleared and refilled on each populateAvatars.
	 */
	private Map avatarItems = new TreeMap();
	Activity activity;
	android.content.Context context;
	Runnable refreshCallback;
	private boolean canInvite = true;
	/**
	 * Number of devices found by the last populateAvatars; together with invitedCount it decides
	 * how many add slots are left.
	 */
	private Integer deviceCount;

	private Integer slotBackground;
	private Integer avatarBackground;
	private Integer addBackground;
	private int textColor;
	private boolean selectionEnabled = false;

	/**
	 * Account device limit, read from "accountMaxDevices" in setup; it also divides the screen
	 * width when tile widths are worked out.
	 */
	private int maxDevices = 1;
	/**
	 * Count of invited contacts shown on the last rebuild; outside wizard mode it is subtracted
	 * from the free slots.
	 */
	private int invitedCount = 0;

	/**
	 * Frame and name margins handed to every DeviceAvatar; setup fills them per list type.
	 */
	private int innerOffset;
	private int innerMarginTop;
	private int innerMarginBottom;
	private int innerMarginLeft;

	/**
	 * Tile size in pixels, used in each tile's LinearLayout.LayoutParams; family mode sets the
	 * width to -1, which is LayoutParams.MATCH_PARENT.
	 */
	private int avatarWidth = 0;
	private int avatarHeight = 0;
	private int avatarRightMargin;

	private com.brarinix.fenrinia.api.session.SessionInfo deviceManager;

	LayoutInflater inflater;

	/**
	 * One of the three LIST_ values below, fixed by setup; it chooses the preset, the tile width
	 * rule, whether invite and add tiles appear and the switch style.
	 */
	private int listType = 0;
	private static final int LIST_DEFAULT = 0;
	private static final int LIST_WIZARD = 1;
	private static final int LIST_FAMILY = 2;
	
	private View.OnClickListener avatarClickListener;
	private View.OnClickListener addClickListener;
	private View.OnLongClickListener avatarLongClickListener;
	com.brarinix.fenrinia.api.request.RequestTask inviteTask;

	/**
	 * Passed to DeviceAvatar.bindDevice for each device tile.
	 */
	private int slotsPerRow = 3;
	/**
	 * LinearLayout orientation applied in setup; 0 is HORIZONTAL, and only the family preset
	 * changes it to VERTICAL.
	 */
	private int orientation = 0;
	/**
	 * Label layout mode passed to every DeviceAvatar name and margin setter; the family preset
	 * sets it to 0.
	 */
	private int labelMode = 1;

	/**
	 * Device ids to show as selected; compared with DeviceInfo.getId() in updateSelection.
	 */
	private List selectedIds = new ArrayList();

	ZmApplication application;
    /**
     * Switch made for the current device's tile by addAvatarWithSwitch; it is replaced on each
     * rebuild that creates one.
     */
    ZmSwitch powerSwitch;
    /**
     * Device reported as current by the repository in setup; only its tile can get the monitor
     * switch.
     */
    private com.brarinix.fenrinia.api.model.DeviceInfo currentDevice;

	// Drops the invited contact with the given token from the stored invite slots.
	static void removeInvitedContact(DevicesList list, String inviteToken) {
		try {
			String settingsIC = list.preferences.get("invitedContactsSlots");
			JSONArray invitedContacts;
			// A missing key is treated as an empty list, so the store is rewritten with "[]".
			if (settingsIC == null) {
				invitedContacts = new JSONArray();
			} else {
				invitedContacts = new JSONArray(settingsIC);
			}

			JSONArray remainingContacts = new JSONArray();
			int length = invitedContacts.length();
			for (int i = 0; i < length; i++) {
				JSONObject contact = invitedContacts.getJSONObject(i);
				// Entries without an "inviteToken" are always kept, and only exact token matches
				// are dropped.
				if (!contact.has("inviteToken") || !contact.get("inviteToken").equals(inviteToken)) {
					remainingContacts.put(contact);
				}
			}

			// The filtered array is written back before the two background tasks are started.
			list.preferences.put("invitedContactsSlots", remainingContacts.toString());
			new Thread(new InviteRemovalTask(list)).start();
			new Thread(new InviteRemovalFollowUpTask(list)).start();
		} catch (Exception ex) {
			// An exception from JSON parsing happens before the write, so in that case the stored
			// slots stay as they were.
			list.getClass().getName();
		}
	}

	/**
	 * Neither constructor configures the list; init or setup must be called before anything is
	 * shown.
	 */
	public DevicesList(Context context, Activity parent) {
		super(context);
	}
	
	public DevicesList(final Context context, final AttributeSet attrs) {
		super(context, attrs);
	}

	/**
	 * Reads the invite permission from the account, starts with an empty selection and applies the
	 * default preset.
	 */
	public final void init(Activity parent) {
		this.context = this.getContext();
		this.canInvite = ((ZmApplication)context.getApplicationContext()).getAccount().canInvite();
		this.selectedIds = new ArrayList();
				
		setup(parent, this.canInvite, LIST_DEFAULT);
	}

	public final void setup(Activity parent, boolean canInvite, int listType) {

		this.canInvite = canInvite;
		if (this.context == null ) {
			this.context = this.getContext();
		}

		// With a null parent nothing is configured and no tiles are built.
		if (parent != null) {
			this.activity = parent;

			// Any listType other than the three known values falls through to the default preset.
			switch (listType) {
			case LIST_DEFAULT:
			default:
				this.listType = LIST_DEFAULT;
				slotsPerRow = 3;
				slotBackground = R.drawable.device_slot_bg_green;
				avatarBackground = R.drawable.bg_avatar_clickable;
				addBackground = R.drawable.device_slot_bg;
				textColor = context.getResources().getColor(R.color.white);

				innerMarginBottom = AccountPrefs.dpToPx(8, context);
				innerMarginLeft = AccountPrefs.dpToPx(6, context);
				innerOffset = 0;
				innerMarginTop = 0;
				break;

			case LIST_FAMILY:
				this.listType = LIST_FAMILY;
				slotsPerRow = 9;
				slotBackground = R.drawable.sidebar_subcategory_bg;
				avatarBackground = R.drawable.bg_avatar;
				addBackground = R.drawable.sidebar_subcategory_bg;
				textColor = this.context.getResources().getColor(R.color.sidebar_subcategory_text);

				innerMarginBottom = 0;
				innerMarginLeft = 0;

				innerOffset = AccountPrefs.dpToPx(32, context);
				innerMarginTop = AccountPrefs.dpToPx(8, this.context);
				
				this.orientation = LinearLayout.VERTICAL;
				this.labelMode = 0;
				break;

			case LIST_WIZARD:
				this.listType = LIST_WIZARD;
				slotsPerRow = 8;
				slotBackground = R.drawable.device_slot_bg_green;
				avatarBackground = R.drawable.bg_avatar_clickable;
				// Wizard lists never build add slots in populateAvatars, so no add background is
				// set.
				addBackground = null;
				textColor = context.getResources().getColor(R.color.white);

				innerMarginBottom = AccountPrefs.dpToPx(8, context);
				innerMarginLeft = AccountPrefs.dpToPx(6, context);
				innerOffset = 0;
				innerMarginTop = 0;
				break;
			}

			this.setOrientation(orientation);
			this.inflater = (LayoutInflater) context.getSystemService(android.content.Context.LAYOUT_INFLATER_SERVICE);
			this.deviceManager = com.brarinix.fenrinia.api.session.DeviceRepository.getInstance(context);
			this.preferences = com.brarinix.fenrinia.api.settings.InviteStore.getInstance(context);
			
			
			this.application = (ZmApplication)activity.getApplication();
			this.currentDevice = deviceManager.getCurrentDevice();
			
			try {
				// Integer.valueOf throws on a missing or non-numeric value, and the catch then
				// uses a limit of 5.
				maxDevices = (Integer.valueOf(preferences.get("accountMaxDevices")));
			} catch (Exception ex) {
				ex.printStackTrace();
				maxDevices = 5;
			}
			
			if (listType != LIST_FAMILY) {
				this.avatarRightMargin = AccountPrefs.dpToPx(1, context);
				// Divides the screen width evenly among the device limit. For example, 1080px
				// wide, a limit of 5 and a 1dp margin of 3px give 1080 / 5 - 3 = 213px per tile.
				this.avatarWidth = AccountPrefs.getScreenSize(context)[0] / maxDevices - avatarRightMargin;
				this.avatarHeight = AccountPrefs.dpToPx(60, context);
			} else {
				// Family tiles fill the row width, because -1 is MATCH_PARENT.
				this.avatarWidth = -1;
				this.avatarHeight = AccountPrefs.dpToPx(52, context);
			}

			populateAvatars();
		}
	}

	/**
	 * Reloads devices from the repository into avatarItems and then replaces all children: one
	 * tile per device in id order, then outside wizard mode one tile per invited contact and, if
	 * inviting is allowed, add slots. It ends by reapplying the selection.
	 */
	public final void populateAvatars() {
		Iterator i;

		try {

			Map avatars = this.avatarItems;
			int oldSize = this.avatarItems.size();
			// The map is emptied before reloading, so devices that are no longer returned
			// disappear.
			this.avatarItems.clear();

			if (deviceManager == null) {
				deviceManager = com.brarinix.fenrinia.api.session.DeviceRepository.getInstance(this.getContext());
			}

			List devices = deviceManager.getDevices();
			i = devices.iterator();

			while (i.hasNext()) {
				com.brarinix.fenrinia.api.model.DeviceInfo device = (com.brarinix.fenrinia.api.model.DeviceInfo) i.next();
				if (this.listType == LIST_DEFAULT) {
					this.avatarItems.put(device.getId(), new com.fenrinia.familysafety.adapters.items.DeviceItem(
						device, device.getAvatar(this.getContext()), device.getSmallAvatar(this.getContext())));
				} else {
					this.avatarItems.put(device.getId(), new com.fenrinia.familysafety.adapters.items.DeviceItem(
							device, device.getAvatar(this.getContext()), device.getSmallAvatar(this.getContext()), (byte) 0));
				}
			}
			
			this.deviceCount = Integer.valueOf(this.avatarItems.size());

			// With more than 5 devices in the default or wizard list, tiles get a fixed 70dp width
			// instead of the screen share, so 6 devices no longer squeeze into 1/5 of the width
			// each.
			if ((this.listType == LIST_DEFAULT || this.listType == LIST_WIZARD) && this.deviceCount > 5) {
				this.avatarWidth = AccountPrefs.dpToPx(70, context);
			}
			
			// With no devices the method returns before removeAllViews, so earlier children stay
			// and no invite or add tiles are built.
			if (this.avatarItems == null || this.avatarItems.size() == 0)
                return;

			this.removeAllViews();

			Iterator deviceLayouts = this.avatarItems.values().iterator();

			while (deviceLayouts.hasNext()) {
				com.fenrinia.familysafety.adapters.items.DeviceItem deviceItem = (com.fenrinia.familysafety.adapters.items.DeviceItem) deviceLayouts.next();

				DeviceAvatar newAvatar = createAvatar(deviceItem.getDevice(), deviceItem.getAvatar(), deviceItem.getSmallAvatar(), false);
				if (newAvatar != null) {

					newAvatar.setSelected(false);

					if (avatarClickListener != null) {
						newAvatar.setOnClickListener(avatarClickListener);
					}

					if (this.avatarLongClickListener != null) {
						newAvatar.setOnLongClickListener(avatarLongClickListener);
					}
					
					// A monitor switch is added only when selection is enabled, this tile is the
					// current device, and that device has a non-empty user type that AccountPrefs
					// treats as monitored.
					if (this.selectionEnabled && 
						deviceItem.getDevice().getId().equalsIgnoreCase(currentDevice.getId()) && 
						!TextUtils.isEmpty(currentDevice.getProperty("deviceUserType")) && 
						AccountPrefs.isMonitoredUserType(currentDevice.getProperty("deviceUserType"))) {
						
						// Style 1 makes ZmSwitch inflate its play/pause layout; other lists use
						// style 0.
						int switchPosition = 0;
						if (this.listType == LIST_FAMILY ) {
							switchPosition = 1;
						}
						
						addAvatarWithSwitch(newAvatar, switchPosition);
					}
					else {
						this.addView(newAvatar);
					}
				}
			}

			if (this.listType != LIST_WIZARD) {

				List invitedContacts = (new com.fenrinia.familysafety.invite.InvitationSender(this.activity, null)).getInvitedContacts(this.context, this.preferences);
				if (invitedContacts == null) {
					this.invitedCount = 0;
				}
				else {

					this.invitedCount = invitedContacts.size();
					if (this.invitedCount > 0) {
						Iterator contactIter = invitedContacts.iterator();

						while (contactIter.hasNext()) {
							com.fenrinia.familysafety.invite.ContactItem ci = (com.fenrinia.familysafety.invite.ContactItem) contactIter.next();
							// Contact tiles use the contact flag, which gives them the profile
							// icon and the invite marker before the name and photo are set.
							DeviceAvatar newAvatar = this.createAvatar(null, null, null, true);
							newAvatar.setName(ci.getName(), labelMode);
							newAvatar.setNameColor(this.textColor, labelMode);
							newAvatar.setNameMargins(innerOffset, innerMarginLeft, labelMode);
							Bitmap b = ci.getPhoto();
							if (b != null) {
								newAvatar.setAvatarBitmap(b);
							}
							// The ContactItem is stored under TAG_ONLINE_ID so that
							// contactClickListener can get back which contact was tapped.
							newAvatar.setTag(R.id.TAG_ONLINE_ID, ci);
							newAvatar.setOnClickListener(this.contactClickListener);
							this.addView(newAvatar);
						}
					}
				}

				if (canInvite) {
	
					// Free slots are the limit minus devices minus invites; for example a limit of
					// 5 with 2 devices and 1 invite gives 2 add slots. Family lists show a single
					// add tile whenever at least one slot is free.
					int remaining = maxDevices - deviceCount - invitedCount;
					int maxLoop = remaining;
					
					if (this.listType == LIST_FAMILY ) {
						maxLoop = 1;
					}
					
					if (remaining > 0) {

						// Add slots are inflated directly rather than through createAvatar, so
						// they get the add background and icon instead of the device frame.
						for (int j = 1; j <= maxLoop; ++j) {

							DeviceAvatar newAvatar = (DeviceAvatar) this.inflater.inflate(
								R.layout.device_avatar, this, false);
							newAvatar.setAvatarDrawable(this.context.getResources().getDrawable(R.drawable.ic_device_add));
	
							if (this.addBackground != null) {
								newAvatar.setFrameBackground(this.getContext().getResources().getDrawable(this.addBackground.intValue()));
							}
	
							if (this.listType == LIST_FAMILY) {
								newAvatar.setName(this.context.getString(R.string.invite_family_member), labelMode);
							}
							else {
								newAvatar.setName(this.context.getString(R.string.invite), labelMode);
							}
	
							newAvatar.setNameColor(this.textColor, labelMode);
							newAvatar.setFrameMargins(this.innerMarginTop, this.innerMarginBottom, labelMode);
							newAvatar.setNameMargins(innerOffset, innerMarginLeft, labelMode);
							
							newAvatar.applyStyle(7);
							newAvatar.disable();
							
							newAvatar.setLayoutParams(new LinearLayout.LayoutParams(
								this.avatarWidth, this.avatarHeight));
	
							if (this.addClickListener != null) {
								newAvatar.setOnClickListener(this.addClickListener);
							}
	
							this.addView(newAvatar);
						}
					}
				}
			}
			
			// New tiles all start unselected, so the stored selection has to be reapplied after
			// each rebuild.
			this.updateSelection();
			this.invalidate();
		}
		catch (NullPointerException ex) {
			( DevicesList.this.getClass().getName()).toString();
		}
		
		return;
	}

	/**
	 * Runs only when InvitationSender reports pending invites. It collects an
	 * inviteCode/inviteToken pair from each stored entry that has both keys and sends them all in
	 * one request, with refreshTask as the task's callback.
	 */
	public final void sendPendingInvites() {
		int success = (new com.fenrinia.familysafety.invite.InvitationSender(this.activity, null)).countPendingInvites(this.context, this.preferences);
		JSONArray invitedContacts;

		if (success > 0 && this.context != null) {

			if (this.preferences == null) {
				// The store may be missing if setup never ran with an activity, so it is looked up
				// here.
				this.preferences = com.brarinix.fenrinia.api.settings.InviteStore.getInstance(this.context);
			}

			try {
				String settingsIC = this.preferences.get("invitedContactsSlots");
				if (settingsIC == null) {
					invitedContacts = new JSONArray();
				} else {
					invitedContacts = new JSONArray(settingsIC);
				}

				this.inviteTask = com.brarinix.fenrinia.api.request.RequestTaskFactory.create(this.context, null, this.refreshTask, null, null);
				List invitationList = new ArrayList();

				// Visits every entry from index 0 to the last one, in stored order.
				for (int order = invitedContacts.length() - 1, i = 0; i <= order; ++i) {

					JSONObject nameValuePairs = invitedContacts.getJSONObject(i);
					if (nameValuePairs.has("inviteToken") && nameValuePairs.has("inviteCode")) {

						NameValuePair[] inviteInfo = new NameValuePair[]{
							new BasicNameValuePair("inviteCode", nameValuePairs.getString("inviteCode")),
							new BasicNameValuePair("inviteToken", nameValuePairs.getString("inviteToken"))};
						invitationList.add(inviteInfo);
					}
				}

				// No request is sent if no entry had both keys.
				if (invitationList.size() > 0) {
					this.inviteTask.send(invitationList);
				}
			}
			catch (Exception ex) {
				this.getClass().getName().toString();
			}
		}

		return;
	}
	
	/**
	 * Wraps the tile in a RelativeLayout with a ZmSwitch pinned 5dp from the top-right corner,
	 * showing whether the application's monitor is active. The switch is display only, because
	 * touch toggling is disabled and the touch listener consumes every event.
	 */
	private void addAvatarWithSwitch(DeviceAvatar newAvatar, int switchStyle) {
        RelativeLayout parentHelper = new RelativeLayout(this.context);
        RelativeLayout.LayoutParams lp = null;

        parentHelper.addView(newAvatar);
        
        powerSwitch = new ZmSwitch(this.context, switchStyle);
        powerSwitch.disableTouch();
        
        parentHelper.addView(powerSwitch);
        
        // addView on a RelativeLayout gives the switch RelativeLayout.LayoutParams, which makes
        // this cast valid.
        lp = (RelativeLayout.LayoutParams) powerSwitch.getLayoutParams();
        lp.topMargin = AccountPrefs.dpToPx(5, this.context);
        lp.rightMargin = AccountPrefs.dpToPx(5, this.context);
        lp.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
        
        this.addView(parentHelper);
        
        powerSwitch.setOn(this.application.getMonitor().isActive());
        powerSwitch.setOnTouchListener(new OnTouchListener() {
			
			@Override
			public boolean onTouch(View view, MotionEvent event) {
				return true;
			}
        });
    }
	
	/**
	 * Marks each device tile as selected if its id is in selectedIds and unselected otherwise.
	 * Tiles without a device, such as contact and add slots, are left as they are; children that
	 * are not DeviceAvatar, such as the switch wrapper, throw ClassCastException and are skipped.
	 */
	private void updateSelection() {
		if (this.selectedIds != null) {

			int childCount = this.getChildCount();

			for (int number = 0; number <= childCount; ++number) {
				try {
					DeviceAvatar childView = (DeviceAvatar) this.getChildAt(number);
					if (childView != null ) {
						if (childView.getDevice() != null) {
							if (this.selectedIds.size() > 0 && 
									this.selectedIds.contains(childView.getDevice().getId())) {
								childView.setSelected(true);
							} else {
								childView.setSelected(false);
							}
						}
					}
				} catch (ClassCastException e) {
					this.getClass().getName();
				}
			}
		}
	}
	
	/**
	 * Replaces the whole selection with this single device; a null device leaves the selection
	 * unchanged.
	 */
	public final void selectDevice(com.brarinix.fenrinia.api.model.DeviceInfo device) {

		if (device != null) {
			List deviceIDs = new ArrayList();
			deviceIDs.add(device.getId());
			setSelectedIds(deviceIDs);
		}
	}

	/**
	 * Stores the given list itself and reapplies it at once; null is ignored.
	 */
	public final void setSelectedIds(List ids) {

		if (ids != null) {
			this.selectedIds = ids;
			updateSelection();
		}
	}
	
	/**
	 * Returns the live list, so changes made by callers affect the next updateSelection.
	 */
	public final List getSelectedIds() {
		return selectedIds;
	}
	
	/**
	 * Returns the first DeviceAvatar child whose isDisabled() is true, or null; other child types
	 * are skipped.
	 */
	public final DeviceAvatar getSelectedAvatar() {
		DeviceAvatar selected = null;
		DeviceAvatar child;
		
		for (int i=0; i<this.getChildCount(); i++){
			if (!(this.getChildAt(i) instanceof DeviceAvatar)) {
				continue;
			}
			child = (DeviceAvatar) this.getChildAt(i);
			if (child.isDisabled()) {
				selected = child;
				break;
			}
		}
		
		return selected;
	}
	
	/**
	 * Inflates a tile and applies the current preset's backgrounds, colours, margins and size.
	 * With contact set, the tile gets the profile icon and the invite marker. A null from the
	 * inflater is returned as is.
	 */
	private DeviceAvatar createAvatar(com.brarinix.fenrinia.api.model.DeviceInfo device, 
			Bitmap avatarNormal, Bitmap avatarSmall, boolean contact) {
		
		DeviceAvatar newAvatar = (DeviceAvatar) inflater.inflate(
			R.layout.device_avatar, this, false);
		
		if (newAvatar != null) {
			
			newAvatar.bindDevice(device, avatarNormal, avatarSmall, slotsPerRow);
			
			if (slotBackground != null) {
				newAvatar.setFrameBackground(context.getResources().getDrawable(slotBackground.intValue()));
			}
			
			if (avatarBackground != null) {
				newAvatar.setAvatarBackground(context.getResources().getDrawable(avatarBackground.intValue()));
			}
			
			newAvatar.setNameColor(textColor, labelMode);
			newAvatar.setFrameMargins(innerMarginTop, innerMarginBottom, labelMode);
			newAvatar.setNameMargins(innerOffset, innerMarginLeft, labelMode);
			
			if (contact) {
				newAvatar.setAvatarDrawable(getContext().getResources().getDrawable(R.drawable.ic_device_profile_red));
				newAvatar.setInviteVisible(contact);
			}

			// Tiles are sized from avatarWidth and avatarHeight, so setup or a width change in
			// populateAvatars must come before this call.
			LayoutParams params = new LinearLayout.LayoutParams(avatarWidth, avatarHeight);
			params.rightMargin = avatarRightMargin;
			
			newAvatar.setLayoutParams(params);
		}
		
		return newAvatar;
	}
	
	/**
	 * Only affects switches built by later calls to populateAvatars.
	 */
	public final void enableSelection() {
		this.selectionEnabled = true;
	}

	public final void setRefreshCallback(Runnable callback) {
		refreshCallback = callback;
	}

	AlertDialog dialog;
	/**
	 * Invite store holding "invitedContactsSlots" and "accountMaxDevices"; assigned in setup or
	 * lazily in sendPendingInvites.
	 */
	com.brarinix.fenrinia.api.settings.InviteRecord preferences;
	int refreshIntervall = 3600;

	/**
	 * Callback given to the invite request task created in sendPendingInvites.
	 */
	private Runnable refreshTask = new InvitesSentCallback(this);
	
	RadioButton radioOne;
	RadioButton radioTwo;
	RadioButton radioThree;
	RadioButton radioFour;

	RadioGroup.OnCheckedChangeListener checkChangeListener = new InviteOptionChangeListener(this);

	/**
	 * Click handler for invited contact tiles, which carry their ContactItem as a tag.
	 */
	private View.OnClickListener contactClickListener = new InvitedContactClickListener(this);

	public final void setAvatarClickListener(OnClickListener listener) {
		avatarClickListener = listener;
	}

	public final void setAddClickListener(OnClickListener listener) {
		addClickListener = listener;
	}
}
