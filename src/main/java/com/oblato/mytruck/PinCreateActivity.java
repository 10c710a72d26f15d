/*
 * Lets the user set a four-digit passcode by typing it twice on a numpad, with each typed digit
 * shown in one of four fields. onKey and onErase edit the pending entry through setPin, which
 * redraws the digits and resets the prompt. When the fourth digit arrives, didEnterLastDigit does
 * one of three things: it stores the first entry for comparison, or it saves a matching second
 * entry with the current time as last activity, or it clears both entries and shows an error on a
 * mismatch. After saving, the activity finishes with RESULT_CREATE_OK, either at once or when a
 * dialog reports its dismissal. Up finishes with RESULT_CREATE_CANCELLED.
 */
package com.oblato.mytruck;

import android.content.DialogInterface;
import android.os.Bundle;
import android.os.Handler;
import android.os.Vibrator;
import android.util.Log;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import com.adobe.mobile.Config;
import com.oblato.mytruck.customViews.NumpadView;
import com.oblato.mytruck.fingerprint.EnableDisableFingerprintByUserFragment;

import java.util.Date;

import org.apache.commons.lang3.StringUtils;

public class PinCreateActivity extends AppCompatActivity implements NumpadView.NumpadViewListener, DialogInterface.OnDismissListener {

	private static final String TAG = PinCreateActivity.class.getName();
	
	/**
	 * Fifteen minutes in milliseconds: 15 * 60 * 1000 = 900000.
	 */
	public static final int PIN_LOCK_TIMEOUT = 15*60*1000;
	
	public static final int RESULT_CREATE_OK = 100;
	public static final int RESULT_CREATE_CANCELLED = 200;
	
	private static final int PIN_LENGTH = 4;
	
	private TextView mDigit0;
	private TextView mDigit1;
	private TextView mDigit2;
	private TextView mDigit3;
	private TextView mTopDescriptionText;
	
	private String mPin = null;
	private String mPinToCompareWith = null;
	private ImageView mWrongPinGlow;

	
	private MyTruckPreferences mPreferences;
	
	
	/**
	 * Allows a preferences instance to be supplied; otherwise getMyTruckPreferences creates one on
	 * first use.
	 */
	public void setPreferences( MyTruckPreferences preferences ){
		mPreferences = preferences;
	}
	
	public MyTruckPreferences getMyTruckPreferences(){
		if( mPreferences == null ){
			mPreferences = new MyTruckPreferences( this );
		}
		return mPreferences;
	}
    
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        getSupportActionBar().setDisplayHomeAsUpEnabled( true );
        setContentView( R.layout.activity_pin );
        
        ((NumpadView)findViewById( R.id.numpad )).setListener( this );
        
        // The dot row is hidden and the digit fields are shown, so the typed digits are displayed
        // in clear.
        findViewById( R.id.leds ).setVisibility(View.GONE);
        findViewById( R.id.digits ).setVisibility(View.VISIBLE);
        setTitle( R.string.setPasscode );
        
        mWrongPinGlow = (ImageView)findViewById( R.id.wrongPinGlow );
        
        mTopDescriptionText = (TextView)findViewById( R.id.topDescriptionText );
        mTopDescriptionText.setVisibility( View.VISIBLE );

