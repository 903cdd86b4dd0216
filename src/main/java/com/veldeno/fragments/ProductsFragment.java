/*
 * Shows a products tab with an advertisement slider above a two-column product grid, filled from a
 * cached product-list response and from three GET requests. initViews runs once the activity
 * exists and binds the views. It then fills the slider and the grid from the lists the fragment
 * already holds, and requests ads or products only when the matching list is empty. Every response
 * comes back through onApiResponse and is routed by request code. Ads refill advertiseList and
 * rebuild the slider. The product list is saved to homeCache and then reparsed by
 * loadCachedProducts, so the grid is built the same way whether the string was stored earlier or
 * just arrived. Each product detail is stored in productRepository.
 */
package com.veldeno.fragments;

import android.content.Context;
import android.content.Intent;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.core.graphics.drawable.DrawableCompat;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager.widget.ViewPager;

import com.asksira.loopingviewpager.LoopingViewPager;
import com.veldeno.MainActivity;
import com.veldeno.R;
import com.veldeno.adapter.AdvertiseSliderAdapter;
import com.veldeno.adapter.ProductHomeAdapter;
import com.veldeno.adapter.ProductHomeArrayAdapter;
import com.veldeno.cache.ProductDetail;
import com.veldeno.cache.ProductListDao;
import com.veldeno.cache.ProductListDetailDao;
import com.veldeno.cache.ProductListItem;
import com.veldeno.model.AdvertiseModel;
import com.veldeno.model.ProductHomeModel;
import com.veldeno.model.ResponseBase;
import com.veldeno.util.ApiRequestTask;
import com.veldeno.util.AppUtils;
import com.veldeno.util.LocaleUtils;
import com.veldeno.util.LogUtils;
import com.veldeno.listener.AdapterListener;
import com.veldeno.listener.ResponseListener;
import com.yuyakaido.android.cardstackview.CardStackView;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Objects;

import org.json.JSONArray;
import org.json.JSONObject;
import org.json.JSONTokener;

public class ProductsFragment extends BaseFragment implements ResponseListener, ProductHomeAdapter.OnItemClickListener, View.OnClickListener, AdapterListener {


    /**
     * Kept on the fragment instance, so initViews skips the ad request while it still holds items;
     * cleared and refilled on each array response.
     */
    private ArrayList<AdvertiseModel> advertiseList = new ArrayList<>();
    /**
     * Backs the grid adapter directly and is indexed by adapter position in onItemClick, so its
     * order must match what the grid shows.
     */
    private ArrayList<ProductHomeModel> productList = new ArrayList<>();

    private LoopingViewPager advertiseViewPager;
    private ProductHomeArrayAdapter cardListener;
    private CardStackView cardStackView;
    private RecyclerView productRecycler;
    private ProgressBar progressBar;
    private RelativeLayout advertiseLayout;

    /**
     * Holds the raw product-list response string; written under the id "1" in onApiResponse and
     * read back by fetchProducts and loadCachedProducts.
     */
    private ProductListDao homeCache = new ProductListDao();
    /**
     * Created in initViews, so it is null until then; each detail response adds one entry keyed by
     * the id found inside that response.
     */
    private ProductListDetailDao productRepository;



    /**
     * Attaches the swipe and drag callbacks; dragging only writes a debug log, and moving back to
     * origin or clicking a card does nothing.
     */
    private void setupCardStack() {
        cardStackView.setCardEventListener(new CardStackView.CardEventListener() {
            @Override
            public void onCardSwiped(com.yuyakaido.android.cardstackview.SwipeDirection direction) {
                cardStackView.getTopIndex();
                // cardListener is never assigned, so a swipe cannot be resolved
                throw new NullPointerException();
            }

            @Override
            public void onCardMovedToOrigin() {

            }

            @Override
            public void onCardDragging(float ratio, float direction) {
                Log.d("CardStackView", "onCardDragging");
            }

            @Override
            public void onCardClicked(int index) {

            }
        });

        cardStackView.setLeftOverlay(0);
        cardStackView.setRightOverlay(0);
        cardStackView.setTopOverlay(0);
    }


