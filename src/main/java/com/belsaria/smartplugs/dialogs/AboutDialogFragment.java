/*
 * Shows a dialog with one plug's IP address, MAC address and device id, followed by the app's
 * version name and code. The plug id travels in the fragment's arguments, so the dialog can be
 * rebuilt from them after recreation. The values are read through Plug, and so from the database,
 * each time the dialog is created.
 */
package com.belsaria.smartplugs.dialogs;

import android.app.Dialog;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v4.app.DialogFragment;
import android.support.v7.app.AlertDialog;

import com.belsaria.smartplugs.BuildConfig;
import com.belsaria.smartplugs.R;
import com.belsaria.smartplugs.objects.Plug;

public class AboutDialogFragment extends DialogFragment {

  /**
   * Use this instead of the constructor: onCreateDialog reads the id back from the "plugId"
   * argument.
   */
  public static AboutDialogFragment newInstance(long plugId) {
    AboutDialogFragment f = new AboutDialogFragment();

    Bundle args = new Bundle();
    args.putLong("plugId", plugId);
    f.setArguments(args);

    return f;
  }

  @NonNull
  @Override
  public Dialog onCreateDialog(Bundle savedInstanceState) {
    Plug plug = new Plug(getActivity(), getArguments().getLong("plugId"));

    AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
    builder
      .setTitle(R.string.conf_about_title)
      .setMessage(String.format("%s: %s\n%s: %s\n%s: %s\n\n%s: %s (%s)",
        getString(R.string.conf_about_ip_address), plug.getIpAddress(),
        getString(R.string.conf_about_mac_address), plug.getMacAddress(),
        getString(R.string.conf_about_device_id), plug.getUuid(),
        getString(R.string.conf_about_app_version), BuildConfig.VERSION_NAME, BuildConfig.VERSION_CODE))
      .setPositiveButton(android.R.string.ok, null);

    return builder.create();
  }
}
