/*
 * Scans a range of IPv4 addresses, held as unsigned values in longs, for hosts that accept TCP
 * connections on port 23. doInBackground submits one CheckRunnable per address to a ten-thread
 * pool. Each runnable reports through the synchronized publish, which counts finished addresses
 * and forwards them to onProgressUpdate on the UI thread. The listener receives each responding
 * host, a progress value and the end of the scan, and onCancelled stops the pool.
 */
package com.belsaria.smartplugs.tasks;

import android.os.AsyncTask;
import android.util.Log;

import java.net.InetSocketAddress;
import java.net.InterfaceAddress;
import java.net.Socket;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

/**
 * Network scanner with concurrent pool
 *
 */
public class ScanTask extends AsyncTask<Void, InetSocketAddress, Void> {
    private static final int THREADS = 10;
    private static final int TIMEOUT_SHUTDOWN = 10;
    private static final int TIMEOUT_SCAN = 3600; // Wait 1h
    private static final String TAG = ScanTask.class.toString();

    private ExecutorService mPool;
    private OnDiscoveryListener listener;
    private int pt_move = 2;
    private long ip;
    private int hosts_done = 0;
    private long start = 0;
    private long end = 0;
    private long size = 0;

    public ScanTask(long address, long start, long end, OnDiscoveryListener listener) {
        this.ip = address;
        this.start = start;
        this.end = end;
        this.listener = listener;
    }

    public ScanTask(InterfaceAddress address, OnDiscoveryListener listener) {
        this.ip = getUnsignedLongFromIp(address.getAddress().getHostAddress());

        int net = address.getNetworkPrefixLength();
        int shift = (32 - net);
        if (net < 31) {
            this.start = ((this.ip >> shift) << shift) + 1;
            this.end = ((this.start | ((1 << shift) - 1))) - 1;
        } else {
            this.start = ((this.ip >> shift) << shift);
            this.end = (this.start | ((1 << shift) - 1));
        }

        this.listener = listener;
    }

    @Override
    protected void onPreExecute() {
        this.size = (int) (this.end - this.start + 1);
    }

    @Override
    protected Void doInBackground(Void... arg) {
        Log.v(TAG, "start=" + this.getIpFromLongUnsigned(start) + " (" + start + "), end=" + this.getIpFromLongUnsigned(end) + " (" + end + "), length=" + size);
        this.mPool = Executors.newFixedThreadPool(THREADS);

        // When the device's own address lies outside the range, the scan runs in order. Otherwise
        // it spreads outward from that address, so nearby hosts are probed first.
        if ((ip > end) || (ip < start)) {
            Log.i(TAG, "Sequencial scanning");
            for (long i = start; i <= end; i++) {
                this.launch(i);
            }
        } else {
            Log.i(TAG, "Back and forth scanning");
            this.launch(this.start);
            long pt_backward = ip;
            long pt_forward = ip + 1;
            long size_hosts = size - 1;

            // Addresses are taken alternately above and below ip, starting above. Once the lower
            // pointer reaches start, only upper addresses are taken, and once the upper pointer
            // passes end, only lower ones.
            for (int i = 0; i < size_hosts; i++) {
                if (pt_backward <= start) {
                    this.pt_move = 2;
                } else if (pt_forward > end) {
                    this.pt_move = 1;
                }

                if (this.pt_move == 1) {
                    this.launch(pt_backward);
                    pt_backward--;
                    this.pt_move = 2;
                } else if (this.pt_move == 2) {
                    this.launch(pt_forward);
                    pt_forward++;
                    this.pt_move = 1;
                }
            }
        }

        mPool.shutdown();

        try {
            // Waits up to one hour for all probes, then interrupts the remaining ones and gives
            // them ten more seconds.
            if (!mPool.awaitTermination(TIMEOUT_SCAN, TimeUnit.SECONDS)) {
                mPool.shutdownNow();

                Log.e(TAG, "Shutting down pool");
                if (!mPool.awaitTermination(TIMEOUT_SHUTDOWN, TimeUnit.SECONDS)) {
                    Log.e(TAG, "Pool did not terminate");
                }
            }
        } catch (InterruptedException ie) {
            Log.e(TAG, ie.getMessage());
            mPool.shutdownNow();
            // Restores the interrupt flag that awaitTermination cleared when it threw.
            Thread.currentThread().interrupt();
        }

        return null;
    }

    private void launch(long i) {
        // After the pool is shut down, as onCancelled does, no more probes are queued, since
        // execute would throw RejectedExecutionException.
        if (!mPool.isShutdown()) {
            mPool.execute(new CheckRunnable(getIpFromLongUnsigned(i)));
        }
    }

    /**
     * Synchronized because pool threads call it concurrently. A null host marks one address as
     * finished, while a non-null host reports a found device without counting it.
     */
    private synchronized void publish(InetSocketAddress host) {
        if (host == null) {
            this.hosts_done++;
        }
        publishProgress(host);
    }

    private static long getUnsignedLongFromIp(String ip_addr) {
        String[] ipGroup = ip_addr.split("\\.");
        return (Integer.parseInt(ipGroup[0]) * 256L * 256 * 256) + (Integer.parseInt(ipGroup[1]) * 256 * 256) + (Integer.parseInt(ipGroup[2]) * 256) + (Integer.parseInt(ipGroup[3]));
    }

    private static String getIpFromLongUnsigned(long ip_long) {
        String ip = "";

        for (int k = 3; k > -1; k--) {
            // Emits the octets from the highest byte down, each followed by a dot, and the final
            // dot is trimmed after the loop.
            ip += ((ip_long >> k * 8) & 0xFF) + ".";
        }

        return ip.substring(0, ip.length() - 1);
    }

    @Override
    protected void onCancelled() {
        if (mPool != null) {
            synchronized (mPool) {
                mPool.shutdownNow();
            }
        }
    }

    protected void onProgressUpdate(InetSocketAddress... host) {
        if (listener != null && !isCancelled()) {
            if (host[0] != null) {
                listener.onHostDiscovered(host[0]);
            }

            if (this.size > 0) {
                // Progress is in hundredths of a percent, from 0 to 10000: 127 of 254 addresses
                // done gives 5000.
                listener.onProgress((int)(this.hosts_done*10000/this.size));
            }
        }
    }

    protected void onPostExecute(Void result) {
        if (listener != null) {
            listener.onDiscoveryEnded();
        }
    }

    private class CheckRunnable implements Runnable {
        private String addr;

        CheckRunnable(String addr) {
            this.addr = addr;
        }

        @Override
        public void run() {
            if (isCancelled()) {
                publish(null);
            }

            Socket s = new Socket();

            try {
                s.bind(null);
                InetSocketAddress address = new InetSocketAddress(addr, 23); // Freelux IoT Device => 23
                s.connect(address, 500);
                // A successful connect on port 23 within 500 ms is the only test for a host.
                publish(address);
            } catch (Exception e) {
            } finally {
                try {
                    s.close();
                } catch (Exception e) {}
            }

            publish(null);
        }
    }

    public interface OnDiscoveryListener {
        void onHostDiscovered(InetSocketAddress host);
        void onDiscoveryEnded();
        void onProgress(int percentage);
    }
}
