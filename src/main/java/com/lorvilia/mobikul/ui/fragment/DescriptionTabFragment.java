/*
 * Renders a description string as HTML in a WebView. An empty description, or one that is exactly
 * a carriage return and line feed, is replaced with a fixed "no description" string.
 */
package com.lorvilia.mobikul.ui.fragment;

import android.annotation.SuppressLint;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;

import com.lorvilia.mobikul.R;

@SuppressLint("ValidFragment")
public class DescriptionTabFragment extends Fragment {

    String mDescription;

    public DescriptionTabFragment() {
    }

    // The description travels in the arguments, so a fragment the system recreates keeps it.
    @SuppressLint("ValidFragment")
    public DescriptionTabFragment(String description) {
        Bundle arguments = new Bundle();
        arguments.putString("description", description);
        setArguments(arguments);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        return inflater.inflate(R.layout.activity_description_tab, container, false);
    }

    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // The description is read from the arguments set by the one-argument constructor.
        mDescription = getArguments().getString("description");

        // Only "" or exactly "\r\n" counts as no description. A lone "\n" or spaces are rendered
        // as they are.
        if(mDescription.isEmpty()||mDescription.equals("\r\n")) {
            mDescription=getString(R.string.no_desciption_available);
        }
        WebView descriptionWV = (WebView) getView().findViewById(R.id.product_desc_wv);
        // The HTML is loaded with a null base URL and UTF-8 encoding; the fallback string is also
        // loaded as HTML.
        descriptionWV.loadDataWithBaseURL(null, mDescription, "text/html", "UTF-8",null);

    }
}
