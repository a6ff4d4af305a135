/*
 * Robolectric tests for ContactCardFragment that run against live SIP, chat and XSI services.
 * Before each test they sign in and wait for both registrations, and after each test they sign
 * out. Each test builds a card from a directory entry, a call log entry or an address-book contact
 * and shows it in a CardHost. It then reads rows or clicks buttons and checks the outcome: the
 * last call in CallController, the started intent, a toast, the host's `received` list, or the
 * server's address book after signing in again. Asynchronous effects are polled for with await
 * conditions rather than asserted directly.
 */
package com.belrito.android.common.fragments;

import static com.belrito.android.testing.TestSupport.await;
import static com.belrito.android.testing.TestSupport.findText;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.belrito.android.common.calls.Call;
import com.belrito.android.common.calls.controller.CallController;
import com.belrito.android.common.chat.ChatBean;
import com.belrito.android.common.session.LoginManager;
import com.belrito.android.testing.TestSupport;
import com.belrito.android.xsilibrary.XsiClient;
import com.belrito.android.xsilibrary.core.CallLogEntry;
import com.belrito.android.xsilibrary.directory.XsiContact;
import com.belrito.ucone.androidtablet.R;
import com.belrito.xmpp.android.extended.AddressBook;
import com.belrito.xmpp.android.extended.ContactNumber;
import com.belrito.xmpp.android.extended.ExtendedContact;

import org.belrito.common.application.ClientCommonApplication;
import org.jivesoftware.smack.XMPPConnection;
import org.jivesoftware.smackx.packet.VCard;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.ByteArrayOutputStream;

@RunWith(RobolectricTestRunner.class)
public class ContactCardFragmentTest {
    private ClientCommonApplication app;
    private XsiClient xsi;
    private CardHost host;

    @Before
    public void signIn() throws Exception {
        TestSupport.loginAlice();
        app = ClientCommonApplication.getInstance();
        xsi = app.getXsiClient();
        // The host is started only after SIP and chat are both up, so cards built later find the
        // services connected.
        await("SIP and chat", () -> app.isVoipRegistered() && app.isXmppConnected());
        host = CardHost.start();
    }

    @After
    public void signOut() {
        // Signing out after each test gives the next signIn a fresh session.
        LoginManager.logout();
    }

    private static View row(View card, int rowId) {
        return card.findViewById(rowId);
    }

    /**
     * Throws ClassCastException if the view with that id is not a TextView.
     */
    private static String text(View row, int id) {
        return ((TextView) row.findViewById(id)).getText().toString();
    }

    private static Call lastCall() {
        // Takes the final element of getAllCalls; with no calls, size()-1 is -1 and get throws.
        return CallController.getInstance().getAllCalls().get(CallController.getInstance().getAllCalls().size() - 1);
    }

    @Test
    public void aDirectoryEntryShowsItsNumbersAndItsButtonsCallThem() throws Exception {
        // get(0) takes the first search result, and an empty result throws.
        XsiContact bob = xsi.searchDirectory("Bob").get(0);
        View card = host.show(ContactCardFragment.createForXsiContact(bob, host)).getView();
        View work = row(card, R.id.work_layout);
        assertEquals("Work", text(work, R.id.phone_number_label));
        assertEquals("5550102", text(work, R.id.phone_number_text));
        assertEquals("102", text(row(card, R.id.extension_layout), R.id.phone_number_text));
        assertEquals(View.GONE, row(card, R.id.mobile_layout).getVisibility());
        View video = work.findViewById(R.id.video_call_button);
        // The assertion checks that the video button is hidden for this entry.
        assertEquals("the licence refuses video", View.GONE, video.getVisibility());
        // Each click adds a call, so lastCall() reads the call this click made.
        work.findViewById(R.id.voice_call_button).performClick();
        assertEquals("5550102", lastCall().getNumber());
        assertFalse(lastCall().isVideo());
        // performClick runs the listener even on a gone view, which reaches the video call path
        // behind the hidden button.
        video.performClick();
        assertTrue("behind the licence check a video call starts", lastCall().isVideo());
    }

