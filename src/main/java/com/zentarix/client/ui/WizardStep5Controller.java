/*
 * Final setup-wizard screen, which reports why a camera setup attempt failed. It reads an error
 * code and a camera name from the launching intent and finishes at once if either is missing.
 * Otherwise it shows either a timeout help layout or a single error message chosen by the code.
 * The action bar's Cancel button returns to CamerasListController. Retry and the back key return
 * to WizardStep2Controller.
 */
package com.zentarix.client.ui;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.zentarix.client.ZentaRixApplication;
import com.zentarix.client.model.ErrorDescription;
import com.zentarix.client.services.QrcodeHttpService;
import com.zentarix.client.utility.Logger;
import com.zentarix.client.utility.Utils;

import ru.obratec.camera.R;

public class WizardStep5Controller extends BaseActionBarActivity {

	private final Logger mLog = Logger.getLogger(WizardStep5Controller.class);
    /**
     * Stays 0 until parseIntent replaces it with the intent value, or with -1 when the extra is
     * absent.
     */
    int mErrorCode = 0;
    String mCameraName = "";
    LinearLayout mLoutTimeout;
    TextView mTxtError;
    
    @Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// Logs with a null message, as a lifecycle trace; onStart and onStop do the same.
		mLog.debug(null);

		// parseIntent must run before uiConfigure, which reads mErrorCode and mCameraName.
		if (!parseIntent(getIntent()))
			{
			// not enough params in intent
			mLog.error("Not enough setup information supplied.");
			// The activity finishes without setting a layout, so nothing is shown.
			finish();
			} 
		else 
			{
			overridePendingTransition(R.anim.slide_in_right, R.anim.slide_out_right);
			setContentView(R.layout.wizard_step5);
			uiConfigure();
			}

	}

    @Override
    public void onBackPressed()
    {
	    // CLEAR_TOP with SINGLE_TOP removes every activity above step 2 in the task and hands the
	    // intent to the existing step 2 instance instead of creating a new one.
	    super.onBackPressed();
		overridePendingTransition(R.anim.slide_in_left, R.anim.slide_out_left);    
	    Intent i = new Intent(WizardStep5Controller.this, WizardStep2Controller.class);
	    i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
	    startActivity(i);
	    finish();	
    }
    
    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        item.getItemId();
        // Every item, including the back button from the menu, is left to the superclass.
        return super.onOptionsItemSelected(item);
    }    

    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {

    	MenuInflater inflater = getMenuInflater();
    	inflater.inflate(R.menu.back_button_only_menu, menu);
    	
    	return super.onCreateOptionsMenu(menu);
    }
    
    private void actionBarSetup()
    {
        ActionBar actionBar = getSupportActionBar();
        // Hides the home icon and the title so only the custom view inflated below appears.
        actionBar.setDisplayShowHomeEnabled(false);
        actionBar.setDisplayShowTitleEnabled(false);
        
    	LayoutInflater inf = (LayoutInflater ) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    	View actionBarView = inf.inflate(R.layout.wizard_step5_actionbar,  null);

    	actionBar.setCustomView(actionBarView);
    	actionBar.setDisplayShowCustomEnabled(true);

        Button btnCancel = (Button)actionBarView.findViewById(R.id.btnCancel);
        btnCancel.setOnClickListener(new View.OnClickListener() 
			{
			@Override
			public void onClick(final View arg0)
				{
			    close();
		        return;
				}
			});

        Button btnRetry = (Button)actionBarView.findViewById(R.id.btnRetry);
        btnRetry.setOnClickListener(new View.OnClickListener() 
			{
			@Override
			public void onClick(final View arg0)
				{
			    // Retry goes back to step 2 in the same way as the back key, including its slide
			    // animation.
			    onBackPressed();
				return;
				}
			});

        
    }
    
    private void close()
    {
	    // Clears the wizard screens above the camera list and reuses the existing list instance.
	    Intent i = new Intent(WizardStep5Controller.this, CamerasListController.class);
	    i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
	    startActivity(i);
	    finish();
    }

    
    private void uiConfigure()
    {
	    Utils.forceLandscapeOrientationForTV(this);
	    Utils.forcePotrtaitOrientationForPhones(this);
    	
        actionBarSetup();
    	
        TextView txtStep5 = (TextView)findViewById(R.id.txtStep5);
        txtStep5.setTypeface(Typefaces.getRobotoMedium(this));
        
        TextView txtTimeout1 = (TextView)findViewById(R.id.txtTimeout1);
        txtTimeout1.setTypeface(Typefaces.getRobotoMedium(this));
        
        TextView txtTimeout2 = (TextView)findViewById(R.id.txtTimeout2);
        txtTimeout2.setTypeface(Typefaces.getRobotoMedium(this));
        
        TextView txtTimeout3 = (TextView)findViewById(R.id.txtTimeout3);
        txtTimeout3.setTypeface(Typefaces.getRobotoRegular(this));
        
        TextView txtTimeout4 = (TextView)findViewById(R.id.txtTimeout4);
        txtTimeout4.setTypeface(Typefaces.getRobotoMedium(this));
        
        TextView txtTimeout5= (TextView)findViewById(R.id.txtTimeout5);
        txtTimeout5.setTypeface(Typefaces.getRobotoRegular(this));
        
        TextView txtTimeout6 = (TextView)findViewById(R.id.txtTimeout6);
        txtTimeout6.setTypeface(Typefaces.getRobotoMedium(this));
        
        TextView txtTimeout7 = (TextView)findViewById(R.id.txtTimeout7);
        txtTimeout7.setTypeface(Typefaces.getRobotoRegular(this));
        
        TextView txtTimeout8 = (TextView)findViewById(R.id.txtTimeout8);
        txtTimeout8.setTypeface(Typefaces.getRobotoMedium(this));
        
        TextView txtTimeout9 = (TextView)findViewById(R.id.txtTimeout9);
        txtTimeout9.setTypeface(Typefaces.getRobotoRegular(this));
        
        mLoutTimeout = (LinearLayout)findViewById(R.id.loutTimeout);
        
        mTxtError = (TextView)findViewById(R.id.txtError);
        mTxtError.setTypeface(Typefaces.getRobotoRegular(this));
        
        // STEP4_ERR_TIMEOUT shows the timeout layout in place of the error text. Every other code,
        // including ones not listed below, hides that layout and shows mTxtError.
        if (mErrorCode == WizardStep4Controller.STEP4_ERR_TIMEOUT)
    		{
    		mLoutTimeout.setVisibility(View.VISIBLE);
    		mTxtError.setVisibility(View.GONE);
    		} 
        else 
    		{
    		mLoutTimeout.setVisibility(View.GONE);
    		mTxtError.setVisibility(View.VISIBLE);
    		
    		// Default text formats the raw code into vSetup5_txtOther. It is replaced only when
    		// the code matches one of the cases below, so an unlisted code still shows its number.
    		String otherError = String.format(getString(R.string.vSetup5_txtOther), mErrorCode);
    		
    		switch (mErrorCode)
    			{
    		    case WizardStep4Controller.STEP4_ERR_NO_CREDENTIALS:
    		    	otherError = getString(R.string.vSetup5_txtNoCredentials);
    		    	break;
    		    case WizardStep4Controller.STEP4_ERR_SESSION:
    		    	otherError = getString(R.string.vSetup5_txtNoSession);
    		    	break;
    		    case WizardStep4Controller.STEP4_ERR_ROSTER:
    		    	otherError = getString(R.string.vSetup5_txtNoRoster);
    		    	break;
    		    case ErrorDescription.API_ERR_ALREADY_EXISTS:
    		    	// Only this message includes the camera name from the intent.
    		    	otherError = String.format(getString(R.string.vSetup5_txtAlreadyExists), mCameraName);
    		    	break;
    		    case ErrorDescription.API_ERR_NOT_FOUND:
    		    	otherError = String.format(getString(R.string.vSetup5_txtNotFound), ZentaRixApplication.userEmail());
    		    	break;
    		    // A literal HTTP 500 code from the server has its own message.
    		    case 500:
    		    	otherError = getString(R.string.vSetup5_txt500);
    		    	break;
    		    case QrcodeHttpService.ERR_CANNOT_START_SERVER:
    		    	otherError = getString(R.string.vSetup5_txtHttpServerStartError);
    		    	break;
    			}

    		mTxtError.setText(otherError);
    		
    		}
    	
    }

    private boolean parseIntent(Intent in)
    {
    	
    	boolean isComplete = true;
    	
        // -1 marks a missing extra, so a sender that passes -1 on purpose is also treated as
        // incomplete.
        mErrorCode = in.getIntExtra("reqError", -1);
        if (mErrorCode == -1)
        	{
        	isComplete = false;
        	}
        
        // Only null fails this check; an empty name is accepted.
        mCameraName = in.getStringExtra("cameraName");
        if (mCameraName == null)
        	{
        	isComplete = false;
        	}
        
    	// Both checks always run, and both fields are assigned even when the result is false.
    	return isComplete;
    	
    }
    
	@Override
	protected void onStart()
		{
		super.onStart();
		mLog.debug(null);
		}

	@Override
	protected void onStop()
		{
		// Logs before calling super, the reverse of the order used in onStart.
		mLog.debug(null);
		super.onStop();
		}

}
