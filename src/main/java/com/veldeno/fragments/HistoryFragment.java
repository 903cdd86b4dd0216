/*
 * Shows the history screen: a header with a back button and a three-page ViewPager whose tabs hold
 * data, transaction and payment history. onActivityCreated reads the account id from the arguments
 * and then builds the header, the pager and the tabs in that order, and the inner adapter hands
 * the id to each page as its own "id" argument. Tabs get custom text views so the selected one is
 * bold in the active colour and the others regular in the inactive colour.
 */
package com.veldeno.fragments;

import android.graphics.Typeface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;
import androidx.core.content.res.ResourcesCompat;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentPagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.google.android.material.tabs.TabLayout;
import com.veldeno.R;
import com.veldeno.util.AppUtils;

import java.util.ArrayList;
import java.util.List;

public class HistoryFragment extends BaseFragment implements View.OnClickListener {

    /* UI fields */
    private TextView titleText;
    private ImageView backButton, notificationIcon;
    private TabLayout tabLayout;
    private ViewPager viewPager;

    /**
     * Empty unless the "id" argument is present; FragmentAdapter copies it into each page, so it
     * must be set before setupPager runs.
     */
    private String accountId = "";
    private Typeface regularFont;
    private Typeface boldFont;

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_history, container, false);
    }


    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // Kept for the lookups in headerSet and initLayout.
        this.rootView = view;

    }

    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        Bundle bundle = getArguments();
        if (bundle != null && bundle.containsKey("id")) {
            this.accountId = bundle.getString("id");
        }
        // accountId is read first because initLayout creates the pages that receive it.
        initLayout();
    }
    /**
     * Configures the shared header for this screen: back button shown and routed to onClick,
     * notification icon hidden, title set to the history string.
     */
    private void headerSet() {
        titleText = rootView.findViewById(R.id.tvAccountTitle);
        backButton = rootView.findViewById(R.id.ivAccountBack);
        backButton.setVisibility(View.VISIBLE);
        backButton.setOnClickListener(this);
        notificationIcon = rootView.findViewById(R.id.ivNotification);
        titleText.setText(AppUtils.getStringSafe(getActivity(),R.string.history));
        notificationIcon.setVisibility(View.GONE);
    }

    private void initLayout() {
        headerSet();
        viewPager = rootView.findViewById(R.id.sliderViewPager);
        // A limit of 2 with three pages keeps every page within reach of any position, so all
        // three are created up front and stay in place as tabs change.
        viewPager.setOffscreenPageLimit(2);
        tabLayout = rootView.findViewById(R.id.tabs);

        // The adapter must be set before setupWithViewPager, which builds the tabs from its page
        // titles; styleTabs runs after that and after the fonts are loaded, because it works on
        // those tabs and applies those fonts.
        setupPager(viewPager);
        tabLayout.setupWithViewPager(viewPager);

        regularFont = ResourcesCompat.getFont(mainActivity, R.font.montserrat_regular);
        boldFont = ResourcesCompat.getFont(mainActivity, R.font.montserrat_bold);

        styleTabs();

    }

    /**
     * Replaces each tab's label with a TextView carrying the tab text: index 0, the tab shown
     * first, starts bold and active and the rest regular and inactive. The listener then swaps
     * font and colour as the selection changes.
     */
    private void styleTabs() {

        for (int i = 0; i < tabLayout.getTabCount(); i++) {
            TabLayout.Tab tab = tabLayout.getTabAt(i);
            if (tab != null) {
                TextView tabTextView = new TextView(mainActivity);
                tab.setCustomView(tabTextView);

                // getLayoutParams() returns null unless tab.setCustomView(...) gave the view layout params; in
                // that case these lines throw.
                tabTextView.getLayoutParams().width = ViewGroup.LayoutParams.WRAP_CONTENT;
                tabTextView.getLayoutParams().height = ViewGroup.LayoutParams.WRAP_CONTENT;

                tabTextView.setText(tab.getText());

                if (i == 0) {
                    tabTextView.setTypeface(boldFont);
                    tabTextView.setTextColor(AppUtils.getColorCompat(getActivity(), R.color.libya_phone_minute_active_color));
                } else {
                    tabTextView.setTypeface(regularFont);
                    tabTextView.setTextColor(AppUtils.getColorCompat(getActivity(), R.color.libya_phone_minute_inactive_color));
                }
            }

        }
        tabLayout.addOnTabSelectedListener(new TabLayout.OnTabSelectedListener() {
            @Override
            public void onTabReselected(TabLayout.Tab tab) {

            }

            @Override
            public void onTabUnselected(TabLayout.Tab tab) {
                // The cast relies on styleTabs having given every tab a TextView custom view; for
                // a tab without one getCustomView would return null here.
                TextView tabTextView = (TextView) tab.getCustomView();
                tabTextView.setTypeface(regularFont);
                tabTextView.setTextColor(AppUtils.getColorCompat(getActivity(), R.color.libya_phone_minute_inactive_color));
            }

            @Override
            public void onTabSelected(TabLayout.Tab tab) {
                TextView tabTextView = (TextView) tab.getCustomView();
                tabTextView.setTypeface(boldFont);
                tabTextView.setTextColor(AppUtils.getColorCompat(getActivity(), R.color.libya_phone_minute_active_color));
            }
        });

    }

    /**
     * Page order here sets tab order: data history, transaction history, payment history.
     */
    private void setupPager(ViewPager viewPager) {

        FragmentAdapter adapter = new FragmentAdapter(getChildFragmentManager());

        adapter.addFragment(new HistoryDataFragment(), AppUtils.getStringSafe(getActivity(), R.string.data_history));
        adapter.addFragment(new TransactionHistoryFragment(), AppUtils.getStringSafe(getActivity(), R.string.transaction_history));
        adapter.addFragment(new PaymentHistoryFragment(), AppUtils.getStringSafe(getActivity(), R.string.payment_history));

        viewPager.setAdapter(adapter);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.ivAccountBack:
                // Leaves this screen through the host activity's back handling.
                mainActivity.onBackPressed();
                break;
        }
    }

    /**
     * Keeps pages and titles in two parallel lists, so position n in one matches position n in the
     * other; pages must be added before the adapter is set on the pager.
     */
    class FragmentAdapter extends FragmentPagerAdapter {
        private final List<Fragment> fragments = new ArrayList<>();
        private final List<String> titles = new ArrayList<>();


        public FragmentAdapter(FragmentManager fm) {
            super(fm);
        }


        @Override
        public int getCount() {
            return fragments.size();
        }

        @Override
        public CharSequence getPageTitle(int position){
            return titles.get(position);
        }

        @NonNull
        @Override
        public Fragment getItem(int position){
            return fragments.get(position);
        }

        /**
         * Replaces any arguments the page already had with a bundle holding only "id", read from
         * accountId at call time.
         */
        public void addFragment(Fragment fragment, String title) {

            Bundle args = new Bundle();
            args.putString("id", accountId);
            fragment.setArguments(args);

            fragments.add(fragment);
            titles.add(title);

        }
    }
}
