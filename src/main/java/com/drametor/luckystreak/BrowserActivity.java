/*
 * Full-screen activity that hosts the web view from InAppBrowser. onCreate records the instance in
 * the static _Inst so other code can close it through killMeNow. onDestroy detaches the web view
 * and clears _Inst only while it still points to this instance.
 */
package com.drametor.luckystreak;

import android.app.Activity;
import android.graphics.Color;
import android.os.Bundle;
import android.util.Log;
import android.view.ViewGroup;
import android.widget.LinearLayout;

public class BrowserActivity extends Activity
{
    private static String TAG = "C2G_BrowserActivity";
    /**
     * Points to the instance that last ran onCreate. It is cleared only by that same instance's
     * onDestroy.
     */
    public static BrowserActivity _Inst = null;
    private LinearLayout _layout = null;

    /**
     * Finishes the instance that last ran onCreate, unless it was destroyed; with none it only logs.
     */
    public static void killMeNow()
    {
        if(BrowserActivity._Inst == null)
            Log.d(TAG, "killMeNow has null inst");
        else
            BrowserActivity._Inst.finish();
    }

    //===========================================================================================================================
    @Override protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        BrowserActivity._Inst = this;

        // Host the shared in-app browser web view full screen
        _layout = new LinearLayout(this);

        LinearLayout.LayoutParams lpWebView =
                new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                                              ViewGroup.LayoutParams.MATCH_PARENT);

        _layout.setBackgroundColor(Color.TRANSPARENT);
        _layout.setOrientation(LinearLayout.VERTICAL);
        // An Android view can have only one parent. If this view were still attached elsewhere,
        // addView would throw IllegalStateException, which the removeAllViews in onDestroy avoids
        // for later instances.
        _layout.addView(InAppBrowser.GetWebView(), lpWebView);

        setContentView(_layout);
    }

    //===========================================================================================================================
    @Override protected void onPause()
    {
        super.onPause();
    }

    //===========================================================================================================================
    @Override protected void onResume()
    {
        super.onResume();
    }

    //===========================================================================================================================
    @Override protected void onDestroy()
    {
        super.onDestroy();
        // Detaches the web view from this layout so the next instance can add it again.
        this._layout.removeAllViews();
        // A newer instance may already have replaced _Inst. The check keeps that newer instance
        // from being cleared by an older one's destroy.
        if (BrowserActivity._Inst == this)
            BrowserActivity._Inst = null;
    }

    //===========================================================================================================================
    @Override public void onBackPressed()
    {
        super.onBackPressed();
    }
}
