package com.lorvilia.mobikul;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.support.v7.widget.RecyclerView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.lorvilia.mobikul.ui.activity.MainActivity;

import org.junit.Test;

public class HomeScreenTest extends AppTestBase {

    @Test
    public void startShowsTheStandInsCatalog() {
        MainActivity main = startApp();
        RecyclerView drawer = main.findViewById(R.id.nav_drawer_recycler_view);
        drawer.measure(0, 0);
        drawer.layout(0, 0, 480, 4000);
        TextView firstCategory = drawer.getChildAt(0).findViewById(R.id.nav_drawer_parent_title);
        assertEquals("Clothing", firstCategory.getText().toString());
        assertTrue(((LinearLayout) main.findViewById(R.id.new_product_layout)).getChildCount() > 0);
        assertTrue(((LinearLayout) main.findViewById(R.id.featured_Product_Layout)).getChildCount() > 0);
    }
}
