package com.belsaria.smartplugs.utils;

import android.content.Context;
import android.net.wifi.WifiManager;

/**
 * Reads the state of the Wi-Fi network the device is on.
 */
public class SmartConfigUtils {
  private final Context context;

  public SmartConfigUtils(Context context) {
    this.context = context;
  }

  /**
   * Android puts the SSID of a named network in quotes; they are removed here.
   */
  public String getWifiConnectedSsid() {
    WifiManager wifiManager = (WifiManager) context.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
    String ssid = wifiManager.getConnectionInfo().getSSID();
    if (ssid.length() > 1 && ssid.startsWith("\"") && ssid.endsWith("\"")) {
      ssid = ssid.substring(1, ssid.length() - 1);
    }
    return ssid;
  }
}
