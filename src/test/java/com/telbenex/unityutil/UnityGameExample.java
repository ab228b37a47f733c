/*
 * Runs one session in the order a game would: purchase setup with coins and gems as consumables,
 * an inventory query, a coins purchase and the activity result. It then opens the rate page and
 * another app's store page and shows the exit dialog. Printed lines show what each call opened or
 * showed, and list every message that reached Unity.
 */
package com.telbenex.unityutil;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;

import com.unity3d.player.UnityPlayer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

// The example: plays Unity's part and calls the plug-in as a game's C# side does.
// Run: mvn -q test -Dtest=UnityGameExample
@RunWith(RobolectricTestRunner.class)
public class UnityGameExample {

    Activity game;

    /**
     * Runs the looper first so the call's posted work has started its intent, then pops that
     * intent.
     */
    void show(String call) {
        shadowOf(Looper.getMainLooper()).idle();
        Intent page = shadowOf(game).getNextStartedActivity();
        System.out.println(call + " opened " + (page == null ? "nothing" : page.getDataString()));
    }

    @Test
    public void playTheGame() {
        game = Robolectric.buildActivity(Activity.class).setup().get();
        UnityPlayer.currentActivity = game;

        GGInAppPurchase iap = GGInAppPurchase.instance();
        iap.onCreate(game);
        iap.startSetup("the-game's-public-key", "coins,gems", true);
        iap.queryInventory();
        // Inventory results are only delivered once the main looper runs, so this comes before the
        // purchase.
        shadowOf(Looper.getMainLooper()).idle();
        iap.startPurchaseFlow("coins");
        System.out.println("onActivityResult handled: " + iap.onActivityResult(GGInAppPurchase.RC_REQUEST, Activity.RESULT_OK, new Intent()));

        SupportMenu menu = SupportMenu.instance();
        menu.showRateApp("play");
        show("showRateApp(play)");
        menu.openStoreUrl("com.example.other", "amazon");
        show("openStoreUrl(com.example.other, amazon)");
        menu.showExit();
        shadowOf(Looper.getMainLooper()).idle();
        System.out.println("showExit() shows: " + shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage());

        System.out.println("Reached Unity:");
        for (String message : GGInAppPurchaseTest.unity()) {
            System.out.println("  " + message);
        }
    }
}
