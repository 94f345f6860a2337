/*
 * Tests the file-connector broadcast the app answers. Each request carries a PUT or GET category,
 * an optional FILENAME and a RETURN_INTENT, which the app broadcasts back with a STATUS extra. A
 * receiver records statuses in order while a DxuStandIn holds the document. A PUT then a GET
 * round-trip one document through files. Then come the error cases: a PUT without a file name
 * gives -2, and a GET into a missing directory or a PUT to a closed DXU port gives -1.
 */
package com.belnozo.tap2deploy.settings;

import static com.belnozo.tap2deploy.TestPhone.waitFor;
import static org.junit.Assert.assertEquals;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

import com.belnozo.dxu.xmlengine.Configuration;
import com.belnozo.dxu.xmlengine.Serialization;
import com.belnozo.dxu.xmlengine.values.BooleanValue;
import com.belnozo.dxu.xmlengine.values.StringValue;
import com.belnozo.standin.DxuStandIn;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

/** DXU's file connector: PUT uploads the named file to DXU, GET saves DXU's settings into it. */
@RunWith(RobolectricTestRunner.class)
public class DxuFileReceiverTest {

    /**
     * The action of the return intent; the receiver below registers for it.
     */
    static final String DONE = "com.example.dxu.FILE_DONE";

    /**
     * The category is built from the given suffix. FILENAME is added only for a non-null file, so
     * passing null tests a request without a name.
     */
    static Intent request(String category, File file) {
        Intent i = new Intent("com.belnozo.dxu.action.FILE").addCategory("com.belnozo.dxu.category." + category)
                .putExtra("RETURN_INTENT", new Intent(DONE));
        return file == null ? i : i.putExtra("FILENAME", file.getPath());
    }

    @Test
    public void putUploadsAndGetSavesSettings() throws Exception {
        Context app = RuntimeEnvironment.getApplication();
        DxuStandIn dxu = new DxuStandIn(app);
        dxu.start();
        try {
            final List<Integer> statuses = new ArrayList<Integer>();
            app.registerReceiver(new BroadcastReceiver() {
                @Override
                public void onReceive(Context context, Intent intent) {
                    // 99 marks a return intent that arrived without STATUS.
                    statuses.add(intent.getIntExtra("STATUS", 99));
                }
            }, new IntentFilter(DONE), Context.RECEIVER_EXPORTED);

            Configuration doc = new Configuration();
            doc.getValues().add(new StringValue("DeviceName", "Counter 3"));
            doc.getValues().add(new BooleanValue("KioskMode", true));
            String text = Serialization.fromConfig(doc);
            File put = new File(app.getFilesDir(), "put.xml");
            Files.write(put.toPath(), text.getBytes(StandardCharsets.UTF_8));
            app.sendBroadcast(request("PUT", put));
            // The status and the DXU's document can change at different times, so the wait covers
            // both the status and the two values.
            waitFor(() -> statuses.size() == 1 && dxu.getDocument().getValues().size() == 2);
            assertEquals("[0]", statuses.toString());
            assertEquals(text, Serialization.fromConfig(dxu.getDocument()));

            File get = new File(app.getFilesDir(), "get.xml");
            app.sendBroadcast(request("GET", get));
            waitFor(() -> statuses.size() == 2 && get.length() > 0);
            assertEquals("[0, 0]", statuses.toString());
            // GET writes the DXU's document in the same serialized form, so the file matches the
            // text that was put, byte for byte.
            assertEquals(text, new String(Files.readAllBytes(get.toPath()), StandardCharsets.UTF_8));

            app.sendBroadcast(request("PUT", null));
            waitFor(() -> statuses.size() == 3);
            assertEquals("[0, 0, -2]", statuses.toString());

            // settings that can't be saved, or that DXU doesn't take, are an error
            app.sendBroadcast(request("GET", new File(app.getFilesDir(), "missing/get.xml")));
            // The "missing" directory is never created, so the file cannot be saved; the -1 is
            // checked at the end together with the next case.
            waitFor(() -> statuses.size() == 4);
            // Binding a free loopback port and closing it leaves a port that nothing listens on,
            // so the next PUT cannot reach the DXU.
            ServerSocket closed = new ServerSocket(0, 1, InetAddress.getLoopbackAddress());
            closed.close();
            dxu.setSetting(DxuStandIn.KEY_HTTP_PORT, closed.getLocalPort());
            app.sendBroadcast(request("PUT", put));
            waitFor(() -> statuses.size() == 5);
            assertEquals("[0, 0, -2, -1, -1]", statuses.toString());
        } finally {
            // Stopped in finally, so the DXU's server does not outlive a failed test.
            dxu.stop();
        }
    }
}
