/*
 * Each test signs in through open, which builds the call settings screen and waits for its loading
 * spinner to go, and then reads rows by title from the screen's list or taps them to get a dialog
 * or a child screen. Changes are made through dialog widgets and confirmed by awaiting the row's
 * summary and by reading the service's data back from the XSI client. Tests that change server
 * data write the earlier values back with restore at the end, and signOut logs out after every
 * test. The last test signs in with bad input only and never builds the screen.
 */
package com.welmelin.android.common.ui.setting;

import static com.belrito.android.testing.TestSupport.await;
import static com.belrito.android.testing.TestSupport.findText;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.RadioGroup;
import android.widget.Spinner;
import android.widget.TextView;

import com.belrito.android.common.activity.CallCenterActivity;
import com.belrito.android.common.calls.CallSettings;
import com.belrito.android.common.config.UserPreferences;
import com.belrito.android.common.session.LoginManager;
import com.belrito.android.testing.TestSupport;
import com.belrito.android.xsilibrary.XsiClient;
import com.belrito.android.xsilibrary.core.ServiceData;
import com.belrito.android.xsilibrary.exception.XsiException;
import com.belrito.ucone.androidtablet.R;

import org.belrito.common.application.ClientCommonApplication;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class CallSettingsActivityTest {
    /**
     * The controller is kept so a test can pause and resume the screen, making it read its rows
     * again.
     */
    private ActivityController<CallSettingsActivity> controller;
    private CallSettingsActivity activity;
    /**
     * Set only by open; tests use it to read services back and to restore them.
     */
    private XsiClient xsi;

    private void open(String user, String password) throws XsiException {
        // Telephony is declared before sign-in and before the activity is built, so it already
        // holds for the whole test.
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager())
                .setSystemFeature(PackageManager.FEATURE_TELEPHONY, true);
        LoginManager.login(user, password);
        xsi = ClientCommonApplication.getInstance().getXsiClient();
        controller = Robolectric.buildActivity(CallSettingsActivity.class).setup();
        activity = controller.get();
        // The progress spinner being gone is the only sign the code uses to tell that the first
        // load has finished.
        await("settings loaded", () -> activity.findViewById(R.id.progress_spinner).getVisibility() == View.GONE);
    }

    @After
    public void signOut() {
        LoginManager.logout();
    }

    private ListView list() {
        return (ListView) activity.findViewById(android.R.id.list);
    }

    /** The summary of the row with this title; null when the row is not shown. */
    private String summary(String title) {
        ListView list = list();
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            View row = list.getAdapter().getView(i, null, list);
            if (title.equals(((TextView) row.findViewById(android.R.id.title)).getText().toString())) {
                TextView summary = (TextView) row.findViewById(android.R.id.summary);
                // An empty string stands for a row whose summary is hidden, and null for a missing
                // row, so callers can tell a row with no summary from a row that is not shown.
                return summary.getVisibility() == View.VISIBLE ? summary.getText().toString() : "";
            }
        }
        return null;
    }

    /** Taps the row with this title and returns the dialog it opens, if any. */
    private Dialog tap(String title) {
        ListView list = list();
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            View row = list.getAdapter().getView(i, null, list);
            if (title.equals(((TextView) row.findViewById(android.R.id.title)).getText().toString())) {
                // Clicks with the real row view and the adapter's id, then waits until the latest
                // dialog is showing.
                list.performItemClick(row, i, list.getAdapter().getItemId(i));
                await("dialog", () -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing());
                return ShadowDialog.getLatestDialog();
            }
        }
        // fail throws, so the return below only satisfies the compiler.
        fail("no row " + title);
        return null;
    }

    private static void press(Dialog dialog, String button) {
        // Finds the button by its visible text anywhere in the dialog's window; a missing button
        // ends in a NullPointerException.
        findText(dialog.getWindow().getDecorView(), button).performClick();
    }

    private void restore(int serviceId, ServiceData data) throws XsiException {
        xsi.setServiceData(serviceId, data);
    }

    @Test
    public void rowsFollowTheConfigurationAndTheAssignmentWithTheirServerState() throws Exception {
        open(TestSupport.ALICE, TestSupport.ALICE_PASSWORD);
        // Call waiting is awaited rather than asserted, because its summary can still change after
        // the spinner has gone.
        await("call waiting loaded", () -> "On".equals(summary("Call waiting")));
        assertEquals("Off", summary("Do not disturb"));
        assertEquals("Mobility settings", summary("Mobility"));
        assertEquals("Always ask", summary("Outgoing calls"));
        // Null means the row is not shown at all for this user.
        assertNull(summary("Third-party voicemail"));
        // Dual persona applies for this user, so it replaces the hide-number row.
        assertNull(summary("Hide my number"));
        assertEquals("Personal (not set)", summary("Caller identity"));
    }

    @Test
    public void forwardingAlwaysWithANumberIsSavedAndReadBack() throws Exception {
        open(TestSupport.ALICE, TestSupport.ALICE_PASSWORD);
        Dialog dialog = tap("Forward always");
        ((CheckBox) dialog.findViewById(R.id.configchkboxenable)).setChecked(true);
        ((EditText) dialog.findViewById(R.id.configdialogedit)).setText("555 0199");
        press(dialog, "OK");
        await("saved", () -> "On".equals(summary("Forward always")));
        // The number is stored without its space: "555 0199" becomes "5550199".
        assertEquals("5550199", xsi.getServiceData(201).getNumber());
        restore(201, new ServiceData(false, "", false, -1));
    }

    @Test
    public void noAnswerForwardingKeepsItsRingCount() throws Exception {
        open(TestSupport.ALICE, TestSupport.ALICE_PASSWORD);
        Dialog dialog = tap("Forward on no answer");
        Spinner rings = (Spinner) dialog.findViewById(R.id.number_of_rings_spinner);
        // Spinner position 1 matches the three rings that restore writes back, and position 3 is
        // saved as 5, so each position stands for two rings more than its index.
        assertEquals(1, rings.getSelectedItemPosition());
        rings.setSelection(3);
        ((CheckBox) dialog.findViewById(R.id.configchkboxenable)).setChecked(true);
        ((EditText) dialog.findViewById(R.id.configdialogedit)).setText("5550177");
        press(dialog, "OK");
        await("saved", () -> "On".equals(summary("Forward on no answer")));
        assertEquals(5, xsi.getServiceData(202).getNumberOfRings());
        restore(202, new ServiceData(false, "", false, 3));
    }

    @Test
    public void anXsiFailureShowsTheErrorBanner() throws Exception {
        open(TestSupport.ALICE, TestSupport.ALICE_PASSWORD);
        Dialog dialog = tap("Forward when busy");
        ((CheckBox) dialog.findViewById(R.id.configchkboxenable)).setChecked(true);
        press(dialog, "OK");
        await("banner", () -> activity.findViewById(R.id.error_message).getVisibility() == View.VISIBLE);
        // Turning forwarding on with no number is refused: a toast and the error banner appear,
        // and the row stays Off.
        assertEquals("A phone number is required", ShadowToast.getTextOfLatestToast());
        assertEquals("Off", summary("Forward when busy"));
    }

    @Test
    public void hideNumberAndCallWaitingAreSaved() throws Exception {
        // Bob's account shows the Hide my number row that alice's account leaves out.
        open(TestSupport.BOB, TestSupport.BOB_PASSWORD);
        assertEquals("Off", summary("Hide my number"));
        Dialog dialog = tap("Hide my number");
        ((CheckBox) dialog.findViewById(R.id.configchkboxenable)).setChecked(true);
        press(dialog, "OK");
        await("hidden", () -> "On".equals(summary("Hide my number")));
        assertTrue(xsi.getServiceData(206).isActive());
        await("call waiting loaded", () -> "On".equals(summary("Call waiting")));
        dialog = tap("Call waiting");
        ((CheckBox) dialog.findViewById(R.id.configchkboxenable)).setChecked(false);
        press(dialog, "OK");
        await("call waiting off", () -> "Off".equals(summary("Call waiting")));
        assertFalse(xsi.getServiceData(212).isActive());
        // Hide my number is written back as off and call waiting as on, the states this test
        // started from.
        restore(206, new ServiceData(false, null, false, -1));
        restore(212, new ServiceData(true, null, false, -1));
    }

    @Test
    public void voipOverCellularAndAnOutgoingOptionAreStored() throws Exception {
        open(TestSupport.ALICE, TestSupport.ALICE_PASSWORD);
        Dialog dialog = tap("VoIP over cellular");
        ((RadioGroup) dialog.findViewById(R.id.voip_over_cellular_settings)).check(R.id.voip_over_cellular_off);
        press(dialog, "OK");
        // The VoIP choice is stored locally when OK is pressed, so it is asserted without waiting.
        assertFalse(UserPreferences.isVoipOverCellularEnabled());
        assertEquals("Off", summary("VoIP over cellular"));
        dialog = tap("Outgoing calls");
        // For this account, call through can be chosen and call back cannot.
        assertTrue(dialog.findViewById(R.id.mobility_callthrough).isEnabled());
        assertFalse(dialog.findViewById(R.id.mobility_callback).isEnabled());
        ((RadioGroup) dialog.findViewById(R.id.mobility_settings)).check(R.id.mobility_callthrough);
        press(dialog, "OK");
        // Call through is stored as outgoing option 0.
        assertEquals(0, CallSettings.getInstance().getOutgoingCallOption());
        assertEquals("Call through", summary("Outgoing calls"));
    }

    @Test
    public void anOwnNumberWithoutAMobileIdentityIsReported() throws Exception {
        open(TestSupport.ALICE, TestSupport.ALICE_PASSWORD);
        Dialog dialog = tap("My phone number");
        ((EditText) dialog.findViewById(R.id.configdialogedit)).setText("555-0000");
        press(dialog, "OK");
        // The dash is stripped and the number is kept even though the server then reports it is
        // not one of the mobile numbers.
        assertEquals("5550000", CallSettings.getInstance().getOwnPhoneNumber());
        await("message", () -> "This number is not one of your mobile numbers.".equals(ShadowToast.getTextOfLatestToast()));
    }

    @Test
    public void thePersonaChoiceIsStoredAfterTheServerCall() throws Exception {
        open(TestSupport.ALICE, TestSupport.ALICE_PASSWORD);
        // Setting the persona option to 3 first means the later change to 1 can only come from the
        // dialog, and the own number set here appears in the row's label.
        CallSettings.getInstance().setOwnPhoneNumber("5559101");
        UserPreferences.setPersonaOption(3);
        Dialog dialog = tap("Caller identity");
        ((RadioGroup) dialog.findViewById(R.id.dual_persona_settings)).check(R.id.persona_management_personal);
        // Checking the radio button alone saves the choice; no OK is pressed.
        await("stored", () -> UserPreferences.getPersonaOption() == 1);
        assertTrue(xsi.getMobileIdentities().get(0).isEnabled());
        await("label", () -> "Personal (5559101)".equals(summary("Caller identity")));
        // Puts the first mobile identity back to disabled.
        xsi.setMobileIdentityEnabled(xsi.getMobileIdentities().get(0).getUrl(), false);
    }

    /** Taps the row with this title and starts the screen it opens. */
    private Activity screen(String title) throws Exception {
        ListView list = list();
        // The loop doesn't stop at the first match, so it clicks every row with this title before
        // reading the started intent.
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            View row = list.getAdapter().getView(i, null, list);
            if (title.equals(((TextView) row.findViewById(android.R.id.title)).getText().toString())) {
                list.performItemClick(row, i, list.getAdapter().getItemId(i));
            }
        }
        // The activity named by the next started intent is built and taken through setup, as
        // Android would start it.
        Intent intent = shadowOf(activity).getNextStartedActivity();
        return Robolectric.buildActivity(Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class),
                intent).setup().get();
    }

    private boolean active(int serviceId) {
        try {
            // The checked XsiException becomes an AssertionError so this can be called inside
            // await's BooleanSupplier, which cannot throw checked exceptions.
            return xsi.getServiceData(serviceId).isActive();
        } catch (XsiException e) {
            throw new AssertionError(e);
        }
    }

    /** The screen's switch shows the service's state, and a tap turns the service over. */
    private void turnOver(Activity screen, int serviceId) {
        CheckBox toggle = (CheckBox) screen.findViewById(R.id.setting_switch);
        boolean was = active(serviceId);
        // Waits until the switch is shown and agrees with the server, so the tap flips a loaded
        // state rather than the placeholder.
        await("state shown", () -> toggle.getVisibility() == View.VISIBLE && toggle.isChecked() == was);
        toggle.performClick();
        await("saved", () -> active(serviceId) != was);
        // Each screen is finished once its service has been turned over.
        screen.finish();
    }

    @Test
    public void theRowsScreensTurnTheirServicesOverOrShowMyRoom() throws Exception {
        open(TestSupport.ALICE, TestSupport.ALICE_PASSWORD);
        CallSettings.getInstance().setOwnPhoneNumber("5559101");
        turnOver(screen("Personal assistant"), 222);
        turnOver(screen("Mobility"), 208);
        turnOver(screen("Anywhere"), 207);
        turnOver(screen("Simultaneous ring"), 211);
        turnOver(Robolectric.buildActivity(CallCenterActivity.class).setup().get(), 216); // from behind its licence
        // Pause and resume make the settings screen read its rows again, so the new server states
        // show in the summaries.
        controller.pause().resume();
        await("rows read back", () -> "On".equals(summary("Personal assistant")) && "Unavailable".equals(summary("Mobility")));
        TextView room = (TextView) screen("My room").findViewById(R.id.setting_text);
        await("my room", () -> "Room number: 5550901\nRoom ID: 1001".contentEquals(room.getText()));
        // Each service goes back to its state before this test; every value is the opposite of
        // what turnOver left it at.
        restore(222, new ServiceData(false, null, false, -1));
        restore(208, new ServiceData(true, null, false, -1));
        restore(207, new ServiceData(true, null, false, -1));
        restore(211, new ServiceData(false, null, false, -1));
        restore(216, new ServiceData(false, null, false, -1));
    }

    /**
     * No settings screen is built here: a wrong password is answered with 401, an empty user name
     * with 400, and the app stays signed out after both.
     */
    @Test
    public void aWrongPasswordOrAnEmptyFieldIsRefused() {
        try {
            LoginManager.login(TestSupport.ALICE, "wrong");
            fail("signed in with a wrong password");
        } catch (XsiException e) {
            assertEquals(401, e.getStatus());
        }
        try {
            LoginManager.login("", "x");
            fail("signed in without a user name");
        } catch (XsiException e) {
            assertEquals(400, e.getStatus());
        }
        assertFalse(ClientCommonApplication.getInstance().isLoggedIn());
    }
}
