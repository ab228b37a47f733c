/*
 * Drives SupportMenu through the activity set as UnityPlayer.currentActivity and checks the
 * dialogs, started intents and Unity messages it produces. Menu actions are expected to run on the
 * main looper, so idle() and shownDialog() run it before anything is read. opened() pops the next
 * started intent and gives its data URI, or null. goOffline sets the active network on the shadow
 * ConnectivityManager, and GGInAppPurchaseTest.unity() reads the messages that reach Unity. The
 * URL tests fix what each build type gives for this app, for another app and for a publisher.
 */
package com.telbenex.unityutil;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;
import android.view.WindowManager;

import com.unity3d.player.UnityPlayer;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowNetworkInfo;

import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
public class SupportMenuTest {

    Activity activity;
    SupportMenu menu = SupportMenu.instance();
    String pkg;

    @Before
    public void setUp() {
        activity = Robolectric.buildActivity(Activity.class).setup().get();
        UnityPlayer.currentActivity = activity;
        // This app's own package name: the rate and store page URLs are expected to end in it.
        pkg = activity.getPackageName();
    }

    void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    String opened() {
        Intent intent = shadowOf(activity).getNextStartedActivity();
        return intent == null ? null : intent.getDataString();
    }

    void goOffline(NetworkInfo activeNetworkInfo) {
        ConnectivityManager cm = (ConnectivityManager) activity.getSystemService(Context.CONNECTIVITY_SERVICE);
        // Passing null leaves no active network at all, which the offline test also expects to
        // count as offline.
        shadowOf(cm).setActiveNetworkInfo(activeNetworkInfo);
    }

    AlertDialog shownDialog() {
        idle();
        return ShadowAlertDialog.getLatestAlertDialog();
    }

    @Test
    public void exitYesFinishesAndNoLeavesTheActivity() {
        menu.showExit();
        AlertDialog dialog = shownDialog();
        assertEquals("Exit?", shadowOf(dialog).getMessage());
        assertEquals("No", dialog.getButton(DialogInterface.BUTTON_NEGATIVE).getText());
        // No leaves the activity running; the second showExit builds a new dialog for the Yes
        // case.
        dialog.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        idle();
        assertFalse(activity.isFinishing());
        menu.showExit();
        dialog = shownDialog();
        assertEquals("Yes", dialog.getButton(DialogInterface.BUTTON_POSITIVE).getText());
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        assertTrue(activity.isFinishing());
    }

    @Test
    public void dissableScreenSleepKeepsTheScreenOn() {
        menu.dissableScreenSleep();
        idle();
        int flags = activity.getWindow().getAttributes().flags;
        // The flag is only read after idle(), since the menu is expected to set it from the main
        // looper.
        assertTrue((flags & WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON) != 0);
    }

    @Test
    public void showNoInternetDialogTellsToConnect() {
        menu.showNoInternetDialog();
        AlertDialog dialog = shownDialog();
        assertEquals("No internet connection.", shadowOf(dialog).getTitle());
        assertEquals("Please connect to internet first.", shadowOf(dialog).getMessage());
        // The neutral button is expected to use the platform's own ok string rather than a
        // literal.
        assertEquals(activity.getString(android.R.string.ok), dialog.getButton(DialogInterface.BUTTON_NEUTRAL).getText());
    }

    @Test
    public void showRateAppOpensThisAppsPageAndReportsRateSuccess() {
        menu.showRateApp("play");
        idle();
        assertEquals("market://details?id=" + pkg, opened());
        // The success message goes through GGNotificationCenter, so it arrives in the Unity log as
        // GGNotificationCenter.send(Rate.Success).
        assertEquals(Arrays.asList("GGNotificationCenter.send(Rate.Success)"), GGInAppPurchaseTest.unity());
    }

    @Test
    public void openStoreUrlOpensAnotherAppsPage() {
        menu.openStoreUrl("com.other.app", "amazon");
        idle();
        // The amazon scheme takes the other app's package after p=.
        assertEquals("amzn://apps/android?p=com.other.app", opened());
    }

    @Test
    public void openPublisherStoreUrlOpensThePublishersPage() {
        menu.openPublisherStoreUrl("Telbenex", "samsung");
        idle();
        // The samsung seller page takes the publisher name as given.
        assertEquals("samsungapps://SellerDetail/Telbenex", opened());
    }

    @Test
    public void showFacebookLikeOpensTheLikePageAndReportsLikeSuccess() {
        menu.showFacebookLike();
        idle();
        assertEquals(menu.getLikeUrl(), opened());
        assertEquals(Arrays.asList("GGNotificationCenter.send(Like.Success)"), GGInAppPurchaseTest.unity());
    }

