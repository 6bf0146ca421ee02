/*
 * Shows two tabbed note lists, each a NotesListFragment inside a ViewPager, with a floating button
 * that opens NoteDetailsActivity and a banner ad area below. onCreateView must run first: it
 * caches the activity, application and device, finds the views, and calls setupLayout, which
 * builds the pager and tab wiring. The lifecycle callbacks pass onStop, onResume and
 * onHiddenChanged on to the pager's list fragments through pagerAdapter. The host activity is cast
 * to Main throughout, so this fragment only works inside that activity.
 */
package com.fenrinia.gpstracking.ui;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.res.ColorStateList;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import androidx.viewpager.widget.ViewPager;

import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.google.android.material.tabs.TabLayout;
import com.brarinix.fenrinia.api.agenda.Device;
import com.brarinix.fenrinia.api.locator.DeviceManager;
import com.brarinix.fenrinia.api.util.Logger;
import com.fenrinia.gpstracking.R;
import com.fenrinia.gpstracking.adapters.TabsPagerAdapter;
import com.fenrinia.gpstracking.app.ScreenNames;
import com.fenrinia.gpstracking.app.ZmFragment;
import com.fenrinia.gpstracking.general.AdManager;
import com.fenrinia.gpstracking.general.AppUtils;
import com.fenrinia.gpstracking.general.ZmApplication;
import com.fenrinia.gpstracking.ui.analytics.AnalyticsTracker;

public class NotesFragment extends ZmFragment {

    private View rootView;
    private Activity activity;
    protected ViewPager viewPager;
    protected FloatingActionButton addNoteButton;

    /**
     * Read from DeviceManager in onCreateView and read again on each visible resume and each
     * re-show.
     */
    private Device apiClient;

    /**
     * Holds the same object as activity. It is set in onCreateView, so the listeners and delayed
     * runnables below depend on the view having been created.
     */
    Context context;
    AdManager adController;
    LinearLayout adContainer;
    private LinearLayout adHolder;
    /**
     * Keeps the banner to one creation per fragment instance, even though onResume schedules a
     * load each time. It becomes true only after showBannerAd returns normally.
     */
    boolean adShown = false;

    private ZmApplication app;

    /**
     * This hides adContainer, and showAdHolder shows it again. Both check for
     * null because the fields stay null until the view inflation method assigns them.
     */
    private Runnable hideAdHolder = new Runnable() {
        @Override
        public void run() {
            if (adContainer != null) {
                adContainer.setVisibility(View.GONE);
            }
        }
    };

    private Runnable showAdHolder = new Runnable() {
        @Override
        public void run() {
            if (adContainer != null) {
                adContainer.setVisibility(View.VISIBLE);
            }
        }
    };

    protected TabLayout tabLayout;

