/*
 * Child row holder for the expandable drawer list that looks up its title view once, at
 * construction.
 */
package com.lorvilia.mobikul.model;

import android.view.View;
import android.widget.TextView;

import com.bignerdranch.expandablerecyclerview.ViewHolder.ChildViewHolder;
import com.lorvilia.mobikul.R;

public class NavDrawerChildViewHolder extends ChildViewHolder {

    public TextView mTitle;

    public NavDrawerChildViewHolder(View itemView) {
        super(itemView);
        // Stays null if the inflated layout lacks nav_drawer_child_title.
        mTitle = itemView.findViewById(R.id.nav_drawer_child_title);
    }

}
