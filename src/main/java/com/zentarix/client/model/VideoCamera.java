/*
 * Holds the client-side state of one video camera: name, online and payment status, viewing
 * rights, boost settings, tariff, detector and notification settings, and the local stream
 * addresses. The camera is Parcelable, so the Parcel constructor must read fields in exactly the
 * order writeToParcel writes them. setSourceUrl must be called before setServerInfo, because
 * setServerInfo rebuilds the local RTSP URL from the stored source URL and builds the FLV URL
 * prefix that localFlvURL completes with a quality digit. compareTo orders cameras for lists, and
 * statusStr and notifyString turn the flags into localized text.
 */
package com.zentarix.client.model;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Parcel;
import android.os.Parcelable;

import com.zentarix.client.ZentaRixApplication;
import com.zentarix.client.utility.Logger;
import com.zentarix.client.utility.StringWithNumbers;

import java.net.URI;
import java.util.ArrayList;
import java.util.Locale;

import org.apache.commons.lang3.StringUtils;
import org.json.JSONException;
import org.json.JSONObject;

import ru.obratec.camera.R;

public final class VideoCamera implements Parcelable, Comparable<VideoCamera> {
    private static final Logger mLog = Logger.getLogger(VideoCamera.class);

    /**
     * Static and shared by every instance; nothing in this class reads or writes it.
     */
    public static boolean allHaveFreeTariff = true;
    private Integer mId;
    private String mName = "";
    private Boolean mIsOnline = false;
    private Boolean mIsPaid = false;
    private String mInactivityReason = "";
    private boolean mHasRemoteArchive = false;

    private boolean mArchiveViewAllowed = false;
    private boolean mLiveViewAllowed = false;
    private boolean mHasPushStatus;
    private boolean mHasPush;

    // Первоначальный источник камеры
    private String mSourceUrl = "";
    /**
     * Derived by setServerInfo; stays empty until that method runs with a non-empty source URL.
     */
    private String mLocalRtspUrl = "";
    // Формат ссылки для получения FLV потоков в зависимости от качества
    private String mLocalFlvFormat = "";
    // Время для упреждения кеширования предпросмотра
    private long mPreviewTimestamp = 0;

    /**
     * Network level from the server; the default of 1 maps to QUALITY_HIGH in qualityForValue.
     */
    private double mServerCloudNetworkLevelValue = 1;
    // Значение параметра - возможность разгоняться
    private boolean mRightsBoostActive = false;
    private Integer mRightsBoostIncLimit = 0;
    private Integer mRightsBoostCost = 0;
    private String mRightsBoostOption = "";
    private Integer mRightsLimit = 0;
    private boolean mRightsActive = false;

    private Integer mRotation = 0;

    private boolean mMotionDetectorEnabled = false;
    private boolean mSoundDetectorEnabled = false;
    private boolean mMotionDetectorRequestOk = false;
    private boolean mSoundDetectorRequestOk = false;
    private boolean mTemperatureAlertEnabled = false;

    private boolean mHasFreeTariff = false;
    private boolean mHasTariff = false;
    private String mTariffId = "";

    private Integer mUsages = 0;
    private Integer mWidth;
    private Integer mHeight;

    private OffOnAuto mAlertsMode;
    private boolean mAlertsMuted;
    private NaOffOn mScheduleMuted;
    private boolean mLocationMuted;

    private NaOffOn mNotifyMotion;
    private NaOffOn mNotifySound;
    private NaOffOn mNotifySensors;
    private NaOffOn mNotifyStatus;

    private OffOnAuto mOnlineMode;
    private boolean mConnected;
    private NaOffOn mScheduleOffline;
    private boolean mNotifySettingsRequestOk;
    private boolean mNotifyStatusHasPush;
    private boolean mNotifyStatusPushOff;
    private boolean mNotifyStatusHasSms;
    private boolean mNotifyStatusSmsOff;
    private boolean mNotifyStatusHasEmail;
    private boolean mNotifyStatusEmailOff;
    private boolean mNotifyStatusHasJabber;
    private boolean mNotifyStatusJabberOff;

