/*
 * Builds a two-level list from the static MainActivity.categoriesJSONObject rather than from the
 * network, so that object must already be filled. Each list item keeps only index positions. When
 * a row is clicked, those indices find its JSON category again inside mCategory, and openCategory
 * starts the category grid activity with its id and name. The action bar's up arrow simply
 * finishes the screen.
 */
package com.lorvilia.mobikul.ui.activity;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.bignerdranch.expandablerecyclerview.Adapter.ExpandableRecyclerAdapter;
import com.bignerdranch.expandablerecyclerview.Model.ParentListItem;
import com.lorvilia.mobikul.R;
import com.lorvilia.mobikul.model.NavDrawerChildViewHolder;
import com.lorvilia.mobikul.model.NavDrawerParentViewHolder;
import com.lorvilia.mobikul.model.SubcategoryChildListItem;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The sub-categories of the drawer's category at the int extra "categoryPosition" (an index into
 * MainActivity.categoriesJSONObject's "children"), as an expandable list: a sub-category with
 * children of its own expands to them, any other one opens. The header opens the category itself.
 */
public class SubcategoryActivity extends BaseActivity {

    /**
     * The chosen top-level category; every click resolves its target from this object by index.
     */
    private JSONObject mCategory;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_subcategory);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        try {
            // A missing extra defaults to 0, the first category. An index outside the array throws
            // JSONException, caught below, which leaves the screen without a title or list.
            mCategory = MainActivity.categoriesJSONObject.getJSONArray("children").getJSONObject(getIntent().getIntExtra("categoryPosition", 0));
            setTitle(mCategory.getString("name"));
            TextView allProducts = (TextView) findViewById(R.id.subcategory_all_products);
            // The category's name fills the format argument of the catalog_all_products string.
            allProducts.setText(getString(R.string.catalog_all_products, mCategory.getString("name")));
            allProducts.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    openCategory(mCategory);
                }
            });
            // Second level as parents, third level as SubcategoryChildListItem children; a parent
            // without children gets a null list, so its row opens instead of expanding.
            JSONArray children = mCategory.getJSONArray("children");
            List<SubcategoryParentListItem> parents = new ArrayList<>();
            for (int i = 0; i < children.length(); i++) {
                JSONArray grandChildren = children.getJSONObject(i).getJSONArray("children");
                // The loop below never runs when the array is empty, so nothing is ever added to
                // the null list.
                List<SubcategoryChildListItem> childList = grandChildren.length() == 0 ? null : new ArrayList<SubcategoryChildListItem>();
                for (int j = 0; j < grandChildren.length(); j++) {
                    // Both indices are kept so that a click can walk back to this exact grandchild
                    // in mCategory.
                    childList.add(new SubcategoryChildListItem(grandChildren.getJSONObject(j).getString("name"), i, j));
                }
                // i is the parent's index in mCategory's "children", used later to look the parent
                // up.
                parents.add(new SubcategoryParentListItem(children.getJSONObject(i).getString("name"), i, childList));
            }
            RecyclerView recyclerView = (RecyclerView) findViewById(R.id.subcategory_recycler_view);
            recyclerView.setLayoutManager(new LinearLayoutManager(this));
            recyclerView.setAdapter(new SubcategoryAdapter(parents));
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Opens the category's product list; its int "category_id" goes as the String extra "ID".
     */
    private void openCategory(JSONObject category) {
        try {
            Intent intent = new Intent(this, mMobikulApplication.viewCategoryGrid());
            // The id is read as an int and sent as text. A non-numeric "category_id" throws, and
            // nothing opens.
            intent.putExtra("ID", String.valueOf(category.getInt("category_id")));
            intent.putExtra("CATEGORY_NAME", category.getString("name"));
            startActivity(intent);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            // Up closes this screen and returns to whatever opened it.
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * mPosition is the index in mCategory's "children". mChildren is null for a sub-category
     * without children of its own.
     */
    private static class SubcategoryParentListItem implements ParentListItem {
        private final String mTitle;
        private final int mPosition;
        private final List<SubcategoryChildListItem> mChildren;

        SubcategoryParentListItem(String title, int position, List<SubcategoryChildListItem> children) {
            mTitle = title;
            mPosition = position;
            mChildren = children;
        }

        @Override
        public List<?> getChildItemList() {
            return mChildren;
        }

        @Override
        public boolean isInitiallyExpanded() {
            // Every row starts collapsed.
            return false;
        }
    }

    private class SubcategoryAdapter extends ExpandableRecyclerAdapter<NavDrawerParentViewHolder, NavDrawerChildViewHolder> {

        SubcategoryAdapter(List<SubcategoryParentListItem> parents) {
            super(parents);
        }

        @Override
        public NavDrawerParentViewHolder onCreateParentViewHolder(ViewGroup parentViewGroup) {
            NavDrawerParentViewHolder holder = new NavDrawerParentViewHolder(LayoutInflater.from(SubcategoryActivity.this).inflate(R.layout.list_nav_drawer_parent, parentViewGroup, false));
            // The holder reuses the drawer's parent row layout, with its image hidden here.
            holder.mImage.setVisibility(View.GONE);
            return holder;
        }

        @Override
        public NavDrawerChildViewHolder onCreateChildViewHolder(ViewGroup childViewGroup) {
            return new NavDrawerChildViewHolder(LayoutInflater.from(SubcategoryActivity.this).inflate(R.layout.list_nav_drawer_child, childViewGroup, false));
        }

        @Override
        public void onBindParentViewHolder(NavDrawerParentViewHolder holder, int position, ParentListItem parentListItem) {
            final SubcategoryParentListItem item = (SubcategoryParentListItem) parentListItem;
            holder.mTitle.setText(item.mTitle);
            // Only a childless parent gets a click listener. It looks its category up by mPosition
            // when clicked rather than keeping the JSON object.
            if (item.mChildren == null) {
                holder.itemView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        try {
                            openCategory(mCategory.getJSONArray("children").getJSONObject(item.mPosition));
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }
                });
            }
        }

        @Override
        public void onBindChildViewHolder(NavDrawerChildViewHolder holder, int position, Object childListItem) {
            final SubcategoryChildListItem item = (SubcategoryChildListItem) childListItem;
            holder.mTitle.setText(item.getTitle());
            holder.itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    try {
                        // The two indices walk the tree: parent 1, child 2 opens
                        // children[1].children[2] of mCategory.
                        openCategory(mCategory.getJSONArray("children").getJSONObject(item.getParentPosition())
                                .getJSONArray("children").getJSONObject(item.getChildPosition()));
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
            });
        }
    }
}
