/*
 * Shows a scrollable day-by-day agenda, a strip of up to five upcoming events, and a bold
 * month-and-year header that follows the top visible row. Positions in the list are computed as
 * offsets from the adapter's centerPosition, which is treated as today's row. The header scroll
 * listener, the Today button and the jump after returning from NewAppointmentActivity all use this
 * offset. onResume rebuilds the upcoming strip, creates or refreshes the adapter, and registers
 * refreshAgenda as the application's refresh task. onPause clears that task again, so the task can
 * only reach this screen while it is in front.
 */
package com.fenrinia.gpstracking.ui;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.res.TypedArray;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.Bundle;
import android.text.SpannableString;
import android.text.style.StyleSpan;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.AbsListView;
import android.widget.HorizontalScrollView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.brarinix.fenrinia.api.agenda.GroupFilter;
import com.brarinix.fenrinia.api.messages.MessageRepository;
import com.brarinix.fenrinia.api.messages.MessageRepositoryFactory;
import com.brarinix.fenrinia.api.util.ApiUtils;
import com.fenrinia.gpstracking.R;
import com.fenrinia.gpstracking.adapters.AgendaAdapter;
import com.fenrinia.gpstracking.app.ScreenNames;
import com.fenrinia.gpstracking.app.ZmActivity;
import com.fenrinia.gpstracking.general.AppUtils;
import com.fenrinia.gpstracking.general.ZmApplication;
import com.fenrinia.gpstracking.ui.analytics.AnalyticsTracker;
import com.fenrinia.gpstracking.ui.analytics.EventReporter;
import com.fenrinia.gpstracking.ui.factory.ToolbarManager;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Map;
import java.util.TreeMap;

public class AgendaActivity extends ZmActivity {

	Context context;
	private Activity activity;
	private AgendaAdapter agendaAdapter;
			
	private TextView todayButton;
	private TextView monthYearText;
	private FloatingActionButton addButton;

	private LinearLayout nextEventsLayout;
	private TextView comingEventsText;
	private HorizontalScrollView comingEventsScroll;
	
	private ListView agendaList;
	private LinearLayout loadingLayout;

	/**
	 * Redraws the rows from the adapter's current data without replacing the adapter or moving the
	 * scroll position.
	 */
	private Runnable refreshRunnable = new Runnable() {
		
		@Override
		public void run() {
			agendaAdapter.notifyDataSetChanged();
		}
	};
	
