/*
 * Shows a full-screen, transparent, undimmed tutorial overlay for the screen named by the SHOW_KEY
 * extra. The key selects a tutorial screen from a TutorialsModel, and each bubble id on that
 * screen becomes an OverlayBubbleLabel stacked over the layout. A touch or a back press finishes
 * the activity and records the key through OverlayTutorialHelper, so the helper skips that key on
 * later requests. Switching to landscape finishes the activity without recording the key. The
 * bubbles are bound to OverlayTutorialHelper.sCallerActivity, which the helper sets just before
 * starting this activity.
 */
package com.zentarix.client.ui;

import android.content.res.Configuration;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.view.MotionEvent;
import android.view.WindowManager;
import android.widget.LinearLayout;

import com.zentarix.client.model.TutorialsModel;
import com.zentarix.client.model.VideoCamera;
import com.zentarix.client.utility.Utils;
import com.zentarix.client.widget.OverlayBubbleLabel;

import java.util.HashMap;

import ru.obratec.camera.R;

/**
 * Класс-контроллер диалога с подсказками.
 *
 */

public class OverlayTutorialController extends BaseActivity {

	/**
	 * Intent extra carrying one of the *_SHOW_KEY constants below. The same string is the
	 * preference key that marks the tutorial as dismissed.
	 */
	public final static String SHOW_KEY = "SHOW_KEY";
    /**
     * Int extra that is passed only to the player time bar slider bubble.
     * OverlayTutorialHelper.show(key) sends -1 here.
     */
    public final static String FORCE_LEFT_KEY = "FORCE_LEFT_KEY";
	
	/**
	 * Screen keys. uiConfigure maps each one to a tutorial screen array, and each is stored as a
	 * boolean preference once the user closes that screen.
	 */
	public final static String CAMERAS_SHOW_KEY = "OVERLAY_CAMERAS_TUTORIAL_SHOWN_KEY";
	public final static String PLAYER_FREE_SHOW_KEY = "OVERLAY_PLAYER_FREE_TUTORIAL_SHOWN_KEY";
	public final static String PLAYER_PAID_SHOW_KEY = "OVERLAY_PLAYER_PAID_TUTORIAL_SHOWN_KEY";
	public final static String EVENTS_SHOW_KEY = "EVENTS_SHOW_KEY";
	public final static String MOTIONS_SHOW_KEY = "MOTIONS_SHOW_KEY";
	public final static String SOUND_SHOW_KEY = "SOUND_SHOW_KEY";
	public final static String TEMPERATURE_SHOW_KEY = "TEMPERATURE_SHOW_KEY";

	/** Ключи для SharedPrefence предназначенные для хранения признака закрытия туториала по клику пользователя. */
	
	
	private String mShowKey;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.overlay_tutorial);
		// Stretching the window and giving it a fully transparent background lets each full-size
		// bubble label draw over the caller's UI.
		getWindow().setLayout(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT);
		getWindow().setBackgroundDrawable(new ColorDrawable(0));
		getWindow().clearFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND); // Показываем без затемнения.

		// uiConfigure calls equals on this value, so the starting intent must carry SHOW_KEY.
		mShowKey = getIntent().getStringExtra(SHOW_KEY);

		uiConfigure();
	}
    
    /**
     * True only for the time bar slider bubble of the paid player screen, which is the one bubble
     * that receives the forced position.
     */
    public static boolean isPlayerScreenSliderBubble(int resourceId) {
        return (resourceId == R.array.tutorial_screen_4_paid_only_bubble_time_bar_slide);
    }
	
	/** Основная инициализация UI. */
	private void uiConfigure() {
        Utils.forceLandscapeOrientationForTV(this);

        int forceLeft = getIntent().getIntExtra(FORCE_LEFT_KEY, -1);
		// The two player keys fix the tariff variant directly; every other screen falls back to
		// VideoCamera.allHaveFreeTariff.
		boolean freeTariff;
		if (mShowKey.equals(PLAYER_FREE_SHOW_KEY))
			freeTariff = true;
		else if (mShowKey.equals(PLAYER_PAID_SHOW_KEY))
			freeTariff = false;
		else
			freeTariff = VideoCamera.allHaveFreeTariff;
		
		TutorialsModel tmodel = new TutorialsModel(this, freeTariff ? R.array.tutorial_free : R.array.tutorial_paid, R.array.tutorial_screen_2_free);

		HashMap<String, Integer> keysMap = new HashMap<String, Integer>();
		keysMap.put(CAMERAS_SHOW_KEY, R.array.tutorial_screen_1);
		keysMap.put(PLAYER_FREE_SHOW_KEY, R.array.tutorial_screen_2_free);
		keysMap.put(PLAYER_PAID_SHOW_KEY, R.array.tutorial_screen_4_paid_only);
		keysMap.put(EVENTS_SHOW_KEY, R.array.tutorial_screen_3);
		keysMap.put(MOTIONS_SHOW_KEY, R.array.tutorial_screen_5);
		keysMap.put(SOUND_SHOW_KEY, R.array.tutorial_screen_6);
		keysMap.put(TEMPERATURE_SHOW_KEY, R.array.tutorial_screen_7);

		// If getById returns null, no labels are added and the overlay shows only its base layout.
		TutorialsModel.TutorialScreen tscreen = tmodel.getById(keysMap.get(mShowKey));

		if (tscreen != null) {
			for (int bubbleId : tscreen.bubblesIds) {
                OverlayBubbleLabel label;

                if (isPlayerScreenSliderBubble(bubbleId)) { // Passing forceLeft to slider bubble!
                    label = new OverlayBubbleLabel(this, OverlayTutorialHelper.sCallerActivity, bubbleId, forceLeft);
                } else {
                    label = new OverlayBubbleLabel(this, OverlayTutorialHelper.sCallerActivity, bubbleId);
                }
                
				LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,
						LinearLayout.LayoutParams.MATCH_PARENT);
				// Each label fills the window, and labels are added in the screen's bubble order,
				// so later bubbles draw on top of earlier ones.
				addContentView(label, params);
			}
		}
	}

	/**
	 * Поведение при закрытии активити (по клику на окно).
	 */
	private void closedByUser() {
		// After finishing, the key is persisted so that the helper's hasActivityClosedByUser check
		// blocks this tutorial from then on.
		finish();
		OverlayTutorialHelper.setActivityClosedByUser(this, mShowKey);
	}
	
	@Override
	public boolean onTouchEvent(MotionEvent event) {
		// Any touch event, not only a tap, dismisses the overlay; returning true consumes the
		// event.
		closedByUser();
		return true;
	}

	@Override
	public void onBackPressed() {
		closedByUser();
		super.onBackPressed();
	};

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		// Закрываем если ориентация перешла в landscape.
		if (newConfig.orientation == Configuration.ORIENTATION_LANDSCAPE) {
			// The activity finishes without calling closedByUser, so the key stays unmarked and
			// the tutorial can appear again; the helper itself only launches overlays outside
			// landscape.
			finish();
		}

		super.onConfigurationChanged(newConfig);
	}
	
}
