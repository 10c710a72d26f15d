/*
 * Shows a four-digit PIN pad and ends with RESULT_UNLOCK_OK when the digits match the stored PIN,
 * or with RESULT_UNLOCK_FAILED once the stored failure count reaches PIN_MAX_FAIL_ATTEMPTS.
 * NumpadView sends digits to onKey and onErase, setPin mirrors the PIN length onto four LED
 * images, and a complete PIN leads to a delayed attemptUnlock. The failure counter lives in
 * MyTruckPreferences, so it survives restarts, and it is checked both after each wrong PIN and on
 * every resume. When fingerprint use is possible, wanted by the user and backed by hardware,
 * onCreate builds an AndroidKeyStore AES/CBC cipher, creates a key, and shows a fingerprint dialog
 * whose confirmation unlocks exactly like a correct PIN.
 */
package com.oblato.mytruck;

import android.app.Activity;
import android.content.Context;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Vibrator;
import android.security.keystore.KeyGenParameterSpec;
import android.security.keystore.KeyPermanentlyInvalidatedException;
import android.security.keystore.KeyProperties;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.CallSuper;
import androidx.core.hardware.fingerprint.FingerprintManagerCompat;

import com.adobe.mobile.Config;
import com.oblato.mytruck.customViews.NumpadView;
import com.oblato.mytruck.fingerprint.FingerprintAuthenticationDialogFragment;

import java.io.IOException;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.UnrecoverableKeyException;
import java.security.cert.CertificateException;

import javax.crypto.Cipher;
import javax.crypto.KeyGenerator;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.SecretKey;

public class PinLockActivity extends Activity implements NumpadView.NumpadViewListener {
    /** Length of the pin in digits */
    private static final int PIN_LENGTH = 4;
    /** Delay before the entered PIN is checked (in milliseconds) */
    private static final int WRONG_PIN_DELAY = 300;
    /** Time after which the PIN is asked again (in milliseconds) */
    public static final int PIN_LOCK_TIMEOUT = 15 * 60 * 1000;
    /** Number of failed attempts after which the unlock fails and a reset is required */
    public static final int PIN_MAX_FAIL_ATTEMPTS = 5;
    /** Activity return code indicating correct PIN was entered */
    public static final int RESULT_UNLOCK_OK = RESULT_FIRST_USER;
    /** Activity return code indicating that PIN was entered incorrectly for too many times and the reset is required */
    public static final int RESULT_UNLOCK_FAILED = RESULT_FIRST_USER+1;
    
    /**
     * Alias under which createKey stores the key and initCipher reads it back; the two must use
     * the same alias.
     */
    public static final String DEFAULT_KEY_NAME = "default_key";


    /* Fingerprint authentication */
    private Cipher mCipher;
    /**
     * Set only when onCreate takes the fingerprint branch, and stays null otherwise; createKey and
     * initCipher dereference it.
     */
    private KeyStore mKeyStore;
    private KeyGenerator mKeyGenerator;
    
    /**
     * Tag under which the fingerprint dialog is added to the fragment manager.
     */
    private static final String DIALOG_FRAGMENT_TAG = "myFragment";

    private static final String TAG = PinLockActivity.class.getName();

    /* Holds entered PIN value */
    private String mPin = "";

    private TextView mTopDescriptionText;
    private ImageView mLed0, mLed1, mLed2, mLed3;
    private ImageView mWrongPinGlow;

    /**
     * Created lazily by getMyTruckPreferences unless a caller injects one first with
     * setPreferences.
     */
    private MyTruckPreferences mPreferences;

    /**
     * Only takes effect if called before the first getMyTruckPreferences call, because that call
     * keeps whatever instance is already present.
     */
    public void setPreferences(MyTruckPreferences preferences) {
        mPreferences = preferences;
    }

    /**
     * Creates the instance on first use and then returns the same one, so the failure counter and
     * stored PIN are always read through one object.
     */
    public MyTruckPreferences getMyTruckPreferences() {
        if(mPreferences == null) {
            mPreferences = new MyTruckPreferences(this);
        }

        return mPreferences;
    }

    @CallSuper
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Log.d(TAG, "onCreate");

        setContentView(R.layout.activity_pin);

        NumpadView numpadView = (NumpadView) findViewById(R.id.numpad);
        // Routes numpad input to onKey and onErase on this activity.
        numpadView.setListener(this);

        mWrongPinGlow = (ImageView)findViewById(R.id.wrongPinGlow);
        mTopDescriptionText = (TextView)findViewById(R.id.topDescriptionText);
        mLed0 = (ImageView)findViewById(R.id.led0);
        mLed1 = (ImageView)findViewById(R.id.led1);
        mLed2 = (ImageView)findViewById(R.id.led2);
        mLed3 = (ImageView)findViewById(R.id.led3);
        
