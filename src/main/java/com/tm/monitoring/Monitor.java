/*
 * Keeps one process-wide monitoring object that create() builds and init() then wires together:
 * phone observer, event dispatcher, data provider, scheduler, record storage, event router and
 * remote config updater. After that, startMonitoring() or release() opts in and begins the
 * StateManager. Phase changes come back through onPhaseEntered and onPhaseExited. On STARTING a
 * TmDataLogger session is started on the executor; on INACTIVE the session is dropped and alarms
 * are cancelled; leaving ACTIVE pauses the session and shuts the executors down. Alarm ids and due
 * task ids are routed to the Scheduler, TaskHelper, ConnectivityMonitor or config updater. Static
 * accessors read the shared instance, and those without a null check need create() to have run
 * first.
 */
package com.tm.monitoring;

import android.annotation.SuppressLint;
import android.app.ActivityManager;
import android.content.Context;
import android.location.Location;

import com.tm.monitoring.battery.BatteryInfo;
import com.tm.monitoring.battery.BatteryReader;
import com.ixvoza.netperform.NetPerformContext;
import com.ixvoza.netperform.NetPerformException;
import com.ixvoza.netperform.NetPerformStateListener;
import com.ixvoza.netperform.runtime.NetPerformService;

import app.async.ExecutorHolder;
import e.d.cell.CellSnapshot;
import app.net.ErrorReporter;
import sdk.core.common.FileStore;
import sdk.core.common.HeaderStore;
import sdk.core.common.LogBuffer;
import app.net.OptInOutManager;
import app.net.RecordStore;
import app.net.Diagnostics;
import app.remote.log.RemoteTaskLog;
import app.config.CoreConfig;
import app.config.FileConfigRepository;
import app.config.RemoteConfigUpdater;
import sdk.core.data.DataProvider;
import app.core.Clock;
import app.sdk.device.LocationUtils;
import sdk.core.dispatch.DispatchConfig;
import sdk.core.dispatch.EventDispatcher;
import sdk.core.dispatch.remote.EventFilter;
import sdk.core.dispatch.remote.RemoteTask;
import sdk.core.jobs.TaskHelper;
import app.json.JsonObject;
import app.sdk.location.LocationProvider;
import app.sdk.policy.LocationPolicy;
import sdk.core.measurement.SpeedTester;
import sdk.core.metrics.Counters;
import sdk.core.connectivity.ConnectivityMonitor;
import sdk.core.connectivity.ConnectivityType;
import permissions.FeatureFlags;
import permissions.PermissionChecker;
import permissions.PermissionStatus;
import app.prefs.DataTransferStats;
import app.prefs.UsageStatsStore;
import app.ims.AndroidEnv;
import sdk.core.platform.PlatformInitializer;
import app.ims.NetPerformClasses;
import app.telephony.ims.TelephonyManagerWrapper;
import sdk.core.service.RadioStats;
import app.service.ServiceStateSnapshot;
import sdk.core.state.Events;
import sdk.core.state.StateManager;
import app.upload.UploadTask;
import app.upload.TaskExecutor;
import sdk.core.tasks.TaskListener;
import app.upload.TaskRequest;
import app.upload.TaskResult;
import sdk.core.telephony.ActivationListener;
import app.telephony.PhoneObserver;
import sdk.core.tracking.TrackingState;
import sdk.core.tracking.TrackerCache;
import sdk.core.usage.AppUsage;
import app.sdk.apps.AppUsageStats;
import app.memory.MemoryStats;
import sdk.core.usage.Scheduler;
import sdk.core.usage.snapshot.Snapshot;
import sdk.core.wifi.WifiInfoProvider;

import java.util.List;
import java.util.concurrent.locks.ReentrantLock;

/**
 * Singleton that sets up the monitoring components and gives access to them.
 */
public final class Monitor implements Events.PhaseListener, Alarms.AlarmScheduler.Listener, TaskListener {

    /**
     * Set only by create(); the constructor keeps the application context rather than the caller's
     * context.
     */
    @SuppressLint("StaticFieldLeak")
    static Monitor instance;

