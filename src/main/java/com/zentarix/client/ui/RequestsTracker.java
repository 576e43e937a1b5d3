/*
 * Tracks outstanding service requests by id, keeping each request's finish handler and context
 * Bundle in two concurrent maps filled by storeRequestContext. When ServiceManager notifies
 * through update with an id, the stored result is consumed. The handler then gets the "reqStatus"
 * flag and the whole Bundle, and both entries are dropped. pause unsubscribes an observer from
 * every tracked id. resume subscribes it again and at once settles any id for which subscribe
 * returns false.
 */
package com.zentarix.client.ui;

import android.os.Bundle;

import com.zentarix.client.services.ServiceManager;
import com.zentarix.client.utility.Logger;

import java.util.Map;
import java.util.Observable;
import java.util.Observer;
import java.util.concurrent.ConcurrentHashMap;

public class RequestsTracker {
    private final Logger mLog = Logger.getLogger(RequestsTracker.class);
    /**
     * Only resume reads this, so a resume with no pause before it leaves subscriptions as they
     * are.
     */
    private boolean mPaused = false;
    // Данные о запростах и информация о их контекстах
    // internal - для отслеживания статуса выполнения
    private Map<Long, IRequestsTracker.InternalRequestFinishListener> mInternalReq = new ConcurrentHashMap<Long, IRequestsTracker.InternalRequestFinishListener>();
    // context information - данные о параметрах запроса, которые были переданы в качестве extra
    private Map<Long, Bundle> mContextInfo = new ConcurrentHashMap<Long, Bundle>();

    // На паузе отписываемся от всех отслеживаемых запросов
    public void pause(Observer audiotalkObserver) {
        mPaused = true;
        unsubscribeFromAllRequests(audiotalkObserver);
    }

    // При возобновлении проверяем состояние запросов
    public void resume(Observer audiotalkObserver) {
        if (mPaused) {
            mPaused = false;
            subscribeToActiveRequests(audiotalkObserver);
        } else {
            mLog.debug("Not paused... Will not check requests.");
        }
    }

    public void update(Observable obj, Object data) {
        // Expects data to be a Long id that is still tracked and has a result waiting, since the
        // handler and the Bundle are used directly.
        Long who = (Long)data;
        Bundle b = ServiceManager.getInstance().serviceConsumeResult(who);
        mLog.debug("Update who = " + who);
        IRequestsTracker.InternalRequestFinishListener handler = mInternalReq.get(who);
        handler.finishRequestHandling(who, b.getBoolean("reqStatus"), b);
        // Entries are cleared only after the handler has run, so the context is still stored while
        // it runs.
        clearRequestData(who);
    }

    /**
     * Сохраненеие/кеширование данных о контексте запроса, который был отправлен
     * Актуально для возобновления данных запросов после Pause картки
     */
    public void storeRequestContext(Long reqId, Bundle ctx, IRequestsTracker.InternalRequestFinishListener handler) {
        // Both puts happen under the lock that clearRequestData and the subscribe loops hold, so
        // those never see the id in only one map.
        synchronized (mInternalReq) {
            mLog.debug("Store reqId = " + reqId);
            mContextInfo.put(reqId, ctx);
            mInternalReq.put(reqId, handler);
            mLog.debug("Stored, " + mContextInfo.size());
        }
    }

    /**
     * Drops only the context; the handler stays until clearRequestData runs.
     */
    public Bundle removeContextInfo(Long who) {
        mLog.debug("Remove reqId = " + who);
        return mContextInfo.remove(who);
    }

    private void unsubscribeFromAllRequests(Observer audiotalkObserver) {
        mLog.debug("Unsubscribe from all...");
        ServiceManager serviceManager = ServiceManager.getInstance();
        synchronized (mInternalReq) {
            for (Map.Entry<Long, IRequestsTracker.InternalRequestFinishListener> req : mInternalReq.entrySet()) {
                Long who = req.getKey();
                // Only unsubscribes and removes nothing, so every id is still there to resubscribe
                // on resume.
                serviceManager.unsubscribe(who, audiotalkObserver);
            }
        }
    }

    /**
     * Проверяем, закончились ли запросы.
     * Если да, то обрабатываем результат и удаляем данные запроса.
     */
    private void subscribeToActiveRequests(Observer audiotalkObserver) {
        mLog.debug("Checking tracked requests...");
        ServiceManager serviceManager = ServiceManager.getInstance();
        synchronized (mInternalReq) {
            for (Map.Entry<Long, IRequestsTracker.InternalRequestFinishListener> req : mInternalReq.entrySet()) {
                Long who = req.getKey();
                IRequestsTracker.InternalRequestFinishListener handler = req.getValue();

                // A false return is treated as the request no longer running: any waiting result
                // goes to the handler, and the id is cleared even when no result was found.
                if (!serviceManager.subscribe(who, audiotalkObserver)) {
                    Bundle result = serviceManager.serviceConsumeResult(who);
                    if (result != null) {
                        handler.finishRequestHandling(who, result.getBoolean("reqStatus"), result);
                    }
                    // Removing from mInternalReq inside this loop is allowed, because
                    // ConcurrentHashMap iterators do not throw on concurrent change and the lock
                    // is re-entrant for this thread.
                    clearRequestData(who);
                }
            }
        }
    }

    private void clearRequestData(Long who) {
        synchronized (mInternalReq) {
            mLog.debug("Clear reqId = " + who);
            mInternalReq.remove(who);
            mContextInfo.remove(who);
            mLog.debug("Cleared.");
        }
    }
}
