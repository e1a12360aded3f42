/*
 * Sets up the shared image loader when a screen is created, and offers alert and confirmation
 * dialogs built on the context passed in. Every dialog here is non-cancelable, so back presses and
 * outside taps do not close it; only one of its buttons does.
 */
package com.gallavik.seventeen2.Base;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;

import com.gallavik.seventeen2.R;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;

import java.util.ArrayList;

/**
 * Base of every screen: the shared list of open screens, the image loader and the alert dialogs.
 */
public class BaseActivity extends Activity {

    /** Screens add themselves here so that a flow can close them together. */
    public static ArrayList<Activity> actList = new ArrayList<Activity>();

    /**
     * Set in onCreate, so subclasses can use it only after calling super.onCreate.
     */
    protected ImageLoader mImageLoader;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The loader is a process-wide singleton; it is configured by the first screen only.
        mImageLoader = ImageLoader.getInstance();
        if (!mImageLoader.isInited()) {
            mImageLoader.init(ImageLoaderConfiguration.createDefault(getApplicationContext()));
        }
    }

    public void showAlertView(String title, String message, Context context) {
        // A null listener means OK just closes the dialog.
        showAlertView(title, message, context, null);
    }

    public void showAlertView(String title, String message, Context context, DialogInterface.OnClickListener listener) {
        // The builder uses the passed context, not this activity, both for the dialog and for the
        // OK label.
        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        builder.setTitle(title)
                .setMessage(message)
                .setCancelable(false)
                .setPositiveButton(context.getString(R.string.kSTRING_ALERT_OK), listener);
        builder.create().show();
    }

    /**
     * Same as showAlertView but without a title; the listener runs when OK is pressed.
     */
    public void showAlertViewNoTitle(String message, Context context, DialogInterface.OnClickListener listener) {
        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        builder.setMessage(message)
                .setCancelable(false)
                .setPositiveButton(context.getString(R.string.kSTRING_ALERT_OK), listener);
        builder.create().show();
    }

    /**
     * Two-button variant with labels chosen by the caller; either listener may be null, in which
     * case that button only closes the dialog.
     */
    public void showAlertViewNoTitle(String message, Context context, String yesText, DialogInterface.OnClickListener yesListener,
                                     String noText, DialogInterface.OnClickListener noListener) {
        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        builder.setMessage(message)
                .setCancelable(false)
                .setPositiveButton(yesText, yesListener)
                .setNegativeButton(noText, noListener);
        builder.create().show();
    }

    /** OK runs the listener; Cancel only closes the dialog. */
    public void showConfirmView(String title, String message, Context context, DialogInterface.OnClickListener listener) {
        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        // Cancel uses the platform's own cancel label while OK uses the app string, and Cancel has
        // no listener.
        builder.setTitle(title)
                .setMessage(message)
                .setCancelable(false)
                .setPositiveButton(context.getString(R.string.kSTRING_ALERT_OK), listener)
                .setNegativeButton(context.getString(android.R.string.cancel), null);
        builder.create().show();
    }
}
