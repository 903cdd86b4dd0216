/*
 * Lets the user pick a service type from a vertical carousel and then moves on to entering account
 * details for it. onActivityCreated reads the optional FROM_ADD argument, and initViews wires the
 * header, arrows and next button before loadAccountTypes sends a GET request tagged 111.
 * onResponse turns the returned array into SelectAccountType items, and showAccountTypes builds
 * the carousel. The centered card sets selectedId and selectedName; the next button and a tap on
 * the centered card both pass these to EnterAccountDetailFragment. The bottom navigation is hidden
 * from resume until the fragment is destroyed.
 */
package com.veldeno.fragments;

import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.azoft.carousellayoutmanager.CarouselLayoutManager;
import com.azoft.carousellayoutmanager.CenterScrollListener;
import com.azoft.carousellayoutmanager.DefaultChildSelectionListener;
import com.veldeno.R;
import com.veldeno.adapter.SelectAccountTypeAdapter;
import com.veldeno.listener.ResponseListener;
import com.veldeno.model.ResponseBase;
import com.veldeno.model.SelectAccountType;
import com.veldeno.util.ApiRequestTask;
import com.veldeno.util.AppUtils;
import com.veldeno.util.BooleanDismissListener;
import com.veldeno.util.CarouselTransformer;
import com.veldeno.util.LocaleUtils;
import com.veldeno.util.LogUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;
import org.json.JSONTokener;

public class SelectAccountTypeFragment extends BaseFragment implements View.OnClickListener, ResponseListener {

    private RecyclerView accountTypeList;
    private ImageView upArrow;
    private ImageView downArrow;

    private TextView nextButton;

    /**
     * Created in initViews before the request starts, so onResponse always has a list to clear and
     * fill; the carousel callbacks index into it by adapter position.
     */
    private List<SelectAccountType> accountTypes;
    private SelectAccountTypeAdapter accountTypeAdapter;
    /**
     * Stays null until a non-empty list builds the carousel; the arrow handlers check it, so they
     * do nothing before then.
     */
    CarouselLayoutManager carouselLayoutManager;

    /**
     * Service chosen through the carousel; stays 0 and "" until a center change or a center click
     * sets it, and the next button sends whatever is held.
     */
    private int selectedId = 0;
    private String selectedName = "";

    private TextView titleText;
    private ImageView backButton;
    private ImageView notificationIcon;

    private Handler handler = new Handler();

    private String fromAdd;

    void initViews() {
        headerSet();
        upArrow = rootView.findViewById(R.id.imgUpArrow);
        downArrow = rootView.findViewById(R.id.imgDownArrow);
        upArrow.setOnClickListener(this);
        downArrow.setOnClickListener(this);
        accountTypeList = rootView.findViewById(R.id.recyclerAccountType);
        nextButton = rootView.findViewById(R.id.txtAccountTypeNext);
        nextButton.setOnClickListener(this);
        accountTypes = new ArrayList<>();
        // A plain linear manager holds the list until setupCarousel replaces it.
        LinearLayoutManager linearLayoutManager = new LinearLayoutManager(mainActivity);
        accountTypeList.setLayoutManager(linearLayoutManager);
        loadAccountTypes();
    }

    private void showAccountTypes() {
        // With no types the carousel is not built, yet the next button still appears.
        if (accountTypes.size() > 0) {
            accountTypeAdapter = new SelectAccountTypeAdapter(getActivity(), accountTypes);
            setupCarousel(accountTypeList, new CarouselLayoutManager(CarouselLayoutManager.VERTICAL, true), accountTypeAdapter);
        }

        nextButton.setVisibility(View.VISIBLE);

    }

    /**
     * Wires the back button, sets the title and hides the notification icon; the back button's
     * visibility is left as the layout defines it.
     */
    private void headerSet() {
        titleText = rootView.findViewById(R.id.tvAccountTitle);
        backButton = rootView.findViewById(R.id.ivAccountBack);
        backButton.setOnClickListener(this);
        notificationIcon = rootView.findViewById(R.id.ivNotification);
        titleText.setText(AppUtils.getStringSafe(getActivity(), R.string.select_service_type));
        notificationIcon.setVisibility(View.GONE);
    }

