/*
 * Holds on/off switches and integer location-request modes that other code reads through the
 * is/get accessors, and overwrites them from a JSON config passed to applyConfig. Every value
 * lives in a static field, so all instances share one set of settings, and an applyConfig call on
 * any instance changes what every instance reports. applyConfig only touches keys present in the
 * config; absent keys keep their declared default or the value from an earlier call. Boolean flags
 * arrive as integers in the JSON, where zero means off and any other number means on.
 */
package permissions;

import com.tm.monitoring.Monitor;

import app.net.ErrorReporter;

import org.json.JSONException;
import org.json.JSONObject;

public class FeatureFlags {
  /**
   * Roaming flags
   */
  private static String connTestRoamKey = "flag.conntest.roam";
  /**
   * Starts false and stays false until applyConfig finds its key holding a nonzero number.
   */
  private static boolean connTestRoam = false;

  private static String messageUploadInRoamingKey = "flag.messageupload.inroaming";
  private static boolean messageUploadInRoaming = false;

  /**
   * Apps/User events flags
   */
  private static String callsKey = "flag.calls";
  /**
   * Starts true; only a 0 under its key in a config turns it off.
   */
  private static boolean calls = true;

  /**
   * Location flags
   */
  private static String wifiLocationKey = "flag.location.wifi";
  private static boolean wifiLocation = true;

  private static String cellLocationKey = "flag.location.cell";
  private static boolean cellLocation = true;

  private static String gpsLocationKey = "flag.location.gps";
  private static boolean gpsLocation = true;

  private static String speedTestLocationModeKey = "mode.location.req.speedtest";
  /**
   * Starts at 3, so isSpeedTestLocationRequested reports true before any config arrives; only a
   * config value of 0 makes it report false.
   */
  private static int speedTestLocationMode = 3;

  private static String connTestLocationModeKey = "mode.location.req.conntest";
  /**
   * No initializer, so Java gives it 0 and isConnTestLocationRequested reports false until
   * applyConfig stores a nonzero value; the same holds for the postCall, inCall and fsLoss mode
   * fields below.
   */
  private static int connTestLocationMode;

  private static String postCallLocationModeKey = "mode.location.req.postcall";
  private static int postCallLocationMode;

  private static String inCallLocationModeKey = "mode.location.req.incall";
  private static int inCallLocationMode;

  private static String fsLossLocationModeKey = "mode.location.req.fsloss";
  private static int fsLossLocationMode;

  /**
   * Display "General"
   */
  private static String displayGeneralKey = "flag.display.general";
  private static boolean displayGeneral = true;

  /**
   * Get Wifi-SSID
   */
  private static String wifiSsidKey = "flag.wifi.ssid";
  /**
   * Set independently of wifiSsidStore, which starts true, so the two can disagree until a config
   * sets both.
   */
  private static boolean wifiSsid = false;

  /**
   * PHONE_STATE permission required
   */
  private static String phoneStatePermissionKey = "flag.permissions.required.read_phone_state";

  /**
   * Store Wifi SSID
   */
  private static String wifiSsidStoreKey = "flag.wifi.ssid.store";
  private static boolean wifiSsidStore = true;

  /**
   * CALL_LOG permission required
   */
  private static String callLogPermissionKey = "flag.permissions.required.read_call_log";

  /**
   * Logserver
   */
  private static String logServerKey = "flag.log.server";
  /**
   * Starts false and is readable only through isLogServerEnabled.
   */
  private static boolean logServer = false;

  /**
   * Feedback App
   */
  private static String feedbackAppKey = "flag.feedback.app";

  /**
   * Journey
   */
  private static String journeyKey = "flag.journey";
  private static boolean journey = true;

  /* Journey */
  private static String cellularMobilityKey = "flag.journey.cellular.mobility";
  private static boolean cellularMobility = true;

  private static String wifiMobilityKey = "flag.wifi.mobility";
  private static boolean wifiMobility = true;

  private static String totalWifiDataKey = "flag.data.total.wifi";
  private static boolean totalWifiData = true;

