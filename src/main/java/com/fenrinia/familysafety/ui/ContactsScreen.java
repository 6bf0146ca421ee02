/*
 * Lets the user pick contacts from the device address book, either to hand them back to the
 * calling screen or to send one of them an invitation by SMS, e-mail or WhatsApp. loadExtras
 * copies intent extras and login preferences into static mode fields (selectType, selectOption,
 * channelEnabled), and all three query methods filter their rows by those fields. loadContactList
 * builds one cached static list in three sections: contacts matching the account name, then
 * frequently contacted ones, then every matching contact. onStart launches ContactsAsyncTask with
 * a ContactsLoadCallback. The save action either returns the adapter's contacts as a result or
 * opens the invitation dialog, and every helper depends on onCreate having set screenContext
 * first.
 */
package com.fenrinia.familysafety.ui;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.ContentResolver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.provider.ContactsContract;
import android.text.TextUtils;
import android.util.SparseArray;
import android.view.Gravity;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.ScrollView;
import android.widget.Toast;

import com.fenrinia.familysafety.adapters.ContactsAdapter;
import com.fenrinia.familysafety.adapters.items.ContactItem;
import com.fenrinia.familysafety.adapters.items.ContactsSelected;
import com.fenrinia.familysafety.general.AccountPrefs;
import com.fenrinia.familysafety.general.AppSettings;
import com.fenrinia.familysafety.general.LoginPrefs;
import com.fenrinia.familysafety.general.ZmApplication;
import com.fenrinia.familysafety.invitation.InvitationSender;
import com.fenrinia.familysafety.invitation.Invitee;
import com.fenrinia.familysafety.ui.analytics.Analytics;
import com.fenrinia.familysafety.ui.factory.ActionBarHelper;
import com.fenrinia.gpstracking.R;

import java.util.ArrayList;
import java.util.List;

public class ContactsScreen extends Activity {
	
	/**
	 * Set to the newest instance in onCreate; the static helpers and all three queries get their
	 * content resolver, strings and preferences through it.
	 */
	static Context screenContext;
	
	static Activity screenActivity;
	
	// 30 hands the selected contacts back to the caller, 31 hides the save action
	static int selectOption = 30;
	
	// 40 needs an e-mail, 41 a phone number, 42 any channel
	static int selectType = 41;
	
	/**
	 * Copied into ContactsAdapter.recommended whenever the extra is present.
	 */
	static boolean recommendedContacts = false;
	
	protected AppSettings accountSettings;
	
	/**
	 * Filled from the "whitouContactScreen" extra, with the key read exactly as spelled.
	 */
	static boolean withoutContactScreen = false;
	
	public static Integer selectedContactId = null;
	
	/**
	 * Indexed as e-mail, SMS, WhatsApp; a false entry blanks that channel in the queries and hides
	 * its option in the invitation dialog.
	 */
	public static Boolean[] channelEnabled = {true, true, true};
	
	/**
	 * Static, so it is shared across instances; loadContactList rebuilds it only when it is null
	 * or listRefreshNeeded is set.
	 */
	static ArrayList contactList = null;
	
	public static List selectedContacts = new ArrayList();
	
	private LinearLayout searchLayout;
	
	private Bundle extras;
		
	/**
	 * Set when AddContactScreen returns OK while selectOption is not 30.
	 */
	boolean pendingResult = false;
	
	public Runnable loader;
	
	/**
	 * Lazily loaded by getContactName and keyed by contact id; key 2 of each entry holds the value
	 * used as the phone number.
	 */
	private static SparseArray contactDetails = null;
	
	/**
	 * Lazily loaded by getContactLabel and keyed by contact id; its entries supply the value used
	 * as the e-mail.
	 */
	private static SparseArray contactNames = null;
	
	Toast selectOptionToast;
	
	Toast connectionToast;
	
	public ContactsScreen() {
		super();
		// The loader runnable is bound to this instance at construction time.
		this.loader = new ContactsLoadTask(this);
	}
	
	static void sendInvitation(Invitee invitee) {
		// Reads screenActivity, so it only works after onCreate has run on some instance.
		new InvitationSender(ContactsScreen.screenActivity, invitee, (byte) 0).send();
	}
	
