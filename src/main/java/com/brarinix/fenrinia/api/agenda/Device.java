/*
 * Reads and writes a device's attributes inside the JSON data it inherits from SyncedEntity.
 * Top-level keys hold the name, avatar id, phone, version string and modification time. A nested
 * "cfg" object holds configuration properties such as deviceUserType, deviceEmail and
 * phoneLineNumber. getData returns the stored object itself, so most setters change it in place,
 * and updateCfgModTime stamps "mTime" after name, avatar or user-type changes. Avatar bitmaps are
 * loaded lazily by file name and cached in fields. The many alias methods at the end only forward
 * to the members above.
 */
package com.brarinix.fenrinia.api.agenda;

import android.content.Context;
import android.graphics.Bitmap;
import android.text.TextUtils;

import java.io.IOException;
import java.util.Calendar;

import org.json.JSONException;
import org.json.JSONObject;

import com.brarinix.fenrinia.api.util.ApiUtils;
import com.brarinix.fenrinia.api.util.Logger;

public final class Device extends SyncedEntity
{
	/**
	 * Cached after the first successful load; setAvatarId does not reset it, so later calls keep
	 * returning the bitmap already held.
	 */
	private Bitmap avatar = null;
	private Bitmap roundedAvatar = null;
	
	public final Bitmap getAvatar(Context context) {
		if(avatar != null)
			return avatar;
		
		String fileName = getAvatarId();
		if(fileName == null) 
			return null;

		try {
			// If the load returns null or throws IOException, the method returns null and the
			// cache stays empty, so the next call tries again.
			avatar = ApiUtils.loadScaledBitmap(context, fileName);
			if(avatar != null)
				return avatar;
		} catch (IOException e) {
			Logger.error(getClass().getName(), "getAvatar(" + fileName + ") Bitmap NOT found");
		}

		return null;
	}
	
	public final Bitmap getRoundedAvatar(Context context) {
		if(roundedAvatar != null)
			return roundedAvatar;
		
		String fileName = getAvatarId();
		if(fileName == null) 
			return null;

		try {
			// The rounded file name is the avatar id with "_rounded" appended, for example "abc"
			// becomes "abc_rounded". It has its own cache field.
			roundedAvatar = ApiUtils.loadScaledBitmap(context, fileName + "_rounded");
			if(roundedAvatar != null)
				return roundedAvatar;
		} catch (IOException e) {
			Logger.error(getClass().getName(), "getAvatar(" + fileName + ") Bitmap Rounded NOT found");
		}

		return null;
	}
	
	public final void setAvatarId(String avatarId) {
		JSONObject data = getData();
		// With no data object, the id is dropped and the modification time is not touched.
		if(data == null) return;
		
		try {
			data.put("avatarId", avatarId);
			
		} catch (Exception e) {
			Logger.error(getClass().getName(), "setAvatarId() ERROR: " + e.getMessage());
		}
		updateCfgModTime();
	}
	
	private String getAvatarId() {
		JSONObject data = getData();
		if(data == null) return null;
		
		String avatarId = null;
		try {
			// An absent key leaves avatarId null, so both avatar getters return null.
			if(data.has("avatarId")) {
				avatarId = data.getString("avatarId");
			}
		} catch (Exception e) {
			Logger.error(getClass().getName(), "getAvatarId() ERROR: " + e.getMessage());
		}

		return avatarId;
	}
	


	/**
	 * Falls back to the "phoneLineNumber" cfg property when "cfgPhone" is empty.
	 */
	public final String getPhoneNumber() {
		JSONObject data = getData();
		if(data == null) return "";

		String phoneNumber = "";

		try {
			if(data.has("cfgPhone")) {
				phoneNumber = data.getString("cfgPhone");
			}

		} catch (Exception e) {
			Logger.error(getClass().getName(), "getPhoneNumber() ERROR: " + e.getMessage());
		}

		// isEmpty covers both null and "". The fallback can return null when cfg or
		// phoneLineNumber is missing, so "" comes back only when the data itself is null.
		if(TextUtils.isEmpty(phoneNumber)) {
			phoneNumber = getCfgProperty("phoneLineNumber");
		}
		
		return phoneNumber;
	}

	public final void setCfgProperty(String key, String value) {
		storeCfgProperty(key, value);
	}
	
	public final void storeCfgProperty(String propertyName, String propertyValue) {
		JSONObject props = getData();
		// A new object is attached by the setData call below; an existing one is changed in place.
		if(props == null) 
			props = new JSONObject();

		try {
			// Reusing the stored "cfg" object keeps its other keys; a new one is made only when
			// "cfg" is absent.
			JSONObject cfgProps = new JSONObject();
			if(props.has("cfg")) {
				cfgProps = props.getJSONObject("cfg");
			}

			cfgProps.put(propertyName, propertyValue);
			// Putting "cfg" back attaches a freshly made cfg object; for an existing one it only
			// re-puts the same reference.
			props.put("cfg", cfgProps);
			this.setData(props);
		} catch (Exception e) {
			Logger.error(getClass().getName(), "setCfgPropertie() ERROR: " + e.getMessage());
		}
	}
	
