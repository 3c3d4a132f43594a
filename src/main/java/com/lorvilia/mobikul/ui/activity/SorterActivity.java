/*
 * Shows sort options in a dialog-sized window and records which one the user picks. The options
 * come as a JSON array string in the "sortingLabels" extra, and each has a "label" and a "code".
 * The static fields code, sortingType and directionId keep the last choice across launches, so the
 * up arrow appears on the right row when the screen opens again. Tapping a row updates those
 * statics and fills sortCode with [code, sortingType]. createSortArray then copies sortCode into
 * CategoryActivity.selectedSortData and finishes with RESULT_OK.
 */
package com.lorvilia.mobikul.ui.activity;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Point;
import android.os.Bundle;
import android.support.v4.content.ContextCompat;
import android.util.Log;
import android.view.Display;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.lorvilia.mobikul.R;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class SorterActivity extends Activity{
    /**
     * Holds [code, sortingType] for createSortArray. The loop allocates it again for each row.
     * Click handlers read the field when clicked, so they fill the array from the last loop pass.
     */
    String[] sortCode;
    /**
     * Either "0" or "1". It is static, so the value outlives this activity instance.
     */
    static String sortingType = "0";
    public static int directionId = -1; // id of the image showing the sort direction arrow.
    ImageView[] sortDirection;
    /**
     * The code of the selected sort option. It is static, like sortingType, so it is remembered
     * between launches.
     */
    static String code;
    int screen_width;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_sorter);
        setTitle(R.string.sort_by);
        Display display = getWindowManager().getDefaultDisplay();
        Point size = new Point();
        display.getSize(size);
        screen_width = size.x;
        // The window is 70% of the screen width; a 1080 px wide screen gives 756 px. Its height
        // wraps the content.
        getWindow().setLayout((int) (screen_width * 0.7), LinearLayout.LayoutParams.WRAP_CONTENT);

        final LinearLayout layout = (LinearLayout) findViewById(R.id.layout);
        try {
            final JSONArray sortArray = new JSONArray(getIntent().getStringExtra("sortingLabels"));
            TextView[] sortText = new TextView[sortArray.length()];
            sortDirection = new ImageView[sortArray.length()];
            // On the first launch, the first option becomes selected with sortingType "0". An
            // empty array makes getJSONObject(0) throw, and the catch leaves the list empty.
            if (directionId == -1) {
                directionId = 0;
                code = sortArray.getJSONObject(0).getString("code");
            }
            for (int i = 0; i < sortArray.length(); i++) {

                final JSONObject sortLabel = sortArray.getJSONObject(i);
                final LinearLayout itemLayout = new LinearLayout(this);
                itemLayout.setOrientation(LinearLayout.HORIZONTAL);
                sortText[i] = new TextView(this);
                sortDirection[i] = new ImageView(this);
                // The view id equals the row index, so directionId stores a row index.
                sortDirection[i].setId(i);

                // Only the row matching directionId shows an up arrow, and only while sortingType
                // is "0". Every other row shows a down arrow.
                if(directionId == sortDirection[i].getId() && sortingType.equalsIgnoreCase("0")){
                    sortDirection[i].setImageResource(R.drawable.ic_keyboard_arrow_up);
                }
                else
                {
                    sortDirection[i].setImageResource(R.drawable.ic_keyboard_arrow_down);
                }

                final int rowIndex = i;
                itemLayout.addView(sortText[i]);
                sortText[i].setSingleLine(false);
                sortText[i].setText(" " + sortLabel.getString("label") + " ");
                sortText[i].setTextSize(18);
                View v1 = new View(this);
                // A spacer with weight 0.25 sits between the label and the arrow.
                LinearLayout.LayoutParams lparams = new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.MATCH_PARENT, 0.25f);
                v1.setLayoutParams(lparams);
                itemLayout.addView(v1);
                itemLayout.addView(sortDirection[i]);
                sortText[i].setPadding(10, 10, 10, 10);
                sortDirection[i].setPadding(10, 10, 10, 10);
                sortCode = new String[2];
                View v = new View(this);
                LinearLayout.LayoutParams trparams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 2);
                v.setLayoutParams(trparams);
                v.setBackgroundColor(ContextCompat.getColor(getApplicationContext(),R.color.gray));
                layout.addView(itemLayout);
                layout.addView(v);

                itemLayout.setOnClickListener(new View.OnClickListener() {

                    @Override
                    public void onClick(View arg0) {
                        // Clicking the current sort again flips its direction
                        try {
                            // For example, if code is "price" and sortingType is "0", tapping
                            // price sets "1". Tapping price while it is "1" sets "0", and tapping
                            // any other option also sets "0".
                            if (sortLabel.getString("code").equalsIgnoreCase(code) && sortingType.equalsIgnoreCase("0")) {
                                sortingType = "1";
                            } else {
                                sortingType = "0";
                            }
                        } catch (JSONException e1) {
                            Log.d("Exception", ""+e1);
                        }
                        try {
                            code = sortLabel.getString("code");
                            sortCode[0] = code;
                            sortCode[1] = sortingType;
                            // The row index is saved so the next launch draws the up arrow on this
                            // row.
                            directionId = sortDirection[rowIndex].getId();

                        } catch (JSONException e) {
                            Log.d("Exception", e.toString());
                        }
                        createSortArray();
                    }
                });
            }
        } catch (Exception e) {
            Log.d("Exception", e.toString());
        }
    }

    /**
     * Replaces CategoryActivity.selectedSortData with a new two-entry array, then finishes with an
     * empty result intent. The choice reaches the caller through that static field, not through
     * intent extras.
     */
    void createSortArray() {
        CategoryActivity.selectedSortData = new JSONArray();
        for (String value : sortCode) {
            CategoryActivity.selectedSortData.put(value);
        }
        Intent returnIntent = new Intent();
        setResult(RESULT_OK, returnIntent);
        finish();

    }
}
