/*
 * Shows a one-button alert whose title, message and button label are string resource ids. The ids
 * are kept in the fragment's arguments, so the framework can rebuild the dialog from them. The
 * icon and click listener are plain fields, set by the caller after newInstance, and are read only
 * when the dialog is built.
 */
package com.torretec.streak.fragments;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;

public class AlertDialogFragment extends DialogFragment {

    private static final String ARG_TITLE_ID = "titleId";
    private static final String ARG_MESSAGE_ID = "messageId";
    private static final String ARG_DISMISS_ID = "dismissId";

    private DialogInterface.OnClickListener mPositiveListener;
    private Drawable mIcon;

    /**
     * Each id must name a string resource, because onCreateDialog passes them to the builder's int
     * overloads.
     */
    public static AlertDialogFragment newInstance(int titleId, int messageId, int dismissId) {
        AlertDialogFragment fragment = new AlertDialogFragment();
        Bundle args = new Bundle();
        args.putInt(ARG_TITLE_ID, titleId);
        args.putInt(ARG_MESSAGE_ID, messageId);
        args.putInt(ARG_DISMISS_ID, dismissId);
        fragment.setArguments(args);
        return fragment;
    }

    public void setPositiveListener(DialogInterface.OnClickListener listener) {
        mPositiveListener = listener;
    }

    public void setIcon(Drawable icon) {
        mIcon = icon;
    }

    /**
     * Set the icon and listener before the dialog is shown. A null listener gives a button that
     * only dismisses the dialog.
     */
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        Bundle args = getArguments();
        return new AlertDialog.Builder(getActivity())
                .setTitle(args.getInt(ARG_TITLE_ID))
                .setMessage(args.getInt(ARG_MESSAGE_ID))
                .setIcon(mIcon)
                .setPositiveButton(args.getInt(ARG_DISMISS_ID), mPositiveListener)
                .create();
    }
}