    @Test
    public void storeUrlsForEachBuildTypeAndTheWeb() {
        // Play gives the market scheme unless a web URL is asked for.
        assertEquals("market://details?id=" + pkg, menu.getStoreUrl("play", false));
        assertEquals("https://play.google.com/store/apps/details?id=" + pkg, menu.getStoreUrl("play", true));
        // Amazon keeps its own scheme even when a web URL is asked for.
        assertEquals("amzn://apps/android?p=" + pkg, menu.getStoreUrl("amazon", true));
        assertEquals("samsungapps://ProductDetail/" + pkg, menu.getStoreUrl("samsung", false));
        // A samsung web URL falls back to the Play web page.
        assertEquals("https://play.google.com/store/apps/details?id=" + pkg, menu.getStoreUrl("samsung", true));
        assertEquals("market://details?id=x", menu.getAppStoreUrl("x", false, SupportMenu.BUILD_TYPE_PLAY));
        // Publisher pages differ by store: Play searches by pub:, and Amazon uses s= where an app
        // page uses p=.
        assertEquals("market://search?q=pub:P", menu.getPublisherAppStoreUrl("P", SupportMenu.BUILD_TYPE_PLAY));
        assertEquals("amzn://apps/android?s=P", menu.getPublisherAppStoreUrl("P", SupportMenu.BUILD_TYPE_AMAZON));
    }

    @Test
    public void buildTypeFromStringFallsBackToPlay() {
        assertEquals(SupportMenu.BUILD_TYPE_PLAY, menu.buildTypeFromString("play"));
        // Matching ignores case, as Amazon shows, and unknown names and null give PLAY.
        assertEquals(SupportMenu.BUILD_TYPE_AMAZON, menu.buildTypeFromString("Amazon"));
        assertEquals(SupportMenu.BUILD_TYPE_SAMSUNG, menu.buildTypeFromString("samsung"));
        assertEquals(SupportMenu.BUILD_TYPE_PLAY, menu.buildTypeFromString("nokia"));
        assertEquals(SupportMenu.BUILD_TYPE_PLAY, menu.buildTypeFromString(null));
        menu.setBuildType(SupportMenu.BUILD_TYPE_SAMSUNG);
        assertEquals(SupportMenu.BUILD_TYPE_SAMSUNG, menu.getBuildType());
        // Restores PLAY so the setting doesn't carry into later tests that may share this menu.
        menu.setBuildType(SupportMenu.BUILD_TYPE_PLAY);
    }

    @Test
    public void isAppInstalledKnowsThisAppOnly() {
        // Robolectric's package manager knows the app under test, but not an arbitrary other
        // package.
        assertTrue(menu.isAppInstalled(pkg));
        assertFalse(menu.isAppInstalled("com.not.installed"));
    }

    @Test
    public void getApplicationNameGivesTheLabel() {
        assertEquals(activity.getApplicationInfo().loadLabel(activity.getPackageManager()).toString(),
                menu.getApplicationName(activity));
    }

    @Test
    public void offlineEveryPageShowsTheNoInternetDialogInstead() {
        assertTrue(menu.isNetworkConnected());
        // A network that exists but is DISCONNECTED counts as offline, and so does no network at
        // all.
        goOffline(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.DISCONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.DISCONNECTED));
        assertFalse(menu.isNetworkConnected());
        goOffline(null);
        assertFalse(menu.isNetworkConnected());
        Runnable[] pages = {
                () -> menu.showRateApp("play"),
                () -> menu.openStoreUrl("com.other.app", "play"),
                () -> menu.openPublisherStoreUrl("Telbenex", "play"),
                () -> menu.showFacebookLike()
        };
        for (Runnable page : pages) {
            // Reset so that the dialog read next is the one this call made.
            ShadowAlertDialog.reset();
            page.run();
            assertEquals("No internet connection.", shadowOf(shownDialog()).getTitle());
            // opened() pops intents, so null here means this call started none.
            assertNull(opened());
        }
        // No success message is sent for a page that wasn't opened.
        assertTrue(GGInAppPurchaseTest.unity().isEmpty());
    }

    @Test
    public void withoutAnActivityNothingHappens() {
        // With no current activity, each call is expected to do nothing, and isAppInstalled to
        // answer false even for this app.
        UnityPlayer.currentActivity = null;
        menu.showExit();
        menu.dissableScreenSleep();
        menu.showNoInternetDialog();
        menu.showRateApp("play");
        menu.openStoreUrl("com.other.app", "play");
        menu.openPublisherStoreUrl("Telbenex", "play");
        menu.showFacebookLike();
        assertFalse(menu.isAppInstalled(pkg));
        idle();
        assertNull(ShadowAlertDialog.getLatestAlertDialog());
        assertNull(opened());
        assertTrue(GGInAppPurchaseTest.unity().isEmpty());
    }
}
