package com.fenrinia.gpstracking.adapters;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.Filter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.fenrinia.gpstracking.R;
import com.fenrinia.gpstracking.adapters.items.MapItem;
import com.fenrinia.gpstracking.general.AppUtils;
import com.fenrinia.gpstracking.ui.analytics.AnalyticsTracker;

import java.util.ArrayList;
import java.util.List;

public final class ContactsAdapter extends ArrayAdapter {
	private Context context;
	private ArrayList<MapItem> items = null;
	private static int rowLayoutRes = R.layout.contact_line; 
	private Bitmap defaultAvatar;
	private ContactsFilter filter;
	private Runnable pendingRunnable;
	public static ArrayList<MapItem> selectedItems = new ArrayList<MapItem>();
	public static List<Long> selectedIds = null;
	public static boolean showSections = true;
	private CheckBox lastCheckBox = null;
	private Integer firstRecommendedPos, firstContactPos;
	
	private ArrayList<MapItem> allItems = new ArrayList<MapItem>(); 
	private final Object lock = new Object();
	
	public ContactsAdapter(final Context context, final ArrayList<MapItem> items, final List<Long> selectedIds) {
		super(context, rowLayoutRes, items);
		this.context = context;
		this.items = items;
		pendingRunnable = null;
		defaultAvatar = BitmapFactory.decodeResource(context.getResources(), R.drawable.ic_device);
		setAllItems(items);		
		
		
		ContactsAdapter.selectedItems.clear();
		if (selectedIds.size() > 0) {
			ContactsAdapter.selectedIds = selectedIds;
		} else {
			ContactsAdapter.selectedIds = new ArrayList<Long>();
		}
	}
	
	private void setAllItems(ArrayList<MapItem> items) {
		allItems.clear();
		for(MapItem item : items)
		{
			allItems.add(item);
		}
	}
	
	@Override
	public int getCount() {
		synchronized (lock) {
			return (items != null) ? items.size() : 0;
		}
	}

	@Override
	public Object getItem(int i) {
		return getItemAt(i);
	}

	private MapItem getItemAt(int index) {
		synchronized (lock) {
			return (items != null) ? items.get(index) : null;
		}
	}
	
