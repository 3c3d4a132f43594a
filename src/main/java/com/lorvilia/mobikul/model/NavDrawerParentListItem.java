/*
 * Parent entry of the expandable navigation drawer list: a title, an image URL or drawable id, a
 * type and a list of StoreData children. Through ParentListItem, the expandable RecyclerView
 * library reads the children and the initial expanded state. The type is stored as given and never
 * checked against the constants below.
 */
package com.lorvilia.mobikul.model;

import com.bignerdranch.expandablerecyclerview.Model.ParentListItem;

import java.util.List;

/*
Class - NavDrawerParentListItem
This Class Contains Information On The Parent View Component Of The Recycler View.
*/
public class NavDrawerParentListItem implements ParentListItem {

    /*
    Final Static Elements
    Describes The Different Views Present In The NavigationDrawer View.
    */
    public static final int TYPE_CATEGORY = 1;
    public static final int TYPE_STORE = 2;
    public static final int TYPE_MARKETPLACE = 3;
    public static final int TYPE_SEARCH_TERM = 4;
    public static final int TYPE_ADVANCED_SEARCH_TERM = 5;
    public static final int TYPE_HOME = 6;
    public static final int TYPE_CUSTOMER_PROFILE = 7;
    public static final int TYPE_CUSTOMER_ORDER = 8;
    public static final int TYPE_CUSTOMER_REVIEW = 9;
    public static final int TYPE_CUSTOMER_ACCOUNT_INFO = 10;
    public static final int TYPE_CUSTOMER_ADDRESS_BOOK = 11;
    public static final int TYPE_CUSTOMER_DOWNLOADS = 12;
    public static final int TYPE_SELLER_DASHBOARD = 13;
    public static final int TYPE_SELLER_ORDER = 14;
    public static final int TYPE_ASK_QUESTION_TO_ADMIN = 15;

    private List<StoreData> mChildrenList;
    private int mCategoryType;
    private String mTitle;
    private String mImageUrl;
    /**
     * Not set by the constructor, so it stays 0 until setImageDrawableId is called.
     */
    private int mImageDrawableId;

    public NavDrawerParentListItem(String title, List<StoreData> childrenList, String imageUrl, int type) {
        mTitle = title;
        mChildrenList = childrenList;
        mImageUrl = imageUrl;
        mCategoryType = type;
    }

    public String getTitle() {
        return mTitle;
    }

    public void setTitle(String title) {
        mTitle = title;
    }

    /**
     * Returns the list passed to the constructor itself, not a copy, so later changes to that list
     * show up here.
     */
    @Override
    public List<?> getChildItemList() {
        return mChildrenList;
    }

    /**
     * Fixed to false, so every parent starts collapsed.
     */
    @Override
    public boolean isInitiallyExpanded() {
        return false;
    }

    public String getImageUrl() {
        return mImageUrl;
    }

    public int getCategoryType() {
        return mCategoryType;
    }

    public int getImageDrawableId() {
        return mImageDrawableId;
    }

    public void setImageDrawableId(int imageDrawableId) {
        mImageDrawableId = imageDrawableId;
    }
}