	static void showNotConnectedToast(ContactsScreen screen) {
		// Cancelling the previous toast makes rapid repeated calls replace the message instead of
		// queueing several copies.
		if (screen.connectionToast != null) {
			screen.connectionToast.cancel();
		}
		screen.connectionToast = Toast.makeText(ContactsScreen.screenContext, ContactsScreen.screenContext.getString(R.string.you_must_be_connected), Toast.LENGTH_LONG);
		screen.connectionToast.setGravity(Gravity.CENTER, 0, 0);
		screen.connectionToast.show();
	}
	
	static void showSelectOptionToast(ContactsScreen screen) {
		if (screen.selectOptionToast != null) {
			screen.selectOptionToast.cancel();
		}
		screen.selectOptionToast = Toast.makeText(ContactsScreen.screenContext, ContactsScreen.screenContext.getString(R.string.add_kid_select_option), Toast.LENGTH_SHORT);
		screen.selectOptionToast.setGravity(Gravity.CENTER, 0, 0);
		screen.selectOptionToast.show();
	}
	
	/**
	 * Sections are appended in order, so a contact can appear more than once. For example, 2
	 * account matches lead to queryFrequentContacts(4). With 6 or more account matches the limit
	 * is 0 or negative, the frequent loop stops at once and adds nothing, and the full list still
	 * follows.
	 */
	static void loadContactList(ContactsScreen screen) {
		// A changed selectType forces a rebuild, because every query filters by it.
		if (screen.listRefreshNeeded) {
			contactList = null;
		}
		
		if (contactList == null) {
			contactList = screen.queryAccountContacts();
			new ArrayList();
			int count = 0;
			if (contactList != null) {
				count = contactList.size();
			} else {
				contactList = new ArrayList();
			}
			
			// the list starts with up to 6 account and frequently contacted entries
			if (contactList != null || count < 6) {
				ArrayList frequentContacts = screen.queryFrequentContacts(6 - count);
				if (frequentContacts != null && frequentContacts.size() > 0) {
					contactList.addAll(frequentContacts);
				}
			}
			
			ArrayList allContacts = screen.queryAllContacts();
			ArrayList remainingContacts = allContacts == null ? new ArrayList() : allContacts;
			contactList.addAll(remainingContacts);
		}
	}
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		
		super.onCreate(savedInstanceState);
				
		// The statics are assigned before anything else, because ActionBarHelper, loadExtras and
		// the queries all read screenContext.
		ContactsScreen.screenContext = this;
		
		ContactsScreen.screenActivity = this;
		
		this.setContentView(R.layout.contacts_screen);
		
		this.accountSettings = new LoginPrefs(this.getApplicationContext()).getSettings();
			
		ActionBarHelper actionBarHelper = new ActionBarHelper(this, ContactsScreen.screenContext);
		
		actionBarHelper.setTitle(R.string.contacts);
				
		actionBarHelper.show();
		
		this.searchLayout = (LinearLayout)findViewById(R.id.llContactsSearch);
		
		// Kept in a field so onResume can apply the same extras again.
		this.extras = this.getIntent().getExtras();
		
		this.searchLayout.setVisibility(View.VISIBLE);
		
		this.searchInput = (EditText)this.findViewById(R.id.etContactSearch);
		
		this.contactsList = (ListView)findViewById(R.id.lvContactsList);
		
