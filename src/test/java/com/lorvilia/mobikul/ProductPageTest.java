package com.lorvilia.mobikul;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.LinearLayout;
import android.widget.TableLayout;
import android.widget.TextView;

import com.lorvilia.mobikul.ui.activity.MainActivity;
import com.lorvilia.mobikul.ui.activity.ProductActivity;
import com.lorvilia.mobikul.ui.fragment.DescriptionTabFragment;
import com.lorvilia.mobikul.ui.fragment.FeaturedTabFragment;
import com.lorvilia.mobikul.ui.fragment.ReviewsTabFragment;

import org.junit.Test;
import org.robolectric.Robolectric;

public class ProductPageTest extends AppTestBase {

    /** The product page as the lists start it, once the product has loaded. */
    static ProductActivity open(String id) {
        Intent intent = new Intent().putExtra("idOfProduct", id).putExtra("nameOfProduct", "x");
        return loaded(Robolectric.buildActivity(ProductActivity.class, intent).setup().get());
    }

    static ProductActivity loaded(ProductActivity page) {
        waitFor(() -> page.findViewById(R.id.product_layout).getVisibility() == View.VISIBLE);
        return page;
    }

    /** The view of the tab at this position, once the pager shows it. */
    static View tab(ProductActivity page, int position, Class<? extends Fragment> type) {
        ((ViewPager) page.findViewById(R.id.product_tabs_pager)).setCurrentItem(position);
        shadowOf(Looper.getMainLooper()).idle();
        for (Fragment fragment : page.getSupportFragmentManager().getFragments()) {
            if (type.isInstance(fragment)) {
                return fragment.getView();
            }
        }
        throw new AssertionError("no tab " + type);
    }

    static String texts(View view) {
        if (view instanceof TextView) {
            return ((TextView) view).getText() + "\n";
        }
        StringBuilder all = new StringBuilder();
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                all.append(texts(((ViewGroup) view).getChildAt(i)));
            }
        }
        return all.toString();
    }

    @Test
    public void productFromTheHomeScreenShowsTheStoresData() {
        MainActivity main = startApp();
        LinearLayout featured = main.findViewById(R.id.featured_Product_Layout);
        featured.findViewWithTag(0).findViewById(R.id.productImage).performClick();
        ProductActivity page = loaded(started(main, ProductActivity.class));

        assertEquals("Classic Cotton T-Shirt", ((TextView) page.findViewById(R.id.product_name)).getText().toString());
        assertEquals("$14.99", ((TextView) page.findViewById(R.id.product_price)).getText().toString());
        assertEquals(2, ((LinearLayout) page.findViewById(R.id.product_gallery_layout)).getChildCount());
        ViewPager pager = page.findViewById(R.id.product_tabs_pager);
        assertEquals(3, pager.getAdapter().getCount());
        assertEquals("Additional Information", pager.getAdapter().getPageTitle(1).toString());
        WebView description = tab(page, 0, DescriptionTabFragment.class).findViewById(R.id.product_desc_wv);
        assertTrue(shadowOf(description).getLastLoadDataWithBaseURL().data.contains("soft combed cotton"));
        TableLayout information = tab(page, 1, FeaturedTabFragment.class).findViewById(R.id.feature_layout);
        assertEquals(2, information.getChildCount());
        assertTrue(texts(information).startsWith("Material\n100% cotton\n"));
        String reviews = texts(tab(page, 2, ReviewsTabFragment.class));
        assertTrue(reviews, reviews.contains("Comfortable\nSoft and keeps its shape after washing.\nMara\n2024-02-11\nQuality\n"));
    }
}
