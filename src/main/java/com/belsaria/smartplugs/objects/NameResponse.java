/*
 * Reply that adds a friendly name, read from the required "fname" key, to the command field of
 * Response. getObject writes the name back under the same key and returns null if building the
 * JSON fails.
 */
package com.belsaria.smartplugs.objects;

import android.content.Context;

import org.json.JSONException;
import org.json.JSONObject;

public class NameResponse extends Response {
  private final String friendlyName;

  public NameResponse(Context context, JSONObject o) throws JSONException {
    super(context, o);
    friendlyName = o.getString("fname");
  }

  public String getFriendlyName() {
    return friendlyName;
  }

  @Override
  public JSONObject getObject() {
    JSONObject o;
    try {
      o = super.getObject();
      o.put("fname", friendlyName);
    }
    catch (JSONException e) {
      o = null;
    }

    return o;
  }
}