    public View.OnClickListener newNoteClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            AnalyticsTracker.logEvent("clk", "notes_newNotesBtn_");
            Intent i = new Intent(context, NoteDetailsActivity.class);
            // Request code 1 is the one that onActivityResult checks.
            startActivityForResult(i, 1);
        }
    };
    private TabsPagerAdapter pagerAdapter;

    public NotesFragment() {
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        // attachToRoot is false because the fragment manager attaches the returned view itself.
        rootView = inflater.inflate(R.layout.notes_screen, container, false);
        context = getActivity();
        activity = getActivity();
        activity.getWindow();
        app = (ZmApplication) activity.getApplication();
        apiClient = DeviceManager.getInstance(context).getDevice();

        viewPager = rootView.findViewById(R.id.fragmentsViewPager);
        tabLayout = rootView.findViewById(R.id.tabs);
        // View.setElevation exists only from API 21, so the call is guarded.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            this.tabLayout.setElevation(AppUtils.dpToPx(10, this.context));
        }
        // Needs viewPager, tabLayout, activity and context to be assigned above. The tab listener
        // reads addNoteButton, which is only assigned below, but that is fine because the listener
        // runs later, on tab selection.
        this.setupLayout();

        addNoteButton = rootView.findViewById(R.id.fabAddNote);
        addNoteButton.setBackgroundTintList(ColorStateList.valueOf(androidx.core.content.ContextCompat.getColor(context, R.color.secondary_color_notification)));

        addNoteButton.setOnClickListener(newNoteClickListener);

        // Sets the shared app bar flat while this screen shows. onHiddenChanged sets it back to
        // 4dp when the fragment is hidden.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            ((Main) activity).getToolbarFactory().getAppBar().setElevation(0f);
        }

        // Assigned last, so the hide and show runnables must null-check it.
        adContainer = rootView.findViewById(R.id.llAdmob);
        adHolder = rootView.findViewById(R.id.llAdholder);

        return rootView;
    }

    private void setupLayout() {
        // The adapter uses the activity's support fragment manager, not this fragment's child
        // manager.
        this.pagerAdapter = new TabsPagerAdapter(((Main) activity).getSupportFragmentManager());
        if (this.viewPager != null) {
            NotesListFragment myNotesFr = new NotesListFragment();
            // Tab order follows the addFragment order below, so list type 0 is the first tab and
            // list type 1 is the second.
            myNotesFr.setListType(0);
            NotesListFragment famNotesFr = new NotesListFragment();
            famNotesFr.setListType(1);

            this.pagerAdapter.addFragment(myNotesFr, context.getString(R.string.my_notes_tab));
            this.pagerAdapter.addFragment(famNotesFr, context.getString(R.string.family_notes_tab));
            this.viewPager.setAdapter(this.pagerAdapter);
            this.tabLayout.setupWithViewPager(this.viewPager);

            // The add button is only shown on the first tab
            this.tabLayout.addOnTabSelectedListener(new TabLayout.OnTabSelectedListener() {
                @Override
                public void onTabSelected(TabLayout.Tab tab) {
                    int pos = tab.getPosition();
                    if (pos == 0) {
                        // VISIBLE is set when the fade-in starts, so the alpha change can be seen.
                        // The fade-out sets GONE only when it ends, so the button disappears after
                        // it has faded.
                        addNoteButton.animate().alpha(1).setListener(new AnimatorListenerAdapter() {
                            @Override
                            public void onAnimationStart(Animator animation) {
                                super.onAnimationStart(animation);
                                addNoteButton.setVisibility(View.VISIBLE);
                            }
                        });
                    } else {
                        addNoteButton.animate().alpha(0).setListener(new AnimatorListenerAdapter() {
                            @Override
                            public void onAnimationEnd(Animator animation) {
                                super.onAnimationEnd(animation);
                                addNoteButton.setVisibility(View.GONE);
                            }
                        });
                    }
                    viewPager.setCurrentItem(pos);
                }

                @Override
                public void onTabUnselected(TabLayout.Tab tab) {
                }

                @Override
                public void onTabReselected(TabLayout.Tab tab) {
                }
            });

            // With two pages this limit is 2, so neither list fragment is torn down when the user
            // swipes between them.
            this.viewPager.setOffscreenPageLimit(this.pagerAdapter.getCount());
        }
    }

    @Override
    public String getScreenName() {
        return ScreenNames.screenNames.get(NotesFragment.class.getName());
    }

    @Override
    public void onStart() {
        super.onStart();
        AnalyticsTracker.startSession(getActivity());
    }

    @Override
    public void onStop() {
        super.onStop();
        // Loops over the indices below the ViewPager's current child count, meaning the page views
        // attached right now, and calls the adapter item at each index.
        for (int i = 0; i < this.viewPager.getChildCount(); ++i) {
            this.pagerAdapter.getItem(i).onStop();
        }

        AnalyticsTracker.endSession();
    }

    @Override
    public void onResume() {
        super.onResume();
        AnalyticsTracker.logEvent("open", "notes_actSelf");
        // isVisible() is false while the fragment is hidden. In that case the toolbar and child
        // refresh is skipped here, and onHiddenChanged handles the return to view.
        if (isVisible()) {
            // Set LocationState
            app.setLocationState(22);
            ((Main) activity).getToolbarFactory().getToolbarController().refresh();
            ((Main) activity).updateToolbarTitle();

            // Refresh the current device
            apiClient = DeviceManager.getInstance(context).getDevice();

            for (int i = 0; i < this.viewPager.getChildCount(); ++i) {
                this.pagerAdapter.getItem(i).onResume();
            }
        }

        AppUtils.hideKeyboardForActivity(activity);
        // These callbacks are static on ZmApplication. Each resume registers this fragment's
        // runnables, replacing whatever screen registered last.
        ZmApplication.setHideAdCallback(hideAdHolder);
        ZmApplication.setShowAdCallback(showAdHolder);
        // Load the banner ad once, a little after the screen is shown
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                try {
                    if (adShown) {
                        return;
                    }
                    // A NullPointerException from building or showing the banner, for example if
                    // the fragment has detached during the 3000 ms delay, is caught and leaves
                    // adShown false. The next onResume then tries again.
                    adController = new AdManager(context, getActivity());
                    adController.showBannerAd(adContainer);
                    adShown = true;
                } catch (NullPointerException e) {
                    // Inside the Runnable, this.getClass() is the anonymous inner class, so the
                    // log tag is that class's name.
                    Logger.log(this.getClass().getName(), "Error to load Admob (AdvertiseController.showBannerAd() - MapTimelineFragment.createBanner())");
                }
            }
        }, 3000);
    }

    @Override
    public void onHiddenChanged(boolean isVisibleToUser) {
        super.onHiddenChanged(isVisibleToUser);

        // The framework passes true when the fragment becomes hidden. This branch therefore runs
        // when the fragment is shown again, and the else branch runs when it is hidden.
        if (!isVisibleToUser) {
            // Set LocationState
            app.setLocationState(22);
            ((Main) activity).getToolbarFactory().getToolbarController().refresh();
            ((Main) activity).updateToolbarTitle();

            // Refresh the current device
            apiClient = DeviceManager.getInstance(context).getDevice();
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                ((Main) activity).getToolbarFactory().getAppBar().setElevation(0);
            }
        } else {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                ((Main) activity).getToolbarFactory().getAppBar().setElevation((float) AppUtils.dpToPx(4, context));
            }
        }
        // Sends the same hidden flag to each attached page's fragment.
        for (int i = 0; i < viewPager.getChildCount(); ++i) {
            this.pagerAdapter.getItem(i).onHiddenChanged(isVisibleToUser);
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // This only reacts to the button's request 1 when it returns result code 101. If getTabAt
        // yields null, the resulting exception is caught and logged.
        if ((requestCode == 1) && (resultCode == 101)) {
            try {
                this.tabLayout.getTabAt(0).select();
            } catch (Exception e) {
                Logger.log(this.getClass().getName(), "onActivityResult: " + e.getMessage());
            }
        }
    }

    private Runnable postEmptyRunnable = new Runnable() {
        public void run() {
            Handler handler = new Handler();
            handler.post(new Runnable() {
                public void run() {
                }

            });

        }
    };
}
