/*
 * Application subclass that keeps process-wide state in static fields: the context, the version
 * string, the video-server roster, and the session id, user email and user id. onCreate stores the
 * context, configures log4j, builds the version from the versionName resource plus the package
 * versionCode, and restores the session fields and the serialized roster from the "appData"
 * preferences. The setters write through to those preferences once the application instance
 * exists; called before onCreate, they only log an error. A separate "ui.LoginController"
 * preferences file holds the cached login, password, session id and user id through the cache and
 * clean helpers.
 */
package com.zentarix.client;

import android.app.ActivityManager;
import android.app.Application;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Debug;
import android.os.Environment;

import com.zentarix.client.model.ObjectsRoster;
import com.zentarix.client.model.SessionInfo;
import com.zentarix.client.model.VideoServer;
import com.zentarix.client.ui.StartController;
import com.zentarix.client.utility.AndroidLogAppender;
import com.zentarix.client.utility.DateTimeHelper;
import com.zentarix.client.utility.Logger;
import com.zentarix.client.utility.Utils;

import java.io.IOException;
import java.util.Date;

import org.apache.log4j.Level;
import org.apache.log4j.PatternLayout;
import org.apache.log4j.RollingFileAppender;
import org.apache.log4j.net.TelnetAppender;

import ru.obratec.camera.R;

public class ZentaRixApplication extends Application
{
  /**
   * In each declaration the last name holds the selected value, chosen from the constants listed
   * before it.
   */
  public static final int APP_MODE_ZENTARIX = 0, APP_MODE_INSIGHT = 1, APP_MODE_CAMVIEWER = 2,
      APP_MODE = APP_MODE_CAMVIEWER;

  public static final int CLONE_MODE_NONE = 0, CLONE_MODE_MTS = 1, CLONE_MODE_ILUV = 2, CLONE_MODE_NETBYNET = 3,
      CLONE_MODE = CLONE_MODE_NETBYNET;


  public static String appKey()
  {
    return "YOUR_APP_KEY";
  }

  public static String hockeyAppAppId()
  {
    // A placeholder in the 32-character form that the crash SDK accepts (it rejects any other)
    return "00000000000000000000000000000000";
  }

  public static String flurryAppId()
  {
    return "YOUR_FLURRY_APP_ID";
  }

  public static final boolean LOGGING_ENABLED = true;

  /**
   * Path parts, in order: external storage root, app name folder, process id, formatted timestamp.
   */
  private static final String HEAP_DUMP_TEMPL = "%s/%s/heap_dmp_%d_%s.hprof";

  /**
   * Port for the log4j TelnetAppender, which is added only in debuggable builds.
   */
  private static final int TELNET_PORT = 7080;

  public static final String CACHE_LOGIN = "login", CACHE_PASSW = "password", CACHE_SESSIONID = "sessionId",
      CACHE_UID = "userId";

  public static final int SETTINGS_GET_OR_SAVE_MAX_RETRIES = 2;

  private static final Logger mLog = Logger.getLogger(ZentaRixApplication.class);

  private static String mVersion;

  private static Context mContext = null;

  /**
   * updateRoster replaces the roster whole and this class never changes it in place; reads and
   * writes go through mRosterLock.
   */
  private static ObjectsRoster<VideoServer> mRoster = new ObjectsRoster<VideoServer>();
  private static final Object mRosterLock = new Object();
  /**
   * Millis of the last updateRoster call; stays 0 until the first update in this process and is
   * not restored from preferences.
   */
  private static volatile long mRosterLatestUpd = 0;

  private static String mSessionId = "";
  private static String mUserEmail = "";
  private static long mUserId = 0;
  private static SessionInfo mSessionInfo = null;

  private static ZentaRixApplication mApplication = null;

