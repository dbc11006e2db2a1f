/*
 * Finds plugs on the local network by sending one UDP request and collecting JSON replies until
 * the network goes quiet. onPreExecute prepares a broadcast-enabled datagram socket with a
 * one-second receive timeout. doInBackground sends the request and turns each reply into a Plug
 * for the listener, and onPostExecute reports that discovery has ended.
 */
package com.belsaria.smartplugs.tasks;

import android.content.Context;
import android.os.AsyncTask;
import android.preference.PreferenceManager;
import android.util.Log;

import com.belsaria.smartplugs.objects.Plug;

import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.SocketTimeoutException;

import org.json.JSONException;
import org.json.JSONObject;

public class DiscoveryTask extends AsyncTask<Void, InetSocketAddress, Void> {
    private final static String TAG = DiscoveryTask.class.toString();

    private Context context;
    private OnDiscoveryListener listener;

    private DatagramSocket datagramSocket;

    public DiscoveryTask(Context context, OnDiscoveryListener listener) {
        this.context = context;
        this.listener = listener;
    }

    @Override
    protected void onPreExecute() {
        try {
            this.datagramSocket = new DatagramSocket();
            this.datagramSocket.setBroadcast(true);
            // Each receive waits at most 1000 ms, and the resulting SocketTimeoutException is what
            // ends the receive loop in doInBackground.
            this.datagramSocket.setSoTimeout(1000);
        } catch (Exception e) {}
    }

    @Override
    protected Void doInBackground(Void... arg) {
        String request = "Are You Freelux IOT Device?";

        byte[] sendData = request.getBytes();
        DatagramPacket sendPacket;

        try {
            sendPacket = new DatagramPacket(sendData, sendData.length, InetAddress.getByName(PreferenceManager.getDefaultSharedPreferences(context).getString("discovery_address", "255.255.255.255")), 1607);
            this.datagramSocket.send(sendPacket);

            byte[] recvBuf = new byte[256];

            // Replies are read until the task is cancelled or one second passes with none, so
            // discovery lasts about a second past the last reply.
            while (!isCancelled()) {
                DatagramPacket receivePacket = new DatagramPacket(recvBuf, recvBuf.length);
                this.datagramSocket.receive(receivePacket);

                // Only getLength() bytes are decoded because the buffer is reused and may still
                // hold the tail of a longer earlier reply.
                String data = new String(recvBuf, 0, receivePacket.getLength());
                Log.d(TAG, "Received: " + data);

                try {
                    JSONObject json = new JSONObject(data);
                    // onPlugDiscovered runs on the background thread, not the UI thread, and
                    // replies that are not valid JSON are skipped.
                    listener.onPlugDiscovered(new Plug(context, json));
                } catch (JSONException e) {}
            }
        } catch (SocketTimeoutException e) {
        } catch (Exception e) {
        } finally {
            if (this.datagramSocket != null) this.datagramSocket.close();
        }

        return null;
    }

    @Override
    protected void onPostExecute(Void result) {
        listener.onDiscoveryEnded();
    }

    public interface OnDiscoveryListener {
        void onPlugDiscovered(Plug plug);
        void onDiscoveryEnded();
    }
}
