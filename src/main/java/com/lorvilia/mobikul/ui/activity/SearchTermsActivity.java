/*
 * Shows a list of search terms loaded from the server, and tapping a term opens a category grid
 * for it. onCreate hides the terms layout and sends a VolleyConnection request named
 * "mobikulExtrasGetsearchTerms" with the screen width. onResponse, the Volley callback, passes the
 * reply and method name to onTaskCompleted. That method parses a JSON array and adds one text row
 * and one thin divider per term, sizing the text from the term's ratio. Each row starts the
 * activity class returned by the application's viewCategoryGrid, with the term in the "searchTerm"
 * extra.
 */
package com.lorvilia.mobikul.ui.activity;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.ActionBar;
import android.util.Log;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.lorvilia.mobikul.R;
import com.lorvilia.mobikul.connection.VolleyConnection;
import com.lorvilia.mobikul.helper.MobikulApplication;
import com.lorvilia.mobikul.listener.OnAsyncTaskCompleteInterface;
import com.lorvilia.mobikul.listener.OnVolleyResponseListener;

import org.json.JSONArray;
import org.json.JSONObject;

public class SearchTermsActivity extends BaseActivity implements OnAsyncTaskCompleteInterface, OnVolleyResponseListener{

    /**
     * Kept so each row's click handler can ask the application which activity class shows the
     * category grid.
     */
    private MobikulApplication mMobikulApplication;
    LinearLayout searchTermsLayout;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_search_terms);
        mMobikulApplication = (MobikulApplication) getApplication();
        // Enabling back flow
        ActionBar actionBar = getSupportActionBar();
        actionBar.setDisplayHomeAsUpEnabled(true);
        actionBar.setIcon(R.drawable.back);
        setTitle(R.string.nav_search_terms_label);

        searchTermsLayout = (LinearLayout) findViewById(R.id.searchTermsLayout);
        // Stays hidden until the reply parses as a JSON array. If parsing throws first, the catch
        // leaves it hidden.
        searchTermsLayout.setVisibility(View.GONE);

        // This request name must match the string that onTaskCompleted checks, or the reply is
        // ignored.
        new VolleyConnection(this).execute("mobikulExtrasGetsearchTerms",String.valueOf(getScreenWidth()));
    }

    @Override
    public void onTaskCompleted(String backResult, String methodName) {
        if(methodName.equals("mobikulExtrasGetsearchTerms")) {

            try {
                // Hidden before parsing, so the progress bar goes away even when the reply is not
                // valid JSON.
                findViewById(R.id.main_progress_bar).setVisibility(View.GONE);
                JSONArray searchTerms = new JSONArray(backResult);
                searchTermsLayout.setVisibility(View.VISIBLE);
                LinearLayout searchTermsContainer = (LinearLayout) findViewById(R.id.searchTermsContainer);

                // An empty array shows the error text, and the loop below adds nothing.
                if(searchTerms.length() == 0){
                    Log.d("DEBUG","No search item");
                    findViewById(R.id.error_tv).setVisibility(View.VISIBLE);
                }
                for (int i = 0; i < searchTerms.length(); i++) {
                    JSONObject eachTerms = searchTerms.getJSONObject(i);

                    TextView searchTerm = new TextView(this);
                    // This view becomes a full-width divider 2 pixels high, added under each term.
                    LinearLayout v = new LinearLayout(this);
                    searchTerm.setPadding(0, 40, 0, 40);
                    LinearLayout.LayoutParams trparams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 2);
                    v.setLayoutParams(trparams);
                    v.setBackgroundColor(ContextCompat.getColor(getApplicationContext(),R.color.background_color));
                    searchTerm.setText(eachTerms.getString("term"));
                    // A final copy of the term, so the click listener can read it later.
                    final String term = eachTerms.getString("term");
                    searchTerm.setTextColor(ContextCompat.getColor(getApplicationContext(),R.color.dark_green_font_color));
                    searchTermsContainer.addView(searchTerm);
                    searchTermsContainer.addView(v);
                    // Text size follows the term's ratio, with a minimum of 12
                    float size = Float.parseFloat(eachTerms.getString("ratio"))/7;
                    // For example, ratio "140" gives 20, which is kept, while ratio "49" gives 7,
                    // which is raised to 12. A non-numeric ratio throws, and the catch stops the
                    // loop; rows already added stay on screen.
                    if(size < 12){
                        size = 12;
                    }
                    searchTerm.setTextSize(size);
                    searchTerm.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            Intent i = new Intent(SearchTermsActivity.this, mMobikulApplication.viewCategoryGrid());
                            i.putExtra("searchTerm", term);
                            startActivity(i);
                        }
                    });
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            // The up arrow closes this screen instead of going to a parent activity.
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    /*****************************************************VOLLEY CALLBACK************************************************************/

    @Override
    public void onResponse(String response, String methodName) {
        // Replies of every method name go to onTaskCompleted, which picks the branch by name.
        onTaskCompleted(response, methodName);
    }
}