    private void loadAccountTypes() {
        HashMap<String, String> headerParams = new HashMap<>();
        String url = "https://api.service.example/v1/services?language=" + LocaleUtils.getLanguageIndex(getActivity());
        // The request passes an empty string as its token argument and uses request code 111,
        // which onResponse checks.
        ApiRequestTask request = new ApiRequestTask(this, url, headerParams, "GET", 111, "", true);
        request.startRequest();
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_select_account_type, container, false);
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        rootView = view;
    }

    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        Bundle bundle = getArguments();
        if (bundle != null && bundle.containsKey("FROM_ADD")) {
            fromAdd = bundle.getString("FROM_ADD");
        }
        initViews();
    }

    private void setupCarousel(RecyclerView recyclerView, CarouselLayoutManager layoutManager, SelectAccountTypeAdapter adapter) {
        // Kept in a field so the arrow buttons can read and move the centered item.
        carouselLayoutManager = layoutManager;
        // CarouselTransformer runs after each layout pass, and at most one card is visible at a
        // time.
        layoutManager.setPostLayoutListener(new CarouselTransformer());
        layoutManager.setMaxVisibleItems(1);
        recyclerView.setLayoutManager(layoutManager);
        recyclerView.setHasFixedSize(true);
        recyclerView.setAdapter(adapter);

        // enable center post scrolling
        recyclerView.addOnScrollListener(new CenterScrollListener());
        // enable center post touching on item and item click listener
        DefaultChildSelectionListener.initCenterItemListener(new DefaultChildSelectionListener.OnCenterItemClickListener() {
            @Override
            public void onCenterItemClicked(RecyclerView recyclerView, CarouselLayoutManager carouselLayoutManager, View view) {
                int position = recyclerView.getChildAdapterPosition(view);
                selectedId = accountTypes.get(position).getId();
                selectedName = accountTypes.get(position).getAccount_type();
                Bundle bundle = new Bundle();
                bundle.putInt("id", selectedId);
                bundle.putString("name", selectedName);
                mainActivity.addFragment(new EnterAccountDetailFragment(), true, true, false, true, EnterAccountDetailFragment.class.getSimpleName(), bundle);
            }
        }, recyclerView, layoutManager);

        layoutManager.addOnItemSelectionListener(new CarouselLayoutManager.OnCenterItemSelectionListener() {
            @Override
            public void onCenterItemChanged(int position) {
                // NO_POSITION arrives when no item is centered, and the previous selection is then
                // kept.
                if (RecyclerView.NO_POSITION != position) {
                    // The adapter is given the center position and redrawn in full so it can mark
                    // the centered card.
                    adapter.setSelectedPosition(layoutManager.getCenterItemPosition());
                    adapter.notifyDataSetChanged();
                    selectedId = accountTypes.get(position).getId();
                    selectedName = accountTypes.get(position).getAccount_type();
                }
            }
        });
    }


    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.imgDownArrow:
                if (carouselLayoutManager != null) {
                    // Down moves to the next card and wraps to the first after the last: with
                    // three types and center 2, 2 + 1 is not below 3, so it scrolls to 0.
                    if (carouselLayoutManager.getCenterItemPosition() + 1 < accountTypes.size()) {
                        carouselLayoutManager.smoothScrollToPosition(accountTypeList, null, carouselLayoutManager.getCenterItemPosition() + 1);
                    } else {
                        carouselLayoutManager.smoothScrollToPosition(accountTypeList, null, 0);
                    }
                }
                break;
            case R.id.imgUpArrow:
                if (carouselLayoutManager != null) {
                    // Pressing up on the first card wraps to the last.
                    if (carouselLayoutManager.getCenterItemPosition() - 1 >= 0) {
                        carouselLayoutManager.smoothScrollToPosition(accountTypeList, null, carouselLayoutManager.getCenterItemPosition() - 1);
                    } else {
                        carouselLayoutManager.smoothScrollToPosition(accountTypeList, null, accountTypes.size() - 1);
                    }
                }
                break;
            case R.id.txtAccountTypeNext:
                // Sends the current selection; if the center has never changed, id 0 and an empty
                // name are sent.
                Bundle bundle = new Bundle();
                bundle.putInt("id", selectedId);
                bundle.putString("name", selectedName);
                mainActivity.addFragment(new EnterAccountDetailFragment(), true, true, false, true, EnterAccountDetailFragment.class.getSimpleName(), bundle);
                break;
            case R.id.ivAccountBack:
                mainActivity.onBackPressed();
                break;
        }
    }

    @Override
    public void onResponse(@Nullable ResponseBase response, int requestCode) {
        if (requestCode == 111) {
            if (response != null) {
                // A non-200 status or an empty body does nothing; only a null response shows the
                // alert below.
                if (response.getStatus() == 200) {
                    String responseString = response.getResult();
                    if (!TextUtils.isEmpty(responseString)) {
                        try {
                            Object json = new JSONTokener(responseString).nextValue();
                            // An object response is only logged; only an array builds the list.
                            if (json instanceof JSONObject) {
                                JSONObject jsonObject = new JSONObject(responseString);
                                LogUtils.log(jsonObject.toString());
                            } else if (json instanceof JSONArray) {
                                JSONArray jsonArray = new JSONArray(responseString);
                                accountTypes.clear();
                                for (int i = 0; i < jsonArray.length(); i++) {
                                    JSONObject jsonObject = jsonArray.getJSONObject(i);
                                    SelectAccountType accountType = new SelectAccountType();
                                    // Each element needs id, name and card_image; a missing key
                                    // throws, and the catch leaves the carousel unbuilt.
                                    int id = jsonObject.getInt("id");
                                    String account_type = jsonObject.getString("name");
                                    String imageUrl = jsonObject.getString("card_image");
                                    accountType.setId(id);
                                    accountType.setAccount_type(account_type);
                                    accountType.setImage(imageUrl);
                                    accountTypes.add(accountType);
                                }
                                showAccountTypes();
                            }
                        } catch (Exception ex) {
                            ex.printStackTrace();
                        }
                    }
                }
            } else {
                // A null response shows an alert and, once it is dismissed, goes back if the
                // fragment is still attached to an activity.
                AppUtils.showAlertDialog(getString(R.string.attention), getString(R.string.sms_not_enable), getContext(), new BooleanDismissListener() {
                    @Override
                    public void onResult(boolean isDismiss) {
                        if (getActivity() != null) {
                            getActivity().onBackPressed();
                        }
                    }
                });
            }
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // Navigation stays hidden from each resume until onDestroy; pausing does not restore it.
        mainActivity.setNavigationVisible(false);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        mainActivity.setNavigationVisible(true);
    }
}
