package com.lorvilia.mobikul.model;

/*
Class - SubcategoryChildListItem
Contains The Data For The Data In The Child Items For Subcategory Expandable Recycler View.
*/
public class SubcategoryChildListItem {
    private String mTitle;
    private int mChildPosition,mParentPosition;

    /**
     * The parent position comes before the child position here, the reverse of the order the
     * fields are declared in.
     */
    public SubcategoryChildListItem(String title, int parentPos,int childPos) {
        mTitle = title;
        mParentPosition = parentPos;
        mChildPosition = childPos;
    }

    public int getChildPosition() {
        return mChildPosition;
    }

    public int getParentPosition() {
        return mParentPosition;
    }

    public String getTitle() {
        return mTitle;
    }
}
