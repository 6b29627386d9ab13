/*
 * Holds the speed-test settings as key/value entries in the BaseConfig store. Each setting has a
 * getter that supplies a default when its key is missing and a setter that writes the same key.
 * fromJson applies a JSON object as a partial update: it touches only the keys present and turns
 * numeric 1/0 into booleans. toJson writes every setting back out with the same keys and
 * encodings, so the two round-trip. Network-generation and radio-type exclusions are stored as
 * integer codes and converted to enum values on read, and getEstimatedDuration combines the
 * enabled test flags with their time budgets.
 */
package app.speedtest;

import android.annotation.SuppressLint;

import com.tm.monitoring.Monitor;

import app.network.MobileNetworkType;
import app.video.VideoQuality;
import app.net.BaseConfig;
import app.net.JsonUtils;
import app.speedtest.trigger.TestTrigger;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Every accessor reads or writes through BaseConfig's typed get/put under a literal key. The same
 * literal must appear in the getter, the setter, fromJson and toJson, since nothing else ties them
 * together; a mismatch would silently drop the value on a round trip.
 */
public class SpeedTestConfig extends BaseConfig {

    /**
     * Default web-test page list. getWebpages returns it when core.st.webpages is unset, and
     * fromJson stores it when that key is present but reading it throws.
     */
    private static final String[] testPages = {"testpage_km", "testpage", "testpage_k"};
    /**
     * Resolved once at class load from VideoQuality.HD. It is both getVideoRes's default and
     * fromJson's fallback, so the two stay aligned.
     */
    private static final int defaultVideoRes = VideoQuality.HD.getValue();
    /**
     * Fallback for getUrls, and the value fromJson stores when parsing core.st.urls throws.
     */
    private static final String[] defaultUrls = {"0;;;"};
    /**
     * Nothing in this class adds to these two lists. They serve only as the empty fallback,
     * meaning no generation or radio type is excluded until one is configured.
     */
    private static final List<Integer> excludedClassIds = new ArrayList<>();
    private static final List<Integer> excludedSubtypeIds = new ArrayList<>();

    /**
     * Defaults to true, so a fresh config counts as started until fromJson or a caller stores
     * false.
     */
    public boolean isStarted() {
        return getBoolean("tm.core.st.start", true);
    }

    public void setStarted(boolean started) {
        put("tm.core.st.start", started);
    }

    /**
     * The label is stored as a plain string and mapped through TestTrigger.fromLabel on each read.
     * setTypeName accepts any text, and what toJson later emits is the label of the resolved
     * trigger.
     */
    public TestTrigger getTestType() {
        return TestTrigger.fromLabel(getString("tm.core.st.typename", "manual"));
    }

    public void setTypeName(String typeName) {
        put("tm.core.st.typename", typeName);
    }

    /**
     * Defaults to true, unlike the test-selection flags below.
     */
    public boolean isStoreToDb() {
        return getBoolean("tm.core.st.flag.storetodb", true);
    }

    public void setStoreToDb(boolean storeToDb) {
        put("tm.core.st.flag.storetodb", storeToDb);
    }

    public boolean isForcedWeb() {
        return getBoolean("tm.core.st.flag.forcedweb", false);
    }

    public void setForcedWeb(boolean forcedWeb) {
        put("tm.core.st.flag.forcedweb", forcedWeb);
    }

    /**
     * Test-selection flags like this one default to false; getEstimatedDuration adds a time budget
     * only for those set to true.
     */
    public boolean isDlFlag() {
        return getBoolean("tm.core.st.flag.dl", false);
    }

    public void setDlFlag(boolean flagDl) {
        put("tm.core.st.flag.dl", flagDl);
    }

    public boolean isUlFlag() {
        return getBoolean("tm.core.st.flag.ul", false);
    }

    public void setUlFlag(boolean flagUl) {
        put("tm.core.st.flag.ul", flagUl);
    }

    public boolean isHttpPingFlag() {
        return getBoolean("tm.core.st.flag.httping", false);
    }

    public void setHttpPingFlag(boolean httpPing) {
        put("tm.core.st.flag.httping", httpPing);
    }

    public boolean isPingFlag() {
        return getBoolean("tm.core.st.flag.ping", false);
    }

    public void setPingFlag(boolean ping) {
        put("tm.core.st.flag.ping", ping);
    }

    public boolean isWebFlag() {
        return getBoolean("tm.core.st.flag.web", false);
    }

    public void setWebFlag(boolean web) {
        put("tm.core.st.flag.web", web);
    }

    public boolean isVideoFlag() {
        return getBoolean("tm.core.st.flag.video", false);
    }

    public void setVideoFlag(boolean video) {
        put("tm.core.st.flag.video", video);
    }

    /**
     * The key is spelled pinggetway here and in fromJson and toJson, and all of them must keep
     * that same spelling.
     */
    public boolean isPingGateway() {
        return getBoolean("tm.core.st.flag.pinggetway", false);
    }

    public void setPingGateway(boolean pingGw) {
        put("tm.core.st.flag.pinggetway", pingGw);
    }

    public boolean isExitOnError() {
        return getBoolean("tm.core.st.flag.exitonerror", false);
    }

