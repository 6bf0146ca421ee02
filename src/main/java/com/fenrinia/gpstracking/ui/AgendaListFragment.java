package com.fenrinia.gpstracking.ui;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.res.TypedArray;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.Bundle;
import com.google.android.material.floatingactionbutton.FloatingActionButton;
import android.text.SpannableString;
import android.text.style.StyleSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.AbsListView;
import android.widget.HorizontalScrollView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.brarinix.fenrinia.api.messages.MessageRepository;
import com.brarinix.fenrinia.api.messages.MessageRepositoryFactory;
import com.brarinix.fenrinia.api.agenda.GroupFilter;
import com.brarinix.fenrinia.api.util.ApiUtils;
import com.fenrinia.gpstracking.R;
import com.fenrinia.gpstracking.adapters.AgendaAdapter;
import com.fenrinia.gpstracking.app.ScreenNames;
import com.fenrinia.gpstracking.app.ZmFragment;
import com.fenrinia.gpstracking.general.AppUtils;
import com.fenrinia.gpstracking.general.ZmApplication;
import com.fenrinia.gpstracking.ui.analytics.AnalyticsTracker;
import com.fenrinia.gpstracking.ui.analytics.EventReporter;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Iterator;
import java.util.Map;
import java.util.TreeMap;

/**
 * Each list row is one day, and adapter.centerPosition is today's row. The header shows the month
 * of the top row, and a strip shows up to five upcoming events.
 */
public class AgendaListFragment extends ZmFragment {
	private LinearLayout loadingView;
	private ListView listView;
	private AgendaAdapter adapter;
	private Context context;
	private ZmApplication app;
	private TextView todayButton;
	private TextView monthYearText;
	private FloatingActionButton addButton;
	private LinearLayout nextEventsLayout;
	private TextView comingEventsText;
	private HorizontalScrollView comingEventsScroll;
	private AgendaListFragment self;
	private Listener listener;
	
	public interface Listener{
		
	}

