/*
 * Shows note records from a cursor as RecyclerView rows, in one of two row layouts chosen once
 * when the adapter is built. Each bind turns the cursor row into a NoteRecord through the note
 * store and fills in the description. It then looks up devices in the device store to show their
 * avatars, and draws a letter avatar when a device has no rounded one. Tapping a row opens
 * NoteDetailsActivity with the note key. This device's own id is read from settings once at
 * construction, and that device is left out of the shared-device strip.
 */
package com.fenrinia.gpstracking.adapters;

import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.RecyclerView;

import com.brarinix.fenrinia.api.agenda.Device;
import com.brarinix.fenrinia.api.agenda.NoteRecord;
import com.brarinix.fenrinia.api.locator.DeviceManager;
import com.brarinix.fenrinia.api.locator.Store;
import com.brarinix.fenrinia.api.notes.RecordStore;
import com.brarinix.fenrinia.api.notes.RecordStoreFactory;
import com.brarinix.fenrinia.api.preferences.SettingsStoreFactory;
import com.fenrinia.gpstracking.R;
import com.fenrinia.gpstracking.general.AppUtils;
import com.fenrinia.gpstracking.ui.NoteDetailsActivity;

public final class NoteAdapter extends CursorRecyclerAdapter<RecyclerView.ViewHolder> {


	private RecordStore noteStore;
	private Store deviceStore;
	/**
	 * Id of this device, read once from the "deviceId" setting; bindView skips any device with
	 * this id when it draws shared-device avatars.
	 */
	private String deviceId;
	Context context;
	/**
	 * Row style for every item: 0 selects the shared-note layout and any other value the
	 * family-note layout; the constructor argument replaces the default of 1.
	 */
	private int viewType = 1;

	public NoteAdapter(final Context context, int i) {
		super(context);
		this.context = context;
		noteStore = RecordStoreFactory.create(context);
		deviceStore = DeviceManager.getStore(context);
		this.viewType = i;
		this.deviceId = SettingsStoreFactory.create(context).getValue("deviceId");

	}

	@Override
	public final RecyclerView.ViewHolder onCreateViewHolder(ViewGroup viewGroup, int i) {
		View view;
		RecyclerView.ViewHolder viewHolder = null;
		// Any value other than 0 reaches either case 1 or default, and both build the same
		// family-note holder.
		switch (i) {
		case 0:
			view = LayoutInflater.from(viewGroup.getContext()).inflate(R.layout.my_note_line, viewGroup, false);
			viewHolder = new SharedNoteViewHolder(view);
			return viewHolder;
		case 1:
			view = LayoutInflater.from(viewGroup.getContext()).inflate(R.layout.family_note_line, viewGroup, false);
			viewHolder = new NoteViewHolder(view);
			return viewHolder;
		default:
			view = LayoutInflater.from(viewGroup.getContext()).inflate(R.layout.family_note_line, viewGroup, false);
			viewHolder = new NoteViewHolder(view);
			return viewHolder;
		}

	}

	@Override
	public final int getItemViewType(int position) {
		// Every row uses the view type given at construction:
		// 0: my notes
		// 1: family notes
		return viewType;
	}