    public void setExitOnError(boolean exitOnErr) {
        put("tm.core.st.flag.exitonerror", exitOnErr);
    }

    public boolean isFeedback() {
        return getBoolean("tm.core.st.flag.feedback", false);
    }

    public void setFeedback(boolean feedback) {
        put("tm.core.st.flag.feedback", feedback);
    }

    public boolean isGuiOpt() {
        return getBoolean("tm.core.st.flag.guiopt", false);
    }

    public void setGuiOpt(boolean guiOpt) {
        put("tm.core.st.flag.guiopt", guiOpt);
    }

    /**
     * Defaults to true; fromJson likewise falls back to 1 for this key.
     */
    public boolean isRequestMapping() {
        return getBoolean("tm.core.st.requestmapping", true);
    }

    public void setRequestMapping(boolean requestMapping) {
        put("tm.core.st.requestmapping", requestMapping);
    }

    public int getCfgVer() {
        return getInt("tm.core.st.cfgver", 1);
    }

    public void setCfgVer(int ver) {
        put("tm.core.st.cfgver", ver);
    }

    public boolean isWebpagesJsEnabled() {
        return getBoolean("core.st.webpages.jsenable", false);
    }

    public void setWebpagesJsEnabled(boolean jsEnabled) {
        put("core.st.webpages.jsenable", jsEnabled);
    }

    public String[] getWebpages() {
        return getStringArray("core.st.webpages", testPages);
    }

    public void setWebpages(String[] webpages) {
        put("core.st.webpages", webpages);
    }

    /**
     * Not stored: the count is fixed at 5, and getEstimatedDuration multiplies it by
     * getWebTimeoutMs, giving 5 × 10000 = 50000 ms for the web step.
     */
    public int getWebRequestCount() {
        return 5;
    }

    /**
     * Fixed at 10000 ms per web request and not settable through fromJson.
     */
    public int getWebTimeoutMs() {
        return 10000;
    }

    public int getDbSize() {
        return getInt("core.st.dbsize", 100);
    }

    public void setDbSize(int dbSize) {
        put("core.st.dbsize", dbSize);
    }

    public String[] getUrls() {
        return getStringArray("core.st.urls", defaultUrls);
    }

    public void setUrls(String[] urls) {
        put("core.st.urls", urls);
    }

    public int getTputMethod() {
        return getInt("tm.core.st.tput.method", 1);
    }

    public void setTputMethod(int tputMethod) {
        put("tm.core.st.tput.method", tputMethod);
    }

    /**
     * Stream counts default to 2 for both directions; fromJson uses the same fallback when a
     * present value is non-numeric.
     */
    public int getDlStreams() {
        return getInt("core.st.dl.streams", 2);
    }

    public void setDlStreams(int dlStreams) {
        put("core.st.dl.streams", dlStreams);
    }

    public int getUlStreams() {
        return getInt("core.st.ul.streams", 2);
    }

    public void setUlStreams(int ulStreams) {
        put("core.st.ul.streams", ulStreams);
    }

    /**
     * Download file paths are kept separately for Wi-Fi and for each cellular family, each with
     * its own default.
     */
    public String getDlFileWifi() {
        return getString("core.st.dl.file.wifi", "/testfolder/testvec_250M.bin");
    }

    public void setDlFileWifi(String dlFileWifi) {
        put("core.st.dl.file.wifi", dlFileWifi);
    }

    public String getDlFileCell4g5g() {
        return getString("core.st.dl.file.cell.4g5g", "/testfolder/testvec_050M.bin");
    }

    public void setDlFileCell4g5g(String dlFileCell4g5g) {
        put("core.st.dl.file.cell.4g5g", dlFileCell4g5g);
    }

    public String getDlFileCell2g3g() {
        return getString("core.st.dl.file.cell.2g3g", "/testfolder/testvec_050M.bin");
    }

    public void setDlFileCell2g3g(String dlFileCell2g3g) {
        put("core.st.dl.file.cell.2g3g", dlFileCell2g3g);
    }

    /**
     * Per-network caps in MB. Download defaults are 1200 for Wi-Fi and 120 for either cellular
     * family; upload defaults are 200 and 30.
     */
    public int getDlMaxMbWifi() {
        return getInt("core.st.dl.mb.max.wifi", 1200);
    }

    public void setDlMaxMbWifi(int dlMaxMbWifi) {
        put("core.st.dl.mb.max.wifi", dlMaxMbWifi);
    }

    public int getDlMaxMbCell2g3g() {
        return getInt("core.st.dl.mb.max.cell.2g3g", 120);
    }

    public void setDlMaxMbCell2g3g(int dlMaxMbCell2g3g) {
        put("core.st.dl.mb.max.cell.2g3g", dlMaxMbCell2g3g);
    }

    public int getDlMaxMbCell4g5g() {
        return getInt("core.st.dl.mb.max.cell.4g5g", 120);
    }

    public void setDlMaxMbCell4g5g(int dlMaxMbCell4g5g) {
        put("core.st.dl.mb.max.cell.4g5g", dlMaxMbCell4g5g);
    }