		loadExtras();
		
	}
	
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getMenuInflater().inflate(R.menu.contacts_screen, menu);
		
		MenuItem menuItemAccept	   = (MenuItem) menu.findItem(R.id.menu_save);
		MenuItem menuItemAddContact = (MenuItem) menu.findItem(R.id.menu_add_contact);
		
		// Mode 31 hides the save action; the add-contact action stays visible in both modes.
		if(selectOption == 31){
			menuItemAccept.setVisible(false);
			menuItemAddContact.setVisible(true);	
		}else{
			menuItemAccept.setVisible(true);
			menuItemAddContact.setVisible(true);
		}
		
		return super.onCreateOptionsMenu(menu);
	}
	
	@Override
	protected void onDestroy() {
		super.onDestroy();
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean itemSelected = true;
		
		if(item != null) {
			switch(item.getItemId()) {
				case android.R.id.home:
					this.finish();
					break;
				case R.id.menu_add_contact:
					Intent addContactScreen = new Intent(ContactsScreen.screenContext, AddContactScreen.class);
					// Request code 101 is handled in onActivityResult.
					this.startActivityForResult(addContactScreen, 101);
					break;
				case R.id.menu_save:
					// In mode 30 the adapter's contacts go back to the caller. In any other mode
					// saveContacts opens the invitation dialog, but only if onStart found an
					// adapter item.
					if(selectOption == 30) {
						returnSelectedContacts();
					} else {
						this.saveContacts();
					}
					break;
				default:
					itemSelected = super.onOptionsItemSelected(item);
					break;
			}
		}
		
		return itemSelected;
	}
	
	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {	
		
		return super.onPrepareOptionsMenu(menu);
	}
	
	/**
	 * Each adapter item is written into one shared Invitee in turn. The name, id and WhatsApp flag
	 * therefore come from the last item, while phone and e-mail keep the last non-empty value
	 * seen. When the adapter has no contacts, nothing is shown.
	 */
	final void showInviteDialog() {
		final Invitee contact = new Invitee();
		if ((ContactsAdapter.contacts!=null) && (ContactsAdapter.contacts.size()>0)){
			for (ContactItem ci : ContactsAdapter.contacts) {
				contact.setName(ci.getName());
				contact.setId(Long.valueOf(ci.getId()));
				contact.setRole("child17");
				String phone = AccountPrefs.getPhone(ContactsScreen.screenContext, String.valueOf(ci.getId()));
				if (!TextUtils.isEmpty(phone)) {
					contact.setPhone(phone);
				}
				String email = AccountPrefs.getEmail(ContactsScreen.screenContext, String.valueOf(ci.getId()));
				if (!TextUtils.isEmpty(email)) {
					contact.setEmail(email);
				}
				contact.setWhatsapp(Boolean.valueOf(ci.isEnabled()));
			}

			final AlertDialog.Builder alert = new AlertDialog.Builder(ContactsScreen.screenContext);
			
			alert.setTitle(ContactsScreen.screenContext.getString(R.string.add_kid_popup_confirmation).replace("|name|", contact.getName()));

			final ScrollView scroll = new ScrollView(ContactsScreen.screenContext);
			scroll.setVerticalScrollBarEnabled(true);

			LinearLayout layout = new LinearLayout(ContactsScreen.screenContext);
			LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.FILL_PARENT, LinearLayout.LayoutParams.FILL_PARENT);
			scroll.setLayoutParams(params);
			layout.setOrientation(LinearLayout.VERTICAL);
			layout.setLayoutParams(params);
			layout.setPadding(0, 0, 5, 0);

			final String[] methods = new String[] { "SMS", "E-mail", "WhatsApp" };
			final String[] methodsValue = new String[] { "sms", "email", "whatsapp" };
			
			final List<RadioButton> radios = new ArrayList<RadioButton>();
			RadioGroup group = new RadioGroup(ContactsScreen.screenContext);
			group.setOrientation(LinearLayout.VERTICAL);

			boolean smsEnabled = AccountPrefs.isSmsEnabled(ContactsScreen.screenContext);
					
			// An e-mail option needs an e-mail on the contact and channelEnabled[0]. SMS needs
			// channelEnabled[1], SMS enabled in AccountPrefs and a phone. WhatsApp needs
			// channelEnabled[2] and hasWhatsapp. For example, a contact with only a phone, SMS
			// enabled, all channels on and no WhatsApp gets a single SMS radio.
			for (int i = 0, l = methods.length; i < l; i++) {
				if(methodsValue[i].equalsIgnoreCase("email") && TextUtils.isEmpty(contact.getEmail()))
					continue;
				
				if((methodsValue[i].equalsIgnoreCase("email") && !channelEnabled[0]) ||
					(methodsValue[i].equalsIgnoreCase("sms") && !channelEnabled[1]) ||
					(methodsValue[i].equalsIgnoreCase("whatsapp") && !channelEnabled[2]))
					continue;				

				if ((methodsValue[i].equalsIgnoreCase("sms") && !smsEnabled) || (methodsValue[i].equalsIgnoreCase("sms") && TextUtils.isEmpty(contact.getPhone())))
					continue;

				if (methodsValue[i].equalsIgnoreCase("whatsapp") && !contact.hasWhatsapp())
					continue;

				RadioButton r = new RadioButton(ContactsScreen.screenContext);
				r.setText(ContactsScreen.screenContext.getString(R.string.add_kid_popup_yes_by).replace("|invitation_type|", methods[i]));
				r.setTextColor(ContactsScreen.screenContext.getResources().getColor(R.color.black));
				r.setTextSize(android.util.TypedValue.COMPLEX_UNIT_DIP, 18);
				r.setTag(methodsValue[i]);
				group.addView(r);
				radios.add(r);
			}
			// A lone option is pre-selected, so the user can confirm without first tapping it.
			if (radios.size() == 1) {
				if (radios.get(0) != null) { radios.get(0).setChecked(true); }
			}		
			
			// In the no-option branch this positive button is replaced by a plain OK button.
			alert.setPositiveButton(ContactsScreen.screenContext.getString(R.string.add_kid_send_invite), null);
			
			final AlertDialog dialog = alert.create();	
			dialog.setOnDismissListener(new DismissListener(this));
			dialog.setOnCancelListener(new CancelListener(this));
			// With no usable channel, the dialog shows an explanation and OK instead of the radio
			// group.
			if (radios.size() <= 0) {
				dialog.setMessage(ContactsScreen.screenContext.getString(R.string.must_have_email_tel));
				dialog.setButton(DialogInterface.BUTTON_POSITIVE, ContactsScreen.screenContext.getString(android.R.string.ok), new OkClickListener(this));
				dialog.show();
			} else {
				dialog.setOnShowListener(new ShowListener(this, group, contact));

				dialog.setButton(DialogInterface.BUTTON_NEGATIVE, ContactsScreen.screenContext.getString(R.string.cancel), new CancelClickListener(this));

				layout.addView(group);
				scroll.addView(layout);

				// The dp values are converted to pixels for the left, top and bottom spacing; the
				// right spacing is 0.
				dialog.setView(scroll, AccountPrefs.dpToPx(10, ContactsScreen.screenContext), AccountPrefs.dpToPx(10, ContactsScreen.screenContext), 0, AccountPrefs.dpToPx(15, ContactsScreen.screenContext));

				dialog.show();
			}
		}
	}
	
	/**
	 * Makes one ContactsSelected per adapter item, returns them under the "contacts" key with
	 * result code 100, then closes the screen.
	 */
	private void returnSelectedContacts(){
		ArrayList<ContactsSelected> contacts = new ArrayList<ContactsSelected>();
		
		for (ContactItem ci : ContactsAdapter.contacts) {
			contacts.add(new ContactsSelected(String.valueOf(ci.getId()), ci.getName(), ci.getLabel(), ci.getNumber(), ""));
		}
		
		Bundle conData = new Bundle();
	    conData.putParcelableArrayList("contacts", contacts);
	    
	    Intent intent = new Intent();
	    intent.putExtras(conData);
	    setResult(100, intent);
	    finish();
	}
	
	private ProgressDialog progressDialog;
	EditText searchInput;
	ListView contactsList;
	ContactsAdapter contactsAdapter;
	
	/**
	 * Does nothing until onStart has set invitationItem, which needs at least one adapter contact.
	 */
	final void saveContacts() {	
		if (invitationItem != null) {
			showInviteDialog();
		}
	}
	
	ContactItem invitationItem;
	
	@Override
	protected void onStart() {
		Analytics.startScreen(this);
		Analytics.trackEvent("open", "contacts_actSelf");
		
		// The loop keeps overwriting invitationItem, so only the last adapter item remains.
		if ((ContactsAdapter.contacts!=null) && (ContactsAdapter.contacts.size()>0)){
			for (ContactItem ci : ContactsAdapter.contacts) {
				invitationItem = new ContactItem(ci.getId(), null, ci.getName(), ci.getLabel(), ci.isAccount(), ci.isEnabled(), ci.getDetails());
			}
		}
	
	
		// Any exception from creating or starting the task is swallowed, so onStart still reaches
		// super.onStart.
		try {
			@SuppressWarnings("rawtypes")
			ContactsAsyncTask getContactsTask = new ContactsAsyncTask(this, new ContactsLoadCallback(this));
		
			getContactsTask.execute(new String[0]);
			
		} catch (Exception e) {
			ContactsScreen.screenContext.getClass().getName();
		}
		super.onStart();
	}
	
	@Override
	protected void onStop() {
		
		super.onStop();
		
		// Clears any search filter and sets ContactsAdapter.recommended to true while the screen
		// is hidden.
		if(this.contactsAdapter != null) {
			this.contactsAdapter.getFilter().filter("");
			ContactsAdapter.recommended = true;
		}
		
		Analytics.endScreen();
	}
	
	boolean listRefreshNeeded = false;
	
	@Override
	public void onResume() {
		super.onResume();
		loadExtras();
		// toggleForeground is also called in onPause, so the two calls are paired around each
		// visible period.
		ZmApplication.toggleForeground();
	}
	
	/**
	 * Does nothing without extras. Otherwise it re-reads the channel flags from LoginPrefs on
	 * every call and overwrites each mode field whose key is present.
	 */
	private void loadExtras() {
		if(extras != null) {			
			LoginPrefs lp = new LoginPrefs(ContactsScreen.screenContext);
			channelEnabled = new Boolean[] { LoginPrefs.isEmailChannelEnabled(ContactsScreen.screenContext), LoginPrefs.isSmsChannelEnabled(ContactsScreen.screenContext), LoginPrefs.isWhatsappChannelEnabled()};
			
			if(extras.containsKey("whitouContactScreen")){
				withoutContactScreen = extras.getBoolean("whitouContactScreen");
			}
			
			if(extras.containsKey("selectType")) {
				// getInt falls back to 41 when the stored value is not an int.
				int newSelectType = extras.getInt("selectType", 41);
				if(selectType != newSelectType)
					listRefreshNeeded = true;
				
				selectType = newSelectType;
			}
			
			if(extras.containsKey("selectOption")) {
				int newSelectOption = extras.getInt("selectOption", 30);
			
				selectOption = newSelectOption;
			}
			
			if(extras.containsKey("recommendedContacts")) {
				recommendedContacts = extras.getBoolean("recommendedContacts", false);
				ContactsAdapter.recommended = recommendedContacts;
			}
		}
	}
	
	@Override
	public void onPause() {
		super.onPause();
		ZmApplication.toggleForeground();
	}
				
	final ArrayList queryAccountContacts() {
		ArrayList accountContacts = new ArrayList();
				
		ContentResolver contentResolver = ContactsScreen.screenContext.getContentResolver();
		
		// With an empty account name the query is skipped and an empty list is returned.
		final String accountContact = this.accountSettings.accountName;
		
		if(!TextUtils.isEmpty(accountContact)) {
			
			final String[] projection = new String[] {ContactsContract.Data.CONTACT_ID, ContactsContract.Data.DISPLAY_NAME};
			
			// Selects group-membership data rows whose display name does not come from an e-mail
			// address or an undefined source. The LIKE pattern "%" + account name matches names
			// that end with the account name.
			final String selection = ContactsContract.Data.MIMETYPE + " = ? AND (" + ContactsContract.Contacts.DISPLAY_NAME_SOURCE + " != ? AND " + ContactsContract.Contacts.DISPLAY_NAME_SOURCE + " != ?) AND " + ContactsContract.Data.DISPLAY_NAME + " LIKE ?";
			
			String[] selectionArgs = new String[] {ContactsContract.CommonDataKinds.GroupMembership.CONTENT_ITEM_TYPE, String.valueOf(ContactsContract.DisplayNameSources.EMAIL), String.valueOf(ContactsContract.DisplayNameSources.UNDEFINED), "%" + accountContact};
			
			final String sortOrder = ContactsContract.Data.DISPLAY_NAME + " ASC";
			
			Cursor cursor = contentResolver.query(ContactsContract.Data.CONTENT_URI, projection, selection, selectionArgs, sortOrder);
			
			if(cursor != null) {
				
				if(cursor.getCount() > 0) {					
					try {
						while(cursor.moveToNext()) {
							int contactId = cursor.getInt(cursor.getColumnIndex(ContactsContract.Data.CONTACT_ID));							
							String name = cursor.getString(cursor.getColumnIndex(ContactsContract.Data.DISPLAY_NAME));
							String contactNumber = getContactName(contactId);													
							String contactEmail = getContactLabel(contactId);
							SparseArray details = new SparseArray();	
							
							// A row with neither a number nor an e-mail is dropped. A disabled
							// channel is blanked before the selectType check, so selectType 41
							// with channelEnabled[1] false drops every row. Mode 42 keeps a row if
							// it has a number, an e-mail or WhatsApp.
							if(TextUtils.isEmpty(contactNumber) && TextUtils.isEmpty(contactEmail)) {
								continue;
							} else {
								if(!channelEnabled[0]) {
									contactEmail = "";
								}
								
								if(selectType == 40 &&  TextUtils.isEmpty(contactEmail)) 
									continue;   
								
								if(!channelEnabled[1]) {
									contactNumber = "";
								}
								
								if(selectType == 41 && TextUtils.isEmpty(contactNumber)) 
									continue;
								
								Boolean isWhatsapp = false;
								
								if(channelEnabled[2]) {
									isWhatsapp = AccountPrefs.isWhatsappEnabled(ContactsScreen.screenContext, String.valueOf(contactId));
								}
								
								if(selectType == 42 && TextUtils.isEmpty(contactNumber) && TextUtils.isEmpty(contactEmail) && !isWhatsapp) 
									continue;
								
								if(!TextUtils.isEmpty(contactEmail)) {
									details.put(0, contactEmail);
								}
								
								// True marks these rows as account contacts, and only a non-empty
								// e-mail is stored under details key 0.
								accountContacts.add(new ContactItem(contactId, null, name, contactNumber, true, isWhatsapp, details));
							}							
						}		
					} catch (Exception e) {
						this.getClass().getName();
					} finally {
						if(cursor != null) {
							cursor.close();
						}
					}
				} else {
					cursor.close();
				}
			}
		}
		
		return accountContacts;
	}
	
	/**
	 * Rows are sorted by contact count, most contacted first. The limit counts only rows actually
	 * added; rows skipped by a filter do not use it up.
	 */
	final ArrayList queryFrequentContacts(int limit) {
		ArrayList frequentContacts = new ArrayList();
		
		ContentResolver contentResolver = ContactsScreen.screenContext.getContentResolver();
		
		final String[] projection = new String[] {ContactsContract.Data.CONTACT_ID, ContactsContract.Data.DISPLAY_NAME};
		
		final String selection = ContactsContract.Data.MIMETYPE + " = ? AND (" + ContactsContract.Contacts.DISPLAY_NAME_SOURCE + " != ? AND " + ContactsContract.Contacts.DISPLAY_NAME_SOURCE + " != ?) AND " + ContactsContract.Contacts.TIMES_CONTACTED + " > ?";
		
		String[] selectionArgs = new String[] {ContactsContract.CommonDataKinds.GroupMembership.CONTENT_ITEM_TYPE, String.valueOf(ContactsContract.DisplayNameSources.EMAIL), String.valueOf(ContactsContract.DisplayNameSources.UNDEFINED), "0"};
		
		final String sortOrder = ContactsContract.Contacts.TIMES_CONTACTED + " DESC";	
		
		Cursor cursor = contentResolver.query(ContactsContract.Data.CONTENT_URI, projection, selection, selectionArgs, sortOrder);
		
		if(cursor != null) {
			
			if(cursor.getCount() > 0) {
				int i = 0;
				try {
					while(cursor.moveToNext() && i < limit) {
						int contactId = cursor.getInt(cursor.getColumnIndex(ContactsContract.Data.CONTACT_ID));							
						String name = cursor.getString(cursor.getColumnIndex(ContactsContract.Data.DISPLAY_NAME));
						String contactNumber = getContactName(contactId);													
						String contactEmail = getContactLabel(contactId);
						SparseArray details = new SparseArray();	
						
						// Same channel and selectType filtering as queryAccountContacts, written
						// as a positive condition instead of an early continue.
						if(!TextUtils.isEmpty(contactNumber) || !TextUtils.isEmpty(contactEmail)) {
							if(!channelEnabled[0]) {
								contactEmail = "";
							}
							
							if(selectType == 40 &&  TextUtils.isEmpty(contactEmail)) 
								continue;   
							
							if(!channelEnabled[1]) {
								contactNumber = "";
							}
							
							if(selectType == 41 && TextUtils.isEmpty(contactNumber)) 
								continue;
							
							Boolean isWhatsapp = false;
							
							if(channelEnabled[2]) {
								isWhatsapp = AccountPrefs.isWhatsappEnabled(ContactsScreen.screenContext, String.valueOf(contactId));
							}
							
							if(selectType == 42 && TextUtils.isEmpty(contactNumber) && TextUtils.isEmpty(contactEmail) && !isWhatsapp) 
								continue;
							
							if(!TextUtils.isEmpty(contactEmail)) {
								details.put(0, contactEmail);
							}
							
							frequentContacts.add(new ContactItem(contactId, null, name, contactNumber, true, isWhatsapp, details));
							
							i++;	
						}						
					}		
				} catch (Exception e) {
					getClass().getName();
				} finally {
					if(cursor != null) {
						cursor.close();
					}
				}
			} else {
				cursor.close();
			}
		}
		
		return frequentContacts;
	}
	
	/**
	 * Same filters without a name or count condition, sorted by name. Unlike the other two
	 * queries, details key 0 is always set, even to an empty e-mail, and rows are marked as
	 * non-account.
	 */
	final ArrayList queryAllContacts() {
		ArrayList allContacts = new ArrayList();
				
		ContentResolver contentResolver = ContactsScreen.screenContext.getContentResolver();
				
		final String[] projection = new String[] {ContactsContract.Data.CONTACT_ID, ContactsContract.Data.DISPLAY_NAME};
		
		final String selection = ContactsContract.Data.MIMETYPE + " = ? AND (" + ContactsContract.Contacts.DISPLAY_NAME_SOURCE + " != ? AND " + ContactsContract.Contacts.DISPLAY_NAME_SOURCE + " != ?) ";
		
		String[] selectionArgs = new String[] {ContactsContract.CommonDataKinds.GroupMembership.CONTENT_ITEM_TYPE, String.valueOf(ContactsContract.DisplayNameSources.EMAIL), String.valueOf(ContactsContract.DisplayNameSources.UNDEFINED)};	
		
		final String sortOrder = ContactsContract.Data.DISPLAY_NAME + " ASC";
		
		Cursor cursor = contentResolver.query(ContactsContract.Data.CONTENT_URI, projection, selection, selectionArgs, sortOrder);			
		
		if(cursor != null) {
			
			if(cursor.getCount() > 0) {				
				try {
					while(cursor.moveToNext()) {
						int contactId = cursor.getInt(cursor.getColumnIndex(ContactsContract.Data.CONTACT_ID));							
						String name = cursor.getString(cursor.getColumnIndex(ContactsContract.Data.DISPLAY_NAME));
						String contactNumber = getContactName(contactId);													
						String contactEmail = getContactLabel(contactId);
						SparseArray details = new SparseArray();
						
						if(TextUtils.isEmpty(contactNumber) && TextUtils.isEmpty(contactEmail)) {
							continue;
						} else {
							if(!channelEnabled[0]) {
								contactEmail = "";
							}
							
							if(selectType == 40 &&  TextUtils.isEmpty(contactEmail)) 
								continue;   
							
							if(!channelEnabled[1]) {
								contactNumber = "";
							}
							
							if(selectType == 41 && TextUtils.isEmpty(contactNumber)) 
								continue;
							
							Boolean isWhatsapp = false;
							
							if(channelEnabled[2]) {
								isWhatsapp = AccountPrefs.isWhatsappEnabled(ContactsScreen.screenContext, String.valueOf(contactId));
							}
							
							if(selectType == 42 && TextUtils.isEmpty(contactNumber) && TextUtils.isEmpty(contactEmail) && !isWhatsapp) 
								continue;
							
							details.put(0, contactEmail);
							
							allContacts.add(new ContactItem(contactId, null, name, contactNumber, false, isWhatsapp, details));
						}
					}		
				} catch (Exception e) {
					this.getClass().getName();
				} finally {
					if(cursor != null) {
						cursor.close();
					}
				}				
			} else {
				cursor.close();
			}
		}
		
		return allContacts;
	}
	
	/**
	 * Returns null when the id is not in the cache or its entry has no key 2. The cache is
	 * reloaded only while it is null or empty.
	 */
	private static String getContactName(int contactId) {
		
		String contactNumber = null;
		
		if(contactDetails == null || contactDetails.size() <= 0) {
			
			contactDetails = AccountPrefs.getContactDetails(ContactsScreen.screenContext);
			
		}
		
		SparseArray contact = (SparseArray)contactDetails.get(contactId);
		
		if(contact != null) {
			contactNumber = (String)contact.get(2);				
		}
		
		return contactNumber;
	}
	
	/**
	 * Returns null when the id is unknown or all four keys are empty.
	 */
	private static String getContactLabel(int contactId) {
		
		String contactEmail = null;
		
		if(contactNames == null || contactNames.size() <= 0) {
			
			contactNames = AccountPrefs.getContactNames(ContactsScreen.screenContext);
			
		}
		
		SparseArray contact = (SparseArray)contactNames.get(contactId);
		
		if(contact != null) {
			// first non-empty entry among the keys 1, 2, 3 and 7
			contactEmail = (String)contact.get(1);	
			
			if(TextUtils.isEmpty(contactEmail)) {
				contactEmail = (String)contact.get(2);
			}
			
			if(TextUtils.isEmpty(contactEmail)) {
				contactEmail = (String)contact.get(3);
			}
			
			if(TextUtils.isEmpty(contactEmail)) {
				contactEmail = (String)contact.get(7);
			}
		}
		
		return contactEmail;
	}
	
	protected final void showProgress() {
		progressDialog = new ProgressDialog(ContactsScreen.screenContext);
		progressDialog.setMessage(ContactsScreen.screenContext.getString(R.string.retrieving_contacts));
		// Not cancelable, so the dialog stays until hideProgress dismisses it.
		progressDialog.setCancelable(false);
		progressDialog.show();
	}
	
	protected final void hideProgress() {
		// Must follow showProgress, since progressDialog is only assigned there.
		progressDialog.dismiss();
	}
	
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
	  try {
	    switch(requestCode) {
	    
	    	case 3:
	    		// 0 is Activity.RESULT_CANCELED, so both cancel and success reach
	    		// InvitationSender.handleResult.
	    		if (resultCode == 0 || resultCode == RESULT_OK) {
	    			InvitationSender.handleResult(resultCode);
	    		}
	    		break;
	    	case 101:
	    		if(resultCode == RESULT_OK) {
		    		// The add-contact flow returns the selection at once in mode 30; otherwise it
		    		// only sets pendingResult.
		    		if(selectOption == 30) {			    			    
		    			this.returnSelectedContacts();
		    			
		    		} else {
		    			pendingResult = true;
		    		}
	    		}
	    		
	    		break;
	    	case 102:
	    		if(resultCode == RESULT_OK) {
	    			// The break sits inside the if, so a 102 result other than OK falls through to
	    			// the empty default.
	    			setResult(199);
                    this.finish();
                    break;
	    		}
	    	default:
	    }
	    
	    return;
	  } catch(Exception e) {
	    this.getClass().getName();
	    this.getClass().getName();
	    e.getMessage();
	  }
	}
}
