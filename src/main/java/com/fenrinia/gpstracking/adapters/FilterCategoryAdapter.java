/*
 * Supplies the rows of a category filter spinner, pairing each label with the icon at the same
 * index. The closed spinner shows only the label and a down arrow. The open list shows each icon,
 * and an up arrow only on the first entry. Whichever entry matches the spinner's current selection
 * gets the primary colour.
 */
package com.fenrinia.gpstracking.adapters;

import android.content.Context;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import com.fenrinia.gpstracking.R;

public final class FilterCategoryAdapter extends ArrayAdapter<String> {

    Context context;

    int layoutResId;

    /**
     * getCount returns the length of this array, so icons needs at least as many entries for
     * buildView's index not to run past its end.
     */
    String[] categories;

    int[] icons;

    Spinner spinner;

    public FilterCategoryAdapter(Context context,
                               String[] categories,
                                 int[] icons,
                               Spinner spinner) {
        // No list is passed to ArrayAdapter; getCount is overridden, and rows come from categories
        // and icons.
        super(context, R.layout.filter_category_row);

        this.context = context;
        this.layoutResId = R.layout.filter_category_row;
        this.categories = categories;
        this.icons = icons;
        this.spinner = spinner;
    }

    @Override
    public View getDropDownView(int position, View convertView, ViewGroup parent) {
        return buildView(position, convertView, parent, false);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        return buildView(position, convertView, parent, true);
    }

    @Override
    public int getCount() {
        return categories.length;
    }

    /**
     * closed is true for the collapsed spinner face and false for open drop-down rows; one holder
     * per inflated view caches its three child views.
     */
    private View buildView(int position, View convertView, ViewGroup parent, boolean closed) {
        CategoryViewHolder holder;

        if (convertView == null) {
            holder = new CategoryViewHolder();

            LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            convertView = inflater.inflate(layoutResId, parent, false);

            holder.labelView = (TextView) convertView.findViewById(R.id.tvCategory);
            holder.iconView = (ImageView) convertView.findViewById(R.id.ivIconType);
            holder.arrowView = (ImageView) convertView.findViewById(R.id.ivExpandMore);
            convertView.setTag(holder);
        } else {
            holder = (CategoryViewHolder) convertView.getTag();
        }

        holder.arrowView.setColorFilter(ContextCompat.getColor(context, R.color.grey_menu));
        holder.labelView.setTextColor(ContextCompat.getColor(context, R.color.grey_menu));
        holder.iconView.setImageResource(icons[position]);

        // The collapsed face hides the icon and points the arrow down, while drop-down rows show
        // icons, and only the first row points the arrow up.
        if (closed) {
            holder.iconView.setVisibility(View.GONE);
            holder.arrowView.setImageResource(R.drawable.ic_arrow_drop_down_black_18dp);
            holder.arrowView.setVisibility(View.VISIBLE);
        } else {
            holder.iconView.setVisibility(View.VISIBLE);

            if (position == 0) {
                holder.arrowView.setImageResource(R.drawable.ic_arrow_drop_up_black_18dp);
                holder.arrowView.setVisibility(View.VISIBLE);
            } else {
                holder.arrowView.setVisibility(View.GONE);
            }
        }

        // The grey set above is replaced with black at 12 sp for every row, and the selected row
        // is recoloured below.
        holder.labelView.setTextColor(Color.BLACK);
        holder.labelView.setTextSize(12);
        holder.labelView.setText(categories[position]);

        // The selection is read from the spinner at bind time, so the highlight follows the
        // current choice.
        if (position == spinner.getSelectedItemPosition()) {
            holder.labelView.setTextColor(ContextCompat.getColor(context, R.color.base_color_primary));
        }

        return convertView;
    }

    final class CategoryViewHolder {

        TextView labelView;
        ImageView iconView;
        ImageView arrowView;

    }

}