    public int getUlMaxMbWifi() {
        return getInt("core.st.ul.mb.max.wifi", 200);
    }

    public void setUlMaxMbWifi(int ulMaxMbWifi) {
        put("core.st.ul.mb.max.wifi", ulMaxMbWifi);
    }

    public int getUlMaxMbCell2g3g() {
        return getInt("core.st.ul.mb.max.cell.2g3g", 30);
    }

    public void setUlMaxMbCell2g3g(int ulMaxMbCell2g3g) {
        put("core.st.ul.mb.max.cell.2g3g", ulMaxMbCell2g3g);
    }

    public int getUlMaxMbCell4g5g() {
        return getInt("core.st.ul.mb.max.cell.4g5g", 30);
    }

    public void setUlMaxMbCell4g5g(int ulMaxMbCell4g5g) {
        put("core.st.ul.mb.max.cell.4g5g", ulMaxMbCell4g5g);
    }

    /**
     * Defaults to 10000 ms, and getEstimatedDuration counts it in full when the download flag is
     * on.
     */
    public int getDlTimeoutMs() {
        return getInt("core.st.dl.timeout.ms", 10000);
    }

    /**
     * Private, so the download timeout can change only through fromJson's core.st.dl.timeout.ms
     * key; the upload timeout setter below is restricted the same way.
     */
    private void setDlTimeoutMs(int dlTimeoutMs) {
        put("core.st.dl.timeout.ms", dlTimeoutMs);
    }

    public int getUlTimeoutMs() {
        return getInt("core.st.ul.timeout.ms", 10000);
    }

    private void setUlTimeoutMs(int ulTimeoutMs) {
        put("core.st.ul.timeout.ms", ulTimeoutMs);
    }

    public String getPingHttpUrl() {
        return getString("core.st.ping.http.url", "https://www.google.com/favicon.ico");
    }

    public void setPingHttpUrl(String uri) {
        put("core.st.ping.http.url", uri);
    }

    public String getPingIcmpUrl() {
        return getString("core.st.ping.icmp.url", "www.google.com");
    }

    public void setPingIcmpUrl(String domain) {
        put("core.st.ping.icmp.url", domain);
    }

    /**
     * Returned as one string of ping options; nothing here splits or checks it.
     */
    public String getPingIcmpParams() {
        return getString("core.st.ping.icmp.params", "-c 5 -w 10");
    }

    public void setPingIcmpParams(String parameters) {
        put("core.st.ping.icmp.params", parameters);
    }

    public int getVideoRes() {
        return getInt("core.st.video.res", defaultVideoRes);
    }

    public void setVideoRes(int videoRes) {
        put("core.st.video.res", videoRes);
    }

    /**
     * All four auto-eval values default to -1 and use -1 as the fromJson fallback, so an absent or
     * unreadable value reads back as -1.
     */
    public long getAutoUlEval() {
        return getLong("core.st.auto.uleval", -1);
    }

    public void setAutoUlEval(long autoUlEval) {
        put("core.st.auto.uleval", autoUlEval);
    }

    public long getAutoPingEval() {
        return getLong("core.st.auto.pingeval", -1);
    }

    public void setAutoPingEval(long autoPingEval) {
        put("core.st.auto.pingeval", autoPingEval);
    }

    public long getAutoWebEval() {
        return getLong("core.st.auto.webeval", -1);
    }

    public void setAutoWebEval(long autoWebEval) {
        put("core.st.auto.webeval", autoWebEval);
    }

    public long getAutoVideoEval() {
        return getLong("core.st.auto.videoeval", -1);
    }

    public void setAutoVideoEval(long autoVideoEval) {
        put("core.st.auto.videoeval", autoVideoEval);
    }

    /**
     * The three run-on switches default to true, so tests are allowed on roaming, Wi-Fi and mobile
     * until configured otherwise.
     */
    public boolean isRunRoaming() {
        return getBoolean("tm.core.st.run.roaming", true);
    }

    public void setRunRoaming(boolean runRoaming) {
        put("tm.core.st.run.roaming", runRoaming);
    }

    public boolean isRunWifi() {
        return getBoolean("core.st.run.wifi", true);
    }

    public void setRunWifi(boolean runWifi) {
        put("core.st.run.wifi", runWifi);
    }

    public boolean isRunMobile() {
        return getBoolean("core.st.run.mobile", true);
    }

    public void setRunMobile(boolean runMobile) {
        put("core.st.run.mobile", runMobile);
    }

    /**
     * @return IDs of {@link app.network.MobileNetworkType.Generation} excluded from tests
     */
    private List<Integer> getExcludedClassIds() {
        // Returns the raw integer codes as stored. getExcludedClasses turns them into Generation
        // values, while toJson emits them unchanged.
        return getIntList("core.st.run.excl.nw.classes", excludedClassIds);
    }

