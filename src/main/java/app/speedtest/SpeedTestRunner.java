/*
 * Runs one speed-test measurement as a message-driven sequence on a Handler. runStep starts a step
 * (TCP check, download, upload, ICMP ping, HTTP ping, website load, video, feedback) or falls
 * through to the next enabled one; background tasks post numbered messages back, and handleMessage
 * finishes the step and passes the message code, a progress value and a Bundle to the
 * RunnerListener. Steps write brace-delimited sections into reportBuilder, which the finish
 * methods close with "}" and copy into reportText, while measured values go into the shared
 * ResultRecord and the getter fields. A run starts through runStep(9) or message 1000, which reach
 * initTest; a cancel posts message 1, whose finishAll submits the record and the report before
 * runStep(11) posts message 2.
 */
package app.speedtest;

import android.content.Context;
import android.location.Location;
import android.location.LocationManager;
import android.media.MediaPlayer;
import android.net.TrafficStats;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Base64;

import com.tm.monitoring.Monitor;
import com.tm.monitoring.MonitoringUtils;
import com.tm.monitoring.ReportBuilder;
import com.tm.monitoring.TmDataLogger;
import com.tm.monitoring.TrafficStatsUtil;
import com.tm.monitoring.query.FeedbackFetcher;

import com.ixvoza.netperform.speedtest.SpeedTest;
import com.ixvoza.netperform.speedtest.SpeedTestListener;
import com.ixvoza.netperform.speedtest.ThroughputCalculationMethod;

import app.monitor.events.AutoSpeedTestConfig;
import e.d.cell.CellDomain;
import e.d.cell.CellSnapshot;
import app.core.Clock;
import app.sdk.device.LocationUtils;
import app.device.NetworkApi;
import app.telephony.CellLocationListener;
import app.telephony.SpeedometerRegistry;
import app.json.JsonObject;
import app.sdk.location.LocationProvider;
import app.ims.AndroidEnv;
import app.sdk.policy.LocationPolicy;
import app.signal.SignalStrength;
import app.sdk.speedtest.measurement.EasyboxInfo;
import app.sdk.speedtest.measurement.FritzboxInfo;
import app.speedtest.timing.HttpConnectionResult;
import app.speedtest.timing.PingResult;
import app.speedtest.timing.RouterInfo;
import app.speedtest.trigger.ResultRecord;
import app.sdk.speedtest.result.ResultSubmitter;
import app.speedtest.trigger.TestTrigger;
import app.sdk.speedtest.task.CancellableTask;
import app.sdk.speedtest.task.EasyboxTask;
import app.speedtest.VideoTest;
import app.sdk.speedtest.task.FritzboxTask;
import app.sdk.speedtest.task.HttpPingTask;
import app.sdk.speedtest.task.IcmpPingTask;
import app.sdk.speedtest.task.IrqEntry;
import app.sdk.speedtest.task.PreparationTask;
import app.sdk.speedtest.task.TcpTestTask;
import app.sdk.speedtest.task.ThroughputTask;
import app.prefs.SpeedTestPrefs;
import app.upload.TaskExecutor;
import app.upload.TaskRequest;
import app.net.SampleUtils;
import app.remote.log.SysInfoSource;
import app.time.TimeUtil;
import app.wifi.NPWifiInfo;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Handler.Callback routes every task, web and video message into handleMessage on the handler's
 * looper. The CellLocationListener callbacks keep the latest data-domain signal for the phase
 * blocks. FeedbackFetcher.Callback results are reposted as message 601, so feedback is handled on
 * the same thread as everything else.
 */
public final class SpeedTestRunner implements Handler.Callback, CellLocationListener, FeedbackFetcher.Callback {
    private final Context context;
    /**
     * Gets one ConnectionInfo from reset and one more from each step runStep starts. finishAll
     * serializes the list into the result record.
     */
    private List<ConnectionInfo> sampleList;
    private final SpeedTestConfig settings;
    private final SpeedometerRegistry eventRegistry;
    private final SysInfoSource sysInfoSource;
    /**
     * Byte caps passed to the throughput tasks. appendConfig writes them in kB.
     */
    private final DataLimits testLimits;
    /**
     * Built with this runner as its Callback. Handler(Callback) binds to the looper of the
     * constructing thread, so the runner must be created on a thread that has a looper.
     */
    private final Handler handler;
    private final TargetList targets;
    /**
     * Passed to HttpPingTask, which fills it. summarizePings reads it when message 312 arrives.
     */
    private final ConnectionResultList pingResults = new ConnectionResultList();
    /**
     * Only slot 0 is filled, by case 402. It holds one ValueHistory whose instant values are the
     * page start times and whose avg values get the finish time.
     */
    private final ValueHistory[] websiteTimes;
    private final int appUid;
    private final SpeedTestPrefs prefs;
    /**
     * The section being built for the current step. Start methods clear it and open the section;
     * finish methods close it with "}" and copy it into reportText.
     */
    private final StringBuilder reportBuilder;
    /**
     * The whole report for the run: the config block first, then the closed sections and the
     * UPnP/IAD blobs. buildReport submits it and finishAll clears it.
     */
    private final StringBuilder reportText;
    /**
     * Set by stop() and by finishTest(true). While it is set, error sections write 500 instead of
     * a code and the ping steps skip filling values; finishAll clears it.
     */
    private boolean failed;
    private int errorCode;
    private int httpPingErrorCode;
    String errorMessage;
    private int icmpPingErrorCode;
    private int pingMin;
    private int pingAvg;
    private int pingMax;
    private int httpPingTrimmedAvg;
    private int delayMin;
    private int delayAvg;
    private int delayMax;
    private int icmpPingTrimmedAvg;
    /**
     * The single background task and its thread. stop() interrupts the thread and cancels the task
     * while the thread is alive. Each new step overwrites both.
     */
    private CancellableTask activeTask;
    private Thread workerThread;
    /**
     * Written by sendCancel and read by case 2, which adds it to the Bundle unless it is NONE.
     */
    private SpeedTestListener.CancelReason cancelReason;
    /**
     * Start of the current step. Website start offsets are measured from it and getLastTimestamp
     * returns it; onVideoFinished moves it to the finish time.
     */
    private long startTime;
    private long testStartTime;
    private int websiteTimesCount;
    private int feedbackDownload;
    private int feedbackUpload;
    /**
     * -1 until reset; then 1 on a mobile network and 0 otherwise. startDownload sets it to 0 and
     * finishDownload sets the network the download ran on. handleFeedback uses it to pick the
     * feedback column.
     */
    private int useMobile;
    private String measurementId;
    private int downloadResult;
    private int uploadResult;
    /**
     * Counts closes of the website section since startWebsiteTest. Cases 403, 507 and 509 close it
     * only while it is 0.
     */
    private int websiteFinishCount;
    private int websiteLoadTime;
    private ResultRecord resultRecord;
    private ThroughputTask downloadTask;
    private ThroughputTask uploadTask;
    private MediaPlayer mediaPlayer;
    /**
     * The six byte counters hold TrafficStats baselines from startWebsiteTest until
     * finishWebsiteTest turns them into deltas.
     */
    private long uidRxBytes;
    private long uidTxBytes;
    private long mobileRxBytes;
    private long mobileTxBytes;
    private long totalRxBytes;
    private long totalTxBytes;
    /**
     * Latest signal that applies to the DATA domain. It goes into the phase blocks and into
     * message 24.
     */
    private SignalStrength dataSignal;
    private RouterInfo routerInfo;
    private NPWifiInfo currentNetwork;
    /**
     * The registry's type for the current BSSID, looked up by tryFritzbox and tryEasybox. The
     * response handlers register a type only while this is UNKNOWN.
     */
    private RouterMacRegistry.RouterType routerType;
    private JSONObject feedback;
    private LocationProvider locationProvider;
    private String websiteUrl;
    /**
     * Average, B50 and B60 values from the throughput tasks; -1 means not measured.
     */
    private int downloadAvg;
    private int uploadAvg;
    private int downloadB50;
    private int uploadB50;
    private int downloadB60;
    private int uploadB60;
    private VideoTest videoTest;
    /**
     * finishAll sends the record to ResultSubmitter only while this is true and storeToDb is set.
     */
    public boolean keepAlive;
    /**
     * Swapped under the old listener's monitor by setListener and clearListener, and read once per
     * handled message.
     */
    private RunnerListener listener;

    /**
     * Starts every result at -1 as "not measured" and the router type as UNKNOWN. The registry
     * comes from Monitor, so Monitor must already exist when the constructor runs.
     */
    private SpeedTestRunner(Context context, SpeedTestConfig config, SysInfoSource sysInfoSource) {
        this.sampleList = new ArrayList<>();
        this.cancelReason = SpeedTestListener.CancelReason.NONE;
        this.useMobile = -1;
        this.downloadResult = -1;
        this.uploadResult = -1;
        this.pingAvg = -1;
        this.pingMin = -1;
        this.pingMax = -1;
        this.delayAvg = -1;
        this.delayMin = -1;
        this.delayMax = -1;
        this.websiteLoadTime = -1;
        this.websiteFinishCount = 0;
        this.downloadAvg = -1;
        this.downloadB50 = -1;
        this.downloadB60 = -1;
        this.uploadAvg = -1;
        this.uploadB50 = -1;
        this.uploadB60 = -1;
        this.videoTest = null;
        this.keepAlive = true;
        this.prefs = SpeedTestPrefs.INSTANCE;
        this.currentNetwork = null;
        this.routerType = RouterMacRegistry.RouterType.UNKNOWN;
        this.reportBuilder = new StringBuilder(8192);
        this.reportText = new StringBuilder();
        this.context = context;
        this.settings = config;
        this.testLimits = new DataLimits(config);
        this.handler = new Handler(this);
        this.targets = new TargetList(config);
        this.websiteTimes = new ValueHistory[128];
        this.appUid = context.getApplicationInfo().uid;
        this.sysInfoSource = sysInfoSource;
        this.eventRegistry = Monitor.getInstance().getPhoneObserver().getSpeedometerRegistry();
    }

