/*
 * Base DialogFragment that holds a layout id and a theme id (both zero at first), a campaign
 * configuration, a context, an activity and an inflater for subclasses.
 */
package com.fenrinia.gpstracking.ads.ui;

import android.app.DialogFragment;
import android.content.Context;
import android.view.LayoutInflater;

import com.brarinix.fenrinia.api.agenda.CampaignControl;
import com.fenrinia.gpstracking.app.ZmActivity;

public class AdDialogFragment extends DialogFragment {
	protected int layoutResId = 0;
	protected int themeResId = 0;
	protected CampaignControl config;
	protected Context context;
	protected ZmActivity activity;
	
	protected LayoutInflater inflater;
}
