/*
 * Builds one public-API PUT that writes a camera's schedule. The Schedule parcel under
 * SCHEDULE_KEY supplies both the command schedules/<name> and the request body, via forWriting. A
 * JSONException while serializing, or an IllegalArgumentException while building, is logged and
 * leaves the list empty, so RequestService replies with code -1.
 */
package com.zentarix.client.services;

import android.os.Bundle;

import com.zentarix.client.model.Schedule.Schedule;
import com.zentarix.client.networking.NetworkRequest;
import com.zentarix.client.networking.RESTServiceRequest;
import com.zentarix.client.parsing.EmptyResponseParser;
import com.zentarix.client.utility.Logger;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;

public final class SchedulePutService extends RequestService {

	public static final String KEY_SESSION_ID = "session";
	public static final String KEY_SERVER_ID = "server";
	public static final String KEY_CAMERA_ID = "camera";

	private final Logger mLog = Logger.getLogger(SchedulePutService.class);

	@Override
	protected List<NetworkRequest> makeRequest(final Bundle params) {

		final List<NetworkRequest> res = new ArrayList<NetworkRequest>();

		if (params != null) {

			try {
				final String sessionId = params.getString(KEY_SESSION_ID);
				final String serverId = params.getString(KEY_SERVER_ID);
				final int cameraId = params.getInt(KEY_CAMERA_ID);

				final Schedule schedule = params
						.getParcelable("SCHEDULE_KEY");

				mLog.debug(cameraId);

				final String command = "schedules/" + schedule.name();

				final RESTServiceRequest req = RESTServiceRequest
						.generateUsersMeCameraRequest(
								NetworkRequest.RequestCategory.RC_PUBLIC_API,
								RESTServiceRequest.HttpProtocolMethod.HTTP_PUT, serverId,
								cameraId, command, new EmptyResponseParser());

				// The request is added only after the body has been set, so a failed serialization
				// never queues a PUT without a body.
				try {
					// The session is sent under the name session, the value of KEY_SESSION_ID, and
					// is forced into the query string while the body holds the schedule text.
					req.paramAdd(KEY_SESSION_ID, sessionId);

					final String data = schedule.forWriting();
					req.setBody(data);
					mLog.debug(data);

					req.setForceParamsInQueryString(true);

					res.add(req);

				} catch (final JSONException e) {
					mLog.error(e.getLocalizedMessage());
				}

			} catch (final IllegalArgumentException ex) {
				mLog.warn(ex.getLocalizedMessage());
			}
		}

		return res;
	}
}