    /**
     * Writes errorCode{...} when a code is set or the run has failed. A failed run writes 500 and
     * leaves out the message. Braces are removed from the message so it cannot open or close
     * report sections; for example "bad {x}" becomes "bad x".
     */
    private void appendError() {
        if (this.errorCode > 0 || this.failed) {
            this.reportBuilder.append("errorCode{");
            if (this.failed) {
                this.reportBuilder.append(500);
            } else {
                this.reportBuilder.append(this.errorCode);
            }
            this.reportBuilder.append("}");
            if (!this.failed && this.errorMessage != null && this.errorMessage.length() > 0) {
                this.reportBuilder.append("errorMsg{");
                this.reportBuilder.append(this.errorMessage.replace("{", "").replace("}", ""));
                this.reportBuilder.append("}");
            }
        }
    }

    /**
     * Copies the download task's results into fields and the record and writes the POST section.
     * It closes the section opened by startDownload. The return value becomes AVERAGE_MEASURE in
     * cases 102 and 103. Example: error code 3 with exitOnError calls finishTest(true), so the
     * cancel reason becomes CANCELED_ERROR.
     */
    private int finishDownload() {
        ThroughputTask throughputTask = this.downloadTask;
        this.downloadResult = throughputTask.getMainResult();
        this.downloadAvg = throughputTask.getAverageResult();
        this.downloadB50 = throughputTask.getB50Result();
        this.downloadB60 = throughputTask.getB60Result();
        int connectionCount = throughputTask.getConnectionCount();
        this.errorCode = throughputTask.getErrorCode();
        this.errorMessage = throughputTask.getErrorMessage();
        if (this.resultRecord != null) {
            this.resultRecord.setDownloadResult(this.downloadResult);
            this.resultRecord.setDownloadConnections(connectionCount);
            this.resultRecord.setDownloadVolume(throughputTask.getVolume());
            // Stored for shouldRun, which uses the last downlink speed and its time to gate the
            // later steps and later runs.
            this.prefs.setLastMeasuredDownlinkSpeed(this.downloadResult);
            this.prefs.setLastMeasuredDownlinkSpeedTs(this.resultRecord.getStartTime());
            // Overwrites the 0 set by startDownload with the network the download ran on.
            this.useMobile = NetworkApi.isMobile(false) ? 1 : 0;
            this.appendPhase(ReportBuilder.ReportPhase.POST);
            this.reportBuilder.append("maxDurationSec{").append(throughputTask.getMaxDurationSec()).append("}");
            this.reportBuilder.append("maxDataVolumeMB{").append(throughputTask.getMaxDataVolumeMB()).append("}");
            this.reportBuilder.append("url{").append(throughputTask.getUrl()).append("}");
            this.appendIrqs(this.reportBuilder, throughputTask.getIrqs());
            this.reportBuilder.append(throughputTask.getReportData());
            this.reportBuilder.append("clientResultMain{").append(this.downloadResult).append("}");
            this.reportBuilder.append("clientResultAvg{").append(this.downloadAvg).append("}");
            this.reportBuilder.append("clientResultB50{").append(this.downloadB50).append("}");
            this.reportBuilder.append("clientResultB60{").append(this.downloadB60).append("}");
            throughputTask.appendReport(this.reportBuilder);
            this.appendError();
        }
        // Written even without a record, so the "SpeedTestDL{" header is always balanced.
        this.reportBuilder.append("}");
        this.reportText.append(this.reportBuilder.toString());
        // A failed run also stops here, but with hasError false when no code is set, so the cancel
        // reason stays NONE.
        boolean hasError = this.errorCode > 0;
        if (hasError && this.settings.isExitOnError() ||
                this.failed
        ) {
            this.finishTest(hasError);
        }

        return this.downloadResult;
    }

    /**
     * Same flow as finishDownload for the upload task. It does not store the result in prefs and
     * writes no duration or volume limits.
     */
    private int finishUpload() {
        ThroughputTask throughputTask = this.uploadTask;
        this.uploadResult = throughputTask.getMainResult();
        this.uploadAvg = throughputTask.getAverageResult();
        this.uploadB50 = throughputTask.getB50Result();
        this.uploadB60 = throughputTask.getB60Result();
        int connectionCount = throughputTask.getConnectionCount();
        this.errorCode = throughputTask.getErrorCode();
        this.errorMessage = throughputTask.getErrorMessage();
        if (this.resultRecord != null) {
            this.resultRecord.setUploadResult(this.uploadResult);
            this.resultRecord.setUploadConnections(connectionCount);
            this.resultRecord.setUploadVolume(throughputTask.getVolume());
            this.appendPhase(ReportBuilder.ReportPhase.POST);
            this.reportBuilder.append("url{").append(throughputTask.getUrl()).append("}");
            this.appendIrqs(this.reportBuilder, throughputTask.getIrqs());
            this.reportBuilder.append(throughputTask.getReportData());
            this.reportBuilder.append("clientResultMain{").append(this.uploadResult).append("}");
            this.reportBuilder.append("clientResultAvg{").append(this.uploadAvg).append("}");
            this.reportBuilder.append("clientResultB50{").append(this.uploadB50).append("}");
            this.reportBuilder.append("clientResultB60{").append(this.uploadB60).append("}");
            throughputTask.appendReport(this.reportBuilder);
            this.appendError();
        }

        // Closes the "SpeedTestUL{" section opened by startUpload, whether or not a record exists.
        this.reportBuilder.append("}");
        this.reportText.append(this.reportBuilder.toString());
        boolean hasError = this.errorCode > 0;
        if (hasError && this.settings.isExitOnError() || this.failed) {
            this.finishTest(hasError);
        }

        return this.uploadResult;
    }

    /**
     * Message 708 goes to the listener before the video starts. VideoTest posts its events to the
     * same handler, so they come back through handleMessage.
     */
    private void startVideoTest() {
        this.handler.sendEmptyMessage(708);
        this.videoTest = new VideoTest(this.settings, this.handler, this.mediaPlayer);
        this.videoTest.start();
    }

    /**
     * Closes the website section with the load time from the first recorded start to the given
     * finish time. Example: first start 1000 and finish 3500 give websiteLoadTime 2500. Without
     * any recorded start, websiteLoadTime keeps the 0 from reset and no timing data is written.
     */
    private int finishWebsiteTest(long timestamp) {
        // Incremented before anything else, so the guards in cases 403, 507 and 509 refuse a
        // second close even when no start times were recorded.
        ++this.websiteFinishCount;
        if (this.websiteTimesCount > 0) {
            ValueHistory buffer = this.websiteTimes[0];
            if (buffer.getIndex() > 0) {
                // The finish time is stored in the avg slot paired with the last recorded start.
                buffer.getAvgValues()[buffer.getIndex() - 1] = timestamp;
                this.websiteLoadTime = (int) (buffer.getAvgValues()[buffer.getIndex() - 1] - buffer.getInstantValues()[0]);
                if (this.resultRecord != null) {
                    this.resultRecord.setWebsiteLoadTime(this.websiteLoadTime);
                    long now = Clock.now();
                    // Each field held the baseline from startWebsiteTest and now becomes the delta
                    // since then. This block must therefore run once per baseline, which the
                    // websiteFinishCount check in case 403 ensures.
                    this.uidRxBytes = TrafficStatsUtil.getRxBytes(this.appUid, now) - this.uidRxBytes;
                    this.uidTxBytes = TrafficStatsUtil.getTxBytes(this.appUid, now) - this.uidTxBytes;
                    this.mobileRxBytes = TrafficStats.getMobileRxBytes() - this.mobileRxBytes;
                    this.mobileTxBytes = TrafficStats.getMobileTxBytes() - this.mobileTxBytes;
                    this.totalRxBytes = TrafficStats.getTotalRxBytes() - this.totalRxBytes;
                    this.totalTxBytes = TrafficStats.getTotalTxBytes() - this.totalTxBytes;
                    // The data size comes from the mobile counters on mobile, otherwise from the
                    // total counters, in KB. Example: a delta of 524288 bytes gives 512.
                    if (NetworkApi.isMobile(false)) {
                        this.resultRecord.setWebsiteDataKb((int) (this.mobileRxBytes / 1024L));
                        this.resultRecord.updateWebsiteThroughput();
                    } else {
                        this.resultRecord.setWebsiteDataKb((int) (this.totalRxBytes / 1024L));
                        this.resultRecord.updateWebsiteThroughput();
                    }

                    this.reportBuilder.append("urld{");
                    this.reportBuilder.append("c{");
                    this.reportBuilder.append(buffer.getIndex());
                    this.reportBuilder.append("}");

                    // One u entry per recorded start, as url#offset from startTime. Example: a
                    // start 120 ms after startTime writes u0{url#120}.
                    for (int i = 0; i < buffer.getIndex(); ++i) {
                        this.reportBuilder.append("u");
                        this.reportBuilder.append(i);
                        this.reportBuilder.append("{");
                        this.reportBuilder.append(this.resultRecord.getWebsiteUrl());
                        this.reportBuilder.append("#");
                        int offset = (int) (buffer.getInstantValues()[i] - this.startTime);
                        this.reportBuilder.append(offset);
                        this.reportBuilder.append("}");
                    }

                    this.reportBuilder.append("}");
                    this.reportBuilder.append("stopt{");
                    this.reportBuilder.append(this.websiteLoadTime);
                    this.reportBuilder.append("}");
                    this.reportBuilder.append("rxUid{").append(this.uidRxBytes).append("}");
                    this.reportBuilder.append("txUid{").append(this.uidTxBytes).append("}");
                    this.reportBuilder.append("rxM{").append(this.mobileRxBytes).append("}");
                    this.reportBuilder.append("txM{").append(this.mobileTxBytes).append("}");
                    this.reportBuilder.append("rxW{").append(this.totalRxBytes).append("}");
                    this.reportBuilder.append("txW{").append(this.totalTxBytes).append("}");
                }
            }
        }

        // The POST block and any error are written even when no timings were recorded, so the
        // WebDownload section still closes.
        this.appendPhase(ReportBuilder.ReportPhase.POST);
        this.appendError();
        this.reportBuilder.append("}");
        this.reportText.append(this.reportBuilder.toString());
        return this.websiteLoadTime;
    }