    private final FeatureFlags featureFlags;
    private final CoreConfig sdkConfig;
    private final ConnectivityMonitor connectivity = new ConnectivityMonitor();
    private final Registry registry = new Registry();
    private final TrackingState state = TrackingState.DEFAULT;
    private final OptInOutManager optInOutManager = new OptInOutManager();
    private final AppUsage.UsageTracker usageTracker = new AppUsage.UsageTracker();
    private final Counters counters = new Counters();

    private final ErrorCollector errorCollector = new ErrorCollector();
    private final HeaderStore headers = new HeaderStore();
    private final LocationProvider locationTracker = new LocationProvider();
    /**
     * Built in init() from storage; onRemoteTasks needs init() to have completed.
     */
    private EventFilter filter;

    /**
     * Starts true and is replaced in init() by the result of isAllowedProcess().
     */
    private boolean enabled = true;

    private RemoteConfigUpdater configUpdater;
    private PhoneObserver phoneObserver;
    private Scheduler scheduler;
    private EventDispatcher dispatcher;
    private EventRouter eventRouter;
    private LogBuffer logBuffer;
    private RecordStore storage;
    /**
     * Null until startSession runs on the executor after STARTING, and set back to null on
     * INACTIVE, so every reader checks it first.
     */
    protected TmDataLogger session;
    private DataProvider provider;
    PerfStats perfStats;
    private AppInfo appInfo;
    PermissionStatus permissionStatus;

    StateManager stateManager = StateManager.create(this);
    final Context appContext;
    private Alarms.AlarmScheduler alarmScheduler = Alarms.AlarmScheduler.create();
    /**
     * Guards startMonitoring and stopListening; because both use tryLock, a call made while
     * another holds the lock returns without doing anything.
     */
    private ReentrantLock lock = new ReentrantLock();
    private TrackerCache cache = new TrackerCache();

    /**
     * PermissionChecker receives the context as given, while the stored context is its application
     * context.
     */
    private Monitor(Context context, CoreConfig config) {
        this.appContext = context.getApplicationContext();
        this.sdkConfig = config;
        this.featureFlags = config.getFeatureFlags();
        this.permissionStatus = new PermissionChecker(context);
    }

    /**
     * Background location permission makes this true outright; foreground-only permission makes it
     * true only while a session exists and is running; without location permission it is false.
     */
    public static boolean isActive() {
        if (instance.permissionStatus.hasLocationPermissionWithBackground()) {
            return true;
        } else if (instance.permissionStatus.hasLocationPermissionWithoutBackground()) {
            return instance.session != null && instance.session.isRunning();
        }
        return false;
    }

    /**
     * Returns an empty string before create(); appInfo itself is only set by init().
     */
    public static String getAppName() {
        return instance != null ? instance.appInfo.appName : "";
    }

    public static String getAppKey() {
        return instance != null ? instance.appInfo.appKey : "";
    }

    /**
     * Yields null when cell location is disabled in the feature flags, without touching the
     * telephony wrapper.
     */
    public static CellSnapshot getSample(TelephonyManagerWrapper telephony) {
        return instance.featureFlags.isCellLocationEnabled() ? telephony.getSnapshot() : null;
    }

    public static TmDataLogger getSession() {
        return instance.session;
    }

    /**
     * The first call wins. Later calls return the existing instance and ignore their context and
     * config. PlatformInitializer runs once, before the constructor.
     */
    public static Monitor create(Context context, CoreConfig config) {
        if (Monitor.instance == null) {
            new PlatformInitializer().init(context);
            Monitor.instance = new Monitor(context, config);
        }
        return Monitor.instance;
    }

    private void setUncaughtHandler(UncaughtHandler handler) {
        Thread.setDefaultUncaughtExceptionHandler(handler);
    }

    /**
     * With no session the request is dropped silently.
     */
    private void dispatchEvent(TaskRequest event) {
        if (session != null) {
            session.dispatch(event);
        }
    }

    /**
     * Writes to the diagnostics log, the error reporter and the error collector, but only once an
     * instance exists. Any exception thrown while logging is swallowed, so a call here never
     * throws back into the caller.
     */
    public static void logException(Exception e) {
        try {
            if (instance != null && instance.errorCollector != null) {
                Diagnostics.Logger.log(Diagnostics.Logger.LogCategory.ERROR, e.toString());
                ErrorReporter.report("RO.Monitor", e);
                instance.errorCollector.record(e);
            }
        } catch (Exception ignored) {
            // ignored
        }
    }