  @Override
  public void onCreate()
  {
    super.onCreate();
    // Stored first, so the memory-class query below and static getContext callers can use it.
    mContext = getApplicationContext();
    if (LOGGING_ENABLED)
    {
      configLogging();
    }
    // Logged at WARN so the line still appears in non-debuggable builds, where the root level is
    // WARN.
    mLog.warn(String.format("App memory space limit: %d bytes, memory class: %d MB", Runtime.getRuntime().maxMemory(),
              ((ActivityManager) mContext.getSystemService(ACTIVITY_SERVICE)).getMemoryClass()));
    try
    {
      PackageManager pckManager = this.getPackageManager();
      PackageInfo pckInfo = pckManager.getPackageInfo(this.getPackageName(), 0);

      mVersion = getString(R.string.versionName);

      final int zentaRixVersionNumber = pckInfo.versionCode;
      // For example, versionName "2.1" with versionCode 45 gives "2.1.45". If the package lookup
      // throws, mVersion stays null.
      mVersion += "." + zentaRixVersionNumber;

    }
    catch (PackageManager.NameNotFoundException nnf)
    {
      nnf.printStackTrace();
    }

    // Only assigned here. Setters check it, so calls made before onCreate update memory but skip
    // persistence.
    mApplication = this;

    SharedPreferences preferences = getSharedPreferences("appData", Context.MODE_PRIVATE);
    mSessionId = preferences.getString("sessionId", "");
    mUserEmail = preferences.getString("userEmail", "");
    mUserId = preferences.getLong("userId", 0);

    mSessionInfo = new SessionInfo(mSessionId, mUserId);

    try
    {

      // An empty string means no roster was saved. A parsing failure is logged and keeps the empty
      // roster created at class load.
      String rosterSerialized = preferences.getString("roster", "");
      if (!rosterSerialized.equals(""))
      {
        mRoster = Utils.unserializeParcelable(rosterSerialized, ObjectsRoster.CREATOR);
        mLog.debug("loaded roster objects: " + mRoster.objectCount());
      }
      else
      {
        mLog.debug("no saved roster");
      }

    }
    catch (Exception e)
    {
      mLog.error("error reading roster from SharedPreferences: " + e);
    }
  }

  public static Application application()
  {
    return mApplication;
  }

  /**
   * Returns null before onCreate has run.
   */
  public synchronized static Context getContext()
  {
    return mContext;
  }

  public static String getVersion()
  {
    return mVersion;
  }

  /**
   * True when the build is marked debuggable.
   */
  public static boolean isDebug(Context ctx)
  {
    return (ctx.getApplicationInfo().flags & ApplicationInfo.FLAG_DEBUGGABLE) != 0;
  }

  /**
   * Resolves to <external storage>/<app name>/applog.txt.
   */
  public static String getLogPath(Context ctx)
  {
    return String.format("%s/%s/applog.txt", Environment.getExternalStorageDirectory().getAbsolutePath(),
        ctx.getString(R.string.app_name));
  }

  private void configLogging()
  {
    boolean debmode = isDebug(this);
    // configure the log4j logging system

    org.apache.log4j.Logger appLogger = org.apache.log4j.Logger.getRootLogger();
    // Debuggable builds log at DEBUG and also get the Telnet appender; other builds log at WARN.
    if (debmode)
      appLogger.setLevel(Level.DEBUG);
    else
      appLogger.setLevel(Level.WARN);

    appLogger.addAppender(new AndroidLogAppender());

    PatternLayout logLayout = new PatternLayout("%d{ISO8601} %C{1} %M %L %p %m\r\n");

    if (debmode)
    {
      TelnetAppender telnetAppender = new TelnetAppender();
      telnetAppender.setPort(TELNET_PORT);
      if (telnetAppender.requiresLayout())
      {
        telnetAppender.setLayout(logLayout);
      }
      telnetAppender.activateOptions();
      appLogger.addAppender(telnetAppender);
    }

    try
    {
      // Appends to an existing log and rolls over at 4MB. With MaxBackupIndex 0, log4j keeps no
      // backup file. If the file can't be opened, a warning is logged and the other appenders keep
      // working.
      final RollingFileAppender rfAppender = new RollingFileAppender(logLayout, getLogPath(this), true);
      rfAppender.setMaxFileSize("4MB");
      rfAppender.setMaxBackupIndex(0);
      appLogger.addAppender(rfAppender);
    }
    catch (IOException e)
    {
      appLogger.warn(e.getLocalizedMessage());
    }
  }

