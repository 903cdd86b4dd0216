package com.veldeno;

import android.content.Intent;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.viewpager.widget.ViewPager;

import com.veldeno.cache.AccountServiceDao;
import com.veldeno.model.AccountService;

import org.junit.Test;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowToast;

import java.lang.reflect.Method;
import java.time.Duration;
import java.util.ArrayList;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Jobs 10-14: the "My Accounts" dashboard of a signed-in user with the seed's two services. */
@Config(qualifiers = "w360dp-h1000dp")
public class DashboardTest extends AppTest {

    private final AccountServiceDao dao = new AccountServiceDao();

    private void launchWithServices(String adslPassword) {
        signedIn("0910000001", "SIGNUP_FLOW_ADD_LATER_VALUE");
        storeService("1", "adsl1001", "6", adslPassword, "1234");
        storeService("2", "0941234001", "10", "", "7890");
        host.launch();
        if (host.dialog() != null) host.click("btnClose"); // the start pop-up
    }

    private void setLocalCredit(String id, String amount) {
        AccountService s = dao.findById(id);
        s.setCredit_amount(amount);
        dao.save(s);
    }

    private String lyd() {
        return app().getString(R.string.lyd);
    }

    @Test
    public void servicesShowServerBalancesAtStartAndOnPullToRefresh() throws Exception {
        signedIn("0910000001", "SIGNUP_FLOW_ADD_LATER_VALUE");
        storeService("1", "adsl1001", "6", "adslpass1", "1234");
        storeService("2", "0941234001", "10", "", "7890");
        setLocalCredit("1", "1000");
        host.launch(); // every start refreshes all enabled services
        host.click("btnClose");
        String screen = host.screen();
        assertTrue(screen, screen.contains("Home ADSL\nadsl1001\nADSL 8 Mbps\nBalance\n25.5\n" + lyd()));
        assertTrue(screen, screen.contains("My 4G\n0941234001\n4G 30 GB\nBalance\n40\n" + lyd()));

        setLocalCredit("2", "1000");
        host.click("Products");
        host.click(app().getString(R.string.myltt_tab)); // the list is drawn again from storage
        assertTrue(host.screen().contains("Balance\n1\n" + lyd()));
        pullToRefresh();
        assertTrue(host.screen(), host.screen().contains("My 4G\n0941234001\n4G 30 GB\nBalance\n40\n" + lyd()));
        assertEquals("40000", dao.findById("2").getCredit_amount());
    }

    @Test
    public void failedRefreshKeepsTheCardsAndSaysThereIsNoInternet() throws Exception {
        launchWithServices("adslpass1");
        host.server.stop();
        pullToRefresh();
        assertEquals(app().getString(R.string.internet_error), ShadowToast.getTextOfLatestToast());
        assertTrue(host.screen().contains("Home ADSL\nadsl1001\nADSL 8 Mbps\nBalance\n25.5"));
        assertFalse(((androidx.swiperefreshlayout.widget.SwipeRefreshLayout) host.find("swipeRefreshLayout")).isRefreshing());
    }

    @Test
    public void refusedLoginShowsTheInvalidCardWhoseUpdateOpensTheLoginScreen() {
        launchWithServices("wrongpass");
        String invalid = app().getString(R.string.we_couldn_t_login_to_you_account_please_update_login_detail);
        assertTrue(host.screen(), host.screen().contains("ADSL\nadsl1001\n" + invalid));
        assertEquals("false", dao.findById("1").getIsValidLogin());
        assertEquals("INVALID_LOGIN", dao.findById("1").getStatus());
        host.click("txtUpdate");
        assertEquals("UpdateAccountPinPasswordActivity", host.activity().getClass().getSimpleName());
    }

    @Test
    public void draggedCardOrderIsKeptAfterRestart() {
        launchWithServices("adslpass1");
        dragCard("My 4G", "Home ADSL");
        assertEquals(0, dao.findById("2").getOrder());
        assertEquals(1, dao.findById("1").getOrder());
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
        assertEquals(2, ads.getAdapter().getCount()); // the two ads for this screen, not the Products one
        String[] links = {"https://www.provider.example/fiber", "https://www.provider.example/vouchers"};
        View page = shownPage(ads);
        page.findViewById(R.id.sliderImageView).performClick();
        assertEquals(links[ads.indexOfChild(page)], openedLink());

        host.click("Products");
        page = shownPage((ViewPager) host.find("viewPagerAdvertise"));
        page.performClick();
        String title = ((TextView) page.findViewById(R.id.tvTitle)).getText().toString();
        assertEquals(title.equals("Fiber at home") ? links[0] : "https://www.provider.example/4g", openedLink());
    }