    static void appendDump(StringBuilder sb) {
        if (instance != null && instance.errorCollector != null) {
            instance.errorCollector.append(sb);
        }
    }

    /**
     * A throwable that is not an Exception, such as an Error, is wrapped in a new Exception so it
     * takes the same path. For example, a StackOverflowError is logged as an Exception whose
     * message is "RO.caughtError: java.lang.StackOverflowError".
     */
    public static void logThrowable(Throwable throwable) {
        try {
            if (throwable == null) {
                return;
            }
            if (throwable instanceof java.lang.Exception) {
                logException((Exception) throwable);
            } else {
                String message = "RO.caughtError:" + " " + throwable.toString();
                Exception e = new Exception(message);
                logException(e);
            }
        } catch (Exception e) {
            logException(e);
        }
    }

    /**
     * The record is written to the METADATA file on the IO executor, so it lands after this method
     * returns.
     */
    private void saveMetadata(byte[] data) {
        writeBytes(data, TmDataLogger.METADATA);
    }

    /**
     * The StateManager begins before the service is started and bound.
     */
    private void startServices() {
        stateManager.begin();
        launchService();
    }

    private void launchService() {
        startNetPerformService();
    }

    /**
     * An IllegalStateException from start or bind is dropped without logging, while other
     * exceptions are logged; if start throws, bind is not attempted.
     */
    private void startNetPerformService() {
        try {
            NetPerformClasses classes = NetPerformClasses.INSTANCE;
            NetPerformService.start(this.appContext, classes.getServiceClass());
            NetPerformService.bind(this.appContext, classes.getServiceClass());
        } catch (IllegalStateException e) {
            // ignored
        } catch (Exception e) {
            logException(e);
        }
    }

    /**
     * phoneObserver only exists after init(), whereas eventRouter is null-checked.
     */
    private void releaseResources() {
        phoneObserver.stop();

        if (eventRouter != null) {
            eventRouter.stop();
        }
    }

    /**
     * The previous default handler is passed into UncaughtHandler, and the new handler is set as
     * default from a separate thread. The install therefore completes at some point after this
     * method returns.
     */
    private void installCrashHandler() {
        try {
            Thread.UncaughtExceptionHandler current = Thread.getDefaultUncaughtExceptionHandler();
            UncaughtHandler handler = new UncaughtHandler(current);
            new Thread(() -> setUncaughtHandler(handler)).start();
        } catch (Exception ignored) {
            // ignored
        }
    }

    // Checks the running processes of the app; from Android M on this always yields false
    private boolean isAllowedProcess() {
        if (AndroidEnv.getSdkVersion() >= android.os.Build.VERSION_CODES.M) {
            return false;
        }
        // Between Lollipop and M: an empty or null process list gives false; a single process
        // gives true only if it is not this pid; two or more processes give true. An exception is
        // logged and falls through to true, as does any version below Lollipop.
        if (AndroidEnv.getSdkVersion() >= android.os.Build.VERSION_CODES.LOLLIPOP) {
            try {
                List<ActivityManager.RunningAppProcessInfo> runningProcesses = AndroidEnv.getActivityManager().getRunningProcesses();
                if (runningProcesses != null && !runningProcesses.isEmpty()) {
                    if (runningProcesses.size() == 1) {
                        int myPid = android.os.Process.myPid();
                        return runningProcesses.get(0).pid != myPid;
                    }
                    return true;
                }
                return false;
            } catch (Exception e) {
                logException(e);
            }
        }
        return true;
    }

    public static Location getDeviceLocation() {
        return LocationUtils.getLastLocation();
    }

    /**
     * The executor must be initialised before the session job is submitted to it. Because the
     * session is created on that executor thread, session stays null for a while after this
     * returns.
     */
    private void onStarting() {
        ExecutorHolder.init();

        TaskExecutor.register(this);

        scheduleAlarm();
        ExecutorHolder.getExecutor().execute(this::startSession);
    }

    /**
     * Returns null when Wi-Fi location is disabled in the feature flags.
     */
    public static Location getLastKnownLocation() {
        if (!instance.featureFlags.isWifiLocationEnabled()) {
            return null;
        }
        return instance.locationTracker.getLocation();
    }

    private void onActive() {
        optInOutManager.recordOptIn();
    }

