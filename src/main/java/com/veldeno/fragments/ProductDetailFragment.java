/*
 * Shows the detail page of one product from a cached response rather than the network.
 * onActivityCreated takes the product id from the arguments, and initViews wires the views before
 * loadProductDetail looks up the stored JSON through ProductListDetailDao. That method fills the
 * title, description and logo, keeps the external link, and flattens every package of every group
 * into the packages list shown by PackagesAdapter. The read-more button opens that link in another
 * app, and the back button leaves through the activity. A showing popup is closed when the package
 * list changes scroll state, when the overlay is tapped, or when the fragment pauses.
 */
package com.veldeno.fragments;

import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.text.method.ScrollingMovementMethod;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.veldeno.R;
import com.veldeno.adapter.PackagesAdapter;
import com.veldeno.cache.ProductListDetailDao;
import com.veldeno.model.Packages;
import com.veldeno.util.AppUtils;
import com.veldeno.util.LogUtils;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;
import org.json.JSONTokener;

public class ProductDetailFragment extends BaseFragment implements View.OnClickListener {
    private TextView titleText;
    private ImageView backButton;
    private ImageView settingIcon;
    private LinearLayout readMoreButton;
    private RecyclerView gridRecyclerView;
    private PackagesAdapter packagesAdapter;
    /**
     * Packages from all groups in one flat list, in group then package order; the group survives
     * only as the item type set on each package.
     */
    private ArrayList<Packages> packages = new ArrayList<>();
    private ImageView productImage;
    private TextView docText;

    private PopupWindow productPopup;
    /**
     * Overlay view whose tap closes a showing popup.
     */
    private View clickOverlay;

    /**
     * Link opened by read-more; filled from external_link during parsing.
     */
    private String externalLink = "";

    /**
     * Stays null when the arguments carry no "id"; it is the key for the cached response.
     */
    private String productId;

    private LinearLayout packageContainer;

    /**
     * Finds views through rootView, so it must run after onViewCreated; loadProductDetail runs
     * last because it writes into these views.
     */
    private void initViews() {
        titleText = rootView.findViewById(R.id.tvTitle);
        backButton = rootView.findViewById(R.id.ivBack);
        settingIcon = rootView.findViewById(R.id.ivSetting);
        settingIcon.setVisibility(View.GONE);
        readMoreButton = rootView.findViewById(R.id.llReadMore);
        readMoreButton.setOnClickListener(this);
        packageContainer = rootView.findViewById(R.id.llpackage);
        backButton.setOnClickListener(this);
        docText = rootView.findViewById(R.id.txtDoc);
        // Lets the description scroll inside its own text view.
        docText.setMovementMethod(new ScrollingMovementMethod());
        productImage = rootView.findViewById(R.id.imgProduct);
        clickOverlay = rootView.findViewById(R.id.viewClick);
        clickOverlay.setOnClickListener(this);
        gridRecyclerView = rootView.findViewById(R.id.recyclerView_grid);
        LinearLayoutManager linearLayoutManager = new LinearLayoutManager(mainActivity);
        gridRecyclerView.setLayoutManager(linearLayoutManager);

        gridRecyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                super.onScrolled(recyclerView, dx, dy);
            }

