/*
 * Tests drive the Products tab as a signed-in user from the dashboard. They check the text dump of
 * the screen, the cards in the product list and the two product cache DAOs. Each test calls
 * openProducts first, because cards(), openProduct and the cache checks all depend on the tab it
 * opens. Two tests change the stub server, stopping it or withdrawing the products, and then start
 * MainActivity again to see whether the list comes from the cache or from the new reply.
 */
package com.veldeno;

import android.app.Application;
import android.content.Intent;

import androidx.recyclerview.widget.RecyclerView;

import com.veldeno.cache.ProductListDao;
import com.veldeno.cache.ProductListDetailDao;

import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The Products tab, its slider and cache, a product's description, packages and read-more link. */
public class ProductsTest extends AppTest {

    /**
     * These are the product ids the stub server lists. Their count is the number of cards
     * expected, and each id is looked up in the detail cache.
     */
    private static final String[] PRODUCTS = {"6", "7", "8", "9", "10"};

    @Test
    public void newUserBrowsesTheProductsAndAProductsPackages() {
        openProducts();
        assertShown("Fiber at home", "4G LTE");
        assertEquals(PRODUCTS.length, cards().getAdapter().getItemCount());
        // The whole list reply is stored as one string, so finding a field name in it shows the
        // reply was cached.
        assertTrue(new ProductListDao().getResponse().contains("\"logo_colored\""));
        // The detail of each product in PRODUCTS must already be cached, even though no product
        // has been opened yet.
        for (String id : PRODUCTS) {
            assertTrue(id, new ProductListDetailDao().getResponseById(id).contains("\"groups\""));
        }
        openProduct(0);
        assertShown("ADSL", "Home internet over your phone line, monthly or pay as you go.", "Packages",
                "40 GB", "4 Mbps", "30.000");
        // These per-GB prices belong to the last package, so the test checks them only after
        // scrolling there; a RecyclerView lays out only the rows in view.
        lastPackage();
        assertShown("0.010 LYD/1GB", "0.005 LYD/1GB");
        host.click("Read more");
        assertEquals("https://www.provider.example/adsl", browsed());
    }

    @Test
    public void readMoreWithNoAppForTheLinkStaysOnTheProduct() {
        openProducts();
        openProduct(0);
        shadowOf((Application) app()).checkActivities(true); // a device on which no app opens the link
        // With activity checking on, Robolectric throws ActivityNotFoundException for an intent
        // that nothing resolves, so the click must not leave any outgoing intent or leave the
        // product screen.
        host.click("Read more");
        assertNull(host.nextOutside());
        assertShown("ADSL", "Packages");
    }

    @Test
    public void phonePackagesShowTheirBundlesAndCallPrices() {
        openProducts();
        openProduct(3);
        assertShown("Libya phone", "Minutes", "300", "100", "20 MB", "15.000");
        lastPackage();
        assertShown("Calls", "0.100", "0.050", "0.150");
    }

    @Test
    public void withoutAReplyTheCachedProductsShow() {
        openProducts();
        host.server.stop();
        // The restart runs with the server stopped, so the five cards must come from the cache
        // that the first opening filled.
        host.start(new Intent(app(), MainActivity.class).setAction("fromLater").putExtra("DO_NOT_SHOW_POPUPS", true));
        assertEquals(PRODUCTS.length, cards().getAdapter().getItemCount());
        openProduct(4);
        assertShown("4G LTE", "Fast mobile broadband with free night-time data on selected packages.", "30 GB");
    }

    @Test
    public void anEmptyProductListReplacesTheCachedOne() {
        openProducts();
        // After this the server answers with an empty list, and the cached list must be
        // overwritten with "[]" rather than kept.
        host.server.withdrawProducts();
        host.start(new Intent(app(), MainActivity.class).setAction("fromLater").putExtra("DO_NOT_SHOW_POPUPS", true));
        assertEquals("[]", new ProductListDao().getResponse());
        assertEquals(0, cards().getChildCount());
        assertShown("Products", "Fiber at home");
    }

    // ---- helpers ----

    private void openProducts() {
        signedIn("0910000001", "SIGNUP_FLOW_ADD_LATER_VALUE");
        host.launch().click("btnClose").click("Products");
    }

    private RecyclerView cards() {
        return (RecyclerView) host.find("recycler");
    }

    private void openProduct(int position) {
        // getChildAt takes the index of a laid-out child, not an adapter position, so only cards
        // already on screen can be opened this way.
        cards().getChildAt(position).performClick();
        host.settle();
    }

    /** Scrolls the product's packages to the last one, as the user does. */
    private void lastPackage() {
        RecyclerView packages = (RecyclerView) host.find("recyclerView_grid");
        // The last adapter index is the item count minus one.
        packages.scrollToPosition(packages.getAdapter().getItemCount() - 1);
        host.settle();
    }

    private void assertShown(String... texts) {
        String screen = host.screen();
        // Each text must end a line of the dump, which stops it matching the start of a longer
        // line. A line that merely ends with it, such as "140 GB" for "40 GB", still matches. The
        // failure message carries the whole screen.
        for (String text : texts) assertTrue(text + " in\n" + screen, screen.contains(text + "\n"));
    }

    private String browsed() {
        // This takes the next intent the app sent outside itself, fails unless it is ACTION_VIEW,
        // and returns its data URI as a string.
        Intent intent = host.nextOutside();
        assertEquals(Intent.ACTION_VIEW, intent.getAction());
        return intent.getDataString();
    }
}