    /**
     * The session is paused before the phone observer and router stop, then the executors are shut
     * down. onStarting re-initialises them before the next session.
     */
    private void onActiveEnded() {
        if (session != null) {
            session.pause();
        }
        releaseResources();
        ExecutorHolder.shutdown();
    }

    private void onHeartbeatEnded() {
        if (TaskHelper.getInstance() != null) {
            TaskHelper.getInstance().removeDone();
        }
    }

    public static boolean isUserOnlyEnabled() {
        return instance != null && instance.getConnectivity() != null && instance.getConnectivity().isEnabledFor(ConnectivityType.Mode.USER_ONLY);
    }

    /**
     * getDataAccess reads the current session, so data access must be disabled before session is
     * cleared. The heartbeat alarm is cancelled last.
     */
    private void onInactive() {
        optInOutManager.reportOptOutDefault();
        getDataAccess().setEnabled(false);
        session = null;
        alarmScheduler.cancel();
    }

    private void onHeartbeatStarted() {
        TaskHelper.forContext(appContext).run();
    }

    private void scheduleAlarm() {
        if (alarmScheduler != null) {
            alarmScheduler.schedule(HEARTBEAT_ALARM_ID, HEARTBEAT_DELAY);
        }
    }

    public static Registry getRegistry() {
        return instance.registry;
    }

    /**
     * Runs on the executor thread. MONITOR_STARTED fires only after the session has been
     * initialised and started.
     */
    private void startSession() {
        session = new TmDataLogger(this);
        session.init();
        session.start();
        this.stateManager.fire(Events.Kind.MONITOR_STARTED);
    }

    public static Monitor getInstance() {
        return instance;
    }

    static void appendLog(StringBuilder out) {
        if (instance != null && instance.logBuffer != null) {
            instance.logBuffer.append(out);
        }
    }

    private static void writeFile(byte[] data, String fileName) {
        FileStore.write(data, fileName);
    }

    public static boolean isInitialized() {
        return instance != null;
    }

    public static Context getContext() {
        return instance.appContext;
    }

    public static RecordStore getStorage() {
        return instance.storage;
    }

    public static PerfStats getPerfStats() {
        return instance.perfStats;
    }

    public static PermissionStatus getPermissionStatus() {
        return instance != null ? instance.permissionStatus : null;
    }

    /**
     * Elapsed Clock time since the session start, divided by 1000 with integer truncation; a
     * difference of 12500 gives 12. Returns 0 when there is no instance or no session.
     */
    public static long getSessionDuration() {
        long currentTime = Clock.now();
        if (instance != null && instance.session != null) {
            return (currentTime - instance.session.getStartTime()) / 1000;
        }
        return 0;
    }

    public static CoreConfig getSdkConfig() {
        return instance != null ? instance.sdkConfig : null;
    }

    public static StateManager getStateManager() {
        return instance != null ? instance.stateManager : null;
    }

    public static FeatureFlags getFeatureFlags() {
        return instance != null ? instance.featureFlags : null;
    }

    public static String getAppId() {
        return instance != null ? instance.appInfo.appId : "";
    }

    public static int getVersionCode() {
        return instance != null ? instance.appInfo.versionCode : 0;
    }

    public static int getTransferCount() {
        return DataTransferStats.getTotalCount();
    }

    /**
     * Without a session a fresh, empty MemoryStats is returned instead of null.
     */
    public MemoryStats getMemoryStats() {
        return getSession() != null ? getSession().getMemoryStats() : new MemoryStats();
    }

    public EventDispatcher getDispatcher() {
        return dispatcher;
    }

    public HeaderStore getHeaders() {
        return headers;
    }

    /**
     * What the speed-test location mode of the feature flags allows.
     */
    public static LocationPolicy getLocationPolicy() {
        // getFeatureFlags() returns null before create(), so calling this first throws a
        // NullPointerException.
        return new LocationPolicy(getFeatureFlags().getSpeedTestLocationMode());
    }

    public void setLocationUpdateInterval(long interval) {
        locationTracker.setUpdateInterval(interval);
    }

    public void refreshLocation() {
        locationTracker.refresh();
    }

