package com.gallavik.seventeen2.Common.CustomViews;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;

import java.util.ArrayList;

/**
 * A titled list dialog. A tap on an item closes it and hands the item's index to the listener.
 */
public class Stadium_Picker_Dialog {

    private AlertDialog mDialog;

    public Stadium_Picker_Dialog(Context context, String title, ArrayList<String> items, DialogInterface.OnClickListener listener) {
        mDialog = new AlertDialog.Builder(context)
                .setTitle(title)
                .setItems(items.toArray(new String[0]), listener)
                .create();
    }

    public void show() {
        mDialog.show();
    }
}
