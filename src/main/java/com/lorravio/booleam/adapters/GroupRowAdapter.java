/*
 * Shows groups in rows built from the contact_row layout: the group name and a follower-count line
 * go in the two text fields, and an icon is chosen by group id or description. Selection works
 * through a SparseBooleanArray of selected positions, which tints rows; each selection change
 * redraws the list.
 */
package com.lorravio.booleam.adapters;

import android.content.Context;
import android.graphics.Color;
import android.util.SparseBooleanArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.lorravio.booleam.R;
import com.lorravio.booleam.models.Group;

import java.util.List;

public class GroupRowAdapter extends BaseAdapter {
    
    private List<Group> elements;
    
    private Context mContext;
    /**
     * Only selected positions are stored, since deselected ones are deleted, so size() is the
     * number of selected groups.
     */
    private SparseBooleanArray mSelectedItemsIds;
    public GroupRowAdapter(Context context, List<Group> elements, String id_owner, String id_user) {
        this.mContext = context;
        this.elements = elements;
        mSelectedItemsIds = new SparseBooleanArray();
    }
    
    public void toggleSelection(int position) {
        selectView(position, !mSelectedItemsIds.get(position));
    }
    
    public void removeSelection() {
        // Swaps in a new array, so arrays returned earlier by getSelectedIds keep their old
        // entries.
        mSelectedItemsIds = new SparseBooleanArray();
        notifyDataSetChanged();
    }
    
    public void selectView(int position, boolean value) {
        if (value)
            mSelectedItemsIds.put(position, value);
        else
            mSelectedItemsIds.delete(position);
        notifyDataSetChanged();
    }
    
    public int getSelectedCount() {
        return mSelectedItemsIds.size();
    }
    
    public SparseBooleanArray getSelectedIds() {
        return mSelectedItemsIds;
    }
    @Override
    public int getCount() {
        return (elements == null) ? 0 : elements.size();
    }
    
    @Override
    public Group getItem(int position) {
        return elements.get(position);
    }

    @Override
    public long getItemId(int position) {
        // Ids are the groups' own ids, not positions, so they stay the same when the list order
        // changes.
        return elements.get(position).getId_group();
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
    	Group group = elements.get(position);
        // A new row is inflated on each call. Its username field shows the group name and its name
        // field shows the member line.
        RelativeLayout rowLayout = (RelativeLayout)LayoutInflater.from(mContext).inflate(R.layout.contact_row, parent,
        				false);       	   
        ImageView groupPic = (ImageView) rowLayout
        		.findViewById(R.id.profile_pic);
        TextView groupName = (TextView) rowLayout
        		.findViewById(R.id.textFollowingMemberUsername);
        TextView totalMembers = (TextView) rowLayout
        		.findViewById(R.id.textFollowingMemberName);
      
        // The fixed friends and acquaintances groups (ids 5 and 6) come first, but not in search results
        switch(group.getId_group()) {
        case 5:
        	groupName.setText(mContext.getResources().getString(R.string.Friends));
    		break;
        case 6:
        	groupName.setText(mContext.getResources().getString(R.string.Acquaintances));
    		break;
		// Any other group id shows its stored description.
		default:
			groupName.setText(group.getDescription());
		}
        // The Followers string, ": " and the contact count; for example, a group with 12 contacts
        // ends in ": 12".
        totalMembers.setText(mContext.getResources().getString(R.string.Followers) + ": " 
        		+ group.getContacts());
        // The picture also depends on the group. For other groups, a description matching "No
        // Group" in any case gets its own icon and the rest share one.
        if(group.getId_group() == 5)
        	groupPic.setBackgroundResource(R.drawable.friend);
        else if(group.getId_group() == 6)
        	groupPic.setBackgroundResource(R.drawable.known);
        else 
        	if(group.getDescription().equalsIgnoreCase("No Group"))				
        		groupPic.setBackgroundResource(R.drawable.no_group);
        	else
        		groupPic.setBackgroundResource(R.drawable.all_group);
        // Selected positions get the fixed colour and all others white, recomputed from the
        // selection array on each call.
        rowLayout.setBackgroundColor(mSelectedItemsIds.get(position) ? 0x9934B5E4
                : Color.WHITE);

        return rowLayout;
    }


}
