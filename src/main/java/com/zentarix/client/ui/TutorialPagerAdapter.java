/*
 * Creates one TutorialScreenFragment per page and passes only the page index in its arguments. The
 * model sits in a static field set by the constructor, so fragments read it through getTutorials,
 * and the most recently created adapter's model is the one they see.
 */
package com.zentarix.client.ui;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;

import com.zentarix.client.model.TutorialsModel;

public class TutorialPagerAdapter extends FragmentPagerAdapter {
	private static TutorialsModel sTutorials;
	
	public static TutorialsModel getTutorials() {
		return sTutorials;
	}

	public TutorialPagerAdapter(FragmentManager fm, TutorialsModel tutorials) {
		super(fm);
		sTutorials = tutorials;
	}
	@Override
	public Fragment getItem(int position) {
		TutorialScreenFragment fragment = new TutorialScreenFragment();
		Bundle args = new Bundle();
	    args.putInt(TutorialScreenFragment.SCREEN_ID_KEY, position);
	    fragment.setArguments(args);
		return fragment;
	}
	@Override
	public int getCount() {		
		return getTutorials().getCount();
	}
}
