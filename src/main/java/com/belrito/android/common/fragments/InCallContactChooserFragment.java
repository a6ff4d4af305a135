/*
 * Lets the user choose the phone number for a new call, a transfer or a conference while a call is
 * active, and hands that choice to the application's call controller. The request mode decides the
 * title and which accept buttons appear and what they do. The chosen source (a typed number, an
 * extended contact, a call-log entry or a directory entry) decides whether the screen shows the
 * typed number, an empty prompt or a contact card with one selectable row per number. All accept
 * buttons act on the shared selectedNumber, which setters, row clicks and populateViews keep up to
 * date. Static start methods route a number picked from elsewhere straight to the controller,
 * through a list dialog when a contact has several numbers.
 */
package com.belrito.android.common.fragments;

import android.app.Activity;
import android.os.Bundle;
import android.support.v4.content.ContextCompat;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import com.belrito.android.common.activity.AppDialog;
import com.belrito.android.common.activity.MainActivity;
import com.belrito.android.common.activity.PhoneNumberAdapter;
import com.belrito.android.common.activity.PhoneNumberItem;
import com.belrito.android.common.activity.base.BaseFragment;
import com.belrito.android.common.calls.controller.ICallRequestMode;
import com.belrito.android.common.calls.history.CallHistoryManager;
import com.belrito.android.common.images.avatars.AvatarUtils;
import com.belrito.android.common.listeners.XmppContactListener;
import com.belrito.android.common.settings.AppSettings;
import com.belrito.android.contacts.XmppContactManager;
import com.belrito.android.groupchat.XmppContact;
import com.belrito.android.text.StringUtils;
import com.belrito.android.util.Logger;
import com.belrito.android.utils.MessageUtils;
import com.belrito.android.xsilibrary.core.CallLogEntry;
import com.belrito.android.xsilibrary.directory.XsiContact;
import com.belrito.ucone.androidtablet.R;
import com.belrito.xmpp.android.model.contact.Contact;
import com.belrito.xmpp.android.extended.ContactNumber;
import com.belrito.xmpp.android.extended.ExtendedContact;
import com.welmelin.android.common.utils.ContactUtils;
import com.welmelin.android.common.utils.ViewUtils;

import java.util.ArrayList;

import org.belrito.common.application.ClientCommonApplication;

/**
 * Registers as an XMPP contact listener in onViewCreated and unregisters in onDestroy, so a shown
 * contact card is redrawn when that contact's presence or details change.
 */
