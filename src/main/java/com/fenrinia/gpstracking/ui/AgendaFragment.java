/*
 * Hosts the agenda screen: a day-by-day list of appointments, a header naming the month of the
 * first visible row, a row of up to five coming events, a button to add one, and a banner ad.
 * onCreateView finds the views and wires the click and scroll listeners. onResume then fills the
 * list and the coming-events row, and registers refresh and ad show/hide tasks with ZmApplication
 * so other code can trigger them. The adapter's centerPosition is the row every date offset is
 * measured from: the header, the Today button and the jump after adding an appointment all add a
 * day count to it.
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
import android.os.Handler;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.style.StyleSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.AbsListView;
import android.widget.HorizontalScrollView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.brarinix.fenrinia.api.agenda.GroupFilter;
import com.brarinix.fenrinia.api.messages.MessageRepository;
import com.brarinix.fenrinia.api.messages.MessageRepositoryFactory;
import com.brarinix.fenrinia.api.util.ApiUtils;
import com.brarinix.fenrinia.api.util.Logger;
import com.fenrinia.gpstracking.R;
import com.fenrinia.gpstracking.adapters.AgendaAdapter;
import com.fenrinia.gpstracking.app.ScreenNames;
import com.fenrinia.gpstracking.app.ZmFragment;
import com.fenrinia.gpstracking.general.AdManager;
import com.fenrinia.gpstracking.general.AppUtils;
import com.fenrinia.gpstracking.general.ZmApplication;
import com.fenrinia.gpstracking.ui.analytics.AnalyticsTracker;
import com.fenrinia.gpstracking.ui.analytics.EventReporter;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Map;
import java.util.TreeMap;

public class AgendaFragment extends ZmFragment
{
    /**
     * Set to this in onCreate.
     */
    private AgendaFragment fragment;
    private LinearLayout loadingView;
    private TextView monthYearText;
    private ListView agendaList;
    private TextView todayButton;
    private FloatingActionButton addButton;
    private AgendaAdapter adapter;
    private LinearLayout nextEventsLayout;
    private TextView comingEventsLabel;
    private HorizontalScrollView comingEventsScroll;
    /**
     * Cleared in onDetach.
     */
    private AgendaCallback pendingCallback;
    public interface AgendaCallback {
    };

    /**
     * Passed to ZmApplication in onResume; the null check covers a call that arrives before
     * onCreateView has set adContainer.
     */
    private Runnable hideAdRunnable = new Runnable() {

        @Override
        public void run() {
            if (adContainer != null)
                adContainer.setVisibility(View.GONE);
        }
    };
    private Runnable showAdRunnable = new Runnable() {

        @Override
        public void run() {
            if (adContainer != null)
                adContainer.setVisibility(View.VISIBLE);
        }
    };
    Context context;
    private ZmApplication app;
    /**
     * Set only after the banner is shown, so the delayed task in onResume creates one banner for
     * the life of this fragment.
     */
    boolean bannerShown = false;
    AdManager bannerAd;
    LinearLayout adContainer;
    private LinearLayout adHolder;

    @Override
    public final String getScreenName() {
        return ScreenNames.screenNames.get(AgendaFragment.class.getName());
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        fragment = this;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View inflatedView = inflater.inflate(R.layout.fragment_agenda_list, container, false);
        context = getActivity();
        app = (ZmApplication) getActivity().getApplication();

        EventReporter.sendEvent(context, "agenda", "calendar", "tap", "view");
  
        this.loadingView = (LinearLayout) inflatedView.findViewById(R.id.llLoadAgenda);
        this.agendaList = (ListView) inflatedView.findViewById(R.id.lvAgenda);
        this.todayButton = (TextView) inflatedView.findViewById(R.id.btnToday);
        this.monthYearText = (TextView) inflatedView.findViewById(R.id.tvMonthYear);
        this.addButton = (FloatingActionButton) inflatedView.findViewById(R.id.fabAddAgenda);
        this.nextEventsLayout = (LinearLayout) inflatedView.findViewById(R.id.llNextEvents);
        this.comingEventsLabel = (TextView) inflatedView.findViewById(R.id.tvCommingEvents);
        this.comingEventsScroll = (HorizontalScrollView) inflatedView.findViewById(R.id.svComingEvents);
        addButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {

                // Below ZmApplication.minVersion a short toast is shown and no activity is opened.
                if (!ZmApplication.isAtLeastVersion(ZmApplication.minVersion)) {
                    Toast.makeText(context, 
                    		context.getString(R.string.agenda_diff_version_warning), Toast.LENGTH_SHORT)
                    			.show();
                } else
                {
    				Intent intent = new Intent(context, NewAppointmentActivity.class);
    				EventReporter.sendEvent(context, "agenda", "calendar", "tap", "add");
    				AnalyticsTracker.logEvent("clk", "agenda_agendaNewAppointment_");
    				// Request code 0 is the one onActivityResult checks to jump to the new
    				// appointment's day.
    				startActivityForResult(intent, 0);    
                }
			}
        });

        todayButton.setOnClickListener(new View.OnClickListener(){
			@Override
			public void onClick(View v) {
				// Puts the centerPosition row at the top of the list, then nudges the list 10 dp
				// once the pending layout pass has run.
				agendaList.setSelectionFromTop(adapter.centerPosition, 0);
                agendaList.smoothScrollBy(0,0);
                agendaList.post(new Runnable() {
                    @Override
                    public void run() {
                        agendaList.smoothScrollBy(AppUtils.dpToPx(10, context),0);
                    }
                });
			}
        });

        // On API 21 and up, the borderless ripple is read from the current theme and used as the
        // button background. The TypedArray is recycled as soon as the drawable is taken out.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            // Get the ripple drawable
            int[] attrs = new int[] {android.R.attr.selectableItemBackgroundBorderless};
            TypedArray ta = context.obtainStyledAttributes(attrs);
            Drawable drawable = ta.getDrawable(0);
            ta.recycle();
            // Apply it
            todayButton.setBackground(drawable);
        }
        
        this.agendaList.setOnScrollListener(new AbsListView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(AbsListView view, int scrollState) { }

            @Override
            public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int size) {
                // The adapter is only created in onResume, so scroll callbacks that come earlier
                // are ignored.
                if (adapter != null) {
                    Calendar c = Calendar.getInstance();
                    // Treats each row as one day away from today at centerPosition. Example:
                    // centerPosition 500 and first visible row 470 gives today minus 30 days, and
                    // the header shows that date's month and year.
                    c.add(Calendar.DAY_OF_MONTH, (firstVisibleItem - adapter.centerPosition));
                    String s = new SimpleDateFormat("MMMM yyyy").format(c.getTime());

                    Spannable text = new SpannableString(new SimpleDateFormat("MMMM yyyy").format(c.getTime()));
                    // The bold span covers the whole label, because s and the spanned text come
                    // from the same date and pattern.
                    text.setSpan(new StyleSpan(Typeface.BOLD), 0, s.length(), 0);
                    monthYearText.setText(text);
                }
            }
        });

        this.adContainer = (LinearLayout) inflatedView.findViewById(R.id.llAdmob);
        this.adHolder = (LinearLayout) inflatedView.findViewById(R.id.llAdholder);

        return inflatedView;
    }
    
    @Override
    public void onStart()
    {
        super.onStart();
        AnalyticsTracker.startSession(getActivity());
    }
    
    @Override
    public void onStop()
    {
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
        pendingCallback = null;
    }

    @Override
    public void onResume() {
        super.onResume();
        // Each resume logs the open event, then reloads both the list and the coming-events row.
        EventReporter.sendEvent(context, "agenda", "calendar", "view", "open");
        AnalyticsTracker.logEvent("open", "agenda_actSelf");
        // Registers a task that reloads both views, so code outside this fragment can refresh the
        // agenda.
        ZmApplication.setAgendaRefreshTask(new Runnable() {			
			@Override
			public void run() {
				updateAdapter();
                refreshNextEvents();				
			}
		});
        refreshNextEvents();
        updateAdapter();
        ZmApplication.serviceStarted = true;
 		ZmApplication.onActivityVisible();

        // The toolbar is refreshed only while the fragment is shown. onHiddenChanged does the same
        // when a hidden fragment becomes visible again.
        if (this.isVisible()) {
            app.setLocationState(20);
        	((Main) context).getToolbarFactory().getToolbar().refresh();
        	((Main) context).updateToolbarTitle();    		
    	}
        
        ZmApplication.setHideAdTask(hideAdRunnable);
        ZmApplication.setShowAdTask(showAdRunnable);
        
        // The banner is requested 3000 ms after each resume. If it has already been shown the task
        // returns at once. If a NullPointerException is thrown, it is logged and bannerShown stays
        // false, so the next resume tries again.
        Handler handler = new Handler();       
        handler.postDelayed(new Runnable() {
             @Override
             public void run() {
              // stuff that updates ui
             try {
	         	 if (bannerShown) 
	         		 return;

	         	 bannerAd = new AdManager(context, getActivity());
	         	 bannerAd.showBannerAd(adContainer); 
	          	 bannerShown = true;
             } catch (NullPointerException err) {
             	Logger.error(this.getClass().getName(), "Error to load Admob (AdvertiseController.showBannerAd() - MapTimelineFragment.createBanner())");
             }
          }
        }, 3000);  
    }
    
    /**
     * The first call creates the adapter, attaches both click listeners and scrolls to
     * centerPosition. Later calls only notify the adapter, which keeps the user's scroll position.
     */
    private void updateAdapter() {
    	if (this.adapter == null) {
            this.adapter = new AgendaAdapter(context);
            this.adapter.setEmptyDayClickListener(this.pulseClickListener);
            this.adapter.setNoAppointmentsClickListener(this.addClickListener);
            this.agendaList.setAdapter(this.adapter);
            this.agendaList.setSelectionFromTop(this.adapter.centerPosition, 0);
        } else {
            this.adapter.notifyDataSetChanged();
        }
    }
    
    /**
     * Rebuilds the coming-events row from scratch each time. The repository map is copied into a
     * TreeMap, so events come in ascending key order and only the first five are shown. An empty
     * map hides both the scroll view and its label.
     */
    private void refreshNextEvents() {
    	MessageRepository messageRepo = MessageRepositoryFactory.create(context);

    	this.nextEventsLayout.removeAllViews();

    	Map<Integer, GroupFilter> messages = new TreeMap<Integer, GroupFilter>(messageRepo.getMessageMap());

    	if (messages.size() > 0) {
    		int count = 0;

    		this.comingEventsScroll.setVisibility(View.VISIBLE);
    		this.comingEventsLabel.setVisibility(View.VISIBLE);

    		LayoutInflater inflater = ((Activity) context).getLayoutInflater();
    		for (Map.Entry<Integer, GroupFilter> entry : messages.entrySet()) {				
    			// Stops after five cards: count is checked before it is incremented.
    			if (count == 5) {
    				break;
    			}

    			count++;
    			final GroupFilter event = entry.getValue();
    			final Calendar nextEvent = Calendar.getInstance();
    			// Event start times are in seconds and are converted to milliseconds for Calendar.
    			// The interval text converts back to seconds.
    			nextEvent.setTimeInMillis(ApiUtils.secondsToMillis(event.getStartTime()));
    			
    			// Inflated without a parent, so the card has no layout params until addView gives
    			// it default ones.
    			LinearLayout nextEventsRoot = (LinearLayout) inflater.inflate(R.layout.agenda_next_reminder, null);

    			TextView name = (TextView) nextEventsRoot.findViewById(R.id.tvAgendaName);
    			TextView day = (TextView) nextEventsRoot.findViewById(R.id.tvAgendaDay);
    			TextView month = (TextView) nextEventsRoot.findViewById(R.id.tvAgendaComingMonth);
    			month.setText(new SimpleDateFormat("MMM").format(nextEvent.getTime()));
    			day.setText("" + nextEvent.get(Calendar.DAY_OF_MONTH));

    			TextView range = (TextView) nextEventsRoot.findViewById(R.id.tvAgendaDate);
    			name.setText(event.getTitle());
    			
    			range.setText(
    					AppUtils.formatFutureInterval(
    							ApiUtils.millisToSeconds(nextEvent.getTimeInMillis()),
    							context
    							)
    					);

    			nextEventsLayout.addView(nextEventsRoot);
    			// The left margin is set after addView because only then does the card have
    			// LinearLayout params to change. Each card is 10 dp from the one before it.
    			LinearLayout.LayoutParams lp = (LinearLayout.LayoutParams) nextEventsRoot.getLayoutParams();
    			lp.leftMargin = AppUtils.dpToPx(10, context);
    			nextEventsRoot.setLayoutParams(lp);
    			
    			// Add on click listener
    			nextEventsRoot.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						// Events the repository allows are opened for editing; others open
						// read-only. Both activities get the event's eventKey.
						if (messageRepo.isAllowed(event)) {
							AnalyticsTracker.logEvent("clk", "agenda_agendaEditAppointment_");
							Intent intent = new Intent(context, NewAppointmentActivity.class);
							intent.putExtra("eventKey", event.getEventKey());
							context.startActivity(intent);							
						} else {
							AnalyticsTracker.logEvent("clk", "agenda_agendaViewEvent_");
							Intent intent = new Intent(context, ViewEventActivity.class);
				    		intent.putExtra("eventKey", event.getEventKey());
				    		context.startActivity(intent);
						}
					}		
    			});
    		}
    	} else {
    		this.comingEventsScroll.setVisibility(View.GONE);
    		this.comingEventsLabel.setVisibility(View.GONE);		
    	}
    }
    
    /**
     * Given to the adapter for taps on days with no appointments; it pulses the add button to
     * point the user at it.
     */
    private View.OnClickListener pulseClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
        	Animation animPulse = AnimationUtils.loadAnimation(context, R.anim.pulse);
        	addButton.startAnimation(animPulse);
        }
    };
    
    /**
     * Given to the adapter for its no-appointments prompt. It opens the same screen as the
     * floating button with request code 0, but without the version check.
     */
    private View.OnClickListener addClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
			Intent intent = new Intent(context, NewAppointmentActivity.class);
			EventReporter.sendEvent(context, "agenda", "calendar", "tap", "add");
			AnalyticsTracker.logEvent("clk", "agenda_agendaNewAppointment_");
			startActivityForResult(intent, 0);
        }
    };
    
    @Override
	public void onHiddenChanged(boolean isVisibleToUser) {
    	super.onHiddenChanged(isVisibleToUser);

		// Runs when the flag is false, which for onHiddenChanged means the fragment has just been
		// shown.
		if (!isVisibleToUser) {
			AnalyticsTracker.logEvent("open", "agenda_actSelf");
			app.setLocationState(20);
        	((Main) context).getToolbarFactory().getToolbar().refresh();
        	((Main) context).updateToolbarTitle();
		}
	}
    
    @Override
    public void onActivityResult(final int requestCode, final int resultCode, Intent intent) {
        super.onActivityResult(requestCode, resultCode, intent);

        // Only results for request code 0 that carry an intent are handled, and an agendaId of -1
        // or lower is skipped.
        if (requestCode == 0 && intent != null) {
            final Long reminderId = intent.getLongExtra("agendaId", -1);
            if (reminderId > 0) {
                final int daysDiff;
                MessageRepository messageRepo = MessageRepositoryFactory.create(context);
                // getMessageType on the stored message gives a start time in seconds. A negative
                // value ends handling with no scroll.
                int startTime = messageRepo.getMessageType(messageRepo.getMessageById(reminderId));

                if (startTime < 0) {
                    return;
                }

                Calendar startDate = Calendar.getInstance();
                Calendar currentDate = Calendar.getInstance();
                startDate.setTimeInMillis(ApiUtils.secondsToMillis(startTime));

                // Whole calendar days, counted from midnight to midnight.
                daysDiff = AppUtils.daysBetween(currentDate, startDate);

                // Posted so the selection is applied after the list has laid out its refreshed
                // data. Example: centerPosition 500 and an event three days ahead selects row 503.
                agendaList.post(new Runnable() {
                    @Override
                    public void run() {
                        agendaList.setSelectionFromTop(adapter.centerPosition + daysDiff, 0);
                    }
                });
            }
        }
    }
}