    /**
     * Reads the codes straight from the incoming JSON rather than the store; with the key absent,
     * the empty fallback list yields an empty result. Each code goes through Generation.fromCode,
     * and setExcludedClasses then stores each result's getCode, so the persisted value is the code
     * of the resolved generation.
     */
    private List<MobileNetworkType.Generation> parseExcludedClasses(JSONObject json) {
        List<MobileNetworkType.Generation> classes = new ArrayList<>();
        for (Integer id : JsonUtils.optIntList(json, "core.st.run.excl.nw.classes", excludedClassIds)) {
            classes.add(MobileNetworkType.Generation.fromCode(id));
        }
        return classes;
    }

    /**
     * Builds a new list on each call, so changing the returned list does not alter the stored
     * codes; call setExcludedClasses to persist a change.
     */
    public List<MobileNetworkType.Generation> getExcludedClasses() {
        List<Integer> ids = getExcludedClassIds();
        List<MobileNetworkType.Generation> classes = new ArrayList<>(ids.size());
        for (Integer id : ids) {
            classes.add(MobileNetworkType.Generation.fromCode(id));
        }
        return classes;
    }

    /**
     * Replaces the whole stored list. An empty list clears all exclusions, and a null list throws
     * on size().
     */
    public void setExcludedClasses(List<MobileNetworkType.Generation> excludedClasses) {
        List<Integer> ids = new ArrayList<>(excludedClasses.size());
        for (MobileNetworkType.Generation generation : excludedClasses) {
            ids.add(generation.getCode());
        }
        put("core.st.run.excl.nw.classes", ids);
    }

    /**
     * @return IDs of {@link app.network.MobileNetworkType.RadioType} types excluded from tests
     */
    private List<Integer> getExcludedSubtypeIds() {
        // Raw radio-type codes as stored, mirroring getExcludedClassIds.
        return getIntList("core.st.run.excl.nw.subtypes", excludedSubtypeIds);
    }

    /**
     * Same flow as parseExcludedClasses, using RadioType.fromCode, with the stored codes taken
     * from each resolved radio type.
     */
    private List<MobileNetworkType.RadioType> parseExcludedSubtypes(JSONObject json) {
        List<MobileNetworkType.RadioType> subtypes = new ArrayList<>();
        for (Integer id : JsonUtils.optIntList(json, "core.st.run.excl.nw.subtypes", excludedSubtypeIds)) {
            subtypes.add(MobileNetworkType.RadioType.fromCode(id));
        }
        return subtypes;
    }

    /**
     * A fresh list on each call, like getExcludedClasses.
     */
    public List<MobileNetworkType.RadioType> getExcludedSubtypes() {
        List<Integer> ids = getExcludedSubtypeIds();
        List<MobileNetworkType.RadioType> subtypes = new ArrayList<>(ids.size());
        for (Integer id : ids) {
            subtypes.add(MobileNetworkType.RadioType.fromCode(id));
        }
        return subtypes;
    }

    /**
     * Replaces the whole stored subtype list; empty clears it, and null throws.
     */
    public void setExcludedSubtypes(List<MobileNetworkType.RadioType> excludedSubtypes) {
        List<Integer> ids = new ArrayList<>(excludedSubtypes.size());
        for (MobileNetworkType.RadioType radioType : excludedSubtypes) {
            ids.add(radioType.getCode());
        }
        put("core.st.run.excl.nw.subtypes", ids);
    }

    public boolean isIadTae() {
        return getBoolean("tm.core.st.iad.tae", false);
    }

    public void setIadTae(boolean enable) {
        put("tm.core.st.iad.tae", enable);
    }

    /**
     * Empty string when unset; the other free-text entries below behave the same.
     */
    public String getVideoUrl() {
        return getString("core.st.video.url", "");
    }

    public void setVideoUrl(String videoUrl) {
        put("core.st.video.url", videoUrl);
    }

    public String getVideoTitle() {
        return getString("core.st.video.title", "");
    }

    public void setVideoTitle(String videoTitle) {
        put("core.st.video.title", videoTitle);
    }

    public boolean isVideoYt() {
        return getBoolean("core.st.video.yt", false);
    }

    public void setVideoYt(boolean enable) {
        put("core.st.video.yt", enable);
    }

    /**
     * Defaults to 30000 ms, and getEstimatedDuration adds this value as is when the video flag is
     * on.
     */
    public long getVideoDur() {
        return getLong("core.st.video.dur", 30000);
    }

    public void setVideoDur(long videoDur) {
        put("core.st.video.dur", videoDur);
    }

    public boolean isWebCustEa() {
        return getBoolean("core.st.web.cust.ea", false);
    }

    public void setWebCustEa(boolean enable) {
        put("core.st.web.cust.ea", enable);
    }

    public String getWebCust() {
        return getString("core.st.web.cust", "");
    }

    public void setWebCust(String webCust) {
        put("core.st.web.cust", webCust);
    }

    /**
     * Unlike the test flags, skip defaults to true.
     */
    public boolean isSkip() {
        return getBoolean("tm.core.st.skip", true);
    }

    public void setSkip(boolean skip) {
        put("tm.core.st.skip", skip);
    }

    public boolean isPingIcmpCustEnabled() {
        return getBoolean("core.st.ping.icmp.cust.enabled", false);
    }

    public void setPingIcmpCustEnabled(boolean enable) {
        put("core.st.ping.icmp.cust.enabled", enable);
    }

