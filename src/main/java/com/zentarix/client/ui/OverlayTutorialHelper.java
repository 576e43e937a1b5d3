/*
 * Launches OverlayTutorialController for tutorial keys on behalf of one owner activity. While the
 * helper is locked, show() only records each key with its slider position, and unlocking replays
 * the recorded entries through doShow. doShow does nothing in demo mode, for keys already marked
 * closed in the default SharedPreferences, or for request codes it has already launched. In
 * landscape it starts nothing and leaves the key queued. finishAll uses the stored request codes
 * to close the overlays that were launched.
 */
package com.zentarix.client.ui;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.os.Bundle;
import android.preference.PreferenceManager;

import com.zentarix.client.ZentaRixApplication;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

public class OverlayTutorialHelper {
	
	/**
	 * Set to the owner just before each launch and read by the controller's bubbles, so the most
	 * recent launcher wins.
	 */
	static Activity sCallerActivity = null;
	
	private boolean mLock = false;
	
	private Activity mOwner;

	/**
	 * Maps a key to its slider position; queuing the same key again overwrites the earlier
	 * position.
	 */
	private HashMap<String, Integer> mTutorialsQueue = new HashMap<String, Integer>(2); 
	/**
	 * Entries are only added, so each key opens at most once for the lifetime of this helper.
	 */
	private ArrayList<Integer> mRequestCodes = new ArrayList<Integer>(2); 
	
	public OverlayTutorialHelper(Activity owner) {
		mOwner = owner;
	}
	
	/**
	 * Only a change from locked to unlocked replays the queue; locking again, or unlocking while
	 * already unlocked, does not.
	 */
	public void lock(boolean lock) {
		if (!lock && mLock)
			onUnlock();
		
		mLock = lock;
	}
	
	private void onUnlock() {
		synchronized (mTutorialsQueue) {
			// Итерируем по копии: doShow удаляет показанные ключи из очереди.
			Iterator<Map.Entry<String, Integer>> iterator = new HashMap<String, Integer>(mTutorialsQueue).entrySet().iterator();
			while (iterator.hasNext()) {
				Map.Entry<String, Integer> entry = iterator.next();
				// An entry that doShow does not launch, for example in landscape, stays queued for
				// the next unlock.
				doShow(entry.getKey(), entry.getValue());
			}
		}
	}
	
    public void show(String key) {
    	show(key, -1);
    }
	
    public void show(String key, int sliderPos) {
    	synchronized (mTutorialsQueue) {
	    	if (mLock)
	    		mTutorialsQueue.put(key, sliderPos);
	    	else
	    		doShow(key, sliderPos);
    	}
    }

	private void doShow(String key, int sliderPos) {
    	synchronized (mTutorialsQueue) {
			int hash = key.hashCode();
            // Folds the high 16 bits of the hash into the low 16 bits and masks the result, which
            // keeps the code in the range 0..65535. For example, hash 0x12345678 gives 0x1234 ^
            // 0x5678 = 0x444C.
            int requestCode = ((hash >> 16) ^ hash) & 0xffff;
	    	if (!ZentaRixApplication.isDemo() && !hasActivityClosedByUser(key) && !mRequestCodes.contains(requestCode)) {
	    		// Игнорим во время демо и окна, уже закрытые пользователем.
	
	    		// Показываем только не в landscape-ориентации.
				if (mOwner.getResources().getConfiguration().orientation != Configuration.ORIENTATION_LANDSCAPE) {
						
					sCallerActivity = mOwner;
					
					Bundle args = new Bundle();
					args.putString(OverlayTutorialController.SHOW_KEY, key);
                    args.putInt(OverlayTutorialController.FORCE_LEFT_KEY, sliderPos);
					
					Intent intent = new Intent(mOwner, OverlayTutorialController.class);
					intent.putExtras(args);
					// If an instance of the controller already exists in the task, this flag
					// brings it to the front instead of stacking a new one.
					intent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);

					mOwner.startActivityForResult(intent, requestCode);
					mRequestCodes.add(requestCode);
					if (mTutorialsQueue.containsKey(key))
						mTutorialsQueue.remove(key);
				}
			}
    	}
    } 

	public void finishAll() {
		// Failures from finishActivity are ignored, and the codes stay in the list.
		for (int requestCode : mRequestCodes) {
			try {
				mOwner.finishActivity(requestCode);
			} catch (Exception ignore) {}
		}
	}
    
    /**
     * Метод для управления sp закрытия окна оверлея по клику пользователя. 
     * @param context
     * @param key - изменяет признак для переданного ключа.
     */
    public static void setActivityClosedByUser(Context context, String key) {
   		SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(context);
   		SharedPreferences.Editor e = sp.edit();
   		e.putBoolean(key, true);
   		// commit writes synchronously, so the flag is stored before the next
   		// hasActivityClosedByUser read.
   		e.commit();
    }
    
    /**
     * Проверяем, закрывалось ли переданное уведомление пользователем.
     * @param key
     * @return - true, если закрывалось.
     */
	public boolean hasActivityClosedByUser(String key) {
		return PreferenceManager.getDefaultSharedPreferences(mOwner).getBoolean(key, false);
	}
	
}
