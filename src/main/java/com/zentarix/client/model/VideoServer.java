/*
 * Holds one video server's state: a roster of its VideoCamera objects, plus flags and settings
 * such as online status, ownership, plugin capabilities, local network address and firmware update
 * info. Callers fill the fields through setters. Getters and a few derived helpers read them back:
 * the display name, the model-and-version label and camera lookup by id. The class is Parcelable:
 * writeToParcel writes the superclass roster and then each field in a fixed order, and the private
 * Parcel constructor reads them back in that same order, so the two must always change together.
 * Servers sort online first, then by upper-cased name.
 */
package com.zentarix.client.model;

import android.os.Parcel;
import android.os.Parcelable;

import com.zentarix.client.ZentaRixApplication;
import com.zentarix.client.utility.Logger;
import com.zentarix.client.utility.StringWithNumbers;
import com.zentarix.client.utility.Utils;

import java.util.Locale;

import ru.obratec.camera.R;

/**
 * \brief Data model for the server
 *
 */
@SuppressWarnings("serial")
public final class VideoServer
    extends ObjectsRoster<VideoCamera>
    implements Comparable<VideoServer> {

    private static final Logger mLog = Logger.getLogger(VideoServer.class);

    /**
     * Build type value that deviceModelAndVersion replaces with one of two fixed model labels,
     * chosen by the lullaby plugin flag.
     */
    public final static String PHILIPS_M120_BUILD_TYPE = "philips_m120_camera";


    /**
     * Android unmarshals Parcelable objects through a public static field named CREATOR;
     * createFromParcel hands the parcel to the private constructor, and newArray supplies typed
     * arrays for parcelled lists.
     */
    public static final Parcelable.Creator<VideoServer> CREATOR = new Parcelable.Creator<VideoServer>() {
        public VideoServer createFromParcel(Parcel in) {
            return new VideoServer(in);
        }

        public VideoServer[] newArray(int size) {
            return new VideoServer[size];
        }
    };

    // -------------------------------------------------------------------------
    private String mId;
    /**
     * setName turns null into an empty string, so compareTo and toString can use this name without
     * a null check.
     */
    private String mName = "";
    private boolean mStatus;
    /**
     * mLive and mArchive are not among the parcelled fields, so a server restored from a Parcel
     * has both false until their setters run again.
     */
    private boolean mLive;
    private boolean mArchive;
    private boolean mHasNotPaidCameras;
    private String mInactivityReason = "";
    private boolean mArchSpeed;

    private boolean mIsCamera = false;
    private boolean mHasPush = false;
    private boolean mHasRemoteArchive;

    private String mLocalIp = "";
    private int mLocalViewPort = 0;
    private String mLocalViewPassword = "";
    /**
     * Prefix length that goes with mLocalIp. It starts at 24 and changes only when setLocalIp
     * receives an address with a slash suffix.
     */
    private int mLocalNetworkPrefix = 24;
    /**
     * Null or empty means no update is available, as updateAvailable checks; unlike mCurrent and
     * mAvailable, this value is stored exactly as given, null included.
     */
    private String mUpdate = null;
    private String mCurrent = "";
    private String mAvailable = "";

    private String mBuildType = "";

    private boolean mHasIrLedPlugin = false;
    private boolean mHasMotionDetectorPlugin = false;
    private boolean mHasSoundDetectorPlugin = false;
    private boolean mHasPushToTalkPlugin = false;
    private boolean mHasFirmwarePlugin = false;
    private boolean mHasSensorsPlugin = false;
    private boolean mHasLullabyPlugin = false;
    private boolean mHasServerMutePlugin = false;
    private boolean mZoom;
    private boolean mRotatesItself = false;

    private boolean mIsOwner;
    private String mBssid = "";


    /**
     * mModel and mVendor stay null until set; deviceModelAndVersion treats a null model as the
     * signal to fall back to the build type.
     */
    private String mModel = null;
    private String mVendor = null;

    private boolean mHasLocalArchive = false;


    /**
     * Restores a server from a parcel written by <code>writeToParcel()</code>
     * @param in
     */
    private VideoServer(Parcel in) {
        // The superclass restores the camera roster first because writeToParcel writes it first;
        // every read below must match the type and position of the corresponding write, or each
        // later field would be read from the wrong slot.
        super(in);
        mId = in.readString();
        mName = in.readString();
        // Booleans travel as ints, written as 1 or 0, and any nonzero value reads back as true.
        mStatus = in.readInt() != 0;
        mHasNotPaidCameras = in.readInt() != 0;
        mArchSpeed = in.readInt() != 0;
        mInactivityReason = in.readString();
        mIsOwner = in.readInt() != 0;

        mHasRemoteArchive = in.readInt() != 0;
        mZoom = in.readInt() != 0;
        mIsCamera = in.readInt() != 0;
        mHasPush = in.readInt() != 0;
        mLocalIp = in.readString();
        mLocalViewPort = in.readInt();
        mLocalViewPassword = in.readString();

        mLocalNetworkPrefix = in.readInt();
        mUpdate = in.readString();
        mCurrent = in.readString();
        mAvailable = in.readString();
        mBuildType = in.readString();



        mHasIrLedPlugin = in.readInt() != 0;
        mHasMotionDetectorPlugin = in.readInt() != 0;
        mHasSoundDetectorPlugin = in.readInt() != 0;
        mHasPushToTalkPlugin = in.readInt() != 0;
        mHasFirmwarePlugin = in.readInt() != 0;
        mBssid = in.readString();
        mRotatesItself = in.readInt() != 0;
        mHasSensorsPlugin = in.readInt() != 0;
        mHasLullabyPlugin = in.readInt() != 0;
        mHasServerMutePlugin = in.readInt() != 0;
        mModel = in.readString();
        mVendor = in.readString();
        mHasLocalArchive = in.readInt() != 0;

    }

    // -------------------------------------------------------------------------
    /**
     * Constructor
     * @param id
     */
    public VideoServer(String id) {
        super();

        // A null id is rejected here, so id() never returns null for servers built through this
        // constructor.
        if(id == null)
            throw new IllegalArgumentException("Illegal server identifier!");
        mId = id;
    }

    // -------------------------------------------------------------------------
    /* (non-Javadoc)
     * @see java.lang.Object#toString()
     */
    @Override
    public String toString() {
        final StringBuilder result = new StringBuilder();
        // The output depends on the roster size. For a server named "Home", one camera gives
        // "Home", no cameras give "NULL (Home)", and three cameras give each camera's toString
        // joined by Utils.implode inside square brackets.
        int size = mObjRoster.size();
        if(size == 1)
            result.append(mName);
        else if(size == 0)
            result.append("NULL" + " (" + mName + ")");
        else {
            String[] temp = new String[size];
            for (int i = 0; i < size; i++)
                temp[i] = objectAt(i).toString();
            result.append("[").append(Utils.implode(temp)).append("]");
        }
        return result.toString();
    }


    // -------------------------------------------------------------------------
    @Override
    public int describeContents() {
        // Zero tells Android the parcel carries no file descriptors.
        return 0;
    }

    // -------------------------------------------------------------------------
    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // The roster goes first, then the fields in exactly the order the Parcel constructor reads
        // them; a new field must be added at the same position in both methods.
        super.writeToParcel(dest, flags);
        dest.writeString(mId);
        dest.writeString(mName);
        dest.writeInt(mStatus ? 1 : 0);
        dest.writeInt(mHasNotPaidCameras ? 1 : 0);
        dest.writeInt(mArchSpeed ? 1 : 0);
        dest.writeString(mInactivityReason);
        dest.writeInt(mIsOwner ? 1 : 0);

        dest.writeInt(mHasRemoteArchive ? 1 : 0);
        dest.writeInt(mZoom ? 1 : 0);
        dest.writeInt(mIsCamera ? 1 : 0);
        dest.writeInt(mHasPush ? 1 : 0);
        dest.writeString(mLocalIp);
        dest.writeInt(mLocalViewPort);
        dest.writeString(mLocalViewPassword);


        dest.writeInt(mLocalNetworkPrefix);
        dest.writeString(mUpdate);
        dest.writeString(mCurrent);
        dest.writeString(mAvailable);
        dest.writeString(mBuildType);



        dest.writeInt(mHasIrLedPlugin ? 1 : 0);
        dest.writeInt(mHasMotionDetectorPlugin ? 1 : 0);
        dest.writeInt(mHasSoundDetectorPlugin ? 1 : 0);
        dest.writeInt(mHasPushToTalkPlugin ? 1 : 0);
        dest.writeInt(mHasFirmwarePlugin ? 1 : 0);
        dest.writeString(mBssid);
        dest.writeInt(mRotatesItself ? 1 : 0);
        dest.writeInt(mHasSensorsPlugin ? 1 : 0);
        dest.writeInt(mHasLullabyPlugin ? 1 : 0);
        dest.writeInt(mHasServerMutePlugin ? 1 : 0);
        dest.writeString(mModel);
        dest.writeString(mVendor);
        dest.writeInt(mHasLocalArchive ? 1 : 0);
    }


    // -------------------------------------------------------------------------
    public String id() {
        return mId;
    }

    // -------------------------------------------------------------------------
    public String name() {
        return mName;
    }

    // -------------------------------------------------------------------------
    public boolean isOnline() {
        return mStatus;
    }

    // -------------------------------------------------------------------------
    public void setName(String name) {
        if(name != null)
            mName = name;
        else
            mName = "";
    }

    // -------------------------------------------------------------------------
    public void setStatus(boolean status) {
        mStatus = status;
    }

    // -------------------------------------------------------------------------
    public boolean isLiveAvailable() {
        return mLive;
    }

    // -------------------------------------------------------------------------
    public void setLiveAvailable(boolean flg) {
        mLive = flg;
    }

    // -------------------------------------------------------------------------
    public boolean isArchiveAvailable() {
        return mArchive;
    }

    // -------------------------------------------------------------------------
    public void setArchiveAvailable(boolean flg) {
        mArchive = flg;
    }

    // -------------------------------------------------------------------------
    public boolean hasNotPaidCameras() {
        return mHasNotPaidCameras;
    }

    // -------------------------------------------------------------------------
    public void setHasNotPaidCameras(boolean flg) {
        mHasNotPaidCameras = flg;
    }

    // --------------------------------------------------------------------
    public void setInactivityReason(String reason) {
        if(reason != null)
            mInactivityReason = reason;
        else
            mInactivityReason = "";
    }

    // --------------------------------------------------------------------
    public String inactivityReason() {
        return mInactivityReason;
    }

    // --------------------------------------------------------------------
    public boolean archSpeed() {
        return mArchSpeed;
    }

    // --------------------------------------------------------------------
    public void setArchSpeed(boolean flg) {
        mArchSpeed = flg;
    }

    public boolean zoom(){
        return mZoom;
    }

    public void setZoom(boolean flg){
        mZoom = flg;
    }

    // -------------------------------------------------------------------------
    /* (non-Javadoc)
     * @see java.lang.Comparable#compareTo(java.lang.Object)
     */
    @Override
    public int compareTo(VideoServer another) {
        int result;
        // Online status decides first. If this server is online and another is offline, the result
        // is -1, so online servers sort ahead and only servers with equal status are compared by
        // name.
        if(mStatus != another.isOnline())
            result = mStatus ? -1 : 1;
        else
            result = StringWithNumbers.compare(mName.toUpperCase(Locale.getDefault()), another.name().toUpperCase(Locale.getDefault()));
        return result;
    }

    // --------------------------------------------------------------------
    /**
     * @param id camera identifier
     * @return the camera with this identifier, or null if there is none
     */
    public VideoCamera findCameraById(int id) {
        VideoCamera result = null;
        // Linear scan of the roster that stops at the first camera whose unboxed id equals the
        // argument; if nothing matches, the method returns null.
        for(final VideoCamera vc : mObjRoster) {
            if(vc.id().intValue() == id) {
                result = vc;
                break;
            }
        }
        return result;
    }

    public void setIsOwner(boolean isOwner)
    {
        mIsOwner = isOwner;
    }

    public boolean isOwner()
    {
        return mIsOwner;
    }

    public void setRemoteArchive(boolean serverHasRemoteArchive)
    {
        mHasRemoteArchive = serverHasRemoteArchive;
    }

    public boolean hasRemoteArchive()
    {
        return mHasRemoteArchive;
    }

    public void setIsCamera(boolean isCamera)
    {
        mIsCamera = isCamera;
    }

    public boolean isCamera()
    {
        return mIsCamera;
    }

    public void setHasPush(boolean serverHasPush)
    {
        mHasPush = serverHasPush;
    }

    public boolean hasPush()
    {
        return mHasPush;
    }


    public void setLocalIp(String ip) {
        mLocalIp = ip;
        if (!ip.equals("")) {
            if (ip.contains("/")) {
                mLocalIp = ip.substring(0, ip.indexOf("/"));
                String prefix = ip.substring(ip.indexOf("/") + 1);

                try{
                    mLocalNetworkPrefix = Integer.parseInt(prefix);

                } catch (NumberFormatException e){
                    mLocalNetworkPrefix = 24;
                }

            } else {
                // Without a slash, the whole string is the address and the prefix keeps whatever
                // value it had before.
                mLocalIp = ip;
            }
        }
    }

    public String localIp() {
        return mLocalIp;
    }

    public int localNetworkPrefix(){
        return mLocalNetworkPrefix;
    }

    public void setLocalViewPort(int port) {
        mLocalViewPort = port;
    }

    public int localViewPort() {
        return mLocalViewPort;
    }

    public void setLocalViewPassword(String password) {
        mLocalViewPassword = password;
    }

    public String localViewPassword() {
        return mLocalViewPassword;
    }

    // Set update info
    public void setUpdateInfo(String update, String current, String available) {

        // The update level is stored even when null. Null current and available versions become
        // empty strings, so currentVersion and availableVersion never return null after this call.
        mUpdate = update;
        if (current != null)
            mCurrent = current;
        else
            mCurrent = "";

        if (available != null)
            mAvailable = available;
        else
            mAvailable = "";
    }

    public boolean updateAvailable() {
        // Both null and "" count as no update, so setUpdateInfo(null, "1.0", "1.1") still makes
        // this return false.
        return mUpdate != null && !mUpdate.equals("");
    }

    public String updateLevel() {
        return mUpdate;
    }

    public String currentVersion() {
        return mCurrent;
    }

    public String availableVersion() {
        return mAvailable;
    }

    //build type
    public void setBuildType(String buildType){
        // Stored as given. deviceModelAndVersion calls equals on this value when no model is set,
        // so it must not be null in that case.
        mBuildType = buildType;
    }

    public String buildType(){
        return mBuildType;
    }




    public boolean hasIrLedPlugin(){
        return mHasIrLedPlugin;
    }

    public boolean hasMotionDetectorPlugin(){
        return mHasMotionDetectorPlugin;
    }

    public boolean hasSoundDetectorPlugin(){
        return mHasSoundDetectorPlugin;
    }

    public boolean hasPushToTalkPlugin(){
        return mHasPushToTalkPlugin;
    }

    public boolean hasFirmwarePlugin(){
        return mHasFirmwarePlugin;
    }

    public boolean hasSensorsPlugin() {
        return mHasSensorsPlugin;
    }

    public boolean hasLullabyPlugin() {
        return mHasLullabyPlugin;
    }


    public void setHasIrLedPlugin(boolean flg){
        mHasIrLedPlugin = flg;
    }

    public void setHasMotionDetectorPlugin(boolean flg){
        mHasMotionDetectorPlugin = flg;
    }

    public void setHasSoundDetectorPlugin(boolean flg){
        mHasSoundDetectorPlugin = flg;
    }
    public void setHasPushToTalkPlugin(boolean flg){
        mHasPushToTalkPlugin = flg;
    }
    public void setHasFirmwarePlugin(boolean flg){
        mHasFirmwarePlugin = flg;
    }

    public void setHasSensorsPlugin(boolean flg){
        mHasSensorsPlugin = flg;
    }

    public void setHasLullabyPlugin(boolean flg){
        mHasLullabyPlugin = flg;
    }
    





    public String bssid(){
        return mBssid;
    }

    public void setBssid(String bssid){
        // Stored as given and carried through the parcel as a plain string.
        mBssid = bssid;
    }

    public boolean rotatesItself() {
        return mRotatesItself;
    }

    public void setRotatesItself(boolean flg){
        mRotatesItself = flg;
    }





    public boolean hasLocalArchive() {
        return mHasLocalArchive;
    }

    public void setHasLocalArchive(boolean flg){
        mHasLocalArchive = flg;
    }


    public String demoOrName() {
        // In demo mode, every server shows the same text from a string resource instead of its own
        // name; otherwise name() is returned.
        return ZentaRixApplication.isDemo() ? ZentaRixApplication.getContext().getString(R.string.vCameras_txtDemoMonitors) : name();
    }

    public void setDeviceModel(String value) {
        mModel = value;
    }
    public String deviceModelAndVersion() {
        String result="";
        // When a model is known, the vendor is prepended if present. Vendor "V", model "M" and
        // current version "2.1" give "V M 2.1"; with no vendor the result is "M 2.1".
        if(mModel!= null)
        {
            if(mVendor != null)
                result = mVendor + " ";

            result = result + mModel;
        }else
        {
            // With no model, the build type stands in. The build-type constant is swapped for one
            // of two fixed labels depending on hasLullabyPlugin; any other build type is shown as
            // is.
            result = buildType();
            if(result.equals(VideoServer.PHILIPS_M120_BUILD_TYPE)){
                if(hasLullabyPlugin())
                    result = "Philips B120N";
                else
                    result = "Philips M120";
            }

        }
        // A space and the current version are always appended. Because currentVersion is empty
        // until setUpdateInfo supplies one, the label can end with a trailing space.
        return result + " " + currentVersion();
    }

    public void setVendor(String value) {
        mVendor = value;
    }

    public void setHasServerMutePlugin(boolean value) {
        // Written and read with the other plugin flags, so it survives parcelling; no other method
        // of this class reads it.
        mHasServerMutePlugin = value;

    }

    public boolean hasServerMutePlugin() {
        return mHasServerMutePlugin;
    }
}
