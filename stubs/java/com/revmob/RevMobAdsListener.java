/*
 * Stand-in for the RevMob ad SDK's listener (the SDK is not served here): the callbacks the app
 * implements.
 */
package com.revmob;

public interface RevMobAdsListener {
    void onRevMobSessionNotStarted(String message);

    void onRevMobSessionIsStarted();

    void onRevMobEulaWasRejected();

    void onRevMobEulaWasAcceptedAndDismissed();

    void onRevMobEulaIsShown();

    void onRevMobAdReceived();

    void onRevMobAdNotReceived(String message);

    void onRevMobAdDisplayed();

    void onRevMobAdDismiss();

    void onRevMobAdClicked();
}