    /**
     * Works out min, average, population standard deviation and the five-sample trimmed mean of
     * the HTTP ping latencies, writes the PingHTTP POST section and fills the record. Example:
     * delays 10, 12, 15, 40 and 90 give total 167, avg 33 (truncated), and a standard deviation of
     * about 30.31, which is reported as "30.31" and stored as 30.
     */
    private int summarizePings(ConnectionResultList results) {
        List<HttpConnectionResult> list = results.getResults();
        int count = list.size();
        int[] delays = new int[count];
        int[] sizes = new int[count];
        int minDelay = 0;
        int total = 0;
        int maxDelay = 0;

        for (int i = 0; i < count; ++i) {
            HttpConnectionResult result = list.get(i);
            int delay = result.getLatency();
            if (minDelay == 0) {
                minDelay = delay;
            }

            minDelay = Math.min(delay, minDelay);
            maxDelay = Math.max(delay, maxDelay);
            // When several results carry an error, the last one's code and message are the ones
            // kept.
            if (result.getErrorCode() > 0) {
                this.errorCode = result.getErrorCode();
                this.errorMessage = result.getErrorMessage();
            }

            delays[i] = delay;
            // Content length when positive, else bytes read minus header length. Example: 1500
            // bytes read with a 300-byte header give 1200.
            sizes[i] = result.getContentLength() > 0 ? result.getContentLength() : result.getByteCount() - result.getHeaderLength();
            total += delay;
        }

        double stdDev = 0.0;
        int trimmedAvg;
        int avg;
        if (count > 0) {
            double sampleCount = count;
            // Integer truncation of the mean: 167 / 5 = 33.4 gives 33.
            avg = (int) (total / sampleCount);

            for (int i = 0; i < count; ++i) {
                int diff = delays[i] - avg;
                stdDev += diff * diff;
            }

            stdDev = Math.sqrt(stdDev / sampleCount);
            // A trimmed value exists only for exactly five samples; any other count leaves
            // httpPingTrimmedAvg at 0. Example: sorted 10, 12, 15, 40, 90 give total 167, and
            // (167 - 40 - 90) / 3 = 12.33, truncated to 12.
            if (count == 5) {
                // mean of the three smallest delays
                int[] sorted = new int[count];
                System.arraycopy(delays, 0, sorted, 0, count);
                Arrays.sort(sorted);
                trimmedAvg = (int) ((total - sorted[3] - sorted[4]) / 3.0);
            } else {
                trimmedAvg = 0;
            }
        } else {
            trimmedAvg = 0;
            avg = 0;
        }

        // httpPingErrorCode keeps this step's code after errorCode is cleared below. finishAll
        // still reads it when flagging the task.
        this.httpPingErrorCode = this.errorCode;
        // Delays, sizes and per-connection JSON are written only for an error-free run that has
        // not been stopped; otherwise the section holds just the POST-less error block.
        if (!this.failed && this.httpPingErrorCode == 0) {
            this.appendPhase(ReportBuilder.ReportPhase.POST);
            this.reportBuilder.append("delay{");

            for (int i = 0; i < count; ++i) {
                this.reportBuilder.append(delays[i]);
                this.reportBuilder.append("#");
            }

            if (count > 0) {
                this.reportBuilder.append(avg);
                this.reportBuilder.append("#");
                // Locale.US keeps the decimal point a dot whatever the device locale.
                this.reportBuilder.append(String.format(Locale.US, "%.2f", stdDev));
            }

            this.reportBuilder.append("}");
            if (count > 0) {
                this.reportBuilder.append("len{");

                for (int i = 0; i < count; ++i) {
                    this.reportBuilder.append(sizes[i]);
                    this.reportBuilder.append("#");
                }

                this.reportBuilder.append("}");
            }

            for (int i = 0; i < count; ++i) {
                this.reportBuilder.append("conn{");
                HttpConnectionResult result = list.get(i);
                this.reportBuilder.append(result.toJson());
                this.reportBuilder.append("}");
            }
        }

        // The error is written before errorCode and errorMessage are cleared, so the later steps
        // do not inherit this step's failure.
        this.appendError();
        this.errorCode = 0;
        this.errorMessage = "";
        this.reportBuilder.append("}");
        this.reportText.append(this.reportBuilder.toString());
        // A stopped run ends here with reason NONE; the cancel message still runs finishAll.
        if (this.failed) {
            this.finishTest(false);
        }

        this.delayAvg = avg;
        this.delayMin = minDelay;
        this.delayMax = maxDelay;
        int roundedStdDev = (int) stdDev;
        // The trimmed mean goes into httpPingTrimmedAvg. The standard deviation goes only to the
        // result record, truncated to int.
        this.httpPingTrimmedAvg = trimmedAvg;
        if (this.resultRecord != null) {
            this.resultRecord.setHttpPingAvg(avg);
            this.resultRecord.setHttpPingMin(this.delayMin);
            this.resultRecord.setHttpPingMax(this.delayMax);
            this.resultRecord.setHttpPingStdDev(roundedStdDev);
        }

        return avg;
    }

    /**
     * Uses a new SysInfoSource.
     */
    public static SpeedTestRunner create(Context context, SpeedTestConfig settings) {
        return new SpeedTestRunner(context, settings, new SysInfoSource());
    }

    /**
     * Lets the caller supply the SysInfoSource whose data buildReport adds to the payload.
     */
    public static SpeedTestRunner createWith(Context context, SpeedTestConfig settings, SysInfoSource sysInfoSource) {
        return new SpeedTestRunner(context, settings, sysInfoSource);
    }

    /**
     * Closes an ICMP or gateway section with the raw response. Unlike appendError, the code comes
     * from the result itself, while the message comes from the errorMessage field, which
     * handlePingResult sets from the same result before calling here.
     */
    private void appendResponse(PingResult result) {
        this.appendPhase(ReportBuilder.ReportPhase.POST);
        String response = result.getResponse();
        this.reportBuilder.append("resp{");
        this.reportBuilder.append(response);
        this.reportBuilder.append("}");
        // A failed run writes 500 even when the result reports no error.
        if (result.getErrorCode() > 0 || this.failed) {
            this.reportBuilder.append("errorCode{");
            if (this.failed) {
                this.reportBuilder.append(500);
            } else {
                this.reportBuilder.append(result.getErrorCode());
            }

            this.reportBuilder.append("}");
            if (!this.failed && this.errorMessage != null && this.errorMessage.length() > 0) {
                this.reportBuilder.append("errorMsg{");
                this.reportBuilder.append(this.errorMessage.replace("{", "").replace("}", ""));
                this.reportBuilder.append("}");
            }
        }

        this.reportBuilder.append("}");
        this.reportText.append(this.reportBuilder.toString());
    }

    /**
     * Only server streams add a server id. The resolution is written as width x height, for
     * example "1280x720". Playback timings are copied even when there is no stream.
     */
    private void fillVideoResult(VideoTest test, ResultRecord record) {
        VideoSource.VideoStream videoStream = test.getVideoStream();
        if (videoStream != null) {
            if (videoStream instanceof VideoSource.ServerVideoStream) {
                VideoSource.ServerVideoStream serverStream = (VideoSource.ServerVideoStream) videoStream;
                record.setVideoServer(serverStream.getServerId());
            }

            if (videoStream.getResolution() != null) {
                record.setVideoResolution(videoStream.getResolution().getWidth() + "x" + videoStream.getResolution().getHeight());
            }

            if (videoStream.getDescription().length() > 0) {
                record.setVideoDescription(videoStream.getDescription());
            }
        }

        record.setVideoStartupTime(test.getStartupTime());
        record.setVideoStallCount(test.getStallCount());
        record.setVideoStallDuration(test.getStallDuration());
        record.setVideoPlaybackDuration(test.getPlaybackDuration());
        record.setVideoBufferingTime(test.getBufferingTime());
        record.setVideoBitrate(test.getBitrate());
    }

    /**
     * Sends the PRE info before loading. A load failure is reported as 723, which ends the task
     * through onVideoFinished.
     */
    private void loadVideo(VideoSource.VideoStream stream) {
        if (this.videoTest != null) {
            ReportBuilder.ReportPhase phase = ReportBuilder.ReportPhase.PRE;
            JsonObject info = this.buildInfo(phase);
            this.videoTest.setPreInfo(info);
            this.notifyPhase(phase);
            // A load that fails without throwing still reaches onVideoFinished through 723.
            if (!this.videoTest.load(stream, this.context)) {
                this.handler.sendEmptyMessage(723);
            }
        }
    }

    /**
     * Stores the UPnP response in the report as Base64 (no line breaks) and tries to parse it as
     * router info. A successful parse on a router not yet known records its type for this BSSID.
     */
    private void handleUpnp(String response) {
        if (this.reportText != null && response != null && response.length() > 0) {
            this.reportText.append("UPnP{").append(Base64.encodeToString(response.getBytes(), Base64.NO_WRAP)).append("}");
        }

        // routerInfo is replaced even when parsing fails, so getRouterInfo can return an unparsed
        // object.
        this.routerInfo = new FritzboxInfo(this.currentNetwork);
        boolean parsed = this.routerInfo.parse(response);
        if (this.resultRecord != null) {
            if (parsed) {
                this.resultRecord.setRouterInfo(this.routerInfo);
            }
        }

        if (this.currentNetwork != null) {
            // Only an unknown router gets a type, and a failed UPnP parse registers nothing. Case
            // 99 can then try the Easybox probe for the same BSSID.
            if (parsed && this.routerType == RouterMacRegistry.RouterType.UNKNOWN) {
                RouterMacRegistry.getInstance().register(this.currentNetwork.getBSSID(), RouterMacRegistry.RouterType.FRITZBOX);
            }
        }
    }

    /**
     * Serializes the video test's own JSON block into the given builder.
     */
    private void appendJson(StringBuilder builder, VideoTest test) {
        JsonObject object = new JsonObject();
        test.fillJson(object);
        builder.append(object.toString());
    }

