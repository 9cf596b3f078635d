/*
 * Builds non-cancelable alert dialogs whose buttons are paired with Runnable callbacks;
 * createDialogWithFileInfo also shows the current FOTA package version, total size and retry count
 * in a custom layout. fillFileInfo writes those same three values into a dialog that already
 * exists. The package values come from FotaUpdater.create at the moment each method runs.
 */
package com.talletia.zdm.util;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.view.View;
import android.widget.TextView;

import com.talletia.mifavor.widget.AlertDialog;
import com.talletia.zdm.fota.FotaUpdater;
import com.talletia.zdm.zdmforapp.R;

public class DialogUtil {
    /**
     * The number of buttons is the length of the shorter array, so three texts with two callbacks
     * give two buttons. A null array, an empty one, or more than three pairs gives a dialog with
     * no buttons, and since it cannot be cancelled it must be dismissed from code.
     */
    public static Dialog createDialog(final Activity context, String title, String msg, final String[] btnTexts, final Runnable[] callbacks){
        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        builder.setTitle(title);
        builder.setMessage(msg);
        builder.setCancelable(false);

        int min = 0;
        if(btnTexts != null && callbacks != null) {
            min = btnTexts.length < callbacks.length ? btnTexts.length : callbacks.length;
        }

        if(min == 1) {
            // With one button it is the positive one; with two, positive then negative; with
            // three, positive, neutral and negative, in array order.
            builder.setPositiveButton(btnTexts[0], new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    // Each click runs the callback at the same index as the button's text.
                    callbacks[0].run();
                }
            });
        } else if(min == 2) {
            builder.setPositiveButton(btnTexts[0], new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    callbacks[0].run();
                }
            });
            builder.setNegativeButton(btnTexts[1], new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    callbacks[1].run();
                }
            });
        } else if(min == 3) {
            builder.setPositiveButton(btnTexts[0], new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    callbacks[0].run();
                }
            });
            builder.setNeutralButton(btnTexts[1], new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    callbacks[1].run();
                }
            });
            builder.setNegativeButton(btnTexts[2], new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    callbacks[2].run();
                }
            });
        }

        return builder.create();
    }

    public static Dialog createDialogWithFileInfo(final Activity context, String title, final String[] btnTexts, final Runnable[] callbacks){
        // Inflated with the application context; each field is filled once here and does not
        // update by itself.
        View view = View.inflate(context.getApplicationContext(), R.layout.zdm_alert_dialog, null);
        TextView fileTitle = (TextView)view.findViewById(R.id.file_title_info);
        fileTitle.setText(FotaUpdater.create(context).getVersion());
        TextView fileSize = (TextView)view.findViewById(R.id.file_size_info);
        fileSize.setText(FotaUpdater.create(context).getTotal()+"B");
        TextView fileTransSize = (TextView)view.findViewById(R.id.file_trans_size_info);
        // This field shows getRetryCount() with a "B" suffix.
        fileTransSize.setText(FotaUpdater.create(context).getRetryCount()+"B");

        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        builder.setTitle(title);
        builder.setView(view);
        builder.setCancelable(false);

        // Same button rule as createDialog: the count is the shorter array's length, and only
        // counts one to three add buttons.
        int min = 0;
        if(btnTexts != null && callbacks != null) {
            min = btnTexts.length < callbacks.length ? btnTexts.length : callbacks.length;
        }

        if(min == 1) {
            builder.setPositiveButton(btnTexts[0], new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    callbacks[0].run();
                }
            });
        } else if(min == 2) {
            builder.setPositiveButton(btnTexts[0], new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    callbacks[0].run();
                }
            });
            builder.setNegativeButton(btnTexts[1], new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    callbacks[1].run();
                }
            });
        } else if(min == 3) {
            builder.setPositiveButton(btnTexts[0], new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    callbacks[0].run();
                }
            });
            builder.setNeutralButton(btnTexts[1], new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    callbacks[1].run();
                }
            });
            builder.setNegativeButton(btnTexts[2], new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    callbacks[2].run();
                }
            });
        }

        return builder.create();
    }

    /**
     * Refreshes the three file fields on an existing dialog. Each view is null-checked, because
     * the dialog may not contain the view or may not have built its content yet.
     */
    public static void fillFileInfo(Context context, AlertDialog familyDialog){
        TextView fileTitle = (TextView)familyDialog.findViewById(R.id.file_title_info);
        if(fileTitle != null) {
            fileTitle.setText(FotaUpdater.create(context).getVersion());
        }

        TextView fileSize = (TextView)familyDialog.findViewById(R.id.file_size_info);
        if(fileSize != null) {
            fileSize.setText(FotaUpdater.create(context).getTotal() + "B");
        }

        TextView fileTransSize = (TextView)familyDialog.findViewById(R.id.file_trans_size_info);
        if(fileTransSize != null) {
            fileTransSize.setText(FotaUpdater.create(context).getRetryCount() + "B");
        }
    }
}
