/*
 * Keeps the chosen video quality index in the private "player" preferences and ties one settings
 * row to the quality picker screen. Clicking the row opens the picker with the stored index under
 * request code 300. The hosting activity must pass the picker's result code to onActivityResult,
 * which saves the index, requests the stream for it and refreshes the row subtitle from the
 * videoQualities array.
 */
package com.zentarix.client.ui;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.view.View;

import com.zentarix.client.widget.SettingsItem;

import ru.obratec.camera.R;

public class VideoQualityHelper {

  public static final String PREF_PLAYER = "player";
  public static final String PREF_PLAYER_QUAL = "quality";
  public static final int VIDEO_QUALITY_REQUEST_CODE = 300;

  private Activity mActivity;
  private SettingsItem mVideoQualityButton;

  public VideoQualityHelper(Activity activity, SettingsItem videoQualityButton) {
    mActivity = activity;
    mVideoQualityButton = videoQualityButton;
    mVideoQualityButton.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View view) {
        Intent intent = new Intent(mActivity, VideoQualityAppSettingsController.class);
        intent.putExtra(VideoQualityAppSettingsController.VALUE_KEY, getVideoQuality(mActivity));
        mActivity.startActivityForResult(intent, VIDEO_QUALITY_REQUEST_CODE);
      }
    });
  }

  /**
   * Only the result code is taken, so the caller must match VIDEO_QUALITY_REQUEST_CODE itself. Any
   * code other than RESULT_OK is stored as a quality index: a result of 2 saves 2, requests stream
   * 2 and shows entry 2.
   */
  public void onActivityResult(int resultCode) {
    if (resultCode != Activity.RESULT_OK) {
      SharedPreferences sharedPreferences = mActivity.getSharedPreferences(PREF_PLAYER, Context.MODE_PRIVATE);
      SharedPreferences.Editor editor = sharedPreferences.edit();
      editor.putInt(PREF_PLAYER_QUAL, resultCode);
      // commit writes synchronously, so getVideoQuality sees the new index as soon as this
      // returns.
      editor.commit();
      PlayerController.requestStream(resultCode);
      updateViews(resultCode);
    }
  }

  private void updateViews(int value) {
    String variant = mActivity.getResources().getStringArray(R.array.videoQualities)[value];
    mVideoQualityButton.setSubText(variant);
  }

  public void updateViews() {
    int quality = getVideoQuality(mActivity);
    updateViews(quality);
  }

  public static int getVideoQuality(Context context) {
    SharedPreferences sharedPreferences = context.getSharedPreferences(PREF_PLAYER, Context.MODE_PRIVATE);
    // Index 3 is returned when no quality has been saved yet, matching the picker's own default.
    return sharedPreferences.getInt(PREF_PLAYER_QUAL, 3);
  }
}
