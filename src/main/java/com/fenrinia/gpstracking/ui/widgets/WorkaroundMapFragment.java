/*
 * Lays a transparent, full-size layer over the map fragment's own view so that touches on the map
 * can be observed. The layer reports each press and each release to the registered listener. It
 * then passes every event on unchanged, so the map still pans and zooms.
 */
package com.fenrinia.gpstracking.ui.widgets;

import android.content.Context;
import android.os.Bundle;
import androidx.core.content.ContextCompat;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import com.google.android.gms.maps.SupportMapFragment;

public class WorkaroundMapFragment extends SupportMapFragment {

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

		View view = super.onCreateView(inflater, container, savedInstanceState);
		// The layer is added last, so it sits above the map's children and its dispatchTouchEvent
		// runs first for every touch inside the view.
		TouchInterceptLayout interceptLayout = new TouchInterceptLayout(getActivity());
		interceptLayout.setBackgroundColor(ContextCompat.getColor(getActivity(), android.R.color.transparent));
		((ViewGroup) view).addView(interceptLayout, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));

		return view;
	}

	public final class TouchInterceptLayout extends FrameLayout {

		public TouchInterceptLayout(Context context) {
			super(context);
		}

		@Override
		public final boolean dispatchTouchEvent(MotionEvent ev) {
			// getAction is compared without masking. A second finger's press or lift carries
			// pointer bits and matches neither case. Moves and cancels are not reported either.
			switch (ev.getAction()) {

			case MotionEvent.ACTION_DOWN:
				touchListener.onTouch();
				break;

			case MotionEvent.ACTION_UP:
				touchListener.onTouch();
				break;
			}

			// The event is not consumed here, so it still reaches the map below.
			return super.dispatchTouchEvent(ev);
		}

	}

	private TouchListener touchListener;

	public final void setTouchListener(TouchListener touchListener) {
		this.touchListener = touchListener;
	}

	public interface TouchListener {
		public void onTouch();
	}

}