  public static void makeHeapDump()
  {
    try
    {
      // Writes an hprof file to the path built from HEAP_DUMP_TEMPL; any exception is discarded.
      Debug.dumpHprofData(String.format(HEAP_DUMP_TEMPL, Environment.getExternalStorageDirectory().getAbsolutePath(),
          mContext.getString(R.string.app_name), android.os.Process.myPid(),
          DateTimeHelper.formatTimeGlued().format(new Date(System.currentTimeMillis()))));

    }
    catch (IOException e)
    {

    }
    catch (Exception e)
    {

    }

  }

  /**
   * Returns a new ObjectsRoster built from the current one while holding mRosterLock.
   */
  public synchronized static ObjectsRoster<VideoServer> getRoster()
  {
    synchronized (mRosterLock)
    {
      return new ObjectsRoster<VideoServer>(mRoster);
    }
  }

  /**
   * Replaces the roster, records the time, and saves the serialized roster under "roster" in
   * "appData" with a synchronous commit. Before onCreate, only the in-memory state changes.
   */
  public synchronized static void updateRoster(ObjectsRoster<VideoServer> newRoster)
  {
    mLog.debug("null");

    mLog.debug("updating roster with new, objects count " + (newRoster == null ? "null" : newRoster.objectCount()));
    synchronized (mRosterLock)
    {
      mRoster = new ObjectsRoster<VideoServer>(newRoster);
      mRosterLatestUpd = System.currentTimeMillis();
      if (mApplication != null)
      {
        SharedPreferences prefs = mApplication.getSharedPreferences("appData", Context.MODE_PRIVATE);
        SharedPreferences.Editor ed = prefs.edit();
        String rosterSerialized = Utils.serializeParcelable(mRoster);
        ed.putString("roster", rosterSerialized);
        ed.commit();
      }
      else
      {
        mLog.error("no ZentaRixApplication object");
      }
    }
  }

  public synchronized static long rosterLastUpdateTime()
  {
    return mRosterLatestUpd;
  }

  public synchronized static String sessionId()
  {
    return mSessionId;
  }

  /**
   * Same write-through pattern as the other setters: memory is updated first, then "appData" is
   * committed when the application instance exists.
   */
  public synchronized static void updateSessionId(String newSessionId)
  {
    mSessionId = newSessionId;
    if (mApplication != null)
    {
      SharedPreferences prefs = mApplication.getSharedPreferences("appData", Context.MODE_PRIVATE);
      SharedPreferences.Editor ed = prefs.edit();
      ed.putString("sessionId", mSessionId);
      ed.commit();
    }
    else
    {
      mLog.error("no ZentaRixApplication object");
    }
  }

  public synchronized static String userEmail()
  {
    return mUserEmail;
  }

  public synchronized static boolean isDemo()
  {
    // Demo mode is detected by comparing the stored email, ignoring case, with
    // StartController.demoLogin().
    return mUserEmail.equalsIgnoreCase(StartController.demoLogin());
  }

  public synchronized static void setUserEmail(String newUserEmail)
  {
    mUserEmail = newUserEmail;
    if (mApplication != null)
    {
      SharedPreferences prefs = mApplication.getSharedPreferences("appData", Context.MODE_PRIVATE);
      SharedPreferences.Editor ed = prefs.edit();
      ed.putString("userEmail", mUserEmail);
      ed.commit();
    }
    else
    {
      mLog.error("no ZentaRixApplication object");
    }
  }

  public synchronized static long userId()
  {
    return mUserId;
  }

  public synchronized static void setUserId(long newUserId)
  {
    mUserId = newUserId;
    // The id goes to Utils.setFlurryUserId before it is persisted.
    Utils.setFlurryUserId(newUserId);

    if (mApplication != null)
    {
      SharedPreferences prefs = mApplication.getSharedPreferences("appData", Context.MODE_PRIVATE);
      SharedPreferences.Editor ed = prefs.edit();
      ed.putLong("userId", mUserId);
      ed.commit();
    }
    else
    {
      mLog.error("no ZentaRixApplication object");
    }
  }

  /**
   * Takes the roster reference under the lock, then searches outside it.
   */
  public synchronized static VideoServer getServer(String id)
  {
    mLog.debug("null");

    ObjectsRoster<VideoServer> roster;
    synchronized (mRosterLock)
    {
      roster = mRoster;
    }
    return findServerById(id, roster);
  }


