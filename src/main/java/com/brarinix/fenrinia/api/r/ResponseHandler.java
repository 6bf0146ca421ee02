package com.brarinix.fenrinia.api.r;

import android.content.Context;

import com.brarinix.fenrinia.api.preferences.SettingsStore;
import com.brarinix.fenrinia.api.preferences.SettingsStoreFactory;
import com.brarinix.fenrinia.api.util.Logger;

import org.json.JSONObject;

/**
 * <h2>Handler used to manage the response received from the API.</h2>
 * This class is usually executed when calling the <code>ApiRequest.send()</code>
 */
public abstract class ResponseHandler implements Runnable {
	/**
	 * Variable that holds the context from the handler. 
	 * It's set by calling <i>setContext()</i>.
	 */
	protected Context context;

	/**
	 * String that contains the response body from the server. 
	 * It must be set calling setResponseBody().
	 */
	protected String responseBody;
	/**
	 * Variable that hold the settings store object.
	 */
	protected SettingsStore settings;
	/**
	 * Set once the body has failed to parse as JSON, so that failure is reported only once.
	 */
	private boolean unreadable = false;

	/**
	 * Method that sets the context for this handler.
	 */
	public final void setContext(final Context c) {
		// settings stays null until this is called, and run() needs it to store the token.
		this.context = c;
		this.settings = SettingsStoreFactory.create(context);
	}

	/**
	 * Method that sets the body of the response to the content received from the server.
	 */
	public final void setResponseBody(final String body) {
		this.responseBody = body;
		this.unreadable = false;
	}


	/**
	 * Default callback for failures. Does nothing.
	 */
	public void onFailure() {
	}

	/**
	 * Default callback for success. Does nothing.
	 */
	public void onSuccess() {
	}

	/**
	 * Default callback for connection errors, calls <i>onFailure()</i>.
	 */
	public void onConnectionError() {
		onFailure();
	}

	/**
	 * Method that parses the response body and returns it.
	 */
	private JSONObject parseResponse() {
		// Every call re-parses the body. A null body gives null. A non-JSON body gives an empty
		// object, and calls onFailure on the first call only.
		if (this.responseBody == null) {
			return null;
		}

		JSONObject object = new JSONObject();

		try {
			object = new JSONObject(this.responseBody);
		} catch (Exception e) {
			Logger.error(this.getClass().getName(), "Could not convert the response string to JSON object");
			if (!unreadable) {
				unreadable = true;
				onFailure();
			}
			return object;
		}

		return object;
	}

	/**
	 * Method that returns the JSON that contains the data received from the server response.
	 */
	protected final JSONObject getData() {

		try {  
			JSONObject object = parseResponse();

			// Returns null when there is no data field. If data is not an object, it also calls
			// onFailure.
			if (!object.has("data")) {
				return null;
			}

			return object.getJSONObject("data");
		} catch (Exception e) {
			Logger.error(this.getClass().getName(), "Error reading data field: " + e.getMessage());
			onFailure();
		} catch (StackOverflowError e) {
			Logger.error(this.getClass().getName(), "StackOverflowError reading data field: " + e.getMessage());
			onFailure();
		}

		return null;
	}

	/**
	 * Method that returns the status code reported by the server in response body.
	 */
	public final int getStatusCode() {

		// -1 means no status code: the status or code field is missing, or the body could not be
		// read.
		int ret = -1;

		try {

			JSONObject object = parseResponse();

			if (!object.has("status")) {
				return ret;
			}

			if (!object.getJSONObject("status").has("code")) {
				return ret;
			}

			ret = object.getJSONObject("status").getInt("code");

		} catch (Exception e) {
			Logger.error(this.getClass().getName(), "getStatusCode() ERROR: " + e.getMessage());
		}

		return ret;
	}

	/**
	 * Method that returns the status message reported by the server in response body.
	 */
	private String getStatusMessage() {

		String ret = null;

		try {

			JSONObject object = parseResponse();

			if (!object.has("status")) {
				return null;
			}

			if (!object.getJSONObject("status").has("message")) {
				return null;
			}

			ret = object.getJSONObject("status").getString("message");

		} catch (Exception e) {
			Logger.error(this.getClass().getName(), "getStatusMessage() ERROR: " + e.getMessage());
		}

		return ret;
	}


	/**
	 * Method that will be called when the server response is received. 
	 */
	@Override
	public void run() {
		try {
			JSONObject object = parseResponse();

			// Token handling is independent of the status, so a token is stored even from a failed
			// response.
			if (object.has("token")) {
				if (object.getJSONObject("token").has("key") && object.getJSONObject("token").has("timestamp")) {
					String token = object.getJSONObject("token").getString("key");
					int timestamp = object.getJSONObject("token").getInt("timestamp");

					String oldTimestampString = settings.getValue("httpTokenTime");

					// With no stored time, 0 is used, so the first token with a non-negative
					// timestamp is saved.
					int oldTimestamp = 0;
					if (oldTimestampString != null) {
						oldTimestamp = Integer.valueOf(oldTimestampString);
					}

					// We update the token if its timestamp is newer than the current one.
					if (timestamp >= oldTimestamp) {
						// An equal timestamp also replaces the token. For example, stored 1000 and
						// received 1000 saves the received key.
						Logger.debug(this.getClass().getName(), "Saving new token");
						settings.setValue("httpToken", token);
						settings.setValue("httpTokenTime", String.valueOf(timestamp));
					}
				} else {
					Logger.error(this.getClass().getName(), "Invalid token format");
				}
			}
		} catch (Exception e) {
			// A bad token block is only logged, and the status handling below still runs.
			Logger.error(this.getClass().getName(), "Error trying to get token ERROR:" + e.getMessage());
		}

		// Success needs a status code of exactly 200. Any other code, including a missing one
		// (-1), is a failure. A body that did not parse had its onFailure from parseResponse.
		boolean success = false;
		JSONObject obj = parseResponse();
		if (obj != null && obj.has("status")) {
			int code = getStatusCode();
			if(code != -1 &&  code == 200){
				success = true;
			}
		}

		if (success) {
			onSuccess();
		} else if (!unreadable) {
			// 401 and 421 only change the log line, since both branches call onFailure.
			if ((getStatusCode() == 401 || getStatusCode() == 421)) {
				Logger.error(this.getClass().getName(), "Authentication error");
				onFailure();
			} else {
				onFailure();
				Logger.error(this.getClass().getName(), "Command error: " + getStatusMessage());
			}
		}
	}
}