  private static String totalMobileDataKey = "flag.data.total.mobile";
  private static boolean totalMobileData = true;

  private static String appsWifiDataKey = "flag.data.apps.wifi";
  private static boolean appsWifiData = true;

  private static String appsMobileDataKey = "flag.data.apps.mobile";
  private static boolean appsMobileData = true;

  private static String appsCleanupKey = "flag.data.apps.cleanup";
  /**
   * Starts false, unlike the other data flags around it, so isAppsCleanupEnabled is false until a
   * config sets a nonzero value.
   */
  private static boolean appsCleanup = false;

  private static String cellDataKey = "flag.data.cell";
  private static boolean cellData = true;

  private static String extDataKey = "flag.ext.data";
  private static boolean extData = false;

  private static String appsUsageKey = "flag.apps.usage";
  private static boolean appsUsage = true;

  private static String appsInstalledKey = "flag.apps.installed";
  private static boolean appsInstalled = true;

  private static String appsBgTputKey = "flag.apps.bgtput";
  private static boolean appsBgTput = true;

  /* Battery Traces */
  private static String batteryTraceKey = "flag.batterytrace";
  private static boolean batteryTrace = true;

  /* RAT Traces */
  private static String ratTraceKey = "flag.rattrace";
  private static boolean ratTrace = true;

  /* TMS Traces */
  private static String tmsTraceKey = "flag.tmstrace";
  private static boolean tmsTrace = true;

  /* Connection Tests */
  private static String connTestWifiKey = "flag.conntest.wifi";
  private static boolean connTestWifi = true;

  private static String connTestMobileKey = "flag.conntest.mobile";
  private static boolean connTestMobile = true;

  private static String speedTestAutoKey = "flag.speedtest.auto";
  /**
   * Starts false, so isSpeedTestAutoEnabled reports false until a config sets its key to a nonzero
   * number.
   */
  private static boolean speedTestAuto = false;

  /**
   * Reads the key with getInt and turns it into a Boolean; a value getInt can't read as a number,
   * such as a JSON true or a word, is logged through Monitor and yields null instead of throwing.
   * Callers check has(key) first, so a missing key is not the usual cause of null.
   */
  private Boolean parseBooleanFlag(final JSONObject config,
                                   final String key) {
    Boolean flag = null;
    try {
      // Any nonzero integer means on: 1, 7 and -1 all give true, only 0 gives false.
      flag = config.getInt(key) != 0;
    } catch (final JSONException e) {
      Monitor.logException(e);
    }
    return flag;
  }

  public boolean isConnTestWifiEnabled() {
    return connTestWifi;
  }

  public boolean isConnTestMobileEnabled() {
    return connTestMobile;
  }

  public boolean isConnTestRoamEnabled() {
    return connTestRoam;
  }

  public boolean isMessageUploadInRoamingEnabled() {
    return messageUploadInRoaming;
  }

  public boolean isCellLocationEnabled() {
    return cellLocation;
  }

  public boolean isWifiLocationEnabled() {
    return wifiLocation;
  }

  public boolean isGpsLocationEnabled() {
    return gpsLocation;
  }

  /**
   * Any nonzero mode counts as requested, including negative values, because applyConfig stores
   * the config integer without a range check; the other isXLocationRequested methods follow the
   * same rule.
   */
  public boolean isSpeedTestLocationRequested() {
    return speedTestLocationMode != 0;
  }

  public int getSpeedTestLocationMode() {
    return speedTestLocationMode;
  }

  public boolean isConnTestLocationRequested() {
    return connTestLocationMode != 0;
  }

  public int getConnTestLocationMode() {
    return connTestLocationMode;
  }

  public boolean isPostCallLocationRequested() {
    return postCallLocationMode != 0;
  }

  public int getPostCallLocationMode() {
    return postCallLocationMode;
  }

  public boolean isInCallLocationRequested() {
    return inCallLocationMode != 0;
  }

  public int getInCallLocationMode() {
    return inCallLocationMode;
  }

  public boolean isFsLossLocationRequested() {
    return fsLossLocationMode != 0;
  }

