/*
 * Base class for the app's fragments: onCreate caches the host activity as MainActivity and then
 * prepares the shared loading dialog that showProgressDialog and dismissProgressDialog act on.
 */
package com.veldeno.fragments;

import android.app.ProgressDialog;
import android.os.Bundle;
import android.view.View;

import androidx.fragment.app.Fragment;

import com.veldeno.MainActivity;
import com.veldeno.R;
import com.veldeno.util.AppUtils;

/**
 * The progress dialog lives in the static AppUtils.progressDialog, so all fragments share one
 * instance, and each onCreate replaces it unless it is showing.
 */
public class BaseFragment extends Fragment {

   public View rootView = null;
   public MainActivity mainActivity = null;
   private boolean isReorder = false ;

   public void dismissProgressDialog() {
      if (AppUtils.progressDialog != null && AppUtils.progressDialog.isShowing()) {
         AppUtils.progressDialog.dismiss();
      }
   }
   public void initProgressDialog() {
      try {
         // Needs mainActivity, so it does nothing before onCreate has set it; a dialog that is
         // showing is kept so an open loader is not replaced.
         if (mainActivity!=null && (AppUtils.progressDialog == null || !AppUtils.progressDialog.isShowing())) {
            AppUtils.progressDialog = new ProgressDialog(mainActivity);
            AppUtils.progressDialog.setMessage(AppUtils.getStringSafe(mainActivity,R.string.api_loader_msg));
            AppUtils.progressDialog.setCancelable(false);
         }
      } catch (Exception e) {
         e.printStackTrace();
      }
   }

   @Override
   public void onCreate(Bundle savedInstanceState) {
      super.onCreate(savedInstanceState);
      // Only the first onCreate fills mainActivity; the cast throws ClassCastException if the host
      // is another activity type.
      if(mainActivity==null) {
         mainActivity = (MainActivity) getActivity();

      }

      initProgressDialog();
   }

   public void showProgressDialog() {
      if (AppUtils.progressDialog != null && !AppUtils.progressDialog.isShowing()) {
         AppUtils.progressDialog.show();
      }
   }


}
