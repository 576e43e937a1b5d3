/*
 * Builds one tutorial page. The page index comes from the fragment's arguments, or from saved
 * state if there are none. It looks the page up in the model held by TutorialPagerAdapter, shows
 * its screenshot and adds a BubbleLabel for each bubble id, tied to the frame image.
 */
package com.zentarix.client.ui;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.zentarix.client.model.TutorialsModel;
import com.zentarix.client.widget.BubbleLabel;

import ru.obratec.camera.R;

public class TutorialScreenFragment  extends Fragment {
	public final static String SCREEN_ID_KEY = "SCREEN_ID_KEY";
	
	private int mScreenId;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		Bundle arg = getArguments();
	    // Arguments take priority, and saved state is only a fallback; with neither, the page
	    // cannot be identified, so an exception is thrown.
	    if(arg==null) arg = savedInstanceState;
	    if(arg==null) throw new RuntimeException("Unable restore tutorial screen id from bundle");
	    mScreenId = arg.getInt(SCREEN_ID_KEY);
		
	    TutorialsModel.TutorialScreen screen = TutorialPagerAdapter.getTutorials().get(mScreenId);
	    
		View v =  inflater.inflate(R.layout.tutorial_screen, container, false);
		// screen shot
		((ImageView) v.findViewById(R.id.img_screen_shot)).setImageResource(screen.imgId);
		
		// bubbles
		RelativeLayout r = (RelativeLayout) v.findViewById(R.id.bubles_holder);
		// Any children from the layout are removed, so the holder contains only this page's
		// bubbles.
		r.removeAllViews();
		for (int bubbleId : screen.bubblesIds) {
            BubbleLabel bubble = new BubbleLabel(getActivity(), bubbleId, (ImageView)v.findViewById(R.id.img_frame));
            r.addView(bubble);
        }

		return v;
	}
	
	@Override
	public void onSaveInstanceState(Bundle outState) {
		// Stores the index under the same key onCreateView reads, so saved state can serve as the
		// fallback.
		outState.putInt(SCREEN_ID_KEY, mScreenId);
		super.onSaveInstanceState(outState);
	}
}