        mDigit0 = (TextView)findViewById( R.id.digit0 );
        mDigit1 = (TextView)findViewById( R.id.digit1 );
        mDigit2 = (TextView)findViewById( R.id.digit2 );
        mDigit3 = (TextView)findViewById( R.id.digit3 );
        setPin(null);
        
    }
    
    @Override
    protected void onPause() {
    	super.onPause();
    	Config.pauseCollectingLifecycleData();
    }
    
    @Override
    protected void onResume() {
        super.onResume();
        Config.collectLifecycleData( this );
    }
    
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
    	switch (item.getItemId()) {
		case android.R.id.home:
			setResult( RESULT_CREATE_CANCELLED );
	    	finish();
			return true;

		default:
			return super.onOptionsItemSelected(item);
		}
    }
    
    public String getPin(){
    	return mPin;
    }
    
    public void setPin( String pin ){
    	mPin = pin;
    	updateGui();
    }
    
    private void updateGui(){
    	// A null entry is drawn as empty, and each field gets the digit at its index or is
    	// cleared; for example, 37 fills the first two fields and blanks the rest.
    	String pin = mPin == null ? "" : mPin;
    	mDigit0.setText( pin.length() > 0 ? pin.substring(0, 1) : null );
    	mDigit1.setText( pin.length() > 1 ? pin.substring(1, 2) : null );
    	mDigit2.setText( pin.length() > 2 ? pin.substring(2, 3) : null );
    	mDigit3.setText( pin.length() > 3 ? pin.substring(3, 4) : null );
    	// Every redraw also restores the instruction color and hides the error glow, which is how
    	// a mismatch message disappears on the next key press.
    	if( mPinToCompareWith == null ){
    		mTopDescriptionText.setText( getString( R.string.choosePasscodeForLocking ) );	
    	}else{
    		mTopDescriptionText.setText( getString( R.string.reenterPasscode ) );
    	}
    	mTopDescriptionText.setTextColor( getResources().getColor( R.color.text_pin_instruction ) );
    	mWrongPinGlow.setVisibility( View.INVISIBLE );
    }
    
	@Override
	public void onErase() {
		// Erasing a null or empty entry leaves it empty instead of calling substring with a
		// negative end.
		if( StringUtils.isEmpty( getPin() ) ){
			setPin("");
		}else{
			setPin( getPin().substring( 0, getPin().length()-1 ) );	
		}
	}

	@Override
	public void onKey(String key) {
		String pin = getPin() != null ? getPin() : "";
		
		// Keys past the fourth are ignored, and didEnterLastDigit runs only on the press that
		// brings the length to exactly four.
		if( pin.length() < PIN_LENGTH ){
			setPin( pin.concat(key) );
			if( getPin().length() == PIN_LENGTH ){
				didEnterLastDigit();	
			}
		}
	}
	
	private void didEnterLastDigit(){
		if( mPinToCompareWith == null ){
			// mPin is cleared without a redraw, and the delayed updateGui keeps the fourth digit
			// visible for 250 ms before the fields empty and the prompt asks for re-entry.
			mPinToCompareWith = mPin;
			mPin = null;

			//Clear screen with a small delay
			new Handler().postDelayed(new Runnable() {
				@Override
				public void run() {
					updateGui();
				}
			},250);

		}else if( mPinToCompareWith.equals( mPin ) ){
			getMyTruckPreferences().setUserPin( mPin );
			Date now = new Date();
			getMyTruckPreferences().setUserLastActivityTimestamp( now.getTime() );
			Log.d(	TAG, "Created new pin" );

			// The fingerprint offer appears only when the device supports it and the user has not
			// been asked before; the activity then stays open until onDismiss.
			if( isFingerprintUsagePossible() &&
					userHasntBeenAskedBefore()){
				EnableDisableFingerprintByUserFragment fragAuthentication =
						new EnableDisableFingerprintByUserFragment();
				fragAuthentication.show(	getFragmentManager(), "askAboutFingerpring" );

			} else {
				closePasswordActivity();
			}
		}else{
			// Both entries are reset, so the user starts over with a first entry; the old digits
			// stay on screen until the next key, whose setPin redraw clears them.
			mPinToCompareWith = null;
			mPin = null;
			mTopDescriptionText.setText( getString( R.string.passcodeDoesNotMatchDoAgain ) );
			mTopDescriptionText.setTextColor( getResources().getColor( R.color.ErrorRed ) );
			mWrongPinGlow.setVisibility( View.VISIBLE );
			Vibrator vibrator = (Vibrator)getSystemService( VIBRATOR_SERVICE );
			vibrator.vibrate(500l);
		}
	}

	private void closePasswordActivity()
	{
		setResult( RESULT_CREATE_OK );
		finish();
	}

	/**
	 * Whether the user has not yet been asked about fingerprint usage.
	 */
	private boolean userHasntBeenAskedBefore()
	{
		MyTruckPreferences prefs = new MyTruckPreferences(this);
		return !prefs.userHasBeenAskedAboutFingerprint();
	}



	/**
	 * Finishes with RESULT_CREATE_OK whenever a dialog reports its dismissal to this activity.
	 */
	@Override
	public void onDismiss( DialogInterface dialog )
	{
		closePasswordActivity();
	}


	private boolean isFingerprintUsagePossible()
	{
		return Utils.isPossibleToUseFingerprint(getApplication());
	}
}