public class InCallContactChooserFragment extends BaseFragment implements XmppContactListener {
    private static final String logTag = Logger.getTag(InCallContactChooserFragment.class);
    /**
     * Static, so it is shared by every caller of the start methods; dismissChooser closes it and
     * clears it, which keeps at most one number list dialog referenced at a time.
     */
    private static AppDialog chooserDialog;
    private ClientCommonApplication app;
    /**
     * These four sources are alternatives: populateViews checks dialNumber first, then whether all
     * three contact fields are null, and only then shows a contact card for whichever contact
     * field is set. resetSelection clears all four so each setter leaves just one in use.
     */
    private ExtendedContact extContact;
    private CallLogEntry xsiContact;
    private String dialNumber;
    private XsiContact xsiDirectoryContact;
    /**
     * The number every accept listener acts on; when null or empty the accept buttons are disabled
     * in populateViews and pressing them shows the selection prompt instead of starting an action.
     */
    private String selectedNumber;
    private TextView titleView;
    private TextView selectionTextView;
    private TextView dialedNumberView;
    private LinearLayout defaultView;
    private ScrollView contactCardView;
    private TextView firstAcceptButton;
    private TextView secondAcceptButton;
    private TextView cancelButton;
    /**
     * Rebuilt from the current contact on each populateViews call; the select methods read their
     * numbers from it, so they must only run after it has been set.
     */
    private ContactDetails contactModel;
    private TextView nameView;
    private ImageView avatarView;
    private TextView statusTextView;
    private TextView locationTextView;
    private View workPhoneLayout;
    private View extPhoneLayout;
    private View homePhoneLayout;
    private View mobilePhoneLayout;
    private View phoneLayout;
    private View confLayout;
    private TextView workNumberText;
    private TextView extNumberText;
    private TextView homeNumberText;
    private TextView mobileNumberText;
    private TextView phoneLayoutNumberText;
    /**
     * Check marks inside the four number rows; at most one is left visible, because each change
     * first hides all four through clearCheckImages.
     */
    private View workCheckImage;
    private View homeCheckImage;
    private View mobileCheckImage;
    private View extCheckImage;
    /**
     * Read by updateActions to choose buttons and passed back to the call controller in onDestroy;
     * it must be set before the view is created, since updateActions dereferences it when the user
     * is logged in.
     */
    private ICallRequestMode requestMode;
    /**
     * Closes the chooser with onBackPressed before handing the number to the controller, so the
     * conference is started from the screen underneath; with no number it shows a toast and
     * returns.
     */
    private OnClickListener conferenceClickListener = new OnClickListener() {
        @Override
        public final void onClick(View v) {
            if (TextUtils.isEmpty(selectedNumber)) {
                Toast.makeText(getActivity(), R.string.selection_text, Toast.LENGTH_SHORT).show();
                return;
            }
            getActivity().onBackPressed();
            app.getCallController().onNumberChosenConference(getActivity(), selectedNumber);
        }
    };
    /**
     * Same pattern as the conference listener, but reports a missing number through MessageUtils
     * and starts a transfer where the user first talks to the target.
     */
    private OnClickListener transferCallFirstClickListener = new OnClickListener() {
        @Override
        public final void onClick(View v) {
            if (TextUtils.isEmpty(selectedNumber)) {
                MessageUtils.showMessage(getActivity(), getString(R.string.selection_text));
            } else {
                getActivity().onBackPressed();
                app.getCallController().onNumberChosenTransferTalkFirst(getActivity(), selectedNumber);
            }
        }
    };
    /**
     * Starts a transfer straight to the selected number without a consultation call.
     */
    private OnClickListener transferDirectClickListener = new OnClickListener() {
        @Override
        public final void onClick(View v) {
            if (TextUtils.isEmpty(selectedNumber)) {
                MessageUtils.showMessage(getActivity(), getString(R.string.selection_text));
            } else {
                getActivity().onBackPressed();
                app.getCallController().onNumberChosenTransferDirect(getActivity(), selectedNumber);
            }
        }
    };
    /**
     * Used by the new-call mode for the first button; the video variant below is wired to the
     * second button only when video is enabled.
     */
    private OnClickListener newVoiceCallClickListener = new OnClickListener() {
        @Override
        public final void onClick(View v) {
            if (TextUtils.isEmpty(selectedNumber)) {
                Toast.makeText(getActivity(), R.string.selection_text, Toast.LENGTH_SHORT).show();
            } else {
                getActivity().onBackPressed();
                app.getCallController().onNumberChosenNewVoiceCall(getActivity(), selectedNumber);
            }
        }
    };
    private OnClickListener newVideoCallClickListener = new OnClickListener() {
        @Override
        public final void onClick(View v) {
            if (TextUtils.isEmpty(selectedNumber)) {
                Toast.makeText(getActivity(), R.string.selection_text, Toast.LENGTH_SHORT).show();
            } else {
                getActivity().onBackPressed();
                app.getCallController().onNumberChosenNewVideoCall(getActivity(), selectedNumber);
            }
        }
    };
    private OnClickListener cancelClickListener = new OnClickListener() {
        @Override
        public final void onClick(View v) {
            getActivity().onBackPressed();
        }
    };
    /**
     * Shared by the four number rows; it works out which row was tapped by comparing the clicked
     * view with each row, then marks that row and takes its number.
     */
    OnClickListener phoneLayoutClickListener = new OnClickListener() {
        @Override
        public final void onClick(View v) {
            clearCheckImages();
            if (v.equals(workPhoneLayout)) {
                selectWork();
            } else if (v.equals(homePhoneLayout)) {
                selectHome();
            } else if (v.equals(mobilePhoneLayout)) {
                selectMobile();
            } else if (v.equals(extPhoneLayout)) {
                selectExt();
            }
            // Writing the choice back to the contact matters because populateViews picks the
            // checked row from extContact.getSelectedNumber(); without it the redraw would
            // re-check the previous row. For example, tapping the mobile row stores the mobile
            // number, and populateViews then finds it equal to getMobileNumber() and keeps the
            // mobile check visible.
            if (!StringUtils.isEmpty(selectedNumber) && extContact != null) {
                extContact.setSelectedNumber(selectedNumber);
            }
            populateViews();
        }
    };

    /**
     * The factories set fields on a new instance directly; none of them sets selectedNumber, so a
     * contact's default row is chosen later by populateViews.
     */
    public static InCallContactChooserFragment createForMode(ICallRequestMode requestMode) {
        InCallContactChooserFragment fragment = new InCallContactChooserFragment();
        fragment.requestMode = requestMode;
        return fragment;
    }

    /**
     * Contacts that are not ExtendedContact are dropped here, leaving the fragment with no
     * contact, so it shows the empty selection prompt.
     */
    public static InCallContactChooserFragment createForContact(ICallRequestMode requestMode, Contact contact) {
        InCallContactChooserFragment fragment = new InCallContactChooserFragment();
        fragment.requestMode = requestMode;
        if (contact instanceof ExtendedContact) {
            fragment.extContact = (ExtendedContact) contact;
        }
        return fragment;
    }

    public static InCallContactChooserFragment createForXsiContact(ICallRequestMode requestMode, CallLogEntry contact) {
        InCallContactChooserFragment fragment = new InCallContactChooserFragment();
        fragment.requestMode = requestMode;
        fragment.xsiContact = contact;
        return fragment;
    }

