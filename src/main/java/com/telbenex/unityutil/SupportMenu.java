/*
 * Gives Unity native helpers: dialogs, keeping the screen on, and opening store or web pages with
 * ACTION_VIEW intents, using UnityPlayer.currentActivity as the activity. Store links are built
 * from a build-type code, which buildTypeFromString parses from a name; each code picks its own
 * URI scheme. The public UI actions return at once when there is no activity. Those that open a
 * page first check connectivity and show the no-internet dialog instead when offline. The real
 * work is then posted to the main looper. Rating and liking send a success event through
 * GGNotificationCenter only when an activity accepted the intent.
 */
package com.telbenex.unityutil;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Handler;
import android.view.WindowManager;

import com.unity3d.player.UnityPlayer;

public class SupportMenu {

    /**
     * Event names sent to GGNotificationCenter after the rate or like page has been opened.
     */
    public static final String EVENT_TYPE_LIKE_SUCCESS = "Like.Success";
    public static final String EVENT_TYPE_RATE_SUCCESS = "Rate.Success";
    /**
     * Codes chosen by buildTypeFromString and read by the URL builders to pick a store scheme.
     */
    public static final int BUILD_TYPE_PLAY = 0;
    public static final int BUILD_TYPE_AMAZON = 1;
    public static final int BUILD_TYPE_SAMSUNG = 2;

    private static SupportMenu myInstance;

    /**
     * Only read by getBuildType; the URL methods take a build type argument instead of this field.
     */
    private int buildType = SupportMenu.BUILD_TYPE_PLAY;
    private String appIconUrl = "";

    public SupportMenu() {
    }

    public void setBuildType(int buildType){
        this.buildType = buildType;
    }

    /**
     * Created lazily on first call and shared after that.
     */
    public static SupportMenu instance() {
        if (myInstance == null) {
            myInstance = new SupportMenu();
        }
        return myInstance;
    }

    public String getApplicationName(Context context) {

        // Reads the label from the application context's package manager; returns null when the
        // package lookup throws NameNotFoundException.
        final PackageManager pm = context.getApplicationContext().getPackageManager();
        ApplicationInfo ai;
        try {
            ai = pm.getApplicationInfo(context.getPackageName(), 0);
        } catch (final PackageManager.NameNotFoundException e) {
            ai = null;
        }
        return (String) (ai != null ? pm.getApplicationLabel(ai) : null);
    }

