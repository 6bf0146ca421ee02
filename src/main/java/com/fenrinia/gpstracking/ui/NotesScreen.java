/*
 * Shows two note lists as pages of a ViewPager linked to a TabLayout, with a floating button that
 * opens NoteDetailsActivity for a result. onCreateView inflates the layout, caches the hosting
 * activity, builds the pages in setupViewPager, and wires the button. Selecting a tab fades the
 * button in on the first tab and out on the other. onStop, onResume and onHiddenChanged pass the
 * lifecycle on to each page by index. While the screen shows, the toolbar's elevation is set to
 * zero because the tab strip carries its own, and hiding the screen restores it to 4dp.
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
import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.google.android.material.tabs.TabLayout;
import androidx.core.content.ContextCompat;
import androidx.viewpager.widget.ViewPager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.brarinix.fenrinia.api.agenda.Device;
import com.brarinix.fenrinia.api.locator.DeviceManager;
import com.brarinix.fenrinia.api.util.Logger;
import com.fenrinia.gpstracking.R;
import com.fenrinia.gpstracking.adapters.TabsPagerAdapter;
import com.fenrinia.gpstracking.app.ScreenNames;
import com.fenrinia.gpstracking.app.ZmFragment;
import com.fenrinia.gpstracking.general.AppUtils;
import com.fenrinia.gpstracking.general.ZmApplication;
import com.fenrinia.gpstracking.ui.analytics.AnalyticsTracker;

public class NotesScreen extends ZmFragment {

    /**
     * context and activity both hold getActivity() from onCreateView; every later cast of activity
     * to Main requires the fragment to be hosted by Main.
     */
    private Context context;
    private Activity activity;
    private ZmApplication app;
    private Runnable emptyTask;
    private View rootView;
    protected ViewPager pager;
    protected TabLayout tabs;
    protected FloatingActionButton addButton;

    private TabsPagerAdapter pagerAdapter;
    /**
     * Re-read from DeviceManager on create, on a visible resume and whenever the screen is
     * unhidden.
     */
    private Device session;

    /**
     * Request code 1 ties this launch to the branch in onActivityResult that selects the first tab
     * again.
     */
    public View.OnClickListener newNoteListener = new View.OnClickListener() {
        @Override
        public void onClick(final View v) {
            AnalyticsTracker.logEvent("clk", "notes_newNotesBtn_");

            Intent noteDetailsIntent = new Intent(context, NoteDetailsActivity.class);
            startActivityForResult(noteDetailsIntent, 1);
        }
    };

    /**
     * Default constructor.
     */
    public NotesScreen() {
        // When run, creates a Handler on the calling thread's Looper and posts a runnable with an
        // empty body to it.
        emptyTask = new Runnable() {
            public final void run() {
                Handler h = new Handler();

                h.post(new Runnable() {
                    public final void run() {}
                });
            }
        };
    }

    @Override
    public View onCreateView(final LayoutInflater inflater, final ViewGroup container, final Bundle savedInstanceState) {
        // attachToRoot is false because the fragment framework adds the returned view to the
        // container itself.
        rootView = inflater.inflate(R.layout.notes_screen, container, false);
        context = getActivity();
        activity = getActivity();
        activity.getWindow();
        app = (ZmApplication) activity.getApplication();

        session = DeviceManager.getInstance(context).getDevice();

        pager = (ViewPager) rootView.findViewById(R.id.fragmentsViewPager);
        tabs = (TabLayout) rootView.findViewById(R.id.tabs);
        // View.setElevation exists only from API 21; the 10dp value is converted to pixels for the
        // current density.
        if (Build.VERSION.SDK_INT >= 21)
        {
            tabs.setElevation(AppUtils.dpToPx(10, context));
        }
        // setupViewPager reads tabs, activity and context, so those fields must be assigned before
        // this call.
        setupViewPager(pager);

        addButton = (FloatingActionButton) rootView.findViewById(R.id.fabAddNote);
        addButton.setBackgroundTintList(ColorStateList.valueOf(ContextCompat.getColor(context, R.color.secondary_color_notification)));
        addButton.setOnClickListener(newNoteListener);

        // With the toolbar flat, the 10dp tab strip gives the only shadow under the header.
        if (Build.VERSION.SDK_INT >= 21)
            ((Main)activity).getNavigation().getToolbar().setElevation(0);

        return rootView;
    }

    protected final void setupViewPager(final ViewPager vp) {
        // Pages are managed by the hosting Main's support fragment manager, not by this fragment's
        // child manager.
        pagerAdapter = new TabsPagerAdapter(((Main) activity).getSupportFragmentManager());
        if (vp != null) {
            NotesListFragment myNotesFragment = new NotesListFragment();
            // Page 0 gets list type 0 under the my_notes_tab title, and page 1 gets list type 1
            // under family_notes_tab, in the order they are added below.
            myNotesFragment.setListType(0);
            NotesListFragment familyNotesFragment = new NotesListFragment();
            familyNotesFragment.setListType(1);

            pagerAdapter.addFragment(myNotesFragment, context.getString(R.string.my_notes_tab));
            pagerAdapter.addFragment(familyNotesFragment, context.getString(R.string.family_notes_tab));
            vp.setAdapter(pagerAdapter);
            tabs.setupWithViewPager(vp);
            // the add button is only shown on the first tab
            tabs.addOnTabSelectedListener(new TabLayout.OnTabSelectedListener() {
                @Override
                public void onTabSelected(TabLayout.Tab tab) {
                    int position = tab.getPosition();

                    if (position == 0)
                    {
                        // A view has a single animator listener, so each setListener replaces the
                        // previous one; otherwise a pending fade-out end could hide the button
                        // after it faded back in.
                        addButton.animate().alpha(1).setListener(new AnimatorListenerAdapter() {
                            @Override
                            public void onAnimationStart(Animator animation) {
                                super.onAnimationStart(animation);
                                // Visibility is restored at the start so the fade-in is actually
                                // seen.
                                addButton.setVisibility(View.VISIBLE);
                            }
                        });
                    }
                    else
                    {
                        addButton.animate().alpha(0).setListener(new AnimatorListenerAdapter() {
                            @Override
                            public void onAnimationEnd(Animator animation) {
                                super.onAnimationEnd(animation);
                                // GONE is applied only once alpha reaches 0, so the button fades
                                // rather than vanishing at once.
                                addButton.setVisibility(View.GONE);
                            }
                        });
                    }

                    // Keeps the pager on the same page as the selected tab.
                    vp.setCurrentItem(position);
                }

                @Override
                public void onTabUnselected(TabLayout.Tab tab) {
                }

                @Override
                public void onTabReselected(TabLayout.Tab tab) {
                }
            });
            // A limit equal to the page count (2 here) keeps both page fragments retained instead
            // of destroying the one swiped away.
            vp.setOffscreenPageLimit(pagerAdapter.getCount());
        }
    }

    @Override
    public final String getScreenName() {
        return ScreenNames.screenNames.get(NotesScreen.class.getName());
    }

    @Override
    public void onStart() {
        super.onStart();
        AnalyticsTracker.startSession(this.getActivity());
    }

    @Override
    public void onStop() {
        super.onStop();
        // Uses the pager's child view count as the page count and fetches each page fragment from
        // the adapter by the same index.
        for (int i = 0; i < pager.getChildCount(); i++) {
            pagerAdapter.getItem(i).onStop();
        }
        AnalyticsTracker.endSession();
    }

    @Override
    public void onResume() {
        super.onResume();
        AnalyticsTracker.logEvent("open", "notes_actSelf");

        // isVisible() is false while the fragment is hidden; in that case onHiddenChanged(false)
        // does the same refresh when it is shown.
        if (this.isVisible()) {
            app.setLocationState(22);
            ((Main) activity).getNavigation().getDrawer().refresh();
            ((Main) activity).updateTitle();
            session = DeviceManager.getInstance(context).getDevice();
            for (int i = 0; i < pager.getChildCount(); i++) {
                pagerAdapter.getItem(i).onResume();
            }
        }

        AppUtils.hideKeyboardForActivity(activity);
    }

    @Override
    public void onHiddenChanged(final boolean hidden) {
        super.onHiddenChanged(hidden);

        if (!hidden) {
            app.setLocationState(22);
            ((Main) activity).getNavigation().getDrawer().refresh();
            ((Main) activity).updateTitle();
            session = DeviceManager.getInstance(context).getDevice();

            if (Build.VERSION.SDK_INT >= 21)
                ((Main)activity).getNavigation().getToolbar().setElevation(0);
        }
        else
        {
            if (Build.VERSION.SDK_INT >= 21)
                ((Main)activity).getNavigation().getToolbar().setElevation(AppUtils.dpToPx(4, context));
        }

        // Pages are told about both hiding and showing, with the same flag this fragment received.
        for (int i = 0; i < pager.getChildCount(); i++) {
            pagerAdapter.getItem(i).onHiddenChanged(hidden);
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data){
        // A result of 101 from the note details launch selects the first tab; any exception, such
        // as getTabAt returning null, is only logged.
        if (requestCode == 1) {
            if (resultCode == 101){
                try {
                    tabs.getTabAt(0).select();
                } catch (Exception ex) {
                    Logger.log(getClass().getName(), "onActivityResult: " + ex.getMessage());
                }
            }
        }
    }
}