    public static InCallContactChooserFragment createForXsiDirectoryContact(ICallRequestMode requestMode, XsiContact contact) {
        InCallContactChooserFragment fragment = new InCallContactChooserFragment();
        fragment.requestMode = requestMode;
        fragment.xsiDirectoryContact = contact;
        return fragment;
    }

    public static InCallContactChooserFragment createForNumber(ICallRequestMode requestMode, String number) {
        InCallContactChooserFragment fragment = new InCallContactChooserFragment();
        fragment.requestMode = requestMode;
        fragment.dialNumber = number;
        return fragment;
    }

    /**
     * Fragments are created through a public no-argument constructor, so the application singleton
     * is fetched here rather than passed in.
     */
    public InCallContactChooserFragment() {
        app = ClientCommonApplication.getInstance();
    }

    /**
     * Resets every source and the selection before rebuilding the buttons, so changing mode also
     * returns the screen to the empty prompt. The view must already be created, as updateActions
     * uses the bound views.
     */
    public final void setRequestMode(ICallRequestMode requestMode) {
        this.requestMode = requestMode;
        resetSelection();
        updateActions();
    }

    /**
     * Uses the contact's primary number as the initial selection; a non-extended contact leaves
     * everything cleared after resetSelection.
     */
    public final void setContact(Contact contact) {
        resetSelection();
        if (contact instanceof ExtendedContact) {
            this.extContact = (ExtendedContact) contact;
            this.selectedNumber = this.extContact.getPrimaryNumber();
        }
        populateViews();
    }

    /**
     * Call-log entries and directory entries take their single number as the selection, and
     * populateViews then shows it in the contact card.
     */
    public final void setContact(CallLogEntry contact) {
        resetSelection();
        this.selectedNumber = contact.getNumber();
        this.xsiContact = contact;
        populateViews();
    }

    public final void setContact(XsiContact contact) {
        resetSelection();
        this.selectedNumber = contact.getNumber();
        this.xsiDirectoryContact = contact;
        populateViews();
    }

