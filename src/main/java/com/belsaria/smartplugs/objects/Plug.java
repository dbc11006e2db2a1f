/*
 * Represents one plug whose stored fields live in a database row keyed by identifier, and which is
 * controlled over TCP at its stored IP on port 1607. Every getter and setter goes straight to the
 * database with no caching. Commands are queued as strings: the first one opens a connection with
 * a 5-second timeout, and queued commands are written after the connection opens and after each
 * reply. Each reply line is parsed as JSON, dispatched by its cmd to the RefreshListener, and may
 * update the stored row. The stored load category selects an icon, colors and a maximum power from
 * parallel resource arrays.
 */
package com.belsaria.smartplugs.objects;

import android.content.ContentValues;
import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.drawable.Drawable;
import android.support.annotation.NonNull;
import android.support.v4.content.ContextCompat;
import android.text.TextUtils;
import android.util.Log;

import com.belsaria.smartplugs.R;
import com.belsaria.smartplugs.database.DatabaseHelper;
import com.belsaria.smartplugs.utils.SmartConfigUtils;
import com.koushikdutta.async.AsyncServer;
import com.koushikdutta.async.AsyncSocket;
import com.koushikdutta.async.DataSink;
import com.koushikdutta.async.LineEmitter;
import com.koushikdutta.async.Util;
import com.koushikdutta.async.callback.CompletedCallback;
import com.koushikdutta.async.callback.ConnectCallback;
import com.koushikdutta.async.future.Cancellable;

import java.io.UnsupportedEncodingException;
import java.net.InetSocketAddress;
import java.util.LinkedList;
import java.util.Locale;
import java.util.Queue;
import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONException;
import org.json.JSONObject;

public class Plug extends Object implements LineEmitter.StringCallback, ConnectCallback {
  private static final String TAG = Plug.class.toString();

  /**
   * The plug's _id in the plugs table; every database access goes through it.
   */
  private final long identifier;

  /**
   * Timeout for the connection attempt in progress; a new one is made for each attempt.
   */
  private Timer timer;

  private AsyncSocket socket;
  private LineEmitter lineEmitter;
  private Cancellable cancellableSocket;

  /**
   * Commands not yet written. While a connection is being opened, the first command stays here and
   * is removed only when it is written.
   */
  private Queue<String> stringQueue;

  /**
   * Set only by refreshValues. onConnectCompleted and the "uipe?", "fname=", "on" and "off" reply
   * cases use it without a null check, so it must be set before those paths run.
   */
  private RefreshListener refreshListener;
  private StatusResponse status;

  public interface RefreshListener {
    void onRefreshed(StatusResponse status);
    void onSwitch(boolean on);
    void onFriendlyNameChanged(String name);
    void onHostInformationChanged(String host, int port);
    void onError(Exception exception);
  }

  /**
   * Accepts only a discovery reply whose cmd is "looking" and whose dType is "plug" in any case;
   * otherwise it throws. It then saves mac, ip, uuid and fName into a row matched by uuid and
   * records the phone's current Wi-Fi SSID for that row.
   */
  public Plug(Context context, JSONObject o) throws JSONException {
    super(context);

    if (!o.getString("cmd").equals("looking")) {
      throw new JSONException("Wrong response: expected 'looking'.");
    }

    if (!o.getString("dType").toLowerCase().equals("plug")) {
      throw new JSONException("Unknown dType: expected 'plug'");
    }

    ContentValues values = new ContentValues();
    values.put("mac", o.getString("mac"));
    values.put("host", o.getString("ip"));
    values.put("uuid", o.getString("uuid"));
    values.put("label", o.getString("fName"));

    identifier = DatabaseHelper.getInstance(context).insertOrUpdatePlug(values);

    SmartConfigUtils smartConfigUtils = new SmartConfigUtils(context);
    setSsid(smartConfigUtils.getWifiConnectedSsid());
  }

  /**
   * Wraps an existing row without touching the database.
   */
  public Plug(Context context, long identifier) {
    super(context);
    this.identifier = identifier;
  }

  public long getIdentifier() {
    return identifier;
  }

  public String getMacAddress() {
    return DatabaseHelper.getInstance(context).getPlugString(identifier, "mac", null);
  }

  public String getIpAddress() {
    return DatabaseHelper.getInstance(context).getPlugString(identifier, "host", null);
  }

  public String getUuid() {
    return DatabaseHelper.getInstance(context).getPlugString(identifier, "uuid", null);
  }

  public String getFriendlyName() {
    return DatabaseHelper.getInstance(context).getPlugString(identifier, "label", null);
  }

  public String getHostAddress() {
    return DatabaseHelper.getInstance(context).getPlugString(identifier, "mqttHost", null);
  }

  public void setHostAddress(String hostAddress) {
    DatabaseHelper.getInstance(context).setPlugString(identifier, "mqttHost", hostAddress);
  }

