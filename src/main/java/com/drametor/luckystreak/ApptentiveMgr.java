/*
 * Wraps the Apptentive SDK with static helpers. onCreate registers the application using the app's
 * key, tracks the unread message count through a listener, and for the amazon store flavour
 * switches ratings to the Amazon Appstore provider. The other methods use the saved Application
 * context, so onCreate must run first. parseAction handles requests from the web client: it
 * engages the named event, or opens the message center only when there are unread messages, and
 * sends the request back with a didShow flag.
 */
package com.drametor.luckystreak;

import android.app.Activity;
import android.app.Application;
import android.util.Log;

import com.apptentive.android.sdk.Apptentive;
import com.apptentive.android.sdk.module.messagecenter.UnreadMessagesListener;
import com.apptentive.android.sdk.module.rating.impl.AmazonAppstoreRatingProvider;

import org.json.JSONObject;

public class ApptentiveMgr {

  private static final String TAG = "Apptentive";
  private static Application _ctx;
  /**
   * Held in a static field so the registered listener stays referenced.
   */
  private static UnreadMessagesListener _unreadMsgListener;
  /**
   * Changed only by the listener, and 0 until the SDK reports a count.
   */
  private static int _unreadMsgCnt = 0;

  public static void onCreate(Activity activity) {
    _ctx = activity.getApplication();
    Apptentive.register(_ctx, activity.getString(R.string.apptentive_id));

    _unreadMsgListener = new UnreadMessagesListener() {

      @Override
      public void onUnreadMessageCountChanged(int unreadMessageCount) {
        _unreadMsgCnt = unreadMessageCount;
      }
    };
    Apptentive.addUnreadMessagesListener(_unreadMsgListener);

    if (BuildConfig.FLAVOR_store.equals("amazon")) {
      Apptentive.setRatingProvider(new AmazonAppstoreRatingProvider());
    }
  }

  public static boolean ShowMsgCenter() {
    return Apptentive.showMessageCenter(_ctx);
  }

  public static int GetUnreadMsgCount() {
    return _unreadMsgCnt;
  }

  public static boolean Engage(String eventName) {
    return Apptentive.engage(_ctx, eventName);
  }

  /**
   * An empty name is not passed to the SDK; a null name throws on length().
   */
  public static void SetName(String name) {
    if (name.length() != 0) {
      Apptentive.setPersonName(name);
    }
  }

  public static void SetEmail(String email) {
    if (email.length() != 0) {
      Apptentive.setPersonEmail(email);
    }
  }

  public static void parseAction(JSONObject jObj) {
    try {
      String eventName = jObj.optString("engage");
      if (eventName.length() > 0) {
        boolean didShow = false;
        // special case for message center
        if (eventName.equalsIgnoreCase("showMessageCenter")) {
          // only show the message center when there are unread messages
          if (GetUnreadMsgCount() > 0) {
            didShow = ShowMsgCenter();
          }
        }
        else {
          didShow = Engage(eventName);
        }
        // The reply reuses the request object with didShow added; didShow stays false when the
        // message center was skipped for lack of unread messages.
        jObj.put("didShow", didShow);
        InAppBrowser.sendJS(InAppBrowser.jsCmd.eApptentive, jObj);
      }
      else {
        Log.e(TAG, "jObj must contain 'engage' KV");
      }
    } catch (Exception e) {
      Log.e(TAG, "jsonFromJS: " + e.toString());
    }
  }

}