	@Override
	public View getView(final int pos, final View convertView, final ViewGroup parent) {
	    View row = convertView;
	    ContactViewHolder holder = null;

	    if(row == null)
	    {
            holder = new ContactViewHolder();
	        final LayoutInflater inflater = ((Activity)context).getLayoutInflater();
	        row = inflater.inflate(rowLayoutRes, parent, false);
            holder.rowLayout = (RelativeLayout) row.findViewById(R.id.rlContactLine);
	        holder.nameView = (TextView)row.findViewById(R.id.tvName);
	        holder.descriptionView = (TextView)row.findViewById(R.id.tvDescription);
	        holder.avatarView = (ImageView)row.findViewById(R.id.ivContactAvatar);
	        holder.checkBox = (CheckBox)row.findViewById(R.id.cbContact);
            holder.sectionView = (TextView)row.findViewById(R.id.tvSectionStarred);			
	        holder.invitesLayout = (LinearLayout)row.findViewById(R.id.llDescriptionInvites);
	        	        
	        row.setTag(holder);
	    }
	    else
	    {
	        holder = (ContactViewHolder)row.getTag();
	    }

	    final MapItem data = items.get(pos);
	    
	    holder.nameView.setText(data.getName());
	    
	    if (ContactsAdapter.showSections) {
		    if (data.isRecommended()) {
			    	holder.sectionView.setText(context.getString(R.string.recommended_contacts));	
			    	if (firstRecommendedPos == null) {
			    		holder.sectionView.setVisibility(View.VISIBLE);
			    		firstRecommendedPos = pos;	
			    	} else if (firstRecommendedPos.intValue() == pos) {
			    		holder.sectionView.setVisibility(View.VISIBLE);
			    	} else {
			    		holder.sectionView.setVisibility(View.GONE);
			    	}		    	
			    } else {
			    	holder.sectionView.setText(context.getString(R.string.contacts));
			    	if (firstContactPos == null) {
			    		holder.sectionView.setVisibility(View.VISIBLE);
			    		firstContactPos = pos;	
			    	} else if (firstContactPos.intValue() == pos) {
			    		holder.sectionView.setVisibility(View.VISIBLE);
			    	} else {
			    		holder.sectionView.setVisibility(View.GONE);
			    	}
			    }
	    } else {
	    	holder.sectionView.setVisibility(View.GONE);
	    }
	    
	    
	    final String phoneNumber = AppUtils.formatPhoneNumber(data.getPhoneNumber(),this.context);
        holder.descriptionView.setText(phoneNumber);    
        
	    holder.checkBox.setTag(data);
	    holder.checkBox.setOnCheckedChangeListener(null);
	    
	    
	    
	    
	    if (ContactsAdapter.selectedIds != null && ContactsAdapter.selectedIds.contains(data.getId())) {
	    	holder.checkBox.setChecked(true);
	    	if (!selectedItems.contains(data)) {
	    		selectedItems.add(data);
	    	}
	    } else {
	    	holder.checkBox.setChecked(false);
	    }
	    
	    if (data.getPhoto() != null) {
	    	holder.avatarView.setImageBitmap(data.getPhoto());
	    } else {
	    	final Bitmap bm = AppUtils.loadContactPhoto(context.getContentResolver(), data.getId());
	    	if (bm != null) {
	    		data.setPhoto(bm);
	    		holder.avatarView.setImageBitmap(bm);
	    	} else {
	    		data.setPhoto(defaultAvatar);
	    		holder.avatarView.setImageBitmap(defaultAvatar);
	    	}
	    }
	    
	    
        holder.checkBox.setVisibility(View.VISIBLE);
        holder.checkBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                AnalyticsTracker.logEvent("clk", "contacts_contactSelected");
                
                MapItem selectedItem = (MapItem)buttonView.getTag();
            	
            	List<Long> tempSelectedIds = new ArrayList<Long>();
            	ArrayList<MapItem> tempSelectedItems = new ArrayList<MapItem>();
            	for(Long value : ContactsAdapter.selectedIds) {
            		if (!tempSelectedIds.contains(value)) {
            			tempSelectedIds.add(value);
            		}
            	}

            	for(Long item : ContactsAdapter.selectedIds){
            		for(MapItem mapItem : ContactsAdapter.selectedItems){
            			if(item == mapItem.getId())
            				tempSelectedItems.add(mapItem);
            		}
            	}
            	
            	ContactsAdapter.selectedIds = tempSelectedIds;
            	ContactsAdapter.selectedItems = tempSelectedItems;
            	notifyDataSetChanged();
            	
                if (isChecked) {
                	if (!ContactsAdapter.selectedIds.contains(selectedItem.getId())) {
                		final long contactId = selectedItem.getId();
    		        	if (selectedItem != null && buttonView != null){		        	
		        			ContactsAdapter.selectedIds.add(contactId);
		        			ContactsAdapter.selectedItems.add(selectedItem);
		        		}
                	}
                } else {
                	if (ContactsAdapter.selectedIds.contains(selectedItem.getId())) {
                		ContactsAdapter.removeSelected(selectedItem.getId());
                	}
                }
            }
        });
        
        holder.rowLayout.setOnClickListener(new View.OnClickListener()
		{ 
            @Override
            public void onClick(View arg0)
            {
                AnalyticsTracker.logEvent("clk", "contacts_contactSelected");		            	
            	CheckBox checkBox = (CheckBox) arg0.findViewById(R.id.cbContact);
            	
            	MapItem selectedItem = (MapItem)checkBox.getTag();
            	
            	if (!checkBox.isChecked()) {
                	checkBox.setChecked(true);
                } else {
                	checkBox.setChecked(false);
                }
            	
            	
            	List<Long> tempSelectedIds = new ArrayList<Long>();
            	ArrayList<MapItem> tempSelectedItems = new ArrayList<MapItem>();
            	for(Long value : ContactsAdapter.selectedIds) {
            		if (!tempSelectedIds.contains(value)) 
            			tempSelectedIds.add(value);
            	}
            	
            	for(Long item : ContactsAdapter.selectedIds) {
            		for(MapItem mapItem : ContactsAdapter.selectedItems) {
            			if(item== mapItem.getId())
            				tempSelectedItems.add(mapItem);
            		}
            	}
            	
            	ContactsAdapter.selectedIds = tempSelectedIds;
            	ContactsAdapter.selectedItems = tempSelectedItems;
            	notifyDataSetChanged();
            	
            	if (checkBox.isChecked()){
            		if (!ContactsAdapter.selectedIds.contains(selectedItem.getId())) {
            			final long  contactId = selectedItem.getId();
                		if (selectedItem != null && checkBox != null){		        	
                			ContactsAdapter.selectedIds.add(contactId);
                			ContactsAdapter.selectedItems.add(selectedItem);
                		}
            		}
            	} else {
            		if (ContactsAdapter.selectedIds.contains(selectedItem.getId())) {
            			ContactsAdapter.removeSelected(selectedItem.getId());
            		}
            	}
            }
		});
	    
	    return row;
	}

	private static void removeSelected(long accountId) {
		if (ContactsAdapter.selectedItems == null)
			return;
		if (ContactsAdapter.selectedItems.size() <= 0)
			return;
		
		ContactsAdapter.selectedIds.remove(Long.valueOf(accountId));
		for (MapItem i : ContactsAdapter.selectedItems) {
			if (i.getId() == accountId) {
				ContactsAdapter.selectedItems.remove(i);
				break;
			}
		}

	}	
	
	public Filter getContactsFilter() {
		if (filter == null) {
			filter = new ContactsFilter();
		}
		return filter;
	}
	
	private final class ContactsFilter extends Filter {
		@Override
		protected FilterResults performFiltering(CharSequence prefix) {
			FilterResults results = new FilterResults();

			if (prefix == null || prefix.length() == 0) {
				synchronized (lock) {
					results.values = allItems;
					results.count = allItems.size();
				}
			} else {
				synchronized (lock) {
					final String prefixString = prefix.toString().toLowerCase();

					final ArrayList<MapItem> allvalues = new ArrayList<MapItem>();
					allvalues.addAll(allItems);

					final ArrayList<MapItem> onfiltervalues = new ArrayList<MapItem>();
					
					for (MapItem object : allvalues) {
						String value = object.getName();
						if (value.toLowerCase().startsWith(prefixString)) {
							onfiltervalues.add(object);
						} 
					}
					results.values = onfiltervalues;
					results.count = onfiltervalues.size();
				}
			}

			return results;
		}

		@Override
		protected void publishResults(CharSequence prefix, FilterResults results) {
			synchronized (lock) {
				ArrayList<MapItem> values = (ArrayList<MapItem>) results.values;
				firstRecommendedPos = null;
				firstContactPos = null;
				notifyDataSetChanged();
				clear();
				for(MapItem event : values) {
					add(event);
				}
			}
		}

	}

    private static final class ContactViewHolder {
        public RelativeLayout 	rowLayout;
        public TextView      	nameView;
        public TextView      	descriptionView;
        public TextView      	sectionView;
        public ImageView        avatarView;
        public CheckBox         checkBox;
        public LinearLayout 	invitesLayout;
    }   
	
}
