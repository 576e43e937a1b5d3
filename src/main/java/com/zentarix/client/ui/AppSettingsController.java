/*
 * Application settings screen. onCreate checks that the launching intent carries a session id and
 * a login, then loads the layout and wires each control to its setting or action. Video quality is
 * handed to a helper, which receives activity results and refreshes its views on every resume. The
 * notification switch reads its state from AppSettings and writes changes back to it.
 */
package com.zentarix.client.ui;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.CompoundButton;

import com.zentarix.client.model.AppSettings;
import com.zentarix.client.utility.Logger;
import com.zentarix.client.utility.Utils;
import com.zentarix.client.utility.WebResources;
import com.zentarix.client.widget.SettingsItem;
import com.zentarix.client.widget.SettingsToggleItem;
import com.zentarix.client.widget.SettingsLabel;

import ru.obratec.camera.R;

/**
 * Класс реализует контроллер экрана "Настройки приложения". Содержит также инициацию интерфейса.
 */
public class AppSettingsController extends NavigationDrawerActionBarActivity {

	/** Сессия */
	private String mSessionId;

	/** Имя пользователя */
	private String mLogin;

	/** Флаг демо-режима */
	private boolean mIsDemo;

	/** Логгер */
	private final Logger mLog = Logger.getLogger(AppSettingsController.class);

	/**
	 * Row for choosing video quality; it is passed to the helper, which drives it.
	 */
	private SettingsItem mVieoQualityButton;

	private SettingsToggleItem mNotificationSwitch;

	private VideoQualityHelper mVideoQualityHelper;

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Only the video-quality request code is handled here, and the helper receives just the
		// result code; every other code goes to the parent class.
		switch (requestCode) {
		case VideoQualityHelper.VIDEO_QUALITY_REQUEST_CODE: // новое значение качества видео
			mVideoQualityHelper.onActivityResult(resultCode);
			break;
		default:
			super.onActivityResult(requestCode, resultCode, data);
			break;
		}
	}
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		mLog.debug(null);

		// If either extra is missing, the screen finishes before any layout is set, so uiConfigure
		// never runs and the helper stays null.
		if (!parseIntent(getIntent())) {
			mLog.error("Not enough setup information supplied.");
			close();
		} else {
			setContentView(R.layout.app_settings);			
			uiConfigure();
		}
	}

	private void close() {
		finish();
		// Called right after finish so that this close plays the slide-left animations.
		overridePendingTransition(R.anim.slide_in_left, R.anim.slide_out_left);
	}

	/**
	 * Returns true only when both the sessionId and login extras are non-null. isDemo defaults to
	 * false when absent, and the fields are assigned even when the check fails.
	 */
	private boolean parseIntent(Intent intent) {
		boolean parse = false;

		mSessionId = intent.getStringExtra("sessionId");
		mLogin = intent.getStringExtra("login");
		mIsDemo = intent.getBooleanExtra("isDemo", false);

		if (mSessionId != null && mLogin != null) {
			parse = true;
		} else {
			mLog.error("null object in intent's extra data");
		}

		return parse;
	}

	/**
	 * Must run after setContentView, because every findViewById here expects the settings layout.
	 * Action bar setup is bracketed by startInitActionBar at the start and finishInitActionBar at
	 * the end.
	 */
	private void uiConfigure() {
		Utils.forceLandscapeOrientationForTV(this);
		
		// Текст заголовка ActionBar'а
		startInitActionBar(R.string.vSettings_txtTitle, AppSettingsController.class);

		// Настройка имени пользователя
		if (!mIsDemo) {
			((SettingsItem) (findViewById(R.id.accountName))).setText(mLogin);
		}

		// Настройка кнопки "Выход из аккаунта"
		findViewById(R.id.signOut).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				LogoutHelper.requestLogout(AppSettingsController.this, mSessionId, mIsDemo);
			}
		});

		mVieoQualityButton = (SettingsItem) findViewById(R.id.videoQuality);

		mNotificationSwitch = (SettingsToggleItem) findViewById(R.id.notificationSwitch);
		// The stored state is applied before the listener is attached, so loading it does not
		// write the same value straight back.
		mNotificationSwitch.setChecked(AppSettings.isNotificationsEnabled(this));
		mNotificationSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				AppSettings.setNotificationsEnabled(AppSettingsController.this, isChecked);
			}
		});
		
		// для демо-режима скрываем описание
		SettingsLabel descriptionItem = (SettingsLabel) findViewById(R.id.notificationDescription);
		if(mIsDemo) {
			descriptionItem.setVisibility(View.GONE);
		} else {
			String description = getString(R.string.vAppSettings_txtPushNotificationsDescription);
			// Only a text containing a %s placeholder gets the tariff URL and replaces the label;
			// otherwise the layout's own text stays.
			if(description.contains("%s")) {
				description = String.format(description, WebResources.getTariffUrl(this, "alerts-settings", null, null));
				descriptionItem.setText(description);
			}
		}
		
		mVideoQualityHelper = new VideoQualityHelper(this, mVieoQualityButton);

		// Настройка кнопки дебаг-опций, если режим debug
		if (Utils.isDebug(this)) {
			(findViewById(R.id.debugSettingsLayout)).setVisibility(View.VISIBLE);
			SettingsItem debugSettingsButton = (SettingsItem) findViewById(R.id.itemDebugSettings);
			debugSettingsButton.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					Intent intent = new Intent(AppSettingsController.this, DebugSettingsController.class);
					startActivity(intent);
				}
			});
		}

		finishInitActionBar(true);
	}

	@Override
	protected void onResume() {
		super.onResume();

		// Null when onCreate closed the screen without configuring the UI.
		if (mVideoQualityHelper != null) {
			mVideoQualityHelper.updateViews();
		}
	}
	
	@Override
	protected void onStart() {
		super.onStart();

		mLog.debug(null);
	}

	@Override
	protected void onStop() {
		mLog.debug(null);
		super.onStop();
	}
}
