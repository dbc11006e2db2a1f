/*
 * Abstract base for the app's model objects: it keeps a Context, and getObject starts from an
 * empty JSON object that subclasses fill with their own fields. toString prints that JSON, so each
 * subclass's fields appear there once it extends getObject.
 */
package com.belsaria.smartplugs.objects;

import android.content.Context;

import org.json.JSONObject;

public abstract class Object {
  protected final Context context;

  public Object(Context context) {
    this.context = context;
  }

  public Context getContext() {
    return context;
  }

  public JSONObject getObject() {
    return new JSONObject();
  }

  @Override
  public String toString() {
    return getObject().toString();
  }
}