  /**
   * Returns 0 when no row has this identifier.
   */
  public int getHostPort() {
    return DatabaseHelper.getInstance(context).getPlugInt(identifier, "mqttPort", 0);
  }

  public void setHostPort(int hostPort) {
    DatabaseHelper.getInstance(context).setPlugInt(identifier, "mqttPort", hostPort);
  }

  public String getSsid() {
    return DatabaseHelper.getInstance(context).getPlugString(identifier, "ssid", null);
  }

  public void setSsid(String ssid) {
    DatabaseHelper.getInstance(context).setPlugString(identifier, "ssid", ssid);
  }

  /**
   * Falls back to the default plug name when the stored label is null or empty.
   */
  public String getSafeFriendlyName() {
    return (TextUtils.isEmpty(getFriendlyName())) ?
      context.getString(R.string.plug_default_name) : getFriendlyName();
  }

  public Drawable getIcon() {
    TypedArray ids = context.getResources().obtainTypedArray(R.array.load_icons);
    int resourceId = ids.getResourceId(getLoadIndex(), 0);
    ids.recycle();
    return ContextCompat.getDrawable(context, resourceId);
  }

  public int getColor() {
    return ContextCompat.getColor(getContext(), getColorResourceId());
  }

  public int getColorResourceId() {
    TypedArray ids = context.getResources().obtainTypedArray(R.array.load_colors);
    int resourceId = ids.getResourceId(getLoadIndex(), 0);
    ids.recycle();
    return resourceId;
  }

  public int getLightColorResourceId() {
    TypedArray ids = context.getResources().obtainTypedArray(R.array.load_colors_light);
    int resourceId = ids.getResourceId(getLoadIndex(), 0);
    ids.recycle();
    return resourceId;
  }

  /**
   * The load index must be valid for load_powers as well as for the icon and color arrays, since
   * all of them are indexed the same way.
   */
  public int getMaxPower() {
    return context.getResources().getIntArray(R.array.load_powers)[getLoadIndex()];
  }

  public InetSocketAddress getAddress() {
    // The plug is always reached on port 1607 at its stored IP.
    return new InetSocketAddress(getIpAddress(), 1607);
  }

  public StatusResponse getStatus() {
    return status;
  }
  
  public void setStatus(StatusResponse status) {
    this.status = status;
  }

  /**
   * Queues the status query. Its reply reaches onStringAvailable, which stores it as the current
   * status and reports it to this listener.
   */
  public void refreshValues(RefreshListener listener) {
    refreshListener = listener;
    sendCommand("uipe?");
  }

  public void turnOn() {
    sendCommand("on");
  }

  public void turnOff() {
    sendCommand("off");
  }

  public void resetEnergy() {
    sendCommand("RstE=1");
  }

  /**
   * Only sends when the name differs from the stored label. The label in the database changes only
   * when the plug's "fname=" reply arrives.
   */
  public void setFriendlyName(String friendlyName) {
    if (!getFriendlyName().equals(friendlyName)) {
      sendCommand("fName={" + escape(friendlyName) + "}");
    }
  }

  public void setHost(String host, int port) {
    if (!host.equals(getHostAddress()) || port != getHostPort()) {
      sendCommand(String.format(Locale.US, "HostInfor={%s,%d}", host, port));
    }
  }

  @NonNull
  private String escape(String s) {
    // JSON quoting escapes quotes, backslashes and control characters, and "}" is replaced as
    // well. The surrounding quote marks are then cut off.
    String quoted = JSONObject.quote(s).replace("}", "\\u007d");
    return quoted.substring(1, quoted.length() - 1);
  }

  /**
   * Does nothing when there is no sink. UTF-8 is a charset every Java platform must support, so
   * the catch branch is not expected to run.
   */
  private static void writeString(DataSink sink, String s, CompletedCallback completedCallback) {
    if (sink != null) {
      try {
        Util.writeAll(sink, s.getBytes("UTF-8"), completedCallback);
      }
      catch (UnsupportedEncodingException e) {
        if (completedCallback != null) completedCallback.onCompleted(e);
      }
    }
  }

  @Override
  public void onConnectCompleted(Exception ex, AsyncSocket socket) {
    // Stops the timeout. This also runs when the timer itself reports the failure.
    timer.cancel();

    if (ex != null) {
      // The commands waiting on the failed connection are dropped, so the next command connects.
      stringQueue.clear();
      refreshListener.onError(ex);
    }
    else {
      // One line splitter is kept across reconnects; it cuts incoming bytes into lines and passes
      // each one to onStringAvailable.
      if (lineEmitter == null) {
        lineEmitter = new LineEmitter();
        lineEmitter.setLineCallback(this);
      }

      this.socket = socket;
      this.socket.setDataCallback(lineEmitter);
      // Clearing the socket on close makes the next sendFirst open a new connection.
      this.socket.setClosedCallback(new CompletedCallback() {
        @Override
        public void onCompleted(Exception e) {
          Log.e(TAG, "onCompleted()");
          Plug.this.socket = null;
        }
      });

      // The command that started this connection is still queued, so it is written now.
      if (stringQueue.size() > 0) {
        sendFirst();
      }
    }
  }