    /**
     * Writes nothing for an empty list, so sections without IRQ data carry no empty irqs object.
     */
    private void appendIrqs(StringBuilder builder, List<IrqEntry> entries) {
        if (!entries.isEmpty()) {
            JsonObject object = new JsonObject();
            object.putNestedElements("irqs", "irq", entries);
            builder.append(object.toString());
        }
    }

    /**
     * The cancel is posted, not run inline, so finishAll happens on a later handler turn. failed
     * is set before that turn, so any section closed in between writes 500.
     */
    private void finishTest(boolean hasError) {
        this.sendCancel(hasError ? SpeedTestListener.CancelReason.CANCELED_ERROR : SpeedTestListener.CancelReason.NONE);
        if (hasError) {
            this.failed = true;
        }
    }

    /**
     * Combines the phase, the test start time, the last data signal and the best known location
     * into one phase block.
     */
    private JsonObject buildInfo(ReportBuilder.ReportPhase phase) {
        return ReportBuilder.buildPhase(phase, this.testStartTime, this.dataSignal, this.getLocation());
    }

    /**
     * Finishes the video, writes its POST info, appends its JSON to reportText and fills the
     * record. An exception, for example from filling a missing record, is only logged, and the
     * listener still receives the message.
     */
    private void onVideoFinished(int what) {
        try {
            if (this.videoTest != null) {
                this.videoTest.finish(what);
                ReportBuilder.ReportPhase phase = ReportBuilder.ReportPhase.POST;
                JsonObject info = this.buildInfo(phase);
                this.videoTest.setPostInfo(info);
                this.notifyPhase(phase);
                this.startTime = Clock.now();
                this.appendJson(this.reportText, this.videoTest);
                this.fillVideoResult(this.videoTest, this.resultRecord);
            }
        } catch (Exception e) {
            Monitor.logException(e);
        }
    }

    /**
     * Fills the ICMP values only on success; the response and any error go into the report either
     * way. The error code stays set for the stop decision in case 304.
     */
    private void handlePingResult(PingResult result) {
        this.icmpPingErrorCode = result.getErrorCode();
        this.errorMessage = result.getErrorMessage();
        if (!this.failed && this.icmpPingErrorCode == 0) {
            if (this.resultRecord != null) {
                this.pingMin = (int) result.getMin();
                this.pingAvg = (int) result.getAvg();
                this.pingMax = (int) result.getMax();
                int jitter = (int) result.getJitter();
                this.resultRecord.setIcmpPingMin(this.pingMin);
                this.resultRecord.setIcmpPingAvg(this.pingAvg);
                this.resultRecord.setIcmpPingMax(this.pingMax);
                this.resultRecord.setIcmpPingJitter(jitter);
            }

            // Worked out whenever the ping succeeded, even without a record, so
            // getIcmpPingTrimmedAvg has a value in both cases.
            this.icmpPingTrimmedAvg = (int) PingHelper.averageFromResult(result);
        }

        this.appendResponse(result);
    }

    /**
     * Message 1 makes handleMessage run finishAll and then runStep(11), so any call here,
     * including resetCancel, ends the run.
     */
    private void sendCancel(SpeedTestListener.CancelReason reason) {
        this.cancelReason = reason;
        Message msg = new Message();
        msg.what = 1;
        if (this.handler != null) {
            this.handler.sendMessage(msg);
        }

    }

    /**
     * Stores the IAD response as Base64 and parses it as Easybox info. Unlike the UPnP handler, a
     * failed parse on an unknown router registers NOT_SUPPORTED. After that, neither tryFritzbox
     * nor tryEasybox probes that BSSID again.
     */
    private void handleIad(String response) {
        if (response != null && response.length() > 0) {
            this.reportText.append("IADHttp{").append(Base64.encodeToString(response.getBytes(), Base64.NO_WRAP)).append("}");
        }

        this.routerInfo = new EasyboxInfo(this.currentNetwork);
        boolean parsed = this.routerInfo.parse(response);
        if (this.resultRecord != null) {
            if (parsed) {
                this.resultRecord.setRouterInfo(this.routerInfo);
            }
        }

        if (this.currentNetwork != null) {
            if (parsed && this.routerType == RouterMacRegistry.RouterType.UNKNOWN) {
                RouterMacRegistry.getInstance().register(this.currentNetwork.getBSSID(), RouterMacRegistry.RouterType.EASYBOX);
            } else if (!parsed && this.routerType == RouterMacRegistry.RouterType.UNKNOWN) {
                RouterMacRegistry.getInstance().register(this.currentNetwork.getBSSID(), RouterMacRegistry.RouterType.NOT_SUPPORTED);
            }
        }
    }

    /**
     * Reads the server feedback list and copies each known entry type into the record; unknown
     * types are skipped.
     */
    private void handleFeedback(JSONObject result) {
        this.feedback = result;
        // "w" is read off mobile: reset takes the network a run starts on, and a download the
        // network it ran on.
        String side = this.useMobile == 0 ? "w" : "m";

        // getInt("res") reads a value that is not used, but it throws when the key is missing,
        // which skips every entry. Any parse error ends the loop quietly and 602 is still posted.
        // Example: {"t":"d","w":12.7} on Wi-Fi gives feedbackDownload 12.
        try {
            if (this.feedback != null && this.feedback.length() > 0) {
                this.feedback.getInt("res");
                JSONArray array = this.feedback.getJSONArray("fbk");

                for (int i = 0; i < array.length(); ++i) {
                    JSONObject entry = array.getJSONObject(i);
                    String type = entry.getString("t");
                    if ("d".equals(type)) {
                        this.feedbackDownload = (int) entry.getDouble(side);
                        this.resultRecord.setFeedbackDownload(this.feedbackDownload);
                    } else if ("u".equals(type)) {
                        this.feedbackUpload = (int) entry.getDouble(side);
                        this.resultRecord.setFeedbackUpload(this.feedbackUpload);
                    } else if ("p".equals(type)) {
                        int feedbackPing = (int) entry.getDouble(side);
                        this.resultRecord.setFeedbackPing(feedbackPing);
                    } else if ("vl".equals(type)) {
                        int loadPct = (int) entry.getDouble(side);
                        this.resultRecord.setFeedbackVideoLoad(loadPct);
                    } else if ("vs".equals(type)) {
                        int startupTime = (int) entry.getDouble(side);
                        this.resultRecord.setFeedbackVideoStart(startupTime);
                    } else if ("vtp".equals(type)) {
                        long playbackTimeShift = entry.getLong(side);
                        this.resultRecord.setFeedbackVideoTimeToPlay(playbackTimeShift);
                    }
                }
            }
        } catch (Exception e) {
        }

        // Posted whether parsing worked or not, so the listener always learns that feedback
        // handling is done.
        this.handler.sendEmptyMessage(602);
    }

    /**
     * A threshold of 0 or less always runs the step. Otherwise the step runs when the stored
     * downlink result is older than two hours or above the threshold. Example: threshold 1000 and
     * 800 stored 30 minutes ago gives false, so the step is skipped. abs() also treats a stored
     * time far in the future as stale.
     */
    private boolean shouldRun(long threshold) {
        if (threshold <= 0L) {
            return true;
        } else {
            long lastDownlinkSpeed = this.prefs.getLastMeasuredDownlinkSpeed();
            long lastTime = this.prefs.getLastMeasuredDownlinkSpeedTs();
            // the stored result only counts for two hours
            return Math.abs(Clock.now() - lastTime) > 7200000L ||
                    lastDownlinkSpeed > threshold;
        }
    }

    /**
     * Returns a copy of the SDK speed-test config, so changes to it do not reach the shared
     * instance. A missing level or a failed copy gives a default SpeedTestConfig.
     */
    public static SpeedTestConfig getSettings() {
        SpeedTestConfig settings = null;
        if (Monitor.getInstance() != null) {
            if (Monitor.getSdkConfig() != null) {
                if (Monitor.getSdkConfig().getSpeedTestConfig() != null) {
                    try {
                        settings = Monitor.getSdkConfig().getSpeedTestConfig().copyConfig();
                    } catch (Exception e) {
                        Monitor.logException(e);
                    }
                }
            }
        }

        return settings != null ? settings : new SpeedTestConfig();
    }

    /**
     * Maps a task type to its target list entry. Types without a target give null, which the
     * public name and URL getters turn into "".
     */
    private TargetEntry getTarget(SpeedTest.TaskType type) {
        switch (type) {
            case DOWNLOAD:
                return this.targets.getDownloadTarget();
            case UPLOAD:
                return this.targets.getUploadTarget();
            case PING_HTTP:
                return this.targets.getHttpPingTarget();
            case PING_ICMP:
                return this.targets.getIcmpPingTarget();
            case WEBSITE:
                return this.targets.getWebsiteTarget();
            default:
                return null;
        }
    }

    /**
     * Adds this run to the daily per-network counters. Example: last test on the same day with
     * Wi-Fi 3 and mobile 1, now on Wi-Fi, stores Wi-Fi 4 and mobile 1. On a new day the counters
     * restart at 1 and 0.
     */
    private void updateCounters() {
        int wifiCount = 0;
        int mobileCount = 1;
        if (!NetworkApi.isMobile(false)) {
            mobileCount = 0;
            wifiCount = 1;
        }

        // counters are kept per day
        if (TimeUtil.dayOfYear(this.prefs.getSpeedTestTs()) == TimeUtil.dayOfYear(this.testStartTime)) {
            wifiCount += this.prefs.getDailySpeedTestCounterWifi();
            mobileCount += this.prefs.getDailySpeedTestCounterMobile();
        }

        // The stored timestamp moves to this run, so the next run compares its day against this
        // one.
        this.prefs.setDailySpeedTestCounterWifi(wifiCount);
        this.prefs.setDailySpeedTestCounterMobile(mobileCount);
        this.prefs.setSpeedTestTs(this.testStartTime);
    }

    /**
     * Takes a connection snapshot marked with whether Wi-Fi is active.
     */
    private void addSample() {
        this.sampleList.add(ConnectionInfo.create(NetworkApi.isWifi()));
    }

    /**
     * Writes the phase block into the current section and may report the signal level as message
     * 24.
     */
    private void appendPhase(ReportBuilder.ReportPhase phase) {
        JsonObject object = this.buildInfo(phase);
        this.reportBuilder.append(object.toString());
        this.notifyPhase(phase);
    }