	/**
	 * Draws a square bitmap of circleSize pixels holding a filled primary-colour circle, with the
	 * first character of name cut out of it; a null or empty name gives a plain circle. The
	 * circle's centre and radius are both circleSize / 2.
	 */
	private Bitmap createLetterAvatar(String name, int circleSize, int textSize) {
		String text = "";

		if(name != null && name.length() > 0) {
			text = name.substring(0, 1);
		}

		Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
		Bitmap bitmap = Bitmap.createBitmap(circleSize, circleSize, Bitmap.Config.ARGB_8888);
		Canvas canvas = new Canvas(bitmap);
		paint.setColor(ContextCompat.getColor(context, R.color.base_color_primary));
		paint.setStyle(Paint.Style.FILL_AND_STROKE);
		canvas.drawCircle(circleSize / 2, circleSize / 2, circleSize / 2, paint);
		paint.setColor(ContextCompat.getColor(context, R.color.white));

		// text properties 
		paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC));
		paint.setTextSize(textSize);
		paint.setTextScaleX(1.f);
		paint.setTextAlign(Paint.Align.CENTER);
		// With SRC transfer mode the text pixels replace the circle's pixels instead of blending
		// with them, so alpha 0 turns the letter into a transparent hole; in the default mode,
		// alpha-0 text would leave the circle unchanged.
		paint.setAlpha(0);

		// Coordinates are cut to integers; for a 48 px avatar the text is centred at x 24 with its
		// baseline at y 33 (48 × 0.7 = 33.6).
		canvas.drawText(text, (int) (circleSize * 0.5), (int) ((circleSize) * 0.7), paint);
		return bitmap;
	}

	@Override
	public final void bindView(RecyclerView.ViewHolder v, Cursor cursor) {

		Bitmap photo = null;



		// The holder class, fixed by viewType in onCreateViewHolder, decides which layout is
		// filled.
		if (v instanceof SharedNoteViewHolder) {
			final SharedNoteViewHolder holder = (SharedNoteViewHolder) v;
			final NoteRecord noteRecord = noteStore.fromCursor(cursor);
			holder.descriptionText.setText(noteRecord.getProperty("description"));

			if(TextUtils.isEmpty(noteRecord.getProperty("description"))){
				holder.descriptionText.setVisibility(RelativeLayout.GONE);
			}else{
				holder.descriptionText.setVisibility(RelativeLayout.VISIBLE);
			}

			// A recycled holder still carries avatars from the note it showed before, so the strip
			// is emptied before this note's devices are added.
			holder.sharedDevicesLayout.removeAllViews();
			LinearLayout.LayoutParams layoutParams;

			Bitmap bitmap = null;
			int margin = AppUtils.dpToPx(8, context);

			for(String key : noteRecord.getDevices()) {
				Device device = deviceStore.getByKey(key);
				// Devices with an empty id, or with this device's own id, are skipped, so the
				// strip shows only the other devices the note is shared with.
				if(!TextUtils.isEmpty(device.getDeviceId()) && !device.getDeviceId().equals(deviceId)) {

					bitmap = device.getRoundedAvatar(context);

					if(bitmap == null) {
						String name = device.getName();
						bitmap = createLetterAvatar(name, AppUtils.dpToPx(24, context), AppUtils.dpToPx(12, context));
					}

					ImageView imageView = new ImageView(context);
					// Each avatar is 24 dp square with an 8 dp left margin, which matches the size
					// passed to createLetterAvatar above.
					layoutParams = new LinearLayout.LayoutParams(AppUtils.dpToPx(24, context), AppUtils.dpToPx(24, context));
					layoutParams.setMargins(margin, 0, 0, 0);
					imageView.setScaleType(ImageView.ScaleType.FIT_XY);
					imageView.setLayoutParams(layoutParams);
					imageView.setImageBitmap(bitmap);
					holder.sharedDevicesLayout.addView(imageView);
				}
			}


			// The listener captures this bind's noteRecord, so each rebind replaces it and a tap
			// opens the note the row currently shows.
			holder.layout.setOnClickListener(new View.OnClickListener() {
				@Override
				public final void onClick(View view) {
					Intent newIntent = new Intent(context, NoteDetailsActivity.class);
					newIntent.putExtra("noteKey", noteRecord.getNoteKey());
					context.startActivity(newIntent);
				}
			});


		} else if (v instanceof NoteViewHolder) {
			final NoteViewHolder holder = (NoteViewHolder) v;
			final NoteRecord noteRecord = noteStore.fromCursor(cursor);
			holder.descriptionText.setText(noteRecord.getProperty("description"));

			if(TextUtils.isEmpty(noteRecord.getProperty("description"))){
				holder.descriptionText.setVisibility(RelativeLayout.GONE);
			}else{
				holder.descriptionText.setVisibility(RelativeLayout.VISIBLE);
			}



			holder.layout.setOnClickListener(new View.OnClickListener() {
				@Override
				public final void onClick(View view) {
					Intent newIntent = new Intent(context, NoteDetailsActivity.class);
					newIntent.putExtra("noteKey", noteRecord.getNoteKey());
					context.startActivity(newIntent);
				}
			});

			holder.iconType.setColorFilter(ContextCompat.getColor(context, R.color.base_color_primary));

			Device device = null;
			// The creator id is turned into a string key to find the creator's device; its rounded
			// avatar, or else a 48 dp letter avatar with 28 dp text, fills the photo.
			device = deviceStore.getByKey(String.valueOf(noteRecord.getIdCreator()));
			photo = device.getRoundedAvatar(context);

			if(null == photo) {
				photo = createLetterAvatar(device.getName(), AppUtils.dpToPx(48, context), AppUtils.dpToPx(28, context));
			}
			holder.devicePhoto.setImageBitmap(photo);
		} 



	}

	/**
	 * Holds the views of a family-note row, looked up once per inflated row.
	 */
	public static final class NoteViewHolder extends RecyclerView.ViewHolder {
		public ImageView devicePhoto;
		public TextView descriptionText;
		public RelativeLayout layout;
		public ImageView iconType;

		public NoteViewHolder(View view) {
			super(view);
			this.layout = (RelativeLayout) view.findViewById(R.id.rlNote);
			this.descriptionText = (TextView) view.findViewById(R.id.tvNoteDescription);
			this.devicePhoto = (ImageView) view.findViewById(R.id.ivDevicePhoto);
			this.iconType = (ImageView) view.findViewById(R.id.ivIconType);
		}
	}

	/**
	 * Holds the views of a shared-note row; sharedDevicesLayout is the strip that bindView refills
	 * with device avatars.
	 */
	public static final class SharedNoteViewHolder extends RecyclerView.ViewHolder {
		public RelativeLayout layout;
		public TextView descriptionText;
		public LinearLayout sharedDevicesLayout;

		public SharedNoteViewHolder(View view) {
			super(view);
			this.layout = (RelativeLayout) view.findViewById(R.id.rlNote);
			this.descriptionText = (TextView) view.findViewById(R.id.tvNoteDescription);
			this.sharedDevicesLayout = (LinearLayout) view.findViewById(R.id.llSharedDevices);
		}
	}
}