    /**
     * Sets both fields, so the typed-number view is shown and the accept buttons are enabled for
     * the same number.
     */
    public final void setNumber(String number) {
        resetSelection();
        this.selectedNumber = number;
        this.dialNumber = number;
        populateViews();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.incall_contact_chooser_fragment, container, false);
    }

    /**
     * Binds every view, hides the parts of the shared contact-card layout that the chooser does
     * not use, wires the rows to phoneLayoutClickListener, then runs updateActions, which needs
     * all of these bindings.
     */
    @Override
    public void onViewCreated(View inflatedView, Bundle savedInstanceState) {
        super.onViewCreated(inflatedView, savedInstanceState);
        this.titleView = (TextView) inflatedView.findViewById(R.id.title_mode);
        this.selectionTextView = (TextView) inflatedView.findViewById(R.id.selection_text);
        this.defaultView = (LinearLayout) inflatedView.findViewById(R.id.default_view);
        this.contactCardView = (ScrollView) inflatedView.findViewById(R.id.contact_card);
        this.dialedNumberView = (TextView) inflatedView.findViewById(R.id.dialed_number);
        this.firstAcceptButton = (TextView) inflatedView.findViewById(R.id.first_accept_button);
        this.secondAcceptButton = (TextView) inflatedView.findViewById(R.id.second_accept_button);
        this.cancelButton = (TextView) inflatedView.findViewById(R.id.cancel_button);
        // Cancel only pops the chooser with onBackPressed; onDestroy then tells the controller the
        // chooser mode ended.
        this.cancelButton.setOnClickListener(this.cancelClickListener);
        this.avatarView = (ImageView) inflatedView.findViewById(R.id.avatar);
        this.nameView = (TextView) inflatedView.findViewById(R.id.name_view);
        this.statusTextView = (TextView) inflatedView.findViewById(com.google.android.gms.R.id.status_text);
        this.locationTextView = (TextView) inflatedView.findViewById(R.id.location_text);
        // The chat-related parts of the reused contact-card layout have no use here.
        inflatedView.findViewById(R.id.buddy_triangle).setVisibility(View.GONE);
        inflatedView.findViewById(R.id.own_message).setVisibility(View.GONE);
        this.confLayout = inflatedView.findViewById(R.id.conf_layout);
        this.confLayout.setVisibility(View.GONE);
        this.workPhoneLayout = inflatedView.findViewById(R.id.work_phone_layout);
        this.workPhoneLayout.setOnClickListener(this.phoneLayoutClickListener);
        this.homePhoneLayout = inflatedView.findViewById(R.id.home_phone_layout);
        this.homePhoneLayout.setOnClickListener(this.phoneLayoutClickListener);
        this.mobilePhoneLayout = inflatedView.findViewById(R.id.mobile_phone_layout);
        this.mobilePhoneLayout.setOnClickListener(this.phoneLayoutClickListener);
        this.extPhoneLayout = inflatedView.findViewById(R.id.ext_phone_layout);
        this.extPhoneLayout.setOnClickListener(this.phoneLayoutClickListener);
        this.phoneLayout = inflatedView.findViewById(R.id.phone_layout);
        // The generic phoneLayout row gets a label but no click listener and no check image, so it
        // only displays a call-log number.
        setPhoneLayoutLabel(this.workPhoneLayout, R.string.work_phone);
        setPhoneLayoutLabel(this.homePhoneLayout, R.string.personal_phone);
        setPhoneLayoutLabel(this.mobilePhoneLayout, R.string.mobile_phone);
        setPhoneLayoutLabel(this.extPhoneLayout, R.string.work_extension);
        setPhoneLayoutLabel(this.phoneLayout, R.string.phone);
        // Each row reuses one item layout, so the check image and number text are found inside
        // each row rather than by unique ids.
        this.workCheckImage = this.workPhoneLayout.findViewById(R.id.check_image_view);
        this.homeCheckImage = this.homePhoneLayout.findViewById(R.id.check_image_view);
        this.mobileCheckImage = this.mobilePhoneLayout.findViewById(R.id.check_image_view);
        this.extCheckImage = this.extPhoneLayout.findViewById(R.id.check_image_view);
        this.workNumberText = (TextView) this.workPhoneLayout.findViewById(R.id.phone_number_text);
        this.homeNumberText = (TextView) this.homePhoneLayout.findViewById(R.id.phone_number_text);
        this.mobileNumberText = (TextView) this.mobilePhoneLayout.findViewById(R.id.phone_number_text);
        this.extNumberText = (TextView) this.extPhoneLayout.findViewById(R.id.phone_number_text);
        this.phoneLayoutNumberText = (TextView) this.phoneLayout.findViewById(R.id.phone_number_text);
        // Registered here and removed in onDestroy, so contact updates are received for the whole
        // time the view exists.
        this.app.getXmppContactManager().addXmppContactListener(this);
        updateActions();
        // The drawer is disabled while the chooser is visible and re-enabled in onHiddenChanged
        // when it is hidden, or in onDestroy when it goes.
        if (getActivity() instanceof MainActivity) {
            ((MainActivity) getActivity()).disableDrawerMode();
        }
    }

    /**
     * Shows the row's buttons area but hides its voice and video call buttons inside it, so a row
     * is picked with its check mark rather than used to dial directly.
     */
    private static void setPhoneLayoutLabel(View phoneLayoutParam, int textId) {
        ((TextView) phoneLayoutParam.findViewById(R.id.phone_number_label)).setText(textId);
        phoneLayoutParam.findViewById(R.id.buttons_layout).setVisibility(View.VISIBLE);
        phoneLayoutParam.findViewById(R.id.voice_call_button).setVisibility(View.GONE);
        phoneLayoutParam.findViewById(R.id.video_call_button).setVisibility(View.GONE);
    }

    /**
     * Called before any select method so the check marks never show two rows at once.
     */
    private void clearCheckImages() {
        this.workCheckImage.setVisibility(View.GONE);
        this.homeCheckImage.setVisibility(View.GONE);
        this.mobileCheckImage.setVisibility(View.GONE);
        this.extCheckImage.setVisibility(View.GONE);
    }

    /**
     * One number is chosen at once, several open a selection dialog, and none shows the no-number
     * message. getAllNumbers() must not return null.
     */
    public static void startForContact(Activity activity, Contact contact) {
        // Stays null for an ExtendedContact whose number list is empty, which leads to the
        // no-number message below.
        String number = null;
        String name;
        if (contact instanceof ExtendedContact) {
            ExtendedContact extContact = (ExtendedContact) contact;
            ArrayList<ContactNumber> numbersList = extContact.getAllNumbers();
            name = ContactUtils.getDisplayName(extContact);
            // For one number there is nothing to pick, so it goes straight to chooseNumber after
            // the size checks.
            if (numbersList.size() == 1) {
                number = numbersList.get(0).getNumber();
            } else if (numbersList.size() > 1) {
                ArrayList<PhoneNumberItem> numbers = new ArrayList<>();
                for (ContactNumber xmppContactListNumber : numbersList) {
                    numbers.add(new PhoneNumberItem(xmppContactListNumber.getNumber()));
                }
                PhoneNumberAdapter numbersAdapter = new PhoneNumberAdapter(activity, numbers);
                ListView listView = new ListView(activity);
                // A thin divider in the separator colour, with the cache colour hint set to the
                // content background to match the dialog behind the list.
                listView.setDivider(ContextCompat.getDrawable(activity, R.color.Separators));
                listView.setDividerHeight(1);
                listView.setCacheColorHint(ContextCompat.getColor(activity, R.color.ContentBackground));
                listView.setAdapter(numbersAdapter);
                AppDialog.Builder contactDialogBuilder = new AppDialog.Builder(activity);
                contactDialogBuilder.setTitle(name).setView(listView).setCancelable(true).hideButtons();
                // An earlier list dialog is closed before the new one is stored, so the static
                // field never loses track of a dialog that is still open.
                dismissChooser();
                chooserDialog = contactDialogBuilder.create();
                listView.setOnItemClickListener(new OnItemClickListener() {
                    @Override
                    public final void onItemClick(AdapterView<?> parent, View itemView, int position, long id) {
                        PhoneNumberItem numberAndLabel = numbersAdapter.getItem(position);
                        // A null item is reported as a phone number error and the dialog stays
                        // open for another choice.
                        if (numberAndLabel == null) {
                            MessageUtils.showMessage(activity, activity.getString(R.string.error_phonenumber));
                        } else {
                            dismissChooser();
                            // The dialog is dismissed before chooseNumber so its onBackPressed
                            // acts on the activity rather than on an open dialog.
                            InCallContactChooserFragment.chooseNumber(numberAndLabel.getNumber(), activity, name);
                        }
                    }
                });
                chooserDialog.show();
                // Returns here because the choice now happens in the dialog's click handler.
                return;
            }
        } else {
            // Plain contacts offer only their single number and their own display name.
            number = contact.getNumber();
            name = contact.getDisplayName();
        }
        // Covers a null or empty number from either branch.
        if (TextUtils.isEmpty(number)) {
            MessageUtils.showMessage(activity, activity.getString(R.string.nophonenumber));
        } else {
            chooseNumber(number, activity, name);
        }
    }

    /**
     * Same flow as startForContactInfo but for a call-log entry; both use the call-log no-number
     * message.
     */
    public static void startForCallLog(Activity activity, CallLogEntry callLogInfo) {
        String phoneNumber = callLogInfo.getNumber();
        if (TextUtils.isEmpty(phoneNumber)) {
            MessageUtils.showMessage(activity, activity.getString(R.string.call_log_has_no_number));
        } else {
            chooseNumber(phoneNumber, activity, ContactUtils.getDisplayName(callLogInfo));
        }
    }

    public static void startForContactInfo(Activity activity, XsiContact xsiContact) {
        String phoneNumber = xsiContact.getNumber();
        if (TextUtils.isEmpty(phoneNumber)) {
            MessageUtils.showMessage(activity, activity.getString(R.string.call_log_has_no_number));
        } else {
            chooseNumber(phoneNumber, activity, ContactUtils.getDisplayName(xsiContact));
        }
    }

    /**
     * The typed number doubles as the display name passed to the controller, since there is no
     * contact to name it.
     */
    public static void startForNumber(Activity activity, String number) {
        if (TextUtils.isEmpty(number)) {
            MessageUtils.showMessage(activity, activity.getString(R.string.numberremind));
        } else {
            chooseNumber(number, activity, number);
        }
    }

    /**
     * Safe to call when no dialog is open; it does nothing then.
     */
    public static void dismissChooser() {
        if (chooserDialog != null) {
            chooserDialog.dismiss();
            chooserDialog = null;
        }
    }

    /**
     * Pops the current screen first and then passes the number and display name to the call
     * controller's generic number-chosen handler.
     */
    static void chooseNumber(String phoneNumber, Activity activity, String name) {
        activity.onBackPressed();
        ClientCommonApplication.getInstance().getCallController().onNumberChosen(activity, phoneNumber, name);
    }

    @Override
    public void onDestroy() {
        // Undoes the listener registration made in onViewCreated.
        this.app.getXmppContactManager().removeXmppContactListener(this);
        // Lets the controller leave the chooser mode it was in, whether the chooser was closed by
        // an accept button, by cancel or by the system.
        this.app.getCallController().cancelChooserMode(this.requestMode);
        // A chooser that goes gives the drawer back, as one that is hidden does.
        if (isRemoving() && getActivity() instanceof MainActivity) {
            ((MainActivity) getActivity()).enableDrawerMode();
            // Runs only when the fragment is being removed, after the drawer is re-enabled, and
            // invalidates the options menu so it matches the screen now shown.
            refreshData();
        }
        super.onDestroy();
    }

    /**
     * Picks the title and accept buttons for the request mode when logged in; otherwise it hides
     * the whole chooser. Views must be bound first.
     */
    private void updateActions() {
        int titleRes = -1;
        // The logged-in path ends in populateViews and returns; the lines after the if block run
        // only when logged out.
        if (ClientCommonApplication.getInstance().isLoggedIn()) {
            switch (this.requestMode.getRequestType()) {
                case ICallRequestMode.REQUEST_NEW_CALL:
                    titleRes = R.string.new_call;
                    this.firstAcceptButton.setText(R.string.contextmenu_voicecall);
                    this.firstAcceptButton.setOnClickListener(this.newVoiceCallClickListener);
                    // With video available the second button becomes a video call; without it only
                    // the voice call button is left.
                    if (ClientCommonApplication.getInstance().getCallController().isVideoEnabled()) {
                        this.secondAcceptButton.setText(R.string.contextmenu_videocall);
                        this.secondAcceptButton.setVisibility(View.VISIBLE);
                        this.secondAcceptButton.setOnClickListener(this.newVideoCallClickListener);
                        break;
                    }
                    this.secondAcceptButton.setVisibility(View.GONE);
                    break;
                case ICallRequestMode.REQUEST_TRANSFER:
                    titleRes = R.string.transfer_mode;
                    // Background calls are counted for the kind of call the mode describes: SIP
                    // calls, XSI calls, or none for any other call type.
                    boolean hasBackgroundCalls;
                    if (this.requestMode.getCallType() == ICallRequestMode.CALL_TYPE_SIP) {
                        hasBackgroundCalls = this.app.getCallController().hasBackgroundCalls();
                    } else if (this.requestMode.getCallType() == ICallRequestMode.CALL_TYPE_XSI) {
                        hasBackgroundCalls = this.app.getCallController().hasBackgroundXsiCalls();
                    } else {
                        hasBackgroundCalls = false;
                    }
                    // Worked cases: direct and talk-first both allowed with no background calls
                    // gives two buttons, Transfer and talk-first; the same settings with a
                    // background call gives Transfer only; talk-first alone with no background
                    // call gives the talk-first button only.
                    AppSettings settings = this.app.getSettings();
                    boolean allowTransferTalkFirst = settings.isTransferTalkFirstEnabled();
                    boolean allowTransferDirect = settings.isTransferDirectEnabled();
                    // Offer direct transfer, talk-first transfer or both, depending on settings and background calls
                    if ((hasBackgroundCalls && allowTransferDirect) || (allowTransferDirect && !allowTransferTalkFirst)) {
                        this.firstAcceptButton.setText(R.string.transfer);
                        this.firstAcceptButton.setOnClickListener(this.transferDirectClickListener);
                        this.secondAcceptButton.setVisibility(View.GONE);
                        break;
                    } else if (allowTransferDirect || !allowTransferTalkFirst) {
                        this.firstAcceptButton.setText(R.string.transfer);
                        this.firstAcceptButton.setOnClickListener(this.transferDirectClickListener);
                        this.secondAcceptButton.setVisibility(View.VISIBLE);
                        this.secondAcceptButton.setText(R.string.transfer_call_first);
                        this.secondAcceptButton.setOnClickListener(this.transferCallFirstClickListener);
                        break;
                    } else if (!hasBackgroundCalls) {
                        this.firstAcceptButton.setText(R.string.transfer_call_first);
                        this.firstAcceptButton.setOnClickListener(this.transferCallFirstClickListener);
                        this.secondAcceptButton.setVisibility(View.GONE);
                        break;
                    } else {
                        break;
                    }
                case ICallRequestMode.REQUEST_CONFERENCE:
                    titleRes = R.string.conference_mode;
                    this.firstAcceptButton.setText(R.string.btn_call_add_to_conference);
                    this.firstAcceptButton.setOnClickListener(this.conferenceClickListener);
                    this.secondAcceptButton.setVisibility(View.GONE);
                    break;
            }
            // Runs populateViews so the body and the enabled state of the buttons match the new
            // actions.
            this.titleView.setText(titleRes);
            populateViews();
            return;
        }
        // Logged out, the chooser draws nothing: the background becomes transparent and every part
        // is hidden.
        getView().setBackgroundColor(ContextCompat.getColor(getActivity(), android.R.color.transparent));
        this.titleView.setVisibility(View.GONE);
        this.selectionTextView.setVisibility(View.GONE);
        this.defaultView.setVisibility(View.GONE);
        this.dialedNumberView.setVisibility(View.GONE);
        this.contactCardView.setVisibility(View.GONE);
        this.firstAcceptButton.setVisibility(View.GONE);
        this.secondAcceptButton.setVisibility(View.GONE);
        this.cancelButton.setVisibility(View.GONE);
    }

    /**
     * Shows one of three bodies and then enables or disables the accept buttons. For a contact
     * card every row is hidden first and only the rows with numbers are shown again, so rows from
     * an earlier contact never remain.
     */
    private void populateViews() {
        // A typed number takes precedence over any contact, because this branch is tested first.
        if (!TextUtils.isEmpty(this.dialNumber)) {
            this.selectionTextView.setText(R.string.dial_number);
            this.dialedNumberView.setVisibility(View.VISIBLE);
            this.dialedNumberView.setText(this.dialNumber);
            this.contactCardView.setVisibility(View.GONE);
            this.defaultView.setVisibility(View.GONE);
        } else if (this.extContact == null && this.xsiDirectoryContact == null && this.xsiContact == null) {
            this.selectionTextView.setText(R.string.selection_text);
            this.dialedNumberView.setVisibility(View.GONE);
            this.contactCardView.setVisibility(View.GONE);
            this.defaultView.setVisibility(View.VISIBLE);
        } else {
            this.selectionTextView.setText(R.string.selection_number);
            this.contactCardView.setVisibility(View.VISIBLE);
            this.dialedNumberView.setVisibility(View.GONE);
            this.defaultView.setVisibility(View.GONE);
            this.statusTextView.setVisibility(View.GONE);
            this.locationTextView.setVisibility(View.GONE);
            this.mobilePhoneLayout.setVisibility(View.GONE);
            this.homePhoneLayout.setVisibility(View.GONE);
            this.phoneLayout.setVisibility(View.GONE);
            this.workPhoneLayout.setVisibility(View.GONE);
            this.extPhoneLayout.setVisibility(View.GONE);
            this.confLayout.setVisibility(View.GONE);
            // Extended contacts get presence, location, avatar and up to four selectable numbers;
            // the other two kinds show fewer details.
            if (this.extContact != null) {
                this.contactModel = new ContactDetails(this.extContact);
                if (this.extContact != null) {
                    XmppContact friendContact = null;
                    ExtendedContact contact = this.extContact;
                    // Presence comes from the XMPP contact for the first JID, falling back to one
                    // built from the extended contact; a contact with no JIDs has no presence and
                    // its status stays hidden.
                    if (!contact.getJids().isEmpty()) {
                        friendContact = ClientCommonApplication.getInstance().getXmppContactManager().getContact(contact.getJids().get(0));
                        if (friendContact == null) {
                            friendContact = XmppContactManager.fromExtendedContact(contact);
                        }
                    }
                    if (friendContact != null && (friendContact.isOnline() || friendContact.isAway())) {
                        this.statusTextView.setVisibility(View.VISIBLE);
                    }
                    // Conference contacts show no number rows, so nothing can be ticked among the
                    // four rows for them.
                    boolean isConfContact = "conference".equals(contact.getContactType());
                    if (!isConfContact && !this.contactModel.getWorkNumber().isEmpty()) {
                        this.workPhoneLayout.setVisibility(View.VISIBLE);
                    }
                    if (!isConfContact && !this.contactModel.getExtension().isEmpty()) {
                        this.extPhoneLayout.setVisibility(View.VISIBLE);
                    }
                    if (!isConfContact && !this.contactModel.getMobileNumber().isEmpty()) {
                        this.mobilePhoneLayout.setVisibility(View.VISIBLE);
                    }
                    if (!isConfContact && !this.contactModel.getHomeNumber().isEmpty()) {
                        this.homePhoneLayout.setVisibility(View.VISIBLE);
                    }
                } else {
                    this.statusTextView.setVisibility(View.VISIBLE);
                }
                this.nameView.setText(ContactUtils.getDisplayName(this.contactModel));
                // The location row is only changed while the fragment is attached to an activity.
                if (!(getActivity() == null || isDetached())) {
                    if (StringUtils.isEmpty(this.contactModel.getLocation())) {
                        this.locationTextView.setCompoundDrawables(null, null, null, null);
                        this.locationTextView.setText("");
                        this.locationTextView.setVisibility(View.GONE);
                    } else {
                        this.locationTextView.setCompoundDrawablesWithIntrinsicBounds(ViewUtils.getTintedDrawable(R.drawable.profile_location, R.color.SecondaryText), null, null, null);
                        this.locationTextView.setText(this.contactModel.getLocation());
                        this.locationTextView.setVisibility(View.VISIBLE);
                    }
                }
                // The tag is cleared for a placeholder and set to the avatar id otherwise, so the
                // view records which image it is meant to show.
                if (this.contactModel.isPlaceholder() || this.contactModel.getAvatarId() == null) {
                    this.avatarView.setTag(null);
                    AvatarUtils.setPlaceholder(this.avatarView, ContactUtils.getShortName(this.contactModel));
                } else {
                    this.avatarView.setTag(this.contactModel.getAvatarId());
                    ClientCommonApplication.getInstance().getDirectoryImageLoader().loadImage(this.contactModel.getAvatarId(), this.avatarView, ContactUtils.getShortName(this.contactModel));
                }
                ViewUtils.showStatus(this.contactModel.getPresence(), this.statusTextView, 2, true);
                this.workNumberText.setText(this.contactModel.getWorkNumber());
                this.homeNumberText.setText(this.contactModel.getHomeNumber());
                this.extNumberText.setText(this.contactModel.getExtension());
                this.mobileNumberText.setText(this.contactModel.getMobileNumber());
                // The row to check follows the contact's stored selection, tried against home,
                // extension and mobile in that order; an empty or unmatched selection falls back
                // to the work row. For example, a stored number equal to the home number checks
                // the home row and sets selectedNumber to it.
                clearCheckImages();
                String phoneNumber = this.extContact.getSelectedNumber();
                if (StringUtils.isEmpty(phoneNumber)) {
                    selectWork();
                } else if (phoneNumber.equals(this.contactModel.getHomeNumber())) {
                    selectHome();
                } else if (phoneNumber.equals(this.contactModel.getExtension())) {
                    selectExt();
                } else if (phoneNumber.equals(this.contactModel.getMobileNumber())) {
                    selectMobile();
                } else {
                    selectWork();
                }
            } else if (this.xsiDirectoryContact != null) {
                this.contactModel = new ContactDetails(this.xsiDirectoryContact);
                // The work row is always shown for a directory entry, and the extension row only
                // when it has one; no check mark or selection is set here.
                this.workPhoneLayout.setVisibility(View.VISIBLE);
                if (!StringUtils.isEmpty(this.xsiDirectoryContact.getExtension())) {
                    this.extPhoneLayout.setVisibility(View.VISIBLE);
                }
                this.nameView.setText(ContactUtils.getDisplayName(this.contactModel));
                AvatarUtils.setDirectoryPlaceholder(this.avatarView, ContactUtils.getShortName(this.contactModel));
                this.workNumberText.setText(this.contactModel.getWorkNumber());
                this.extNumberText.setText(this.contactModel.getExtension());
            } else if (this.xsiContact != null) {
                this.contactModel = new ContactDetails(this.xsiContact);
                // Call-log entries use the generic phone row, filled with the model's work number,
                // and no location.
                this.phoneLayout.setVisibility(View.VISIBLE);
                this.nameView.setText(ContactUtils.getDisplayName(this.contactModel));
                CallHistoryManager.populateAvatar((CallLogEntry) this.contactModel.getContact(), this.avatarView);
                this.phoneLayoutNumberText.setText(this.contactModel.getWorkNumber());
                this.locationTextView.setCompoundDrawables(null, null, null, null);
                this.locationTextView.setText("");
                this.locationTextView.setVisibility(View.GONE);
            }
        }
        // Only the selection decides whether the buttons work; a shown contact or typed number
        // does not enable them on its own.
        if (TextUtils.isEmpty(this.selectedNumber)) {
            this.firstAcceptButton.setEnabled(false);
            this.firstAcceptButton.setAlpha(0.5f);
            this.secondAcceptButton.setEnabled(false);
            this.secondAcceptButton.setAlpha(0.5f);
            return;
        }
        this.firstAcceptButton.setEnabled(true);
        this.firstAcceptButton.setAlpha(1.0f);
        this.secondAcceptButton.setEnabled(true);
        this.secondAcceptButton.setAlpha(1.0f);
    }

    private void selectMobile() {
        this.mobileCheckImage.setVisibility(View.VISIBLE);
        this.selectedNumber = this.contactModel.getMobileNumber();
    }

    private void selectExt() {
        this.extCheckImage.setVisibility(View.VISIBLE);
        this.selectedNumber = this.contactModel.getExtension();
    }

    private void selectHome() {
        this.homeCheckImage.setVisibility(View.VISIBLE);
        this.selectedNumber = this.contactModel.getHomeNumber();
    }

    /**
     * Each select method shows one check mark and copies that row's number from contactModel; the
     * caller clears the other marks first.
     */
    private void selectWork() {
        this.workCheckImage.setVisibility(View.VISIBLE);
        this.selectedNumber = this.contactModel.getWorkNumber();
    }

    /**
     * Uses empty strings, not null, for the two numbers; populateViews tests both with isEmpty,
     * which treats the two the same.
     */
    private void resetSelection() {
        this.selectedNumber = "";
        this.dialNumber = "";
        this.extContact = null;
        this.xsiDirectoryContact = null;
        this.xsiContact = null;
    }

    /**
     * No view in the chooser asks for initial focus.
     */
    @Override
    protected final View getFocusView() {
        return null;
    }

    /**
     * Only refreshes the options menu, and only while attached to an activity.
     */
    @Override
    public final void refreshData() {
        if (getActivity() != null) {
            getActivity().supportInvalidateOptionsMenu();
        }
    }

    /**
     * Keeps the drawer disabled whenever the chooser is shown and enabled when it is hidden,
     * matching what onViewCreated and onDestroy do.
     */
    @Override
    public void onHiddenChanged(boolean hidden) {
        super.onHiddenChanged(hidden);
        Activity activity = getActivity();
        if (activity != null && (activity instanceof MainActivity)) {
            if (hidden) {
                ((MainActivity) activity).enableDrawerMode();
            } else {
                ((MainActivity) activity).disableDrawerMode();
            }
        }
    }

    @Override
    public final void onXmppContactChanged(XmppContact contact) {
        // Matches the changed XMPP contact by the first JID of the shown contact only; any other
        // change is ignored.
        if (this.extContact != null && !this.extContact.getJids().isEmpty() && this.extContact.getJids().get(0).equals(contact.getJid())) {
            // Reloads the contact from the address book by id so the card uses current data, not
            // the instance the fragment was given.
            this.extContact = this.app.getXmppContactManager().getAddressBook().findById(this.extContact.getId());
            // The listener may be called off the UI thread, and populateViews touches views, so
            // the redraw is posted to the UI thread.
            runOnUiThread(new Runnable() {
                @Override
                public final void run() {
                    InCallContactChooserFragment.this.populateViews();
                }
            });
        }
    }

    @Override
    public final void onExtendedContactChanged(ExtendedContact contact) {
        // Matches by equals and then keeps the passed instance, so the card is redrawn from the
        // updated object.
        if (this.extContact != null && this.extContact.equals(contact)) {
            this.extContact = contact;
            runOnUiThread(new Runnable() {
                @Override
                public final void run() {
                    InCallContactChooserFragment.this.populateViews();
                }
            });
        }
    }
}