  /**
   * Linear search that returns the first entry whose id equals the given id. Entries with a null
   * id are skipped, and the result is null when the roster or id is null or nothing matches.
   */
  public static VideoServer findServerById(String id, ObjectsRoster<VideoServer> roster)
  {
    VideoServer server = null;
    if ((roster != null) && (id != null))
    {
      final int count = roster.objectCount();
      for (int i = 0; i < count; i++)
      {
        VideoServer s = roster.objectAt(i);
        if (s.id() != null && s.id().equals(id))
        {
          server = s;
          break;
        }
      }
    }
    return server;
  }

  /**
   * Searches while holding mRosterLock.
   */
  public static VideoServer findServerById(String id)
  {
    synchronized (mRosterLock)
    {
      return findServerById(id, mRoster);
    }
  }

  /**
   * Not persisted; onCreate rebuilds it from the stored session id and user id.
   */
  public static void setSessionInfo(SessionInfo si)
  {
    mSessionInfo = si;
  }

  public static SessionInfo sessionInfo()
  {
    return mSessionInfo;
  }

  /**
   * Uses the "ui.LoginController" preferences, not "appData". On the Android editor, putString
   * with null removes the key. The login is kept, and the result is the commit outcome.
   */
  public static boolean cleanCachedSession(Context context)
  {
    SharedPreferences settings = context.getSharedPreferences("ui.LoginController", Context.MODE_PRIVATE);
    SharedPreferences.Editor editor = settings.edit();
    editor.putString(CACHE_SESSIONID, null);
    editor.putString(CACHE_UID, null);
    return editor.commit();
  }

  /**
   * Like cleanCachedSession, but also removes the stored password.
   */
  public static boolean cleanCachedPassword(Context context)
  {
    SharedPreferences settings = context.getSharedPreferences("ui.LoginController", Context.MODE_PRIVATE);
    SharedPreferences.Editor editor = settings.edit();
    editor.putString(CACHE_PASSW, null);
    editor.putString(CACHE_SESSIONID, null);
    editor.putString(CACHE_UID, null);
    return editor.commit();
  }

  /**
   * Stores login, password, session id and user id in one commit; the user id is written as a
   * long.
   */
  public static boolean cacheFullSessionInfo(Context context, String name, String password, SessionInfo sessionInfo)
  {
    SharedPreferences settings = context.getSharedPreferences("ui.LoginController", Context.MODE_PRIVATE);
    SharedPreferences.Editor editor = settings.edit();

    editor.putString(CACHE_LOGIN, name);
    editor.putString(CACHE_PASSW, password);

    editor.putString(CACHE_SESSIONID, sessionInfo.sessionId());
    editor.putLong(CACHE_UID, sessionInfo.userId());

    return editor.commit();
  }

  public static boolean cacheSessionInfo(Context context, SessionInfo sessionInfo)
  {
    SharedPreferences settings = context.getSharedPreferences("ui.LoginController", Context.MODE_PRIVATE);
    SharedPreferences.Editor editor = settings.edit();

    editor.putString(CACHE_SESSIONID, sessionInfo.sessionId());
    editor.putLong(CACHE_UID, sessionInfo.userId());

    return editor.commit();
  }

  public static String getCachedLogin(Context context)
  {
    SharedPreferences settings = context.getSharedPreferences("ui.LoginController", Context.MODE_PRIVATE);
    String login = settings.getString(CACHE_LOGIN, null);
    return login;
  }

  public static String getCachedPassword(Context context)
  {
    SharedPreferences settings = context.getSharedPreferences("ui.LoginController", Context.MODE_PRIVATE);
    String passw = settings.getString(CACHE_PASSW, null);
    return passw;
  }

  /**
   * When the entries are missing, the result has a null session id and user id 0.
   */
  public static SessionInfo getCachedSession(Context context)
  {
    SharedPreferences settings = context.getSharedPreferences("ui.LoginController", Context.MODE_PRIVATE);
    String sessionId = settings.getString(CACHE_SESSIONID, null);
    long userId = settings.getLong(CACHE_UID, 0);
    return new SessionInfo(sessionId, userId);
  }

}
