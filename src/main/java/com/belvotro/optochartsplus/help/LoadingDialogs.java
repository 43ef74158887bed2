/*
 * Keeps one spinner dialog and two horizontal progress dialogs in static fields so any screen can
 * update or dismiss them. The progress dialogs must be created by their init method before
 * setProgress, setMessage or setSecondaryProgress is called, since those use the field without a
 * null check. Nothing here calls show on the progress dialogs; callers reach them through the
 * public fields. The dismiss methods do nothing when a dialog was never created or is not showing.
 */
package com.belvotro.optochartsplus.help;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.widget.LinearLayout;
import android.widget.ProgressBar;

import com.belvotro.OptoCharts.R;

public class LoadingDialogs {

    public static ProgressDialog progressDialog;

    public static ProgressDialog secondaryProgressDialog;

    /**
     * Set by initProgressDialog to the loading string and placed before every text passed to
     * setMessage.
     */
    private static String loadingPrefix = "";

    private static String secondaryLoadingPrefix = "";

    private static Dialog loadingDialog;

    public static void dismissDialog()
    {
        if(loadingDialog != null && loadingDialog.isShowing() ) {
            loadingDialog.dismiss();
        }

    }

    public static void setProgress(int progress) {
        progressDialog.setProgress(progress);
    }

    public static void showLoadingDialog(Context c){
        // Each call replaces the stored dialog, so dismissDialog only reaches the most recently
        // shown one.
        loadingDialog = new Dialog(c,R.style.NewDialog);
        loadingDialog.addContentView(new ProgressBar(c),
                new LinearLayout.LayoutParams( LinearLayout.LayoutParams.WRAP_CONTENT,
                        LinearLayout.LayoutParams.WRAP_CONTENT));
        // Unlike the progress dialogs, this one can be closed with the back button.
        loadingDialog.setCancelable(true);
        loadingDialog.show();



    }

    public static void setMessage(String message)
    {
        // The shown text is the loading prefix, a space, then the given message.
        progressDialog.setMessage(loadingPrefix + " " + message);
    }

    public static void dismissProgress()
    {
        if(progressDialog != null && progressDialog.isShowing() ) {
            progressDialog.dismiss();
        }

    }

    public static void setSecondaryProgress(int secondaryProgress) {
        secondaryProgressDialog.setProgress(secondaryProgress);
    }

    /**
     * Creates a fresh dialog on each call, replacing the previous one; it is not cancelable and
     * runs from 0 to 100, so setProgress takes a percentage.
     */
    public static void initProgressDialog(Context context) {
        progressDialog = new ProgressDialog(context);
        progressDialog.setMessage(context.getString(R.string.loading));
        loadingPrefix = context.getString(R.string.loading);
        progressDialog.setCancelable(false);
        progressDialog.setMax(100);
        progressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);

    }

    public static void dismissSecondaryProgress()
    {
        if(secondaryProgressDialog != null && secondaryProgressDialog.isShowing() ) {
            secondaryProgressDialog.dismiss();
        }

    }


    public static void initSecondaryProgressDialog(Context context) {
        secondaryProgressDialog = new ProgressDialog(context);
        secondaryProgressDialog.setMessage(context.getString(R.string.loading));
        secondaryLoadingPrefix = context.getString(R.string.loading);
        secondaryProgressDialog.setCancelable(false);
        secondaryProgressDialog.setMax(100);
        secondaryProgressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);

    }
}