    /**
     * Drops every pending handler message first, so leftovers from an earlier run cannot drive
     * this one. initTest posts message 0 only after this call, so that message survives.
     */
    private void reset() {
        this.handler.removeCallbacksAndMessages(null);
        this.websiteTimesCount = 0;
        this.errorCode = 0;
        this.downloadResult = 0;
        this.uploadResult = 0;
        this.pingAvg = 0;
        this.pingMin = 0;
        this.pingMax = 0;
        this.delayAvg = 0;
        this.delayMin = 0;
        this.delayMax = 0;
        this.websiteLoadTime = 0;
        // Takes the network at run start; finishDownload overwrites it later.
        this.useMobile = NetworkApi.isMobile(false) ? 1 : 0;
        this.downloadB50 = -1;
        this.downloadAvg = -1;
        this.uploadB50 = -1;
        this.uploadAvg = -1;
        this.websiteTimesCount = 0;
        this.errorCode = 0;
        this.feedback = new JSONObject();
        Arrays.fill(this.websiteTimes, null);
        this.reportText.setLength(0);
        this.addSample();
    }

    /**
     * Writes the SpeedTestConfig block, the first entry of reportText after reset. It runs after
     * updateCounters, so the counters include this run.
     */
    private void appendConfig() {
        JsonObject root = new JsonObject();
        JsonObject config = new JsonObject();
        config.putInt("v", 2);
        config.putInt("stType", this.settings.getTestType().getCode());
        JsonObject stCounter = new JsonObject();
        stCounter.putInt("mobile", this.prefs.getDailySpeedTestCounterMobile());
        stCounter.putInt("wifi", this.prefs.getDailySpeedTestCounterWifi());
        config.putObject("stCounter", stCounter);
        config.putString("uid", this.measurementId);
        config.putElement("targets", this.targets);
        JsonObject cfg = new JsonObject();
        cfg.putInt("v", this.settings.getCfgVer());
        cfg.putBoolean("dl", this.settings.isDlFlag());
        cfg.putBoolean("ul", this.settings.isUlFlag());
        cfg.putBoolean("pingIcmp", this.settings.isPingFlag());
        cfg.putBoolean("pingHttp", this.settings.isHttpPingFlag());
        cfg.putBoolean("website", this.settings.isWebFlag());
        cfg.putBoolean("video", this.settings.isVideoFlag());
        cfg.putBoolean("queryFeedback", this.settings.isFeedback());
        config.putObject("cfg", cfg);
        JsonObject limits = new JsonObject();
        limits.putLong("dlMaxkBytes", this.testLimits.getDownloadMaxBytes() / 1024L);
        limits.putLong("ulMaxkBytes", this.testLimits.getUploadMaxBytes() / 1024L);
        config.putObject("limits", limits);
        root.putObject("SpeedTestConfig", config);
        this.reportText.append(root.toString());
    }

    /**
     * Starts the preparation task on its own thread. Its results come back as handler messages.
     */
    private void startTest() {
        this.activeTask = new PreparationTask(this.handler);
        this.workerThread = new Thread(this.activeTask);
        this.workerThread.start();
    }

    /**
     * Creates or reuses the record, tags it with the start time and throughput method, and creates
     * the measurement id. Location tracking changes only for automatic tests: GPS is started when
     * policy allows and the provider is dropped when it does not.
     */
    private void initTest() {
        this.testStartTime = Clock.now();
        this.resultRecord = this.getOrCreateResult();
        this.resultRecord.setStartTime(this.testStartTime);
        this.resultRecord.setThroughputMethod(ThroughputCalculationMethod.fromInteger(this.settings.getTputMethod()));
        this.measurementId = SessionIdGenerator.generateId(this.testStartTime);
        this.updateCounters();
        LocationPolicy policy = Monitor.getLocationPolicy();
        if (this.settings.getTestType() == TestTrigger.AUTOMATIC) {
            if (policy.isGpsAllowed()) {
                if (this.locationProvider == null) {
                    this.locationProvider = new LocationProvider();
                }
                this.locationProvider.start(LocationManager.GPS_PROVIDER);
            } else {
                if (this.locationProvider != null) {
                    this.locationProvider.stop();
                }
                this.locationProvider = null;
            }
            AndroidEnv.getRadioInfo().refresh();
        }

        if (policy.hasUpdateInterval()) {
            Monitor.getInstance().setLocationUpdateInterval(policy.getUpdateInterval());
        }

        // Runs before appendConfig, because reset clears reportText, and before message 0, because
        // reset removes pending messages.
        this.reset();
        this.appendConfig();
        this.handler.sendEmptyMessage(0);
    }

    /**
     * Clears the result fields and opens the "SpeedTestDL{" section that finishDownload closes.
     * INIT and PRE blocks go in before the task starts.
     */
    private void startDownload() {
        this.failed = false;
        this.downloadResult = 0;
        this.uploadResult = 0;
        this.pingAvg = 0;
        this.pingMin = 0;
        this.pingMax = 0;
        this.delayAvg = 0;
        this.delayMin = 0;
        this.delayMax = 0;
        this.websiteLoadTime = 0;
        // A placeholder until finishDownload records the network the download actually used.
        this.useMobile = 0;
        this.downloadB50 = -1;
        this.downloadAvg = -1;
        this.uploadB50 = -1;
        this.uploadAvg = -1;
        this.websiteTimesCount = 0;
        this.errorCode = 0;
        this.feedback = new JSONObject();
        Arrays.fill(this.websiteTimes, null);
        this.reportBuilder.setLength(0);
        this.reportBuilder.append("SpeedTestDL{v{").append(4).append("}");
        this.reportBuilder.append("tputcalc{").append(this.settings.getTputMethod()).append("}");
        this.startTime = Clock.now();
        // The task is created once and reused in later runs, with the stream count, method and
        // timeout read the first time.
        if (this.downloadTask == null) {
            this.downloadTask = new ThroughputTask(this.handler, this.settings.getDlStreams(), ThroughputCalculationMethod.fromInteger(this.settings.getTputMethod()), true, this.settings.getDlTimeoutMs());
        }

        this.appendPhase(ReportBuilder.ReportPhase.INIT);
        this.appendPhase(ReportBuilder.ReportPhase.PRE);
        this.downloadTask.startDownload(this.targets.getDownloadTarget(), this.testLimits.getDownloadMaxBytes());
    }

    /**
     * Targets are refreshed first so the skip check sees the current server. A skip posts 1002
     * with the reason code and ends through finishAll without initTest.
     */
    private void startTestOrSkip() {
        this.targets.refresh();
        SpeedTestListener.SkipReason reason = SpeedTestSkipChecker.checkSkipReason(this.targets.getServerTarget(), this.settings);
        if (reason != SpeedTestListener.SkipReason.NONE) {
            this.handler.obtainMessage(1002, reason.toInteger()).sendToTarget();
            this.finishAll();
        } else {
            this.initTest();
        }
    }

    /**
     * Opens the "SpeedTestUL{" section, closed by finishUpload. Like the download task, the upload
     * task is built once and reused.
     */
    private void startUpload() {
        this.uploadResult = 0;
        this.websiteTimesCount = 0;
        Arrays.fill(this.websiteTimes, null);
        this.reportBuilder.setLength(0);
        this.reportBuilder.append("SpeedTestUL{v{4}");
        this.reportBuilder.append("tputcalc{").append(this.settings.getTputMethod()).append("}");
        this.startTime = Clock.now();
        if (this.uploadTask == null) {
            this.uploadTask = new ThroughputTask(this.handler, this.settings.getUlStreams(), ThroughputCalculationMethod.fromInteger(this.settings.getTputMethod()), false, this.settings.getUlTimeoutMs());
        }

        this.appendPhase(ReportBuilder.ReportPhase.INIT);
        this.appendPhase(ReportBuilder.ReportPhase.PRE);
        this.uploadTask.startUpload(this.targets.getUploadTarget(), this.testLimits.getUploadMaxBytes());
    }

    /**
     * Clears the ICMP values and opens the "PingICMP{" section. The section records the target,
     * the full ping command line and the start time.
     */
    private void startIcmpPing() {
        this.reportBuilder.setLength(0);
        pingAvg = 0;
        pingMin = 0;
        pingMax = 0;
        icmpPingTrimmedAvg = 0;
        this.websiteTimesCount = 0;
        Arrays.fill(this.websiteTimes, null);
        String targetUrl = this.targets.getIcmpPingTarget().getUrl();
        // ICMP_URL mode; its result returns in case 304, where a target matching this URL marks it
        // as the main ping.
        this.activeTask = new IcmpPingTask(this.handler, targetUrl, IcmpPingTask.Mode.ICMP_URL, this.settings);
        this.workerThread = new Thread(this.activeTask);
        this.startTime = Clock.now();
        this.reportBuilder.setLength(0);
        this.reportBuilder.append("PingICMP{v{3}");
        this.reportBuilder.append("url{");
        this.reportBuilder.append(targetUrl);
        this.reportBuilder.append("}");
        this.reportBuilder.append("cmd{");
        this.reportBuilder.append("ping");
        this.reportBuilder.append(" ");
        this.reportBuilder.append(this.settings.getPingIcmpParams());
        this.reportBuilder.append(" ");
        this.reportBuilder.append(targetUrl);
        this.reportBuilder.append("}");
        this.reportBuilder.append("dt{");
        this.reportBuilder.append(TimeUtil.formatDateTime(this.startTime));
        this.reportBuilder.append("}");
        this.appendPhase(ReportBuilder.ReportPhase.PRE);
        // The thread starts only after the header and the PRE block are written, so the results
        // always land behind them.
        this.workerThread.start();
    }

    /**
     * The TCP test runs only on Wi-Fi, against the server target. Otherwise 320 is posted with no
     * payload, so the listener still gets a step-end event.
     */
    private void startTcpTest() {
        this.resultRecord = this.getOrCreateResult();
        this.resultRecord.setStartTime(this.testStartTime);
        if (NetworkApi.isWifi()) {
            this.activeTask = new TcpTestTask(this.handler, this.targets.getServerTarget().getUrl());
            this.workerThread = new Thread(this.activeTask);
            this.workerThread.start();
        } else {
            this.handler.obtainMessage(320, null).sendToTarget();
        }

    }

