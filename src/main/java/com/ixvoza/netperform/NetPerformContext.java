package com.ixvoza.netperform;

import android.content.Context;

import com.tm.monitoring.Monitor;

import java.io.IOException;

import app.config.CoreConfig;
import app.config.NetPerformConfigLoader;
import app.json.JsonObject;
import app.net.OptInOutManager;
import app.net.ServiceChecker;
import app.upload.UploadTask;
import app.upload.TaskResult;
import permissions.PermissionChecker;
import sdk.core.platform.PlatformInitializer;

/**
 * The SDK's public entry point: loads the config file, sets up the monitor, starts and stops
 * data collection.
 */
public class NetPerformContext {

    private static Context context;
    private final String configFileName;

    public enum NetPerformEnvironment {
        PRODUCTION,
        PRE_PRODUCTION
    }

    public enum TransmissionFailedReason {
        NOT_ACTIVE,
        UPLOAD_FAILED
    }

    public interface UserIdChangeListener {
        void onUserIDChanged(String userId);
    }

    public interface MessageTransmissionListener {
        void onTransmissionFailed(TransmissionFailedReason reason, String details);

        void onTransmissionSkipped(long remainingIdleTime);

        void onTransmissionSuccess();
    }

    public NetPerformContext(Context context, String configFileName) {
        NetPerformContext.context = context.getApplicationContext();
        this.configFileName = configFileName;
        new PlatformInitializer().init(context);
    }

    /**
     * Loads the config file and sets the monitor up with it. Throws NetPerformException when the
     * config can't be read or doesn't fit this SDK.
     */
    public void init() {
        CoreConfig config;
        try {
            config = NetPerformConfigLoader.loadFromFile(context, configFileName);
        } catch (IOException e) {
            throw new NetPerformException("Config file can't be read: " + configFileName);
        }
        if (config == null) {
            throw new NetPerformException("Config file is empty: " + configFileName);
        }
        Monitor monitor = Monitor.create(context, config);
        monitor.init();
        monitor.release();
    }

    /**
     * Refused (NOT_INITIALIZED) until the monitor's init has completed: its storage is set only
     * once init has passed the licence (downgrade) check.
     */
    public static void start(NetPerformStateListener listener) {
        if (!Monitor.isInitialized() || Monitor.getStorage() == null) {
            listener.onError(NetPerformStateListener.Error.NOT_INITIALIZED);
        } else if (!ServiceChecker.hasRequiredServices(context)) {
            listener.onError(NetPerformStateListener.Error.SERVICES_NOT_DECLARED);
        } else {
            Monitor.getInstance().startMonitoring(listener);
        }
    }

    public static void stop(NetPerformStateListener listener) {
        if (Monitor.isInitialized()) {
            Monitor.getInstance().stopListening(listener);
        }
    }

    public static boolean isDataCollectionActive() {
        return Monitor.isInitialized() && OptInOutManager.isOptedIn();
    }

    /**
     * The id under which this install's data is sent; empty while no session runs.
     */
    public static String getUserID() {
        JsonObject id = Monitor.isInitialized() ? Monitor.getInstance().getUserId() : null;
        return id != null ? id.toString() : "";
    }

    /**
     * Sends what the SDK has collected now.
     */
    public static void uploadMeasurements(final MessageTransmissionListener listener) {
        if (!isDataCollectionActive()) {
            listener.onTransmissionFailed(TransmissionFailedReason.NOT_ACTIVE, "Data collection is not active");
            return;
        }
        Monitor.getInstance().logAction(new UploadTask() {
            @Override
            public void onResult(TaskResult result) {
                if (result.isSuccess()) {
                    listener.onTransmissionSuccess();
                } else {
                    listener.onTransmissionFailed(TransmissionFailedReason.UPLOAD_FAILED, result.getError());
                }
            }
        });
    }

    public static class Permissions {
        /**
         * The permissions the SDK needs that the app hasn't been granted.
         */
        public static String[] getRequiredPermissionsNotGranted() {
            return new PermissionChecker(context).getMissingPermissions().toArray(new String[0]);
        }
    }
}
