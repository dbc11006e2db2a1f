/*
 * Status reply holding the on/off state and four meter readings. The device sends each reading as
 * an integer in tenths, and the constructor divides by 10. getObject multiplies by 10 to write
 * them back under the same keys, and returns null on failure.
 */
package com.belsaria.smartplugs.objects;

import android.content.Context;

import org.json.JSONException;
import org.json.JSONObject;

public class StatusResponse extends Response {
  private final boolean on;
  private final float voltage;
  private final float current;
  private final float power;
  private final float energy;

  public StatusResponse(Context context, JSONObject o) throws JSONException {
    super(context, o);

    // Only the exact string "on" counts as on; any other status, such as "ON", reads as off.
    on = o.getString("status").equals("on");
    // Tenths to units, e.g. "u": 2305 becomes 230.5.
    voltage = o.getInt("u") / 10f;
    current = o.getInt("i") / 10f;
    power = o.getInt("p") / 10f;
    energy = o.getInt("e") / 10f;
  }

  public boolean isOn() {
    return on;
  }

  public float getVoltage() {
    return voltage;
  }

  public float getCurrent() {
    return current;
  }

  public float getPower() {
    return power;
  }

  public float getEnergy() {
    return energy;
  }

  @Override
  public JSONObject getObject() {
    JSONObject o;
    try {
      o = super.getObject();
      o.put("status", on ? "on" : "off");
      // Values are written back as floats, so 230.5 becomes 2305.0 rather than the integer 2305
      // that was read.
      o.put("u", voltage * 10);
      o.put("i", current * 10);
      o.put("p", power * 10);
      o.put("e", energy * 10);
    }
    catch (JSONException e) {
      o = null;
    }

    return o;
  }
}
