package com.belsaria.smartplugs.dialogs;

import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v4.app.DialogFragment;
import android.support.v7.app.AlertDialog;

/**
 * Asks the user to confirm an action. The answer goes to the activity that shows the dialog, which
 * implements OnConfirmDialogResultListener.
 */
public class ConfirmDialogFragment extends DialogFragment {

  public interface OnConfirmDialogResultListener {
    void onPositiveSelected();
    void onNegativeSelected();
  }

  public static ConfirmDialogFragment newInstance(String title, String message) {
    ConfirmDialogFragment f = new ConfirmDialogFragment();

    Bundle args = new Bundle();
    args.putString("title", title);
    args.putString("message", message);
    f.setArguments(args);

    return f;
  }

  @NonNull
  @Override
  public Dialog onCreateDialog(Bundle savedInstanceState) {
    final OnConfirmDialogResultListener listener = (OnConfirmDialogResultListener) getActivity();

    AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
    builder
      .setTitle(getArguments().getString("title"))
      .setMessage(getArguments().getString("message"))
      .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
        @Override
        public void onClick(DialogInterface dialog, int which) {
          listener.onPositiveSelected();
        }
      })
      .setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
        @Override
        public void onClick(DialogInterface dialog, int which) {
          listener.onNegativeSelected();
        }
      });

    return builder.create();
  }
}
