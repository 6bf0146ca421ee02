/*
 * Generic row model holding an icon, title, subtitle, a visibility flag, a time value and a set of
 * integer-keyed labels. The contact accessors further down reuse the same fields under other
 * names.
 */
package com.fenrinia.gpstracking.adapters.items;

import android.graphics.Bitmap;
import android.util.SparseArray;

public final class MapItem {

	private Bitmap icon;
	private String title;
	private String subtitle;
	private boolean visible;
	private boolean flagged;
	private long time;

	public Integer labelKey = null;

	private SparseArray<String> labels = new SparseArray<String>();

	public MapItem() {

	}

	/**
	 * The labels array is kept as passed, not copied, so later changes by the caller show through
	 * getLabel.
	 */
	public MapItem(long time, Bitmap icon, String title, String subtitle, boolean visible, SparseArray<String> labels) {

		this.time = time;
		this.icon = icon;
		this.title = title;
		this.subtitle = subtitle;
		this.visible = visible;
		this.labels = labels;
		this.flagged = false;
	}

	public final long getTime() {

		return time;
	}

	public final String getTitle() {

		return title;
	}

	public final String getSubtitle() {

		return subtitle;
	}

	public final Bitmap getIcon() {

		return icon;
	}

	public final void setIcon(Bitmap icon) {

		this.icon = icon;
	}

	public final boolean isVisible() {

		return visible;
	}

	/**
	 * Returns the label for the public labelKey. It returns null when no key is set or when the
	 * labels hold nothing under that key.
	 */
	public final String getLabel() {

		if (labelKey == null) return null;

		return labels.get(labelKey, null);
	}

	/* A contact row (ContactsScreen, ContactsAdapter): the time is the contact's id, the title its
	 * name, the subtitle its phone number, the icon its photo; visible marks a recommended one. */
	public final long getId() {
		return time;
	}

	public final String getName() {
		return title;
	}

	public final String getPhoneNumber() {
		return subtitle;
	}

	public final Bitmap getPhoto() {
		return icon;
	}

	public final void setPhoto(Bitmap photo) {
		this.icon = photo;
	}

	public final boolean isRecommended() {
		return visible;
	}
}
