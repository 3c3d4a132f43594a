package com.lorvilia.mobikul.listener;

/*
OnNavigationDrawerListener.class
This interface is used to interact start close drawer with mainactivity from fragment.
*/
public interface OnNavigationDrawerListener {
    /**
     * A fragment calls this to ask its hosting activity to close the drawer.
     */
    void closeDrawer();
}
