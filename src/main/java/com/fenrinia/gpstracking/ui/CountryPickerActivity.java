/*
 * Shows a searchable list of countries that have a dial code and hands the tapped one back to the
 * caller. onCreate builds the list from the platform's ISO country codes and gives it to a
 * CountryAdapter shown in a RecyclerView. It also wires a search bar whose text goes to the
 * adapter's filter on every change. Tapping a row reads the Country stored as that row's view tag,
 * saves it in the static selectedCountry and finishes with RESULT_OK. The caller therefore reads
 * the choice from that field, since no result Intent is set.
 */
package com.fenrinia.gpstracking.ui;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.MenuItem;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.brarinix.fenrinia.api.util.Logger;
import com.fenrinia.gpstracking.R;
import com.fenrinia.gpstracking.app.ScreenNames;
import com.fenrinia.gpstracking.app.ZmActivity;
import com.fenrinia.gpstracking.ui.countrypicker.Country;
import com.fenrinia.gpstracking.ui.countrypicker.CountryAdapter;
import com.fenrinia.gpstracking.ui.countrypicker.CountryCodes;
import com.fenrinia.gpstracking.ui.factory.ToolbarManager;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

public class CountryPickerActivity extends ZmActivity {

	private Context context;
	private AppCompatActivity activity;
	/**
	 * Lists countries vertically through the LinearLayoutManager and adapter set at the end of
	 * onCreate.
	 */
	private RecyclerView recyclerView;
	private List<Country> countries;
	private ToolbarManager toolbarHelper;

	/**
	 * Holds the tapped country and is assigned here only by the row click handler, before finish,
	 * so it is already set when the launching screen receives RESULT_OK.
	 */
	public static Country selectedCountry;

	@Override
	public final String getScreenName() {
		return ScreenNames.screenNames.get(CountryPickerActivity.class.getName());
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		this.context = this;
		this.activity = this;

		setContentView(R.layout.activity_country_picker);

		toolbarHelper = new ToolbarManager(this, context, 2);
		toolbarHelper.setTitle(R.string.filter_country_name);

		searchEditText = findViewById(R.id.etSearchView);
		clearSearchButton = findViewById(R.id.ivSearchClear);
		titleView = findViewById(R.id.tvTitle);
		searchButton = findViewById(R.id.ivSearchButton);

		searchButton.setColorFilter(ContextCompat.getColor(context, R.color.base_color_icons));
		clearSearchButton.setColorFilter(ContextCompat.getColor(context, R.color.base_color_icons));

		searchEditText.setHint(getString(R.string.filter_country_name));
		searchEditText.addTextChangedListener(new TextWatcher() {
			@Override
			public void afterTextChanged(Editable s) {}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {}

			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
				// Typing can only happen after onCreate has returned, so countryAdapter, which is
				// assigned at the end of onCreate, is set before the first keystroke reaches this
				// filter.
				countryAdapter.getFilter().filter(s);
			}
		});

		searchEditText.setOnFocusChangeListener(new View.OnFocusChangeListener() {
			@Override
			public void onFocusChange(View view, boolean hasFocus) {
				// The search icon handler requests focus on this field, so opening the search also
				// raises the soft keyboard.
				if (hasFocus) {
					InputMethodManager imm =
							(InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
					imm.showSoftInput(searchEditText, InputMethodManager.SHOW_IMPLICIT);
				}
			}
		});

		clearSearchButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Emptying the text fires onTextChanged, which passes an empty string to the
				// adapter's filter; the search bar itself stays shown.
				searchEditText.setText("");
			}
		});

		searchButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				// Swaps the title and search icon for the input field and the clear button, which
				// start hidden in the layout's default state.
				titleView.setVisibility(View.GONE);
				searchButton.setVisibility(View.GONE);

				clearSearchButton.setVisibility(View.VISIBLE);
				searchEditText.setVisibility(View.VISIBLE);

				searchEditText.requestFocus();
			}
		});

		countries = new ArrayList<Country>();

		String[] isoCountries = Locale.getISOCountries();
		for (String country : isoCountries) {
			// Countries with no known dial code are skipped, so the list can be shorter than the
			// platform's ISO list.
			String dialCode =  CountryCodes.getDialCode(country);

			if (dialCode != null) {
				Country c = new Country();
				c.dialCode = dialCode;
				c.countryCode = country;

				// An empty language plus the ISO code gives a region-only locale whose display
				// name uses the device's default language, for example "BR" shows as Brazil when
				// the default is English.
				Locale locale = new Locale("", country);
				c.name = locale.getDisplayCountry();

				countries.add(c);
			}
		}

		recyclerView = findViewById(R.id.rvCountries);
		LinearLayoutManager layoutManager = new LinearLayoutManager(this.context);
		recyclerView.setLayoutManager(layoutManager);
		countryAdapter = new CountryAdapter(activity, itemClickListener, countries);
		recyclerView.setAdapter(countryAdapter);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// A null item counts as handled, the toolbar's home arrow behaves like the back button,
		// and every other item goes to the superclass.
		if (item == null)
            return true;

        switch (item.getItemId()) {

			case android.R.id.home:
				onBackPressed();
				break;

            default:
                return super.onOptionsItemSelected(item);
        }
        return true;
	}

	CountryAdapter countryAdapter;

	private View.OnClickListener itemClickListener = new View.OnClickListener() {
		@Override
		public final void onClick(View v) {
			try {
				// The row view's tag must be a Country; another type throws ClassCastException,
				// which is caught and logged, and a null tag clears selectedCountry and leaves the
				// screen open.
				selectedCountry = (Country) v.getTag();

				if (selectedCountry != null) {
					setResult(Activity.RESULT_OK);
					finish();
				}
			} catch (Exception e) {
				Logger.log(getClass().getName(), "onCountryClicked: " + e.getMessage());
			}
			return;
		}
	};

	EditText searchEditText;
	ImageView clearSearchButton;
	TextView titleView;
	ImageView searchButton;

}
