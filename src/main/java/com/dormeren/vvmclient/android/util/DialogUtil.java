package com.dormeren.vvmclient.android.util;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.DialogInterface.OnClickListener;

/**
 * Builders of the application's dialogs.
 */
public class DialogUtil {

    /** Value of which passed to the confirm listener for the OK button. */
    public static final int BUTTON_OK = 0;

    /** Value of which passed to the confirm listener for the Cancel button. */
    public static final int BUTTON_CANCEL = 1;

    /**
     * Builds, without showing it, a dialog with a single-choice list. A tap on an item reaches
     * onItem with the item's index; the buttons reach onConfirm with BUTTON_OK or BUTTON_CANCEL.
     */
    public static AlertDialog getSelectionListDialog(Context ctx, String title, String[] items, int checkedItem,
            int okTextId, int cancelTextId, OnClickListener onItem, final OnClickListener onConfirm) {
        return new AlertDialog.Builder(ctx)
                .setTitle(title)
                .setSingleChoiceItems(items, checkedItem, onItem)
                .setPositiveButton(okTextId, new OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        onConfirm.onClick(dialog, BUTTON_OK);
                    }
                })
                .setNegativeButton(cancelTextId, new OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        onConfirm.onClick(dialog, BUTTON_CANCEL);
                    }
                })
                .create();
    }
}