    /**
     * The order matters. If LicenseCheck reports DOWNGRADED, a NetPerformException is thrown after
     * the dispatcher, provider and scheduler exist but before storage and perfStats are set.
     */
    public void init() {
        appInfo = AppInfo.load(appContext);

        phoneObserver = new PhoneObserver(appContext, stateManager);
        // Activation fires ACTIVATE through the static instance; deactivation is ignored.
        phoneObserver.setListener(new ActivationListener() {

            @Override
            public void onActivated() {
                instance.stateManager.fire(Events.Kind.ACTIVATE);
            }

            @Override
            public void onDeactivated() {

            }
        });

        // The dispatcher must exist before the provider, and the provider before the event router,
        // because each is passed into the next.
        dispatcher = new EventDispatcher(new DispatchConfig(sdkConfig));
        provider = new DataProvider(dispatcher);
        scheduler = new Scheduler(featureFlags.isTmsTraceEnabled(), this);

        registry.register(optInOutManager);
        alarmScheduler.setListener(this);

        // Runs after the dispatcher, provider and scheduler are built and the opt-in manager is
        // registered, so a downgrade leaves those in place.
        if (LicenseCheck.getStatus() == LicenseCheck.Status.DOWNGRADED) {
            throw new NetPerformException(""
                    + "Invalid downgrade of NetPerform SDK: "
                    + LicenseCheck.getVersion()
                    + "!");
        }

        storage = new RecordStore(appContext, sdkConfig);
        perfStats = UsageStatsStore.loadPerfStats();

        installCrashHandler();

        usageTracker.start();

        eventRouter = new EventRouter(provider);
        connectivity.start();

        // Must run after connectivity has started and before the remaining components are created;
        // its result only sets the enabled flag.
        enabled = isAllowedProcess();
        logBuffer = new LogBuffer(appContext);

        // Needs storage, which is created above, so it cannot move before the licence check.
        filter = new EventFilter(storage);

        configUpdater = new RemoteConfigUpdater(new FileConfigRepository(sdkConfig), appContext, sdkConfig);
        registry.register(configUpdater);

        // The final step of init(), run after every component is built.
        LicenseCheck.verify();
    }

    /**
     * Passes the priority to the location tracker, then, if a session exists, posts a location
     * refresh with a 10000 delay on the session's UI handler. Exceptions are logged, not thrown.
     */
    public void onTrigger(int priority) {
        try {
            locationTracker.handleTrigger(priority);
            if (instance.session != null) {
                instance.session.uiHandler.postDelayed(locationTracker::refresh, 10000);
            }
        } catch (Exception e) {
            logException(e);
        }
    }

    /**
     * Fills in opt-in state only when it is unknown, schedules the heartbeat alarm and then starts
     * the services, without the lock used by startMonitoring.
     */
    public void release() {
        optInOutManager.initIfUnknown();
        scheduleAlarm();
        startServices();
    }

    /**
     * Marked urgent and carrying the JSON text as its payload; it is dropped if no session exists.
     */
    public void logEvent(JsonObject event) {
        TaskRequest task = new TaskRequest();
        task.setUrgent();
        task.setPayload(event.toString());
        dispatchEvent(task);
    }

    public void flushEvents() {
        if (session != null) {
            session.getUploader().flush();
        }
    }

    /**
     * Marked deferred with the callback attached. This Monitor is unregistered from TaskExecutor
     * before the request is dispatched, and the request is dropped if no session exists.
     */
    public void logEventWithCallback(JsonObject message, TaskListener callback) {
        TaskRequest task = new TaskRequest(callback);
        task.setDeferred();
        task.setPayload(message.toString());
        TaskExecutor.unregister(this);
        dispatchEvent(task);
    }

    public Snapshot getCurrentState() {
        return session != null ? session.getSnapshot() : null;
    }

    public void setPolicy(Policy policy) {
        if (eventRouter != null) {
            eventRouter.applyPolicy(policy);
        }
    }

    public CellRecord[] getCellInfos() {
        return session != null ? session.getCellStats().getCells() : null;
    }

    public ServiceStateSnapshot getDeviceState() {
        if (session != null) {
            return session.getServiceState();
        }
        return ServiceStateSnapshot.empty();
    }

    public void addHeader(Header header) {
        headers.add(header);
    }

    /**
     * The session's RadioStats object is reset and then returned, so the caller gets the shared
     * instance just cleared. Without a session a new object is returned.
     */
    public RadioStats getRadioStats() {
        if (session != null) {
            session.getRadioStats().reset();
            return session.getRadioStats();
        } else {
            return new RadioStats();
        }
    }

