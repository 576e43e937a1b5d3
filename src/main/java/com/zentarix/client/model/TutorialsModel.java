/*
 * Supplies tutorial screens from resource arrays: an outer array lists one nested array per
 * screen, and each nested array holds an image followed by bubble resources. The constructors
 * resolve the outer array to screen ids and may append one extra id. get and getById then resolve
 * one screen on demand.
 */
package com.zentarix.client.model;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.TypedValue;

public class TutorialsModel {

	private int[] temp;
	
	private int[] mScreenIds;
	
	private Context mContext;
	
	private static int[] resArray2intIds(Context context, int arrayId) {
		final TypedArray v = context.getResources().obtainTypedArray(arrayId);
		final int[] result = new int[v.length()];

		for (int i = 0; i < v.length(); i++) {
			TypedValue screenArray = new TypedValue();
			v.getValue(i, screenArray);
			// Keeps the referenced resource id of each entry rather than its value, and the typed
			// array is recycled once the loop ends.
			result[i] = screenArray.resourceId;
		}
		v.recycle();

		return result;		
	}
	
	private void readScreens(int arrayId, int extId) {
		temp = resArray2intIds(mContext, arrayId);
		// An extId of -1 means no extra screen; any other value is appended as the last screen.
		if (extId != -1) {
			mScreenIds = new int[temp.length + 1];

			int i = 0;
			for (i = 0; i < temp.length; i++) {
				mScreenIds[i] = temp[i];
			}
			mScreenIds[i] = extId;
		} else {
			mScreenIds = temp;			
		}
	}
	
	public TutorialsModel(Context context, int arrayId) {
		mContext = context;
		readScreens(arrayId, -1);
	}
	
	public TutorialsModel(Context context, int arrayId, int extId) {
		mContext = context;
		readScreens(arrayId, extId);
	}
	
	public static class TutorialScreen {
		public final int imgId;
		public final int[] bubblesIds;

		public TutorialScreen(int imgId, int[] bubblesIds) {
			this.imgId = imgId;
			this.bubblesIds = bubblesIds;
		}
	}	

	public TutorialScreen get(int screenIdx) {
		int[] ids = resArray2intIds(mContext, mScreenIds[screenIdx]);
		// Entry 0 is the image and the rest are bubbles, so a three-entry screen array yields one
		// image and two bubble ids.
		int[] bubblesIds = new int[ids.length - 1];

		for (int i = 1; i < ids.length; ++i) {
			bubblesIds[i-1] = ids[i];
		}

		return new TutorialScreen(ids[0], bubblesIds);
	}
	
	public int getCount() {
		return mScreenIds.length;
	}

	public TutorialScreen getById(int screenId) {
		// Stays null when no screen has this id.
		TutorialScreen s = null;
		for (int i = 0; i < mScreenIds.length; i++) {
			if (mScreenIds[i] == screenId) {
				s = get(i);
				break;
			}
		}
		return s;
	}
}
