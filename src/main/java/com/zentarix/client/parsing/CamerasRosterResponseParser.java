/*
 * Turns the roster reply into an ObjectsRoster of VideoServer objects, each filled with its
 * VideoCamera children. handleResponse lets the base handler check the envelope, then walks the
 * server keys and calls parseServer for each one. parseServer reads the server's fields and
 * plugins, then calls parseCamera for each camera key and hands it the server, so cameras can take
 * the server's local address, port and password. scheduleState and notifyState reduce nested
 * optional objects to NaOffOn values. Any exception during the walk sets a cached ERR_REPLY error
 * and no roster is returned.
 */
package com.zentarix.client.parsing;

import android.os.Parcelable;

import com.zentarix.client.model.ErrorDescription;
import com.zentarix.client.model.ObjectsRoster;
import com.zentarix.client.model.VideoCamera;
import com.zentarix.client.model.VideoCamera.NaOffOn;
import com.zentarix.client.model.VideoServer;
import com.zentarix.client.utility.Logger;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.Iterator;

/**
 * Response parser for the roster request: {"servers": {"<server id>": {..., "cameras": {"<camera
 * id>": {...}}}}} under "response" becomes an ObjectsRoster of VideoServer, each holding its
 * VideoCamera objects. Server and camera names and online flags are required; the other fields
 * are optional and get defaults, so every parcelled field has a value.
 */
public final class CamerasRosterResponseParser extends JSONResponseHandler {

	private final Logger mLog = Logger.getLogger(CamerasRosterResponseParser.class);

	/**
	 * Field names of the reply. name, online, push, inactivity_reason and remote_archive are read
	 * from both server and camera objects, and active, off and enabled from nested ones.
	 */
	private class RosterJsonKey {
		public static final String jkServers = "servers";
		public static final String jkCameras = "cameras";
		public static final String jkName = "name";
		public static final String jkOnline = "online";
		public static final String jkInactivityReason = "inactivity_reason";
		public static final String jkRemoteArchive = "remote_archive";
		public static final String jkPush = "push";
		// server
		public static final String jkLive = "live";
		public static final String jkArchive = "archive";
		public static final String jkArchSpeed = "arch_speed";
		public static final String jkZoom = "zoom";
		public static final String jkIsCamera = "is_camera";
		public static final String jkLocalIp = "local_ip";
		public static final String jkLocalPort = "local_port";
		public static final String jkLocalPassword = "local_password";
		public static final String jkUpdate = "update";
		public static final String jkVersion = "version";
		public static final String jkAvailableVersion = "available_version";
		public static final String jkBuildType = "build_type";
		public static final String jkPlugins = "plugins";
		public static final String jkRotatesItself = "rotates_itself";
		public static final String jkOwner = "owner";
		public static final String jkBssid = "bssid";
		public static final String jkModel = "model";
		public static final String jkVendor = "vendor";
		public static final String jkLocalArchive = "local_archive";
		// camera
		public static final String jkPaid = "paid";
		public static final String jkConnected = "connected";
		public static final String jkLiveView = "live_view";
		public static final String jkArchiveView = "archive_view";
		public static final String jkPushStatus = "push_status";
		public static final String jkSourceUrl = "source_url";
		public static final String jkNetworkLevel = "network_level";
		public static final String jkWidth = "width";
		public static final String jkHeight = "height";
		public static final String jkRotation = "rotation";
		public static final String jkMotionDetector = "motion_detector";
		public static final String jkSoundDetector = "sound_detector";
		public static final String jkTemperatureAlert = "temperature_alert";
		public static final String jkAlertsMode = "alerts_mode";
		public static final String jkAlertsMuted = "alerts_muted";
		public static final String jkLocationMuted = "location_muted";
		public static final String jkOnlineMode = "online_mode";
		public static final String jkSchedules = "schedules";
		public static final String jkEnabled = "enabled";
		public static final String jkTariff = "tariff";
		public static final String jkId = "id";
		public static final String jkFree = "free";
		public static final String jkRights = "rights";
		public static final String jkActive = "active";
		public static final String jkLimit = "limit";
		public static final String jkBoost = "boost";
		public static final String jkIncLimit = "increasing_limit";
		public static final String jkCost = "cost";
		public static final String jkOption = "option";
		public static final String jkServices = "services";
		public static final String jkChannels = "channels";
		public static final String jkOff = "off";
	}