    public SpeedTester getSpeedTester() {
        return session != null ? session.getSpeedTester() : new SpeedTester(WifiInfoProvider.getInstance(), this);
    }

    /**
     * A notify-type request with no payload, which carries only the callback.
     */
    public void logAction(TaskListener callback) {
        TaskRequest task = new TaskRequest(callback);
        task.setNotify();
        dispatchEvent(task);
    }

    public JsonObject getUserId() {
        return this.session != null ? session.getUserIdBuilder().build() : null;
    }

    /**
     * Sends an opt-out carrying this upload task. When its result arrives, transfer stats are
     * reset and the opt-in is recorded again. A non-null listener is then called on the main
     * executor with the current user id.
     */
    public void setUserIdChangeListener(final NetPerformContext.UserIdChangeListener listener) {
        UploadTask onOptOutAsyncTask = new UploadTask() {
            @Override
            public void onResult(TaskResult result) {
                DataTransferStats.reset();
                optInOutManager.recordOptIn();

                if (listener != null) {
                    ExecutorHolder.getMain().execute(() -> notifyListener(listener));
                }
            }

            private static void notifyListener(NetPerformContext.UserIdChangeListener listener) {
                listener.onUserIDChanged(NetPerformContext.getUserID());
            }
        };

        optInOutManager.sendOptOut(onOptOutAsyncTask);
    }

    /**
     * Writes nothing unless the METADATA file already exists. Each header becomes a "tag_headers"
     * record such as "core=2#" for name "core" and version "2", and each record is written
     * asynchronously.
     */
    void saveHeaders() {
        if (FileStore.exists(TmDataLogger.METADATA)) {
            for (Header header : headers.getAll()) {
                saveTag("tag_headers", header.getName() + "=" + header.getVersion() + "#");
            }
        }
    }

    /**
     * The listener is wrapped in an adapter and added before the opt-in, and the opt-in happens
     * before the services start. If the lock is held, even the listener is not added.
     */
    public void startMonitoring(NetPerformStateListener listener) {
        if (lock.tryLock()) {
            try {
                if (listener != null) {
                    stateManager.addListener(new StateListenerAdapter(stateManager, listener));
                }

                optInOutManager.optIn();
                startServices();
            } finally {
                lock.unlock();
            }
        }
    }

    /**
     * A null name or value is ignored. Both strings are encoded with the platform default charset,
     * and nothing is written if pack returns null.
     */
    public void saveTag(String name, String value) {
        if (name != null && value != null) {
            byte[] record = FileStore.pack(name.getBytes(), value.getBytes());

            if (record != null) {
                this.saveMetadata(record);
            }

        }
    }

    /**
     * Returns at once; the write runs on the IO executor, so writes made in sequence are not
     * confirmed on return.
     */
    public void writeBytes(byte[] data, String filename) {
        ExecutorHolder.getIoExecutor().execute(() -> writeFile(data, filename));
    }

    /**
     * Only ids accepted by the filter are dispatched. Every task is then logged, with a flag
     * saying whether its id was among the accepted ones.
     */
    @Override
    public void onRemoteTasks(List<RemoteTask> tasks) {
        List<Long> result = filter.filter(tasks);
        for (long id : result) {
            dispatcher.dispatch(id);
        }

        for (RemoteTask task : tasks) {
            RemoteTaskLog.log(task, result.contains(task.getId()));
        }
    }

    /**
     * Phases not listed here need no action on entry.
     */
    @Override
    public void onPhaseEntered(Events.Phase phase) {
        switch (phase) {
            case STARTING:
                onStarting();
                break;
            case ACTIVE:
                onActive();
                break;
            case INACTIVE:
                onInactive();
                break;
            case HEARTBEAT:
                onHeartbeatStarted();
                break;
            default:
                break;
        }
    }

    /**
     * Only leaving ACTIVE or HEARTBEAT has an effect.
     */
    @Override
    public void onPhaseExited(Events.Phase phase) {
        switch (phase) {
            case ACTIVE:
                onActiveEnded();
                break;
            case HEARTBEAT:
                onHeartbeatEnded();
                break;
            default:
                break;
        }
    }

    public DataProvider getProvider() {
        return provider;
    }