    public boolean isPingHttpCustEnabled() {
        return getBoolean("core.st.ping.http.cust.enabled", false);
    }

    public void setPingHttpCustEnabled(boolean enable) {
        put("core.st.ping.http.cust.enabled", enable);
    }

    public boolean isDlCustEnabled() {
        return getBoolean("core.st.dl.cust.enabled", false);
    }

    public void setDlCustEnabled(boolean enable) {
        put("core.st.dl.cust.enabled", enable);
    }

    public boolean isUlCustEnabled() {
        return getBoolean("core.st.ul.cust.enabled", false);
    }

    public void setUlCustEnabled(boolean enable) {
        put("core.st.ul.cust.enabled", enable);
    }

    public String getDlCustUrl() {
        return getString("core.st.dl.cust.url", "");
    }

    public void setDlCustUrl(String dlCustUrl) {
        put("core.st.dl.cust.url", dlCustUrl);
    }

    public String getUlCustUrl() {
        return getString("core.st.ul.cust.url", "");
    }

    public void setUlCustUrl(String ulCustUrl) {
        put("core.st.ul.cust.url", ulCustUrl);
    }

    /**
     * Fixed, like getWebRequestCount: the HTTP ping step sends five requests.
     */
    public int getHttpPingCount() {
        return 5;
    }

    public int getHttpPingTimeoutMs() {
        // Fixed at 2000 ms; getEstimatedDuration adds it once for the HTTP ping step, independent
        // of getHttpPingCount.
        return 2 * 1000;
    }

    /**
     * @return estimated speed test time in seconds
     */
    public int getEstimatedDuration() {
        // Accumulates milliseconds for each enabled step and converts to seconds once at the end.
        int durationMs = 0;
        if (isDlFlag()) {
            durationMs += getDlTimeoutMs();
        }
        if (isUlFlag()) {
            durationMs += getUlTimeoutMs();
        }
        if (isHttpPingFlag()) {
            durationMs += getHttpPingTimeoutMs();
        }
        // ICMP ping has no stored timeout, so a fixed 50000 ms is budgeted instead.
        if (isPingFlag()) {
            durationMs += 50000;
        }
        if (isWebFlag()) {
            durationMs += getWebRequestCount() * getWebTimeoutMs();
        }
        // getVideoDur returns a long, and the compound += narrows it back to int.
        if (isVideoFlag()) {
            durationMs += getVideoDur();
        }
        // Integer division truncates. With download, upload and web enabled at their defaults,
        // 10000 + 10000 + 50000 = 70000 ms gives 70. With every flag on, 10000 + 10000 + 2000 +
        // 50000 + 50000 + 30000 = 152000 ms gives 152, and a 1999 ms total gives 1.
        return durationMs / 1000;
    }

