/*
 * Binds a list of Comment objects to list rows built from the comment_row layout. getView either
 * inflates a new row and stores its four child views in a ViewHolder tag, or reuses a recycled row
 * through that tag, then fills in author, text, date, colours and the profile picture. Pictures
 * load through the image loader held by the AppController singleton.
 */
package com.lorravio.booleam.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.android.volley.toolbox.ImageLoader;
import com.android.volley.toolbox.NetworkImageView;
import com.lorravio.booleam.R;
import com.lorravio.booleam.app.AppController;
import com.lorravio.booleam.models.Comment;
import com.lorravio.booleam.util.BooleamUtils;

import java.util.List;

public class CommentRowAdapter extends BaseAdapter {
    
    private List<Comment> elements;
    /**
     * Package-private and fetched again in getView when null, so a loader is set before
     * setImageUrl uses it.
     */
    ImageLoader imageLoader;
    private Context mContext;
    
    public CommentRowAdapter(Context context, List<Comment> elements) {
    	this.imageLoader = AppController.getInstance().getImageLoader();
        this.mContext = context;
        this.elements = elements;
    }
    
    /**
     * Keeps the child views found once per inflated row, so a recycled row can skip findViewById.
     */
    public class ViewHolder {
    	NetworkImageView userProfilePic;
    	TextView dateText;
    	TextView autorText;
    	TextView commentText;
    }
    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
    	ViewHolder holder = null;
    	final Comment c = elements.get(position);
		if (imageLoader == null)
			imageLoader = AppController.getInstance().getImageLoader();
        if (convertView == null) {
        	convertView = LayoutInflater.from(mContext).inflate(R.layout.comment_row, parent,
        			false);    
        	holder = new ViewHolder();    	    
        	holder.autorText = (TextView) convertView.findViewById(R.id.commentRowUser);
	        holder.commentText = (TextView) convertView.findViewById(R.id.commentRowComment);
	        holder.dateText = (TextView) convertView.findViewById(R.id.commentRowDate);
	        holder.userProfilePic =  (NetworkImageView) convertView.findViewById(R.id.imageViewCommentRowProfile);
	        
	        // The else branch casts this tag back, so every row this adapter inflates must set it
	        // before it is returned.
	        convertView.setTag(holder);
        }
        else {
        	holder = (ViewHolder) convertView.getTag();
        }
        holder.autorText.setText(c.getUser());
        holder.commentText.setText(c.getComment());
        holder.dateText.setText(c.getDate());
        holder.autorText.setTextColor(mContext.getResources().getColor(R.color.green));
        holder.dateText.setTextColor(mContext.getResources().getColor(R.color.black_overlay));
        // The URL is BooleamUtils.imagesDomain with the comment's image path appended; the shared
        // loader fetches it.
        holder.userProfilePic.setImageUrl(BooleamUtils.imagesDomain+c.getImage(), imageLoader);
        return convertView;
    }

    @Override
    public int getCount() {
        // A null list counts as empty, so the view shows no rows.
        return (elements == null) ? 0 : elements.size();
    }
    
    @Override
    public Object getItem(int position) {

        return elements.get(position);
    }

    @Override
    public long getItemId(int position) {

        // Ids are just positions, so they change when items are added or removed.
        return position;
    }
    
    

}