    @Test
    public void aRoomCallDialsTheBridgeNumberOrTheRoomAddress() throws Exception {
        XsiContact alice = xsi.searchDirectory("Alice").get(0);
        View card = host.show(ContactCardFragment.createForXsiContact(alice, host)).getView();
        // The room row becomes visible only once the bridge lookup is done, so clicking earlier
        // would act before it is ready.
        await("bridge looked up", () -> row(card, R.id.my_room_call_layout).getVisibility() == View.VISIBLE);
        card.findViewById(R.id.roomLabel).performClick();
        // With a bridge number, the dialled string is that number, then ";roomid=" and the room
        // id.
        assertEquals("5550901;roomid=1001", lastCall().getNumber());

        XsiContact carol = xsi.searchDirectory("Carol").get(0);
        View other = host.show(ContactCardFragment.createForXsiContact(carol, host)).getView();
        // Per the wait label, the lookup fails for this entry. The card then falls back to a SIP
        // address with ";roomid=<id>" placed before the "@host" part.
        await("bridge lookup failed", () -> row(other, R.id.my_room_call_layout).getVisibility() == View.VISIBLE);
        other.findViewById(R.id.roomLabel).performClick();
        assertEquals("sip:bridge-carol;roomid=1003@localhost", lastCall().getNumber());
    }

    @Test
    public void aCallLogEntryShowsItsCallAndItsRemovalTellsTheListener() throws Exception {
        CallLogEntry missed = xsi.getCallLogs().get(0);
        ContactCardFragment card = host.show(ContactCardFragment.createForCallLog(missed, host, host));
        // This entry is a missed call, so the label reads "Missed call".
        assertEquals("Missed call", text(card.getView(), R.id.call_log_label));
        View work = row(card.getView(), R.id.work_layout);
        // On a call-log card the number row is labelled "Phone" rather than "Work".
        assertEquals("Phone", text(work, R.id.phone_number_label));
        assertEquals("5550102", text(work, R.id.phone_number_text));
        // The entry is built from JSON with only an id and a type and no name, and the name view
        // shows "Unknown".
        CallLogEntry anonymous = new CallLogEntry(new JSONObject().put("id", "anonymous").put("type", "received"));
        View other = host.show(ContactCardFragment.createForCallLog(anonymous, host, host)).getView();
        assertEquals("Unknown", text(other, R.id.name_view));
        // Removing from a call-log card returns true and hands the entry over with no confirmation
        // and no wait, unlike the address-book removal further down.
        assertTrue(card.onOptionsItemSelected(new RoboMenuItem(R.id.remove)));
        assertEquals(missed, host.received.get(0));
    }

    @Test
    public void smsEmailAndPhoneContactsSendTheirIntents() throws Exception {
        XsiContact bob = xsi.searchDirectory("Bob").get(0);
        View card = host.show(ContactCardFragment.createForXsiContact(bob, host)).getView();
        row(card, R.id.send_sms_mms_layout).findViewById(R.id.action_button).performClick();
        // The started activity is a chooser that wraps the SMS intent in EXTRA_INTENT. Its data is
        // "smsto:" followed by the numbers joined with ";", and the work number appears twice in
        // that list.
        Intent sms = shadowOf(host).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals("smsto:5550102;102;5550102", sms.getDataString());
        ListView emails = (ListView) card.findViewById(R.id.email_listview);
        // Clicks the view the adapter gives for position 1. getNextStartedActivity removes each
        // intent as it returns it, so this reads the email intent and not the SMS one.
        emails.getAdapter().getView(1, null, emails).performClick();
        assertEquals("bob.baker@example.com", shadowOf(host).getNextStartedActivity().getData().getSchemeSpecificPart());

        XsiContact carol = xsi.searchDirectory("Carol").get(0);
        View other = host.show(ContactCardFragment.createForXsiContact(carol, host)).getView();
        // This entry has no phonebook contact, so the add action sends ACTION_INSERT with the work
        // number in the PHONE extra.
        row(other, R.id.add_to_contacts_layout).findViewById(R.id.action_button).performClick();
        Intent add = shadowOf(host).getNextStartedActivity();
        assertEquals(Intent.ACTION_INSERT, add.getAction());
        assertEquals("5550103", add.getStringExtra(android.provider.ContactsContract.Intents.Insert.PHONE));
    }

    @Test
    public void addingTheUsersOwnAddressToTheBuddiesIsRefused() throws Exception {
        XsiContact alice = xsi.searchDirectory("Alice").get(0);
        View card = host.show(ContactCardFragment.createForXsiContact(alice, host)).getView();
        View addToIm = row(card, R.id.add_to_im_buddies_layout);
        assertEquals(View.VISIBLE, addToIm.getVisibility());
        addToIm.findViewById(R.id.action_button).performClick();
        // The card's own user is refused with a toast, and the chat contact manager has no entry
        // for that address.
        assertEquals("You cannot add yourself.", ShadowToast.getTextOfLatestToast());
        assertNull(app.getXmppContactManager().getContact("alice@localhost"));
    }