    /**
     * TaskHelper is checked first, then connectivity, so an id matching both goes to TaskHelper.
     * Any id matching neither goes to the config updater.
     */
    @Override
    public void onTaskDue(long id) {
        boolean isTask = TaskHelper.isDue(id);
        boolean isConn = ConnectivityMonitor.isConnectivityEvent(id);

        if (isTask) {
            TaskHelper.handleDue(id);
        } else if (isConn) {
            connectivity.handleTrigger(id);
        } else {
            configUpdater.applyIfNewer(id);
        }
    }

    public ConnectivityMonitor getConnectivity() {
        return connectivity;
    }

    public boolean isEnabled() {
        return enabled;
    }

    /**
     * These TaskListener callbacks are left empty, so registering in onStarting triggers no work
     * here.
     */
    @Override
    public void onStart() {
        // intentional
    }

    @Override
    public void onStarted(TaskResult result) {
        // intentional
    }

    @Override
    public void onSucceeded(TaskResult result) {
        // intentional
    }

    @Override
    public void onFailed(TaskResult result) {
        // intentional
    }

    public LogBuffer getLogBuffer() {
        return logBuffer;
    }

    /**
     * The heartbeat alarm starts the scheduler and notifies the session if one exists. The safety
     * alarm, set by scheduleAfterReboot, starts the scheduler with the reboot reason. Any other id
     * is ignored.
     */
    @Override
    public void onAlarm(int id) {
        if (id == HEARTBEAT_ALARM_ID) {
            getScheduler().start(Scheduler.StartReason.OnStartFromScheduler);
            if (session != null) {
                session.onScheduledStart();
            }
        } else if (id == SAFETY_ALARM_ID) {
            getScheduler().start(Scheduler.StartReason.OnStartScheduledAfterReboot);
        }
    }

    public PhoneObserver getPhoneObserver() {
        return phoneObserver;
    }

    /**
     * Under the same tryLock as startMonitoring, this adds the wrapped listener, records the
     * opt-out and clears the StateManager.
     */
    public void stopListening(NetPerformStateListener listener) {
        if (lock.tryLock()) {
            try {
                if (listener != null) {
                    stateManager.addListener(new StateListenerAdapter(stateManager, listener));
                }

                optInOutManager.optOut();
                stateManager.clear();
            } finally {
                lock.unlock();
            }
        }
    }

    public TrackerCache.SessionTracker getSessionTracker() {
        return session != null ? session.getSessionTracker() : null;
    }

    public void flushTracker() {
        if (getSessionTracker() != null) {
            getSessionTracker().flush();
        }
    }

    public TrackerCache getTrackerCache() {
        return cache;
    }

    /**
     * Without a session the battery is read directly through BatteryReader.
     */
    public BatteryInfo getBatteryInfo() {
        return session != null ? session.getBatteryInfo() : BatteryReader.read();
    }

    public Scheduler getScheduler() {
        return scheduler;
    }

    public TrackingState getState() {
        return state;
    }

    /**
     * Stops the phone observer and router before pausing the session; phoneObserver must exist, so
     * init() has to have run.
     */
    public void pauseSession() {
        releaseResources();
        if (session != null) {
            session.onPause();
        }
    }

    /**
     * The alarm comes back through onAlarm as SAFETY_ALARM_ID after the warm-up delay.
     */
    public void scheduleAfterReboot() {
        if (alarmScheduler != null) {
            alarmScheduler.scheduleDelayed(SAFETY_ALARM_ID, DEVICE_WARM_UP_TIME);
        }
    }

    public List<AppUsageStats.AppUsageEntry> getInstalledApps() {
        return usageTracker.getEntries();
    }

    /**
     * Builds a new DataAccess over the current session, possibly null, and storage on every call.
     */
    public DataAccess getDataAccess() {
        return new DataAccess(session, storage);
    }

    public Counters getCounters() {
        return counters;
    }

    /**
     * onAlarm compares against these ids to choose the scheduler start reason, so the two must
     * stay distinct.
     */
    private static final int HEARTBEAT_ALARM_ID = 10121984;
    private static final int SAFETY_ALARM_ID = 26031989;
    /**
     * Both values are passed unchanged as delays to the alarm scheduler.
     */
    private static final int HEARTBEAT_DELAY = 3600000;
    private static final int DEVICE_WARM_UP_TIME = 40000;
}