    /**
     * Pings the default gateway in ICMP_GATEWAY mode under a "PingGW{" section. Its result also
     * arrives as 304, and because its target differs from the ICMP target it takes the
     * router-probe branch.
     */
    private void startGatewayPing() {
        String gateway = NetworkApi.getGateway();
        this.activeTask = new IcmpPingTask(this.handler, gateway, IcmpPingTask.Mode.ICMP_GATEWAY, this.settings);
        this.workerThread = new Thread(this.activeTask);
        this.startTime = Clock.now();
        this.reportBuilder.setLength(0);
        this.reportBuilder.append("PingGW{v{3}");
        this.reportBuilder.append("url{");
        this.reportBuilder.append(gateway);
        this.reportBuilder.append("}");
        this.reportBuilder.append("cmd{");
        this.reportBuilder.append("ping");
        this.reportBuilder.append(" ");
        this.reportBuilder.append(this.settings.getPingIcmpParams());
        this.reportBuilder.append(" ");
        this.reportBuilder.append(gateway);
        this.reportBuilder.append("}");
        this.reportBuilder.append("dt{");
        this.reportBuilder.append(TimeUtil.formatDateTime(this.startTime));
        this.reportBuilder.append("}");
        this.appendPhase(ReportBuilder.ReportPhase.PRE);
        this.workerThread.start();
    }

    /**
     * Returns true when a router probe thread was started. Case 304 then returns without ending
     * the ping step.
     */
    private boolean tryFritzbox() {
        this.currentNetwork = AndroidEnv.getWifiState().getCurrentNetwork();
        if (this.currentNetwork != null) {
            String bssid = this.currentNetwork.getBSSID();
            this.routerType = RouterMacRegistry.getInstance().lookupType(bssid);
            // Probes when the BSSID is unknown and IAD probing is enabled, or when it is already
            // known as this router type. NOT_SUPPORTED or another known type gives false.
            if (this.routerType == RouterMacRegistry.RouterType.UNKNOWN && this.settings.isIadTae() || this.routerType == RouterMacRegistry.RouterType.FRITZBOX) {
                String gateway = NetworkApi.getGateway();
                this.activeTask = new FritzboxTask(this.handler, gateway);
                this.workerThread = new Thread(this.activeTask);
                this.workerThread.start();
                return true;
            }
        }

        return false;
    }

    /**
     * The same check as tryFritzbox for the Easybox task. In case 99 it runs after handleUpnp, so
     * the lookup sees any type registered there: a BSSID just registered as FRITZBOX gives false.
     */
    private boolean tryEasybox() {
        this.currentNetwork = AndroidEnv.getWifiState().getCurrentNetwork();
        if (this.currentNetwork != null) {
            String bssid = this.currentNetwork.getBSSID();
            this.routerType = RouterMacRegistry.getInstance().lookupType(bssid);
            if (this.routerType == RouterMacRegistry.RouterType.UNKNOWN && this.settings.isIadTae() || this.routerType == RouterMacRegistry.RouterType.EASYBOX) {
                String gateway = NetworkApi.getGateway();
                this.activeTask = new EasyboxTask(this.handler, gateway);
                this.workerThread = new Thread(this.activeTask);
                this.workerThread.start();
                return true;
            }
        }

        return false;
    }

    /**
     * Clears the HTTP values and both ping error codes, then opens the "PingHTTP{" section that
     * summarizePings closes.
     */
    private void startHttpPing() {
        this.delayAvg = 0;
        this.delayMin = 0;
        this.delayMax = 0;
        this.httpPingTrimmedAvg = 0;
        this.httpPingErrorCode = 0;
        this.icmpPingErrorCode = 0;
        this.websiteTimesCount = 0;
        Arrays.fill(this.websiteTimes, null);
        String targetUrl = this.targets.getHttpPingTarget().getUrl();
        // The task gets the shared result list and the configured request count and timeout. Its
        // end is signalled by message 312.
        this.activeTask = new HttpPingTask(this.handler, this.pingResults, targetUrl, this.settings.getHttpPingCount(), this.settings.getHttpPingTimeoutMs());
        this.workerThread = new Thread(this.activeTask);
        this.startTime = Clock.now();
        this.reportBuilder.setLength(0);
        this.reportBuilder.append("PingHTTP{v{3}");
        this.reportBuilder.append("url{");
        this.reportBuilder.append(targetUrl);
        this.reportBuilder.append("}");
        this.reportBuilder.append("dt{");
        this.reportBuilder.append(TimeUtil.formatDateTime(this.startTime));
        this.reportBuilder.append("}");
        this.appendPhase(ReportBuilder.ReportPhase.PRE);
        this.workerThread.start();
    }

    /**
     * Opens the "WebDownload{" section only when a record exists; otherwise the builder stays
     * empty and no baselines are taken.
     */
    private void startWebsiteTest() {
        this.websiteTimesCount = 0;
        this.websiteFinishCount = 0;
        Arrays.fill(this.websiteTimes, null);
        this.startTime = Clock.now();
        this.reportBuilder.setLength(0);
        if (this.resultRecord != null) {
            this.reportBuilder.append("WebDownload{v{1}");
            this.reportBuilder.append("dt{");
            this.reportBuilder.append(TimeUtil.formatDateTime(this.startTime));
            this.reportBuilder.append("}");
            this.appendPhase(ReportBuilder.ReportPhase.PRE);
            this.reportBuilder.append("skipped{");
            // isAboveThreshold decides the skip, and the section records it as skipped{true} or
            // skipped{false}.
            boolean skipped = !this.isAboveThreshold();
            this.reportBuilder.append(skipped);
            this.reportBuilder.append("}");
            // A skipped load closes the section at once, with no POST block.
            if (skipped) {
                this.reportBuilder.append("}");
                this.reportText.append(this.reportBuilder.toString());
                return;
            }

            // baseline counters, turned into deltas when the download finishes
            long now = Clock.now();
            this.uidRxBytes = TrafficStatsUtil.getRxBytes(this.appUid, now);
            this.uidTxBytes = TrafficStatsUtil.getTxBytes(this.appUid, now);
            this.mobileRxBytes = TrafficStats.getMobileRxBytes();
            this.mobileTxBytes = TrafficStats.getMobileTxBytes();
            this.totalRxBytes = TrafficStats.getTotalRxBytes();
            this.totalTxBytes = TrafficStats.getTotalTxBytes();
            // The target URL is stored so getWebsiteUrl and the report entries use the URL
            // actually loaded.
            this.websiteUrl = this.targets.getWebsiteTarget().getUrl();
            this.resultRecord.setWebsiteUrl(this.websiteUrl);
        }
    }

    private void finishAll() {
        Monitor.getInstance().refreshLocation();
        if (this.locationProvider != null) {
            this.locationProvider.stop();
        }

        if (this.resultRecord != null) {
            // Coordinates are stored only for a location whose accuracy is 300 or better.
            Location location = this.getFreshLocation();
            if (location != null) {
                this.resultRecord.setLatitude(location.getLatitude());
                this.resultRecord.setLongitude(location.getLongitude());
            }

            MonitoringUtils.flushPending();
            // A run with keepAlive cleared still sends its report below but does not store the
            // record.
            if (this.settings.isStoreToDb() && this.keepAlive) {
                this.resultRecord.setSamples(SampleUtils.serialize(this.sampleList));
                this.resultRecord.setDownloadEnabled(this.settings.isDlFlag());
                this.resultRecord.setUploadEnabled(this.settings.isUlFlag());
                this.resultRecord.setHttpPingEnabled(this.settings.isHttpPingFlag());
                this.resultRecord.setIcmpPingEnabled(this.settings.isPingFlag());
                this.resultRecord.setWebsiteEnabled(this.settings.isWebFlag());
                this.resultRecord.setVideoEnabled(this.settings.isVideoFlag());
                ResultSubmitter.send(this.resultRecord);
            }

            TaskRequest task = new TaskRequest();
            task.init();
            if (this.settings.getTestType() == TestTrigger.AUTOMATIC) {
                task.setType(TaskRequest.RequestType.AUTOSPEEDTEST);
            }

            // A stopped run is not flagged; otherwise any leftover general, ICMP or HTTP ping
            // error code flags the task.
            if (!this.failed &&
                    (this.errorCode != 0 ||
                            this.icmpPingErrorCode != 0 ||
                            this.httpPingErrorCode != 0)) {
                task.setHasError(true);
            }

            task.setPayload(this.buildReport());
            TaskExecutor.submit(task);
        }

        // Clears the report buffers and the error state whether or not anything was submitted.
        this.reportBuilder.setLength(0);
        this.reportText.setLength(0);
        this.failed = false;
        this.errorCode = 0;
        this.websiteTimesCount = 0;
        Arrays.fill(this.websiteTimes, null);
        // Drops other queued cancel messages, so a second cancel does not run finishAll again.
        this.handler.removeMessages(1);
    }

    /**
     * Builds the payload: the session log, then the system info JSON when there is any, then
     * reportText.
     */
    private String buildReport() {
        // Automatic-test configs also hand reportText to the session report.
        if (this.settings instanceof AutoSpeedTestConfig) {
            TmDataLogger logger = Monitor.getSession();
            if (logger != null) {
                logger.getReport().addSpeedTestData(this.reportText);
            }
        }

        StringBuilder contents = new StringBuilder(50000);
        TmDataLogger logger = Monitor.getSession();
        if (logger != null) {
            logger.appendTo(contents);
        }

        if (this.sysInfoSource.hasData()) {
            JsonObject sysInfo = new JsonObject();
            this.sysInfoSource.writeTo(sysInfo);
            contents.append(sysInfo.toString());
        }

        contents.append(this.reportText);
        return contents.toString();
    }

