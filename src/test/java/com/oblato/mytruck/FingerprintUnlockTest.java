/*
 * Tests that fingerprint unlock is offered only when the device can use it, and that a fingerprint
 * unlocks like the correct PIN. The first test changes the shadowed fingerprint hardware, the
 * enrolled fingerprints and the keyguard between two menu builds. The second test installs a fake
 * AndroidKeyStore provider in the JVM's global Security list, so the lock screen can create and
 * load its key. That provider is removed after each test.
 */
package com.oblato.mytruck;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.KeyguardManager;
import android.content.pm.PackageManager;
import android.hardware.fingerprint.FingerprintManager;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowFingerprintManager;

import java.io.InputStream;
import java.io.OutputStream;
import java.security.Key;
import java.security.KeyStoreSpi;
import java.security.Provider;
import java.security.SecureRandom;
import java.security.Security;
import java.security.cert.Certificate;
import java.security.spec.AlgorithmParameterSpec;
import java.util.Date;
import java.util.Enumeration;

import javax.crypto.KeyGeneratorSpi;
import javax.crypto.SecretKey;
import javax.crypto.spec.SecretKeySpec;

@RunWith(RobolectricTestRunner.class)
public class FingerprintUnlockTest {

    /** The JVM has no AndroidKeyStore; this one hands out a single AES key. */
    static final SecretKey KEY = new SecretKeySpec(new byte[16], "AES");

    /**
     * Ignores every init argument and always returns the same key object, so the key made at setup
     * matches the key loaded later.
     */
    public static class Generator extends KeyGeneratorSpi {
        protected void engineInit(SecureRandom random) { }
        protected void engineInit(AlgorithmParameterSpec params, SecureRandom random) { }
        protected void engineInit(int keysize, SecureRandom random) { }
        protected SecretKey engineGenerateKey() { return KEY; }
    }

    /**
     * Claims every alias exists and returns the shared key for any alias or password; load and
     * store do nothing.
     */
    public static class Store extends KeyStoreSpi {
        public Key engineGetKey(String alias, char[] password) { return KEY; }
        public Certificate[] engineGetCertificateChain(String alias) { return null; }
        public Certificate engineGetCertificate(String alias) { return null; }
        public Date engineGetCreationDate(String alias) { return null; }
        public void engineSetKeyEntry(String alias, Key key, char[] password, Certificate[] chain) { }
        public void engineSetKeyEntry(String alias, byte[] key, Certificate[] chain) { }
        public void engineSetCertificateEntry(String alias, Certificate cert) { }
        public void engineDeleteEntry(String alias) { }
        public Enumeration<String> engineAliases() { return null; }
        public boolean engineContainsAlias(String alias) { return true; }
        public int engineSize() { return 1; }
        public boolean engineIsKeyEntry(String alias) { return true; }
        public boolean engineIsCertificateEntry(String alias) { return false; }
        public String engineGetCertificateAlias(Certificate cert) { return null; }
        public void engineStore(OutputStream stream, char[] password) { }
        public void engineLoad(InputStream stream, char[] password) { }
    }

    @After
    public void removeKeyStore() {
        // Security providers are global to the JVM, so leaving this one installed would leak into
        // later tests; removing a name that is not installed does nothing.
        Security.removeProvider("AndroidKeyStore");
    }

    @Test
    public void menuOffersFingerprintOnlyWhereUsableAndStoresTheChoice() {
        Application app = RuntimeEnvironment.getApplication();
        new MyTruckPreferences(app).setInfoBookletHasBeenRead();
        MyTruckActivity main = MainScreen.start();
        RoboMenu menu = new RoboMenu(main);
        // Nothing is shadowed yet, so the device looks unable to use fingerprints and the item
        // stays hidden.
        main.onCreateOptionsMenu(menu);
        assertFalse(menu.findItem(R.id.menu_fingerprint).isVisible());

        ShadowFingerprintManager fingerprint = Shadow.extract(app.getSystemService(FingerprintManager.class));
        fingerprint.setIsHardwareDetected(true);
        fingerprint.setDefaultFingerprints(1);
        shadowOf(app.getSystemService(KeyguardManager.class)).setIsKeyguardSecure(true);
        // A fresh menu, because the first one already has the item's visibility set.
        menu = new RoboMenu(main);
        main.onCreateOptionsMenu(menu);
        assertTrue(menu.findItem(R.id.menu_fingerprint).isVisible());

        main.onOptionsItemSelected(menu.findItem(R.id.menu_fingerprint));
        shadowOf(getMainLooper()).idle();
        // Picks the first item in the dialog's list; the checks below expect it to mean yes.
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
        shadowOf(getMainLooper()).idle();
        assertTrue(new MyTruckPreferences(app).userWantsToUseFingerprint());
        assertTrue(new MyTruckPreferences(app).userHasBeenAskedAboutFingerprint());
        // Answering the dialog must not close the main activity.
        assertFalse(main.isFinishing());
    }

    @Test
    public void fingerprintUnlocksLikeTheCorrectPin() {
        // An anonymous subclass, because Provider's constructor is protected.
        Provider keyStore = new Provider("AndroidKeyStore", "1", "test") { };
        // The JCA creates these engines from the class names at runtime, so both classes are
        // public static with no-argument constructors.
        keyStore.put("KeyStore.AndroidKeyStore", Store.class.getName());
        keyStore.put("KeyGenerator.AES", Generator.class.getName());
        Security.addProvider(keyStore);

        Application app = RuntimeEnvironment.getApplication();
        shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_FINGERPRINT, true);
        ShadowFingerprintManager fingerprint = Shadow.extract(app.getSystemService(FingerprintManager.class));
        fingerprint.setIsHardwareDetected(true);
        fingerprint.setDefaultFingerprints(1);
        shadowOf(app.getSystemService(KeyguardManager.class)).setIsKeyguardSecure(true);
        MyTruckPreferences prefs = new MyTruckPreferences(app);
        prefs.setUserPin("1234");
        // Three failed attempts are stored beforehand; the count back at 0 shows that a
        // fingerprint clears it, as the correct PIN does.
        prefs.setUserPinFailedAttempts(3);
        prefs.setUserWantsToUseFingerprint(true);

        PinLockActivity lock = Robolectric.buildActivity(PinLockActivity.class).setup().get();
        // Lets the lock screen start listening for a fingerprint before the shadow reports one.
        shadowOf(getMainLooper()).idle();
        fingerprint.authenticationSucceeds();
        shadowOf(getMainLooper()).idle();

        assertTrue(lock.isFinishing());
        assertEquals(PinLockActivity.RESULT_UNLOCK_OK, shadowOf(lock).getResultCode());
        assertEquals(0, prefs.getUserPinFailedAttempts());
    }
}