	/**
	 * Returns the roster on success; otherwise it returns whatever the base handler produced, and
	 * mCachedError describes the failure.
	 */
	@Override
	public Parcelable handleResponse(String result) {
		// The envelope is validated first, so 10002/10017 reach the caller as ERR_LOGICAL.
		Parcelable parsingResult = super.handleResponse(result);
		// mCachedError is set by the base handler when the envelope is bad; in that case its
		// result goes back untouched and no roster is built.
		if (mCachedError == null) {
			try {
				ObjectsRoster<VideoServer> roster = new ObjectsRoster<VideoServer>();
				// Both lookups throw when the key is missing or is not an object, so a reply
				// without servers ends as ERR_REPLY rather than an empty roster. An empty servers
				// object gives an empty roster.
				JSONObject jServers = mRootObj.getJSONObject(jkResponse).getJSONObject(RosterJsonKey.jkServers);
				// Servers are added in the order keys() yields them, and nothing here sorts them.
				Iterator<String> sids = jServers.keys();
				while (sids.hasNext()) {
					final String sid = sids.next();
					roster.objectAdd(parseServer(sid, jServers.getJSONObject(sid)), false);
				}
				mLog.debug(String.format("Found %d servers.", roster.objectCount()));
				// Assigned only after every server has parsed, so a partial roster is never
				// returned.
				parsingResult = roster;
			} catch (Exception e) {
				// One malformed server or camera discards the whole roster.
				mCachedError = new ErrorDescription(ErrorDescription.ErrorType.ERR_REPLY,
						-3, null, null,
						e.getLocalizedMessage());
			}
		}
		return parsingResult;
	}

	/**
	 * The map key sid becomes the server id. Only name and online use throwing getters; every opt
	 * call falls back to false, 0, an empty string or null, so a sparse server object still
	 * parses.
	 */
	private VideoServer parseServer(String sid, JSONObject js) throws Exception {
		VideoServer server = new VideoServer(sid);
		server.setName(js.getString(RosterJsonKey.jkName));
		server.setStatus(js.getBoolean(RosterJsonKey.jkOnline));
		server.setLiveAvailable(js.optBoolean(RosterJsonKey.jkLive));
		server.setArchiveAvailable(js.optBoolean(RosterJsonKey.jkArchive));
		server.setInactivityReason(js.optString(RosterJsonKey.jkInactivityReason, ""));
		server.setArchSpeed(js.optBoolean(RosterJsonKey.jkArchSpeed));
		server.setZoom(js.optBoolean(RosterJsonKey.jkZoom));
		server.setIsCamera(js.optBoolean(RosterJsonKey.jkIsCamera));
		server.setHasPush(js.optBoolean(RosterJsonKey.jkPush));
		server.setRemoteArchive(js.optBoolean(RosterJsonKey.jkRemoteArchive));
		// "a.b.c.d/prefix"; setLocalIp() splits it.
		server.setLocalIp(js.optString(RosterJsonKey.jkLocalIp, ""));
		server.setLocalViewPort(js.optInt(RosterJsonKey.jkLocalPort));
		server.setLocalViewPassword(js.optString(RosterJsonKey.jkLocalPassword, ""));
		// The update field defaults to null while both version strings default to empty, so an
		// absent update can be told apart from an empty one.
		server.setUpdateInfo(js.optString(RosterJsonKey.jkUpdate, null),
				js.optString(RosterJsonKey.jkVersion, ""),
				js.optString(RosterJsonKey.jkAvailableVersion, ""));
		server.setBuildType(js.optString(RosterJsonKey.jkBuildType, ""));
		server.setRotatesItself(js.optBoolean(RosterJsonKey.jkRotatesItself));
		server.setIsOwner(js.optBoolean(RosterJsonKey.jkOwner));
		server.setBssid(js.optString(RosterJsonKey.jkBssid, ""));
		// Model and vendor default to null, unlike the other strings of the server.
		server.setDeviceModel(js.optString(RosterJsonKey.jkModel, null));
		server.setVendor(js.optString(RosterJsonKey.jkVendor, null));
		server.setHasLocalArchive(js.optBoolean(RosterJsonKey.jkLocalArchive));

		// The plugins the server runs, by name.
		boolean irLed = false, motion = false, sound = false, talk = false, firmware = false,
				sensors = false, lullaby = false, mute = false;
		JSONArray jPlugins = js.optJSONArray(RosterJsonKey.jkPlugins);
		// A missing plugins array counts as zero entries, which leaves all eight flags false.
		final int nPlugins = jPlugins == null ? 0 : jPlugins.length();
		// Each name can only raise a flag, so order and duplicates do not matter and unknown names
		// are ignored; for example ["talk", "ir_led", "talk"] sets only talk and irLed.
		for (int i = 0; i < nPlugins; i++) {
			final String plugin = jPlugins.getString(i);
			irLed |= plugin.equals("ir_led");
			motion |= plugin.equals("motion_detector");
			sound |= plugin.equals("sound_detector");
			talk |= plugin.equals("talk");
			firmware |= plugin.equals("firmware");
			sensors |= plugin.equals("sensors");
			lullaby |= plugin.equals("lullaby");
			mute |= plugin.equals("mute");
		}
		server.setHasIrLedPlugin(irLed);
		server.setHasMotionDetectorPlugin(motion);
		server.setHasSoundDetectorPlugin(sound);
		server.setHasPushToTalkPlugin(talk);
		server.setHasFirmwarePlugin(firmware);
		server.setHasSensorsPlugin(sensors);
		server.setHasLullabyPlugin(lullaby);
		server.setHasServerMutePlugin(mute);

		boolean hasNotPaid = false;
		// Cameras are parsed after the server's local ip, port and password are set above, because
		// parseCamera copies them from the server.
		JSONObject jCameras = js.optJSONObject(RosterJsonKey.jkCameras);
		if (jCameras != null) {
			Iterator<String> cids = jCameras.keys();
			while (cids.hasNext()) {
				final String cid = cids.next();
				// Camera keys must parse as decimal ints. A key such as "a1" throws
				// NumberFormatException, which handleResponse turns into ERR_REPLY for the whole
				// roster.
				VideoCamera camera = parseCamera(Integer.parseInt(cid), jCameras.getJSONObject(cid), server);
				hasNotPaid |= !camera.isPaid();
				server.objectAdd(camera, false);
			}
		}
		// True when at least one camera is unpaid; a server without cameras reports false.
		server.setHasNotPaidCameras(hasNotPaid);
		return server;
	}