    /**
     * Without a location the request uses 0,0. Without a record no request is made and an empty
     * object is posted as 601, so handleFeedback still posts 602.
     */
    private void requestFeedback() {
        Location location = this.getLocation();
        if (this.resultRecord != null) {
            double lat;
            double lon;
            if (location != null) {
                lat = location.getLatitude();
                lon = location.getLongitude();
            } else {
                lat = 0.0;
                lon = 0.0;
            }

            new FeedbackFetcher().fetch(this, lat, lon, 2000);
        } else {
            this.handler.obtainMessage(601, new JSONObject()).sendToTarget();
        }
    }

    /**
     * Decides whether the website step may run. A forced setting always allows it, and no record
     * forbids it.
     */
    private boolean isAboveThreshold() {
        if (this.settings.isForcedWeb()) {
            return true;
        } else if (this.resultRecord == null) {
            return false;
        } else {
            // All four values must reach their minimums. Example: download 250 with upload 90
            // fails the upload check, so the load is skipped.
            return !(this.resultRecord.getDownloadResult() < 200 ||
                    this.resultRecord.getUploadResult() < 100 ||
                    this.resultRecord.getDownloadVolume() < 153600 ||
                    this.resultRecord.getUploadVolume() < 76800);
        }
    }

    public long getTestStartTime() {
        return this.testStartTime;
    }

    /**
     * Creates the record lazily with the current time and the test type; later calls return the
     * same instance.
     */
    public ResultRecord getOrCreateResult() {
        if (this.resultRecord == null) {
            this.resultRecord = new ResultRecord(Clock.now(), this.settings.getTestType());
        }

        return this.resultRecord;
    }

    public int getEstimatedDurationSec() {
        return this.settings.getEstimatedDuration();
    }

    /**
     * Gives "" when the type has no target.
     */
    public String getTaskUrl(SpeedTest.TaskType type) {
        TargetEntry entry = this.getTarget(type);
        return entry != null ? entry.getUrl() : "";
    }

    /**
     * Each case starts its step when its flag (and for most, shouldRun) allows, otherwise it runs
     * the next step directly. The fall-through order is 1, 2, 3, 4, 6, 5, 8, 10.
     */
    public void runStep(int step) {
        switch (step) {
            // Registers for speedometer events; step 11 unregisters. When the settings are not
            // marked started, 1000 is posted instead.
            case 0:
                this.eventRegistry.register(this);
                if (this.settings.isStarted()) {
                    this.startTest();
                } else {
                    this.handler.sendEmptyMessage(1000);
                }

                Monitor.getInstance().flushTracker();
                break;
            // The TCP check is gated by the ICMP ping flag.
            case 1:
                if (this.settings.isPingFlag()) {
                    this.startTcpTest();
                } else {
                    this.runStep(2);
                }
                break;
            // Download runs without a shouldRun check. Upload, the pings, website and video are
            // gated by their eval thresholds.
            case 2:
                if (this.settings.isDlFlag()) {
                    this.addSample();
                    this.startDownload();
                } else {
                    this.runStep(3);
                }
                break;
            case 3:
                if (this.settings.isUlFlag() && this.shouldRun(this.settings.getAutoUlEval())) {
                    this.addSample();
                    this.startUpload();
                } else {
                    this.runStep(4);
                }
                break;
            case 4:
                if (this.settings.isPingFlag() && this.shouldRun(this.settings.getAutoPingEval())) {
                    this.addSample();
                    this.startIcmpPing();
                } else {
                    this.runStep(6);
                }
                break;
            case 5:
                if (this.settings.isWebFlag() && this.shouldRun(this.settings.getAutoWebEval())) {
                    this.addSample();
                    this.startWebsiteTest();
                } else {
                    this.runStep(8);
                }
                break;
            case 6:
                if (this.settings.isHttpPingFlag() && this.shouldRun(this.settings.getAutoPingEval())) {
                    this.addSample();
                    this.startHttpPing();
                } else {
                    this.runStep(5);
                }
                break;
            case 8:
                if (this.settings.isVideoFlag() && this.shouldRun(this.settings.getAutoVideoEval())) {
                    this.addSample();
                    this.startVideoTest();
                } else {
                    this.runStep(10);
                }
                break;
            // Starts a run only when skipping is off; with skipping on, the start goes through
            // message 1000.
            case 9:
                if (!this.settings.isSkip()) {
                    this.startTestOrSkip();
                }
                break;
            // Without feedback the run ends with reason NONE.
            case 10:
                if (this.settings.isFeedback()) {
                    this.requestFeedback();
                } else if (this.handler != null) {
                    this.finishTest(false);
                }
                break;
            // Posts 2 for the listener before dropping the event registration.
            case 11:
                this.handler.sendEmptyMessage(2);
                this.eventRegistry.unregister(this);
                break;
            default:
                break;
        }

    }

    /**
     * Only PRE and POST blocks with a known data signal send message 24, which case 24 passes on
     * as INSTANT_MEASURE.
     */
    void notifyPhase(ReportBuilder.ReportPhase phase) {
        if ((phase == ReportBuilder.ReportPhase.PRE || phase == ReportBuilder.ReportPhase.POST) &&
                this.dataSignal != null &&
                this.handler != null) {
            Message msg = new Message();
            msg.what = 24;
            msg.arg1 = this.dataSignal.getLevel();
            this.handler.sendMessage(msg);
        }
    }

    /**
     * A swap locks the previous listener's monitor, so it waits for an event still being delivered
     * to it. The first assignment takes no lock.
     */
    public void setListener(RunnerListener listener) {
        RunnerListener current = this.listener;
        if (current == null) {
            this.listener = listener;
        } else {
            synchronized (current) {
                this.listener = listener;
            }
        }
    }

    /**
     * Sets the reason and posts message 1, which ends the run through finishAll.
     */
    public void cancel(SpeedTestListener.CancelReason reason) {
        this.sendCancel(reason);
    }

    public String getMeasurementId() {
        return this.measurementId;
    }

    public String getTaskName(SpeedTest.TaskType type) {
        TargetEntry entry = this.getTarget(type);
        return entry != null ? entry.getName() : "";
    }

    /**
     * A failed fetch posts an empty object, so handleFeedback reads nothing and still posts 602.
     */
    @Override
    public void onFailure() {
        this.handler.obtainMessage(601, new JSONObject()).sendToTarget();
    }

    /**
     * Reposts the result so handleFeedback runs on the handler's thread.
     */
    @Override
    public void onResult(JSONObject result) {
        this.handler.obtainMessage(601, result).sendToTarget();
    }

    /**
     * Takes the same lock as setListener, so clearing waits for an in-flight event.
     */
    public void clearListener() {
        RunnerListener current = this.listener;
        if (current != null) {
            synchronized (current) {
                this.listener = null;
            }
        }
    }

    /**
     * Drops every pending message, including the 303 repeats and any queued cancel.
     */
    public void removeMessages() {
        if (this.handler != null) {
            this.handler.removeCallbacksAndMessages(null);
        }

    }

    /**
     * Returns the start of the current step, or the video finish time after onVideoFinished.
     */
    public long getLastTimestamp() {
        return this.startTime;
    }

