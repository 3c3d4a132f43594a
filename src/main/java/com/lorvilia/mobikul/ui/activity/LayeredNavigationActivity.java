/*
 * Lets the user pick one option per filter attribute and hands the picks back to CategoryActivity.
 * onCreate parses the "layeredData" JSON array of attributes, each with a label, a code and an
 * options array of id, label and count, and builds one radio group per attribute. Picks live in
 * three static parallel arrays filled from slot 0 up, with mNoOfSelectedAttributes counting the
 * used slots. Because these are static, they outlive the activity and are redrawn as removable
 * rows while CategoryActivity.isFilterClick is set. Checking an option, removing a row or clearing
 * all writes CategoryActivity.filterData and isFilterClick, sets RESULT_OK and finishes.
 */
package com.lorvilia.mobikul.ui.activity;

import android.content.Intent;
import android.graphics.Color;
import android.graphics.Typeface;
import android.os.Bundle;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.ActionBar;
import android.util.Log;
import android.util.TypedValue;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;

import com.lorvilia.mobikul.R;
import com.lorvilia.mobikul.helper.MobikulApplication;

import java.util.Arrays;

import org.json.JSONArray;
import org.json.JSONException;

public class LayeredNavigationActivity extends BaseActivity {
    /**
     * Counts the used leading slots of the static arrays below.
     */
    static int mNoOfSelectedAttributes;
    /**
     * These arrays are indexed by slot, not by attribute: slot k holds the option id, the
     * attribute code and the "Label:Option" text of the k-th pick. They are sized to the attribute
     * count, so each attribute can hold a slot.
     */
    static String[] mSelectedAttributeOptionId, mSelectedAttributeOptionCode, mSelectedAttributeOptions;
    public static int mTotalLayeredNavigationAttributes;
    LinearLayout mContainerLayout;
    /**
     * Reassigned for every attribute, so it holds only the buttons of the attribute currently
     * being built.
     */
    RadioButton[] mAttributeOptionRB;
    RadioGroup[] mAttributeRadioGroup;
    private JSONArray mLayeredNavigationData;
    private LinearLayout mSelectedFiltersLayout;
    private TextView mClearAllTV;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_layered_navigation);
        bindView();
        initialize();

        try {
            // A missing or malformed extra throws here and is logged, which leaves the screen
            // without attribute groups.
            mLayeredNavigationData = new JSONArray(getIntent().getStringExtra("layeredData"));
            mTotalLayeredNavigationAttributes = mLayeredNavigationData.length();
            // Earlier picks are reused only when the category screen still has a filter applied
            // and at least one slot is used. Otherwise the arrays are reallocated to the new
            // attribute count and the count is reset, which also discards picks left over from a
            // previous visit.
            if (CategoryActivity.isFilterClick && mNoOfSelectedAttributes != 0) {
                loadSelectedFiltersData();
            } else {
                //INITIALIZING
                mSelectedAttributeOptionId = new String[mLayeredNavigationData.length()];
                mSelectedAttributeOptionCode = new String[mLayeredNavigationData.length()];
                mSelectedAttributeOptions = new String[mTotalLayeredNavigationAttributes];
                mClearAllTV.setVisibility(View.GONE);
                mNoOfSelectedAttributes = 0;
            }
            // This must run after the arrays exist, because its listeners write into them by slot.
            loadLayeredNavigationData();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void loadLayeredNavigationData() {
        try {
            mAttributeRadioGroup = new RadioGroup[mTotalLayeredNavigationAttributes];
            for (int attributePosition = 0; attributePosition < mLayeredNavigationData.length(); attributePosition++) {
                loadAttributeLabel(mLayeredNavigationData.getJSONObject(attributePosition).getString("label"));
                mAttributeRadioGroup[attributePosition] = new RadioGroup(this);
                mContainerLayout.addView(mAttributeRadioGroup[attributePosition]);

                // Sized before the inner loop because loadAttributeOptionRB stores each button at
                // its option index.
                mAttributeOptionRB = new RadioButton[mLayeredNavigationData.getJSONObject(attributePosition).getJSONArray("options").length()];

                for (int attributeOptionPosition = 0; attributeOptionPosition < mLayeredNavigationData.getJSONObject(attributePosition).getJSONArray("options").length(); attributeOptionPosition++) {
                    loadAttributeOptionRB(attributeOptionPosition, attributePosition);
                }

                final int finalAttributePosition = attributePosition;
                // The listener is attached after the buttons are added, so building the group does
                // not fire it.
                mAttributeRadioGroup[attributePosition].setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
                    @Override
                    public void onCheckedChanged(RadioGroup radioGroup, int i) {
                        if (i != -1) {

                            try {
                                RadioButton selectedRadioBtn = (RadioButton) findViewById(radioGroup.getCheckedRadioButtonId());
                                // Each group holds only radio buttons, one per option in order, so
                                // the child index equals the option's index in "options".
                                int positionOfRadioItem = radioGroup.indexOfChild(selectedRadioBtn);
                                Log.d("DEBUG", "onCheckedChanged: temp" + finalAttributePosition);
                                Log.d("DEBUG", "onCheckedChanged: positionOfRadioItem" + positionOfRadioItem);
                                // An attribute chosen before keeps its slot and takes the new
                                // option; any other goes in the next free slot, so there is never
                                // more than one slot per attribute.
                                int slot = Arrays.asList(mSelectedAttributeOptionCode).indexOf(mLayeredNavigationData.getJSONObject(finalAttributePosition).getString("code"));
                                // For example, if slot 0 holds "color" with a count of 1 and
                                // "price" is picked, indexOf returns -1, so the pick takes slot 1
                                // and the count becomes 2. Picking a different "color" option
                                // instead overwrites slot 0, and the count stays 1.
                                if (slot == -1) {
                                    slot = mNoOfSelectedAttributes++;
                                }
                                mSelectedAttributeOptionId[slot] = mLayeredNavigationData.getJSONObject(finalAttributePosition).getJSONArray("options").getJSONObject(positionOfRadioItem).getString("id");
                                mSelectedAttributeOptionCode[slot] = mLayeredNavigationData.getJSONObject(finalAttributePosition).getString("code");
                                mSelectedAttributeOptions[slot] = mLayeredNavigationData.getJSONObject(finalAttributePosition).getString("label") + ":" + mLayeredNavigationData.getJSONObject(finalAttributePosition).getJSONArray("options").getJSONObject(positionOfRadioItem).getString("label");
                            } catch (JSONException e) {
                                e.printStackTrace();
                            }
                            // createFilterData finishes the activity.
                            createFilterData();
                        } else {
                            mSelectedAttributeOptionId[finalAttributePosition] = null;
                            mSelectedAttributeOptionCode[finalAttributePosition] = null;
                        }
                    }
                });

            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    private void loadSelectedFiltersData() {
        // Called only with restored picks. It lays out one row per used slot, showing the slot's
        // "Label:Option" text, a white filler that takes the spare width, and a grey-bordered "x"
        // button.
        mClearAllTV.setVisibility(View.VISIBLE);
        findViewById(R.id.selected_filter_title).setVisibility(View.VISIBLE);
        for (int eachSelectedAttributePostion = 0; eachSelectedAttributePostion < mNoOfSelectedAttributes; eachSelectedAttributePostion++) {
            LinearLayout selectedFilterDataLayout = new LinearLayout(this);
            selectedFilterDataLayout.setOrientation(LinearLayout.HORIZONTAL);
            selectedFilterDataLayout.setPadding(10, 10, 10, 0);

            TextView selectedFilterData = new TextView(this);
            selectedFilterData.setText(mSelectedAttributeOptions[eachSelectedAttributePostion]);
            selectedFilterData.setTextSize(TypedValue.COMPLEX_UNIT_PX, getResources().getDimension(R.dimen.text_size_small));
            selectedFilterData.setTextColor(ContextCompat.getColor(getApplicationContext(),R.color.secondary_text_color));
            selectedFilterDataLayout.addView(selectedFilterData);

            View fillGape = new View(this);
            // Zero width with weight 1 makes the filler take all leftover width, pushing the x
            // button to the right edge of the row.
            fillGape.setLayoutParams(new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.MATCH_PARENT, 1.0f));
            fillGape.setBackgroundColor(Color.WHITE);
            selectedFilterDataLayout.addView(fillGape);

            LinearLayout xBorder = new LinearLayout(this);
            xBorder.setBackgroundColor(Color.GRAY);
            xBorder.setPadding(1, 1, 1, 1);

            LinearLayout xArea = new LinearLayout(this);
            xArea.setBackgroundColor(Color.WHITE);
            xArea.setPadding(20, 0, 20, 5);
            xBorder.addView(xArea);

            TextView x = new TextView(this);
            x.setText("x");
            // The size is 10 times the display density, given in setTextSize's default
            // scaled-pixel unit.
            x.setTextSize(10 * this.getResources().getDisplayMetrics().density);
            x.setTextColor(ContextCompat.getColor(getApplicationContext(),R.color.dark_primary_color));
            xArea.addView(x);

            selectedFilterDataLayout.addView(xBorder);
            mSelectedFiltersLayout.addView(selectedFilterDataLayout);

            final int eachSelectedAttributePostionFinal = eachSelectedAttributePostion;
            xBorder.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View view) {

                    // Example: with three picks and slot 0 removed, slots 1 and 2 move to 0 and 1,
                    // and slot 2 is nulled. Removing slot 2 itself skips the loop, so
                    // tempSelectedAttributePostion stays 2 and only that slot is nulled.
                    int tempSelectedAttributePostion = eachSelectedAttributePostionFinal;
                    // Shift the following selections one place down; the last used slot is cleared below
                    if (eachSelectedAttributePostionFinal + 1 != mNoOfSelectedAttributes)
                        for (; tempSelectedAttributePostion < mNoOfSelectedAttributes - 1; tempSelectedAttributePostion++) {
                            mSelectedAttributeOptionId[tempSelectedAttributePostion] = mSelectedAttributeOptionId[tempSelectedAttributePostion + 1];
                            mSelectedAttributeOptionCode[tempSelectedAttributePostion] = mSelectedAttributeOptionCode[tempSelectedAttributePostion + 1];
                            mSelectedAttributeOptions[tempSelectedAttributePostion] = mSelectedAttributeOptions[tempSelectedAttributePostion + 1];
                        }
                    mSelectedAttributeOptionId[tempSelectedAttributePostion] = null;
                    mSelectedAttributeOptionCode[tempSelectedAttributePostion] = null;
                    mSelectedAttributeOptions[tempSelectedAttributePostion] = null;
                    // createFilterData reads only the arrays, not the count, so the filter is
                    // built correctly before the count is lowered. finish does not end this
                    // method, so the decrement still runs.
                    createFilterData();
                    mNoOfSelectedAttributes--;
                }
            });

        }
    }

    private void initialize() {
        mMobikulApplication = (MobikulApplication) getApplication();
        ActionBar actionBar = getSupportActionBar();
        actionBar.setDisplayHomeAsUpEnabled(true);
        actionBar.setIcon(R.drawable.back);
        actionBar.setTitle(R.string.filter_by);

        mClearAllTV.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Clearing resets the category filter to an empty array and unsets isFilterClick,
                // so the next visit reallocates the static arrays instead of restoring them.
                CategoryActivity.isFilterClick = false;
                CategoryActivity.filterData = new JSONArray();
                Intent returnIntent = new Intent();
                setResult(RESULT_OK, returnIntent);
                finish();
            }
        });
    }

    private void bindView() {
        mClearAllTV = (TextView) findViewById(R.id.clear_all);
        mContainerLayout = (LinearLayout) findViewById(R.id.container_ll);
        mSelectedFiltersLayout = (LinearLayout) findViewById(R.id.selected_filters_layout);
    }

    public void loadAttributeLabel(String label) {

        // One params object with the same margins serves both divider lines, the one above and the
        // one below the bold attribute label.
        LinearLayout.LayoutParams lineParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 1);
        View line = new View(this);
        line.setBackgroundColor(ContextCompat.getColor(getApplicationContext(),R.color.grey_ivory5));
        lineParams.setMargins(0, 10, 0, 10);
        line.setLayoutParams(lineParams);
        mContainerLayout.addView(line);

        TextView attributeLabelTV = new TextView(this);
        attributeLabelTV.setText(label);
        attributeLabelTV.setTextSize(16.5f);
        attributeLabelTV.setTextColor(Color.BLACK);
        attributeLabelTV.setBackgroundColor(ContextCompat.getColor(getApplicationContext(),R.color.background_color));
        attributeLabelTV.setTypeface(null, Typeface.BOLD);
        mContainerLayout.addView(attributeLabelTV);

        View line1 = new View(this);
        line1.setBackgroundColor(ContextCompat.getColor(getApplicationContext(),R.color.grey_ivory5));
        lineParams.setMargins(0, 10, 0, 10);
        line1.setLayoutParams(lineParams);
        mContainerLayout.addView(line1);
    }

    public void loadAttributeOptionRB(int attributeOptionPosition, int attributePosition) {
        mAttributeOptionRB[attributeOptionPosition] = new RadioButton(this);
        mAttributeOptionRB[attributeOptionPosition].setTextColor(ContextCompat.getColor(getApplicationContext(),R.color.green_highlight_color));
        try {
            // The option text is its label followed by its product count in brackets, for example
            // "Red(4)". A missing label or count only logs, leaving the button blank, and the
            // button is still added.
            mAttributeOptionRB[attributeOptionPosition].setText(mLayeredNavigationData.getJSONObject(attributePosition).getJSONArray("options").getJSONObject(attributeOptionPosition).getString("label") + "(" + mLayeredNavigationData.getJSONObject(attributePosition).getJSONArray("options").getJSONObject(attributeOptionPosition).getString("count") + ")");

        } catch (JSONException e) {
            e.printStackTrace();
        }
        mAttributeRadioGroup[attributePosition].addView(mAttributeOptionRB[attributeOptionPosition]);
    }

    public void createFilterData() {
        // Builds a two-row table: row 0 copies the option ids and row 1 the attribute codes, each
        // with one entry per attribute slot, unused slots included.
        String[][] filterArray = new String[2][mSelectedAttributeOptionId.length];

        int i, j;
        for (i = 0; i < 2; i++) {
            for (j = 0; j < mSelectedAttributeOptionId.length; j++) {
                if (i == 0) {
                    filterArray[i][j] = mSelectedAttributeOptionId[j];
                } else if (i == 1) {
                    filterArray[i][j] = mSelectedAttributeOptionCode[j];
                }
            }
        }

        // filterData becomes a JSON array of those two rows, so entry k of the first row and entry
        // k of the second describe the same pick.
        CategoryActivity.filterData = new JSONArray();

        for (i = 0; i < 2; i++) {
            JSONArray newJSONArray = new JSONArray();
            for (String value : filterArray[i])
                newJSONArray.put(value);
            CategoryActivity.filterData.put(newJSONArray);
        }
        // Tells CategoryActivity that a filter is applied, which also makes the next visit here
        // restore the picks.
        CategoryActivity.isFilterClick = true;

        Intent returnIntent = new Intent();
        setResult(RESULT_OK, returnIntent);
        finish();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Returns true without adding any items, so the action bar shows none of its own.
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            onBackPressed();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

}