	private VideoCamera parseCamera(int cid, JSONObject jc, VideoServer server) throws Exception {
		VideoCamera camera = new VideoCamera(cid);
		// Read before the setters because it is also the default for connected: a camera with
		// online true and no connected key counts as connected.
		final boolean online = jc.getBoolean(RosterJsonKey.jkOnline);
		camera.setName(jc.getString(RosterJsonKey.jkName));
		camera.setOnlineStatus(online);
		// An absent paid flag reads as false, which also sets the server's unpaid-cameras flag.
		camera.setPaid(jc.optBoolean(RosterJsonKey.jkPaid));
		camera.setConnected(jc.optBoolean(RosterJsonKey.jkConnected, online));
		camera.setInactivityReason(jc.optString(RosterJsonKey.jkInactivityReason, ""));
		camera.setHasRemoteArchive(jc.optBoolean(RosterJsonKey.jkRemoteArchive));
		camera.setLiveViewAllowed(jc.optBoolean(RosterJsonKey.jkLiveView));
		camera.setArchiveViewAllowed(jc.optBoolean(RosterJsonKey.jkArchiveView));
		camera.setHasPush(jc.optBoolean(RosterJsonKey.jkPush));
		camera.setHasPushStatus(jc.optBoolean(RosterJsonKey.jkPushStatus));
		// The source URL must be set before the server info, which derives the local URLs from it.
		camera.setSourceUrl(jc.optString(RosterJsonKey.jkSourceUrl, ""));
		camera.setServerInfo(server.localIp(), server.localViewPort(), server.localViewPassword());
		// An absent network level defaults to 1, not 0.
		camera.setServerCloudNetworkLevelValue(jc.optDouble(RosterJsonKey.jkNetworkLevel, 1));
		camera.setWidth(jc.optInt(RosterJsonKey.jkWidth));
		camera.setHeight(jc.optInt(RosterJsonKey.jkHeight));
		camera.setRotation(jc.optInt(RosterJsonKey.jkRotation));
		camera.setMotionDetectorEnabled(jc.optBoolean(RosterJsonKey.jkMotionDetector));
		camera.setSoundDetectorEnabled(jc.optBoolean(RosterJsonKey.jkSoundDetector));
		camera.setTemperatureAlertEnabled(jc.optBoolean(RosterJsonKey.jkTemperatureAlert));
		// The roster carries the current detector and notify states.
		camera.setMotionDetectorRequestOk(true);
		camera.setSoundDetectorRequestOk(true);
		// Absent modes fall back to alerts off and online on.
		camera.setAlertsMode(jc.optString(RosterJsonKey.jkAlertsMode, "off"));
		camera.setAlertsMuted(jc.optBoolean(RosterJsonKey.jkAlertsMuted));
		camera.setLocationMuted(jc.optBoolean(RosterJsonKey.jkLocationMuted));
		camera.setOnlineMode(jc.optString(RosterJsonKey.jkOnlineMode, "on"));

		// A schedule that is absent is NotAvailable.
		JSONObject jSchedules = jc.optJSONObject(RosterJsonKey.jkSchedules);
		// The notifications schedule feeds the muted state, and the online schedule feeds the
		// offline state.
		camera.setScheduleMuted(scheduleState(jSchedules, "notifications"));
		camera.setScheduleOffline(scheduleState(jSchedules, "online"));

		// Without a tariff object the camera has no tariff, an empty id and no free tariff.
		JSONObject jTariff = jc.optJSONObject(RosterJsonKey.jkTariff);
		camera.setHasTariff(jTariff != null);
		camera.setTariffId(jTariff != null ? jTariff.optString(RosterJsonKey.jkId, "") : "");
		camera.setHasFreeTariff(jTariff != null && jTariff.optBoolean(RosterJsonKey.jkFree));

		JSONObject jRights = jc.optJSONObject(RosterJsonKey.jkRights);
		// Boost lives inside rights, so a missing rights object also resets every boost field:
		// inactive, limit and cost 0, and an empty option.
		JSONObject jBoost = jRights != null ? jRights.optJSONObject(RosterJsonKey.jkBoost) : null;
		camera.setRightsActive(jRights != null && jRights.optBoolean(RosterJsonKey.jkActive));
		camera.setRightsLimit(jRights != null ? jRights.optInt(RosterJsonKey.jkLimit) : 0);
		camera.setRightsBoostActive(jBoost != null && jBoost.optBoolean(RosterJsonKey.jkActive));
		camera.setRightsBoostIncLimit(jBoost != null ? jBoost.optInt(RosterJsonKey.jkIncLimit) : 0);
		camera.setRightsBoostCost(jBoost != null ? jBoost.optInt(RosterJsonKey.jkCost) : 0);
		camera.setRightsBoostOption(jBoost != null ? jBoost.optString(RosterJsonKey.jkOption, "") : "");

		// Notify services: a service that is absent is NotAvailable, a present one is On only when
		// it has a push channel that is not off.
		JSONObject jServices = jc.optJSONObject(RosterJsonKey.jkServices);
		camera.setNotifyMotion(notifyState(jServices, "notify>motion"));
		camera.setNotifySound(notifyState(jServices, "notify>sound"));
		camera.setNotifySensors(notifyState(jServices, "notify>sensors"));
		camera.setNotifyStatus(notifyState(jServices, "notify>status"));
		// Only notify>status gets per-channel detail: for each of push, sms, email and jabber it
		// records whether the channel exists and whether its off flag is true.
		JSONObject jStatus = jServices != null ? jServices.optJSONObject("notify>status") : null;
		JSONObject jChannels = jStatus != null ? jStatus.optJSONObject(RosterJsonKey.jkChannels) : null;
		JSONObject jPush = jChannels != null ? jChannels.optJSONObject("push") : null;
		JSONObject jSms = jChannels != null ? jChannels.optJSONObject("sms") : null;
		JSONObject jEmail = jChannels != null ? jChannels.optJSONObject("email") : null;
		JSONObject jJabber = jChannels != null ? jChannels.optJSONObject("jabber") : null;
		camera.setNotifyStatusHasPush(jPush != null);
		camera.setNotifyStatusPushOff(jPush != null && jPush.optBoolean(RosterJsonKey.jkOff));
		camera.setNotifyStatusHasSms(jSms != null);
		camera.setNotifyStatusSmsOff(jSms != null && jSms.optBoolean(RosterJsonKey.jkOff));
		camera.setNotifyStatusHasEmail(jEmail != null);
		camera.setNotifyStatusEmailOff(jEmail != null && jEmail.optBoolean(RosterJsonKey.jkOff));
		camera.setNotifyStatusHasJabber(jJabber != null);
		camera.setNotifyStatusJabberOff(jJabber != null && jJabber.optBoolean(RosterJsonKey.jkOff));
		// True only when the reply carried a services object, even an empty one.
		camera.setNotifySettingsRequestOk(jServices != null);
		return camera;
	}

	/**
	 * An absent schedules object or entry gives NotAvailable; otherwise NaOffOn.fromJsonBoolean
	 * reads the entry's enabled key.
	 */
	private static NaOffOn scheduleState(JSONObject jSchedules, String name) {
		JSONObject jSchedule = jSchedules != null ? jSchedules.optJSONObject(name) : null;
		return jSchedule != null ? NaOffOn.fromJsonBoolean(jSchedule, RosterJsonKey.jkEnabled) : NaOffOn.NotAvailable;
	}

	/**
	 * Only the push channel decides the state; the other channels are ignored here.
	 */
	private static NaOffOn notifyState(JSONObject jServices, String name) {
		JSONObject jService = jServices != null ? jServices.optJSONObject(name) : null;
		if (jService == null)
			return NaOffOn.NotAvailable;
		JSONObject jChannels = jService.optJSONObject(RosterJsonKey.jkChannels);
		JSONObject jPush = jChannels != null ? jChannels.optJSONObject("push") : null;
		// For example {"channels": {"push": {"off": false}}} passes true, {"channels": {"sms":
		// {}}} passes false, and a push channel with off true passes false.
		return NaOffOn.valueOf(jPush != null && !jPush.optBoolean(RosterJsonKey.jkOff));
	}
}