	public final String getCfgProperty(String propertyName) {
		// Each missing layer, whether data, "cfg" or the property itself, is logged and yields
		// null.
		JSONObject props = getData();
		if(props == null) {
			Logger.error(getClass().getName(), "getCfgPropertie() ERROR: getProperties() = null!");
			return null;
		}
		
		String property = null;
		try {
			if(props.has("cfg")) {
				JSONObject cfgProps = props.getJSONObject("cfg");
				if(cfgProps.has(propertyName)) {
					property = cfgProps.getString(propertyName);
				} else {
					Logger.error(getClass().getName(), "getCfgPropertie() ERROR: " + propertyName + " not found on cfg");
				}
			} else {
				Logger.error(getClass().getName(), "getCfgPropertie() ERROR: cfg not found...");
			}
		} catch (Exception e) {
			Logger.error(getClass().getName(), "getCfgPropertie() ERROR: " + e.getMessage());
		}
		
		return property;
	}
	
	public final void setName(String name) {
		JSONObject data = getData();
		if(data == null) 
			data = new JSONObject();
		
		try {
			data.put("deviceName", name);
		} catch (Exception e) {
			Logger.error(getClass().getName(), "setName() ERROR: " + e.getMessage());
		}	
		// Needed when data was created above; otherwise it re-sets the same object.
		super.setData(data);	
		updateCfgModTime();
	}

	public final void setUserType(String s)
	{
		this.storeCfgProperty("deviceUserType", s);
		// storeCfgProperty does not stamp mTime itself, so the user-type change stamps it here.
		this.updateCfgModTime();
		
	}
	
	public final boolean isAdminOrParent()
	{
		String userType = this.getCfgProperty("deviceUserType");
		
		if(userType==null)
		{
			return false;
		}
		else
		{
			// The match is exact and case-sensitive, so "Admin" or "PARENT" counts as a child.
			if(userType.equals("admin") || userType.equals("parent"))
				return true;
			else 
				return false;
		}
	}
	
	
	
	public final String getName() {
		JSONObject data = getData();
		if(data == null) return "";
		
		String name = "";
		
		try {
			if(data.has("deviceName")) {
				name = data.getString("deviceName");
			}	
		} catch (Exception e) {
			Logger.error(getClass().getName(), "getName() ERROR: " + e.getMessage());
		}
		
		return name;
	}
	
	public final Boolean isChild() {
		// Every user type other than admin or parent counts as a child, including an unset one.
		return !isAdminOrParent();
	}

	/** The device's key in the store is its deviceId, and its value its data. */
	public final String getKey() {
		// The key is the deviceId and the value is the whole data object, not a single property.
		return getDeviceId();
	}

	public final void setKey(String key) {
		setDeviceId(key);
	}

	public final JSONObject getValue() {
		return getData();
	}

	public final String getCelulocVersion() {
		JSONObject data = getData();
		if(data == null) return "";
		
		String celulocVersion = "";
		
		try {
			if(data.has("celulocVersion")) {
				celulocVersion = data.getString("celulocVersion");
			}	
		} catch (Exception e) {
			Logger.error(getClass().getName(), "getName() ERROR: " + e.getMessage());
		}
		
		return celulocVersion;
	}
	
	private void updateCfgModTime() {
		JSONObject props = getData();
		if(props == null) props = new JSONObject();
		
		try {
			Calendar now = Calendar.getInstance();
			int time = ApiUtils.toUnixSeconds(now);
			// Stamps the current time as Unix seconds under "mTime" in the device data.
			props.put("mTime", time);
		} catch (Exception e) {
			Logger.error(getClass().getName(), "updateCfgMTime() ERROR: " + e.getMessage());
		}
	}

	public final boolean isAndroid()
	{
		JSONObject data = getData();
		if(data == null) return false;
		String celulocVersion = "";
		try {
			// getString throws JSONException when the key is absent; the catch leaves "", so the
			// result is false.
			celulocVersion = data.getString("celulocVersion");
		} catch (JSONException e) {
			e.printStackTrace();
		}
		// The substring match ignores case, so "Android 5" and "ANDROID" both return true.
		if(celulocVersion.toLowerCase().contains("android")){
			return true;
		}
		return false;
	}
	
	/** A device whose status is "a" (activated); a waiting device has "w". */
	public final boolean isActivated() {
		// Putting the literal first makes a null status return false instead of throwing.
		return "a".equals(getStatus());
	}

	/** The family follows the activated devices. */
	public final boolean isTracked() {
		return isActivated();
	}

	// The names other callers use for the members above.
	public final String getDisplayName() {
		return getName();
	}

	public final Bitmap getPhoto(Context context) {
		return getAvatar(context);
	}

	/**
	 * getProperty, getValue and getSetting are three names for the same cfg lookup.
	 */
	public final String getProperty(String propertyName) {
		return getCfgProperty(propertyName);
	}

	public final String getValue(String propertyName) {
		return getCfgProperty(propertyName);
	}

	public final String getSetting(String propertyName) {
		return getCfgProperty(propertyName);
	}

	public final boolean isAdmin() {
		return isAdminOrParent();
	}

	public final String getUserType() {
		return getCfgProperty("deviceUserType");
	}

	/** The device's status: "a" activated, "w" waiting. */
	public final String getType() {
		// Returns the activation status, not the user type; getUserType gives the role.
		return getStatus();
	}

	public final String getUserKey() {
		return getDeviceId();
	}

	public final String getEmail() {
		return getCfgProperty("deviceEmail");
	}

	public final String getLabel(Context context) {
		// The context is not used; the label is the device name.
		return getName();
	}
}
