package com.fenrinia.gpstracking.ui.carouselPermissions;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentPagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.brarinix.fenrinia.api.util.Logger;
import com.fenrinia.gpstracking.R;
import com.fenrinia.gpstracking.app.ZmActivity;
import com.fenrinia.gpstracking.ui.AlertsSetup;
import com.fenrinia.gpstracking.ui.Main;

/**
 * Six pages after the sign-up: location, location settings, activity recognition, contacts and
 * phone state, each asked for with its page's button (request code 101), then the last page opens
 * Main with the extras this screen was given (DeviceSetup, AlertsSetup). The family's first admin
 * (needCreateAlerts) goes on to AlertsSetup first, which opens this screen again when its alerts
 * are made: the pages were gone through (permissionsAsked), so it goes on to Main at once.
 */
public class CarouselPermissionActivity extends ZmActivity
{
	private static final int[] PAGES = {R.layout.carousel_page_1, R.layout.carousel_page_2, R.layout.carousel_page_3,
			R.layout.carousel_page_4, R.layout.carousel_page_5, R.layout.carousel_page_6};

	ViewPager pager;
	Button previousButton;
	Button nextButton;
	private Button actionButton;
	private int selectedPage;

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		if (getIntent().getBooleanExtra("permissionsAsked", false))
		{
			openMain();
			return;
		}
		setContentView(R.layout.carousel_permission);

		previousButton = (Button) findViewById(R.id.btnCarouselPrevious);
		nextButton = (Button) findViewById(R.id.btnCarouselNext);
		actionButton = (Button) findViewById(R.id.btnCarouselAction);
		previousButton.setOnClickListener(new PreviousClickListener(this));
		nextButton.setOnClickListener(new NextClickListener(this));

		pager = (ViewPager) findViewById(R.id.vpCarousel);
		pager.setAdapter(new FragmentPagerAdapter(getSupportFragmentManager(),
				FragmentPagerAdapter.BEHAVIOR_RESUME_ONLY_CURRENT_FRAGMENT)
		{
			@Override
			public Fragment getItem(int position)
			{
				return CarouselPermissionFragment.newInstance(PAGES[position]);
			}

			@Override
			public int getCount()
			{
				return PAGES.length;
			}
		});
		PageChangeListener pageListener = new PageChangeListener(this);
		pager.addOnPageChangeListener(pageListener);
		pageListener.onPageSelected(0);
	}

	void markPageSelected(int position)
	{
		selectedPage = position;
	}

	/** Gives the page's button its job: a permission, the location settings, or the next screen. */
	void onPageShown(int position)
	{
		actionButton.setText(position == PAGES.length - 1 ? R.string.cont : R.string.carousel_allow);
		switch (position)
		{
			case 0: actionButton.setOnClickListener(new LocationClickListener(this)); break;
			case 1: actionButton.setOnClickListener(new LocationSettingsClickListener(this)); break;
			case 2: actionButton.setOnClickListener(new ActivityRecognitionClickListener(this)); break;
			case 3: actionButton.setOnClickListener(new ContactsClickListener(this)); break;
			case 4: actionButton.setOnClickListener(new PhoneStateClickListener(this)); break;
			default: actionButton.setOnClickListener(new View.OnClickListener()
			{
				public void onClick(View v)
				{
					if (getIntent().getBooleanExtra("needCreateAlerts", false))
					{
						openAlertsSetup();
					}
					else
					{
						openMain();
					}
				}
			});
		}
	}

	void onLocationPermissionClicked()
	{
		Logger.log("CarouselPermissionActivity", "location permission asked");
	}

	void onActivityRecognitionClicked()
	{
		Logger.log("CarouselPermissionActivity", "activity recognition permission asked");
	}

	void onContactsPermissionClicked()
	{
		Logger.log("CarouselPermissionActivity", "contacts permission asked");
	}

	void onPhoneStatePermissionClicked()
	{
		Logger.log("CarouselPermissionActivity", "phone state permission asked");
	}

	/** The settings screen gives no result: the carousel goes on to the next page at once. */
	void onLocationSettingsClicked()
	{
		pager.setCurrentItem(selectedPage + 1);
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults)
	{
		super.onRequestPermissionsResult(requestCode, permissions, grantResults);
		if (requestCode == 101)
		{
			pager.setCurrentItem(selectedPage + 1);
		}
	}

	private void openMain()
	{
		Intent intent = new Intent(this, Main.class);
		if (getIntent().getExtras() != null)
		{
			intent.putExtras(getIntent().getExtras());
		}
		intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
		startActivity(intent);
		finish();
	}

	/** The first alerts, with the extras this screen was given. */
	private void openAlertsSetup()
	{
		Intent intent = new Intent(this, AlertsSetup.class);
		intent.putExtras(getIntent().getExtras());
		intent.putExtra("permissionsAsked", true);
		startActivity(intent);
		finish();
	}

	@Override
	public String getScreenName()
	{
		return "CarouselPermissionActivity";
	}
}
