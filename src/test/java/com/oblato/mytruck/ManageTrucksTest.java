/*
 * Runs the main screen against an online server or in demo mode and drives the pairing wizard,
 * popups and dashboard tabs through Robolectric shadows. Activities started for a result are only
 * recorded. So the helpers find the wanted intent, build the activity from it, act on its views
 * and then finish it by hand, handing its result back to main. Trucks paired by one test stay in
 * the list for later tests, which is why tests use VINs of their own and find rows by VIN. Looper
 * idling and MainScreen.waitUntil follow most actions because loading and fragment changes
 * complete later.
 */
package com.oblato.mytruck;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Fragment;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import com.oblato.mytruck.longrangeservice.LongRangeGsonUtil;
import com.oblato.mytruck.longrangeservice.models.Pairing;
import com.oblato.mytruck.longrangeservice.models.Session;
import com.oblato.mytruck.pairingwizard.FlowFragment;
import com.oblato.mytruck.pairingwizard.PairingWizardActivity;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.nio.file.Files;

import javax.imageio.ImageIO;

/**
 * Managing the trucks from MyTruckActivity: pairing them with the wizard, resuming and
 * reconnecting, removing, removing other users, renaming and the truck photo.
 */
@RunWith(RobolectricTestRunner.class)
public class ManageTrucksTest {

    @Before
    public void bookletRead() {
        new MyTruckPreferences(RuntimeEnvironment.getApplication()).setInfoBookletHasBeenRead();
    }

    @After
    public void leaveDemoMode() {
        // Demo mode is a static switch, reset so that a test turning it on cannot affect the next
        // one.
        DemoModeManager.setDemoModeActivated(false);
    }

    /** The intent of the next activity that from started for a result for target (a class, or an action). */
    private static Intent next(Activity from, String target) {
        Intent intent;
        do {
            // Each call removes the intent from Robolectric's record, so intents passed over on
            // the way to the target cannot be found again later.
            intent = shadowOf(from).getNextStartedActivityForResult().intent;
        } while (!target.equals(intent.getComponent() == null ? intent.getAction() : intent.getComponent().getClassName()));
        return intent;
    }

    private static <T extends Activity> ActivityController<T> started(Activity from, Class<T> cls) {
        // setup takes the activity through create, start and resume, so its views can be clicked
        // straight away.
        return Robolectric.buildActivity(cls, next(from, cls.getName())).setup();
    }

    /** Confirms the popup that main started for a result. */
    private static void confirm(MyTruckActivity main) {
        ActivityController<PopupPositiveNegativeActivity> popup = started(main, PopupPositiveNegativeActivity.class);
        popup.get().findViewById(R.id.popup_button_positive).performClick();
        // Finishing the popup hands its positive result to main, which then acts on the
        // confirmation.
        finish(popup, main);
    }

    /** Clicks the shown view under root that has the text, e.g. an action mode's item. */
    private static boolean click(View root, String text) {
        // Only a shown TextView whose whole text matches is clicked, so hidden copies of a label
        // are passed over.
        if (root.isShown() && root instanceof TextView && text.equals(((TextView) root).getText().toString())) {
            return root.performClick();
        }
        // Searches depth-first and stops at the first match. The result is what performClick
        // returns, which is true when a click listener ran.
        for (int i = 0; root instanceof ViewGroup && i < ((ViewGroup) root).getChildCount(); i++) {
            if (click(((ViewGroup) root).getChildAt(i), text)) {
                return true;
            }
        }
        return false;
    }

    /** Opens the truck's dashboard from the list, then the tab (0 for none) in it. */
    private static View open(MyTruckActivity main, String vin, int tab) {
        ListView list = main.findViewById(R.id.truckList);
        View row = row(main, vin);
        // The position is asked of the list, because rows are recycled and the VIN's row need not
        // sit at a fixed index.
        list.performItemClick(row, list.getPositionForView(row), 0);
        // Idling commits the fragment change, so the dashboard's view is current before a tab is
        // looked up in it.
        shadowOf(Looper.getMainLooper()).idle();
        if (tab != 0) {
            main.getCurrentFragment().getView().findViewById(tab).performClick();
        }
        // This second idle lets the tab's own fragment change finish before its view is returned.
        shadowOf(Looper.getMainLooper()).idle();
        return main.getCurrentFragment().getView();
    }