        // Fingerprint use needs API 23 (M) or later and must also pass the application-level check
        // in Utils.
        final boolean isPossibleToUseFingerprint =
                Build.VERSION.SDK_INT >= Build.VERSION_CODES.M &&
                Utils.isPossibleToUseFingerprint(getApplication());
        boolean isFingerprintHardwareDetected = false;
        if (isPossibleToUseFingerprint) {
            FingerprintManagerCompat fingerprintManager = FingerprintManagerCompat.from(this);
            // Hardware detection is queried only when fingerprint use is allowed at all, so older
            // platforms never reach FingerprintManagerCompat.
            isFingerprintHardwareDetected = fingerprintManager.isHardwareDetected();
        }

        // All three conditions must hold; if any fails, the screen works with the PIN pad alone.
        if (isPossibleToUseFingerprint
                && getMyTruckPreferences().userWantsToUseFingerprint()
                && isFingerprintHardwareDetected) {
            // Initialize the Cipher object needed to authenticate the user when using finger print.
            try {
                // Any failure to obtain the keystore, generator or cipher is rethrown unchecked,
                // which aborts activity creation.
                mKeyStore = KeyStore.getInstance("AndroidKeyStore");
                mKeyGenerator = KeyGenerator.getInstance(KeyProperties.KEY_ALGORITHM_AES, "AndroidKeyStore");
                mCipher = Cipher.getInstance(KeyProperties.KEY_ALGORITHM_AES + "/" + KeyProperties.BLOCK_MODE_CBC + "/" + KeyProperties.ENCRYPTION_PADDING_PKCS7);
            } catch (KeyStoreException e) {
                throw new RuntimeException("Failed to get an instance of KeyStore", e);
            } catch (NoSuchAlgorithmException | NoSuchProviderException e) {
                throw new RuntimeException("Failed to get an instance of KeyGenerator or Cipher", e);
            } catch (NoSuchPaddingException e) {
                throw new RuntimeException("Failed to get an instance of Cipher", e);
            }

            // The key must exist before openFingerprintFragment, because initCipher loads it by
            // DEFAULT_KEY_NAME. A key is generated on every onCreate that takes this branch.
            createKey(DEFAULT_KEY_NAME, true);
            openFingerprintFragment();
        }

    }

    @Override
    protected void onResume() {
        super.onResume();
        Config.collectLifecycleData(this);
        // Running this on resume means that returning to an activity that already has five or more
        // stored failures finishes it at once with RESULT_UNLOCK_FAILED.
        checkNumberOfFailures();
    }

    @Override
    protected void onPause() {
        super.onPause();
        Config.pauseCollectingLifecycleData();
    }

    /**
     * Gets the correctPIN. Only call this if you know the PIN is present!
     * @throws RuntimeException if PIN is not present
     * @return correctPIN
     */
    private String getCorrectPin() {
        String pin = getMyTruckPreferences().getUserPin();
        // A missing PIN or one of the wrong length throws. For example, a stored "123" fails the
        // length check of 4.
        if (pin == null || pin.length() != PIN_LENGTH) {
            throw new RuntimeException("PIN lock presented but no correct pin stored:" + pin);
        }
        return pin;
    }

    private String getPin() {
        return mPin;
    }

    /**
     * LED i is selected when the PIN is longer than i. For "12", led0 and led1 light and led2 and
     * led3 stay off. Any change also hides the wrong-PIN glow.
     */
    private void setPin(String pin) {
        mPin = pin;
        mLed0.setSelected(mPin.length() > 0);
        mLed1.setSelected(mPin.length() > 1);
        mLed2.setSelected(mPin.length() > 2);
        mLed3.setSelected(mPin.length() > 3);
        mWrongPinGlow.setVisibility(View.INVISIBLE);
    }

    @Override
    public void onErase() {
        // Removes the last digit. On an empty PIN it simply stays empty.
        if (getPin().length() > 0) {
            setPin(getPin().substring(0, getPin().length() - 1));
        }
        else {
            setPin("");
        }
    }

    @Override
    public void onKey(String key) {
        // Keys are ignored once four digits are entered. The fourth digit schedules attemptUnlock
        // WRONG_PIN_DELAY (300 ms) later on the current thread's looper, so the fourth LED is
        // visible before the check.
        if (getPin().length() < PIN_LENGTH) {
            setPin(getPin().concat(key));
            if (getPin().length() == PIN_LENGTH) {
                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        attemptUnlock();
                    }
                }, WRONG_PIN_DELAY);
            }
        }
    }

    private void attemptUnlock() {
        // getCorrectPin throws if no valid PIN is stored.
        if (getCorrectPin().equals(getPin())) {
            handleCorrectPin();
        }
        else {
            // Increment failures
            int failedAttempts = getMyTruckPreferences().getUserPinFailedAttempts() + 1;
            getMyTruckPreferences().setUserPinFailedAttempts(failedAttempts);

            // Clear PIN
            setPin("");

            // Indicate failure
            mWrongPinGlow.setVisibility(View.VISIBLE);
            mTopDescriptionText.setVisibility(View.VISIBLE);
            int attemptsLeft = Math.max(0, PIN_MAX_FAIL_ATTEMPTS - failedAttempts);
            mTopDescriptionText.setText(getString(R.string.wrongPasscode, attemptsLeft));
            Vibrator v = (Vibrator) getSystemService(Context.VIBRATOR_SERVICE);
            if (v != null) {
                // Vibrates for 500 ms as haptic feedback on the failure.
                v.vibrate(500);
            }

            // On the fifth failure this finishes the activity with RESULT_UNLOCK_FAILED.
            checkNumberOfFailures();
        }
    }

    private void handleCorrectPin() {
        // A successful unlock, by PIN or fingerprint, resets the stored failure count to zero.
        getMyTruckPreferences().setUserPinFailedAttempts(0);
        // Running reset is handled in the calling activity.

        // Indicate to calling activity that input was correct
        setResult(RESULT_UNLOCK_OK);
        // Finish
        finish();
    }

    private void checkNumberOfFailures() {
        // Uses >= so a stored count above the maximum also fails.
        if (getMyTruckPreferences().getUserPinFailedAttempts() >= PIN_MAX_FAIL_ATTEMPTS) {
            // Indicate to calling activity that input failed too many times
            setResult(RESULT_UNLOCK_FAILED);
            // Finish
            finish();
        }
    }

    /**
     * Loads the AndroidKeyStore and generates an AES key for encryption and decryption with CBC
     * and PKCS7 padding that requires user authentication, so the cipher can only be used after a
     * fingerprint is confirmed. Checked keystore errors are rethrown unchecked.
     */
    public void createKey(String keyName, boolean invalidatedByBiometricEnrollment) {
        try {
            mKeyStore.load(null);
            KeyGenParameterSpec.Builder builder = null;
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                builder = new KeyGenParameterSpec.Builder(keyName, KeyProperties.PURPOSE_ENCRYPT | KeyProperties.PURPOSE_DECRYPT)
                        .setBlockModes(KeyProperties.BLOCK_MODE_CBC)
                        .setUserAuthenticationRequired(true)
                        .setEncryptionPaddings(KeyProperties.ENCRYPTION_PADDING_PKCS7);
            }

            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                // On API 24 (N) and later the flag decides whether enrolling a new fingerprint
                // permanently invalidates the key.
                builder.setInvalidatedByBiometricEnrollment(invalidatedByBiometricEnrollment);
            }
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                mKeyGenerator.init(builder.build());
            }
            mKeyGenerator.generateKey();
        } catch (NoSuchAlgorithmException | InvalidAlgorithmParameterException | CertificateException | IOException exc) {
            throw new RuntimeException(exc);
        }
    }

    /**
     * @param cipher
     * @return false if cipher is permanently invalidated (keys changed or removed), true otherwise.
     * @throws RuntimeException
     */
    private boolean initCipher(Cipher cipher) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            try {
                mKeyStore.load(null);
                SecretKey key = (SecretKey) mKeyStore.getKey(DEFAULT_KEY_NAME, null);
                cipher.init(Cipher.ENCRYPT_MODE, key);
                return true;
            } catch (KeyPermanentlyInvalidatedException exc) {
                return false;
            } catch (KeyStoreException | CertificateException | UnrecoverableKeyException | IOException
                    | NoSuchAlgorithmException | InvalidKeyException e) {
                throw new RuntimeException("Failed to init Cipher", e);
            }
        }
        return true;
    }

    /**
     * The CryptoObject argument is not read; confirmation goes straight to the same path as a
     * correct PIN.
     */
    public void onFingerprintConfirmed(final FingerprintManagerCompat.CryptoObject result) {
        handleCorrectPin();
    }

    /**
     * If the key was permanently invalidated, no dialog is shown and the user must enter the PIN.
     */
    private void openFingerprintFragment() {
        boolean cipherInited = initCipher(mCipher);

        if (cipherInited) {
            FingerprintAuthenticationDialogFragment dialogFragment = new FingerprintAuthenticationDialogFragment();
            // Wraps the initialised cipher so that the fingerprint dialog can authenticate against
            // the key that requires user authentication.
            dialogFragment.setCryptoObject(new FingerprintManagerCompat.CryptoObject(mCipher));
            dialogFragment.setStage(FingerprintAuthenticationDialogFragment.Stage.FINGERPRINT);
            dialogFragment.show(getFragmentManager(), DIALOG_FRAGMENT_TAG);
        }
    }
}