    /**
     * Builds a new adapter over the shared productList on every call instead of updating the old
     * one; with an empty list nothing changes, so any earlier adapter stays in place.
     */
    private void setupProductList() {
        if(productList.size() > 0) {
            ProductHomeAdapter adapter = new ProductHomeAdapter(productList, getActivity());
            adapter.setOnItemClickListener(this);
            productRecycler.setAdapter(adapter);
            adapter.notifyDataSetChanged();
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_products, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // Stored for initViews, which runs later from onActivityCreated and does every view lookup
        // through rootView.
        this.rootView = view;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // Runs after onViewCreated has set rootView, so every findViewById in initViews has a view
        // to search.
        initViews();
    }

    /**
     * Loading cached Items and call API
     */
    private void loadCachedProducts() {
        String homeResponse = homeCache.getResponse();
        if(!TextUtils.isEmpty(homeResponse)) {
            try {
                // nextValue parses only the first top-level value to learn whether the text is an
                // object or an array; the text is then parsed again as that type.
                Object json = new JSONTokener(homeResponse).nextValue();
                if (json instanceof JSONObject) {
                    JSONObject jsonObject = new JSONObject(homeResponse);
                    LogUtils.log(jsonObject.toString());
                } else if (json instanceof JSONArray) {
                    JSONArray myResponse = new JSONArray(homeResponse);
                    // Emptying the list and notifying the existing adapter first keeps the grid
                    // from showing rows from the old list while it is rebuilt.
                    productList.clear();
                    if (productRecycler.getAdapter() != null) productRecycler.getAdapter().notifyDataSetChanged();

                    for(int i = 0; i < myResponse.length(); i++) {
                        JSONObject jsonObject = myResponse.getJSONObject(i);
                        ProductHomeModel model = new ProductHomeModel();

                        // getString throws when a key is missing, which jumps to the catch below;
                        // with three items and no "title" in the second, productList keeps only
                        // the first item and setupProductList is never reached.
                        String product_id = jsonObject.getString("id");
                        String title = jsonObject.getString("title");
                        String logoColored = jsonObject.getString("logo_colored");

                        model.setId(product_id);
                        model.setImage(logoColored);
                        model.setTitle(title);
                        productList.add(model);

                        // One detail request per product while online; a list of 12 products
                        // starts 12 requests tagged 111.
                        if(AppUtils.isOnline(getActivity())) {
                            fetchProductDetail(product_id);
                        }
                    }
                    // Runs only after the whole array has parsed.
                    setupProductList();
                }
            } catch (Exception ex) {
                ex.printStackTrace();
            }
        }
    }

    /**
     * Makes the indeterminate spinner white; does nothing if the view was not found.
     */
    private void tintProgressBar() {
        if(progressBar != null) {
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
                Drawable drawable = progressBar.getIndeterminateDrawable();
                // Before Lollipop the drawable is wrapped so DrawableCompat can tint it, then
                // unwrapped and set back on the bar.
                drawable = DrawableCompat.wrap(drawable);
                DrawableCompat.setTint(drawable, ContextCompat.getColor(getContext(), android.R.color.white));
                drawable = DrawableCompat.unwrap(drawable);
                progressBar.setIndeterminateDrawable(drawable);
            } else {
                // On Lollipop and later, SRC_IN replaces the drawable's colour with white and
                // keeps its alpha.
                progressBar.getIndeterminateDrawable().setColorFilter(ContextCompat.getColor(getContext(), android.R.color.white), PorterDuff.Mode.SRC_IN);
            }
        }
    }