    /** Ends the activity as Android does, and hands its result back to main. */
    private static void finish(ActivityController<? extends Activity> controller, Activity main) {
        // Taken before destroy, since the result code and data are read from this activity
        // afterwards.
        Activity activity = controller.get();
        controller.pause().stop().destroy();
        // The intent the activity was built from identifies the original request, so main's
        // onActivityResult gets the matching request code together with the code and data the
        // activity set.
        shadowOf(main).receiveResult(controller.getIntent(), shadowOf(activity).getResultCode(), shadowOf(activity).getResultIntent());
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The wizard's screen. */
    private static View screen(ActivityController<PairingWizardActivity> wizard) {
        // Idling first commits any pending fragment change, so the current wizard screen is found
        // rather than the one before it.
        shadowOf(Looper.getMainLooper()).idle();
        return wizard.get().getFragmentManager().findFragmentById(R.id.content_frame).getView();
    }

    private static boolean shows(ActivityController<PairingWizardActivity> wizard, Class<? extends FlowFragment> screen) {
        shadowOf(Looper.getMainLooper()).idle();
        return screen.isInstance(wizard.get().getFragmentManager().findFragmentById(R.id.content_frame));
    }

    private static void click(ActivityController<PairingWizardActivity> wizard, int button) {
        screen(wizard).findViewById(button).performClick();
    }

    private static void type(ActivityController<PairingWizardActivity> wizard, String text) {
        ((TextView) screen(wizard).findViewById(R.id.pairing_input)).setText(text);
    }

    private static String text(View view, int id) {
        return ((TextView) view.findViewById(id)).getText().toString();
    }

    /** The truck list's row of the VIN as the user sees it, or null. */
    private static View row(MyTruckActivity main, String vin) {
        shadowOf(Looper.getMainLooper()).idle();
        ListView list = main.findViewById(R.id.truckList);
        // Tall enough for every row, trucks of earlier tests included.
        list.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(100000, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 480, 100000);
        // Only attached children are walked, and firstVisiblePosition turns a child index into its
        // adapter position. Items that are not a Pairing are skipped.
        for (int i = 0; i < list.getChildCount(); i++) {
            Object item = list.getItemAtPosition(list.getFirstVisiblePosition() + i);
            if (item instanceof Pairing && ((Pairing) item).getVin().equals(vin)) {
                return list.getChildAt(i);
            }
        }
        return null;
    }

    /** Opens the wizard from the list's connect button and sends the VIN from its VIN screen. */
    private static ActivityController<PairingWizardActivity> sendVin(MyTruckActivity main, String vin) {
        // The first continue leaves the wizard's opening screen, and the second sends the VIN
        // typed in between.
        main.findViewById(R.id.connectButton).performClick();
        ActivityController<PairingWizardActivity> wizard = started(main, PairingWizardActivity.class);
        click(wizard, R.id.flow_continue_button);
        type(wizard, vin);
        click(wizard, R.id.flow_continue_button);
        return wizard;
    }

    /** Once the truck has confirmed, gives it the nickname, ends the wizard and waits for the list to load it. */
    private static void nickname(MyTruckActivity main, ActivityController<PairingWizardActivity> wizard, String vin, String nickname) {
        // The nickname screen appears only after the server has answered for the truck, hence the
        // wait rather than a plain check.
        MainScreen.waitUntil(() -> shows(wizard, PairingWizardActivity.VehicleNameFragment.class));
        type(wizard, nickname);
        click(wizard, R.id.flow_continue_button);
        assertTrue(shows(wizard, PairingWizardActivity.PairingReadyFragment.class));
        click(wizard, R.id.flow_continue_button);
        // The wizard is finished by hand so main receives its result.
        finish(wizard, main);
        // Checking for null first keeps pairingFromVin's null from failing the wait while the list
        // is still loading.
        MainScreen.waitUntil(() -> main.getPairings().pairingFromVin(vin) != null
                && main.getPairings().pairingFromVin(vin).getState() == Pairing.State.ESTABLISHED);
    }

    @Test
    public void wizardPairsATruckThatIsListedUnderItsNickname() throws Exception {
        MyTruckActivity main = MainScreen.startOnline();

        // The test pairs a VIN of its own, since trucks from earlier tests remain in the list.
        ActivityController<PairingWizardActivity> wizard = sendVin(main, "YV2PAIR0000000008");
        MainScreen.waitUntil(() -> shows(wizard, PairingWizardActivity.ValidatingPairingFragment.class));
        nickname(main, wizard, "YV2PAIR0000000008", "Blue");

        assertEquals("Blue", text(row(main, "YV2PAIR0000000008"), R.id.truck_name));
        // A fully paired row hides its alert view, unlike the pending row in the next test.
        assertEquals(View.GONE, row(main, "YV2PAIR0000000008").findViewById(R.id.alert).getVisibility());
        assertEquals("YV2PAIR0000000008", main.getCurrentPairing().getVin());
    }

    @Test
    public void pendingPairingIsResumedFromTheList() throws Exception {
        MyTruckActivity main = MainScreen.startOnline();
        ActivityController<PairingWizardActivity> wizard = sendVin(main, "YV2PEND0000000009");
        MainScreen.waitUntil(() -> shows(wizard, PairingWizardActivity.ValidatingPairingFragment.class));
        // Closed before the truck confirms.
        click(wizard, R.id.close_button);
        finish(wizard, main);
        MainScreen.waitUntil(() -> row(main, "YV2PEND0000000009") != null);
        // A pairing closed before confirmation is still listed, but with its alert visible.
        assertEquals(View.VISIBLE, row(main, "YV2PEND0000000009").findViewById(R.id.alert).getVisibility());

        // Tab 0 only opens the row. For a pending truck this starts the wizard again, which is
        // picked up below.
        open(main, "YV2PEND0000000009", 0);

        ActivityController<PairingWizardActivity> resumed = started(main, PairingWizardActivity.class);
        assertTrue(shows(resumed, PairingWizardActivity.ValidatingPairingFragment.class));
        nickname(main, resumed, "YV2PEND0000000009", "Pending");
        assertEquals("Pending", text(row(main, "YV2PEND0000000009"), R.id.truck_name));
        assertEquals(View.GONE, row(main, "YV2PEND0000000009").findViewById(R.id.alert).getVisibility());
    }

    @Test
    public void pendingDemoTruckIsResumedInDemoMode() {
        // Demo mode starts with MainScreen.start rather than the online server, and brings the
        // demo's own trucks.
        DemoModeManager.setDemoModeActivated(true);
        MyTruckActivity main = MainScreen.start();

        // The demo's pending truck.
        open(main, "YV2XZ02B9KA200002", 0);

        ActivityController<PairingWizardActivity> wizard = started(main, PairingWizardActivity.class);
        assertTrue(shows(wizard, PairingWizardActivity.ValidatingPairingFragment.class));
        MainScreen.waitUntil(() -> shows(wizard, PairingWizardActivity.VehicleNameFragment.class));
    }

    @Test
    public void revokedPairingIsReconnected() throws Exception {
        MyTruckActivity main = MainScreen.startOnline();
        nickname(main, sendVin(main, "YV2REVO0000000009"), "YV2REVO0000000009", "Red");
        // Once otherPhone has run with true, the next load reports this pairing as REVOKED, which
        // the wait below expects.
        MainScreen.otherPhone("YV2REVO0000000009", true);
        // Back in the app, it loads the pairings again.
        main.onStop();
        main.onStart();
        MainScreen.waitUntil(() -> main.getPairings().pairingFromVin("YV2REVO0000000009").getState() == Pairing.State.REVOKED);

        open(main, "YV2REVO0000000009", 0);

        ActivityController<PairingWizardActivity> wizard = started(main, PairingWizardActivity.class);
        assertTrue(shows(wizard, PairingWizardActivity.RevokedPairingFragment.class));
        // Two continues lead past the revoked screen to the VIN input, which is already filled
        // with the truck's VIN.
        click(wizard, R.id.flow_continue_button);
        click(wizard, R.id.flow_continue_button);
        assertEquals("YV2REVO0000000009", text(screen(wizard), R.id.pairing_input));
        click(wizard, R.id.flow_continue_button);
        nickname(main, wizard, "YV2REVO0000000009", "Red");
        assertEquals("Red", text(row(main, "YV2REVO0000000009"), R.id.truck_name));
        assertEquals(View.GONE, row(main, "YV2REVO0000000009").findViewById(R.id.alert).getVisibility());
    }

    @Test
    public void invalidVinIsCheckedByTheWizardAndRejectedByTheServer() throws Exception {
        MyTruckActivity main = MainScreen.startOnline();
        main.findViewById(R.id.connectButton).performClick();
        ActivityController<PairingWizardActivity> wizard = started(main, PairingWizardActivity.class);
        click(wizard, R.id.flow_continue_button);

        // The hyphen makes the input invalid at once, before anything is sent: the instructions
        // change and continue is disabled.
        type(wizard, "YV2-12");
        assertEquals(main.getString(R.string.invalidCharactesVin), text(screen(wizard), R.id.pairing_input_instructions));
        assertFalse(screen(wizard).findViewById(R.id.flow_continue_button).isEnabled());
        // This VIN passes the wizard's check and is sent, and the server's rejection comes back as
        // the error screen's text.
        type(wizard, "YV2ERR00000000000");
        click(wizard, R.id.flow_continue_button);

        MainScreen.waitUntil(() -> shows(wizard, PairingWizardActivity.ErrorFragment.class));
        assertEquals("Invalid VIN: YV2ERR00000000000", text(screen(wizard), R.id.flow_bottom_text));
    }

    @Test
    public void truckIsRemovedFromTheListsActionModeAndFromSettings() throws Exception {
        MyTruckActivity main = MainScreen.startOnline();
        nickname(main, sendVin(main, "YV2LIST0000000010"), "YV2LIST0000000010", "Listed");
        nickname(main, sendVin(main, "YV2SETS0000000010"), "YV2SETS0000000010", "Set");

        // Reloads still in flight would bring back a removed row; each removal waits for them.
        MainScreen.settle();
        // The long click starts the list's action mode, whose remove item is then found by its
        // title anywhere in the window.
        assertTrue(row(main, "YV2LIST0000000010").performLongClick());
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(click(main.getWindow().getDecorView(), main.getString(R.string.removeTruckConfirmTitle)));
        confirm(main);
        assertNull(row(main, "YV2LIST0000000010"));

        // Removing from the settings tab returns to the truck list, as checked below.
        View settings = open(main, "YV2SETS0000000010", R.id.tab_settings);
        MainScreen.settle();
        settings.findViewById(R.id.removeTruckButton).performClick();
        confirm(main);
        assertTrue(main.getCurrentFragment() instanceof TruckListFragment);
        assertNull(row(main, "YV2SETS0000000010"));

        // Both are gone from the server too.
        String token = LongRangeGsonUtil.safeFromJson(new MyTruckPreferences(main).getSessionJson(), Session.class).getSessionToken();
        // The server's list is empty only once both removals have gone through.
        MainScreen.waitUntil(() -> MainScreen.call("GET", "pairings", token, null).getAsJsonArray("pairings").size() == 0);
    }

    @Test
    public void otherUsersAreRemovedFromSettings() throws Exception {
        MyTruckActivity main = MainScreen.startOnline();
        nickname(main, sendVin(main, "YV2USER0000000011"), "YV2USER0000000011", "Shared");
        // With false, a second user is added, so the count below reads 2.
        MainScreen.otherPhone("YV2USER0000000011", false);
        View settings = open(main, "YV2USER0000000011", R.id.tab_settings);
        // The button is enabled only once the users have loaded, so the count is read after this
        // wait.
        MainScreen.waitUntil(() -> settings.findViewById(R.id.removeOtherUsersButton).isEnabled());
        assertEquals("2 users are connected to this truck", text(settings, R.id.numberOfTruckUsersTextView));

        settings.findViewById(R.id.removeOtherUsersButton).performClick();
        ActivityController<PairingWizardActivity> wizard = started(main, PairingWizardActivity.class);
        assertTrue(shows(wizard, PairingWizardActivity.UnpairingInfoFragment.class));
        // The wizard removes the other users and ends on its success screen, which names the truck
        // by its nickname.
        click(wizard, R.id.flow_remove_button);
        MainScreen.waitUntil(() -> shows(wizard, PairingWizardActivity.UnpairingSuccessFragment.class));
        assertEquals("You are now the only user connected to Shared.", text(screen(wizard), R.id.flow_top_text));
        click(wizard, R.id.flow_continue_button);
        finish(wizard, main);

        // Back on settings, the button turns off again once the count has been reloaded.
        MainScreen.waitUntil(() -> !settings.findViewById(R.id.removeOtherUsersButton).isEnabled());
        assertEquals("You are the only user of Shared.", text(settings, R.id.numberOfTruckUsersTextView));
    }

    @Test
    public void truckIsRenamedFromTheDashboard() throws Exception {
        MyTruckActivity main = MainScreen.startOnline();
        nickname(main, sendVin(main, "YV2NAME0000000012"), "YV2NAME0000000012", "Old");

        open(main, "YV2NAME0000000012", 0).findViewById(R.id.truck_name).performClick();
        // Tapping the name opens a prompt that is already filled with the current nickname.
        ActivityController<PopupPromptActivity> prompt = started(main, PopupPromptActivity.class);
        TextView name = prompt.get().findViewById(R.id.popup_edit_text);
        assertEquals("Old", name.getText().toString());
        name.setText("Green");
        prompt.get().findViewById(R.id.popup_button_positive).performClick();
        finish(prompt, main);

        // The new name must show in the dashboard, in the action bar subtitle and, after going
        // back, in the list row.
        MainScreen.waitUntil(() -> text(main.getCurrentFragment().getView(), R.id.truck_name).equals("Green"));
        assertEquals("Green", main.getSupportActionBar().getSubtitle());
        main.onBackPressed();
        assertEquals("Green", text(row(main, "YV2NAME0000000012"), R.id.truck_name));
    }

    @Test
    public void truckPhotoIsChosenAndRemovedFromTheDashboard() throws Exception {
        MyTruckActivity main = MainScreen.startOnline();
        nickname(main, sendVin(main, "YV2FOTO0000000013"), "YV2FOTO0000000013", "Photo");
        View dashboard = open(main, "YV2FOTO0000000013", 0);
        // The photo's file is taken from the pairing that opening the dashboard made current.
        File photo = Photos.fileForPairing(main.getCurrentPairing());
        ByteArrayOutputStream jpeg = new ByteArrayOutputStream();
        // A 40 by 30 JPEG made with ImageIO provides known bytes to compare against.
        ImageIO.write(new BufferedImage(40, 30, BufferedImage.TYPE_INT_RGB), "jpg", jpeg);
        byte[] chosen = jpeg.toByteArray();
        Uri gallery = Uri.parse("content://media/external/images/media/13");
        // Registering the stream makes the content resolver return these bytes for the gallery URI
        // the app is handed.
        shadowOf(main.getContentResolver()).registerInputStream(gallery, new ByteArrayInputStream(chosen));

        photoAction(main, dashboard, R.id.popup_button_pick_photo);
        // Answers the GET_CONTENT request as a gallery would, returning the registered URI.
        shadowOf(main).receiveResult(next(main, Intent.ACTION_GET_CONTENT), Activity.RESULT_OK, new Intent().setData(gallery));
        // The copy is written in the background, so the length check waits for it before every
        // byte is compared.
        MainScreen.waitUntil(() -> photo.length() == chosen.length);
        assertArrayEquals(chosen, Files.readAllBytes(photo.toPath()));

        photoAction(main, dashboard, R.id.popup_button_remove);
        // Removing the photo deletes the stored file.
        assertFalse(photo.exists());
    }

    /** Taps the dashboard's truck photo and picks the action in the dialog that opens. */
    private static void photoAction(MyTruckActivity main, View dashboard, int action) {
        dashboard.findViewById(R.id.truck_image).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // The photo dialog is the dashboard's first child fragment, and its buttons live in the
        // view of its Dialog.
        Fragment dialog = main.getCurrentFragment().getChildFragmentManager().getFragments().get(0);
        ((android.app.DialogFragment) dialog).getDialog().findViewById(action).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }
}