  public int getFsLossLocationMode() {
    return fsLossLocationMode;
  }

  public boolean isWifiSsidEnabled() {
    return wifiSsid;
  }

  public boolean isWifiSsidStoreEnabled() {
    return wifiSsidStore;
  }

  public boolean isDisplayGeneralEnabled() {
    return displayGeneral;
  }

  public boolean isJourneyEnabled() {
    return journey;
  }

  public boolean isCellularMobilityEnabled() {
    return cellularMobility;
  }

  public boolean isWifiMobilityEnabled() {
    return wifiMobility;
  }

  public boolean isBatteryTraceEnabled() {
    return batteryTrace;
  }

  public boolean isRatTraceEnabled() {
    return ratTrace;
  }

  public boolean isTmsTraceEnabled() {
    return tmsTrace;
  }

  public boolean isExtDataEnabled() {
    return extData;
  }

  public boolean isSpeedTestAutoEnabled() {
    return speedTestAuto;
  }

  /**
   * Copies each known key found in config into its static field, in the fixed order below.
   * Everything runs inside one try, so the first failure stops the pass: keys handled before it
   * keep their new values, keys after it keep their old ones, and the exception goes to
   * ErrorReporter instead of the caller.
   */
  public void applyConfig(final JSONObject config) {
    try {
      // A null or empty config changes nothing.
      if ((config != null) && (config.length() > 0)) {
        if (config.has(phoneStatePermissionKey)) {
          // This key and callLogPermissionKey are read and unboxed but stored nowhere; if the
          // value can't be read as a number, the null from parseBooleanFlag throws
          // NullPointerException on unboxing and ends the pass at this point.
          parseBooleanFlag(config, phoneStatePermissionKey).booleanValue();
        }
        if (config.has(callLogPermissionKey)) {
          parseBooleanFlag(config, callLogPermissionKey).booleanValue();
        }
        if (config.has(logServerKey)) {
          // Assigning the Boolean to a primitive field unboxes it, so a null from parseBooleanFlag
          // throws NullPointerException here and lands in the outer catch; for example
          // {"flag.log.server": "yes"} leaves logServer and every key handled after it unchanged.
          logServer = parseBooleanFlag(config, logServerKey);
        }
        if (config.has(totalWifiDataKey)) {
          totalWifiData = parseBooleanFlag(config, totalWifiDataKey);
        }
        if (config.has(totalMobileDataKey)) {
          totalMobileData = parseBooleanFlag(config, totalMobileDataKey);
        }
        if (config.has(appsWifiDataKey)) {
          appsWifiData = parseBooleanFlag(config, appsWifiDataKey);
        }
        if (config.has(appsMobileDataKey)) {
          appsMobileData = parseBooleanFlag(config, appsMobileDataKey);
        }
        if (config.has(appsCleanupKey)) {
          appsCleanup = parseBooleanFlag(config, appsCleanupKey);
        }
        if (config.has(cellDataKey)) {
          cellData = parseBooleanFlag(config, cellDataKey);
        }
        if (config.has(appsUsageKey)) {
          appsUsage = parseBooleanFlag(config, appsUsageKey);
        }
        if (config.has(appsInstalledKey)) {
          appsInstalled = parseBooleanFlag(config, appsInstalledKey);
        }
        if (config.has(appsBgTputKey)) {
          appsBgTput = parseBooleanFlag(config, appsBgTputKey);
        }
        if (config.has(connTestWifiKey)) {
          connTestWifi = parseBooleanFlag(config, connTestWifiKey);
        }
        if (config.has(connTestMobileKey)) {
          connTestMobile = parseBooleanFlag(config, connTestMobileKey);
        }
        if (config.has(connTestRoamKey)) {
          connTestRoam = parseBooleanFlag(config, connTestRoamKey);
        }
        if (config.has(messageUploadInRoamingKey)) {
          messageUploadInRoaming = parseBooleanFlag(config, messageUploadInRoamingKey);
        }
        if (config.has(callsKey)) {
          calls = parseBooleanFlag(config, callsKey);
        }
        if (config.has(cellLocationKey)) {
          cellLocation = parseBooleanFlag(config, cellLocationKey);
        }
        if (config.has(wifiLocationKey)) {
          wifiLocation = parseBooleanFlag(config, wifiLocationKey);
        }
        if (config.has(gpsLocationKey)) {
          gpsLocation = parseBooleanFlag(config, gpsLocationKey);
        }
        if (config.has(speedTestLocationModeKey)) {
          // Mode values are stored exactly as getInt returns them, with no zero/nonzero mapping; a
          // non-numeric value throws JSONException straight to the outer catch rather than being
          // logged by parseBooleanFlag.
          speedTestLocationMode = config.getInt(speedTestLocationModeKey);
        }
        if (config.has(connTestLocationModeKey)) {
          connTestLocationMode = config.getInt(connTestLocationModeKey);
        }
        if (config.has(postCallLocationModeKey)) {
          postCallLocationMode = config.getInt(postCallLocationModeKey);
        }
        if (config.has(inCallLocationModeKey)) {
          inCallLocationMode = config.getInt(inCallLocationModeKey);
        }
        if (config.has(fsLossLocationModeKey)) {
          fsLossLocationMode = config.getInt(fsLossLocationModeKey);
        }
        if (config.has(wifiSsidKey)) {
          wifiSsid = parseBooleanFlag(config, wifiSsidKey);
        }
        if (config.has(wifiSsidStoreKey)) {
          wifiSsidStore = parseBooleanFlag(config, wifiSsidStoreKey);
        }
        if (config.has(displayGeneralKey)) {
          displayGeneral = parseBooleanFlag(config, displayGeneralKey);
        }
        if (config.has(feedbackAppKey)) {
          // Read and unboxed only, like the permission keys above; an unreadable value here still
          // stops the keys that follow.
          parseBooleanFlag(config, feedbackAppKey).booleanValue();
        }
        if (config.has(journeyKey)) {
          journey = parseBooleanFlag(config, journeyKey);
        }
        if (config.has(cellularMobilityKey)) {
          cellularMobility = parseBooleanFlag(config, cellularMobilityKey);
        }
        if (config.has(wifiMobilityKey)) {
          wifiMobility = parseBooleanFlag(config, wifiMobilityKey);
        }
        if (config.has(batteryTraceKey)) {
          batteryTrace = parseBooleanFlag(config, batteryTraceKey);
        }
        if (config.has(ratTraceKey)) {
          ratTrace = parseBooleanFlag(config, ratTraceKey);
        }
        if (config.has(tmsTraceKey)) {
          tmsTrace = parseBooleanFlag(config, tmsTraceKey);
        }
        if (config.has(extDataKey)) {
          extData = parseBooleanFlag(config, extDataKey);
        }
        if (config.has(speedTestAutoKey)) {
          speedTestAuto = parseBooleanFlag(config, speedTestAutoKey);
        }
      }
    } catch (final Exception e) {
      // Reported under this class's name; failures inside the try reach no caller, so a partly
      // applied config looks the same to callers as a fully applied one.
      ErrorReporter.report(FeatureFlags.class.getName(), e);
    }
  }

  /**
   * Reflects the last config that reached logServerKey, or the false default.
   */
  public boolean isLogServerEnabled() {
    return logServer;
  }

  public boolean isTotalWifiDataEnabled() {
    return totalWifiData;
  }

  public boolean isTotalMobileDataEnabled() {
    return totalMobileData;
  }

  public boolean isAppsWifiDataEnabled() {
    return appsWifiData;
  }

  public boolean isAppsMobileDataEnabled() {
    return appsMobileData;
  }

  public boolean isAppsCleanupEnabled() {
    return appsCleanup;
  }

  public boolean isCellDataEnabled() {
    return cellData;
  }

  public boolean isAppsUsageEnabled() {
    return appsUsage;
  }

  public boolean isAppsInstalledEnabled() {
    return appsInstalled;
  }

  public boolean isAppsBgTputEnabled() {
    return appsBgTput;
  }

  public boolean isCallsEnabled() {
    return calls;
  }
}
