package com.fenrinia.gpstracking.ui;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentPagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.fenrinia.gpstracking.R;
import com.fenrinia.gpstracking.app.ScreenNames;
import com.fenrinia.gpstracking.app.ZmActivity;

/**
 * Onboarding pages shown after the terms screen, each a LayoutFragment. Skip, or Continue on the
 * last page, opens the login method screen; its result 1 finishes this screen too.
 */
public class WelcomeActivity extends ZmActivity {

    /** Set by LoginMethodActivity when the user swipes back from it: the last page is shown. */
    public static boolean returningFromLogin = false;

    private static final int[] PAGES = {R.layout.welcome_page_1, R.layout.welcome_page_2, R.layout.welcome_page_3};

    Context context;
    Button nextButton;
    private ViewPager pager;
    private LinearLayout indicators;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        context = this;
        setContentView(R.layout.welcome_screen);

        nextButton = (Button) findViewById(R.id.btnNext);
        indicators = (LinearLayout) findViewById(R.id.llIndicators);
        pager = (ViewPager) findViewById(R.id.vpWelcome);
        pager.setAdapter(new FragmentPagerAdapter(getSupportFragmentManager(),
                FragmentPagerAdapter.BEHAVIOR_RESUME_ONLY_CURRENT_FRAGMENT) {
            @Override
            public Fragment getItem(int position) {
                return LayoutFragment.newInstance(PAGES[position]);
            }

            @Override
            public int getCount() {
                return PAGES.length;
            }
        });
        pager.addOnPageChangeListener(pageListener);
        pageListener.onPageSelected(0);
    }

    @Override
    protected void onResume() {
        super.onResume();
        if (returningFromLogin) {
            returningFromLogin = false;
            showLastPage(this);
        }
    }

    static void showLastPage(WelcomeActivity activity) {
        activity.pager.setCurrentItem(PAGES.length - 1);
    }

    /** Marks the indicator of the shown page. */
    void updateIndicators(int page) {
        for (int i = 0; i < indicators.getChildCount(); i++) {
            indicators.getChildAt(i).setBackgroundResource(i == page ? R.drawable.bg_green_circle
                    : R.drawable.bg_translucent_grey_circle);
        }
    }

    private void openLogin() {
        startActivityForResult(new Intent(context, LoginMethodActivity.class), 100);
        overridePendingTransition(R.anim.abc_fade_in, R.anim.abc_fade_out);
    }

    View.OnClickListener skipClickListener = new View.OnClickListener() {
        public void onClick(View v) {
            openLogin();
        }
    };

    View.OnClickListener nextClickListener = new View.OnClickListener() {
        public void onClick(View v) {
            if (pager.getCurrentItem() < PAGES.length - 1) {
                pager.setCurrentItem(pager.getCurrentItem() + 1);
            } else {
                openLogin();
            }
        }
    };

    private final ViewPager.OnPageChangeListener pageListener = new ViewPager.OnPageChangeListener() {
        @Override
        public void onPageScrollStateChanged(final int state) {
        }

        @Override
        public void onPageScrolled(final int position, final float positionOffset, final int pixels) {
        }

        /**
         * For position 0 the button reads skip and runs skipClickListener; any higher position shows
         * continue with nextClickListener. A position of exactly 2 also calls showLastPage.
         */
        @Override
        public void onPageSelected(final int position) {
            updateIndicators(position);

            if (position > 0) {
                nextButton.setText(context.getString(R.string.cont));
                nextButton.setOnClickListener(nextClickListener);
            } else {
                nextButton.setText(context.getString(R.string.skip));
                nextButton.setOnClickListener(skipClickListener);
            }
            if (position == 2) {
                showLastPage(WelcomeActivity.this);
            }
        }
    };

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Result 1 means the sign-up finished: close the onboarding as well.
        if (resultCode == 1) {
            setResult(1);
            finish();
        }
    }

    @Override
    public String getScreenName() {
        return ScreenNames.screenNames.get(WelcomeActivity.class.getName());
    }
}
