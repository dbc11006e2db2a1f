/*
 * Sends one request string over a new TCP connection and returns the first chunk of the reply.
 * doInBackground does the blocking socket work and stores any IOException in a field.
 * onPostExecute reads that field on the UI thread to choose between the listener's onError and
 * onResponse.
 */
package com.belsaria.smartplugs.tasks;

import android.os.AsyncTask;

import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.Socket;

public class CommunicationTask extends AsyncTask<String, Void, String> {
    private InetSocketAddress socketAddress;
    private CommunicationTaskListener listener;
    private Exception exception;

    public CommunicationTask(InetSocketAddress socketAddress, CommunicationTaskListener listener) {
        this.socketAddress = socketAddress;
        this.listener = listener;
    }

    /**
     * Only args[0] is sent, encoded with the platform default charset. The reply is a single read
     * of at most 1024 bytes, so a longer or split reply is cut to whatever that first read
     * returned.
     */
    protected String doInBackground(String... args) {
        StringBuilder response = new StringBuilder();

        Socket socket = null;
        try {
            socket = new Socket(socketAddress.getAddress(), socketAddress.getPort());
            OutputStream out = socket.getOutputStream();
            out.write(args[0].getBytes());
            InputStream in = socket.getInputStream();

            byte[] data = new byte[1024];
            int readed = in.read(data);
            // A read of -1 means the peer closed without sending anything, and this is reported as
            // an error rather than as an empty response.
            if (readed < 0) {
                throw new EOFException();
            }
            response.append(new String(data, 0, readed));
        } catch (IOException e) {
            this.exception = e;
            return null;
        } finally {
            try {
                if (socket != null) socket.close();
            } catch (IOException e) {}
        }

        return response.toString();
    }

    protected void onPostExecute(String result) {
        if (listener != null) {
            if (exception != null) {
                listener.onError(exception);
            } else {
                listener.onResponse(result);
            }
        }
    }

    public interface CommunicationTaskListener {
        void onResponse(String response);
        void onError(Exception e);
    }
}