    /** An address-book contact saved on the server, with a chat address outside the roster. */
    private ExtendedContact saveContact(String name) {
        // Gives the contact a work number, a mobile number and a chat address that is not on the
        // roster.
        ExtendedContact contact = new ExtendedContact();
        contact.setDisplayName(name);
        contact.addWorkNumber(new ContactNumber("5550177"));
        contact.addMobileNumber(new ContactNumber("5559177"));
        contact.addJid("carol@localhost");
        AddressBook book = app.getXmppContactManager().getAddressBook();
        app.getXmppService().saveContact(contact, book);
        // Returns only after the local address book holds the contact, so callers see it already
        // saved.
        await("saved", () -> book.containsContact(contact));
        return contact;
    }

    private AddressBook bookAfterSigningInAgain() throws Exception {
        // Signing out and back in reloads the address book from the server, so what a test reads
        // afterwards was stored there.
        LoginManager.logout();
        TestSupport.loginAlice();
        await("chat", app::isXmppConnected);
        return app.getXmppContactManager().getAddressBook();
    }

    @Test
    public void anAddressBookContactOpensItsChatAndItsFavouriteIsKept() throws Exception {
        ExtendedContact contact = saveContact("Card Favourite");
        ContactCardFragment card = host.show(ContactCardFragment.createForContactInfo(contact, host));
        View view = card.getView();
        assertEquals("5559177", text(row(view, R.id.mobile_layout), R.id.phone_number_text));
        view.findViewById(R.id.chatLabel).performClick();
        // Clicking the chat label hands the host a chat whose id is the contact's chat address.
        assertEquals("carol@localhost", ((ChatBean) host.received.get(0)).getId());
        View favourite = row(view, R.id.favorite_layout);
        favourite.findViewById(R.id.action_button).performClick();
        // The action text changes only after the favourite update completes, so the test waits for
        // it.
        await("favourite", () -> "Remove from favourites".equals(text(favourite, R.id.action_text_view)));
        assertTrue(bookAfterSigningInAgain().findById(contact.getId()).isFavorite());
        // Deletes the contact afterwards; otherwise it would stay in the server's address book.
        app.getXmppService().deleteContact(contact, app.getXmppContactManager().getAddressBook());
    }

    @Test
    public void removingAContactAfterConfirmingDeletesItOnTheServer() throws Exception {
        ExtendedContact contact = saveContact("Card Removal");
        // The card starts with an empty contact. setContactInfo then swaps in the saved one, so
        // removal acts on the contact that was set later.
        ContactCardFragment card = host.show(ContactCardFragment.createForContactInfo(new ExtendedContact(), host));
        card.setContactInfo(contact);
        card.onOptionsItemSelected(new RoboMenuItem(R.id.remove));
        Dialog confirm = ShadowDialog.getLatestDialog();
        // Removal goes ahead only after the confirmation dialog's OK button, found by its text, is
        // clicked.
        findText(confirm.getWindow().getDecorView(), "OK").performClick();
        await("removed", () -> !app.getXmppContactManager().getAddressBook().containsContact(contact));
        // The host receives the very object that was set on the card.
        await("told the host", () -> host.received.contains(contact));
        assertNull(bookAfterSigningInAgain().findById(contact.getId()));
    }

    @Test
    public void aBuddysPublishedPictureShowsOnTheCard() throws Exception {
        // Another account publishes a vCard with a 2x2 PNG avatar and disconnects. A card built
        // for a contact with only that chat address then loads the picture asynchronously.
        XMPPConnection bob = TestSupport.connectBob();
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        // PNG is lossless, so the quality value of 100 is ignored.
        Bitmap.createBitmap(2, 2, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, png);
        VCard vCard = new VCard();
        vCard.setAvatar(png.toByteArray());
        vCard.save(bob);
        bob.disconnect();
        ExtendedContact contact = new ExtendedContact();
        contact.addJid("bob@localhost");
        View card = host.show(ContactCardFragment.createForContactInfo(contact, host)).getView();
        ImageView avatar = (ImageView) card.findViewById(R.id.avatar);
        // Passes once the avatar's drawable has been replaced by a bitmap.
        await("picture", () -> avatar.getDrawable() instanceof BitmapDrawable);
    }
}