    /**
     * Silences Android lint's SetJavaScriptEnabled check for this method, which stores the
     * webpages JavaScript switch.
     */
    @SuppressLint("SetJavaScriptEnabled")
    public void fromJson(JSONObject config) {
        // One outer catch guards everything. If any step throws, the keys already processed stay
        // applied and the rest are skipped. The exception goes to Monitor.logException rather than
        // to the caller.
        try {
            // A null or empty object changes nothing. Each key is applied only when present, so
            // absent keys keep their stored values.
            if (config != null && config.length() > 0) {
                if (config.has("tm.core.st.flag.storetodb")) {
                    // Booleans arrive as numbers, and only exactly 1 enables. A value of 0, 2, or
                    // a non-numeric value that optInt cannot read stores false.
                    setStoreToDb(config.optInt("tm.core.st.flag.storetodb", 0) == 1);
                }
                if (config.has("tm.core.st.flag.forcedweb")) {
                    setForcedWeb(config.optInt("tm.core.st.flag.forcedweb", 0) == 1);
                }
                if (config.has("tm.core.st.flag.dl")) {
                    setDlFlag(config.optInt("tm.core.st.flag.dl", 0) == 1);
                }
                if (config.has("tm.core.st.flag.ul")) {
                    setUlFlag(config.optInt("tm.core.st.flag.ul", 0) == 1);
                }
                if (config.has("tm.core.st.flag.httping")) {
                    setHttpPingFlag(config.optInt("tm.core.st.flag.httping", 0) == 1);
                }
                if (config.has("tm.core.st.flag.ping")) {
                    setPingFlag(config.optInt("tm.core.st.flag.ping", 0) == 1);
                }
                if (config.has("tm.core.st.flag.web")) {
                    setWebFlag(config.optInt("tm.core.st.flag.web", 0) == 1);
                }
                if (config.has("tm.core.st.flag.video")) {
                    setVideoFlag(config.optInt("tm.core.st.flag.video", 0) == 1);
                }
                if (config.has("tm.core.st.flag.pinggetway")) {
                    setPingGateway(config.optInt("tm.core.st.flag.pinggetway", 0) == 1);
                }
                if (config.has("tm.core.st.flag.exitonerror")) {
                    setExitOnError(config.optInt("tm.core.st.flag.exitonerror", 0) == 1);
                }
                if (config.has("tm.core.st.flag.feedback")) {
                    setFeedback(config.optInt("tm.core.st.flag.feedback", 0) == 1);
                }
                if (config.has("tm.core.st.flag.guiopt")) {
                    setGuiOpt(config.optInt("tm.core.st.flag.guiopt", 0) == 1);
                }
                if (config.has("tm.core.st.typename")) {
                    // Stored as text; it is interpreted only when getTestType runs fromLabel.
                    setTypeName(config.optString("tm.core.st.typename", "manual"));
                }
                if (config.has("tm.core.st.cfgver")) {
                    setCfgVer(config.optInt("tm.core.st.cfgver", 1));
                }
                if (config.has("tm.core.st.requestmapping")) {
                    // Unlike the other flags, the fallback here is 1, so a present but non-numeric
                    // value turns request mapping on.
                    setRequestMapping(config.optInt("tm.core.st.requestmapping", 1) == 1);
                }
                if (config.has("tm.core.st.start")) {
                    setStarted(config.optInt("tm.core.st.start", 0) == 1);
                }
                if (config.has("core.st.webpages")) {
                    // The inner try stores the built-in page list if reading the array throws, and
                    // fromJson then continues with the remaining keys.
                    try {
                        setWebpages(JsonUtils.optStringArray(config, "core.st.webpages", testPages));
                    } catch (Exception ex) {
                        setWebpages(testPages);
                    }
                }
                if (config.has("core.st.webpages.jsenable")) {
                    try {
                        setWebpagesJsEnabled(config.optInt("core.st.webpages.jsenable", 0) == 1);
                    } catch (Exception ex) {
                        setWebpagesJsEnabled(false);
                    }
                }
                if (config.has("core.st.dbsize")) {
                    setDbSize(config.optInt("core.st.dbsize", 100));
                }
                if (config.has("core.st.urls")) {
                    try {
                        // A failure here stores defaultUrls and moves on to the next key.
                        setUrls(JsonUtils.optStringArray(config, "core.st.urls", null));
                    } catch (Exception ex) {
                        setUrls(defaultUrls);
                    }
                }
                if (config.has("tm.core.st.tput.method")) {
                    setTputMethod(config.optInt("tm.core.st.tput.method", 1));
                }
                if (config.has("core.st.dl.streams")) {
                    setDlStreams(config.optInt("core.st.dl.streams", 2));
                }
                if (config.has("core.st.ul.streams")) {
                    setUlStreams(config.optInt("core.st.ul.streams", 2));
                }
                if (config.has("core.st.dl.file.wifi")) {
                    setDlFileWifi(config.optString("core.st.dl.file.wifi",
                            "/testfolder/testvec_250M.bin"));
                }
                if (config.has("core.st.dl.file.cell.4g5g")) {
                    setDlFileCell4g5g(config.optString("core.st.dl.file.cell.4g5g",
                            "/testfolder/testvec_050M.bin"));
                }
                if (config.has("core.st.dl.file.cell.2g3g")) {
                    setDlFileCell2g3g(config.optString("core.st.dl.file.cell.2g3g",
                            "/testfolder/testvec_050M.bin"));
                }
                if (config.has("core.st.dl.mb.max.wifi")) {
                    setDlMaxMbWifi(config.optInt("core.st.dl.mb.max.wifi", 1200));
                }
                if (config.has("core.st.dl.mb.max.cell.2g3g")) {
                    setDlMaxMbCell2g3g(config.optInt("core.st.dl.mb.max.cell.2g3g", 120));
                }
                if (config.has("core.st.dl.mb.max.cell.4g5g")) {
                    setDlMaxMbCell4g5g(config.optInt("core.st.dl.mb.max.cell.4g5g", 120));
                }
                if (config.has("core.st.ul.mb.max.wifi")) {
                    setUlMaxMbWifi(config.optInt("core.st.ul.mb.max.wifi", 200));
                }
                if (config.has("core.st.ul.mb.max.cell.2g3g")) {
                    setUlMaxMbCell2g3g(config.optInt("core.st.ul.mb.max.cell.2g3g", 30));
                }
                if (config.has("core.st.ul.mb.max.cell.4g5g")) {
                    setUlMaxMbCell4g5g(config.optInt("core.st.ul.mb.max.cell.4g5g", 30));
                }
                if (config.has("core.st.dl.timeout.ms")) {
                    // The private timeout setters are reached only from here.
                    setDlTimeoutMs(config.optInt("core.st.dl.timeout.ms", 10000));
                }
                if (config.has("core.st.ul.timeout.ms")) {
                    setUlTimeoutMs(config.optInt("core.st.ul.timeout.ms", 10000));
                }
                if (config.has("core.st.ping.http.url")) {
                    setPingHttpUrl(config.optString("core.st.ping.http.url",
                            "https://www.google.com/favicon.ico"));
                }
                if (config.has("core.st.ping.icmp.url")) {
                    setPingIcmpUrl(config.optString("core.st.ping.icmp.url",
                            "www.google.com"));
                }
                if (config.has("core.st.ping.icmp.params")) {
                    setPingIcmpParams(config.optString("core.st.ping.icmp.params",
                            "-c 5 -w 10"));
                }
                if (config.has("core.st.video.res")) {
                    setVideoRes(config.optInt("core.st.video.res", defaultVideoRes));
                }
                if (config.has("core.st.auto.uleval")) {
                    setAutoUlEval(config.optLong("core.st.auto.uleval", -1));
                }
                if (config.has("core.st.auto.pingeval")) {
                    setAutoPingEval(config.optLong("core.st.auto.pingeval", -1));
                }
                if (config.has("core.st.auto.webeval")) {
                    setAutoWebEval(config.optLong("core.st.auto.webeval", -1));
                }
                if (config.has("core.st.auto.videoeval")) {
                    setAutoVideoEval(config.optLong("core.st.auto.videoeval", -1));
                }
                if (config.has("tm.core.st.run.roaming")) {
                    // These calls use optInt without a fallback, which yields 0 for a non-numeric
                    // value, so such input stores false.
                    setRunRoaming(config.optInt("tm.core.st.run.roaming") == 1);
                }
                if (config.has("core.st.run.wifi")) {
                    setRunWifi(config.optInt("core.st.run.wifi") == 1);
                }
                if (config.has("core.st.run.mobile")) {
                    setRunMobile(config.optInt("core.st.run.mobile") == 1);
                }
                if (config.has("core.st.run.excl.nw.classes")) {
                    // Parses from config directly and replaces the stored list even when the JSON
                    // array is empty, clearing earlier exclusions.
                    setExcludedClasses(parseExcludedClasses(config));
                }
                if (config.has("core.st.run.excl.nw.subtypes")) {
                    // Same replacement rule as the class exclusions, applied to radio-type codes.
                    setExcludedSubtypes(parseExcludedSubtypes(config));
                }
                if (config.has("tm.core.st.iad.tae")) {
                    setIadTae(config.optInt("tm.core.st.iad.tae") == 1);
                }
                if (config.has("core.st.video.url")) {
                    setVideoUrl(config.optString("core.st.video.url", ""));
                }
                if (config.has("core.st.video.title")) {
                    setVideoTitle(config.optString("core.st.video.title", ""));
                }
                if (config.has("core.st.video.yt")) {
                    setVideoYt(config.optInt("core.st.video.yt") == 1);
                }
                if (config.has("core.st.video.dur")) {
                    setVideoDur(config.optLong("core.st.video.dur", 30000));
                }
                if (config.has("core.st.web.cust.ea")) {
                    setWebCustEa(config.optInt("core.st.web.cust.ea") == 1);
                }
                if (config.has("core.st.web.cust")) {
                    setWebCust(config.optString("core.st.web.cust", ""));
                }
                if (config.has("tm.core.st.skip")) {
                    setSkip(config.optInt("tm.core.st.skip") == 1);
                }
                if (config.has("core.st.ping.icmp.cust.enabled")) {
                    setPingIcmpCustEnabled(config.optInt("core.st.ping.icmp.cust.enabled") == 1);
                }
                if (config.has("core.st.ping.http.cust.enabled")) {
                    setPingHttpCustEnabled(config.optInt("core.st.ping.http.cust.enabled") == 1);
                }
                if (config.has("core.st.dl.cust.enabled")) {
                    setDlCustEnabled(config.optInt("core.st.dl.cust.enabled") == 1);
                }
                if (config.has("core.st.ul.cust.enabled")) {
                    setUlCustEnabled(config.optInt("core.st.ul.cust.enabled") == 1);
                }
                if (config.has("core.st.dl.cust.url")) {
                    setDlCustUrl(config.optString("core.st.dl.cust.url", ""));
                }
                if (config.has("core.st.ul.cust.url")) {
                    setUlCustUrl(config.optString("core.st.ul.cust.url", ""));
                }
            }
        } catch (Exception e) {
            Monitor.logException(e);
        }
    }

