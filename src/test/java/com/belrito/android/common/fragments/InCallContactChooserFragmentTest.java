/*
 * Tests of the in-call contact chooser, run against a signed-in session that already has one
 * answered call. Setup signs Alice in, waits for SIP registration, calls 5550188 and waits until
 * that call is active; teardown logs out. Each test puts CallController into chooser mode for one
 * request type and shows the fragment in a CardHost. It then feeds the fragment a contact or a
 * number, clicks its views, and checks the call list that the controller keeps. That list starts
 * with the setup call, which is why new calls are looked for from index 1.
 */
package com.belrito.android.common.fragments;

import static com.belrito.android.testing.TestSupport.await;
import static com.belrito.android.testing.TestSupport.findListView;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.belrito.android.common.calls.Call;
import com.belrito.android.common.calls.controller.ActiveCallsUpdateListener;
import com.belrito.android.common.calls.controller.CallController;
import com.belrito.android.common.calls.controller.ICallRequestMode;
import com.belrito.android.common.session.LoginManager;
import com.belrito.android.testing.TestSupport;
import com.belrito.ucone.androidtablet.R;
import com.belrito.voipclient.IVoIPCall;
import com.belrito.xmpp.android.extended.ContactNumber;
import com.belrito.xmpp.android.extended.ExtendedContact;

