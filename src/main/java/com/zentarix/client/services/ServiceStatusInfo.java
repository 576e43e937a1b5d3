package com.zentarix.client.services;

import android.os.Bundle;

import com.zentarix.client.utility.Logger;

import java.util.Observable;
import java.util.Observer;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

/**
 * 
 * Represents service execution state that generates event when transfers from
 * "active" state to "completed" state. To subscribe add an observer with
 * {@link Observable#addObserver} and to unregister it with
 * {@link Observable#deleteObserver} respectively.
 */

public final class ServiceStatusInfo extends Observable {
	private final Logger mLog = Logger.getLogger(ServiceStatusInfo.class);

	/**
	 * Returns whether service execution is still active, i.e. not yet
	 * completed.
	 * 
	 * @return {@literal true} if service execution is active,
	 *         otherwise {@literal false}
	 */

	boolean isActive() {
		return mIsActive.get();
	}

	/**
	 * Set current state to "completed" and notify all object's observers on it.
	 * Does nothing if object is already in "completed" state.
	 * 
	 * @return {@literal true} if object state was toggled from "active" to
	 *         "completed" during call, otherwise {@literal false}
	 */

	boolean setCompleted(Long who) {
		boolean completable = true;
		boolean res = false;

		mLock.lock();
		try {
			completable = mIsActive.get();
			res = completable;
			if (completable) {
				mIsActive.set(false);
				// java.util.Observable ignores notifyObservers unless setChanged was called first.
				setChanged();
				notifyObservers(who);
			}
		} catch (Exception ex) {
			mLog.error(String.format("Failed to notify observers: " + ex + "; " + ex.getLocalizedMessage()));
			ex.printStackTrace();
		} finally {
			mLock.unlock();
		}

		return res;
	}

	public Bundle getResult() {
		return mResult;
	}

	void setResult(Bundle result) {
		mResult = result;
	}
	
	/**
	 * Throws NullPointerException before a result has been set.
	 */
	public boolean getResultStatus() {
		return mResult.getBoolean("reqStatus");
	}

	boolean addSubscriber(Observer o) {
		boolean res = false;

		// tryLock returns false instead of waiting, so subscribing fails while a completion
		// notification is running.
		if (mLock.tryLock()) {
			try {
				if (mIsActive.get() && (o != null)) {
					addObserver(o);
					res = true;
				}
			} catch (Exception ex) {
				mLog.error("Failed to add observer: " + ex);
			} finally {
				mLock.unlock();
			}
		}
		return res;
	}

	boolean removeSubscriber(Observer o) {
		boolean res = false;

		// Returns true even when the observer was never registered. It returns false once the run
		// has completed.
		if (mLock.tryLock()) {
			try {
				if (mIsActive.get()) {
					deleteObserver(o);
					res = true;
				}
			} catch (Exception ex) {
				mLog.error("Failed to delete observer: " + ex);
			} finally {
				mLock.unlock();
			}
		}

		return res;
	}
	
	// Implementation
	
	private AtomicBoolean mIsActive = new AtomicBoolean(true);
	private Bundle mResult = null;
	private Lock mLock = new ReentrantLock();
}