    /**
     * Serialises every setting from the store, including defaults for keys never set. It uses the
     * keys and the 1/0 boolean encoding that fromJson reads, so the output can be fed back in.
     */
    public JSONObject toJson() {
        JSONObject jObject = new JSONObject();
        try {
            jObject.put("tm.core.st.flag.storetodb", isStoreToDb() ? 1 : 0);
            jObject.put("tm.core.st.flag.forcedweb", isForcedWeb() ? 1 : 0);
            jObject.put("tm.core.st.flag.dl", isDlFlag() ? 1 : 0);
            jObject.put("tm.core.st.flag.ul", isUlFlag() ? 1 : 0);
            jObject.put("tm.core.st.flag.httping", isHttpPingFlag() ? 1 : 0);
            jObject.put("tm.core.st.flag.ping", isPingFlag() ? 1 : 0);
            jObject.put("tm.core.st.flag.web", isWebFlag() ? 1 : 0);
            jObject.put("tm.core.st.flag.video", isVideoFlag() ? 1 : 0);
            jObject.put("tm.core.st.flag.pinggetway", isPingGateway() ? 1 : 0);
            jObject.put("tm.core.st.flag.exitonerror", isExitOnError() ? 1 : 0);
            jObject.put("tm.core.st.flag.feedback", isFeedback() ? 1 : 0);
            jObject.put("tm.core.st.flag.guiopt", isGuiOpt() ? 1 : 0);
            // Written as the label of the resolved TestTrigger, so a stored type name that
            // fromLabel maps elsewhere comes back as that trigger's label.
            jObject.put("tm.core.st.typename", getTestType().getLabel());
            jObject.put("tm.core.st.cfgver", getCfgVer());
            jObject.put("tm.core.st.start", isStarted() ? 1 : 0);
            jObject.put("tm.core.st.requestmapping", isRequestMapping() ? 1 : 0);
            // String arrays go through JsonUtils.toJsonArray, whereas the exclusion lists further
            // down are wrapped in JSONArray as raw integer codes.
            jObject.put("core.st.webpages", JsonUtils.toJsonArray(getWebpages()));
            jObject.put("core.st.webpages.jsenable", isWebpagesJsEnabled() ? 1 : 0);
            jObject.put("core.st.dbsize", getDbSize());
            jObject.put("core.st.urls", JsonUtils.toJsonArray(getUrls()));
            jObject.put("core.st.ping.http.url", getPingHttpUrl());
            jObject.put("core.st.ping.icmp.url", getPingIcmpUrl());
            jObject.put("core.st.ping.icmp.params", getPingIcmpParams());
            jObject.put("core.st.video.res", getVideoRes());
            jObject.put("tm.core.st.tput.method", getTputMethod());
            jObject.put("core.st.dl.streams", getDlStreams());
            jObject.put("core.st.ul.streams", getUlStreams());
            jObject.put("core.st.dl.file.wifi", getDlFileWifi());
            jObject.put("core.st.dl.file.cell.4g5g", getDlFileCell4g5g());
            jObject.put("core.st.dl.file.cell.2g3g", getDlFileCell2g3g());
            jObject.put("core.st.dl.mb.max.wifi", getDlMaxMbWifi());
            jObject.put("core.st.dl.mb.max.cell.2g3g", getDlMaxMbCell2g3g());
            jObject.put("core.st.dl.mb.max.cell.4g5g", getDlMaxMbCell4g5g());
            jObject.put("core.st.ul.mb.max.wifi", getUlMaxMbWifi());
            jObject.put("core.st.ul.mb.max.cell.2g3g", getUlMaxMbCell2g3g());
            jObject.put("core.st.ul.mb.max.cell.4g5g", getUlMaxMbCell4g5g());
            jObject.put("core.st.dl.timeout.ms", getDlTimeoutMs());
            jObject.put("core.st.ul.timeout.ms", getUlTimeoutMs());
            jObject.put("core.st.auto.uleval", getAutoUlEval());
            jObject.put("core.st.auto.pingeval", getAutoPingEval());
            jObject.put("core.st.auto.webeval", getAutoWebEval());
            jObject.put("core.st.auto.videoeval", getAutoVideoEval());
            jObject.put("tm.core.st.run.roaming", isRunRoaming() ? 1 : 0);
            jObject.put("core.st.run.mobile", isRunMobile() ? 1 : 0);
            jObject.put("core.st.run.wifi", isRunWifi() ? 1 : 0);
            jObject.put("core.st.video.url", getVideoUrl());
            jObject.put("core.st.video.title", getVideoTitle());
            jObject.put("core.st.video.yt", isVideoYt() ? 1 : 0);
            jObject.put("core.st.video.dur", getVideoDur());
            jObject.put("tm.core.st.iad.tae", isIadTae() ? 1 : 0);
            jObject.put("core.st.web.cust.ea", isWebCustEa() ? 1 : 0);
            jObject.put("core.st.web.cust", getWebCust());
            jObject.put("tm.core.st.skip", isSkip() ? 1 : 0);
            // Emits the stored codes directly, without the fromCode conversion used by
            // getExcludedClasses.
            jObject.put("core.st.run.excl.nw.classes", new JSONArray(getExcludedClassIds()));
            jObject.put("core.st.run.excl.nw.subtypes", new JSONArray(getExcludedSubtypeIds()));
            jObject.put("core.st.ping.icmp.cust.enabled", isPingIcmpCustEnabled() ? 1 : 0);
            jObject.put("core.st.ping.http.cust.enabled", isPingHttpCustEnabled() ? 1 : 0);
            jObject.put("core.st.dl.cust.enabled", isDlCustEnabled() ? 1 : 0);
            jObject.put("core.st.ul.cust.enabled", isUlCustEnabled() ? 1 : 0);
            jObject.put("core.st.dl.cust.url", getDlCustUrl());
            jObject.put("core.st.ul.cust.url", getUlCustUrl());
        } catch (Exception e) {
            Monitor.logException(e);
        }
        // If a put threw, the object is still returned, holding only the keys written before the
        // failure.
        return jObject;
    }

    /**
     * Casts the base class's copy result to this type. copy and clone both route through here, so
     * callers of either get a SpeedTestConfig.
     */
    public SpeedTestConfig copyConfig() {
        return (SpeedTestConfig) super.copy();
    }

    @Override
    public BaseConfig copy() {
        return copyConfig();
    }

    @Override
    public Object clone() {
        return copyConfig();
    }
}
