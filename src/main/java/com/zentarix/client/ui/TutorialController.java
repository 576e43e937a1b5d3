/*
 * Shows tutorial pages in a ViewPager, with one dot per page and a button that reads skip or
 * finish. The page list comes from one of two array resources, picked by
 * VideoCamera.allHaveFreeTariff, and its count sizes both the dots and the adapter. setScreen runs
 * for the first page and on every page change: it highlights the current dot, resets the previous
 * one and relabels the button on the last page. Home and back close with a slide animation, and
 * the button finishes the activity without one.
 */
package com.zentarix.client.ui;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.zentarix.client.model.TutorialsModel;
import com.zentarix.client.model.VideoCamera;
import com.zentarix.client.utility.Logger;
import com.zentarix.client.utility.Utils;

import ru.obratec.camera.R;

/*
 * TutorialController
 * 
 * Tutorial screens shown in a pager, one fragment per screen.
 * Every screen contains an image and bubble labels.
 * 
 */
public class TutorialController extends FragmentActivity {
    // show once flag key for preferences
    public static final String SHOW_ONCE_KEY =  "TUTORIAL_SHOWN_KEY";

    // Dots which shows tutorial position
    private View[] mPaginatorViews;
    // Tutorial screen adapter
	private PagerAdapter mTutorialPagerAdapter;
	/**
	 * Its count sets how many dots and pages there are; the adapter is given this same model.
	 */
	private TutorialsModel mTutorials;

	private ViewPager mViewPager;
    
    // logger
    private final Logger mLog;
    // Skip page button
    private Button mSkipBtn;
    // Dots which reflects current tutorial window position
    private LinearLayout mPaginator;
    
    // previously selected screen
    private int mPreviousScreen = -1;

    public TutorialController() {
        mLog = Logger.getLogger(TutorialController.class);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mLog.debug(null);

        setContentView(R.layout.tutorial);
        uiConfigure();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.back_button_only_menu, menu);
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean res = true;
        switch (item.getItemId()) {
            case android.R.id.home:
                close();
                break;
            default:
                res = super.onOptionsItemSelected(item);
                break;
        }
        return res;
    }

    /**
     * overridePendingTransition is called right after finish, so the slide animation applies to
     * this screen's exit.
     */
    private void close() {
        finish();
        overridePendingTransition(R.anim.slide_in_left, R.anim.slide_out_left);
    }

    @Override
    public void onBackPressed() {
        close();
    }

    private void uiConfigure() {
        Utils.forceLandscapeOrientationForTV(this);
        Utils.forcePotrtaitOrientationForPhones(this);
        
    	// Free-tariff users get the tutorial_free page list and everyone else gets tutorial_paid.
    	mTutorials = new TutorialsModel(this, VideoCamera.allHaveFreeTariff? R.array.tutorial_free: R.array.tutorial_paid);
    	
        mPaginator = (LinearLayout) findViewById(R.id.paginator);

        // Slot i holds the dot for page i, which is how setScreen indexes it.
        mPaginatorViews = new View[mTutorials.getCount()];
        
        // The dots-padding size is used for the left, top and right margins; only the bottom
        // margin uses its own size.
        int marginRight = getResources().getDimensionPixelSize(R.dimen.tutorial_dots_padding);
        int marginBottom = getResources().getDimensionPixelSize(R.dimen.tutorial_dots_padding_bottom);
        for(int i = 0; i < mTutorials.getCount(); i++) {
            ImageView dot = new ImageView(this);
            dot.setBackgroundResource(R.drawable.dot_b);
            LinearLayout.LayoutParams params=new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
            params.setMargins(marginRight, marginRight, marginRight, marginBottom);
            dot.setLayoutParams(params);
            
            mPaginator.addView(dot);
            mPaginatorViews[i] = dot;
        }

        mTutorialPagerAdapter = new TutorialPagerAdapter(getSupportFragmentManager(), mTutorials);
        mViewPager = (ViewPager)findViewById(R.id.sliding_view);
        mViewPager.setAdapter(mTutorialPagerAdapter);
        
        
        // Only page selection matters; the scroll callbacks are left empty.
        mViewPager.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {
			@Override public void onPageSelected(int index) {
				setScreen(index);				
			}
			@Override public void onPageScrolled(int arg0, float arg1, int arg2) {}
			@Override public void onPageScrollStateChanged(int arg0) {}
		});
        
        mSkipBtn = (Button) this.findViewById(R.id.skipTutorial);
        mSkipBtn.setTypeface(Typefaces.getRobotoRegular(this));
        mSkipBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {     
                finish();
            }
        });
        
        // Marks page 0 by hand, since only later page changes reach the listener above.
        setScreen(0);
    }
    
    @Override protected void onStart() {
        super.onStart();
        mLog.debug(null);
    }

    @Override protected void onStop() {
        mLog.debug(null);

        super.onStop();
    }

    public static void startActivity(Context context) {
        Intent intent = new Intent(context, TutorialController.class);
        context.startActivity(intent);
    }

    /**
     * With four pages, position 3 shows the finish label and any other position shows skip. Moving
     * from page 1 to page 2 turns dot 2 active and dot 1 back to inactive. The starting value of
     * -1 skips the reset on the first call.
     */
    private void setScreen(int position) {
    	mSkipBtn.setText(position == mTutorials.getCount() - 1 ? R.string.vTutorial_finishButton : R.string.vTutorial_skipButton);
        mPaginatorViews[position].setBackgroundResource(R.drawable.dot_a);
        if (mPreviousScreen >= 0) {
            mPaginatorViews[mPreviousScreen].setBackgroundResource(R.drawable.dot_b);
        }
        mPreviousScreen = position;
    }

}
