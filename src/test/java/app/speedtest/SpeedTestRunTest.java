/*
 * Drives whole speed-test runs in Robolectric. setUp starts a local test server and backend and
 * points the upload URL property at the backend. run builds a config, recreates Monitor, starts
 * the speed tester and pumps the main looper until a listener end callback arrives. The fields
 * finished, skipped and record are written by that listener and read by the tests. tearDown stops
 * both servers and clears Monitor's singleton so the next test builds a fresh one.
 */
package app.speedtest;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.ixvoza.netperform.speedtest.SpeedTest;
import com.ixvoza.netperform.speedtest.SpeedTestListener;
import com.tm.monitoring.Monitor;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

import java.lang.reflect.Field;
import java.util.Iterator;
import java.util.concurrent.TimeUnit;

import app.config.NetPerformConfigLoader;
import app.speedtest.trigger.ResultRecord;
import sdkbackend.SdkBackend;
import speedtest.SpeedTestServer;

/**
 * The SDK's speed test behind the config step: the speed tester runs the runner step by step
 * against the replacement test server, and the report goes to the replacement SDK backend.
 */
@RunWith(RobolectricTestRunner.class)
public class SpeedTestRunTest {
    private SpeedTestServer server;
    private SdkBackend backend;
    /**
     * Set only by onFinished, so it is null while the run is still going or when it was skipped.
     */
    private SpeedTestListener.CancelReason finished;
    private SpeedTestListener.SkipReason skipped;
    private ResultRecord record;

    @Before
    public void setUp() throws Exception {
        server = new SpeedTestServer();
        backend = new SdkBackend();
        // The property is set here, before run creates any Monitor.
        System.setProperty("netperform.upload.url", backend.url());
    }

    @After
    public void tearDown() throws Exception {
        server.stop();
        backend.stop();
        resetMonitor();
    }

    private static void resetMonitor() throws Exception {
        // Clears the private static instance field by reflection, so no Monitor from an earlier
        // run or test remains.
        Field instance = Monitor.class.getDeclaredField("instance");
        instance.setAccessible(true);
        instance.set(null, null);
    }

    /**
     * Downloads, uploads, ICMP and HTTP ping against the server, with small limits; extra keys
     * are added to the speed-test config.
     */
    private void run(String extra) throws Exception {
        JSONObject st = new JSONObject("{\"tm.core.st.flag.dl\":1,\"tm.core.st.flag.ul\":1,\"tm.core.st.flag.httping\":1,"
                + "\"tm.core.st.flag.ping\":1,\"core.st.ping.icmp.cust.enabled\":1,\"core.st.ping.icmp.url\":\"127.0.0.1\","
                + "\"core.st.ping.icmp.params\":\"-c 5 -i 0.2 -w 5\",\"core.st.dl.timeout.ms\":1000,\"core.st.ul.timeout.ms\":1000,"
                + "\"core.st.dl.mb.max.cell.4g5g\":8,\"core.st.ul.mb.max.cell.4g5g\":4,\"core.st.dl.mb.max.cell.2g3g\":8,"
                + "\"core.st.ul.mb.max.cell.2g3g\":4,\"core.st.dl.mb.max.wifi\":8,\"core.st.ul.mb.max.wifi\":4}");
        // A single server entry whose semicolon-separated fields include the local test server's
        // base URL.
        st.put("core.st.urls", new JSONArray().put("1;local;" + server.getBaseUrl() + ";0"));
        // Extra keys are copied over the base config, so a test can override any base key or add a
        // new one.
        JSONObject more = new JSONObject(extra);
        for (Iterator<String> keys = more.keys(); keys.hasNext(); ) {
            String key = keys.next();
            st.put(key, more.get(key));
        }
        resetMonitor();
        // Uses the same header values as MonitorTest.create, with the speed-test settings nested
        // under core.st.config.
        Monitor.create(RuntimeEnvironment.getApplication(), NetPerformConfigLoader.parseConfig(new JSONObject()
                .put("header.os", "android").put("header.version", 3).put("core.config.sdk.matcher", "7.")
                .put("core.st.config", st))).init();
        // start must return true. onProgress is ignored, and only the two end callbacks are
        // recorded.
        assertTrue(Monitor.getInstance().getSpeedTester().start(new SpeedTestListener() {
            @Override
            public void onProgress(SpeedTest.TaskType task, int progress, long value) {
            }

            @Override
            public void onSkipped(SkipReason reason) {
                skipped = reason;
            }

            @Override
            public void onFinished(CancelReason reason, ResultRecord result) {
                finished = reason;
                record = result;
            }
        }));
        // Runs for up to 30 s of wall time. Each pass advances the main looper by 100 ms, running
        // whatever falls due, then sleeps 20 ms for other threads, and the loop stops early once
        // either callback fires.
        long end = System.currentTimeMillis() + 30000;
        while (finished == null && skipped == null && System.currentTimeMillis() < end) {
            ShadowLooper.idleMainLooper(100, TimeUnit.MILLISECONDS);
            Thread.sleep(20);
        }
    }

    @Test
    public void wholeRunMeasuresAgainstTheServer() throws Exception {
        // With the feedback flag on, the record also carries a positive feedback download value.
        run("{\"tm.core.st.flag.feedback\":1}");
        assertEquals(SpeedTestListener.CancelReason.NONE, finished);
        assertTrue(record.getDownloadResult() > 0);
        assertTrue(record.getUploadResult() > 0);
        assertTrue(record.getIcmpPingAvg() >= 0);
        assertTrue(record.getHttpPingAvg() >= 0);
        assertTrue(record.getFeedbackDownload() > 0);
        // Waits up to 10 s for a backend report containing the download section, then checks that
        // the same body has the upload and both ping sections and the download result as recorded.
        String report = backend.await("SpeedTestDL{", 10000).body;
        assertTrue(report.contains("SpeedTestUL{") && report.contains("PingICMP{") && report.contains("PingHTTP{"));
        assertTrue(report.contains("clientResultMain{" + record.getDownloadResult() + "}"));
    }

    @Test
    public void skipReasonEndsTheRun() throws Exception {
        // Mobile runs are turned off, so the tester skips with CANNOT_RUN_IN_MOBILE and onFinished
        // never fires.
        run("{\"core.st.run.mobile\":0}");
        assertEquals(SpeedTestListener.SkipReason.CANNOT_RUN_IN_MOBILE, skipped);
        assertNull(finished);
    }

    @Test
    public void failingDownloadWithStopOnErrorEndsWithItsError() throws Exception {
        // Exit-on-error is set and every download file points at a missing path. The run then
        // cancels with an error, upload stays at -1, and a report with error code 502 reaches the
        // backend.
        run("{\"tm.core.st.flag.exitonerror\":1,\"core.st.dl.file.cell.4g5g\":\"/testfolder/missing.bin\","
                + "\"core.st.dl.file.cell.2g3g\":\"/testfolder/missing.bin\",\"core.st.dl.file.wifi\":\"/testfolder/missing.bin\"}");
        assertEquals(SpeedTestListener.CancelReason.CANCELED_ERROR, finished);
        assertEquals(-1, record.getUploadResult());
        assertNotNull(backend.await("errorCode{502}", 10000));
    }
}