    private String openedLink() {
        Intent browser = shadowOf(host.activity()).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, browser.getAction());
        return browser.getDataString();
    }

    @Test
    public void promotionSlideOpensThePromotedOfferInTheCatalog() {
        launchWithServices("adslpass1");
        ViewGroup list = (ViewGroup) host.find("accountsRecyclerView");
        ViewPager slides = (ViewPager) list.getChildAt(list.getChildCount() - 1).findViewById(R.id.sliderViewPager);
        // slide 2 is for phone lines' promotion 102, which neither of these services has
        assertEquals(1, slides.getAdapter().getCount());
        shownPage(slides).findViewById(R.id.sliderImageView).performClick();
        host.settle();
        assertEquals("PromotionsCatalogActivity", host.activity().getClass().getSimpleName());
        assertEquals(101, host.activity().getIntent().getIntExtra("promotion_id_key", 0));
        host.back();
        assertTrue(host.screen(), host.screen().startsWith(app().getString(R.string.offers)));
    }

    /** The page the pager shows now (a pager that does not loop has its pages as children in list order). */
    private static View shownPage(ViewPager pager) {
        for (int i = 0; i < pager.getChildCount(); i++) {
            if (pager.getChildAt(i).getLeft() == pager.getScrollX()) return pager.getChildAt(i);
        }
        throw new AssertionError("no page shown");
    }

    /**
     * Pulls the list down from its top, as a finger would. The layout reports the pull when its spinner's
     * animation ends, through View.onAnimationEnd, which a drawn frame calls and Robolectric does not.
     */
    private void pullToRefresh() throws Exception {
        ViewGroup v = (ViewGroup) host.find("swipeRefreshLayout");
        long t = SystemClock.uptimeMillis();
        float x = v.getWidth() / 2f;
        v.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, 10, 0));
        for (int i = 1; i <= 10; i++) {
            v.dispatchTouchEvent(MotionEvent.obtain(t, t + i * 16, MotionEvent.ACTION_MOVE, x, 10 + i * 60, 0));
        }
        v.dispatchTouchEvent(MotionEvent.obtain(t, t + 200, MotionEvent.ACTION_UP, x, 610, 0));
        idle(500);
        Method animationEnd = View.class.getDeclaredMethod("onAnimationEnd");
        animationEnd.setAccessible(true);
        for (int i = 0; i < v.getChildCount(); i++) {
            if (v.getChildAt(i).getClass().getSimpleName().equals("CircleImageView")) animationEnd.invoke(v.getChildAt(i));
        }
        host.settle();
    }

    /** Long-presses the card showing one text and drags it up onto the card showing another. */
    private void dragCard(String from, String to) {
        ViewGroup list = (ViewGroup) host.find("accountsRecyclerView");
        float x = list.getWidth() / 2f;
        float y = centreY(list, from), target = centreY(list, to);
        long t = SystemClock.uptimeMillis();
        list.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
        idle(700); // long press
        for (int i = 1; i <= 10; i++) {
            list.dispatchTouchEvent(MotionEvent.obtain(t, SystemClock.uptimeMillis(), MotionEvent.ACTION_MOVE, x, y + (target - 40 - y) * i / 10, 0));
            idle(50);
        }
        list.dispatchTouchEvent(MotionEvent.obtain(t, SystemClock.uptimeMillis(), MotionEvent.ACTION_UP, x, target - 40, 0));
        host.settle();
    }

    private float centreY(ViewGroup list, String text) {
        for (int i = 0; i < list.getChildCount(); i++) {
            View card = list.getChildAt(i);
            ArrayList<View> found = new ArrayList<>();
            card.findViewsWithText(found, text, View.FIND_VIEWS_WITH_TEXT);
            if (!found.isEmpty()) return (card.getTop() + card.getBottom()) / 2f;
        }
        throw new AssertionError("no card " + text);
    }

    private static void idle(long ms) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
    }
}
