/*
 * Shows at most one non-cancelable loading spinner at a time through static show and hide calls
 * that share one lock. Each show first dismisses any current dialog. The spinner sits in a
 * full-screen frame whose margins are given in dp, converted to pixels, with the navigation bar
 * height added to the right margin.
 */
package com.drametor.luckystreak;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.res.Resources;
import android.support.annotation.NonNull;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ProgressBar;

public class BusyDialog
{
    /**
     * Lock that guards sharedDialog across show and hide.
     */
    private static final Object mutex = new Object();
    private static BusyDialog sharedDialog;
    private ProgressDialog progressDialog;

    public BusyDialog(Context context)
    {
        progressDialog = new ProgressDialog(context, R.style.LoadingDialogStyle);
        // Not cancelable, so the back key does not dismiss it; only hide() removes it.
        progressDialog.setCancelable(false);
    }

    public static void show(Context context, int leftMargin, int topMargin, int rightMargin, int bottomMargin, int gravity)
    {
        synchronized (mutex) {
            // Java locks are reentrant, so calling hide while holding the mutex is allowed. It
            // dismisses any earlier dialog before the new one replaces it.
            hide();
            sharedDialog = new BusyDialog(context);
            sharedDialog.showDialog(leftMargin, topMargin, rightMargin, bottomMargin, gravity);
        }
    }

    public static void hide()
    {
        synchronized (mutex) {
            if (sharedDialog != null) {
                sharedDialog.hideDialog();
                sharedDialog = null;
            }
        }
    }

    private void showDialog(int leftMargin, int topMargin, int rightMargin, int bottomMargin, int gravity)
    {
        // The dialog is shown first, and its content is then replaced with the custom layout built
        // from the dialog's own context.
        progressDialog.show();
        Context context = progressDialog.getContext();
        View contentView = createContentView(context, leftMargin, topMargin, rightMargin, bottomMargin, gravity);
        progressDialog.setContentView(contentView);
    }

    @NonNull
    private FrameLayout createContentView(Context context, int leftMargin, int topMargin, int rightMargin, int bottomMargin, int gravity) {
        FrameLayout rootLayout = new FrameLayout(context);
        FrameLayout contentLayout = new FrameLayout(context);
        ProgressBar progressBar = new ProgressBar(context);
        FrameLayout.LayoutParams progressBarLayoutParams = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        progressBarLayoutParams.gravity = gravity;
        contentLayout.addView(progressBar, progressBarLayoutParams);
        FrameLayout.LayoutParams contentLayoutParams = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        // Converts dp to pixels and truncates. At density 2.0 a margin of 10 dp gives 20 px, and
        // at 1.5 a margin of 3 dp gives 4.5, stored as 4.
        contentLayoutParams.leftMargin = (int)dp2px(context, leftMargin);
        contentLayoutParams.rightMargin = (int)dp2px(context, rightMargin);
        contentLayoutParams.topMargin = (int)dp2px(context, topMargin);
        contentLayoutParams.bottomMargin = (int)dp2px(context, bottomMargin);
        // The navigation bar height, already in pixels, is added to the right margin whatever the
        // orientation.
        contentLayoutParams.rightMargin += getNavBarHeight(context);
        rootLayout.addView(contentLayout, contentLayoutParams);
        return rootLayout;
    }

    private void hideDialog()
    {
        progressDialog.dismiss();
    }

    private static int getNavBarHeight(Context context)
    {
        try
        {
            Resources resources = context.getResources();
            // Looks up the platform dimen by name. The method returns 0 when the id is not found
            // or the lookup throws.
            int resId = resources.getIdentifier("navigation_bar_height", "dimen", "android");
            if (resId > 0)
                return resources.getDimensionPixelSize(resId);
        }
        catch (Exception e)
        {
            Log.e("BusyDialog", "Can't get nav bar height", e);
        }
        return 0;
    }

    private static float dp2px(Context context, float dp)
    {
        return context.getResources().getDisplayMetrics().density * dp;
    }
}
