/*
 * Reply to a host change that carries an address and a port, read from the required "addr" and
 * "port" keys. getObject writes both back under the same keys, after cmd, and returns null on
 * failure.
 */
package com.belsaria.smartplugs.objects;

import android.content.Context;

import org.json.JSONException;
import org.json.JSONObject;

public class SetHostResponse extends Response {
  private final String address;
  private final int port;

  public SetHostResponse(Context context, JSONObject o) throws JSONException {
    super(context, o);
    address = o.getString("addr");
    // A missing or non-numeric "port" throws JSONException, so the whole reply is rejected.
    port = o.getInt("port");
  }

  public String getAddress() {
    return address;
  }

  public int getPort() {
    return port;
  }

  @Override
  public JSONObject getObject() {
    JSONObject o;
    try {
      o = super.getObject();
      o.put("addr", address);
      o.put("port", port);
    }
    catch (JSONException e) {
      o = null;
    }

    return o;
  }
}
