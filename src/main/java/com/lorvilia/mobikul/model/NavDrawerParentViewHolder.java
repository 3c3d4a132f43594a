/*
 * Parent row holder for the drawer list that finds its title text and circular image once, when
 * the row view is created.
 */
package com.lorvilia.mobikul.model;

import android.view.View;
import android.widget.TextView;

import com.bignerdranch.expandablerecyclerview.ViewHolder.ParentViewHolder;
import com.lorvilia.mobikul.R;

import de.hdodenhof.circleimageview.CircleImageView;

public class NavDrawerParentViewHolder extends ParentViewHolder {

    public TextView mTitle;
    public CircleImageView mImage;

    public NavDrawerParentViewHolder(View itemView) {
        super(itemView);

        mTitle = itemView.findViewById(R.id.nav_drawer_parent_title);
        // Stays null if the inflated layout lacks nav_drawer_parent_image.
        mImage = itemView.findViewById(R.id.nav_drawer_parent_image);
    }

}
