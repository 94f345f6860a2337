/*
 * Tests the Bluetooth deploy path on both sides of a tap under Robolectric. Each test first calls
 * launch, which seeds a three-value settings document, starts a DxuStandIn, registers a
 * deploy-status listener and starts the activity with tech "bt"; tearDown then stops the "bt"
 * connection and that DxuStandIn. The master test reads the pushed record, completes the push,
 * connects a device to the server's listening socket and reads back what was written. The slave
 * test taps a pushed record, feeds settings into the client's socket and checks what reached the
 * DXU. The last test runs ReceiveFileThread directly, once with a broken document and once with an
 * unreachable DXU.
 */
package com.belnozo.tap2deploy.bluetooth;

import static com.belnozo.tap2deploy.TestPhone.deployStatuses;
import static com.belnozo.tap2deploy.TestPhone.idle;
import static com.belnozo.tap2deploy.TestPhone.refs;
import static com.belnozo.tap2deploy.TestPhone.tap;
import static com.belnozo.tap2deploy.TestPhone.waitFor;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothServerSocket;
import android.bluetooth.BluetoothSocket;
import android.content.Context;
import android.nfc.NdefMessage;
import android.nfc.NdefRecord;

import com.belnozo.dxu.xmlengine.Configuration;
import com.belnozo.dxu.xmlengine.Serialization;
import com.belnozo.dxu.xmlengine.values.BooleanValue;
import com.belnozo.dxu.xmlengine.values.StringValue;
import com.belnozo.standin.DeviceStandIn;
import com.belnozo.standin.DxuStandIn;
import com.belnozo.standin.NfcTagStandIn;
import com.belnozo.tap2deploy.Tap2Deploy;
import com.belnozo.tap2deploy.TestPhone;
import com.belnozo.tap2deploy.connection.Connection;
import com.belnozo.tap2deploy.connection.ReceiveFileThread;
import com.belnozo.tap2deploy.nfc.NFC;
import com.belnozo.tap2deploy.settings.DxuComponent;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.util.ReflectionHelpers;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.util.HashSet;
import java.util.List;

/**
 * The master pushes its adapter's address in a Bluetooth OOB record and, once the push is
 * complete, serves its DXU settings to the client that connects; the slave reads the record,
 * connects to that device, strips the Wi-Fi network and uploads the rest to its DXU.
 */
@RunWith(RobolectricTestRunner.class)
public class BluetoothDeployTest {

    /**
     * The payload expected from a master whose adapter address is 00:11:22:AA:BB:CC, as
     * launch(true) sets it; the slave test feeds the same bytes back in and expects its client to
     * connect to that address.
     */
    static final byte[] OOB = { 8, 0, (byte) 0xCC, (byte) 0xBB, (byte) 0xAA, 0x22, 0x11, 0x00 };

    final Context app = RuntimeEnvironment.getApplication();
    /**
     * Filled from the launch call on; it is registered before the activity starts, so no
     * deploy_finish broadcast is missed.
     */
    List<Integer> statuses;
    /**
     * JUnit builds a new instance per test, so each test starts from an empty document that launch
     * fills.
     */
    final Configuration doc = new Configuration();
    /**
     * Created only in launch and stopped in tearDown, so every test has to call launch before
     * anything else.
     */
    DxuStandIn dxu;

    /**
     * The two roles get different adapter addresses, so the slave test can check that the socket
     * targets the master's address. Only the master's DXU is given the document; the slave's DXU
     * starts empty, so its final document holds only what the upload added.
     */
    ActivityController<Tap2Deploy> launch(boolean master) throws Exception {
        DeviceStandIn.setUp(app);
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setAddress(master ? "00:11:22:AA:BB:CC" : "66:55:44:33:22:11");
        doc.getValues().add(new StringValue("DeviceName", "Till 2"));
        doc.getValues().add(new BooleanValue("KioskMode", true));
        doc.getValues().add(new StringValue(DxuComponent.DXU_KEY_NETWORKS, "Lab"));
        dxu = new DxuStandIn(app);
        dxu.start();
        if (master) {
            dxu.setDocument(doc);
        }
        // Registered before TestPhone.launch, because a status may be broadcast while the activity
        // is starting.
        statuses = deployStatuses();
        return TestPhone.launch(master, "bt");
    }

    @After
    public void tearDown() {
        // Stops the listening server or connected client found by id, so no socket carries over
        // into the next test.
        Connection.findById("bt").stop();
        dxu.stop();
    }

