/*
 * Shows a contact screen with a back header and three rows, each opening an outside target through
 * a view intent: the provider website, its Facebook page, or an email to the support address.
 * initViews runs from onActivityCreated, after onViewCreated has stored rootView, and wires the
 * header and rows to this fragment; onClick then picks the action by view id.
 */
package com.veldeno.fragments;

import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.veldeno.R;
import com.veldeno.util.AppUtils;

public class ContactUsFragment extends BaseFragment implements View.OnClickListener {

    private TextView titleView;
    private ImageView backButton, settingButton;
    private LinearLayout linkWebsite, linkFacebook, linkContactSupport;

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_contact_us, container, false);
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        this.rootView = view;
    }

    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        initViews();
    }

    private void headerSet() {
        titleView = rootView.findViewById(R.id.tvAccountTitle);
        backButton = rootView.findViewById(R.id.ivAccountBack);
        backButton.setOnClickListener(this);
        settingButton = rootView.findViewById(R.id.ivNotification);
        titleView.setText(AppUtils.getStringSafe(getActivity(), R.string.contact_us));
        // The header's notification icon takes no part on this screen and is hidden.
        settingButton.setVisibility(View.GONE);

    }

    private void initViews() {
        headerSet();

        // The website and Facebook rows and the support row all route their taps to onClick.
        linkWebsite = rootView.findViewById(R.id.rlLttLy);
        linkWebsite.setOnClickListener(this);
        linkFacebook = rootView.findViewById(R.id.rlLibyatt);
        linkFacebook.setOnClickListener(this);
        linkContactSupport = rootView.findViewById(R.id.lnrContactSupport);
        linkContactSupport.setOnClickListener(this);


    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.ivAccountBack:
                // Back goes through the host activity rather than this fragment's own stack.
                mainActivity.onBackPressed();
                break;

            case R.id.rlLttLy:
                // Opens the site in whatever app handles web addresses.
                Intent lttWeb = new Intent(Intent.ACTION_VIEW, Uri.parse("https://www.provider.example/"));
                startActivity(lttWeb);
                break;

            case R.id.rlLibyatt:
                Intent facebookIntent;
                try {
                    // getPackageInfo throws when the Facebook app is not installed, and the catch
                    // then opens the page in a browser. Installed versions at or above the
                    // threshold get a facewebmodal link wrapping the web address; older ones get a
                    // page link.
                    int versionCode = mainActivity.getPackageManager().getPackageInfo("com.facebook.katana", 0).versionCode;
                    if (versionCode >= 3002850) { //newer versions of fb app
                        Uri uri = Uri.parse("fb://facewebmodal/f?href=" + "https://www.facebook.com/ExampleProvider");
                        facebookIntent = new Intent(Intent.ACTION_VIEW, uri);
                    } else { //older versions of fb app
                        facebookIntent = new Intent(Intent.ACTION_VIEW, Uri.parse("fb://page/ExampleProvider"));
                    }
                    startActivity(facebookIntent);
                } catch (Exception e) {
                    // The catch takes any Exception, so a failure to start the app link also falls
                    // back here.
                    startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("https://www.facebook.com/ExampleProvider"))); //normal web url;
                }
                break;

            case R.id.lnrContactSupport:
                try {
                    // The address comes from a string resource and the subject is the app name; if
                    // no app handles the mailto URI, the error is only logged and the user sees
                    // nothing.
                    Intent emailIntent = new Intent(Intent.ACTION_VIEW, Uri.parse("mailto:" + AppUtils.getStringSafe(getActivity(), R.string.ltt_support_link)));
                    emailIntent.putExtra(Intent.EXTRA_SUBJECT, AppUtils.getStringSafe(getActivity(), R.string.app_name));
                    startActivity(emailIntent);
                } catch (ActivityNotFoundException e) {
                    e.printStackTrace();
                }
                break;
        }
    }
}
