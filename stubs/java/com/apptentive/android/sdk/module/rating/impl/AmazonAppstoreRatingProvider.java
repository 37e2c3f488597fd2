// Stand-in for Apptentive's Amazon Appstore rating provider: only handed to
// Apptentive.setRatingProvider, which keeps and logs it.
package com.apptentive.android.sdk.module.rating.impl;

public class AmazonAppstoreRatingProvider {
}
