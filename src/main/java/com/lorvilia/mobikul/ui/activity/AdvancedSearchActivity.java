/*
 * Builds an advanced search form at runtime from a field list fetched from the server, then turns
 * the user's entries into a JSON query for a results screen. onCreate requests the field list, and
 * onTaskCompleted (also reached through onResponse) parses it, adds a label and input widgets for
 * each field, and only then wires the search button and reveals the form. The click handler walks
 * the same array again, finds each widget by its index-based tag, and collects every value into
 * responseObject keyed by field index. If at least one term was filled in, handleResponseObject
 * opens the results screen with that JSON; otherwise an alert asks for a term. The stored array
 * and the tag scheme are the shared state that ties the two passes together, so the order of
 * fields must not change between building and reading.
 */
package com.lorvilia.mobikul.ui.activity;

import android.app.ActionBar;
import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.support.design.widget.FloatingActionButton;
import android.support.v4.content.ContextCompat;
import android.text.InputType;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.lorvilia.mobikul.R;
import com.lorvilia.mobikul.connection.VolleyConnection;
import com.lorvilia.mobikul.helper.MobikulApplication;
import com.lorvilia.mobikul.listener.OnAsyncTaskCompleteInterface;
import com.lorvilia.mobikul.listener.OnVolleyResponseListener;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class AdvancedSearchActivity extends BaseActivity implements OnAsyncTaskCompleteInterface,OnVolleyResponseListener {

    /**
     * Field definitions from the server, each with "label", "inputType" and "attributeCode", plus
     * "options" for select fields; stays null until the response is parsed.
     */
    private JSONArray mobikulCatalogGetadvancedsearchFieldsData;
    private MobikulApplication mMobikulApplication;
    LinearLayout rootView;
    LinearLayout.LayoutParams layoutParams;
    /**
     * Query being built on each search click, keyed by field index as a string, e.g. "0", "1".
     */
    JSONObject responseObject;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_advanced_search);

        mMobikulApplication = (MobikulApplication) getApplication();
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        setTitle(R.string.nav_adv_search_label);

        rootView = (LinearLayout) findViewById(R.id.container);
        // Kept hidden until every field widget has been added, so a half-built form is never
        // shown.
        rootView.setVisibility(View.GONE);
        responseObject=new JSONObject();
        layoutParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT);
        // The reply comes back through onTaskCompleted or onResponse under the same method name,
        // which is how the handler tells this request apart.
        new VolleyConnection(this).execute("mobikulCatalogGetadvancedsearchFields");

    }

    /**
     * Hands the query to the grid activity as a JSON string extra named "queryStringJSON".
     */
    private void handleResponseObject()
    {
        Intent advancedSearchResultsIntent=new Intent(this,mMobikulApplication.viewCategoryGrid());
        advancedSearchResultsIntent.putExtra("queryStringJSON",responseObject.toString());
        advancedSearchResultsIntent.setFlags(Intent.FLAG_ACTIVITY_PREVIOUS_IS_TOP);
        startActivity(advancedSearchResultsIntent);

    }

    /**
     * Called only after the form is built, because the listener reads the field array and the
     * tagged views, which don't exist before the response arrives.
     */
    private void addAdvencedSearchButton() {
        FloatingActionButton searchBtn = (FloatingActionButton) findViewById(R.id.search_fab);
        searchBtn.setTag(true);
        searchBtn.setOnClickListener(onClickSearchFABListener);
    }

    /**
     * Rebuilds responseObject from scratch on every click, so values from an earlier attempt never
     * leak into the new query.
     */
    private View.OnClickListener onClickSearchFABListener = new View.OnClickListener() {
        @Override
        public void onClick(final View v) {
            responseObject=new JSONObject();
            // tag stays true until at least one search term is filled in
            v.setTag(true);
            EditText eT;
            // Walks the fields in the same index order used when the views were tagged, so
            // "inputType/" + index finds the widget created for this field.
            for(int noOfInputType=0;noOfInputType<mobikulCatalogGetadvancedsearchFieldsData.length();noOfInputType++)
            {
                // A JSON error here skips only this field; the others are still added to the
                // query.
                try {
                    switch (mobikulCatalogGetadvancedsearchFieldsData.getJSONObject(noOfInputType).getString("inputType")){
                        case "string":
                            eT = (EditText) rootView.findViewWithTag("inputType/" + noOfInputType);
                            // Any non-empty text counts as a term, while the empty value is still
                            // sent under the field's code.
                            if(!eT.getText().toString().equals(""))
                            {
                                v.setTag(false);
                            }
                            JSONObject stringField=new JSONObject();
                            stringField.put("code",mobikulCatalogGetadvancedsearchFieldsData.getJSONObject(noOfInputType).getString("attributeCode"));
                            stringField.put("value",eT.getText().toString());
                            stringField.put("inputType","string");
                            responseObject.put(""+noOfInputType,stringField);
                            break;
                        case "price":

                            LinearLayout priceLinearLayout = (LinearLayout) rootView.findViewWithTag("inputType/" + noOfInputType);
                            // The tags "priceFrom" and "priceTo" repeat in every price row, so the
                            // lookup is scoped to the row found by its index tag.
                            EditText eT1 = (EditText) priceLinearLayout.findViewWithTag("priceFrom");
                            EditText eT2 = (EditText) priceLinearLayout.findViewWithTag("priceTo");
                            // A price range counts as a term only when both ends are filled, but a
                            // half-filled range is still sent. Example: fields [string, price]
                            // with "shirt" and from "10" give
                            // {"0":{"code":…,"value":"shirt","inputType":"string"},"1":{"code":…,"inputType":"price","value":{"from":"10","to":""}}},
                            // and the string alone clears the tag.
                            if(!eT1.getText().toString().equals("") && !eT2.getText().toString().equals(""))
                            {
                                v.setTag(false);
                            }
                            JSONObject priceField=new JSONObject();
                            JSONObject priceRange=new JSONObject();
                            priceField.put("code", mobikulCatalogGetadvancedsearchFieldsData.getJSONObject(noOfInputType).getString("attributeCode"));
                            priceField.put("inputType","price");
                            priceRange.put("from",eT1.getText().toString());
                            priceRange.put("to",eT2.getText().toString());
                            priceField.put("value",priceRange);
                            responseObject.put(""+noOfInputType,priceField);


                            break;
                        case "date":
                            LinearLayout dateLinearLayout = (LinearLayout) rootView.findViewWithTag("inputType/" + noOfInputType);
                            EditText eT3 = (EditText) dateLinearLayout.findViewWithTag("dateFrom");
                            EditText eT4 = (EditText) dateLinearLayout.findViewWithTag("dateTo");
                            // Like price, a date range counts as a term only when both dates are
                            // set; the text is in the MM/dd/yy form written by the pickers.
                            if(!eT3.getText().toString().equals("") && !eT4.getText().toString().equals(""))
                            {
                                v.setTag(false);
                            }


                            JSONObject dateField=new JSONObject();
                            JSONObject dateRange=new JSONObject();
                            dateField.put("code", mobikulCatalogGetadvancedsearchFieldsData.getJSONObject(noOfInputType).getString("attributeCode"));
                            dateField.put("inputType","date");
                            dateRange.put("from",eT3.getText().toString());
                            dateRange.put("to",eT4.getText().toString());
                            dateField.put("value",dateRange);
                            responseObject.put(""+noOfInputType,dateField);
                            break;
                        // No widget is built for yesno fields, so nothing is read or sent for
                        // them.
                        case "yesno":
                            break;
                        case "select":
                            JSONObject selectField=new JSONObject();
                            JSONObject optionStates=new JSONObject();
                            // Every option is listed, with "true" for checked and "false" for
                            // unchecked, keyed by the option's "value"; two options with the same
                            // value leave only the last state.
                            for(int noOfOption=0;noOfOption<mobikulCatalogGetadvancedsearchFieldsData.getJSONObject(noOfInputType).getJSONArray("options").length();noOfOption++)
                            {
                                CheckBox chk = (CheckBox) rootView.findViewWithTag("inputType/" + noOfInputType + "/check/" + noOfOption);
                                if(chk.isChecked())
                                {
                                    optionStates.put(mobikulCatalogGetadvancedsearchFieldsData.getJSONObject(noOfInputType).getJSONArray("options").getJSONObject(noOfOption).getString("value"),"true");
                                    v.setTag(false);
                                }
                                else
                                {
                                    optionStates.put(mobikulCatalogGetadvancedsearchFieldsData.getJSONObject(noOfInputType).getJSONArray("options").getJSONObject(noOfOption).getString("value"),"false");
                                }
                            }
                            selectField.put("code",mobikulCatalogGetadvancedsearchFieldsData.getJSONObject(noOfInputType).getString("attributeCode"));
                            selectField.put("inputType","select");
                            selectField.put("value",optionStates);
                            responseObject.put(""+noOfInputType,selectField);
                            break;
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
            // The tag is still true only if no field produced a term.
            if(!(boolean)v.getTag())
            {
                handleResponseObject();
            }
            else
            {
                AlertDialog.Builder dlgAlert  = new AlertDialog.Builder(AdvancedSearchActivity.this);
                dlgAlert.setMessage(getResources().getString(R.string.select_one_search_term));
                dlgAlert.setPositiveButton(getResources().getString(android.R.string.ok), null);
                dlgAlert.setCancelable(true);
                dlgAlert.create().show();
            }

        }
    };




    /**
     * No items are inflated, so the bar shows only the up arrow.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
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

    /**
     * Parses the field list and builds one label followed by type-specific widgets per field. If
     * the response isn't a JSON array, the outer catch leaves the form hidden and the progress
     * view still showing.
     */
    @Override
    public void onTaskCompleted(String backResult, String methodName) {
        if (methodName.equals("mobikulCatalogGetadvancedsearchFields")) try {
            mobikulCatalogGetadvancedsearchFieldsData = new JSONArray(backResult);

            for (int i = 0; i < mobikulCatalogGetadvancedsearchFieldsData.length(); i++) {
                TextView CustomTextView1 = new TextView(this);
                // The label is added before the switch, so a field whose widgets fail to build
                // still shows its label.
                CustomTextView1.setText(mobikulCatalogGetadvancedsearchFieldsData.getJSONObject(i).getString("label"));
                rootView.addView(CustomTextView1);
                try {
                    Button resetDateBtn;
                    switch (mobikulCatalogGetadvancedsearchFieldsData.getJSONObject(i).getString("inputType")) {
                        case "string":

                            EditText customEditText = new EditText(this);
                            customEditText.setSingleLine();
                            // The tag "inputType/" + i is the key the search handler uses to find
                            // this widget again.
                            customEditText.setTag("inputType/" + i);
                            rootView.addView(customEditText);


                            break;
                        case "price":
                            LinearLayout priceLinearLayout = new LinearLayout(this);
                            priceLinearLayout.setTag("inputType/" + i);
                            priceLinearLayout.setOrientation(LinearLayout.HORIZONTAL);

                            // Layout params of the ActionBar type are set on a plain row;
                            // LinearLayout converts them when the row is added to rootView.
                            ActionBar.LayoutParams LLParams = new ActionBar.LayoutParams(
                                    ActionBar.LayoutParams.MATCH_PARENT, ActionBar.LayoutParams.MATCH_PARENT);
                            priceLinearLayout.setLayoutParams(LLParams);


                            EditText customEditText1 = new EditText(this);
                            customEditText1.setTag("priceFrom");
                            customEditText1.setHint(getResources().getString(R.string.price_from));

                            customEditText1.setSingleLine();
                            customEditText1.setInputType(InputType.TYPE_CLASS_NUMBER);
                            priceLinearLayout.addView(customEditText1);
                            priceLinearLayout.addView(getDashView());

                            EditText customEditText2 = new EditText(this);
                            customEditText2.setTag("priceTo");
                            customEditText2.setHint(getResources().getString(R.string.price_to));
                            customEditText2.setSingleLine();
                            customEditText2.setRawInputType(InputType.TYPE_CLASS_NUMBER);
                            priceLinearLayout.addView(customEditText2);

                            rootView.addView(priceLinearLayout);


                            break;
                        case "yesno":
                            break;
                        case "select":
                            // Each checkbox gets the tag "inputType/i/check/j", matching the
                            // lookup in the search handler.
                            for (int j = 0; j < mobikulCatalogGetadvancedsearchFieldsData.getJSONObject(i).getJSONArray("options").length(); j++) {
                                CheckBox chk = new CheckBox(this);
                                chk.setTag("inputType/" + i + "/check/" + j);
                                chk.setText(mobikulCatalogGetadvancedsearchFieldsData.getJSONObject(i).getJSONArray("options").getJSONObject(j).getString("label"));
                                rootView.addView(chk);
                            }
                            break;
                        case "date":

                            // One Calendar is shared by both pickers in this row, so after a
                            // "from" date is picked, the "to" picker opens on that same date.
                            final Calendar myCalendar = Calendar.getInstance();
                            final LinearLayout dateLinearLayout = new LinearLayout(this);
                            dateLinearLayout.setTag("inputType/" + i);
                            dateLinearLayout.setOrientation(LinearLayout.HORIZONTAL);

                            ActionBar.LayoutParams dateLayoutParams = new ActionBar.LayoutParams(
                                    ActionBar.LayoutParams.MATCH_PARENT, ActionBar.LayoutParams.WRAP_CONTENT);
                            dateLinearLayout.setLayoutParams(dateLayoutParams);

                            final EditText dateEditText = new EditText(this);
                            dateEditText.setSingleLine();
                            dateEditText.setTag("dateFrom");
                            dateEditText.setHint(getResources().getString(R.string.date_from));
                            // No input type and not focusable, so no keyboard opens and the text
                            // can change only through the picker or the reset button.
                            dateEditText.setInputType(InputType.TYPE_NULL);
                            dateEditText.setFocusable(false);
                            dateLinearLayout.addView(dateEditText);
                            final DatePickerDialog.OnDateSetListener date1 = new DatePickerDialog.OnDateSetListener() {

                                @Override
                                public void onDateSet(DatePicker view, int year, int monthOfYear,
                                                      int dayOfMonth) {
                                    // monthOfYear is zero-based like Calendar.MONTH, so it is
                                    // stored as is; the MM pattern then prints it one-based with
                                    // two digits.
                                    myCalendar.set(Calendar.YEAR, year);
                                    myCalendar.set(Calendar.MONTH, monthOfYear);
                                    myCalendar.set(Calendar.DAY_OF_MONTH, dayOfMonth);
                                    String myFormat = "MM/dd/yy";
                                    // Locale.US keeps the digits and separators the same whatever
                                    // the device locale is.
                                    SimpleDateFormat sdf = new SimpleDateFormat(myFormat, Locale.US);
                                    dateEditText.setText(sdf.format(myCalendar.getTime()));
                                }
                            };

                            dateEditText.setOnClickListener(new View.OnClickListener() {
                                @Override
                                public void onClick(View v) {
                                    new DatePickerDialog(AdvancedSearchActivity.this, date1, myCalendar
                                            .get(Calendar.YEAR), myCalendar.get(Calendar.MONTH),
                                            myCalendar.get(Calendar.DAY_OF_MONTH)).show();
                                }
                            });


                            dateLinearLayout.addView(getDashView());

                            final EditText dateEditText1 = new EditText(this);
                            dateEditText1.setSingleLine();
                            dateEditText1.setTag("dateTo");
                            dateEditText1.setHint(getResources().getString(R.string.date_to));
                            dateEditText1.setInputType(InputType.TYPE_NULL);
                            dateEditText1.setFocusable(false);
                            dateLinearLayout.addView(dateEditText1);


                            final DatePickerDialog.OnDateSetListener date2 = new DatePickerDialog.OnDateSetListener() {

                                @Override
                                public void onDateSet(DatePicker view, int year, int monthOfYear,
                                                      int dayOfMonth) {
                                    myCalendar.set(Calendar.YEAR, year);
                                    myCalendar.set(Calendar.MONTH, monthOfYear);
                                    myCalendar.set(Calendar.DAY_OF_MONTH, dayOfMonth);
                                    String myFormat = "MM/dd/yy";
                                    SimpleDateFormat sdf = new SimpleDateFormat(myFormat, Locale.US);
                                    dateEditText1.setText(sdf.format(myCalendar.getTime()));
                                }
                            };

                            dateEditText1.setOnClickListener(new View.OnClickListener() {
                                @Override
                                public void onClick(View v) {
                                    new DatePickerDialog(AdvancedSearchActivity.this, date2, myCalendar
                                            .get(Calendar.YEAR), myCalendar.get(Calendar.MONTH),
                                            myCalendar.get(Calendar.DAY_OF_MONTH)).show();
                                }
                            });

                            // Zero width with weight 1 takes up the remaining row width, pushing
                            // the reset button to the far end.
                            View fillGape = new View(this);
                            fillGape.setLayoutParams(new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.MATCH_PARENT, 1));
                            fillGape.setBackgroundColor(Color.WHITE);
                            dateLinearLayout.addView(fillGape);

                            resetDateBtn = new Button(this);
                            resetDateBtn.setTag(i);
                            resetDateBtn.setText(getResources().getString(R.string.reset_date));
                            resetDateBtn.setTextColor(ContextCompat.getColor(getApplicationContext(), android.R.color.white));
                            resetDateBtn.setBackgroundColor(ContextCompat.getColor(getApplicationContext(), R.color.green_highlight_color));

                            // Clears both dates of this row only, since the lookups are scoped to
                            // dateLinearLayout.
                            resetDateBtn.setOnClickListener(new View.OnClickListener() {
                                @Override
                                public void onClick(View v) {
                                    EditText eT = (EditText) dateLinearLayout.findViewWithTag("dateFrom");
                                    eT.setText("");
                                    eT = (EditText) dateLinearLayout.findViewWithTag("dateTo");
                                    eT.setText("");
                                }
                            });

                            dateLinearLayout.addView(resetDateBtn);
                            rootView.addView(dateLinearLayout);

                            break;
                        case "button":

                            break;
                        default:
                            break;
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
            // The search button is wired only after the field array is set.
            addAdvencedSearchButton();
            rootView.setVisibility(View.VISIBLE);
            findViewById(R.id.advancedsearchresultprogress).setVisibility(View.GONE);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Forwards to onTaskCompleted, so both callback interfaces share one handler.
     */
    @Override
    public void onResponse(String response, String methodName) {
        onTaskCompleted(response, methodName);
    }

    //Method to get the textview having "-" symbol for searching between Price
    private TextView getDashView() {
        TextView CustomTextViewDash = new TextView(this);
        CustomTextViewDash.setText("-");
        CustomTextViewDash.setTextSize(32);
        return CustomTextViewDash;
    }
}