    private CameraBinaryPreview mPreview;
    /**
     * The three quality levels; qualityForValue returns them, and localFlvURL appends their number
     * to the stream URL.
     */
    public static final int QUALITY_LOW = 0;
    public static final int QUALITY_MIDDLE = 1;
    public static final int QUALITY_HIGH = 2;

    /**
     * Name of the SharedPreferences file holding the per-camera flags for sound in the background.
     */
    private static final String IS_CAMERA_STREAM_SOUND_IN_BG = "IS_CAMERA_STREAM_SOUND_IN_BG";


    /**
     * Accepts 0 and any positive id; a negative id throws, so no camera is created with it.
     */
    public VideoCamera(int id) {
        if (id < 0) {
            throw new IllegalArgumentException("Illegal camera identifier!");
        }
        mId = id;
    }

    /**
     * Rebuilds a camera from a Parcel. Each read must match the type and position of the matching
     * write in writeToParcel; swapping two lines shifts every later field. Booleans come back from
     * ints, where any non-zero value means true. The enum fields use readSerializable, so a null
     * written for them reads back as null.
     */
    public VideoCamera(Parcel in) {
        mId        = in.readInt();
        mName      = in.readString();
        mIsOnline  = in.readInt() != 0 ;
        mIsPaid    = in.readInt() != 0 ;
        mInactivityReason = in.readString();
        mHasRemoteArchive = in.readInt() != 0 ;
        mLocalRtspUrl   = in.readString();
        mLocalFlvFormat = in.readString();

        mHasPushStatus            = in.readInt() != 0;
        mMotionDetectorEnabled    = in.readInt() != 0;
        mSoundDetectorEnabled     = in.readInt() != 0;
        mMotionDetectorRequestOk  = in.readInt() != 0;
        mSoundDetectorRequestOk   = in.readInt() != 0;
        mNotifySettingsRequestOk  = in.readInt() != 0;

        mRightsBoostActive        = in.readInt() != 0;
        mRightsBoostIncLimit      = in.readInt();
        mRightsBoostCost          = in.readInt();
        mRightsBoostOption        = in.readString();
        mRotation                 = in.readInt();
        mRightsLimit              = in.readInt();
        mRightsActive             = in.readInt() != 0;
        mHasPush                  = in.readInt() != 0;
        mNotifyStatusHasPush      = in.readInt() != 0;
        mNotifyStatusPushOff      = in.readInt() != 0;
        mNotifyStatusHasSms       = in.readInt() != 0;
        mNotifyStatusSmsOff       = in.readInt() != 0;
        mNotifyStatusHasEmail     = in.readInt() != 0;
        mNotifyStatusEmailOff     = in.readInt() != 0;
        mNotifyStatusHasJabber    = in.readInt() != 0;
        mNotifyStatusJabberOff    = in.readInt() != 0;
        mHasTariff                = in.readInt() != 0;
        mHasFreeTariff            = in.readInt() != 0;
        mTariffId                 = in.readString();
        mWidth                    = in.readInt();
        mHeight                   = in.readInt();
        mTemperatureAlertEnabled  = in.readInt() != 0;
        mArchiveViewAllowed       = in.readInt() != 0;
        mLiveViewAllowed          = in.readInt() != 0;
        mUsages                   = in.readInt();

        mAlertsMode                = (OffOnAuto) in.readSerializable();
        mAlertsMuted               = ( in.readInt() != 0 );
        mScheduleMuted             = (NaOffOn) in.readSerializable();
        mLocationMuted             = ( in.readInt() != 0 );
        mNotifyMotion              = (NaOffOn) in.readSerializable();
        mNotifySound               = (NaOffOn) in.readSerializable();
        mNotifySensors             = (NaOffOn) in.readSerializable();
        mNotifyStatus              = (NaOffOn) in.readSerializable();
        mOnlineMode                = (OffOnAuto) in.readSerializable();
        mConnected                 = in.readInt() != 0;
        mScheduleOffline           = (NaOffOn) in.readSerializable();
    }


    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // Each write here has a matching read at the same position in the Parcel constructor;
        // booleans go out as 1 or 0 ints.
        dest.writeInt(mId);
        dest.writeString(mName);
        dest.writeInt(mIsOnline ? 1 : 0);
        dest.writeInt(mIsPaid ? 1 : 0);
        dest.writeString(mInactivityReason);
        dest.writeInt(mHasRemoteArchive ? 1 : 0);
        dest.writeString(mLocalRtspUrl);
        dest.writeString(mLocalFlvFormat);

