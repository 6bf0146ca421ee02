/*
 * Models one menu row: a title, icon, ordering value and id, plus click and check listeners for
 * the row view to attach. selected and checked are mutable state set after construction. A device
 * can be attached to tie the row to that device.
 */
package com.fenrinia.gpstracking.adapters.items;

import android.graphics.drawable.Drawable;
import android.view.View;
import android.widget.CompoundButton;

import com.brarinix.fenrinia.api.agenda.Device;

public final class MenuItem2 {

	private String title;
	private String summary;
	private Drawable icon;
	/**
	 * Either listener may be null; the row only stores them and hands them back.
	 */
	private View.OnClickListener clickListener;
	private CompoundButton.OnCheckedChangeListener checkListener;
	private int order;
	private boolean enabled;
	private int itemId;
	private boolean selected;
	private boolean checked;

	private Device device;

	/**
	 * The check listener arrives as listener. The summary and enabled arguments are stored as
	 * given.
	 */
	public MenuItem2(int itemId, String title, String summary, Drawable icon, int order, View.OnClickListener clickListener, CompoundButton.OnCheckedChangeListener listener, boolean enabled) {

		this.itemId = itemId;
		this.title = title;
		this.summary = summary;
		this.icon = icon;
		this.clickListener = clickListener;
		this.checkListener = listener;
		this.enabled = enabled;
		this.order = order;
	}

	public final String getTitle() {

		return title;
	}

	public final Drawable getIcon() {

		return icon;
	}

	public final View.OnClickListener getClickListener() {

		return clickListener;
	}

	public final CompoundButton.OnCheckedChangeListener getCheckListener() {

		return checkListener;
	}

	public final int getOrder() {

		return order;
	}

	public final int getItemId() {

		return itemId;
	}

	public final boolean isSelected() {
		return selected;
	}

	public final void setSelected(boolean selected) {
		this.selected = selected;
	}

	public final Device getDevice() {

		return device;
	}

	public final void setDevice(Device device) {

		this.device = device;
	}

	public final boolean isChecked() {

		return checked;
	}

	public final void setChecked(boolean checked) {

		this.checked = checked;
	}
}
