/*
 * Reply to a switch command that keeps its "status" and "req" strings, both required. getObject
 * writes them back after cmd and returns null if building the JSON fails.
 */
package com.belsaria.smartplugs.objects;

import android.content.Context;

import org.json.JSONException;
import org.json.JSONObject;

public class SwitchResponse extends Response {
  private final String status;
  private final String request;

  public SwitchResponse(Context context, JSONObject o) throws JSONException {
    super(context, o);
    // Plug treats only "ok" here as a successful switch.
    status = o.getString("status");
    request = o.getString("req");
  }

  public String getStatus() {
    return status;
  }

  public String getRequest() {
    return request;
  }

  @Override
  public JSONObject getObject() {
    JSONObject o;

    try {
      o = super.getObject();
      o.put("status", status);
      o.put("req", request);
    }
    catch (JSONException e) {
      o = null;
    }

    return o;
  }
}