    /**
     * Handles one task message and then passes it to the listener. 98 and 99 are rewritten to 304
     * before that. Exceptions are logged and the listener still receives the event.
     */
    @Override
    public boolean handleMessage(Message msg) {
        int what = msg.what;
        Bundle bundle = new Bundle();
        // 100 is the default progress; events without progress set 0, and 402 reports 50.
        int arg1 = 100;
        try {
            int[] timingArray;
            PingResult result;
            boolean hasError;
            switch (what) {
                // Ends the run: finishAll submits the record and report, then step 11 posts 2,
                // which carries any cancel reason.
                case 1:
                    arg1 = 0;
                    this.finishAll();
                    this.runStep(11);
                    break;
                // Gives the listener the cancel reason unless it is NONE.
                case 2:
                    arg1 = 0;
                    if (this.cancelReason != SpeedTestListener.CancelReason.NONE) {
                        bundle.putInt("CANCEL_REASON", this.cancelReason.toInteger());
                    }
                    break;
                case 24:
                    arg1 = 0;
                    bundle.putLong("INSTANT_MEASURE", msg.arg1);
                    break;
                case 98:
                    // reported to the listener as the end of the ping step
                    what = 304;
                    // The IAD response ends the router probing. An ICMP error stops the run only
                    // with exitOnError or when already failed; otherwise 300 is posted.
                    this.handleIad((String) msg.obj);
                    hasError = this.icmpPingErrorCode > 0;
                    if (hasError && this.settings.isExitOnError() || this.failed) {
                        this.finishTest(hasError);
                    } else {
                        this.handler.sendEmptyMessage(300);
                    }
                    break;
                case 99:
                    what = 304;
                    // After the UPnP response an Easybox probe may still start. In that case the
                    // listener gets no event now and the step stays open.
                    this.handleUpnp((String) msg.obj);
                    if (this.tryEasybox()) {
                        return false;
                    }

                    hasError = this.icmpPingErrorCode > 0;
                    if (hasError && this.settings.isExitOnError() || this.failed) {
                        this.finishTest(hasError);
                    } else {
                        this.handler.sendEmptyMessage(300);
                    }
                    break;
                // The payload is an int array: progress, instant value, average value.
                case 101:
                case 201:
                    arg1 = 0;
                    timingArray = (int[]) msg.obj;
                    arg1 = timingArray[0];
                    bundle.putLong("INSTANT_MEASURE", timingArray[1]);
                    bundle.putLong("AVERAGE_MEASURE", timingArray[2]);
                    break;
                // The download finished; the payload's Integer becomes the instant value.
                case 102:
                case 103:
                    bundle.putLong("AVERAGE_MEASURE", this.finishDownload());
                    bundle.putLong("INSTANT_MEASURE", (Integer) msg.obj);
                    break;
                // Same for upload through finishUpload.
                case 202:
                case 203:
                    bundle.putLong("AVERAGE_MEASURE", this.finishUpload());
                    bundle.putLong("INSTANT_MEASURE", (Integer) msg.obj);
                    break;
                case 301:
                    arg1 = 0;
                    this.startIcmpPing();
                    break;
                case 302:
                    arg1 = 0;
                    // 303 repeats every 500 ms until 304 removes it, so the listener gets regular
                    // events while a ping is running.
                    this.handler.sendEmptyMessageDelayed(303, 500L);
                    break;
                case 303:
                    arg1 = 0;
                    this.handler.sendEmptyMessageDelayed(303, 500L);
                    break;
                case 304:
                    // a failure before the result is read reports no progress
                    arg1 = 0;
                    this.handler.removeMessages(303);
                    arg1 = 100;
                    result = (PingResult) msg.obj;
                    // A result from the configured ICMP target is the main ping; any other target
                    // is the gateway ping from startGatewayPing.
                    if (this.targets.getIcmpPingTarget().getUrl().equals(result.getTarget())) {
                        this.handlePingResult(result);
                        if (NetworkApi.isWifi()) {
                            this.startGatewayPing();
                            return false;
                        }
                    } else {
                        // The gateway section is closed, then the router probes are tried in turn;
                        // a started probe returns without a listener event.
                        this.appendResponse(result);
                        if (this.tryFritzbox() || this.tryEasybox()) {
                            return false;
                        }
                    }

                    // icmpPingErrorCode still holds the main ping's code, since the gateway branch
                    // does not change it.
                    hasError = this.icmpPingErrorCode > 0;
                    if (hasError && this.settings.isExitOnError() || this.failed) {
                        this.finishTest(hasError);
                    } else {
                        this.handler.sendEmptyMessage(300);
                    }
                    break;
                case 311:
                    arg1 = 0;
                    timingArray = (int[]) msg.obj;
                    arg1 = timingArray[0];
                    bundle.putLong("INSTANT_MEASURE", timingArray[1]);
                    bundle.putLong("AVERAGE_MEASURE", timingArray[2]);
                    break;
                case 312:
                    // Finishes the HTTP ping step; its return value is the average delay.
                    try {
                        bundle.putLong("INSTANT_MEASURE", this.summarizePings(this.pingResults));
                    } catch (Exception e) {
                        // failures here are ignored without logging
                    }
                    break;
                // Records a website start time. Up to 10 starts are stored without a listener
                // event. An 11th is dropped and still reaches the listener with progress 50.
                case 402:
                    arg1 = 50;
                    ValueHistory buffer;
                    if (this.websiteTimesCount == 0) {
                        buffer = new ValueHistory(10);
                        this.websiteTimes[this.websiteTimesCount] = buffer;
                        this.websiteTimesCount++;
                    } else {
                        buffer = this.websiteTimes[0];
                    }

                    // buffer.getIndex() is the next free slot, so after 10 starts the guard fails.
                    if (buffer.getIndex() >= 0 && buffer.getIndex() < buffer.getInstantValues().length) {
                        buffer.getInstantValues()[buffer.getIndex()] = (Long) msg.obj;
                        buffer.setIndex(buffer.getIndex() + 1);
                        return false;
                    }
                    break;
                case 403:
                    // Only the first 403 after startWebsiteTest is handled, because
                    // finishWebsiteTest increments websiteFinishCount and startWebsiteTest resets
                    // it to 0. Later 403 messages are swallowed without a listener call.
                    if (this.websiteFinishCount == 0) {
                        bundle.putLong("INSTANT_MEASURE", this.finishWebsiteTest((Long) msg.obj));
                    } else {
                        return false;
                    }
                    break;
                // Error codes are recorded under the message code; finishAll later flags the task
                // when one is still set.
                case 501:
                case 502:
                case 503:
                case 505:
                case 506:
                    arg1 = 0;
                    this.errorCode = msg.what;
                    this.errorMessage = (String) msg.obj;
                    break;
                case 507:
                case 509:
                    arg1 = 0;
                    this.errorCode = msg.what;
                    this.errorMessage = (String) msg.obj;
                    // The page failed or timed out, so no 403 closes the website section: it is
                    // closed here, once.
                    if (this.websiteFinishCount == 0) {
                        this.finishWebsiteTest(Clock.now());
                    }
                    break;
                // Starts the feedback request.
                case 600:
                    arg1 = 0;
                    this.requestFeedback();
                    break;
                // Parses the feedback and then posts 602.
                case 601:
                    arg1 = 0;
                    this.handleFeedback((JSONObject) msg.obj);
                    break;
                // Payloads for these codes are Long; the Integer cases follow below.
                case 700:
                case 718:
                case 719:
                case 720:
                case 724:
                    arg1 = 0;
                    bundle.putLong("INSTANT_MEASURE", (Long) msg.obj);
                    break;
                // The stream comes in the message. A throw while loading is logged and turned into
                // 725, so the video still finishes.
                case 706:
                    arg1 = 0;
                    try {
                        VideoSource.VideoStream stream = (VideoSource.VideoStream) msg.obj;
                        this.loadVideo(stream);
                    } catch (Exception e) {
                        Monitor.logException(e);
                        // A video that fails to start still ends through onVideoFinished.
                        this.handler.sendEmptyMessage(725);
                    }
                    break;
                // Video end codes finish the test and fill the record.
                case 709:
                case 722:
                case 723:
                case 725:
                    arg1 = 0;
                    this.onVideoFinished(what);
                    break;
                // Integer payloads from the video test.
                case 716:
                case 717:
                case 721:
                    arg1 = 0;
                    bundle.putLong("INSTANT_MEASURE", (Integer) msg.obj);
                    break;
                // With skipping on, the run starts here instead of through runStep(9).
                case 1000:
                    arg1 = 0;
                    if (this.settings.isSkip()) {
                        this.startTestOrSkip();
                    }
                    break;
                // Passes the skip reason code posted by startTestOrSkip.
                case 1002:
                    arg1 = 0;
                    bundle.putInt("skippedReason", (Integer) msg.obj);
                    break;
                // Updates the targets from the message's Bundle.
                case 2001:
                    arg1 = 0;
                    if (this.targets != null && msg.getData() != null) {
                        this.targets.update(msg.getData());
                    }
                    break;
                default:
                    arg1 = 0;
                    break;
            }
        } catch (Exception e) {
            Monitor.logException(e);
        }

        // The listener is read once, so a swap during delivery does not change who receives this
        // event.
        RunnerListener current = this.listener;
        if (current != null) {
            synchronized (current) {
                // The call runs while holding the listener's monitor, the same one setListener and
                // clearListener lock. A swap on another thread therefore waits for an in-flight
                // event, which still goes to the listener read before it.
                current.onEvent(what, arg1, bundle);
            }
        }

        // false lets the Handler's own handleMessage run as well, and a plain Handler leaves that
        // empty.
        return false;
    }

    @Override
    public void onCellLocationChanged(CellSnapshot cellSnapshot, int reason) {
    }

    /**
     * Keeps only signals that apply to the DATA domain; other domains leave dataSignal unchanged.
     */
    @Override
    public void onSignalStrengthChanged(SignalStrength signal, int reason) {
        if (signal != null && signal.appliesTo(CellDomain.CellDomainType.DATA)) {
            this.dataSignal = signal;
        }

    }

    /**
     * Marks the run as failed before cancelling, so sections closed by the cancelled tasks write
     * 500.
     */
    public void stop() {
        this.failed = true;
        if (this.workerThread != null &&
                this.workerThread.isAlive()) {
            this.workerThread.interrupt();
            if (this.activeTask != null) {
                this.activeTask.cancel();
                this.activeTask = null;
            }

            this.workerThread = null;
        }

        // The throughput and video tasks are cancelled even when no worker thread is alive, since
        // they run outside workerThread.
        if (this.downloadTask != null) {
            this.downloadTask.cancel();
        }

        if (this.uploadTask != null) {
            this.uploadTask.cancel();
        }

        if (this.videoTest != null) {
            this.videoTest.cancel();
        }

    }

    /**
     * The client gets this runner's handler and the web timeout, so its messages arrive in
     * handleMessage.
     */
    public WebViewTimingClient createWebViewClient() {
        return new WebViewTimingClient(this.handler, this.settings.getWebTimeoutMs());
    }

    /**
     * Starts from Monitor's last known location and takes the GPS provider's fix when
     * LocationUtils rates it better.
     */
    public Location getLocation() {
        Location fallback = Monitor.getLastKnownLocation();
        if (this.locationProvider != null) {
            Location providerLocation = this.locationProvider.getLocation();
            if (LocationUtils.isBetterLocation(providerLocation, fallback)) {
                fallback = providerLocation;
            }
        }

        return fallback;
    }

    /**
     * Rejects locations whose accuracy is worse than 300. Example: accuracy 450 gives null.
     */
    public Location getFreshLocation() {
        Location location = this.getLocation();
        return location != null && LocationUtils.accuracyOf(location) <= 300L ? location : null;
    }

    /**
     * Falls back to the target list's website URL before a load has set one.
     */
    public String getWebsiteUrl() {
        return this.websiteUrl != null && this.websiteUrl.length() > 0 ? this.websiteUrl : this.targets.getWebsiteTarget().getUrl();
    }

    public RouterInfo getRouterInfo() {
        return this.routerInfo;
    }

    public void registerListener() {
        Monitor.getInstance().getPhoneObserver().register(this);
    }

    public void unregisterListener() {
        Monitor.getInstance().getPhoneObserver().unregister(this);
    }

    /**
     * Sends reason NONE, which also posts message 1 and so ends the run through finishAll.
     */
    public void resetCancel() {
        this.sendCancel(SpeedTestListener.CancelReason.NONE);
    }

    public int getUploadResult() {
        return this.uploadResult;
    }

    public int getDownloadResult() {
        return this.downloadResult;
    }

    /**
     * Returns the HTTP ping minimum; getPingMin returns the ICMP minimum.
     */
    public int getMinDelay() {
        return this.delayMin;
    }

    public int getDelayAvg() {
        return this.delayAvg;
    }

    public int getIcmpPingTrimmedAvg() {
        return this.icmpPingTrimmedAvg;
    }

    public int getHttpPingTrimmedAvg() {
        return this.httpPingTrimmedAvg;
    }

    /**
     * The ICMP values are set only by a successful ping with a record.
     */
    public int getPingMin() {
        return this.pingMin;
    }

    public int getPingAvg() {
        return this.pingAvg;
    }

    public int getWebsiteLoadTime() {
        return this.websiteLoadTime;
    }
}
