/*
 * Shows label/value pairs as a two-column table. The pairs travel as JSON text in the fragment
 * arguments and are parsed back in onCreateView, which builds one TableRow per array element. An
 * empty array hides the table instead. Any exception is printed and the method returns whatever
 * view exists at that point, which is null if the failure comes before inflation.
 */
package com.lorvilia.mobikul.ui.fragment;

import android.annotation.SuppressLint;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;

import com.lorvilia.mobikul.R;

import org.json.JSONArray;

/**
 * The constructor below puts the JSON array into the arguments, so a fragment the system
 * recreates through the empty constructor reads the same array in onCreateView.
 */
@SuppressLint("ValidFragment")
public class FeaturedTabFragment extends Fragment {
    /**
     * Parsed copy of the pairs. It is filled from the arguments on every onCreateView call, never
     * by the constructor.
     */
    JSONArray mAdditionalInformation;

    /**
     * Used by the system when it recreates the fragment; the data then comes only from the
     * restored arguments.
     */
    public FeaturedTabFragment() {
    }

    @SuppressLint ("ValidFragment")
    public FeaturedTabFragment(JSONArray additionalInformation) {
        Bundle arguments = new Bundle();
        // The array is stored as its JSON text because a Bundle has no JSONArray type; a null
        // array throws a NullPointerException here.
        arguments.putString("additionalInformation", additionalInformation.toString());
        setArguments(arguments);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View v = null;
        try {
            // If the fragment has no arguments, getArguments() is null, the call throws, and the
            // catch leaves v null.
            mAdditionalInformation = new JSONArray(getArguments().getString("additionalInformation"));
            v = inflater.inflate(R.layout.activity_featured_tab, container, false);
            final TableLayout featureLayout = (TableLayout) v.findViewById(R.id.feature_layout);

            //checking if the additional information is empty or not
            if (mAdditionalInformation.length() == 0) {
                featureLayout.setVisibility(View.GONE);
            } else {
                // Each element must be an object with "label" and "value" keys. A missing key
                // throws, ending the loop, so rows added before it stay and later ones are
                // skipped.
                for (int noOfLabelValuePair = 0; noOfLabelValuePair < mAdditionalInformation.length(); noOfLabelValuePair++) {
                    //row start
                    TableRow row1 = new TableRow(getActivity());
                    TableLayout.LayoutParams tbl_layoutParams = new TableLayout.LayoutParams(TableLayout.LayoutParams.MATCH_PARENT, TableLayout.LayoutParams.WRAP_CONTENT);
                    row1.setLayoutParams(tbl_layoutParams);

                    TextView tv = new TextView(getActivity());
                    tv.setLayoutParams(new TableRow.LayoutParams(TableRow.LayoutParams.WRAP_CONTENT, TableRow.LayoutParams.WRAP_CONTENT));
                    tv.setPadding(5, 5, 5, 5);

                    TextView tv1 = new TextView(getActivity());
                    tv1.setLayoutParams(new TableRow.LayoutParams(TableRow.LayoutParams.WRAP_CONTENT, TableRow.LayoutParams.WRAP_CONTENT));
                    tv1.setPadding(5, 5, 5, 5);

                    tv.setTextSize(14);
                    tv1.setTextSize(14);

                    // get(...).toString() also renders non-string values, e.g. a numeric value 3
                    // becomes "3".
                    tv.setText(mAdditionalInformation.getJSONObject(noOfLabelValuePair).get("label").toString());
                    tv1.setText(mAdditionalInformation.getJSONObject(noOfLabelValuePair).get("value").toString());

                    row1.addView(tv);
                    row1.addView(tv1);

                    featureLayout.addView(row1);
                    //end row
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return v;
    }
}
