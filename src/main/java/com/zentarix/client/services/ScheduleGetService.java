/*
 * Builds one public-API GET that fetches a named schedule for a camera. The request is addressed
 * through RESTServiceRequest.generateUsersMeCameraRequest with the command schedules/<name>, and
 * the reply is parsed by a ScheduleResponseParser given that same name. An
 * IllegalArgumentException while building is logged and leaves the list empty, so RequestService
 * replies with code -1.
 */
package com.zentarix.client.services;

import android.os.Bundle;

import com.zentarix.client.networking.NetworkRequest;
import com.zentarix.client.networking.RESTServiceRequest;
import com.zentarix.client.parsing.ScheduleResponseParser;
import com.zentarix.client.utility.Logger;

import java.util.ArrayList;
import java.util.List;

public final class ScheduleGetService extends RequestService {

	public static final String KEY_SESSION_ID = "session";
	public static final String KEY_SERVER_ID = "server";
	public static final String KEY_CAMERA_ID = "camera";
	public static final String KEY_SCHEDULE_NAME = "key_schedule_name";

	private final Logger mLog = Logger.getLogger(ScheduleGetService.class);

	@Override
	protected List<NetworkRequest> makeRequest(final Bundle params) {

		final List<NetworkRequest> res = new ArrayList<NetworkRequest>();

		if (params != null) {

			try {
				final String sessionId = params.getString(KEY_SESSION_ID);
				final String serverId = params.getString(KEY_SERVER_ID);
				final String scheduleName = params.getString(KEY_SCHEDULE_NAME);
				// An absent camera id reads as 0.
				final int cameraId = params.getInt(KEY_CAMERA_ID);

				// A schedule name of weekly gives the command schedules/weekly.
				final String command = "schedules/" + scheduleName;

				final RESTServiceRequest req = RESTServiceRequest
						.generateUsersMeCameraRequest(
								NetworkRequest.RequestCategory.RC_PUBLIC_API,
								RESTServiceRequest.HttpProtocolMethod.HTTP_GET, serverId,
								cameraId, command, new ScheduleResponseParser(
										scheduleName));

				// The bundle key is session, but the parameter is sent as sessionId.
				req.paramAdd("sessionId", sessionId);

				res.add(req);

			} catch (final IllegalArgumentException ex) {
				mLog.warn(ex.getLocalizedMessage());
			}
		}

		return res;
	}
}
