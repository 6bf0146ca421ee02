/*
 * Lists countries in a RecyclerView sorted by name, drawing the currently selected country in the
 * primary color and marking it with an icon. The adapter keeps the full list it was given and a
 * separate displayed list. CountryFilter builds a subset of the full list, and publishResults
 * swaps it into the displayed list, re-sorts it and refreshes the rows. A row click tags the
 * clicked view with its Country and passes the view on to the listener supplied by the caller.
 */
package com.fenrinia.gpstracking.ui.countrypicker;

import android.app.Activity;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Filter;
import android.widget.Filterable;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.RecyclerView;

import com.fenrinia.gpstracking.R;
import com.fenrinia.gpstracking.ui.CountryPickerActivity;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public final class CountryAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> implements Filterable
{
    private LayoutInflater inflater;
    private Context context;
    private Activity activity;

    private View.OnClickListener clickListener;

    /**
     * The caller's list itself, which nothing here changes; each filtering pass starts from it.
     */
    private List<Country> allCountries;
    /**
     * What the rows show: adapter positions index into this list, which the filter rewrites in
     * place.
     */
    private List<Country> displayedCountries;
    public CountryAdapter(Activity activity, 
           		View.OnClickListener clickListener,  		
               List<Country> displayedCountries)
    {
        this.allCountries = displayedCountries;
        this.displayedCountries = new ArrayList<>(displayedCountries);
        this.activity = activity;
        this.context = activity;
        inflater = LayoutInflater.from(this.activity);
        this.clickListener = clickListener;
        // Only the displayed copy is sorted, so the caller's list keeps its own order.
        Collections.sort(this.displayedCountries);
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder baseHolder, int position)
    {
        Country country = displayedCountries.get(position);
        CountryViewHolder holder = (CountryViewHolder) baseHolder;
        holder.nameView.setText(country.name);
        holder.codeView.setText("+" + country.dialCode);

        // Compares countryCode rather than object identity, so an equal country from another list
        // still counts as selected.
        if (CountryPickerActivity.selectedCountry != null &&
                country.countryCode.equals(CountryPickerActivity.selectedCountry.countryCode))
        {
            holder.nameView.setTextColor(
            			ContextCompat.getColor(context, R.color.base_color_primary));
            holder.codeView.setTextColor(
            			ContextCompat.getColor(context, R.color.base_color_primary));
            holder.selectedIcon.setColorFilter(
            			ContextCompat.getColor(context, R.color.base_color_primary));
            holder.selectedIcon.setVisibility(View.VISIBLE);
        }
        else
        {
            // Rows are recycled, so this branch must undo every change the selected branch made to
            // text colors, icon tint and icon visibility.
            holder.nameView.setTextColor(
            			ContextCompat.getColor(context, R.color.light_grey));
            holder.codeView.setTextColor(
            			ContextCompat.getColor(context, R.color.light_grey));
            holder.selectedIcon.clearColorFilter();
            holder.selectedIcon.setVisibility(View.INVISIBLE);
        }
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup viewGroup, int i)
    {
        View view = inflater.inflate(R.layout.country_item_row, viewGroup, false);
        return new CountryViewHolder(view);
    }

    public class CountryViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener
    {
        TextView nameView;
        TextView codeView;
        ImageView selectedIcon;

        public CountryViewHolder(View itemView)
        {
            super(itemView);
            itemView.setOnClickListener(this);
            nameView = (TextView) itemView.findViewById(R.id.tvCountryName);
            codeView = (TextView) itemView.findViewById(R.id.tvCountryCode);
            selectedIcon = (ImageView) itemView.findViewById(R.id.ivCountrySelected);
        }

        @Override
        public void onClick(View view)
        {
            // The Country rides on the view tag, so the shared listener can tell which row was
            // clicked.
            view.setTag(displayedCountries.get(getAdapterPosition()));
            clickListener.onClick(view);
        }
    }	
    
    @Override
    public int getItemCount()
    {
        return displayedCountries.size();
    }
    
	@Override
	public Filter getFilter()
	{
		return new CountryFilter();
	}

	final class CountryFilter extends Filter
	{
		@Override
		protected FilterResults performFiltering(CharSequence charSequence)
		{
			FilterResults filterResults = new FilterResults();
			ArrayList<Country> filtered = new ArrayList<>();
			for (Country country : allCountries)
			{
				// An empty query keeps every country.
				if (charSequence.length() > 0)
				{
					// Case-insensitive substring match on name or dial code: the query "ger" keeps
					// a country named "Germany", and the query "44" keeps one whose dial code is
					// "44".
					if (!(country.name.toLowerCase().contains(charSequence.toString()
						.toLowerCase()) || country.dialCode.toLowerCase().contains(charSequence
						.toString().toLowerCase())))
					{
						continue;
					}
				}
				filtered.add(country);
			}
			filterResults.values = filtered;
			filterResults.count = filtered.size();
			return filterResults;
		}

		@Override
		protected void publishResults(CharSequence charSequence, FilterResults filterResults)
		{
			// Both branches clear the displayed list; with no matches it simply stays empty.
			if (filterResults.count > 0)
			{
				displayedCountries.clear();
				displayedCountries.addAll((ArrayList<Country>) filterResults.values);
			}
			else
			{
				displayedCountries.clear();
			}
			// Filtered entries follow the order of the full list, which need not be sorted, so the
			// result is sorted again here.
			Collections.sort(displayedCountries);
			notifyDataSetChanged();
		}
	}
}