            // Any change of scroll state, such as a drag starting, closes a showing popup so it
            // does not stay over moving rows.
            @Override
            public void onScrollStateChanged(RecyclerView recyclerView, int newState) {
                super.onScrollStateChanged(recyclerView, newState);
                if (productPopup != null && productPopup.isShowing()) {
                    productPopup.dismiss();
                }
            }
        });

        loadProductDetail();
    }

    private void loadProductDetail() {
        // The response is read from the local cache by product id and nothing is fetched here, so
        // an empty or missing entry leaves the page unfilled.
        String responseString = new ProductListDetailDao().getResponseById(productId);
        if (!TextUtils.isEmpty(responseString)) {
            try {
                Object response = new JSONTokener(responseString).nextValue();
                // Only an object fills the page; a top-level array changes nothing.
                if (response instanceof JSONObject) {
                    JSONObject jsonObject = new JSONObject(responseString);
                    LogUtils.log(jsonObject.toString());
                    // title, content, logo_white, external_link and groups are read with getString
                    // or getJSONArray, which throw when the key is missing. Parsing then stops
                    // there, the catch below logs it, later views stay unset and no adapter is
                    // attached.
                    String title = jsonObject.getString("title");
                    titleText.setText(title);
                    // The product type defaults to an empty string and is passed on to the
                    // adapter.
                    String type = "";
                    if (jsonObject.has("type"))
                        type = jsonObject.getString("type");
                    String doc = jsonObject.getString("content");
                    docText.setText(doc);
                    String logoImage = jsonObject.getString("logo_white");
                    AppUtils.loadImage(getContext(), logoImage, productImage);
                    externalLink = jsonObject.getString("external_link");
                    JSONArray groupArray = jsonObject.getJSONArray("groups");
                    boolean isBundleFound = false;
                    // A reload (the view made again on return) replaces the earlier packages.
                    packages.clear();
                    for (int i = 0; i < groupArray.length(); i++) {
                        JSONObject groupJsonObject = groupArray.getJSONObject(i);
                        // Each group must hold a "packages" array and each package an "id" and a
                        // "logo"; otherwise the exception ends all parsing.
                        JSONArray bundlesJsonArray = groupJsonObject.getJSONArray("packages");
                        for (int j = 0; j < bundlesJsonArray.length(); j++) {
                            JSONObject packageJsonObject = bundlesJsonArray.getJSONObject(j);
                            Packages packageItem = new Packages();
                            packageItem.setId(packageJsonObject.getString("id"));
                            packageItem.setPackages(packageJsonObject.getString("logo"));
                            if (packageJsonObject.has("quota") && packageJsonObject.getString("quota") != null) {
                                packageItem.setQuota(packageJsonObject.getString("quota"));
                            }
                            if (packageJsonObject.has("speed") && packageJsonObject.getString("speed") != null) {
                                packageItem.setSpeed(packageJsonObject.getString("speed"));
                            }
                            // The price comes from "price" when that key is present and falls back
                            // to "price_peak" only when "price" is absent.
                            if (packageJsonObject.has("price")) {
                                if (packageJsonObject.getString("price") != null) {
                                    packageItem.setPrice(packageJsonObject.getString("price"));
                                }
                            } else if (packageJsonObject.has("price_peak") && packageJsonObject.getString("price_peak") != null) {
                                packageItem.setPrice(packageJsonObject.getString("price_peak"));
                            }
                            // The remaining quota and price fields are copied only when their keys
                            // are present; otherwise their setters are not called.
                            if (packageJsonObject.has("price_off_peak")) {
                                packageItem.setPrice_off_peak(packageJsonObject.getString("price_off_peak"));
                            }
                            if (packageJsonObject.has("minutes_quota")) {
                                packageItem.setMinutes_quota(packageJsonObject.getString("minutes_quota"));
                            }
                            if (packageJsonObject.has("sms_quota")) {
                                packageItem.setSms_quota(packageJsonObject.getString("sms_quota"));
                            }
                            if (packageJsonObject.has("mms_quota")) {
                                packageItem.setMms_quota(packageJsonObject.getString("mms_quota"));
                            }
                            if (packageJsonObject.has("gprs_quota")) {
                                packageItem.setGprs_quota(packageJsonObject.getString("gprs_quota"));
                            }
                            if (packageJsonObject.has("calls_price")) {
                                packageItem.setCalls_price(packageJsonObject.getString("calls_price"));
                            }
                            if (packageJsonObject.has("sms_price")) {
                                packageItem.setSms_price(packageJsonObject.getString("sms_price"));
                            }
                            if (packageJsonObject.has("mms_price")) {
                                packageItem.setMms_price(packageJsonObject.getString("mms_price"));
                            }
                            // The group type sets each package's item type, ignoring case:
                            // "monthly" gives ONE_ITEM and "payg" gives TWO_ITEM. A group without
                            // a type, or with another value, leaves the type unset.
                            if (groupJsonObject.has("type")) {
                                String groupType = groupJsonObject.getString("type");
                                if (groupType.equalsIgnoreCase("monthly")) {
                                    packageItem.setType(Packages.ItemType.ONE_ITEM);
                                } else if (groupType.equalsIgnoreCase("payg")) {
                                    packageItem.setType(Packages.ItemType.TWO_ITEM);
                                }
                            }
                            packages.add(packageItem);
                            // Set once any package is added, so it ends true exactly when the
                            // packages list is non-empty.
                            isBundleFound = true;
                        }
                    }
                    // With no package in any group the package section is hidden, though the
                    // adapter is still attached over the empty list.
                    if (!isBundleFound) {
                        packageContainer.setVisibility(View.GONE);
                    } else {
                        packageContainer.setVisibility(View.VISIBLE);
                    }
                    packagesAdapter = new PackagesAdapter(packages, mainActivity, type);
                    gridRecyclerView.setAdapter(packagesAdapter);
                } else if (response instanceof JSONArray) {
                    JSONArray jsonArray = new JSONArray(responseString);
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        rootView = view;
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_prodect_detail, container, false);
    }

    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        Bundle bundle = getArguments();
        // Read before initViews because loadProductDetail uses productId as its cache key.
        if (bundle != null && bundle.containsKey("id")) {
            productId = bundle.getString("id");
        }
        initViews();
    }

    @Override
    public void onClick(View view) {
        // Back, read-more and the overlay are the views registered with this listener.
        switch (view.getId()) {
            case R.id.ivBack:
                getActivity().onBackPressed();
                break;
            case R.id.llReadMore:
                if (AppUtils.isNotBlank(externalLink)) {
                    // The link opens only when it is not blank. It keeps its initial value if
                    // parsing stopped before external_link.
                    // If no app handles the link, the exception is only logged and nothing opens.
                    try {
                        Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(externalLink));
                        startActivity(browserIntent);
                    } catch (ActivityNotFoundException e) {
                        e.printStackTrace();
                    }
                }
                break;
            case R.id.viewClick:
                if (productPopup != null && productPopup.isShowing()) {
                    productPopup.dismiss();
                }
                break;
        }
    }

    int selectedPosition = -1;

    /**
     * Closes a showing popup so it is not left open when the fragment leaves the screen.
     */
    @Override
    public void onPause() {
        super.onPause();
        if (productPopup != null && productPopup.isShowing()) {
            productPopup.dismiss();
        }
    }
}