    /**
     * Must run after rootView is set; it binds views, configures the header and then decides which
     * requests are needed from the current list contents.
     */
    void initViews() {
        productRepository = new ProductListDetailDao();
        advertiseViewPager = rootView.findViewById(R.id.viewPagerAdvertise);
        cardStackView = rootView.findViewById(R.id.card_stack_view);
        TextView titleView = rootView.findViewById(R.id.tvTitle);
        ImageView backButton = rootView.findViewById(R.id.ivBack);
        ImageView settingsImg = rootView.findViewById(R.id.ivSetting);
        progressBar = rootView.findViewById(R.id.progressBarRight);
        advertiseLayout = rootView.findViewById(R.id.rlAdvertisement);
        productRecycler = rootView.findViewById(R.id.recycler);

        // Two columns, scrolling vertically, not reversed.
        RecyclerView.LayoutManager layoutManager =
                new GridLayoutManager(getActivity(), 2, RecyclerView.VERTICAL, false);

        productRecycler.setLayoutManager(layoutManager);

        tintProgressBar();

        backButton.setVisibility(View.GONE);
        titleView.setText(AppUtils.getStringSafe(getActivity(), R.string.product_tab));
        settingsImg.setImageResource(R.drawable.notification);
        settingsImg.setOnClickListener(this);

        setupCardStack();

        // Called before the fetch so any ads already held show at once, or the ad area is hidden;
        // the ad response calls it again.
        setupAdvertisements();
        if(advertiseList.isEmpty()) {
            fetchAdvertisements();
        }

        // With products already held, the grid is rebuilt from memory and no request is sent.
        if(productList.isEmpty()) {
            fetchProducts();
        } else {
            setupProductList();
        }
    }

    /**
     * API Call
     */
    private void fetchAdvertisements() {
        // Shows the spinner and starts a GET tagged 8888 for this screen's ads in the current
        // language; the result arrives in onApiResponse.
        showProgress();
        HashMap<String, String> params = new HashMap<>();
        String url = "https://api.operator.example/v1"
                + "/advertisements?language=" + LocaleUtils.getLanguageIndex(getActivity())
                + "&targeted_screen=Products";
        ApiRequestTask request = new ApiRequestTask(this, url, params, "GET", 8888, "", false);
        request.startRequest();
    }

    private void showProgress() {
        if(progressBar != null) {
            progressBar.setVisibility(View.VISIBLE);
        }
    }

    /**
     * API Call
     */
    private void fetchProducts() {
        // Without a usable cached string the spinner is shown; otherwise the cached list is
        // rendered at once. Either way a fresh list is requested under tag 9999.
        String productsResponse = homeCache.getResponse();
        if(!AppUtils.isNotBlank(productsResponse)) {
            showProgress();
        } else {
            loadCachedProducts();
        }

        HashMap<String, String> params = new HashMap<>();
        String url = "https://api.operator.example/v1" + "/products?language=" + LocaleUtils.getLanguageIndex(getActivity());
        ApiRequestTask request = new ApiRequestTask(this, url, params, "GET", 9999, "", true);
        request.startRequest();
    }

    /**
     * Requests one product's detail under tag 111 without showing the spinner, so its response
     * never dismisses it.
     */
    private void fetchProductDetail(String id) {
        HashMap<String, String> params = new HashMap<>();
        String url = "https://api.operator.example/v1" + "/products/" + id + "?language=" + LocaleUtils.getLanguageIndex(getActivity());
        ApiRequestTask request = new ApiRequestTask(this, url, params, "GET", 111, "", false);
        request.startRequest();
    }

    private void dismissProgress() {
        if(progressBar != null) {
            progressBar.setVisibility(View.GONE);
        }
    }