	@Override
	public String getScreenName() {
		return ScreenNames.screenNames.get(AgendaListFragment.class.getName());
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		self = this;
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater,
							 ViewGroup container,
							 Bundle savedInstanceState) {
		View rootView = inflater.inflate(R.layout.fragment_agenda_list, container, false);

		context = getActivity();
		app = (ZmApplication) getActivity().getApplication();
		
		EventReporter.sendEvent(context, "agenda", "calendar", "tap", "view");
		this.loadingView = (LinearLayout) rootView.findViewById(R.id.llLoadAgenda);
		this.listView = (ListView)rootView.findViewById(R.id.lvAgenda);
		this.todayButton = (TextView)rootView.findViewById(R.id.btnToday);
		this.monthYearText = (TextView)rootView.findViewById(R.id.tvMonthYear);
		this.addButton = (FloatingActionButton) rootView.findViewById(R.id.fabAddAgenda);

		this.nextEventsLayout = (LinearLayout)rootView.findViewById(R.id.llNextEvents);
		this.comingEventsText = (TextView)rootView.findViewById(R.id.tvCommingEvents);
		this.comingEventsScroll = (HorizontalScrollView)rootView.findViewById(R.id.svComingEvents);
		
		addButton.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// Only the full version may add appointments; other versions get a toast instead.
				if (ZmApplication.isFullVersion(ZmApplication.appInstance)) {
					Intent intent = new Intent(context, NewAppointmentActivity.class);
					EventReporter.sendEvent(context, "agenda", "calendar", "tap", "add");
					AnalyticsTracker.logEvent("clk", "agenda_agendaNewAppointment_");
					startActivityForResult(intent, 0);
				} 
				else {
					Toast.makeText(context, context.getString(R.string.agenda_diff_version_warning), Toast.LENGTH_SHORT).show();
				}
			}
		});
		todayButton.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				// Jump to today's row, then stop any running scroll so it cannot move the list
				// away from the selection.
				listView.setSelectionFromTop(adapter.centerPosition, 0);
				listView.smoothScrollBy(0, 0);
				// Posted so the nudge runs after the selection has been applied.
				listView.post(new Runnable() {
					@Override
					public void run() {
						listView.smoothScrollBy(AppUtils.dpToPx(10, context), 0);
					}
				});
			}
		});
		// selectableItemBackgroundBorderless exists only from API 21. The TypedArray is recycled
		// once the drawable has been read.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
			int[] attrs = new int[] { android.R.attr.selectableItemBackgroundBorderless};
			TypedArray ta = context.obtainStyledAttributes(attrs);
			Drawable drawableFromTheme = ta.getDrawable(0);
			ta.recycle();
			todayButton.setBackground(drawableFromTheme);
		}
		listView.setOnScrollListener(new AbsListView.OnScrollListener() {
			@Override
			public void onScrollStateChanged(AbsListView view, int scrollState) {}

			@Override
			public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
				if (adapter != null) {

					Calendar cal = Calendar.getInstance();
					// Offset in days from today's row, e.g. todayPosition 30 and first visible row
					// 45 gives 15 days ahead.
					cal.add(Calendar.DAY_OF_MONTH, firstVisibleItem - adapter.centerPosition);

					SimpleDateFormat sdf = new SimpleDateFormat("MMMM yyyy");
					String date = sdf.format(cal.getTime());
					SpannableString ss1=  new SpannableString(sdf.format(cal.getTime()));
					ss1.setSpan(new StyleSpan(android.graphics.Typeface.BOLD), 0, date.length(), 0); // set bold
					monthYearText.setText(ss1);
				}
			}
		});
		return rootView;
	}
	
	@Override
	public void onStart() {
		super.onStart();
		AnalyticsTracker.startSession(getActivity());
	}
	
	@Override
	public void onStop() {
		// Stopped before super, the reverse of the order used in onStart.
		AnalyticsTracker.endSession();
		super.onStop();
	}

	@Override
	public void onAttach(Context activity) {
		super.onAttach(activity);
	}

	@Override
	public void onDetach() {
		super.onDetach();
		listener = null;
	}
	
	@Override
	public void onResume() {
		super.onResume();

		EventReporter.sendEvent(context, "agenda", "calendar", "view", "open");
		AnalyticsTracker.logEvent("open", "agenda_actSelf");
		// Both updates run now on the calling thread and again posted to the list's queue, with the
		// two steps in opposite order.
		listView.post(new Runnable() {
			@Override
			public void run() {
				updateAdapter();
				updateNextEvents();
			}
		});
		updateNextEvents();
		updateAdapter();
		ZmApplication.agendaLoaded = true;
		ZmApplication.refreshData();
		// A hidden tab skips the refresh; the casts assume the host activity is Main.
		if (isVisible()) {
			app.setDaysToLoad(20);
			((Main) context).getTabs().getCurrent().refresh();
			((Main) context).refreshViews();
		}
	}
	
	private void updateAdapter() {
		// The adapter is built once, and only that first build jumps to today; later calls just
		// notify.
		if (adapter == null){
			adapter = new AgendaAdapter(context);
			adapter.setEmptyDayClickListener(pulseClickListener);
			adapter.setNoAppointmentsClickListener(addClickListener);
			listView.setAdapter(adapter);
			listView.setSelectionFromTop(adapter.centerPosition , 0);
		}
		else
			adapter.notifyDataSetChanged();
	}
	
	private void updateNextEvents() {
		final MessageRepository store = MessageRepositoryFactory.create(context);
		nextEventsLayout.removeAllViews();
		// The TreeMap sorts by day key in ascending order, so the earliest days come first; each
		// day key holds at most one event.
		Map<Integer, GroupFilter> events = new TreeMap<Integer, GroupFilter>(store.getMessageMap());
		if (events.size() > 0) {
			comingEventsScroll.setVisibility(View.VISIBLE);
			comingEventsText.setVisibility(View.VISIBLE);
			LayoutInflater inflater = ((Activity) context).getLayoutInflater();
			Iterator<Map.Entry<Integer, GroupFilter>> entries = events.entrySet().iterator();
			int indx = 0;
			// At most five reminders are shown.
			while (entries.hasNext() && indx < 5) {
				indx++;
		        Map.Entry<Integer, GroupFilter> entry = entries.next();
		        final Integer key = entry.getKey();
		        final GroupFilter event = entry.getValue();
		        
		        Calendar c = Calendar.getInstance();
		        c.setTimeInMillis( ApiUtils.secondsToMillis(key));
		        
		        LinearLayout reminder = (LinearLayout) inflater.inflate(R.layout.agenda_next_reminder, null);
		        
		        TextView nameText = (TextView)reminder.findViewById(R.id.tvAgendaName);
		        TextView dateText = (TextView)reminder.findViewById(R.id.tvAgendaDay);
		        TextView monthText = (TextView)reminder.findViewById(R.id.tvAgendaComingMonth);
		        SimpleDateFormat format = new SimpleDateFormat("MMM");
		        monthText.setText(format.format(c.getTime()));
		        dateText.setText(""+c.get(Calendar.DAY_OF_MONTH));
		        
		        String itemDate = AppUtils.formatFutureInterval(ApiUtils.millisToSeconds(c.getTimeInMillis()), context);
		        dateText = (TextView)reminder.findViewById(R.id.tvAgendaDate);
				
		        nameText.setText(event.getName());
		        dateText.setText(AppUtils.formatFutureInterval(ApiUtils.millisToSeconds(c.getTimeInMillis()), context));
		        
		        nextEventsLayout.addView(reminder);
				// Layout params exist only after addView, because the view was inflated with a
				// null root.
				LinearLayout.LayoutParams lp = (LinearLayout.LayoutParams)reminder.getLayoutParams();
				lp.leftMargin = AppUtils.dpToPx(10, context);
				reminder.setLayoutParams(lp);
				reminder.setOnClickListener(new OnClickListener() {
					@Override
					public void onClick(View v) {
						// Editable events open the editor and the rest open a read-only view; both
						// pass the event key.
						if (store.isAllowed(event)) {
							AnalyticsTracker.logEvent("clk", "agenda_agendaEditAppointment_");
							Intent intent = new Intent(context, NewAppointmentActivity.class);
							intent.putExtra("eventKey", event.getKey());
							context.startActivity(intent);
						}
						else {
							AnalyticsTracker.logEvent("clk", "agenda_agendaViewEvent_");
							Intent intent = new Intent(context, ViewEventActivity.class);
							intent.putExtra("eventKey", event.getKey());
							context.startActivity(intent);
						}
					}
				});
		    }
		}
		else {
			comingEventsScroll.setVisibility(View.GONE);
			comingEventsText.setVisibility(View.GONE);
		}

	}
	
	@Override
	public void onHiddenChanged(boolean hidden) {
		super.onHiddenChanged(hidden);
		// Showing the tab again repeats the refresh that onResume does when visible.
		if (!hidden) {
			AnalyticsTracker.logEvent("open", "agenda_actSelf");
			app.setDaysToLoad(20);
			((Main) context).getTabs().getCurrent().refresh();
			((Main) context).refreshViews();
		}
	}
	
	private View.OnClickListener pulseClickListener = new OnClickListener() {
		@Override
		public void onClick(final View newsView) {
			final Animation pulse = AnimationUtils.loadAnimation(context, R.anim.pulse);
			addButton.startAnimation(pulse);
		}
	};
	
	private View.OnClickListener addClickListener = new OnClickListener() {

		@Override
		public void onClick(View v) {
			Intent intent = new Intent(context, NewAppointmentActivity.class);
			EventReporter.sendEvent(context, "agenda", "calendar", "tap", "add");
			AnalyticsTracker.logEvent("clk", "agenda_agendaNewAppointment_");
			startActivityForResult(intent, 0);
		}
		
	};
	
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Request 0 comes from the new-appointment screen, started by either add button.
		if (requestCode == 0) {
			if (data != null) {
				Long agendaId = data.getLongExtra("agendaId", -1);
				// The default of -1 means no id came back, so only positive ids are scrolled to.
				if (agendaId > 0) {
					MessageRepository store = MessageRepositoryFactory.create(context);
					final GroupFilter event = store.getMessageById(agendaId);
					final int day = store.getMessageType(event);
					if (day >= 0) {
						Calendar todayCal = Calendar.getInstance();
						Calendar dayCal = Calendar.getInstance();

						dayCal.setTimeInMillis(ApiUtils.secondsToMillis(day));

						// Whole calendar days, counted from midnight to midnight.
						final int dayOffset = AppUtils.daysBetween(todayCal, dayCal);
						// Deferred to the list's queue so it runs after the list's current pass.
						listView.post(new Runnable() {
							@Override
							public void run() {
								listView.setSelectionFromTop(adapter.centerPosition + dayOffset, 0);
							}
						});
					}
				}
			}
		}
	}
}