	/**
	 * Looks up this screen's analytics name in ScreenNames, keyed by the fully qualified class
	 * name.
	 */
	@Override
	public final String getScreenName() {
		return (ScreenNames.screenNames.get(AgendaActivity.class.getName()));
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent intent) {

		super.onActivityResult(requestCode, resultCode, intent);
		
		// Request code 0 is the code the add button uses to start NewAppointmentActivity. A result
		// that comes back with no intent, such as a cancel with no data, is ignored.
		if (requestCode == 0 && intent != null) {

			// When the extra is missing, the default of -1 comes back, and the positive-id check
			// below stops the jump.
			Long agendaId = intent.getLongExtra("agendaId", -1);			
			
			if (agendaId > 0) {
				
				MessageRepository repo = MessageRepositoryFactory.create(context);
				// The int read here is used below as a time in seconds. A negative value means
				// there is nothing to jump to.
				int type = repo.getMessageType(repo.getMessageById(agendaId));			
							
				if (type < 0) return;
				
				Calendar selectedCal = Calendar.getInstance();
		        Calendar nowDate = Calendar.getInstance();
		        
				selectedCal.setTimeInMillis(ApiUtils.secondsToMillis(type));
				
				// Whole calendar days between today and that day, counted from midnight to midnight.
				final int dayOffset = AppUtils.daysBetween(nowDate, selectedCal);
				
				// The jump is posted so that it runs after the current callback, once the list has
				// handled its pending work. For example, if the appointment is three days ahead
				// and centerPosition is 500, row 503 is placed at the top.
				agendaList.post(new Runnable() {					
					public void run() {
						agendaList.setSelectionFromTop(agendaAdapter.centerPosition + dayOffset, 0);
					}
				});
					
			}
		}
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		
		super.onCreate(savedInstanceState);
		
		EventReporter.sendEvent(this, "agenda", "calendar", "tap", "view");
		
		// Both fields point at this activity, and the anonymous listeners below use context for
		// intents and dp conversion.
		context = this;
		activity = this;
		
		loadingLayout = (LinearLayout) findViewById(R.id.llLoadAgenda);
		
		setContentView(R.layout.agenda);
		agendaList = (ListView)findViewById(R.id.lvAgenda);
		todayButton = (TextView)findViewById(R.id.btnToday);
		monthYearText = (TextView)findViewById(R.id.tvMonthYear);

		addButton = (FloatingActionButton)findViewById(R.id.fabAddAgenda);
		
		nextEventsLayout = (LinearLayout)findViewById(R.id.llNextEvents);
		comingEventsText = (TextView)findViewById(R.id.tvCommingEvents);		
		comingEventsScroll = (HorizontalScrollView)findViewById(R.id.svComingEvents);
		
		ToolbarManager toolbarManager = new ToolbarManager(this, this, 1);
		toolbarManager.setTitle(R.string.agenda_list_title);				
		
		addButton.setOnClickListener(new View.OnClickListener() {
			
			public void onClick(View v) {
						
				Intent intent = new Intent(context,
						NewAppointmentActivity.class);				
				EventReporter.sendEvent(context, "agenda", "calendar", "tap", "add");
				// Request code 0 routes the result to onActivityResult, which scrolls to the new
				// appointment's day.
				startActivityForResult(intent, 0);
			}
		});
		
		todayButton.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				
				// Puts today's row at the top of the list.
				agendaList.setSelectionFromTop(agendaAdapter.centerPosition, 0);
				
				agendaList.smoothScrollBy(0, 0);
				
				// Posted to run after the jump: a 10 dp smooth scroll (converted to pixels),
				// following the zero-distance smooth scroll above.
				agendaList.post(new Runnable() {										
					@Override					
					public void run() {						
						agendaList.smoothScrollBy(AppUtils.dpToPx(10, context), 0);
					}
				});
				
			}
		});

		// selectableItemBackgroundBorderless exists from API 21. On older versions the button
		// keeps its layout background. The TypedArray is recycled once its single drawable has
		// been read.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {			
			int[] attrs = new int[] { android.R.attr.selectableItemBackgroundBorderless };
			TypedArray ta = context.obtainStyledAttributes(attrs);
			Drawable drawableFromTheme = ta.getDrawable(0);
			ta.recycle();

			todayButton.setBackground(drawableFromTheme);
		}
		
		agendaList.setOnScrollListener(new AbsListView.OnScrollListener() {
			
			@Override
			public void onScrollStateChanged(AbsListView view, int scrollState) {														
			}				
			
			public void onScroll(AbsListView view, int firstVisibleItem,
					int visibleItemCount, int totalItemCount) {
				
				// onScroll can fire before refreshAgenda has created the adapter. Until then, the
				// header is left unchanged.
				if (agendaAdapter != null) {
					Calendar cal = Calendar.getInstance();
					// The row distance from centerPosition is a day distance from today. For
					// example, a firstVisibleItem of 495 with centerPosition 500 sets the header
					// from the date five days ago.
					cal.add(Calendar.DATE, firstVisibleItem - (agendaAdapter.centerPosition));	
		
					SimpleDateFormat monthYearFormat = new SimpleDateFormat("MMMM yyyy");
					
					String originalText = monthYearFormat.format(cal.getTime());
					
					SpannableString str = new SpannableString(monthYearFormat.format(cal.getTime()));
					// The bold span covers the whole formatted month-and-year text.
					str.setSpan(new StyleSpan(Typeface.BOLD), 0, originalText.length(), 0);
		
					monthYearText.setText(str);					
				}
			}
		});
				
	}
	
	@Override
	public void onStart() {
		super.onStart();
		AnalyticsTracker.startSession(this);
		AnalyticsTracker.logEvent("open", "agenda_actSelf");
	}
	
	@Override
	public void onStop() {
		super.onStop();
		AnalyticsTracker.endSession();
	}

	@Override
	public void onResume() {
		super.onResume();
		
		EventReporter.sendEvent(this.context, "agenda", "calendar", "view", "open");
		
		// While this screen is resumed, the application can trigger refreshAgenda through this
		// task. onPause sets the task back to null.
		ZmApplication.setRefreshTask(new Runnable() {
			
			@Override
			public void run() {				
				refreshAgenda();
			}
		});
		
		loadAppointmentWarnings();
		
		refreshAgenda();
		
		// The flag stays true while this screen is visible and is reset in onPause.
		ZmApplication.serviceStarted = true;
		ZmApplication.onActivityVisible();
	}	
	
	
	/**
	 * Rebuilds the upcoming-events strip from the repository's message map. Copying the map into a
	 * TreeMap orders the entries by their Integer key, which is used as a time in seconds, so the
	 * earliest entries come first. Only the first five get a card. An empty map hides both the
	 * strip and its label.
	 */
	private void loadAppointmentWarnings() {
		
		MessageRepository repo = MessageRepositoryFactory.create(context);
		
		// Clears the old cards first, so that each onResume does not add a second set.
		nextEventsLayout.removeAllViews();
				
		final TreeMap<Integer, GroupFilter> treeMap = new TreeMap<Integer, GroupFilter>(repo.getMessageMap());
		
		if (treeMap.size() > 0) {
			
			comingEventsScroll.setVisibility(View.VISIBLE);
			comingEventsText.setVisibility(View.VISIBLE);
			
			int limit = 5;
			int i = 0;		
			
			LayoutInflater inflater = getLayoutInflater();
			
			for (Map.Entry<Integer, GroupFilter> entry : treeMap.entrySet()) {
												
				// Entries past the fifth are still iterated but add nothing.
				if (i < limit) {
					
					i++;
									
					final int date = entry.getKey().intValue();
					
					final GroupFilter groupFilter = entry.getValue();
									
					Calendar cal = Calendar.getInstance();
					cal.setTimeInMillis(ApiUtils.secondsToMillis(date));
					
					LinearLayout childLayout = (LinearLayout)inflater.inflate(R.layout.agenda_next_reminder, null);
					
					TextView tvTitle = (TextView)childLayout.findViewById(R.id.tvAgendaName);
					TextView tvMonth = (TextView)childLayout.findViewById(R.id.tvAgendaDay);
					// The view held in tvDay receives the abbreviated month, and the view held in
					// tvMonth receives the day of month.
					TextView tvDay = (TextView)childLayout.findViewById(R.id.tvAgendaComingMonth);
					
					SimpleDateFormat sdf = new SimpleDateFormat("MMM");				
					tvDay.setText(sdf.format(cal.getTime()));
					
					tvMonth.setText("" + cal.get(Calendar.DAY_OF_MONTH));				
					
					String formattedDateAlarm = AppUtils.formatFutureInterval(ApiUtils.millisToSeconds(cal.getTimeInMillis()), this);
					
					TextView tvDate = (TextView)childLayout.findViewById(R.id.tvAgendaDate);
										
					tvTitle.setText(groupFilter.getTitle());
					// The card's date text is the key's time in seconds, converted to milliseconds
					// and back, formatted as an interval into the future.
					tvDate.setText(AppUtils.formatFutureInterval(ApiUtils.millisToSeconds(cal.getTimeInMillis()), this));
					
					nextEventsLayout.addView(childLayout);
					
					// The margin is set after addView: the card was inflated with no parent, so it
					// only has LinearLayout params once it has been added. The 10 dp left margin
					// spaces the cards apart.
					LinearLayout.LayoutParams childParams = (LinearLayout.LayoutParams) childLayout.getLayoutParams();
					childParams.leftMargin = AppUtils.dpToPx(10, context);
					childLayout.setLayoutParams(childParams);
					
					childLayout.setOnClickListener(new View.OnClickListener() {									
						
						@Override
						public void onClick(View v) {
							
							Intent intent = new Intent(context,
									NewAppointmentActivity.class);
							// Opens the event by its key. The activity is started without a
							// request code, so returning from it does not trigger the day jump in
							// onActivityResult.
							intent.putExtra("eventKey", groupFilter.getEventKey());
							context.startActivity(intent);
						}
					});
										
				}				
			}						
		}
		else {
			comingEventsScroll.setVisibility(View.GONE);
			comingEventsText.setVisibility(View.GONE);
		}		
		
	}
	
	

	@Override
	public void onPause() {
		// The refresh task is cleared before the activity pauses, so the application stops calling
		// refreshAgenda for a hidden screen.
		ZmApplication.setRefreshTask(null);
		super.onPause();
		
		ZmApplication.serviceStarted = false;
		ZmApplication.onActivityHidden();
	}
	
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		
		MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.agenda_menu, menu);
        
		return super.onCreateOptionsMenu(menu);
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
	    	    
	    switch (item.getItemId()) {			
		    	    
		    // The toolbar's home (up) button closes this screen.
		    case android.R.id.home:
		    	
		    	finish();
		    	return true;		    

		}
	    
		return super.onOptionsItemSelected(item);
	}
	
	/**
	 * Sets up the agenda list adapter, or refreshes it if it already exists.
	 */
	private void refreshAgenda() {
		
		// On the first call, the adapter is created and today's row is put at the top. Later calls
		// only notify the adapter, so the user's scroll position is kept.
		if (agendaAdapter == null) {						
			agendaAdapter = new AgendaAdapter(this.context);			
			agendaList.setAdapter(agendaAdapter);
			agendaList.setSelectionFromTop(agendaAdapter.centerPosition, 0);										
		}
		else {
			agendaAdapter.notifyDataSetChanged();
		}		
	}
}
