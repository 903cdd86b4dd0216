/*
 * Feeds a RecyclerView with a mixed list of slider rows and account cards, choosing a card layout
 * from each account's service code, login flag, package type and status. getItemViewType maps each
 * row to a view type (0 to 3, or the slider types 485 and 495) and also stores that service's
 * header text in serviceLabel. onBindViewHolder calls getItemViewType for its own row just before
 * reading serviceLabel. onCreateViewHolder inflates one of five holders for the type, and
 * onBindViewHolder fills it from the row's AccountService and, for two card kinds, from promotion
 * flags stored per username with Paper. Taps and the update and remove buttons go to the listeners
 * with an account index that skips a leading advert row, and moveItem plus the holders'
 * ItemTouchViewHolder callbacks support drag reordering.
 */
package com.veldeno.adapter;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.cardview.widget.CardView;
import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.RecyclerView;

import com.airbnb.lottie.LottieAnimationView;
import com.veldeno.MainActivity;
import com.veldeno.R;
import com.veldeno.util.AppUtils;
import com.veldeno.format.CurrencyParser;
import com.veldeno.format.CurrencyUnit;
import com.veldeno.format.DateUtils;
import com.veldeno.format.FileSizeFormatter;
import com.veldeno.format.RelativeTime;
import com.veldeno.format.ValueUnit;
import com.veldeno.model.AccountService;
import com.veldeno.model.PromotionsList;
import com.veldeno.shared.ListItem;
import com.veldeno.ui.slider.AdvertiseSliderAdapter;
import com.veldeno.ui.slider.PromotionSliderAdapter;
import com.veldeno.listener.AccountActionListener;
import com.veldeno.listener.AccountCardClickListener;
import com.veldeno.listener.ItemTouchViewHolder;

import io.paperdb.Paper;

import java.util.ArrayList;
import java.util.Collections;

/**
 * The view type decides the holder class, so the instanceof checks in onBindViewHolder follow the
 * mapping in getItemViewType and onCreateViewHolder.
 */
