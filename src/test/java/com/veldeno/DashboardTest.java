/*
 * Tests the dashboard of a signed-in user with two stored services, driving the app through the
 * host and reading both the rendered screen text and the stored services. Most tests start from
 * launchWithServices, which stores the services, launches the app and closes the start pop-up; the
 * ADSL password given there decides whether the server accepts that login. The tests then stop the
 * server, pull to refresh, drag or tap cards, or follow ads, and check the screen, the stored
 * rows, toasts, and the activities or links that open.
 */
package com.veldeno;

import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;
import androidx.viewpager.widget.ViewPager;

import com.veldeno.cache.AccountServiceDao;
import com.veldeno.model.AccountService;

import org.junit.Test;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;


import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/** The "My Accounts" dashboard of a signed-in user with the seed's two services. */
@Config(qualifiers = "w360dp-h1000dp")
public class DashboardTest extends AppTest {

    /**
     * Reads and writes the stored services directly, both to set up a state and to check what the
     * app saved.
     */
    private final AccountServiceDao dao = new AccountServiceDao();

    private void launchWithServices(String adslPassword) {
        signedIn("0910000001", "SIGNUP_FLOW_ADD_LATER_VALUE");
        // The password passed in is what the refresh sends, so "wrongpass" gives the refused-login
        // case.
        storeService("1", "adsl1001", "6", adslPassword, "1234");
        storeService("2", "0941234001", "10", "", "7890");
        host.launch();
        // The pop-up is closed only if a dialog is up, so tests don't fail when it is not shown.
        if (host.dialog() != null) host.click("btnClose"); // the start pop-up
    }

    /**
     * Changes only the stored amount, so a test can tell values drawn from storage apart from
     * values refreshed from the server.
     */
    private void setLocalCredit(String id, String amount) {
        AccountService s = dao.findById(id);
        s.setCredit_amount(amount);
        dao.save(s);
    }

    private String lyd() {
        return app().getString(R.string.lyd);
    }

    @Test
    public void servicesShowServerBalancesAtStartAndOnPullToRefresh() {
        signedIn("0910000001", "SIGNUP_FLOW_ADD_LATER_VALUE");
        storeService("1", "adsl1001", "6", "adslpass1", "1234");
        storeService("2", "0941234001", "10", "", "7890");
        // Stored 1000 before launch; the screen still shows 25.5, so the value came from the
        // launch refresh.
        setLocalCredit("1", "1000");
        host.launch(); // every start refreshes all enabled services
        host.click("btnClose");
        String screen = host.screen();
        assertTrue(screen, screen.contains("Home ADSL\nadsl1001\nADSL 8 Mbps\nBalance\n25.5\n" + lyd()));
        assertTrue(screen, screen.contains("My 4G\n0941234001\n4G 30 GB\nBalance\n40\n" + lyd()));

        setLocalCredit("2", "1000");
        host.click("Products");
        host.click(app().getString(R.string.myltt_tab)); // the list is drawn again from storage
        // The tests expect stored amounts to show divided by 1000: stored 1000 shows as 1, and
        // stored 40000 as 40.
        assertTrue(host.screen().contains("Balance\n1\n" + lyd()));
        host.pull(host.find("swipeRefreshLayout"));
        assertTrue(host.screen(), host.screen().contains("My 4G\n0941234001\n4G 30 GB\nBalance\n40\n" + lyd()));
        // The pull stored the server's 40000 again over the 1000 written above.
        assertEquals("40000", dao.findById("2").getCredit_amount());
    }

    @Test
    public void failedRefreshKeepsTheCardsAndSaysThereIsNoInternet() {
        launchWithServices("adslpass1");
        host.server.stop();
        host.pull(host.find("swipeRefreshLayout"));
        assertEquals(app().getString(R.string.internet_error), ShadowToast.getTextOfLatestToast());
        assertTrue(host.screen().contains("Home ADSL\nadsl1001\nADSL 8 Mbps\nBalance\n25.5"));
        // After the failure the spinner must stop, and the cards keep their last balances.
        assertFalse(((SwipeRefreshLayout) host.find("swipeRefreshLayout")).isRefreshing());
    }

    @Test
    public void aFailedRefreshAfterAnotherScreenSaysSoAsOftenAsBefore() {
        launchWithServices("adslpass1");
        host.server.stop();
        // Toasts are counted as differences, because earlier toasts stay in the shadow's list.
        int shown = ShadowToast.shownToastCount();
        host.pull(host.find("swipeRefreshLayout"));
        int once = ShadowToast.shownToastCount() - shown;
        host.click("redeemCouponBtn").back(); // the coupon screen over the dashboard, then back
        shown = ShadowToast.shownToastCount();
        host.pull(host.find("swipeRefreshLayout"));
        // The pull made after coming back must show as many toasts as the first pull, no more and
        // no fewer.
        assertEquals(once, ShadowToast.shownToastCount() - shown);
    }

    @Test
    public void leavingRightAfterAPullKeepsTheAppRunning() {
        launchWithServices("adslpass1");
        SwipeRefreshLayout layout = (SwipeRefreshLayout) host.find("swipeRefreshLayout");
        layout.setRefreshing(true); // the pull's spinner, then its listener, as the gesture ends
        ((SwipeRefreshLayout.OnRefreshListener) ReflectionHelpers.getField(layout, "mListener")).onRefresh();
        host.click("Products"); // before the list's 600 ms check
        // This passes only if the app is still running with the Products screen in front.
        assertEquals("ProductsFragment", screen().getClass().getSimpleName());
    }

