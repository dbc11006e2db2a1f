/*
 * Base for plug replies: it reads the required "cmd" key, which Plug uses to choose the subclass
 * that parses the rest of the reply. getObject adds cmd to the parent's JSON and returns null if
 * that fails.
 */
package com.belsaria.smartplugs.objects;

import android.content.Context;

import org.json.JSONException;
import org.json.JSONObject;

public class Response extends Object {
  private final String command;

  public Response(Context context, JSONObject o) throws JSONException {
    super(context);
    // A reply without "cmd" throws, so no Response is created.
    command = o.getString("cmd");
  }

  public String getCommand() {
    return command;
  }

  @Override
  public JSONObject getObject() {
    JSONObject o;
    try {
      o = super.getObject();
      o.put("cmd", command);
    }
    catch (JSONException e) {
      o = null;
    }

    return o;
  }
}