    @Override
    public void onApiResponse(ResponseBase data, int requestCode) {

        if(requestCode == 8888) {
            // The spinner is hidden before any checks, so it also goes away on a null or non-200
            // reply.
            dismissProgress();
            if(data != null) {
                if(data.getStatus() == 200) {
                    String str = data.getResult();
                    if(!TextUtils.isEmpty(str)) {
                        try {
                            Object json = new JSONTokener(str).nextValue();
                            if (json instanceof JSONObject) {
                                // You're probably expecting a JSONArray
                                JSONObject jsonPostObject = new JSONObject(str);
                                LogUtils.log(jsonPostObject.toString());
                            } else if (json instanceof JSONArray) {
                                JSONArray jsonPostArray = new JSONArray(str);
                                // A missing key part way through leaves advertiseList partly
                                // filled and skips setupAdvertisements.
                                advertiseList.clear();
                                for (int i = 0; i < jsonPostArray.length(); i++) {
                                    JSONObject jsonObject = jsonPostArray.getJSONObject(i);

                                    AdvertiseModel model = new AdvertiseModel();
                                    String id = jsonObject.getString("id");
                                    String image = jsonObject.getString("image");
                                    String title = jsonObject.getString("title");
                                    String content = jsonObject.getString("content");
                                    String externalURL = jsonObject.getString("external_url");

                                    model.setId(id);
                                    model.setImage(image);
                                    model.setTitle(title);
                                    model.setContent(content);
                                    model.setExternal_url(externalURL);
                                    advertiseList.add(model);
                                }

                                setupAdvertisements();
                            }

                        } catch (Exception ex) {
                            ex.printStackTrace();
                        }
                    }

                }
            }
        } else if (requestCode == 9999) {
            // The body is stored as-is under the fixed id "1" and then reparsed through
            // loadCachedProducts, which ignores an empty string.
            dismissProgress();
            if(data != null) {
                if(data.getStatus() == 200) {
                    String str = data.getResult();
                    ProductListItem homeItem = new ProductListItem();
                    homeItem.setId("1");
                    homeItem.setResponse(str);
                    homeCache.save(homeItem);
                    loadCachedProducts();
                }
            }
        } else if (requestCode == 111) {

            // No spinner handling here, because fetchProductDetail never shows it.
            if(data != null) {
                if(data.getStatus() == 200) {
                    String str = data.getResult();
                    if(!TextUtils.isEmpty(str)) {
                        try {
                            Object json = new JSONTokener(str).nextValue();

                            if (json instanceof JSONObject) {
                                JSONObject jsonObject = new JSONObject(str);
                                // The stored entry is keyed by the "id" field in the body, not by
                                // the id that was requested.
                                String id = jsonObject.getString("id");
                                ProductDetail productModel = new ProductDetail();
                                productModel.setId(id);
                                productModel.setResponse(str);
                                productRepository.save(productModel);
                            }
                        } catch (Exception ex) {
                            ex.printStackTrace();
                        }
                    }
                }
            }
        }
    }


    /**
     * Advertise Adapter Setup
     */
    private void setupAdvertisements() {
        // Adds one more empty page listener on every call, from initViews and from each ad
        // response.
        advertiseViewPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int i, float v, int i1) {

            }

            @Override
            public void onPageSelected(int position) {

            }

            @Override
            public void onPageScrollStateChanged(int state) {

            }
        });

        // With ads, shows the ad area and sets a new adapter that reports clicks back to
        // onAdvertiseClick; the grid is scrolled back to its first row when it has items.
        if(advertiseList.size() > 0) {
            advertiseLayout.setVisibility(View.VISIBLE);
            // Throws if the fragment has no activity at this point.
            Context context = Objects.requireNonNull(getActivity());
            AdvertiseSliderAdapter adapter = new AdvertiseSliderAdapter(context, advertiseList, this);
            advertiseViewPager.setAdapter(adapter);
            if(productList.size() > 0) {
                productRecycler.scrollToPosition(0);
            }

        } else {
            advertiseLayout.setVisibility(View.GONE);
        }
    }

    @Override
    public void onAdvertiseClick(int pos) {
        if(advertiseList.size() > 0 ) {
            String url = advertiseList.get(pos).getExternal_url();
            if(AppUtils.isNotBlank(url)) {
                Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
                startActivity(browserIntent);
            }
        }
    }

    @Override
    public void onItemClick(View view, int position) {
        // position must be a valid index into productList; the product id is passed to the detail
        // screen under the key "id".
        String product_id = productList.get(position).getId();
        Bundle bundle = new Bundle();
        bundle.putString("id", product_id);
        ((MainActivity)getActivity()).replaceFragment(new ProductDetailFragment(), true, true, false, true, ProductDetailFragment.class.getSimpleName(), bundle);
    }

    @Override
    public void onClick(View view) {
        // Only the settings icon is handled; it opens the notification screen with no arguments.
        int id = view.getId();
        switch (id) {
            case R.id.ivSetting:
                mainActivity.replaceFragment(new NotificationFragment(), true, true, false, true, NotificationFragment.class.getSimpleName(), null);
                break;
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        // advertiseViewPager is assigned in initViews, so it can still be null here; auto-scroll
        // is paused while the fragment is not in the foreground.
        if(advertiseViewPager != null) {
            advertiseViewPager.pauseAutoScroll();
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // Restarts the slider's auto-scroll once the fragment is back in the foreground.
        if(advertiseViewPager != null) {
            advertiseViewPager.resumeAutoScroll();
        }
    }
}
