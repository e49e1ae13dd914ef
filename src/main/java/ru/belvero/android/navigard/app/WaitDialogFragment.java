/*
 * Dialog with a rotating logo and a title that stays open while a reply is awaited, and closes
 * itself when an Sms.SMS_ADAPTED broadcast arrives. newInstance passes the title through the
 * fragment arguments, and onCreate reads it back. onCreateDialog registers the receiver on the
 * hosting activity. onPause unregisters it and dismisses the dialog.
 */
package ru.belvero.android.navigard.app;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;

public class WaitDialogFragment extends DialogFragment {

    private String mTitle;

    public static WaitDialogFragment newInstance(String title) {
        WaitDialogFragment waitDialogFragment = new WaitDialogFragment();
        Bundle args = new Bundle();
        args.putString("keytitle", title);
        waitDialogFragment.setArguments(args);

        return waitDialogFragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        if (getArguments() == null) {
            // This default title is used when the fragment was built without arguments, for
            // example through the plain constructor instead of newInstance.
            mTitle = "Ожидается ответ";
        } else {
            mTitle = getArguments().getString("keytitle");
        }
    }

    /**
     * Any matching broadcast dismisses the dialog, whatever extras the intent carries.
     */
    BroadcastReceiver sms_adapted = new BroadcastReceiver() {

        @Override
        public void onReceive(Context context, Intent intent) {
            dismiss();
        }
    };

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {

        IntentFilter filter = new IntentFilter(Sms.SMS_ADAPTED);
        // The receiver is registered on the activity here and is matched by the unregister in
        // onPause.
        getActivity().registerReceiver(sms_adapted, filter);

        View v = getActivity().getLayoutInflater().inflate(R.layout.wait_dialog_fragment, null);

        Animation logoAnimation = AnimationUtils.loadAnimation(getActivity(), R.anim.rotate_logo);
        ImageView logo = (ImageView) v.findViewById(R.id.wait_dialog_fragment_logo_img);
        logo.startAnimation(logoAnimation);

        return new AlertDialog.Builder(getActivity())
            .setView(v)
            .setTitle(mTitle)
            .setNeutralButton(android.R.string.cancel,
                new DialogInterface.OnClickListener() {
                    // The listener is empty, yet the Cancel button still closes the dialog,
                    // because AlertDialog dismisses itself on a button click.
                    @Override
                    public void onClick(DialogInterface dialog, int whichButton) {
                    }
                })
            .create();
    }

    @Override
    public void onPause() {
        super.onPause();
        getActivity().unregisterReceiver(sms_adapted);
        dismiss();
    }
}