    @Test
    public void refusedLoginShowsTheInvalidCardWhoseUpdateOpensTheLoginScreen() {
        launchWithServices("wrongpass");
        String invalid = app().getString(R.string.we_couldn_t_login_to_you_account_please_update_login_detail);
        assertTrue(host.screen(), host.screen().contains("ADSL\nadsl1001\n" + invalid));
        // The refused login is also saved: the stored service is marked invalid with status
        // INVALID_LOGIN.
        assertEquals("false", dao.findById("1").getIsValidLogin());
        assertEquals("INVALID_LOGIN", dao.findById("1").getStatus());
        host.click("txtUpdate");
        assertEquals("UpdateAccountPinPasswordActivity", host.activity().getClass().getSimpleName());
    }

    @Test
    public void draggedCardOrderIsKeptAfterRestart() {
        launchWithServices("adslpass1");
        host.drag("My 4G", "Home ADSL");
        // Dragging My 4G onto Home ADSL stores orders 0 and 1, and tapping a card must still open
        // that card's own account after the move.
        assertEquals(0, dao.findById("2").getOrder());
        assertEquals(1, dao.findById("1").getOrder());
        host.click("Home ADSL");
        assertEquals("the tapped card's account opens", "Home ADSL", text("txtFourGLytFriendlyName"));
        // A second launch draws the cards from the stored orders.
        host.launch();
        String screen = host.screen();
        assertTrue(screen, screen.indexOf("My 4G") < screen.indexOf("Home ADSL"));
    }

    @Test
    public void disabledServiceIsReactivatedFromItsCard() {
        signedIn("0910000001", "SIGNUP_FLOW_ADD_LATER_VALUE");
        storeService("1", "adsl1001", "6", "adslpass1", "1234");
        AccountService s = dao.findById("1");
        s.setIsServiceEnable("false");
        dao.save(s);
        host.launch();
        host.click("btnClose");
        // A disabled card is drawn half transparent, and it returns to fully opaque once it is
        // reactivated.
        assertEquals(0.5f, host.find("llMainAdsl").getAlpha(), 0.01f);
        host.click("Home ADSL");
        assertTrue(host.screen(), host.screen().startsWith("[dialog]\n" + app().getString(R.string.sorry)));
        host.click(app().getString(R.string.activate));
        assertEquals("true", dao.findById("1").getIsServiceEnable());
        assertEquals(1f, host.find("llMainAdsl").getAlpha(), 0.01f);
    }

    @Test
    public void advertisementsOfTheDashboardAndProductsOpenTheirLinks() {
        launchWithServices("adslpass1");
        ViewPager ads = (ViewPager) host.find("sliderViewPager");
        // The pager must hold only the two dashboard ads.
        assertEquals(2, ads.getAdapter().getCount()); // the two ads for this screen, not the Products one
        String[] links = {"https://www.provider.example/fiber", "https://www.provider.example/vouchers"};
        View page = shownPage(ads);
        page.findViewById(R.id.sliderImageView).performClick();
        // The expected link is picked by the shown page's child index, which matches list order
        // because the pager does not loop.
        assertEquals(links[ads.indexOfChild(page)], openedLink());

        host.click("Products");
        page = shownPage((ViewPager) host.find("viewPagerAdvertise"));
        page.performClick();
        String title = ((TextView) page.findViewById(R.id.tvTitle)).getText().toString();
        // The Products pager's shown page can be either ad, so its title decides which link is
        // expected.
        assertEquals(title.equals("Fiber at home") ? links[0] : "https://www.provider.example/4g", openedLink());
    }

    private String openedLink() {
        // The next intent sent outside the app must be a view intent, and its data is the link.
        Intent browser = host.nextOutside();
        assertEquals(Intent.ACTION_VIEW, browser.getAction());
        return browser.getDataString();
    }

    @Test
    public void promotionSlideOpensThePromotedOfferInTheCatalog() {
        launchWithServices("adslpass1");
        ViewGroup list = (ViewGroup) host.find("accountsRecyclerView");
        // The last row of the account list holds the promotion slider.
        ViewPager slides = list.getChildAt(list.getChildCount() - 1).findViewById(R.id.sliderViewPager);
        // slide 2 is for phone lines' promotion 102, which neither of these services has
        assertEquals(1, slides.getAdapter().getCount());
        shownPage(slides).findViewById(R.id.sliderImageView).performClick();
        host.settle();
        assertEquals("PromotionsCatalogActivity", host.activity().getClass().getSimpleName());
        // The catalog must open on promotion 101, and going back shows the offers screen.
        assertEquals(101, host.activity().getIntent().getIntExtra("promotion_id_key", 0));
        host.back();
        assertTrue(host.screen(), host.screen().startsWith(app().getString(R.string.offers)));
    }

    /** The page the pager shows now (a pager that does not loop has its pages as children in list order). */
    private static View shownPage(ViewPager pager) {
        for (int i = 0; i < pager.getChildCount(); i++) {
            // The page whose left edge equals the pager's scroll offset is the one in view.
            if (pager.getChildAt(i).getLeft() == pager.getScrollX()) return pager.getChildAt(i);
        }
        throw new AssertionError("no page shown");
    }
}
