/*
 * Checks whether a TCP connection to an address opens within 500 ms and reports the yes/no answer
 * to the listener on the UI thread. Any failure, including a timeout or a refused connection,
 * counts as unreachable.
 */
package com.belsaria.smartplugs.tasks;

import android.os.AsyncTask;

import java.net.InetSocketAddress;
import java.net.Socket;

public class PingTask extends AsyncTask<Void, InetSocketAddress, Boolean> {
    private InetSocketAddress address;
    private OnPingListener listener;
    private Socket socket;

    public PingTask(InetSocketAddress address, OnPingListener listener) {
        this.address = address;
        this.listener = listener;
    }

    protected Boolean doInBackground(Void... arg) {
        boolean response = false;

        try {
            socket = new Socket();
            socket.connect(address, 500);
            response = true;
        } catch (Exception e) {
            response = false;
        } finally {
            try {
                // The socket is closed at once in every case, because only reachability is tested
                // and nothing is sent.
                socket.close();
            } catch (Exception e) {}
        }

        return response;
    }

    @Override
    protected void onPostExecute(Boolean status) {
        listener.onPingEnded(status);
    }

    public interface OnPingListener {
        void onPingEnded(boolean status);
    }
}