    /**
     * Once the push completes, the master accepts one connection and writes all three values. The
     * status set is compared as a HashSet, so repeated broadcasts still pass as long as every
     * status was STATUS_SEND_COMPLETE.
     */
    @Test
    public void masterPushesOobRecordThenServesSettings() throws Exception {
        launch(true);
        // createNdefMessage(null) builds the message the master would push at this moment, and its
        // first record has to be the OOB type.
        NdefRecord oob = NFC.createNdefMessage(null).getRecords()[0];
        assertEquals("application/vnd.bluetooth.ep.oob", oob.toMimeType());
        assertArrayEquals(OOB, oob.getPayload());

        // The server starts only once the push is complete; idle runs the work this posts to the
        // main looper before the socket is read.
        NFC.onNdefPushComplete(null);
        idle();
        BTServer server = ((BTPolicy) Connection.findById("bt")).server;
        // The listening socket is read by reflection from BTServer's field mServerSocket;
        // deviceConnected on its shadow plays the slave at 66:55:44:33:22:11 connecting.
        BluetoothServerSocket listening = ReflectionHelpers.getField(server, "mServerSocket");
        final BluetoothSocket socket = shadowOf(listening).deviceConnected(
                BluetoothAdapter.getDefaultAdapter().getRemoteDevice("66:55:44:33:22:11"));
        // Waits for a status and for the server to close the socket, so the whole document has
        // been written before the test reads it.
        waitFor(() -> !statuses.isEmpty() && !socket.isConnected());
        idle();

        // The bytes the server wrote are collected from the socket's output sink and read in a
        // single call.
        InputStream sent = shadowOf(socket).getOutputStreamSink();
        byte[] bytes = new byte[sent.available()];
        sent.read(bytes);
        // The document arrives whole on the master side; its third value appears under the ref
        // ADD_WIFI_NETWORK.
        assertEquals("[DeviceName, KioskMode, ADD_WIFI_NETWORK]", refs(Serialization.toConfig(new String(bytes, "US-ASCII"))).toString());
        // complete is reported when the send ends
        assertEquals("[" + Connection.STATUS_SEND_COMPLETE + "]", new HashSet<Integer>(statuses).toString());
    }

    @Test
    public void slaveConnectsToPushedDeviceAndUploadsSettings() throws Exception {
        ActivityController<Tap2Deploy> slave = launch(false);
        NdefMessage push = new NdefMessage(new NdefRecord[] { NFC.createMimeRecord("application/vnd.bluetooth.ep.oob", OOB) });
        // tap pauses the activity, delivers the intent through onNewIntent and resumes it, so the
        // client is already connecting when tap returns.
        tap(slave, NfcTagStandIn.pushIntent(push));

        // the test plays the master: it writes the settings into the client's socket
        BTClient client = ((BTPolicy) Connection.findById("bt")).client;
        // The socket is reached by reflection, through BTClient's field mThread and then that
        // thread's mSocket.
        BluetoothSocket socket = ReflectionHelpers.getField(ReflectionHelpers.getField(client, "mThread"), "mSocket");
        assertEquals("00:11:22:AA:BB:CC", socket.getRemoteDevice().getAddress());
        // Writing into the feeder plays the master's send; closing it ends the stream, which tells
        // the receiver that the document is complete.
        OutputStream master = shadowOf(socket).getInputStreamFeeder();
        master.write(Serialization.fromConfig(doc).getBytes("US-ASCII"));
        master.close();
        waitFor(() -> !statuses.isEmpty());

        assertEquals("[" + Connection.STATUS_RECEIVE_COMPLETE + "]", statuses.toString());
        // The network value has been stripped before the upload, so only two of the three refs
        // reach the DXU.
        assertEquals("[DeviceName, KioskMode]", refs(dxu.getDocument()).toString());
    }

    /** A received document DXU can't read, and a local DXU that never answers the upload. */
    @Test
    public void receiveFailsOnUnreadableDocumentOrUnreachableDxu() throws Exception {
        launch(false);
        // Calling run instead of start keeps the receive on the test thread. The truncated XML has
        // to fail before any request is sent, which is why the DXU's request list stays empty.
        new ReceiveFileThread(app, new ByteArrayInputStream("<settings><half".getBytes("US-ASCII"))).run();
        idle();
        assertEquals("[" + Connection.STATUS_RECEIVE_FAILED + "]", statuses.toString());
        assertEquals("[]", dxu.getRequests().toString());

        // Binding a free loopback port and closing it leaves a port that nothing listens on.
        // Pointing the DXU's HTTP port setting at it makes the upload fail.
        ServerSocket closed = new ServerSocket(0, 1, InetAddress.getLoopbackAddress());
        closed.close();
        dxu.setSetting(DxuStandIn.KEY_HTTP_PORT, closed.getLocalPort());
        new ReceiveFileThread(app, new ByteArrayInputStream(Serialization.fromConfig(doc).getBytes("US-ASCII"))).run();
        // The second failure can arrive after run returns, so the test polls until two statuses
        // are present.
        waitFor(() -> statuses.size() == 2);
        assertEquals("[" + Connection.STATUS_RECEIVE_FAILED + ", " + Connection.STATUS_RECEIVE_FAILED + "]", statuses.toString());
    }
}