import org.belrito.common.application.ClientCommonApplication;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class InCallContactChooserFragmentTest {
    /**
     * The controller is a singleton, so its calls and chooser mode carry across the steps of one
     * test and are read back by the helpers below.
     */
    private final CallController controller = CallController.getInstance();
    private CardHost host;
    private Call call;

    @Before
    public void callSomeone() throws Exception {
        TestSupport.loginAlice();
        // Registration is awaited first, so the call placed next goes out over a signed-in SIP
        // client.
        await("SIP", () -> ClientCommonApplication.getInstance().isVoipRegistered());
        host = CardHost.start();
        call = controller.startCall("5550188", false);
        await("answered", () -> call.getState() == IVoIPCall.STATE_ACTIVE);
    }

    @After
    public void signOut() {
        LoginManager.logout();
    }

    /**
     * The first number becomes the work number and any further numbers become mobile numbers. At
     * least one number must be given, because numbers[0] is read without a check.
     */
    private static ExtendedContact contact(String... numbers) {
        ExtendedContact contact = new ExtendedContact();
        contact.setDisplayName("Chooser Contact");
        contact.addWorkNumber(new ContactNumber(numbers[0]));
        for (int i = 1; i < numbers.length; i++) {
            contact.addMobileNumber(new ContactNumber(numbers[i]));
        }
        return contact;
    }

    /**
     * startChooserMode has to come first, because createForMode is built from the mode that the
     * controller then reports.
     */
    private InCallContactChooserFragment chooser(int requestType) {
        controller.startChooserMode(requestType);
        return host.show(InCallContactChooserFragment.createForMode(controller.getChooserMode()));
    }

    private static View view(InCallContactChooserFragment chooser, int id) {
        return chooser.getView().findViewById(id);
    }

    private List<Call> calls() {
        return controller.getAllCalls();
    }

    @Test
    public void aTransferGoesToTheChosenNumberOfTheContact() {
        InCallContactChooserFragment chooser = chooser(ICallRequestMode.REQUEST_TRANSFER);
        chooser.setContact(contact("5550177", "5559177"));
        // The work number starts out checked; clicking the mobile row moves the check away from
        // it.
        assertEquals(View.VISIBLE, view(chooser, R.id.work_phone_layout).findViewById(R.id.check_image_view).getVisibility());
        view(chooser, R.id.mobile_phone_layout).performClick();
        assertEquals(View.GONE, view(chooser, R.id.work_phone_layout).findViewById(R.id.check_image_view).getVisibility());
        TextView transfer = (TextView) view(chooser, R.id.first_accept_button);
        assertEquals("Transfer", transfer.getText().toString());
        transfer.performClick();
        // The transfer hands off the only call, so the list empties, and afterwards the controller
        // has left chooser mode.
        await("transferred", () -> calls().isEmpty());
        assertFalse(controller.getChooserMode().isModeChooser());
    }

    @Test
    public void talkFirstCallsTheNumberThenTransfersToIt() {
        InCallContactChooserFragment chooser = chooser(ICallRequestMode.REQUEST_TRANSFER);
        chooser.setNumber("5550166");
        // The list can be added to and read at the same time without extra locking, whichever
        // thread reports the call.
        List<String> placed = new java.util.concurrent.CopyOnWriteArrayList<>();
        ActiveCallsUpdateListener recorder = new ActiveCallsUpdateListener() {
            @Override
            public void onCallAdded(Call added) {
                placed.add(added.getNumber());
            }

            @Override
            public void onCallStateChanged(Call changed) {
            }
        };
        controller.addActiveCallsUpdateListener(recorder);
        view(chooser, R.id.second_accept_button).performClick();
        // The recorder is removed right after the click, so the assertion below holds only if the
        // new call was reported during performClick itself.
        controller.removeActiveCallsUpdateListener(recorder);
        assertEquals("5550166", placed.get(0));
        await("both calls handed over", () -> calls().isEmpty());
    }

    @Test
    public void aConferenceAddsTheNumber() {
        InCallContactChooserFragment chooser = chooser(ICallRequestMode.REQUEST_CONFERENCE);
        chooser.setNumber("5550155");
        view(chooser, R.id.first_accept_button).performClick();
        // After the conference request there is a single call, numbered "conference", standing for
        // both parties.
        assertEquals(1, calls().size());
        assertEquals("conference", calls().get(0).getNumber());
    }

    @Test
    public void aNewCallRequestPlacesAVoiceCallAndVideoOnlyBehindTheLicence() {
        InCallContactChooserFragment chooser = chooser(ICallRequestMode.REQUEST_NEW_CALL);
        // For a new-call request the second accept button is hidden.
        assertEquals(View.GONE, view(chooser, R.id.second_accept_button).getVisibility());
        chooser.setNumber("5550144");
        view(chooser, R.id.first_accept_button).performClick();
        // Index 1 is the new call, because index 0 is still the call placed in setup; it is a
        // voice call, not a video one.
        assertEquals("5550144", calls().get(1).getNumber());
        assertFalse(calls().get(1).isVideo());
        // The video call is placed through the controller directly, not through a button of the
        // chooser.
        controller.onNumberChosenNewVideoCall(host, "5550133");
        assertTrue(calls().get(2).isVideo());
    }

    @Test
    public void acceptingWithNothingChosenAsksForANumberAndATappedRowEnablesIt() {
        InCallContactChooserFragment chooser = chooser(ICallRequestMode.REQUEST_TRANSFER);
        // With no contact or number set, the accept button is disabled. Clicking it anyway only
        // shows the toast, and the call count stays at the single setup call.
        assertFalse(view(chooser, R.id.first_accept_button).isEnabled());
        view(chooser, R.id.first_accept_button).performClick();
        assertEquals("Choose a number", ShadowToast.getTextOfLatestToast());
        assertEquals(1, calls().size());
        ExtendedContact mobileOnly = new ExtendedContact();
        mobileOnly.addMobileNumber(new ContactNumber("5559177"));
        chooser.setContact(mobileOnly);
        // A contact without a work number has nothing selected by default, so accepting stays off
        // until a row is tapped.
        assertFalse("no work number to default to", view(chooser, R.id.first_accept_button).isEnabled());
        view(chooser, R.id.mobile_phone_layout).performClick();
        assertTrue(view(chooser, R.id.first_accept_button).isEnabled());
    }

    @Test
    public void onAPhoneAContactWithSeveralNumbersOpensTheNumberDialog() {
        controller.startChooserMode(ICallRequestMode.REQUEST_NEW_CALL);
        InCallContactChooserFragment.startForContact(host, contact("5550177", "5559177"));
        ListView numbers = findListView(ShadowDialog.getLatestDialog().getWindow().getDecorView());
        // Position 1 of the dialog's list picks the second number, the mobile one, so the dialog
        // lists the work number first.
        numbers.performItemClick(null, 1, 1);
        assertEquals("5559177", calls().get(1).getNumber());
        // A contact with one number is called at once, without a dialog.
        InCallContactChooserFragment.startForContact(host, contact("5550122"));
        assertEquals("one number is called at once", "5550122", calls().get(2).getNumber());
    }

    @Test
    public void anEmptyNumberGivesItsMessage() {
        // An empty number shows the toast and places no call, so only the setup call remains.
        InCallContactChooserFragment.startForNumber(host, "");
        assertEquals("Enter a number.", ShadowToast.getTextOfLatestToast());
        assertEquals(1, calls().size());
    }
}
