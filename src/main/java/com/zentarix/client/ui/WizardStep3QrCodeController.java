/*
 * Shows a full-width window with a QR code that packs the setup values from the launching intent
 * (camera name, Wi-Fi name and password) into a JSON array of six strings, along with the user id,
 * the device's Wi-Fi IP and the local UTC offset. onCreate first checks the intent extras and
 * closes the screen if any is missing; otherwise it sets up the window and builds the code through
 * showQrcode. A screen-bright wake lock is held from onStart to onStop so the display stays on
 * while the code is scanned. Tapping the code or its background closes the screen.
 */
package com.zentarix.client.ui;

import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.PowerManager;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageView;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.WriterException;
import com.zentarix.client.ZentaRixApplication;
import com.zentarix.client.utility.Logger;
import com.zentarix.client.utility.NetworkUtils;
import com.zentarix.client.utility.QRCodeEncoder;
import com.zentarix.client.utility.Utils;

import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.TimeZone;

import org.json.JSONObject;

import ru.obratec.camera.R;

public class WizardStep3QrCodeController extends BaseActivity {

    private final Logger mLog = Logger.getLogger(WizardStep3QrCodeController.class);

    private String mCameraName;
    private String mWifiName;
    private String mWifiPassword;
    /**
     * Created in onCreate only when the intent is complete; onStart acquires it and onStop
     * releases it, so each visible period holds it once.
     */
    private PowerManager.WakeLock mWakeLock;

    /** Called when the activity is first created. */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mLog.debug(null);

        if (!parseIntent(getIntent())) {
            mLog.error("Not enough setup information supplied.");
            finish();
        } else {
            PowerManager pm = (PowerManager) getSystemService(POWER_SERVICE);
            mWakeLock = pm.newWakeLock(PowerManager.SCREEN_BRIGHT_WAKE_LOCK, "WizardStep3Controller");

            setContentView(R.layout.qrcode);

            Utils.forceLandscapeOrientationForTV(this);
            Utils.forcePotrtaitOrientationForPhones(this);

            getWindow().setLayout(WindowManager.LayoutParams.MATCH_PARENT, WindowManager.LayoutParams.WRAP_CONTENT);
            WindowManager.LayoutParams layout = getWindow().getAttributes();
            //we need to reduce brightness, as we switch to max in WakeLock
            layout.screenBrightness = 0.3f;

            getWindow().setAttributes(layout);

            showQrcode();
        }
    }

    @Override
    protected void onStart() {
        super.onStart();
        mWakeLock.acquire();
    }

    @Override
    protected void onStop() {
        super.onStop();
        mWakeLock.release();
    }

    /**
     * Reads all three extras even after one is missing and stores each one, possibly null, in its
     * field; returns true only when none of them is null.
     */
    private boolean parseIntent(Intent in) {
        boolean isComplete = true;

        mCameraName = in.getStringExtra("cameraName");
        if (null == mCameraName) isComplete = false;
        mWifiName = in.getStringExtra("wifiName");
        if (null == mWifiName) isComplete = false;
        mWifiPassword = in.getStringExtra("wifiPass");
        if (null == mWifiPassword) isComplete = false;

        return isComplete;
    }

    /**
     * Example: an offset of +5:30 is 19800000 ms, giving hours 5 and minutes 330 % 60 = 30, so
     * "+05:30"; for -3:30 both parts come out negative and Math.abs yields "-03:30".
     */
    public static String getCurrentTimezoneOffset() {
        TimeZone tz = TimeZone.getDefault();
        Calendar cal = GregorianCalendar.getInstance(tz);
        int offsetInMillis = tz.getOffset(cal.getTimeInMillis());

        String offset = String.format("%02d:%02d", Math.abs(offsetInMillis / 3600000), Math.abs((offsetInMillis / 60000) % 60));
        offset = (offsetInMillis >= 0 ? "+" : "-") + offset;

        return offset;
    }

    private void showQrcode() {
        ImageView imgQrCode = (ImageView) findViewById(R.id.imgQrCode);

        String timeZone = getCurrentTimezoneOffset();
        // A well-formed result is a sign plus "hh:mm", six characters; anything else is replaced
        // by a fixed offset so the code still carries a value.
        if( timeZone.length() != 6 ){
            //fake timezone, just to show one
            mLog.error("bad timezone for Qr code! " + timeZone);
            timeZone = "+04:00";
        }

        // Every parameter must be enclosed in quotes and separated by comma inside the json array
        String qrData = String.format("[%s, %s, %s, %s, %s, %s]",
                JSONObject.quote(String.valueOf(ZentaRixApplication.userId())),
                JSONObject.quote(mWifiName),
                JSONObject.quote(mWifiPassword),
                JSONObject.quote(mCameraName),
                JSONObject.quote(NetworkUtils.getWifiIp(this)),
                JSONObject.quote(timeZone));

        mLog.debug("Qr code generated");

        int dw = this.getWindowManager().getDefaultDisplay().getWidth();
        int dh = this.getWindowManager().getDefaultDisplay().getHeight();

        mLog.debug(String.format("Display: dw = %d, dh = %d", dw, dh));
        // Using the shorter display side keeps the square code within the screen in either
        // orientation.
        int qrCodeSize = Math.min(dw, dh);

        QRCodeEncoder qrCodeEncoder = null;
        try {
            qrCodeEncoder = new QRCodeEncoder(qrData, null,
                    "TEXT_TYPE",
                    BarcodeFormat.QR_CODE.toString(), qrCodeSize);

            // On a WriterException the stack trace is printed and the image view is left without a
            // bitmap, but the click handlers below are still attached.
            Bitmap bitmap = qrCodeEncoder.encodeAsBitmap(false);
            imgQrCode.setImageBitmap(bitmap);
        } catch (WriterException e) {
            e.printStackTrace();
        }

        // Both the layout root and the image finish the activity on tap, so a tap anywhere leaves
        // the screen.
        View parent = findViewById(R.id.loutParent);
        parent.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });

        imgQrCode.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
    }
}
