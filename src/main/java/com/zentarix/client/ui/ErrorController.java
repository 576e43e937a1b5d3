/*
 * Full-screen activity that displays an ErrorDescription passed under the "reqError" extra, the
 * same key FakeProgressController puts into its result. The heading and message text come from
 * that object. Back is ignored, so the OK button is the only way out, and it finishes with
 * RESULT_OK.
 */
package com.zentarix.client.ui;

import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.zentarix.client.model.ErrorDescription;
import com.zentarix.client.utility.Logger;

import ru.obratec.camera.R;

public class ErrorController extends BaseActivity {

	private static final Logger mLog = Logger.getLogger(ErrorController.class);

    private ErrorDescription mError = null;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
        
		mLog.debug(null);

		setContentView(R.layout.error);

        // When the intent carries no extras at all, the layout's own texts stay as they are;
        // extras without a "reqError" entry are rejected with an exception.
        Bundle bundle = getIntent().getExtras();

		// Check that there is specific message to be shown
        if (bundle != null) {
            mError = bundle.getParcelable("reqError");
            if (mError == null) {
                throw new IllegalArgumentException("No error supplied!");
            }

            uiConfigure();
        }

        Button btnOk = (Button)findViewById(R.id.btnOk);
		btnOk.setOnClickListener(new Button.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Finish this activity
				setResult(RESULT_OK);
				finish();				
			}
		});
	}

    private void uiConfigure() {
        TextView hdr = (TextView)findViewById(R.id.txtErrorHeader);

        // An empty heading keeps the layout's default header text.
        if (!mError.heading().equals("")) {
            hdr.setText(mError.heading());
        }

        // display error-specific information into UI
        TextView msg = (TextView)findViewById(R.id.txtErrorMessage);
        msg.setText(mError.displayMessage());
    }

	@Override
	public void onBackPressed() {
		// do nothing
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