        dest.writeInt(mHasPushStatus ? 1 : 0);
        dest.writeInt(mMotionDetectorEnabled ? 1 : 0);
        dest.writeInt(mSoundDetectorEnabled ? 1 : 0);
        dest.writeInt(mMotionDetectorRequestOk ? 1 : 0);
        dest.writeInt(mSoundDetectorRequestOk ? 1 : 0);
        dest.writeInt(mNotifySettingsRequestOk ? 1 : 0);

        dest.writeInt(mRightsBoostActive ? 1 : 0);
        dest.writeInt(mRightsBoostIncLimit);
        dest.writeInt(mRightsBoostCost);
        dest.writeString(mRightsBoostOption);
        dest.writeInt(mRotation);
        dest.writeInt(mRightsLimit);
        dest.writeInt(mRightsActive ? 1 : 0);
        dest.writeInt(mHasPush ? 1 : 0);
        dest.writeInt(mNotifyStatusHasPush ? 1 : 0);
        dest.writeInt(mNotifyStatusPushOff ? 1 : 0);
        dest.writeInt(mNotifyStatusHasSms ? 1 : 0);
        dest.writeInt(mNotifyStatusSmsOff ? 1 : 0);
        dest.writeInt(mNotifyStatusHasEmail ? 1 : 0);
        dest.writeInt(mNotifyStatusEmailOff ? 1 : 0);
        dest.writeInt(mNotifyStatusHasJabber ? 1 : 0);
        dest.writeInt(mNotifyStatusJabberOff ? 1 : 0);
        dest.writeInt(mHasTariff ? 1 : 0);
        dest.writeInt(mHasFreeTariff ? 1 : 0);
        dest.writeString(mTariffId);
        // writeInt takes a primitive int, so the Integer width and height are unboxed here.
        dest.writeInt(mWidth);
        dest.writeInt(mHeight);
        dest.writeInt(mTemperatureAlertEnabled ? 1 : 0);
        dest.writeInt(mArchiveViewAllowed ? 1 : 0);
        dest.writeInt(mLiveViewAllowed ? 1 : 0);
        dest.writeInt(mUsages);
        dest.writeSerializable(mAlertsMode);
        dest.writeInt(mAlertsMuted ? 1 : 0);
        dest.writeSerializable(mScheduleMuted);
        dest.writeInt(mLocationMuted ? 1 : 0);
        dest.writeSerializable(mNotifyMotion);
        dest.writeSerializable(mNotifySound);
        dest.writeSerializable(mNotifySensors);
        dest.writeSerializable(mNotifyStatus);
        dest.writeSerializable(mOnlineMode);
        dest.writeInt(mConnected ? 1 : 0);
        dest.writeSerializable(mScheduleOffline);
    }

    /**
     * Adds the server name only when needed. If the server is itself a camera holding at most one
     * object, the bare name is returned. Otherwise the result is, for example, "Door (Office)" for
     * camera "Door" on server "Office".
     */
    public String fullName(VideoServer server) {
        if (server.isCamera() && (server.objectCount() <= 1)) {
            return mName;
        } else {
            return mName + " (" + server.name() + ")";
        }
    }

    public Integer id() {
        return mId;
    }

    public int usages() {
        return mUsages;
    }

    public void setUsages(int usages) {
        mUsages = usages;
    }

    public void setRotation(int rotation) {
        mRotation = rotation;
    }

    public int rotation() {
        return mRotation;
    }

    public void setRightsLimit(int limit) {
        mRightsLimit = limit;
    }

    public int rightsLimit() {
        return mRightsLimit;
    }

    public void setRightsActive(boolean isActive) {
        mRightsActive = isActive;
    }

    public boolean rightsActive() {
        return mRightsActive;
    }

    public void setRightsBoostActive(boolean flag) {
        mRightsBoostActive = flag;
    }

    public boolean rightsBoostActive() {
        return mRightsBoostActive;
    }

    public void setRightsBoostIncLimit(int increasing_limit) {
        mRightsBoostIncLimit = increasing_limit;
    }

    public int rightsBoostIncLimit() {
        return mRightsBoostIncLimit;
    }

    public void setRightsBoostCost(int cost) {
        mRightsBoostCost = cost;
    }

    public int rightsBoostCost() {
        return mRightsBoostCost;
    }

    /**
     * A null option becomes the empty string, so rightsBoostOption never returns null.
     */
    public void setRightsBoostOption(String option) {
        if (option != null) {
            mRightsBoostOption = option;
        } else {
            mRightsBoostOption = "";
        }
    }

    public String rightsBoostOption() {
        return mRightsBoostOption;
    }

    /**
     * A null name becomes the empty string. compareTo, toString and the preference key all rely on
     * the name being non-null.
     */
    public void setName(String name) {
        if (name != null) {
            mName = name;
        } else {
            mName = "";
        }
    }

    public String name() {
        return mName;
    }

    public void setOnlineStatus(boolean value) {
        mIsOnline = value;
    }

    public boolean isOnline() {
        return mIsOnline;
    }

    public void setPaid(boolean isPaid) {
        mIsPaid = isPaid;
    }

    public boolean isPaid() {
        return mIsPaid;
    }

    public void setInactivityReason(String reason) {
        if (reason != null) {
            mInactivityReason = reason;
        } else {
            mInactivityReason = "";
        }
    }

    public String inactivityReason() {
        return mInactivityReason;
    }

    @Override
    public int compareTo(VideoCamera another) {
        if (isOnline() != another.isOnline() || mIsPaid != another.isPaid()) {
            if (isOnline() && mIsPaid) {
                return -1;
            }
            if (another.isOnline() && another.isPaid()) {
                return 1;
            }
            if (isOnline()) {
                return -1;
            }
            if (another.isOnline()) {
                return 1;
            }
        }

        // Names are upper-cased in the default locale before StringWithNumbers compares them, so
        // letter case does not affect the order.
        return StringWithNumbers.compare(mName.toUpperCase(Locale.getDefault()), another.name().toUpperCase(Locale.getDefault()));
    }

    //Preview only
    public void setPreview(CameraBinaryPreview preview) {
        mPreview = preview;
    }

    public CameraBinaryPreview preview() {
        return mPreview;
    }

    // Support only
    public void setHasRemoteArchive(boolean camHasRemoteArchive) {
        mHasRemoteArchive = camHasRemoteArchive;
    }

    public boolean hasRemoteArchive() {
        return mHasRemoteArchive;
    }

    public void setHasPush(boolean camHasPush) {
        mHasPush = camHasPush;
    }

    public boolean hasPush() {
        return mHasPush;
    }

    public void setHasPushStatus(boolean camHasPushStatus) {
        mHasPushStatus = camHasPushStatus;
    }

    public boolean hasPushStatus() {
        return mHasPushStatus;
    }

    public void setNotifyStatusHasPush(boolean value) {
        mNotifyStatusHasPush = value;
    }

    public boolean notifyStatusHasPush() {
        return mNotifyStatusHasPush;
    }

    public void setNotifyStatusPushOff(boolean value) {
        mNotifyStatusPushOff = value;
    }

    public boolean notifyStatusPushOff() {
        return mNotifyStatusPushOff;
    }

    public void setNotifyStatusHasSms(boolean value) {
        mNotifyStatusHasSms = value;
    }

    public boolean notifyStatusHasSms() {
        return mNotifyStatusHasSms;
    }

    public void setNotifyStatusSmsOff(boolean value) {
        mNotifyStatusSmsOff = value;
    }

    public boolean notifyStatusSmsOff() {
        return mNotifyStatusSmsOff;
    }

    public void setNotifyStatusHasEmail(boolean value) {
        mNotifyStatusHasEmail = value;
    }

    public boolean notifyStatusHasEmail() {
        return mNotifyStatusHasEmail;
    }

    public void setNotifyStatusEmailOff(boolean value) {
        mNotifyStatusEmailOff = value;
    }

    public boolean notifyStatusEmailOff() {
        return mNotifyStatusEmailOff;
    }

    public void setNotifyStatusHasJabber(boolean value) {
        mNotifyStatusHasJabber = value;
    }

    public boolean notifyStatusHasJabber() {
        return mNotifyStatusHasJabber;
    }

    public void setNotifyStatusJabberOff(boolean value) {
        mNotifyStatusJabberOff = value;
    }

    public boolean notifyStatusJabberOff() {
        return mNotifyStatusJabberOff;
    }

    public void setMotionDetectorEnabled(boolean motionDetectorEnabled) {
        mMotionDetectorEnabled = motionDetectorEnabled;
    }

    public boolean motionDetectorEnabled() {
        return mMotionDetectorEnabled;
    }

    public void setSoundDetectorEnabled(boolean soundDetectorEnabled) {
        mSoundDetectorEnabled = soundDetectorEnabled;
    }

    public boolean soundDetectorEnabled() {
        return mSoundDetectorEnabled;
    }

    public void setTemperatureAlertEnabled(boolean enabled) {
        mTemperatureAlertEnabled = enabled;
    }

    public boolean temperatureAlertEnabled() {
        return mTemperatureAlertEnabled;
    }

    public void setMotionDetectorRequestOk(boolean motionDetectorRequestOk) {
        mMotionDetectorRequestOk = motionDetectorRequestOk;
    }

    public boolean motionDetectorRequestOk() {
        return mMotionDetectorRequestOk;
    }

    public void setNotifySettingsRequestOk(boolean notifySettingsRequestOk) {
        mNotifySettingsRequestOk = notifySettingsRequestOk;
    }

    public boolean notifySettingsRequestOk() {
        return mNotifySettingsRequestOk;
    }

    public void setSoundDetectorRequestOk(boolean soundDetectorRequestOk) {
        mSoundDetectorRequestOk = soundDetectorRequestOk;
    }

    public boolean soundDetectorRequestOk() {
        return mSoundDetectorRequestOk;
    }

    /**
     * A null URL is stored as the empty string, which setServerInfo treats as having no source.
     */
    public void setSourceUrl(String sSourceUrl) {
        if (sSourceUrl == null) {
            mSourceUrl = "";
            return;
        }

        mSourceUrl = sSourceUrl;
    }

    public String sourceUrl() {
        return mSourceUrl;
    }

    public String localRtspURL() {
        return mLocalRtspUrl;
    }

    /**
     * Appends the quality number to the prefix built by setServerInfo, so QUALITY_MIDDLE yields a
     * URL ending in "q=1". Before setServerInfo sets the prefix, the result is only the digit.
     */
    public String localFlvURL(int quality) {
        return mLocalFlvFormat + String.valueOf(quality);
    }

    public long previewTimestamp() {
        return mPreviewTimestamp;
    }

    public void setPreviewTimestamp(long ts) {
        mPreviewTimestamp = ts;
    }

    /**
     * A null ip leaves both URLs unchanged. The RTSP URL is derived only when a source URL was set
     * earlier. The FLV prefix is rebuilt only for a non-empty ip, so an empty ip keeps the
     * previous prefix.
     */
    public void setServerInfo(String ip, int localViewPort, String localViewPassword) {
        if (ip == null) {
            return;
        }
        if (!mSourceUrl.equals("")) {
            // An empty ip means no local address is known, so the original source URL is used as
            // is.
            if (ip.equals("")) {
                mLocalRtspUrl = mSourceUrl;
            } else {
                URI uri = null;
                try {
                    uri = new URI(mSourceUrl);
                    // Copies every part of the source URI except the host, which becomes ip. For
                    // example, a source on port 554 with path /live keeps that port and path with
                    // the new host.
                    URI newUri = new URI(uri.getScheme(), uri.getUserInfo(), ip, uri.getPort(), uri.getPath(), uri.getQuery(), uri.getFragment());
                    mLocalRtspUrl = newUri.toString();
                    mLog.debug("Camera new source url: " + mLocalRtspUrl);
                }catch(Exception e) {
                    // If the source URL cannot be parsed or rebuilt, a fixed RTSP URL on the given
                    // ip is used instead and the error is logged.
                    mLocalRtspUrl = "rtsp://user:PASSWORD_PLACEHOLDER@" + ip +"/stream1";
                    mLog.error("Bad url: " + e.toString());
                }
            }
        }
        if (!ip.equals("")) {
            // The port falls back to 9090 when localViewPort is zero or negative. The string ends
            // with "q=" so localFlvURL can add the quality digit.
            mLocalFlvFormat = String.format("http://%s:%d/flv/live?sessionId=%s&server=1&camera=%d&vcodec=flv&vcodec=h264&acodec=mp3&acodec=aac&q=", ip, localViewPort > 0 ? localViewPort : 9090, localViewPassword,mId);
        }
    }

    public void setServerCloudNetworkLevelValue(double value) {
        mServerCloudNetworkLevelValue = value;
    }

    public double serverCloudNetworkLevelValue() {
        return mServerCloudNetworkLevelValue;
    }
    public int serverCloudNetworkLevel() {
        return qualityForValue(mServerCloudNetworkLevelValue);
    }

    /**
     * Lower values mean better quality. 1.0 gives QUALITY_HIGH, 1.05 gives QUALITY_MIDDLE and 1.2
     * gives QUALITY_LOW. The negated test also sends NaN to QUALITY_HIGH, because every comparison
     * with NaN is false.
     */
    public static int qualityForValue(double value) {
        if (!(value > 1.02)) {
            return QUALITY_HIGH;
        }
        if (value <= 1.12) {
            return QUALITY_MIDDLE;
        }
        return QUALITY_LOW;
    }

    public void setHasTariff(boolean hasTariff) {
        mHasTariff = hasTariff;
    }

    public boolean hasTariff() {
        return mHasTariff;
    }

    public void setHasFreeTariff(boolean hasFreeTariff) {
        mHasFreeTariff = hasFreeTariff;
    }

    public boolean hasFreeTariff() {
        return mHasFreeTariff;
    }

    /**
     * Stored as given, null included, unlike the name and reason setters.
     */
    public void setTariffId(String tariffId) {
        mTariffId = tariffId;
    }

    public String tariffId() {
        return mTariffId;
    }

    public void setWidth(int width) {
        mWidth = width;
    }

    public int width() {
        return mWidth;
    }

    public void setHeight(int height) {
        mHeight = height;
    }

    public int height() {
        return mHeight;
    }

    public void setArchiveViewAllowed(boolean value) {
        mArchiveViewAllowed = value;
    }

    public boolean archiveViewAllowed() {
        return mArchiveViewAllowed;
    }

    public void setLiveViewAllowed(boolean value) {
        mLiveViewAllowed = value;
    }

    public boolean liveViewAllowed() {
        return mLiveViewAllowed;
    }

    /**
     * The flag is keyed by the camera's current name, not its id, so a renamed camera reads a
     * different key and gets false until the flag is set again.
     */
    public boolean isStreamSoundInBg(Context context) {
        SharedPreferences prefs = context.getSharedPreferences(IS_CAMERA_STREAM_SOUND_IN_BG, Context.MODE_PRIVATE);
        return prefs.getBoolean(name(), false);
    }

    public void setStreamSoundInBg(Context context,boolean value) {
        SharedPreferences prefs = context.getSharedPreferences(IS_CAMERA_STREAM_SOUND_IN_BG, Context.MODE_PRIVATE);
        SharedPreferences.Editor e = prefs.edit();
        e.putBoolean(name(), value);
        // commit writes the preference synchronously on the calling thread.
        e.commit();
    }

    // Creator
    public static final Creator<VideoCamera> CREATOR = new Creator<VideoCamera>() {
        public VideoCamera createFromParcel(Parcel in) {
            return new VideoCamera(in);
        }

        public VideoCamera[] newArray(int size) {
            return new VideoCamera[size];
        }
    };

    /**
     * Looks the server up in the application's registry. Returns null when no server has serverId;
     * otherwise it returns whatever findCameraById gives for cameraNum.
     */
    public static VideoCamera fromIds(String serverId, int cameraNum) {
        VideoServer server = ZentaRixApplication.getServer(serverId);
        return (server != null) ? server.findCameraById(cameraNum) : null; 
    }
    @Override
    public String toString() {
        return mName;
    }

    /**
     * Three-state setting: NotAvailable means the camera does not offer the option, while Off and
     * On are its values.
     */
    public enum NaOffOn {
        NotAvailable,
        Off,
        On;

        public boolean isAvailable() {
            return !equals(NotAvailable);
        }

        /**
         * Maps to a nullable Boolean: null for NotAvailable, otherwise true only for On.
         */
        public Boolean value() {
            return isAvailable() ? equals(On) : null;
        }

        /**
         * Never yields NotAvailable.
         */
        public static NaOffOn valueOf(boolean value) {
            return value ? On : Off;
        }

        /**
         * Returns On or Off from the boolean at key. If the key is missing or is not a boolean,
         * the JSONException is printed and NotAvailable is returned.
         */
        public static NaOffOn fromJsonBoolean(JSONObject obj, String key) {
            NaOffOn result = NotAvailable;
            try {
                if (obj.getBoolean(key)) {
                    result = On;
                }
                else {
                    result = Off;
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
            return result;
        }
    };

    public static enum OffOnAuto {
        OFF, ON, AUTO;
        /**
         * Case-insensitive: "auto" and "on" map to AUTO and ON, and any other string gives OFF.
         */
        public static OffOnAuto fromString(String value) {
            return value.equalsIgnoreCase("auto") ? AUTO : value.equalsIgnoreCase("on") ? ON : OFF;
        }
        /**
         * Gives the lower-case form that fromString accepts, so the two methods round-trip.
         */
        public String toString() {
            switch (this) {
                case OFF:
                    return "off";
                case ON:
                    return "on";
                default:
                    return "auto";
            }
        }
    };

    /**
     * Parses through OffOnAuto.fromString, so any unknown text sets OFF.
     */
    public void setAlertsMode(String value) {
        setAlertsMode(OffOnAuto.fromString(value));
    }
    public void setAlertsMode(OffOnAuto value){
        mAlertsMode = value;
    }

    public OffOnAuto alertsMode() {
        return mAlertsMode;
    }

    public void setAlertsMuted(boolean value) {
        mAlertsMuted = value;
    }

    public void setScheduleMuted(NaOffOn value) {
        mScheduleMuted = value;
    }

    public void setLocationMuted(boolean value) {
        mLocationMuted = value;
    }

    public boolean alertsMuted() {
        return mAlertsMuted;
    }

    public NaOffOn scheduleMuted() {
        return mScheduleMuted;
    }

    public boolean locationMuted() {
        return mLocationMuted;
    }

    public void setNotifyMotion(NaOffOn value) {
        mNotifyMotion = value;
    }

    public NaOffOn notifyMotion() {
        return mNotifyMotion;
    }

    public void setNotifySound(NaOffOn value) {
        mNotifySound = value;
    }

    public NaOffOn notifySound() {
        return mNotifySound;
    }

    public void setNotifySensors(NaOffOn value) {
        mNotifySensors = value;
    }

    public NaOffOn notifySensors() {
        return mNotifySensors;
    }

    public void setNotifyStatus(NaOffOn value) {
        mNotifyStatus = value;
    }

    public NaOffOn notifyStatus() {
        return mNotifyStatus;
    }

    /**
     * Collects one localized label for each of the four notify settings that is On. NotAvailable
     * and Off add nothing.
     */
    private ArrayList<String> notifyStrings (Context context) {
        ArrayList<String> result = new ArrayList<String>();
        if (mNotifyMotion == NaOffOn.On) {
            result.add(context.getString( R.string.vAlert_cbMotion) );
        }
        if (mNotifySound == NaOffOn.On) {
            result.add(context.getString( R.string.vAlert_cbSound) );
        }
        if (mNotifySensors == NaOffOn.On) {
            result.add(context.getString( R.string.vAlert_cbTemperature) );
        }
        if (mNotifyStatus == NaOffOn.On) {
            result.add(context.getString( R.string.vAlert_cbOffline) );
        }
        return result;
    }
    /**
     * Joins the labels with ", ", for example motion and sound together. When no setting is On, it
     * returns the localized all-off text instead of an empty string.
     */
    public String notifyString(Context context) {
        ArrayList<String> result = notifyStrings(context);
        return result.isEmpty()?context.getString(R.string.vAlert_txtAllAlertsTypesOff):
                StringUtils.join(result, ", ");
    }

    /**
     * True when none of the four settings is On; NotAvailable counts the same as Off here.
     */
    public boolean noNotifiesEnabled() {
        return mNotifyMotion != NaOffOn.On &&
                mNotifySound != NaOffOn.On &&
                mNotifySensors != NaOffOn.On &&
                mNotifyStatus != NaOffOn.On;
    }

    public void setOnlineMode(String value) {
        mOnlineMode = OffOnAuto.fromString(value);
    }
    public OffOnAuto onlineMode() {
        return mOnlineMode;
    }

    public void setConnected(boolean value) {
        mConnected = value;
    }
    public boolean connected() {
        return mConnected;
    }

    public void setScheduleOffline(NaOffOn value) {
        mScheduleOffline = value;
    }

    public NaOffOn scheduleOffline() {
        return mScheduleOffline;
    }

    public void setOnlineMode(OffOnAuto value) {
        mOnlineMode = value;
    }
    /**
     * Builds a status line that is empty for a camera that is online and paid. An offline camera
     * that is still connected reads as turned off, or turned off by time when the online mode is
     * AUTO; otherwise it reads as "disconnected" in lower case. For example, an offline,
     * disconnected, unpaid camera gives the lower-cased disconnected text, ", ", then the unpaid
     * text.
     */
    public String statusStr(Context context) {
        String result = "";
        if (!isOnline()) {
            result +=  connected() ? context.getString( onlineMode() == OffOnAuto.AUTO?R.string.vSettings_txtMonitorStatusTurnedOffByTime:R.string.vSettings_txtMonitorStatusTurnedOff)// "turned off"
                    : context.getString(R.string.vSettings_txtMonitorStatusDisconnected).toLowerCase(Locale.getDefault()) ; // "disconnected"
        }
        if (!isPaid()) {
            // The separator is added only when the offline part already wrote something.
            if (!result.equals("")) {
                result += ", ";
            }
            result += context.getString(R.string.vCameras_txtStatusCameraUnpayed);
        }
        return result;
    }

    /**
     * True only when all four notify settings are NotAvailable, unlike noNotifiesEnabled, which
     * also counts Off.
     */
    public boolean noNotifiesAvailable() {
        return !mNotifyMotion.isAvailable() &&
                !mNotifySound.isAvailable() &&
                !mNotifySensors.isAvailable() &&
                !mNotifyStatus.isAvailable();
    }

    /**
     * AUTO follows the camera's online flag, ON is always true and OFF is always false. In every
     * case the camera must also be connected.
     */
    public boolean isOnlineAndModeNotOff() {
        return ((onlineMode() == OffOnAuto.AUTO) ? isOnline() : (onlineMode() == OffOnAuto.ON)) && mConnected;
    }
}