public class AccountListAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    private MainActivity activity;
    /**
     * Held by reference from the caller, not copied. Each entry is either a slider row (type 485
     * or 495) whose item is an ArrayList, or a row whose item is an AccountService.
     */
    private ArrayList<ListItem<?>> items;
    /**
     * Header text for the row most recently passed to getItemViewType. Slider rows and unknown
     * service codes leave it unchanged.
     */
    private String serviceLabel;
    private AccountCardClickListener accountClickListener;
    private AccountActionListener accountActionListener;

    /**
     * serviceLabel stays null until the first getItemViewType call. Either listener may be null,
     * and the clicks that use it then do nothing.
     */
    public AccountListAdapter(MainActivity activity,
                              ArrayList<ListItem<?>> items,
                              AccountCardClickListener accountClickListener,
                              AccountActionListener accountActionListener) {
        this.activity = activity;
        this.items = items;
        this.accountClickListener = accountClickListener;
        this.accountActionListener = accountActionListener;

    }

    /**
     * Turns an adapter position into an account index before reporting the tap. For example, with
     * an advert row at index 0, tapping position 3 reports account 2. The view argument is not
     * used.
     */
    private void onItemClick(int position, View view){
        if(accountClickListener != null){
            int accountPosition = position;
            // a leading slider row (type 495) is not counted as an account
            if(items.get(0).getType() == 495) accountPosition = position - 1;
            accountClickListener.onAccountClick(accountPosition);
        }
    }

    /**
     * The update and remove handlers share one listener method and differ only in the flag: true
     * for the update button, false for the remove button. The position they receive has already
     * been shifted in onBindViewHolder.
     */
    private void onUpdateClick(int position, View view){
        if(accountActionListener != null) accountActionListener.onAccountAction(position, true);
    }
    private void onRemoveClick(int position, View view){
        if(accountActionListener != null) accountActionListener.onAccountAction(position, false);
    }

    @Override
    public int getItemCount() {
        return items.size();
    }

    @Override
    public int getItemViewType(int position) {

        ListItem<?> listItem = items.get(position);
        // slider rows (485, 495) use their own type as view type
        if(listItem.getType() == 485 || listItem.getType() == 495)
            return listItem.getType();

        // Every non-slider row is expected to carry an AccountService, and the cast throws
        // otherwise.
        AccountService data = (AccountService) listItem.getItem();
        String serviceType = data.getService_type();
        String status = data.getStatus();

        if(AppUtils.isNotBlank(serviceType)) {

            // Expired and Lost count as active here, so such accounts still get view type 1 or 2.
            // The comparisons run on the constant, so a null status gives false rather than
            // throwing.
            boolean isActive = "Active".equalsIgnoreCase(status) || "Expired".equalsIgnoreCase(status) || "Lost".equalsIgnoreCase(status);
            // Libyaphone
            if (serviceType.equalsIgnoreCase("9")) {

                serviceLabel = activity.getResources().getString(R.string.myltt_libyaphone);
                // Codes 6, 7, 8 and 9 use the same rule. A null or "false" login flag gives 3.
                // Otherwise an active-like status gives 1 for package type "payg" and 2 for any
                // other package type, Pool or Idle gives 3, and anything else gives 0. Example:
                // code "7", a valid login, package "PAYG" and status "Lost" give 1, the
                // WimaxHolder card.
                if (data.getIsValidLogin() != null && !data.getIsValidLogin().equalsIgnoreCase("false")) {
                    if (data.getPackageType().equalsIgnoreCase("payg")) {
                        if (isActive)
                            return 1;
                        else if (status.equalsIgnoreCase("Pool") || status.equalsIgnoreCase("Idle"))
                            return 3;
                        else
                            return 0;
                    } else {
                        if (isActive)
                            return 2;
                        else if (status.equalsIgnoreCase("Pool") || status.equalsIgnoreCase("Idle"))
                            return 3;
                        else
                            return 0;
                    }
                }
                // Reached only when the login flag is null or "false". onCreateViewHolder sends
                // type 3 to InvalidAccountHolder through its else branch.
                return 3;

                // Wimax
            } else if (serviceType.equalsIgnoreCase("7")) {

                serviceLabel = activity.getResources().getString(R.string.myltt_wimax);
                if (data.getIsValidLogin() != null && !data.getIsValidLogin().equalsIgnoreCase("false")) {
                    if (data.getPackageType().equalsIgnoreCase("payg")) {
                        if (isActive)
                            return 1;
                        else if (status.equalsIgnoreCase("Pool") || status.equalsIgnoreCase("Idle"))
                            return 3;
                        else
                            return 0;
                    } else {
                        if (isActive)
                            return 2;
                        else if (status.equalsIgnoreCase("Pool") || status.equalsIgnoreCase("Idle"))
                            return 3;
                        else
                            return 0;
                    }
                }
                return 3;

                // Adsl
            } else if (serviceType.equalsIgnoreCase("6")) {

                serviceLabel = activity.getResources().getString(R.string.myltt_adsl);
                if (data.getIsValidLogin() != null && !data.getIsValidLogin().equalsIgnoreCase("false")) {
                    if (data.getPackageType().equalsIgnoreCase("payg")) {
                        if (isActive)
                            return 1;
                        else if (status.equalsIgnoreCase("Pool") || status.equalsIgnoreCase("Idle"))
                            return 3;
                        else
                            return 0;
                    } else {
                        if (isActive)
                            return 2;
                        else if (status.equalsIgnoreCase("Pool") || status.equalsIgnoreCase("Idle"))
                            return 3;
                        else
                            return 0;
                    }
                }
                return 3;

            } else if (serviceType.equalsIgnoreCase("10")) {

                // Code "10" skips the package-type check, so an active-like status gives type 2
                // whatever the package type is.
                serviceLabel = activity.getResources().getString(R.string.myltt_forglte);
                if (data.getIsValidLogin() != null && !data.getIsValidLogin().equalsIgnoreCase("false")) {
                    if (isActive)
                        return 2;
                    else if (status.equalsIgnoreCase("Pool") || status.equalsIgnoreCase("Idle"))
                        return 3;
                    else
                        return 0;
                }
                return 3;

                // FTTH
            } else if (serviceType.equalsIgnoreCase("8")) {

                serviceLabel = activity.getResources().getString(R.string.myltt_ftth);
                if (data.getIsValidLogin() != null && !data.getIsValidLogin().equalsIgnoreCase("false")) {
                    if (data.getPackageType().equalsIgnoreCase("payg")) {
                        if (isActive)
                            return 1;
                        else if (status.equalsIgnoreCase("Pool") || status.equalsIgnoreCase("Idle"))
                            return 3;
                        else
                            return 0;
                    } else {
                        if (isActive)
                            return 2;
                        else if (status.equalsIgnoreCase("Pool") || status.equalsIgnoreCase("Idle"))
                            return 3;
                        else
                            return 0;
                    }
                }
                return 3;
            }
        }

        // Blank service codes and codes other than 6, 7, 8, 9 and 10 end here with type 0, which
        // onCreateViewHolder inflates as LibyaPhoneHolder.
        return 0;
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {

        ListItem<?> listItem = items.get(position);
        // serviceLabel is set by the last getItemViewType call, which may have been for another row.
        getItemViewType(position);

        if (holder instanceof SliderViewHolder) {
            // Marking the slider holder non-recyclable stops RecyclerView from reusing it for
            // another position, so a new pager adapter is built on every bind.
            holder.setIsRecyclable(false);
            SliderViewHolder vh = (SliderViewHolder) holder;
            if(listItem.getType() == 495){
                ArrayList advertiseArray = (ArrayList) listItem.getItem();
                vh.sliderViewPager.setAdapter(new AdvertiseSliderAdapter(activity, advertiseArray));
                // INVISIBLE rather than GONE hides the indicator for a single page while keeping
                // its space in the layout.
                vh.sliderIndicator.setVisibility(advertiseArray.size() == 1 ? View.INVISIBLE : View.VISIBLE);
            }else{
                ArrayList promotions = (ArrayList) listItem.getItem();
                vh.sliderViewPager.setAdapter(new PromotionSliderAdapter(activity, promotions));
                vh.sliderIndicator.setViewPager(vh.sliderViewPager);
                vh.sliderIndicator.setVisibility(promotions.size() == 1 ? View.INVISIBLE : View.VISIBLE);
            }
            // Restarts auto-scrolling once the new pager adapter is set. The return skips the
            // account code below, where casting the slider's list to AccountService would fail.
            vh.sliderViewPager.resumeAutoScroll();

            return;
        }

        // Captures the adapter position at bind time, and onItemClick shifts it when the first row
        // is an advert row.
        View.OnClickListener onClickListener = view -> onItemClick(position, view);

        // Account object
        AccountService account = (AccountService) listItem.getItem();

        if (holder instanceof LibyaPhoneHolder) {

            LibyaPhoneHolder vh = (LibyaPhoneHolder) holder;
            vh.headerText.setText(serviceLabel);

            // Any exception while filling this card, for example from a null username or status,
            // is printed and the rest of the fields are skipped. The click listener below is still
            // attached.
            try {

                // Dimmed to half opacity only when the enable flag is exactly "false", ignoring
                // case. Both branches set alpha because a reused holder keeps the value from its
                // previous row.
                if ((AppUtils.isNotBlank(account.getIsServiceEnable())) && (account.getIsServiceEnable().equalsIgnoreCase("false"))) {
                    vh.expiryLayout.setAlpha(0.5f);
                } else {
                    vh.expiryLayout.setAlpha(1.0f);
                }
                vh.nameText.setText(account.getFriendlyName());

                String username = account.getUsername();
                // The fixed domain suffix is removed so only the local part of the username is
                // shown. Usernames without the suffix are shown unchanged.
                if (username.contains("@ltt.ly")) {
                    username = username.replace("@ltt.ly", "");
                }
                vh.infoText.setText(username);

                // Active and Lost get localized text with their own icons. Any other value is
                // shown upper-cased with the minus icon, so "Expired" becomes "EXPIRED".
                String status = account.getStatus();
                if (AppUtils.isNotBlank(status) && status.equalsIgnoreCase("Active")) {
                    vh.statusText.setText(activity.getResources().getString(R.string.active));
                    vh.statusIcon.setImageResource(R.drawable.status);
                } else if (AppUtils.isNotBlank(status) && status.equalsIgnoreCase("Lost")) {
                    vh.statusText.setText(activity.getResources().getString(R.string.lost));
                    vh.statusIcon.setImageResource(R.drawable.info_orange);
                } else {
                    vh.statusText.setText(status.toUpperCase());
                    vh.statusIcon.setImageResource(R.drawable.minus);
                }

                String expiryDateText = account.getCreditValidDate();
                vh.expiryText.setText(expiryDateText);

            } catch (Exception e) {
                e.printStackTrace();
            }

            vh.itemView.setOnClickListener(onClickListener);
            return;
        }

        if (holder instanceof WimaxHolder) {

            WimaxHolder vh = (WimaxHolder) holder;

            // Each account has its own Paper book, named after its username, holding its
            // PromotionsList. A null result means nothing has been stored for that key.
            PromotionsList list = Paper.book(account.getUsername()).read("PROMOTIONS_DOCUMENT_KEY");
            // Available or coming promotions take priority and show the closed box. Only active
            // ones show the open box. A recycled holder may have had the icons hidden.
            vh.giftIcon.setVisibility(View.VISIBLE);
            vh.lottieView.setVisibility(View.VISIBLE);
            if (list != null && (list.getHasAvailablePromotions() || list.getHasComingPromotions())) {
                vh.giftIcon.setImageDrawable(ContextCompat.getDrawable(activity, R.drawable.ic_closed_gift_box));
            } else if(list != null && list.getHasActivePromotions()) {
                vh.giftIcon.setImageDrawable(ContextCompat.getDrawable(activity, R.drawable.ic_open_gift_box));
            } else {
                // Without promotions the icons are hidden.
                vh.giftIcon.setVisibility(View.GONE);
                vh.lottieView.setVisibility(View.GONE);
            }



            // Uses the same dimming rule as the other cards, applied to paygLayout.
            if ((AppUtils.isNotBlank(account.getIsServiceEnable())) && (account.getIsServiceEnable().equalsIgnoreCase("false")))
                vh.paygLayout.setAlpha(0.5f);
            else
                vh.paygLayout.setAlpha(1.0f);

            String status = account.getStatus();
            if (AppUtils.isNotBlank(status) && status.equalsIgnoreCase("Active")) {
                vh.statusText.setText(activity.getResources().getString(R.string.active));
                vh.statusIcon.setImageResource(R.drawable.status);

            } else if (AppUtils.isNotBlank(status) && status.equalsIgnoreCase("Lost")) {
                vh.statusText.setText(activity.getResources().getString(R.string.lost));
                vh.statusIcon.setImageResource(R.drawable.info_orange);

            } else {
                vh.statusText.setText(status.toUpperCase());
                vh.statusIcon.setImageResource(R.drawable.minus);
            }

            vh.headerText.setText(serviceLabel);
            vh.nameText.setText(account.getFriendlyName());

            String nextRenewalDate = account.getCreditValidDate();
            vh.expiryText.setText(nextRenewalDate);

            // The raw credit string is parsed into a CurrencyUnit, which supplies both the number
            // text from format(2) and the string resource for the unit label.
            CurrencyUnit currencyUnit = CurrencyParser.instance.parse(account.getCredit_amount());
            vh.balanceText.setText(currencyUnit.format(2));
            vh.currencyText.setText(currencyUnit.getUnitRes());

            String username = account.getUsername();
            if (username.contains("@ltt.ly")) {
                username = username.replace("@ltt.ly", "");
            }
            vh.infoText.setText(username);
            String packageName = account.getPackageName();

            vh.packageText.setText(packageName);
            vh.itemView.setOnClickListener(onClickListener);
            return;
        }

        if (holder instanceof AdslHolder) {

            AdslHolder vh = (AdslHolder) holder;

            // Follows the same gift-icon rules as WimaxHolder. Visibility is reset first, and both
            // icons are hidden when no list is stored or none of its three flags is set.
            PromotionsList list = Paper.book(account.getUsername()).read("PROMOTIONS_DOCUMENT_KEY");
            vh.giftIcon.setVisibility(View.VISIBLE);
            vh.lottieView.setVisibility(View.VISIBLE);
            if (list != null && (list.getHasAvailablePromotions() || list.getHasComingPromotions())) {
                vh.giftIcon.setImageDrawable(ContextCompat.getDrawable(activity, R.drawable.ic_closed_gift_box));
            } else if(list != null && list.getHasActivePromotions()) {
                vh.giftIcon.setImageDrawable(ContextCompat.getDrawable(activity, R.drawable.ic_open_gift_box));
            } else {
                vh.giftIcon.setVisibility(View.GONE);
                vh.lottieView.setVisibility(View.GONE);
            }

            if ((AppUtils.isNotBlank(account.getIsServiceEnable())) && (account.getIsServiceEnable().equalsIgnoreCase("false")))
                vh.adslLayout.setAlpha(0.5f);
            else
                vh.adslLayout.setAlpha(1.0f);

            String status = account.getStatus();
            if (AppUtils.isNotBlank(status) && status.equalsIgnoreCase("Active")) {
                vh.statusText.setText(activity.getResources().getString(R.string.active));
                vh.statusIcon.setImageResource(R.drawable.status);

            } else if (AppUtils.isNotBlank(status) && status.equalsIgnoreCase("Lost")) {
                vh.statusText.setText(activity.getResources().getString(R.string.lost));
                vh.statusIcon.setImageResource(R.drawable.info_orange);

            } else {
                vh.statusText.setText(status.toUpperCase());
                vh.statusIcon.setImageResource(R.drawable.minus);
            }

            vh.headerText.setText(serviceLabel);
            vh.nameText.setText(account.getFriendlyName());

            String nextRenewalDate = account.getCreditValidDate();
            vh.expiryText.setText(nextRenewalDate);

            CurrencyUnit currencyUnit = CurrencyParser.instance.parse(account.getCredit_amount());
            vh.balanceText.setText(currencyUnit.format(2));
            vh.currencyText.setText(currencyUnit.getUnitRes());

            // An expired package shows a fixed "0" with the hours unit instead of a value computed
            // from a date.
            if (AppUtils.isNotBlank(account.getPackageStatus()) && account.getPackageStatus().equalsIgnoreCase("Expired")) {
                vh.expiryDaysText.setText("0");
                vh.expiryUnitText.setText(R.string.hours);
            } else {
                // Code "9" counts down to the minutes validity date, and every other code to the
                // quota validity date. When the chosen date is blank, both expiry fields keep
                // whatever text they already had.
                String date = (AppUtils.isNotBlank(account.getService_type()) && account.getService_type().equalsIgnoreCase("9")) ? account.getMinutesValidDate() : account.getQuotaValidDate();
                if (AppUtils.isNotBlank(date)) {
                    // DateUtils turns the date string into a value and a unit, and the unit text
                    // is set through its string resource.
                    RelativeTime remainingDays = DateUtils.instance.getRelativeTime(date);
                    vh.expiryDaysText.setText(remainingDays.getValueString());
                    vh.expiryUnitText.setText(remainingDays.getUnitRes());
                }
            }

            String username = account.getUsername();
            if (username.contains("@ltt.ly")) {
                username = username.replace("@ltt.ly", "");
            }
            vh.infoText.setText(username);
            vh.packageText.setText(account.getPackageName());

            // The code check runs before isUnlimited(), so a code "9" account shows minutes even
            // when it is unlimited. Every branch sets the visibility of both quotaText and
            // infinityIcon because holders are reused.
            if (AppUtils.isNotBlank(account.getService_type()) && account.getService_type().equalsIgnoreCase("9")) {
                vh.quotaGbText.setText(activity.getResources().getString(R.string.my_ltt_mins));
                vh.quotaText.setText(account.getMinutesAmount());

                vh.quotaText.setVisibility(View.VISIBLE);
                vh.infinityIcon.setVisibility(View.GONE);
            } else if(account.isUnlimited()){
                vh.quotaGbText.setText(activity.getString(R.string.gb));

                vh.quotaText.setVisibility(View.GONE);
                vh.infinityIcon.setVisibility(View.VISIBLE);
            } else {

                // FileSizeFormatter picks a readable unit for the raw quota amount. Its unit
                // resource labels the number, which is formatted by format(2).
                ValueUnit gbSize = FileSizeFormatter.instance.toReadableSize(account.getQuotaAmount());
                vh.quotaGbText.setText(gbSize.getUnitRes());
                vh.quotaText.setText(gbSize.format(2));

                vh.quotaText.setVisibility(View.VISIBLE);
                vh.infinityIcon.setVisibility(View.GONE);
            }

            vh.itemView.setOnClickListener(onClickListener);
            return;
        }

        if (holder instanceof InvalidAccountHolder) {

            InvalidAccountHolder vh = (InvalidAccountHolder) holder;

            // A null status becomes an empty string so the equalsIgnoreCase chain below cannot
            // throw. An empty status falls through to the last branch.
            String status = account.getStatus() == null ? "" : account.getStatus();
            // Pool, Idle, an unassociated service and a disabled subscriber each get their own
            // message and hide the update button. Any other status, including an empty one, gets
            // the login-failure message with the update button shown. The remove button's
            // visibility is not changed here.
            if (AppUtils.isNotBlank(status) && status.equalsIgnoreCase("Pool")) {
                vh.invalidDescText.setText(activity.getResources().getString(R.string.warning_pool_status));
                vh.updateButton.setVisibility(View.GONE);
            } else if (AppUtils.isNotBlank(status) && status.equalsIgnoreCase("Idle")) {
                vh.invalidDescText.setText(activity.getResources().getString(R.string.warning_idle_status));
                vh.updateButton.setVisibility(View.GONE);
            } else if(status.equalsIgnoreCase("ACCOUNT_IS_NOT_ASSOCIATED_WITH_SERVICE")){
                vh.invalidDescText.setText(activity.getResources().getString(R.string.the_service_is_no_longer_associated_n_with_your_mobile_number));
                vh.updateButton.setVisibility(View.GONE);
            } else if(status.equalsIgnoreCase("SUBSCRIBER_STATUS_DISABLED")){
                vh.invalidDescText.setText(activity.getResources().getString(R.string.unable_to_manage_account_error_message));
                vh.updateButton.setVisibility(View.GONE);
            } else {
                vh.invalidDescText.setText(activity.getResources().getString(R.string.we_couldn_t_login_to_you_account_please_update_login_detail));
                vh.updateButton.setVisibility(View.VISIBLE);

            }

            vh.headerText.setText(serviceLabel);
            vh.nameText.setText(account.getFriendlyName());

            String username = account.getUsername();
            if (username.contains("@ltt.ly")) {
                username = username.replace("@ltt.ly","");
            }
            vh.infoText.setText(username);

            // Uses the same shift as onItemClick. With an advert row at index 0, the card at
            // position 4 is reported as account 3 to both button listeners.
            int accountPosition = position;
            if(items.get(0).getType() == 495){
                accountPosition -= 1;
            }

            // Copied into an effectively final local because the lambdas below cannot capture
            // accountPosition, which is reassigned above.
            int finalAccountPosition = accountPosition;
            vh.updateButton.setOnClickListener(view -> onUpdateClick(finalAccountPosition, view));
            vh.removeButton.setOnClickListener(view -> onRemoveClick(finalAccountPosition, view));
            return;
        }

    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {

        // Views are inflated with attachToRoot false because RecyclerView attaches item views
        // itself.
        LayoutInflater inflater = LayoutInflater.from(activity);

        // Libyaphone - Active
        if (viewType == 0) {
            // getItemViewType returns type 0 for statuses outside the active-like, Pool and Idle
            // groups, and for blank or unknown service codes.
            View view = inflater.inflate(R.layout.libya_phone_active, parent, false);
            return new LibyaPhoneHolder(view);

            // Wimax - Active
        } else if (viewType == 1) {
            // Type 1 comes from an active-like status with package type "payg" under codes 6, 7, 8
            // or 9.
            View view = inflater.inflate(R.layout.wimax_active, parent, false);
            return new WimaxHolder(view);

            // Adsl - Active
        } else if (viewType == 2) {
            // Type 2 comes from an active-like status with any other package type, or from code
            // "10" whatever its package type.
            View view = inflater.inflate(R.layout.adsl_active, parent, false);
            return new AdslHolder(view);

            // Slider
        } else if(viewType == 485 || viewType == 495){
            View view = inflater.inflate(R.layout.row_home_list_slider, parent, false);
            return new SliderViewHolder(view);

            // Invalid Account
        } else {
            // Type 3 lands here, and so does any other unmatched value. getItemViewType returns 3
            // for a null or "false" login flag and for Pool or Idle status.
            View view = inflater.inflate(R.layout.invalid_account, parent, false);
            return new InvalidAccountHolder(view);
        }
    }

    /**
     * Swaps the two entries in the caller's list and tells RecyclerView that the row moved. For
     * adjacent positions, a swap and a move leave the same order.
     */
    public void moveItem(int from, int to) {
        Collections.swap(items, from, to);
        notifyItemMoved(from, to);
    }

    /**
     * Card for view type 0 showing the header, name, username, status and expiry date. During a
     * drag the card is raised and enlarged.
     */
    public class LibyaPhoneHolder extends RecyclerView.ViewHolder implements ItemTouchViewHolder {

        TextView headerText, nameText, infoText, statusText, expiryText;
        ImageView statusIcon;
        RelativeLayout expiryLayout;
        CardView cardView;

        LibyaPhoneHolder(View view) {
            super(view);
            headerText = view.findViewById(R.id.txtNameAccHead);
            nameText = view.findViewById(R.id.txtNameAcc);
            infoText = view.findViewById(R.id.txtAccInfo);
            statusText = view.findViewById(R.id.txtStatus);
            statusIcon = view.findViewById(R.id.imgActiveStatus);
            expiryText = view.findViewById(R.id.txtExpDate);
            expiryLayout = view.findViewById(R.id.rlExpiry);
            cardView = view.findViewById(R.id.cardPackage);
        }

        /**
         * Raises the card to elevation 30 and grows it by 0.05 on each axis. onItemReleased undoes
         * exactly these amounts, so each select needs one matching release to bring the scale
         * back.
         */
        @Override
        public void onItemSelected(int position) {
            cardView.setCardElevation(30f);
            itemView.animate().scaleXBy(0.05f);
            itemView.animate().scaleYBy(0.05f);
        }

        /**
         * Restores the resting elevation of 12 and shrinks by the same 0.05. scaleXBy and scaleYBy
         * are relative, so the final scale depends on the scale at the time of the call.
         */
        @Override
        public void onItemReleased(int position, int toPosition) {
            cardView.setCardElevation(12f);
            itemView.animate().scaleXBy(-0.05f);
            itemView.animate().scaleYBy(-0.05f);
        }
    }

    /**
     * Card for view type 1 with balance, currency, package name and the gift and animation icons.
     * Its drag callbacks use the same values as LibyaPhoneHolder.
     */
    public class WimaxHolder extends RecyclerView.ViewHolder implements ItemTouchViewHolder {

        TextView headerText, nameText, expiryText, infoText, balanceText, currencyText, packageText,
                statusText;
        LinearLayout paygLayout;
        CardView cardView;
        ImageView statusIcon, giftIcon;
        LottieAnimationView lottieView;

        WimaxHolder(View view) {
            super(view);
            headerText = view.findViewById(R.id.txtNameAccHead);
            nameText = view.findViewById(R.id.txtNameAcc);
            expiryText = view.findViewById(R.id.txtExpDate);
            infoText = view.findViewById(R.id.txtAccInfo);
            balanceText = view.findViewById(R.id.txtBalanceAmount);
            currencyText = view.findViewById(R.id.tvCurrencyUnit);
            packageText = view.findViewById(R.id.packageTv);
            paygLayout = view.findViewById(R.id.llMainPayg);
            cardView = view.findViewById(R.id.cardPackage);
            statusText = view.findViewById(R.id.txtStatus);
            statusIcon = view.findViewById(R.id.imgActiveStatus);
            giftIcon = view.findViewById(R.id.giftBoxIv);
            lottieView = view.findViewById(R.id.lottieAnimationView);
        }

        @Override
        public void onItemSelected(int position) {
            cardView.setCardElevation(30f);
            itemView.animate().scaleXBy(0.05f);
            itemView.animate().scaleYBy(0.05f);
        }

        @Override
        public void onItemReleased(int position, int toPosition) {
            cardView.setCardElevation(12f);
            itemView.animate().scaleXBy(-0.05f);
            itemView.animate().scaleYBy(-0.05f);
        }
    }

    /**
     * Card for view type 2. It adds quota, remaining-time fields and an infinity icon to the
     * content of WimaxHolder.
     */
    public class AdslHolder extends RecyclerView.ViewHolder implements ItemTouchViewHolder {

        TextView headerText, nameText, expiryText, infoText, balanceText, quotaText,
                expiryDaysText, expiryUnitText, packageText, currencyText, quotaGbText, statusText;
        LinearLayout adslLayout;
        CardView cardView;
        ImageView statusIcon, giftIcon;
        LottieAnimationView lottieView;
        ImageView infinityIcon;

        public AdslHolder(View view) {

            super(view);
            headerText = view.findViewById(R.id.txtNameAccHead);
            nameText = view.findViewById(R.id.txtNameAcc);
            expiryText = view.findViewById(R.id.txtExpDate);
            infoText = view.findViewById(R.id.txtAccInfo);
            balanceText = view.findViewById(R.id.txtBalanceAmount);
            quotaText = view.findViewById(R.id.txtQuotaAmount);
            expiryDaysText = view.findViewById(R.id.txtExpiryDays);
            expiryUnitText = view.findViewById(R.id.tvExpiryUnit);
            packageText = view.findViewById(R.id.packageTv);
            adslLayout = view.findViewById(R.id.llMainAdsl);
            currencyText = view.findViewById(R.id.tvCurrencyUnit);
            quotaGbText = view.findViewById(R.id.txtQuotaGb);
            cardView = view.findViewById(R.id.cardPackage);
            statusText = view.findViewById(R.id.txtStatus);
            statusIcon = view.findViewById(R.id.imgActiveStatus);
            giftIcon = view.findViewById(R.id.giftBoxIv);
            lottieView = view.findViewById(R.id.lottieAnimationView);
            infinityIcon = view.findViewById(R.id.infinityIv);
        }

        @Override
        public void onItemSelected(int position) {
            cardView.setCardElevation(30f);
            itemView.animate().scaleXBy(0.05f);
            itemView.animate().scaleYBy(0.05f);
        }

        @Override
        public void onItemReleased(int position, int toPosition) {
            cardView.setCardElevation(12f);
            itemView.animate().scaleXBy(-0.05f);
            itemView.animate().scaleYBy(-0.05f);
        }
    }

    /**
     * Card for type 3 and any unmatched type, with a message, an update button and a remove
     * button. The button listeners are set in onBindViewHolder with the shifted account index.
     */
    public class InvalidAccountHolder extends RecyclerView.ViewHolder implements ItemTouchViewHolder {

        TextView headerText, nameText, infoText, updateButton, invalidDescText, removeButton;
        RelativeLayout expiryLayout;
        CardView cardView;

        public InvalidAccountHolder(View view) {

            super(view);
            headerText = view.findViewById(R.id.txtNameAccHead);
            nameText = view.findViewById(R.id.txtNameAcc);
            infoText = view.findViewById(R.id.txtAccInfo);
            updateButton = view.findViewById(R.id.txtUpdate);
            removeButton = view.findViewById(R.id.txtRemoveAccount);
            expiryLayout = view.findViewById(R.id.rlExpiry);
            invalidDescText = view.findViewById(R.id.txtInvalidDes);
            cardView = view.findViewById(R.id.cardPackage);
        }

        @Override
        public void onItemSelected(int position) {
            cardView.setCardElevation(30f);
            itemView.animate().scaleXBy(0.05f);
            itemView.animate().scaleYBy(0.05f);
        }

        @Override
        public void onItemReleased(int position, int toPosition) {
            cardView.setCardElevation(12f);
            itemView.animate().scaleXBy(-0.05f);
            itemView.animate().scaleYBy(-0.05f);
        }
    }
}