  @Override
  public void onStringAvailable(String s) {
    try {
      JSONObject object = new JSONObject(s);
      // The generic Response is parsed first only to read cmd. The matching subclass then parses
      // the same JSON object again.
      Response response = new Response(context, object);

      // Lower-cased with a fixed locale, so replies such as "fName=" and "HostInfor=" match the
      // lower-case labels.
      switch (response.getCommand().toLowerCase(Locale.US)) {
        case "uipe?":
          setStatus(new StatusResponse(context, object));
          refreshListener.onRefreshed(status);
          break;

        case "fname=":
          NameResponse nameResponse = new NameResponse(context, object);
          String friendlyName = nameResponse.getFriendlyName();
          DatabaseHelper.getInstance(context).setPlugString(identifier, "label", friendlyName);
          refreshListener.onFriendlyNameChanged(friendlyName);
          break;

        case "on":
          SwitchResponse switchResponse = new SwitchResponse(context, object);
          // The switch is reported only when the status is "ok"; any other status is ignored.
          if (switchResponse.getStatus().equals("ok")) {
            refreshListener.onSwitch(true);
          }
          break;

        case "off":
          switchResponse = new SwitchResponse(context, object);
          if (switchResponse.getStatus().equals("ok")) {
            refreshListener.onSwitch(false);
          }
          break;

        case "hostinfor=":
          SetHostResponse setHostResponse = new SetHostResponse(context, object);
          setHostAddress(setHostResponse.getAddress());
          setHostPort(setHostResponse.getPort());
          if (refreshListener != null) {
            refreshListener.onHostInformationChanged(setHostResponse.getAddress(), setHostResponse.getPort());
          }
          break;

        default:
          Log.d(TAG, s);
          break;
      }

      // Each reply lets one more queued command be written.
      if (stringQueue.size() > 0) {
        sendFirst();
      }
    }
    catch (Exception e) {
      if (refreshListener != null) {
        refreshListener.onError(e);
      }
    }
  }

  private void sendCommand(String s) {
    if (stringQueue == null) {
      stringQueue = new LinkedList<>();
    }
    stringQueue.add(s);
    if (stringQueue.size() == 1) {
      sendFirst();
    }
  }

  /**
   * Without a socket this starts a connection and leaves the command queued. With a socket it
   * removes the head of the queue and writes it.
   */
  private void sendFirst() {
    if (socket == null) {
      // Connect, giving up after a 5 second timeout
      timer = new Timer();
      // Runs on the timer's own thread after 5000 ms. A successful cancel means the connection had
      // not completed yet, so the failure is reported with the plug's IP, and the queue is
      // cleared.
      timer.schedule(new TimerTask() {
        @Override
        public void run() {
          if (cancellableSocket.cancel()) {
            onConnectCompleted(new Exception(String.format(context.getString(R.string.error_connection), getIpAddress())), null);
          }
        }
      }, 5000);
      // The result arrives in onConnectCompleted.
      cancellableSocket = AsyncServer.getDefault().connectSocket(getAddress(), this);
    }
    else {
      // Written with no completion callback, so a failed write is not reported.
      writeString(socket, stringQueue.poll(), null);
    }
  }

  /**
   * The load category is stored in the "category" column; it is 0 when no row has this identifier.
   */
  public int getLoadId() {
    return DatabaseHelper.getInstance(context).getPlugInt(identifier, "category", 0);
  }

  public void setLoadId(int loadId) {
    DatabaseHelper.getInstance(context).setPlugInt(identifier, "category", loadId);
  }

  /**
   * Returns the position of the stored load id in load_ids, e.g. ids {3, 7} with load id 7 gives
   * 1. An unknown id falls back to index 0.
   */
  private int getLoadIndex() {
    int loadId = getLoadId();

    int[] ids = context.getResources().getIntArray(R.array.load_ids);
    for (int i = 0; i < ids.length; i++) {
      if (ids[i] == loadId) {
        return i;
      }
    }

    return 0;
  }

  /**
   * Closes the socket and cancels any pending connection and timeout. Each step checks for null
   * first, so it can run before any connection; queued commands are kept.
   */
  public void close() {
    if (socket != null) {
      socket.close();
      socket = null;
    }

    if (cancellableSocket != null) {
      cancellableSocket.cancel();
    }

    if (timer != null) {
      timer.cancel();
    }
  }

  /**
   * Serialized form is {"id": identifier}; null if building the JSON fails.
   */
  @Override
  public JSONObject getObject() {
    JSONObject o;
    try {
      o = super.getObject();
      o.put("id", identifier);
    }
    catch (JSONException e) {
      o = null;
    }

    return o;
  }
}
