package com.belsaria.smartplugs;

import static com.belsaria.smartplugs.MainActivityTest.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ContentValues;
import android.os.Looper;

import com.belsaria.smartplugs.database.DatabaseHelper;
import com.belsaria.smartplugs.tasks.CommunicationTask;
import com.belsaria.smartplugs.tasks.ScanTask;
import com.belsaria.smartplugs.tasks.WaitTask;

import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import plugstandin.PlugStandIn;

/** The network tasks against the plug stand-in, and forgetting plugs. */
@RunWith(RobolectricTestRunner.class)
public class TasksTest {
    private PlugStandIn standIn;

    @After
    public void tearDown() {
        if (standIn != null) {
            standIn.close();
        }
    }

    @Test
    public void scanReportsTheHostsThatAcceptAndItsProgress() throws Exception {
        standIn = new PlugStandIn(2).start();
        final Set<String> hosts = new HashSet<>();
        final List<Integer> progress = new ArrayList<>();
        final boolean[] ended = {false};
        long first = (127L << 24) + 1;
        new ScanTask(first, first, first + 3, new ScanTask.OnDiscoveryListener() {
            public void onHostDiscovered(InetSocketAddress host) {
                hosts.add(host.getAddress().getHostAddress() + ":" + host.getPort());
            }

            public void onDiscoveryEnded() {
                ended[0] = true;
            }

            public void onProgress(int percentage) {
                progress.add(percentage);
            }
        }).execute();
        waitFor(() -> ended[0]);
        assertEquals(new HashSet<>(Arrays.asList("127.0.0.1:23", "127.0.0.2:23")), hosts);
        assertEquals(10000, (int) progress.get(progress.size() - 1));
    }

    @Test
    public void waitEndsOnceTheAddressAcceptsAndNotAfterCancel() throws Exception {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        InetSocketAddress address = new InetSocketAddress("127.0.0.1", PlugStandIn.PORT);
        final int[] ended = {0};
        WaitTask wait = new WaitTask(activity);
        wait.run(address, () -> ended[0]++);
        for (int i = 0; i < 60; i++) {
            Thread.sleep(25);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertEquals(0, ended[0]);
        standIn = new PlugStandIn(1).start();
        // Ticks queue up while the UI thread is busy, so their pings overlap.
        Thread.sleep(2500);
        waitFor(() -> ended[0] > 0);
        WaitTask cancelled = new WaitTask(activity);
        cancelled.run(address, () -> ended[0]++);
        Thread.sleep(100);
        cancelled.cancel();
        for (int i = 0; i < 20; i++) {
            Thread.sleep(25);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertEquals(1, ended[0]);
    }

    @Test
    public void exchangeHandsBackTheReplyOrTheError() throws Exception {
        standIn = new PlugStandIn(1).start();
        final Object[] outcome = new Object[2];
        CommunicationTask.CommunicationTaskListener listener = new CommunicationTask.CommunicationTaskListener() {
            public void onResponse(String response) {
                outcome[0] = response;
            }

            public void onError(Exception e) {
                outcome[1] = e;
            }
        };
        new CommunicationTask(new InetSocketAddress("127.0.0.1", PlugStandIn.PORT), listener).execute("uipe?");
        waitFor(() -> outcome[0] != null);
        JSONObject reply = new JSONObject((String) outcome[0]);
        assertEquals("uipe?", reply.getString("cmd"));
        assertEquals(standIn.plugs.get(0).getPower() * 10, reply.getInt("p"));
        assertNull(outcome[1]);

        outcome[0] = null;
        new CommunicationTask(new InetSocketAddress("127.0.0.9", PlugStandIn.PORT), listener).execute("uipe?");
        waitFor(() -> outcome[1] != null);
        assertNull(outcome[0]);

        // A peer that closes without answering is an error too.
        outcome[1] = null;
        final ServerSocket silent = new ServerSocket(0, 1, InetAddress.getLoopbackAddress());
        new Thread(() -> {
            try (Socket client = silent.accept()) {
                client.getInputStream().read(new byte[64]);
            } catch (IOException e) {
                // with no client the task never ends, and the test times out
            }
        }).start();
        new CommunicationTask(new InetSocketAddress(silent.getInetAddress(), silent.getLocalPort()), listener).execute("uipe?");
        waitFor(() -> outcome[1] != null);
        assertNull(outcome[0]);
        silent.close();
    }

    @Test
    public void removePlugsDeletesThoseAndKeepsTheOthers() {
        DatabaseHelper db = DatabaseHelper.getInstance(RuntimeEnvironment.getApplication());
        long[] ids = new long[3];
        for (int i = 0; i < 3; i++) {
            ContentValues values = new ContentValues();
            values.put("uuid", "forget-" + i);
            ids[i] = db.insertPlug(values);
        }
        assertEquals(2, db.removePlugs(new long[] {ids[0], ids[2]}));
        assertNull(db.getPlugString(ids[0], "uuid", null));
        assertNull(db.getPlugString(ids[2], "uuid", null));
        assertNotNull(db.getPlugString(ids[1], "uuid", null));
    }
}