    /**
     * The dialog is built inside a posted Runnable because Android dialogs must be created on the
     * UI thread.
     */
    public void showExit(){
        if (getContext() == null)
            return;

        Handler handler = new Handler(getContext().getMainLooper());
        handler.post(new Runnable(){
            @Override
            public void run() {

                DialogInterface.OnClickListener dialogClickListener = new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // Yes finishes the current activity; No does nothing, and the dialog
                        // closes by itself.
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                getContext().finish();
                                break;

                            case DialogInterface.BUTTON_NEGATIVE:
                                break;
                        }
                    }
                };

                AlertDialog.Builder builder = new AlertDialog.Builder(getContext());
                builder.setMessage("Exit?").setPositiveButton("Yes", dialogClickListener)
                        .setNegativeButton("No", dialogClickListener).show();
                }
            });
    }

    /**
     * Adds the keep-screen-on window flag on the UI thread; nothing here clears it.
     */
    public void dissableScreenSleep(){
        if (getContext() == null)
            return;

        Handler handler = new Handler(getContext().getMainLooper());
        handler.post(new Runnable(){
            @Override
            public void run() {
                getContext().getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
            }
        });
    }

    public void showNoInternetDialog(){
        if (getContext() == null)
            return;

        Handler handler = new Handler(getContext().getMainLooper());
        handler.post(new Runnable(){
            @Override
            public void run() {
                AlertDialog.Builder builder = new AlertDialog.Builder(getContext());
                builder.setTitle("No internet connection.");
                builder.setMessage("Please connect to internet first.");

                // Cancelable, so the back key closes it as well as the OK button, which calls
                // cancel().
                builder.setCancelable(true);
                builder.setNeutralButton(android.R.string.ok,
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int id) {
                                dialog.cancel();
                            }
                        });

                builder.create().show();
            }
        });
    }

    /**
     * Matching ignores case, and null or any unknown name falls back to play; for example "Amazon"
     * gives 1 and "other" gives 0.
     */
    public int buildTypeFromString(String buildType){
        int result = BUILD_TYPE_PLAY;

        if (buildType == null || buildType.equalsIgnoreCase("play")){
            result = BUILD_TYPE_PLAY;
        }
        else if (buildType.equalsIgnoreCase("amazon")){
            result = BUILD_TYPE_AMAZON;
        }
        else if (buildType.equalsIgnoreCase("samsung")){
            result = BUILD_TYPE_SAMSUNG;
        }

        return result;
    }

    public void showRateApp(final String buildType){
        if (getContext() == null) return;
        // Connectivity is checked on the calling thread before anything is posted.
        if(!isNetworkConnected()){
            showNoInternetDialog();
        }
        else {
        Handler handler = new Handler(getContext().getMainLooper());
        handler.post(new Runnable(){
            @Override
            public void run() {
                try {
                    Uri uri = Uri.parse(getAppStoreUrl(getContext(), false, buildTypeFromString(buildType)));
                    Intent intent = new Intent(Intent.ACTION_VIEW).setData(uri);
                    getContext().startActivity(intent);
                }
                catch (ActivityNotFoundException anfe) {
                    // Returning here skips the rate success event when no app can open the store
                    // link.
                    return;
                }
                GGNotificationCenter.instance().send(SupportMenu.EVENT_TYPE_RATE_SUCCESS);
            }
        });
        }
    }

    /**
     * Resolves the current package; with isWeb true, the play and samsung build types get the Play
     * web link, while amazon always gets its own scheme.
     */
    public String getStoreUrl(String buildType, boolean isWeb){
        return getAppStoreUrl(getPackageName(), isWeb, buildTypeFromString(buildType));
    }

    /**
     * Opens the store page for any package, not only this app; no event is sent, and a missing
     * handler is ignored.
     */
    public void openStoreUrl( final String packageName, final String buildType){

        if (getContext() == null) return;
        if(!isNetworkConnected()){
            showNoInternetDialog();
        }
        else {
            Handler handler = new Handler(getContext().getMainLooper());
            handler.post(new Runnable(){
                @Override
                public void run() {
                    try {
                    Uri uri = Uri.parse(getAppStoreUrl(packageName, false, buildTypeFromString(buildType)));
                    Intent intent = new Intent(Intent.ACTION_VIEW).setData(uri);
                    getContext().startActivity(intent);
                    }
                    catch (ActivityNotFoundException anfe) {
                    }
                }
            });
        }
    }

    /**
     * Opens the publisher page, built by getPublisherAppStoreUrl, for the parsed build type.
     */
    public void openPublisherStoreUrl(final String publisherName, final String buildType){

        if (getContext() == null) return;
        if(!isNetworkConnected()){
            showNoInternetDialog();
        }
        else {
            Handler handler = new Handler(getContext().getMainLooper());
            handler.post(new Runnable(){
                @Override
                public void run() {
                    try {
                        Uri uri = Uri.parse(getPublisherAppStoreUrl(publisherName, buildTypeFromString(buildType)));
                        Intent intent = new Intent(Intent.ACTION_VIEW).setData(uri);
                        getContext().startActivity(intent);
                    }
                    catch (ActivityNotFoundException anfe) {
                    }
                }
            });
        }
    }

    /**
     * getPackageInfo throws NameNotFoundException for a package that is not installed, which
     * yields false; with no activity it also returns false.
     */
    public boolean isAppInstalled(String packageName){
        if (getContext() == null) return false;

        PackageManager packageManager = getContext().getPackageManager();
        boolean appInstalled = false;
        try {
            packageManager.getPackageInfo(packageName, PackageManager.GET_ACTIVITIES);
            appInstalled = true;
        }
        catch(PackageManager.NameNotFoundException e) {
            appInstalled = false;
        }
        return appInstalled;
    }

    public void showFacebookLike(){
        if (getContext() == null) return;
        if(!isNetworkConnected()){
            showNoInternetDialog();
        }
        else {
        Handler handler = new Handler(getContext().getMainLooper());
        handler.post(new Runnable(){
            @Override
            public void run() {
                try {
                    Uri uri = Uri.parse(getLikeUrl());
                    Intent intent = new Intent(Intent.ACTION_VIEW).setData(uri);
                    getContext().startActivity(intent);
                }
                catch (ActivityNotFoundException anfe) {
                    // The like success event is sent only when an activity accepted the intent.
                    return;
                }
                GGNotificationCenter.instance().send(SupportMenu.EVENT_TYPE_LIKE_SUCCESS);
            }
        });
        }
    }

    /**
     * A fixed page address; it cannot be changed at runtime.
     */
    public String getLikeUrl(){
        return "http://www.facebook.com/examplestudio";
    }

    public String getAppIconUrl(){
        return this.appIconUrl;
    }

    public void setAppIconUrl(String appIconUrl){
        this.appIconUrl = appIconUrl;
    }

    /**
     * Overload that uses the given context's own package name.
     */
    public String getAppStoreUrl(Context context, boolean isWeb, int buildType){
        return getAppStoreUrl(context.getPackageName(), isWeb, buildType);
    }

    public String getPackageName(){
        return getContext().getPackageName();
    }

    /**
     * The samsung type opens a seller page, amazon searches by publisher, and every other code
     * falls through to a market search; for example ("Foo", 0) gives the market search URI with
     * "pub:Foo".
     */
    public String getPublisherAppStoreUrl(String publisherName, int buildType){
        if (buildType == BUILD_TYPE_SAMSUNG){
            return String.format("samsungapps://SellerDetail/%s", publisherName);
        }
        else if (buildType == BUILD_TYPE_AMAZON){
            return String.format("amzn://apps/android?s=%s", publisherName);
        }
        else {
            return String.format("market://search?q=pub:%s", publisherName);
        }
    }

    /**
     * The order matters: amazon wins whatever isWeb is, samsung uses its native scheme only when
     * isWeb is false, and web requests then get the Play web link, else the market URI. For
     * example ("com.x", true, 2) skips the samsung branch and returns the Play web link.
     */
    public String getAppStoreUrl(String packageName, boolean isWeb, int buildType){
        if (buildType == BUILD_TYPE_AMAZON){
            return String.format("amzn://apps/android?p=%s", packageName);
        }
        else if (!isWeb && buildType == BUILD_TYPE_SAMSUNG){
            return String.format("samsungapps://ProductDetail/%s", packageName);
        }
        else if (isWeb) {
            return String.format("https://play.google.com/store/apps/details?id=%s", packageName);
        }
        else {
            return String.format("market://details?id=%s", packageName);
        }
    }

    /**
     * Unity's current activity, which may be null; the public actions check this before using it.
     */
    public Activity getContext() {
        return UnityPlayer.currentActivity;
    }

    public int getBuildType() { return buildType; }

    /**
     * Connected only when an active network exists and reports isConnected; callers check
     * getContext() for null first.
     */
    public boolean isNetworkConnected() {
        ConnectivityManager cm = (ConnectivityManager) getContext().getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo activeNetworkInfo = cm.getActiveNetworkInfo();
        return activeNetworkInfo != null && activeNetworkInfo.isConnected();
    }

}
