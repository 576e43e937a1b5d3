/*
 * Base for started services that turn each start intent into network requests and report back
 * through a ResultReceiver. onStartCommand reads reqId, the reqData bundle and the reqListener
 * receiver, then asks the subclass's makeRequest for the requests. A single request runs directly;
 * several run through RequestExecAgent, and their results collect in mResultMap under the reqId
 * until every item has answered. The service stops itself after each reply and is not restarted if
 * the system kills it.
 */
package com.zentarix.client.services;

import android.app.Service;
import android.content.Intent;
import android.os.Bundle;
import android.os.IBinder;
import android.os.Parcelable;
import android.os.ResultReceiver;

import com.zentarix.client.model.ErrorDescription;
import com.zentarix.client.networking.NetworkRequest;
import com.zentarix.client.networking.RequestExecAgent;
import com.zentarix.client.utility.Logger;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

abstract public class RequestService extends Service {

	public static final Long TOKEN_INVALID = new Long(0);

	private final Logger mLog = Logger.getLogger(RequestService.class);

	/**
	 * Holds one entry per finished batch item. A second batch started with the same reqId replaces
	 * the first batch's buffer.
	 */
	private Map<Long, List<Parcelable>> mResultMap = new ConcurrentHashMap<Long, List<Parcelable>>();

	@Override
	public void onCreate() {
		super.onCreate();
		mLog.debug(null);
	}

	@Override
	public int onStartCommand(final Intent intent, final int flags,
			final int startId) {

		if (intent != null) {
			// A missing reqId falls back to TOKEN_INVALID, which is 0, and that value is still
			// used as the map key and echoed back.
			final Long sid = intent.getLongExtra("reqId",
					TOKEN_INVALID);
			final Bundle params = intent
					.getBundleExtra("reqData");
			final ResultReceiver delegate = intent
					.getParcelableExtra("reqListener");

			mLog.debug(String.format("Service ID=%d.", sid));

			if (delegate != null) {
				final List<NetworkRequest> req = makeRequest(params);

				if (req != null && !req.isEmpty()) {

					final int count = req.size();
					// On success a single request replies with code 0 and the parcel under
					// reqResult. On failure it replies with error.code() and the ErrorDescription
					// under reqError, and a null error is replaced by a default one first.
					if (count == 1) {
						final NetworkRequest r = req.get(0);
						r.execAsync(new NetworkRequest.RequestResultHandler() {

							@Override
							public void onRequestSucceded(
									final Parcelable result) {
								mLog.debug("Single request execution succeeded!");
								final Bundle b = new Bundle();
								b.putLong("reqId", sid);
								b.putParcelable("reqResult",
										result);
								delegate.send(0, b);

								RequestService.this.stopSelf();
							}

							@Override
							public void onRequestFailed(ErrorDescription error) {

								if (error == null) {
									error = new ErrorDescription();
								}

								mLog.warn("Single request execution failed with error: "
										+ error.toString());

								final Bundle b = new Bundle();
								b.putLong("reqId", sid);
								b.putParcelable("reqError", error);
								delegate.send(error.code(), b);

								RequestService.this.stopSelf();
							}
						});
					} else {
						mResultMap.put(sid, new ArrayList<Parcelable>());

						RequestExecAgent
								.perform(
										req,
										new NetworkRequest.RequestResultHandler() {

											private void finish() {
												mLog.debug("Batch request finish");

												// Removing the buffer ends the batch, so any later
												// callback for this reqId only logs a warning. The
												// cast holds because the entry was created as an
												// ArrayList.
												final ArrayList<Parcelable> rb = (ArrayList<Parcelable>) mResultMap.remove(sid);
												final Bundle b = new Bundle();
												b.putLong("reqId", sid);
												b.putParcelableArrayList("reqResult", rb);
												delegate.send(0, b);

												RequestService.this.stopSelf();
											};

											@Override
											public void onRequestSucceded(
													final Parcelable result) {
												mLog.debug("Batch request item execution succeeded!");

												int nCompleted = 0;

												final List<Parcelable> rb = mResultMap.get(sid);
												if (rb != null) {
													rb.add(result);
													nCompleted = rb.size();
												} else {
													mLog.warn("No result buffer found!");
												}

												// Failures also add an entry, as null, so the count
												// still reaches the batch size. For example, with
												// three requests where one fails, the listener gets
												// code 0 and a three-item list holding one null, in
												// callback order.
												if (nCompleted == count) {
													finish();
												}
											}

											@Override
											public void onRequestFailed(
													final ErrorDescription error) {
												mLog.debug("Batch request item execution failed!");

												int nCompleted = 0;

												final List<Parcelable> rb = mResultMap.get(sid);
												if (rb != null) {
													rb.add(null);
													nCompleted = rb.size();
												} else {
													mLog.warn("No result buffer found!");
												}

												if (nCompleted == count) {
													finish();
												}
											}
										});
					}
				} else {
					if (delegate != null) {
						mLog.debug("Failed to restore request params.");
						// Null params or an empty list from makeRequest is answered with code -1
						// and an empty bundle that carries no reqId.
						delegate.send(-1,
								Bundle.EMPTY);

						stopSelf();
					}
				}

			} else {
				mLog.error("Service delegate has not been set!");
				stopSelf();
			}
		}

		return Service.START_NOT_STICKY;
	}

	@Override
	public IBinder onBind(final Intent intent) {
		return null;
	}

	@Override
	public void onDestroy() {
		mLog.debug(null);
		super.onDestroy();
	}

	abstract protected List<NetworkRequest> makeRequest(final Bundle params);
}
