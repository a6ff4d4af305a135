/*
 * Shows one contact on a scrollable card and turns taps on it into calls, chats, SMS, e-mail, room
 * calls and address-book changes. The shown item sits in a ContactDetails wrapper that may hold an
 * address-book ExtendedContact, an XmppContact, a directory XsiContact or a CallLogEntry, and most
 * methods branch on which of these it holds. A static factory or one of the set...Info methods
 * installs the wrapper. onCreateView binds every view and then calls initContactData, which runs
 * initViews for the call controls and type-specific sections and populateContactDetails for the
 * field rows. Contact-manager callbacks lead to syncContactInfo, which swaps in the newest record
 * and redraws through the handler. Background threads and AsyncTasks create placeholders, validate
 * against the directory, look up bridges and remove contacts, and they hand view updates back to
 * the UI thread.
 */
package com.belrito.android.common.fragments;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.FragmentActivity;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.Toolbar;
import android.telephony.PhoneNumberUtils;
import android.text.TextUtils;
import android.text.format.DateUtils;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewStub;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import com.belrito.android.common.activity.ContactAddActivity;
import com.belrito.android.common.activity.AppDialog;
import com.belrito.android.common.activity.ExpandedIMStatusActivity;
import com.belrito.android.common.activity.ProgressActivity;
import com.belrito.android.common.adapters.EmailAdapter;
import com.belrito.android.common.calls.CallHelper;
import com.belrito.android.common.calls.history.CallHistoryManager;
import com.belrito.android.common.chat.ChatBean;
import com.belrito.android.common.chat.ChatManager;
import com.belrito.android.common.display.PhoneLabels;
import com.belrito.android.common.images.avatars.AvatarLoader;
import com.belrito.android.common.images.avatars.AvatarUtils;
import com.belrito.android.common.display.images.DirectoryImageLoader;
import com.belrito.android.common.features.FeatureManager;
import com.belrito.android.common.listeners.AddressBookListener;
import com.belrito.android.common.listeners.CallLogChangedListener;
import com.belrito.android.common.listeners.ChatActionListener;
import com.belrito.android.common.listeners.ContactAddListener;
import com.belrito.android.common.listeners.UserDirectoryListener;
import com.belrito.android.common.listeners.XmppContactListener;
import com.belrito.android.common.session.LoginManager;
import com.belrito.android.common.tasks.AddContactTask;
import com.belrito.android.common.view.UserDirectoryInfo;
import com.belrito.android.common.listeners.ContactActionListener;
import com.belrito.android.common.view.callbacks.EmailClickListener;
import com.belrito.android.groupchat.XmppContact;
import com.belrito.android.contacts.XmppContactManager;
import com.belrito.android.util.ToolbarUtil;
import com.belrito.android.util.Logger;
import com.belrito.android.utils.MessageUtils;
import com.belrito.android.utils.AddressUtils;
import com.belrito.android.text.StringUtils;
import com.belrito.android.xsilibrary.XsiClient;
import com.belrito.android.xsilibrary.calls.CallInfo;
import com.belrito.android.xsilibrary.core.CallLogEntry;
import com.belrito.android.xsilibrary.core.EmailAddress;
import com.belrito.android.xsilibrary.directory.NumberInfo;
import com.belrito.android.xsilibrary.directory.XsiContact;
import com.belrito.android.xsilibrary.exception.XsiException;
import com.belrito.ucone.androidtablet.R;
import com.belrito.xmpp.android.extended.AddressBook;
import com.belrito.xmpp.android.extended.ContactNumber;
import com.belrito.xmpp.android.extended.ExtendedContact;
import com.belrito.xmpp.android.extended.FavoritesGroup;
import com.belrito.xmpp.android.model.contact.Contact;
import com.welmelin.android.common.utils.ContactUtils;
import com.welmelin.android.common.utils.CopyTextLongClickListener;
import com.welmelin.android.common.utils.LocalContactsHelper;
import com.welmelin.android.common.utils.SmsHelper;
import com.welmelin.android.common.utils.ViewUtils;

import java.text.DateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.belrito.common.application.ClientCommonApplication;

/**
 * Fragment that displays all of the data associated with a given contact.
 *
 */
public class ContactCardFragment extends BaseContactFragment 
		implements View.OnClickListener, ContactAddListener, AddressBookListener, XmppContactListener,
		UserDirectoryListener, EmailClickListener {

	/** Tag for logging */
    private static final String TAG = Logger.getTag(ContactCardFragment.class);

    // XMPP Contact info views
    private TextView nameView;
    private TextView huntGroupView;
    private TextView personalMessageView;
    private TextView locationView;
    private View buddyTriangle;
    private ImageView chatButton;
    private ImageView smsButton;
    private ImageView addToContactsButton;
    private ImageView addToImButton;
    private ImageView favoriteButton;
    private TextView workNumberView;
    private TextView chatNumberView;
    private TextView homeNumberView;
    private TextView mobileNumberView;
    private TextView extensionNumberView;
    private TextView confNumberView;
    private TextView confPin1View;
    private TextView confPin2View;
    private TextView myRoomNumberText;
    private TextView webUrlNumberView;
    private TextView workPhoneLabel;
    private TextView extensionLabel;
    private TextView myRoomLabel;
    private TextView mobileLabel;
    private TextView homeLabel;
    private TextView confLabel;
    private TextView confPin1Label;
    private TextView confPin2Label;
    private TextView chatPhoneLabel;
    private TextView addToImBuddiesLabel;
    private TextView addToContactsLabel;
    private TextView sendSmsLabel;
    private TextView webUrlLabel;
    private TextView favoriteLabel;
    /**
     * Returned by getFocusView as the view that the base class uses for focus handling.
     */
    private LinearLayout focusPoolLayout;
    private View workVoiceButton;
    private View workVideoButton;
    private View mobileVoiceButton;
    private View mobileVideoButton;
    private View homeVoiceButton;
    private View homeVideoButton;
    private View confVoiceButton;
    private View confVideoButton;
    private View extensionVoiceButton;
    private View extensionVideoButton;
    private View myRoomCallButton;

    // XSI Contact Info views
    private ImageView avatarView;
    private TextView statusTextView;
    /**
     * Compound view that receives the whole ContactDetails in populateContactDetails and reports
     * back through the UserDirectoryListener methods of this fragment, since it is given this
     * fragment as its listener in onCreateView.
     */
    private UserDirectoryInfo userDirectoryInfo;
    private TextView chatActionLabel;
    private TextView callLabel;
    private TextView roomLabel;
    private ListView emailListView;

    // XSI Call Log info views
    private View callLogLayout;
    private TextView callLogLabel;
    private TextView callLogTimeView;
    private TextView callLogHuntGroupView;

    // Shared views
    private Toolbar toolbar;
    private View actionsView;

    // Shared modules
    private DirectoryImageLoader imageLoader;
    private AvatarLoader avatarLoader;
    /**
     * Created with the fragment object, so syncContactInfo posts its redraw to the looper of the
     * thread that constructed the fragment. Contact-manager callbacks use it to get back onto that
     * thread before rebuilding views.
     */
    private Handler handler = new Handler();

    private ScrollView contactScrollView;

    private LinearLayout addToImBuddiesLayout;
    private LinearLayout addToContactsLayout;
    private View confLayout;
    private View homeLayout;
    private View workLayout;
    private View mobileLayout;
    private View extensionLayout;
    private View myRoomLayout;
    private View webUrlLayout;
    private View chatLayout;
    private View favoriteLayout;
    private LinearLayout myRoomButtonsLayout;
    private View smsLayout;
    /**
     * Number that BridgeIdLookupTask resolved for the shown directory contact's bridge. It holds a
     * work number or extension from the lookup result, the bridge id itself when the result has
     * neither, or an empty string when the lookup failed. A room-call click dials it when it
     * differs from the bridge id, and setXsiContactInfo clears it whenever a different contact is
     * installed.
     */
    private String lastDisplayedUri;
    /**
     * Wrapper for whatever is on the card. It is null until a factory or set...Info method assigns
     * it, and every reader fetches the current item through getContact() after a null check. The
     * placeholder thread in initContactData and syncContactInfo can replace the wrapped item with
     * setContact, so methods read it into a local before branching on its type.
     */
    private ContactDetails contactDetails;

    /**
     * Told when the user removes a call log entry from the menu. createForCallLog sets it and each
     * setCallLogInfo call replaces it; it may be null, and onOptionsItemSelected checks for that.
     */
    private CallLogChangedListener callLogListener;

    /**
     * Shown by RemoveContactTask.onPreExecute and dismissed through dismissProgressDialog, either
     * when removal finishes or in onDestroy.
     */
    private ProgressDialog progressDialog;
    /**
     * Holds the last add-to-IM task started from onClick; onDestroy calls cancelTask on it if one
     * was started.
     */
    AddContactTask contactAddTask;
    /**
     * Application context taken in onCreate and used for colors, toasts, the e-mail adapter and
     * the edit intent.
     */
    private Context appContext;
    
    /**
     * A single instance handles long clicks on every text row bound in onCreateView.
     */
    private final CopyTextLongClickListener longClickListener = new CopyTextLongClickListener();

	/**
	 * Method to check if this fragment is displaying the same contact
	 * 
	 * @param originalContact
	 * 
	 * @return boolean indicating whether this fragment is displaying the same 
	 * contact as originalContact
	 */
    public boolean isSameContact(Object originalContact) {
		// Reads the wrapped item; with no wrapper yet, the result is false.
		Object contact = contactDetails!=null?contactDetails.getContact():null;
	    
	    boolean result = false;
	    
	    // Both objects must be non-null and of the same one of the four kinds before equals is
	    // consulted. For example, an XsiContact compared with a CallLogEntry gives false without
	    // calling equals.
	    if (contact != null && originalContact != null && 
	    		((contact instanceof ExtendedContact &&
	    				originalContact instanceof ExtendedContact) || 
	    		(contact instanceof XmppContact && 
	    				originalContact instanceof XmppContact) ||
	    		(contact instanceof XsiContact &&
	    				originalContact instanceof XsiContact) ||
	    		(contact instanceof CallLogEntry && 
	    				originalContact instanceof CallLogEntry))) {
	    	result = contact.equals(originalContact);
	    }
	    
	    return result;
	}
	
	/** OnClick listener for call buttons */
    private View.OnClickListener callClickListener = new View.OnClickListener() {
      @Override
      public void onClick(View view) {
        CallHelper helper = new CallHelper(getActivity());

        boolean isVideoCall = false;

        /** Determine if the clicked view was a video button or a voice button */
        if (view == confVideoButton || view == extensionVideoButton || view == homeVideoButton
                || view == mobileVideoButton || view == workVideoButton) {
        	isVideoCall = true;
        }
        
        Object contact = contactDetails!=null?contactDetails.getContact():null;
        String callNumber = "";
        // For an address-book contact each button maps to its own number list, and the first entry
        // of that list is dialed. Example: the mobile video button with mobile numbers [A, B]
        // dials A as video. When the list is empty, or when the call label was clicked and the
        // primary number is empty, the code falls back to getNumber().
        if (contact instanceof ExtendedContact) {
            ExtendedContact contactInfo = (ExtendedContact) contact;
            ArrayList<ContactNumber> numbers = null;
            if (view == confVoiceButton || view == confVideoButton) {
                numbers = contactInfo.getConferenceNumbers();
            } else if (view == extensionVoiceButton || view == extensionVideoButton) {
                numbers = contactInfo.getExtensionNumbers();
            } else if (view == homeVoiceButton || view == homeVideoButton) {
                numbers = contactInfo.getHomeNumbers();
            } else if (view == mobileVoiceButton || view == mobileVideoButton) {
                numbers = contactInfo.getMobileNumbers();
            } else if (view == workVoiceButton || view == workVideoButton) {
                numbers = contactInfo.getWorkNumbers();
            } else if (view == callLabel) {
                callNumber = contactInfo.getPrimaryNumber();
            }
            if (numbers != null && !numbers.isEmpty()) {
                callNumber = numbers.get(0).getNumber();
            } else if (TextUtils.isEmpty(callNumber)) {
                callNumber = contactInfo.getNumber();
            }
        } else if (contact instanceof XmppContact) {
            callNumber = ((XmppContact)contact).getNumber();
		} else if (contact instanceof XsiContact) {
            XsiContact contactInfo = (XsiContact) contact;
            if (view == mobileVoiceButton || view == mobileVideoButton) {
                callNumber = contactInfo.getMobileNumber();
            } else if (view == extensionVoiceButton || view == extensionVideoButton) {
                callNumber = contactInfo.getExtension();
            } else if (view == workVoiceButton || view == workVideoButton) {
                callNumber = getPreferredNumber(contactInfo);
            } else if (view == callLabel) {
                callNumber = contactInfo.getNumber();
            }
        } else if (contact instanceof CallLogEntry) {
            CallLogEntry callLog = (CallLogEntry) contact;
            callNumber = callLog.getNumber();
        }
        // An empty number means nothing is dialed and the user gets no message.
        if (!TextUtils.isEmpty(callNumber)) {
        	if (isVideoCall) {
                helper.makeVideoCall(callNumber);        		
        	} else {
                helper.makeVoiceCall(callNumber);        		
        	}
        }
      }
    };

    /**
	 * Static factory for constructing ContactCardFragment for a local 
	 * contact
	 * 
	 * @param contact
	 * @param menuListener
	 * 
	 * @return instance of ContactCardFragment
	 */
	public static ContactCardFragment createForContactInfo(
			Contact contact, 
			ContactActionListener menuListener) {
		
		// Each factory wraps the item in a fresh ContactDetails and defers to createWithDetails;
		// only the call log factory supplies a removal listener.
		return createWithDetails(new ContactDetails(contact), menuListener, null);
	}

	/**
	 * Static factory for constructing ContactCardFragment for a remote 
	 * contact
	 * 
	 * @param contactInfo
	 * @param menuListener
	 * 
	 * @return instance of ContactCardFragment
	 */
	public static ContactCardFragment createForXsiContact(XsiContact contactInfo,
			ContactActionListener menuListener) {

		return createWithDetails(
				new ContactDetails(contactInfo), menuListener, null);
	}
	
	/**
	 * Static factory for constructing ContactCardFragment for a call log
	 * 
	 * @param callLogInfo
	 * @param callLogListener
	 * @param menuListener
	 * 
	 * @return instance of ContactCardFragment
	 */
	public static ContactCardFragment createForCallLog(CallLogEntry callLogInfo, 
			CallLogChangedListener callLogListener, 
			ContactActionListener menuListener) {
		
		return createWithDetails(new ContactDetails(callLogInfo), 
				menuListener, callLogListener);
	}
	
	/**
	 * Fields are set directly on the new instance before it is attached, and onCreateView later
	 * reads contactDetails to fill the views. A null menu listener leaves whatever the base class
	 * holds untouched, while the call log listener is assigned even when null.
	 */
	private static ContactCardFragment createWithDetails(ContactDetails contactDetails, 
			ContactActionListener menuListener, CallLogChangedListener callLogListener) {
		ContactCardFragment result = new ContactCardFragment();
		result.contactDetails = contactDetails;
		
		if (menuListener != null) {
			result.setMenuListener(menuListener);
		}
		
		result.callLogListener = callLogListener;
		
		return result;
	}
	
	/**
	 * Method to set contact info for public display
	 * 
	 * @param contactInfo
	 */
	public void setContactInfo(Contact contactInfo) {
		// This setter always rebuilds the wrapper, even for the same object. Like onCreateView, it
		// announces the contact and starts directory validation after drawing it.
		this.contactDetails = new ContactDetails(contactInfo);
		initContactData();
		this.dispatchContactShown(this.contactDetails);
		refreshExtendedContact();
		refreshData();
		
		this.scrollToTop();
	}
	
	public void setXsiContactInfo(XsiContact contactInfo) {
		// The wrapper is rebuilt only when a different object arrives, compared by identity rather
		// than equals; passing the same instance again only refreshes the menu and scrolls up.
		// Clearing lastDisplayedUri keeps the previous contact's bridge number from being dialed
		// for the new one.
		if (this.contactDetails==null || this.contactDetails.getContact()!=contactInfo) {
			this.lastDisplayedUri = "";
			this.contactDetails = new ContactDetails(contactInfo);
			initContactData();
		}
		refreshData();
		
		this.scrollToTop();
	}
	
	/**
	 * Does nothing before onCreateView has bound the scroll view.
	 */
	private void scrollToTop() {
		if (contactScrollView!=null) {
			// The scroll is posted with a 200 ms delay rather than run at once, so it runs after
			// the rows that were just shown or hidden have gone through layout.
			contactScrollView.postDelayed(new Runnable() {

				@Override
				public void run() {
					contactScrollView.fullScroll(ScrollView.FOCUS_UP);
				}
				
			}, 200);
		}
	}
	
	public void setCallLogInfo(CallLogEntry callInfo, CallLogChangedListener callLogListener) {
		// The removal listener is replaced even when the same entry is shown again.
		this.callLogListener = callLogListener;
		
		// Same identity rule as setXsiContactInfo: only a different entry object rebuilds the
		// wrapper and redraws the sections.
		if (this.contactDetails==null || this.contactDetails.getContact()!=callInfo) {
			this.contactDetails = new ContactDetails(callInfo);
			initContactData();
		}
		refreshData();
		
		this.scrollToTop();
	}
	
	/** {@inheritDoc} */
	@Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

		// The application context is kept because it stays usable after the activity goes away,
		// unlike getActivity() in later callbacks.
		this.appContext = getActivity().getApplicationContext();
        this.imageLoader = ClientCommonApplication.getInstance().getDirectoryImageLoader();
        this.avatarLoader = ClientCommonApplication.getInstance().getAvatarLoader();
        // With no session and no login under way the hosting activity is closed. Otherwise tablets
        // get the menu through the activity's options menu, while phones use the fragment's own
        // toolbar set up in onCreateView.
        if (!ClientCommonApplication.getInstance().isLoggedIn() && !LoginManager.isLoginInProgress()) {
        	getActivity().finish();
        } else if (ClientCommonApplication.getInstance().isTablet()) {
        	setHasOptionsMenu(true);
        }
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, 
			Bundle savedInstanceState) {
	    View view = inflater.inflate(R.layout.xmppbuddy_contact_fragment, 
	    		container, false);

	    this.contactScrollView = (ScrollView) view.findViewById(R.id.contactcard);
	    this.focusPoolLayout = (LinearLayout) view.findViewById(R.id.focusPool);
	    
	    // On phones the card carries its own toolbar. Its menu items are routed through
	    // onOptionsItemSelected, and refreshData re-runs onPrepareOptionsMenu on this menu because
	    // it is not the activity's options menu.
	    if (!ClientCommonApplication.getInstance().isTablet()) {
		    this.toolbar = (Toolbar) view.findViewById(R.id.tool_bar);
		    toolbar.inflateMenu(R.menu.contactcard);
		    toolbar.setVisibility(View.VISIBLE);
		    toolbar.setNavigationOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					getActivity().onBackPressed();
				}
				
			});
		    toolbar.setNavigationIcon(android.support.v7.appcompat.R.drawable.abc_ic_ab_back_material);
		    toolbar.setOnMenuItemClickListener(new Toolbar.OnMenuItemClickListener() {

				@Override
				public boolean onMenuItemClick(MenuItem item) {
	        		// An exception thrown while handling an item is caught and the click is
	        		// reported as not handled; otherwise the click counts as handled, whatever
	        		// onOptionsItemSelected returned.
	        		try {
	            		onOptionsItemSelected(item);
	        		} catch (Exception e) {
	        			return false;
	        		}

	        		return true;
				}
		    	
		    });
	    }
	    
	    Logger.enter(TAG, "onInitControls()#started");
	    this.actionsView = view.findViewById(R.id.contact_actions);
	    // The actions bar gets its background color here, before any item-specific state is
	    // applied.
	    actionsView.setBackgroundColor(ContextCompat.getColor(appContext, R.color.ControlBackground));
		
		this.callLogLayout = view.findViewById(R.id.call_log_info_layout);
		this.callLogLabel = (TextView) callLogLayout.findViewById(R.id.call_log_label);
		this.callLogTimeView = (TextView) callLogLayout.findViewById(R.id.call_log_time);
		this.callLogHuntGroupView = (TextView) callLogLayout.findViewById(R.id.call_log_hunt_group);
		
	    this.confLayout = view.findViewById(R.id.conf_layout);
	    // Inflate the conference section of the contact card layout
        ViewStub confStub = (ViewStub) confLayout.findViewById(R.id.conference_stub);
        // The conference rows live in a ViewStub, which must be inflated before the conference
        // number, PIN and button views below can be found inside confLayout.
        confStub.inflate();
        this.homeLayout = view.findViewById(R.id.home_layout);
        this.workLayout = view.findViewById(R.id.work_layout);
        this.mobileLayout = view.findViewById(R.id.mobile_layout);
        this.extensionLayout = view.findViewById(R.id.extension_layout);
        this.emailListView = (ListView) view.findViewById(R.id.email_listview);
        this.myRoomLayout = view.findViewById(R.id.my_room_call_layout);
        this.webUrlLayout = view.findViewById(R.id.weburl_layout);
        this.chatLayout = view.findViewById(R.id.chat_layout);
        this.smsLayout = view.findViewById(R.id.send_sms_mms_layout);
        this.favoriteLayout = view.findViewById(R.id.favorite_layout);
        this.userDirectoryInfo = (UserDirectoryInfo)
                view.findViewById(R.id.user_directory_info_layout);
        this.userDirectoryInfo.setListener(this);
        
        // Each number row's button strip is made visible here, and initViews later decides which
        // buttons inside it show. The room row's strip is only stored, and BridgeIdLookupTask sets
        // its visibility once a bridge is resolved.
        confLayout.findViewById(R.id.buttons_layout).setVisibility(View.VISIBLE);
        homeLayout.findViewById(R.id.buttons_layout).setVisibility(View.VISIBLE);
        workLayout.findViewById(R.id.buttons_layout).setVisibility(View.VISIBLE);
        mobileLayout.findViewById(R.id.buttons_layout).setVisibility(View.VISIBLE);
        extensionLayout.findViewById(R.id.buttons_layout).setVisibility(View.VISIBLE);
        this.myRoomButtonsLayout =
                (LinearLayout) myRoomLayout.findViewById(R.id.buttons_layout);
        chatLayout.findViewById(R.id.buttons_layout).setVisibility(View.VISIBLE);
        this.addToImBuddiesLayout = (LinearLayout) view.findViewById(R.id.add_to_im_buddies_layout);
        this.addToContactsLayout =
                (LinearLayout) view.findViewById(R.id.add_to_contacts_layout);
        this.avatarView = (ImageView) view.findViewById(R.id.avatar);
        this.statusTextView = (TextView) view.findViewById(com.google.android.gms.R.id.status_text);
        this.buddyTriangle = view.findViewById(R.id.buddy_triangle);
        
        // The owner's own message is not shown on the contact card
        View dgrOwnMessage = view.findViewById(R.id.own_message);
        // The own-message view in the shared layout is always hidden on this card.
        dgrOwnMessage.setVisibility(View.GONE);

        this.workPhoneLabel = (TextView) workLayout.findViewById(R.id.phone_number_label);
        this.extensionLabel = (TextView) extensionLayout.findViewById(R.id.phone_number_label);
        this.myRoomLabel = (TextView) myRoomLayout.findViewById(R.id.phone_number_label);
        this.mobileLabel = (TextView) mobileLayout.findViewById(R.id.phone_number_label);
        this.homeLabel = (TextView) homeLayout.findViewById(R.id.phone_number_label);
        this.confLabel = (TextView) confLayout.findViewById(R.id.phone_number_label);
        this.confPin1Label = (TextView) confLayout.findViewById(R.id.pin1_text);
        this.confPin2Label = (TextView) confLayout.findViewById(R.id.pin2_text);
        this.chatPhoneLabel = (TextView) chatLayout.findViewById(R.id.phone_number_label);
        this.addToImBuddiesLabel = (TextView) addToImBuddiesLayout.findViewById(
                R.id.action_text_view);
        this.addToContactsLabel = (TextView) addToContactsLayout.findViewById(
                R.id.action_text_view);
        this.sendSmsLabel = (TextView) smsLayout.findViewById(R.id.action_text_view);
        this.webUrlLabel = (TextView) webUrlLayout.findViewById(R.id.phone_number_label);
        this.favoriteLabel = (TextView) favoriteLayout.findViewById(R.id.action_text_view);
        this.chatNumberView = (TextView) chatLayout.findViewById(R.id.phone_number_text);
        this.chatNumberView.setOnLongClickListener(this.longClickListener);
        this.nameView = (TextView) view.findViewById(R.id.name_view);
        this.nameView.setOnLongClickListener(this.longClickListener);
        this.huntGroupView = (TextView) view.findViewById(R.id.hg_name_view);
        this.huntGroupView.setOnLongClickListener(this.longClickListener);
        this.locationView = (TextView) view.findViewById(R.id.location_text);
        this.locationView.setOnLongClickListener(this.longClickListener);
        this.personalMessageView = (TextView) view.findViewById(R.id.free_text);
        this.personalMessageView.setOnLongClickListener(this.longClickListener);
        // The personal message also takes plain clicks, which onClick turns into the expanded
        // status screen when the text is non-empty.
        this.personalMessageView.setOnClickListener(this);
        this.confNumberView = (TextView) confLayout.findViewById(R.id.phone_number_text);
        this.confNumberView.setOnLongClickListener(this.longClickListener);
        this.confPin1View = (TextView) confLayout.findViewById(R.id.conf_pin1);
        this.confPin1View.setOnLongClickListener(this.longClickListener);
        this.confPin2View = (TextView) confLayout.findViewById(R.id.conf_pin2);
        this.confPin2View.setOnLongClickListener(this.longClickListener);
        this.homeNumberView = (TextView) homeLayout.findViewById(R.id.phone_number_text);
        this.homeNumberView.setOnLongClickListener(this.longClickListener);
        this.workNumberView = (TextView) workLayout.findViewById(R.id.phone_number_text);
        this.workNumberView.setOnLongClickListener(this.longClickListener);
        this.mobileNumberView = (TextView) mobileLayout.findViewById(R.id.phone_number_text);
        this.mobileNumberView.setOnLongClickListener(this.longClickListener);
        this.extensionNumberView = (TextView) extensionLayout.findViewById(R.id.phone_number_text);
        this.extensionNumberView.setOnLongClickListener(this.longClickListener);
        this.myRoomNumberText = (TextView) myRoomLayout.findViewById(R.id.phone_number_text);
        this.myRoomNumberText.setOnLongClickListener(this.longClickListener);
        this.webUrlNumberView = (TextView) webUrlLayout.findViewById(R.id.phone_number_text);
        this.webUrlNumberView.setOnLongClickListener(this.longClickListener);
        // All number-row call buttons go to callClickListener, which tells them apart by identity.
        // The room call button goes to onClick instead, because a room call is built from the
        // bridge id and room id rather than a plain number.
        this.confVoiceButton = confLayout.findViewById(R.id.voice_call_button);
        this.confVoiceButton.setOnClickListener(this.callClickListener);
        this.confVideoButton = confLayout.findViewById(R.id.video_call_button);
        this.confVideoButton.setOnClickListener(this.callClickListener);
        this.homeVoiceButton = homeLayout.findViewById(R.id.voice_call_button);
        this.homeVoiceButton.setOnClickListener(this.callClickListener);
        this.homeVideoButton = homeLayout.findViewById(R.id.video_call_button);
        this.homeVideoButton.setOnClickListener(this.callClickListener);
        this.workVoiceButton = workLayout.findViewById(R.id.voice_call_button);
        this.workVoiceButton.setOnClickListener(this.callClickListener);
        this.workVideoButton = workLayout.findViewById(R.id.video_call_button);
        this.workVideoButton.setOnClickListener(this.callClickListener);
        this.mobileVoiceButton = mobileLayout.findViewById(R.id.voice_call_button);
        this.mobileVoiceButton.setOnClickListener(this.callClickListener);
        this.mobileVideoButton = mobileLayout.findViewById(R.id.video_call_button);
        this.mobileVideoButton.setOnClickListener(this.callClickListener);
        this.extensionVoiceButton =  extensionLayout.findViewById(R.id.voice_call_button);
        this.extensionVoiceButton.setOnClickListener(this.callClickListener);
        this.myRoomCallButton = myRoomLayout.findViewById(R.id.voice_call_button);
        this.myRoomCallButton.setOnClickListener(this);
        this.extensionVideoButton =  extensionLayout.findViewById(R.id.video_call_button);
        this.extensionVideoButton.setOnClickListener(this.callClickListener);
        this.callLabel = (TextView) actionsView.findViewById(R.id.callLabel);
        // The call and chat labels get tinted icons above their text; onResume sets their text on
        // every resume.
        this.callLabel.setCompoundDrawablesWithIntrinsicBounds(null,
                ViewUtils.getTintedDrawable(R.drawable.contactcard_call, R.color.PrimaryButton),
                null, null);
        this.callLabel.setOnClickListener(this.callClickListener);
        this.favoriteButton = (ImageView) favoriteLayout.findViewById(R.id.action_button);
        // The favorite button starts in the "on" state; populateContactDetails sets the real state
        // for each contact.
        this.favoriteButton.setImageResource(R.drawable.action_contactcard_favorite_on);
        this.favoriteButton.setContentDescription(
                ClientCommonApplication.getInstance().getString(R.string.remove_from_favorites));
        this.favoriteButton.setOnClickListener(this);
        this.roomLabel = (TextView) actionsView.findViewById(R.id.roomLabel);
        this.roomLabel.setOnClickListener(this);
        this.chatButton = (ImageView) chatLayout.findViewById(R.id.voice_call_button);
        this.chatButton.setImageResource(R.drawable.contactcard_chat);
        this.chatButton.setContentDescription(
                ClientCommonApplication.getInstance().getString(R.string.btn_start_chat));
        this.chatButton.setOnClickListener(this);
        this.chatActionLabel = (TextView) actionsView.findViewById(R.id.chatLabel);
        this.chatActionLabel.setCompoundDrawablesWithIntrinsicBounds(null,
                ViewUtils.getTintedDrawable(R.drawable.contactcard_chat, R.color.PrimaryButton),
                null, null);
        this.chatActionLabel.setOnClickListener(this);
        this.smsButton = (ImageView) smsLayout.findViewById(R.id.action_button);
        this.smsButton.setImageResource(R.drawable.contactcard_sms);
        this.smsButton.setContentDescription(
                ClientCommonApplication.getInstance().getString(R.string.send_personal_sms));
        this.smsButton.setOnClickListener(this);
        this.addToImButton = (ImageView) addToImBuddiesLayout.findViewById(R.id.action_button);
        this.addToImButton.setImageResource(R.drawable.contactcard_add_contact);
        this.addToImButton.setContentDescription(
                ClientCommonApplication.getInstance().getString(R.string.btn_search_add_to_contacts));
        this.addToImButton.setOnClickListener(this);
        this.addToContactsButton = (ImageView) addToContactsLayout.findViewById(R.id.action_button);
        this.addToContactsButton.setImageResource(R.drawable.contactcard_add_contact);
        this.addToContactsButton.setContentDescription(
                ClientCommonApplication.getInstance().getString(R.string.btn_search_addcontact));
        this.addToContactsButton.setOnClickListener(this);

        // The fragment registers for XMPP contact and address-book changes here and unregisters in
        // onDestroy. These callbacks lead to syncIfDisplayed and syncContactInfo.
        ClientCommonApplication.getInstance().getXmppContactManager().addXmppContactListener(this);
        ClientCommonApplication.getInstance().getXmppContactManager().addAddressBookListener(this);
        // Every view is bound at this point, which initContactData needs, since initViews and
        // populateContactDetails use the fields without null checks.
        Logger.exit(TAG, "onInitControls()#finished");
        Logger.enter(TAG, "onInitData()#started");
        
        // Initialize display for the current contact
        initContactData();
        
        // The item is announced to listeners after the views are filled. refreshExtendedContact
        // then validates an address-book contact against the directory on a background thread.
        this.dispatchContactShown(this.contactDetails);
		// Validate the contact in the background
        refreshExtendedContact();
        
        Logger.exit(TAG, "onInitData()#finished");
        return view;
	}

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);
		
		// The first scroll to the top is queued once the view hierarchy exists.
		this.scrollToTop();
	}
	
	private void dispatchContactShown(ContactDetails contactDetails) {
		// Routes to the notifyContactShown overload that matches the item's kind. A null wrapper,
		// or a kind other than these three, announces nothing.
		Object contact = contactDetails!=null?contactDetails.getContact():null;
        
        if (contact instanceof Contact) {
        	
        	notifyContactShown((Contact) contact);
        	
        } else if (contact instanceof XsiContact) {
        	
            notifyContactShown((XsiContact) contact);
            
        } else if (contact instanceof CallLogEntry) {
        	
        	notifyContactShown((CallLogEntry) contact);
        	
        }
	}
	
    /** Updates the call controls and the contact type specific sections */
    private void initViews() {
        // Skipped while the fragment has no activity. refreshData runs first so the menu matches
        // the item before the sections are rebuilt.
        if (this.getActivity() != null) {
	    	this.refreshData();
	    	
	        Object contact = contactDetails!=null?contactDetails.getContact():null;
	        
	       		// With calling enabled the voice buttons show, and the license decides the video
	       		// buttons. With calling disabled the voice buttons become INVISIBLE and keep their
	       		// space in each row, while the video buttons and the call label are removed with
	       		// GONE.
	       		if (FeatureManager.isCallingEnabled()) {
	       			this.confVoiceButton.setVisibility(View.VISIBLE);
	       			this.homeVoiceButton.setVisibility(View.VISIBLE);
	       			this.workVoiceButton.setVisibility(View.VISIBLE);
	       			this.mobileVoiceButton.setVisibility(View.VISIBLE);
	       			this.extensionVoiceButton.setVisibility(View.VISIBLE);
	       			
	            // Check if video is enabled on the server
		            if (ClientCommonApplication.getInstance().getLicense().isVideoEnabled()) {
		       			this.confVideoButton.setVisibility(View.VISIBLE);
		       			this.homeVideoButton.setVisibility(View.VISIBLE);
		       			this.workVideoButton.setVisibility(View.VISIBLE);
		       			this.mobileVideoButton.setVisibility(View.VISIBLE);
		       			this.extensionVideoButton.setVisibility(View.VISIBLE);
		            } else {
		                hideVideoButtons();
		            }
	            
	            // The action-bar call label shows only when the item's main number is non-empty.
	            // That number is the primary number for address-book contacts and getNumber() for
	            // the other kinds.
	            String mainNumber = null;
	            if (contact instanceof ExtendedContact){
	                mainNumber = ((ExtendedContact)contact).getPrimaryNumber();
	            } else if (contact instanceof XmppContact) {
	            	mainNumber = ((XmppContact)contact).getNumber();
	            } else if (contact instanceof XsiContact) {
	            	mainNumber = ((XsiContact)contact).getNumber();
	            } else if (contact instanceof CallLogEntry) {
	            	mainNumber = ((CallLogEntry)contact).getNumber();
	            }
	            
	            if (!TextUtils.isEmpty(mainNumber)){
	                this.callLabel.setVisibility(View.VISIBLE);
	            } else {
	              this.callLabel.setVisibility(View.GONE);
	            }
	        } else {
	        	
	          this.confVoiceButton.setVisibility(View.INVISIBLE);
	          this.homeVoiceButton.setVisibility(View.INVISIBLE);
	          this.workVoiceButton.setVisibility(View.INVISIBLE);
	          this.mobileVoiceButton.setVisibility(View.INVISIBLE);
	          this.extensionVoiceButton.setVisibility(View.INVISIBLE);
	          this.hideVideoButtons();
	          this.callLabel.setVisibility(View.GONE);
	      	}
	        
	      // The email list, room row and call log block are hidden first, and only the branch for
	      // the item's kind turns its own sections back on, so a section left from the previous
	      // item is cleared.
	      this.emailListView.setVisibility(View.GONE);
	      this.myRoomLayout.setVisibility(View.GONE);
	      this.callLogLayout.setVisibility(View.GONE);
	
	        // Work phone label
	    	if (contact instanceof Contact) {		  
	        	  this.workPhoneLabel.setText(R.string.work_phone);	
	    	} else if (contact instanceof XsiContact) {	
	        	
	    			XsiContact contactInfo = (XsiContact) contact; 
	        		// Enterprise directory entries get a label resource from PhoneLabels. A
	        		// resource id of 0 means no built-in label matched, and the label text carried
	        		// in the number info is shown as it is.
	        		if (contactInfo.isEnterprise()) {
	
	        			NumberInfo numberInfo = contactInfo.getWorkNumberInfo();
	        			int workPhoneLabelResId = PhoneLabels.getLabelResource(numberInfo);
	        			if (workPhoneLabelResId == 0) {
	        				workPhoneLabel.setText(numberInfo.getLabel());
	        			} else {
	        				workPhoneLabel.setText(workPhoneLabelResId);
	        			}

	        			ArrayList<EmailAddress> emails = contactInfo.getEmails();
	        			if (emails != null && !emails.isEmpty()) {
		      			    emailListView.setVisibility(View.VISIBLE);
		      			    // The adapter reports e-mail taps back to onEmailClicked on this
		      			    // fragment.
		      			    emailListView.setAdapter(new EmailAdapter(appContext, emails, this));
		      			    // Size the list to show all of its items
		      			    ListAdapter adapter = emailListView.getAdapter();
		      			    if (adapter != null) {
		      			        int widthSpec = View.MeasureSpec.makeMeasureSpec(emailListView.getWidth(),
		      			                View.MeasureSpec.UNSPECIFIED);
		      			        int totalHeight = 0;
		      			        View itemView = null;
		      			        for (int i = 0; i < adapter.getCount(); i++) {
		      			            // The row view is passed back to getView for reuse, so rows
		      			            // are measured one after another. Only the first row gets
		      			            // layout params set before measuring.
		      			            itemView = adapter.getView(i, itemView, emailListView);
		      			            if (i == 0) {
		      			                itemView.setLayoutParams(new ViewGroup.LayoutParams(widthSpec,
		      			                        ViewGroup.LayoutParams.WRAP_CONTENT));
		      			            }
		      			            itemView.measure(widthSpec, View.MeasureSpec.UNSPECIFIED);
		      			            totalHeight += itemView.getMeasuredHeight();
		      			        }
		      			        ViewGroup.LayoutParams layoutParams = emailListView.getLayoutParams();
		      			        layoutParams.height = emailListView.getDividerHeight() * (adapter.getCount() - 1)
		      			                + totalHeight;
		      			        emailListView.setLayoutParams(layoutParams);
		      			    }
	        			} else {
	        				emailListView.setVisibility(View.GONE);
	        			}
	        		} else {
	        			emailListView.setVisibility(View.GONE);
	              	    workPhoneLabel.setText(R.string.work_phone);
	        		}
	        		
	        		if (contactDetails!=null) {
	        			// The directory contact is announced again once its labels and e-mails are
	        			// in place.
	        			dispatchContactShown(contactDetails);
	        		}
	
	                this.myRoomLayout.setVisibility(View.GONE);
	        	// A bridge id starts an asynchronous lookup that later fills and shows the room
	        	// row; the row stays hidden until that lookup returns.
	        	if (!StringUtils.isEmpty(contactInfo.getBridgeId())) {
	        		new BridgeIdLookupTask(contactInfo).execute();
	        	}

	        } else if (contact instanceof CallLogEntry) {
	            CallLogEntry callLogInfo = (CallLogEntry) contact;
	            Drawable icon = null;
	
	            this.emailListView.setVisibility(View.GONE);
	            this.workPhoneLabel.setText(R.string.phone);
	            
	            this.callLogLayout.setVisibility(View.VISIBLE);
	            
	            // The checks run in order. A hunt-group call is shown as incoming even if it was
	            // also missed, then missed, received and placed are tried. If none holds, the icon
	            // stays null and the label keeps its earlier text.
	            if (callLogInfo.isGroupCall() && callLogInfo.isHuntGroupCall()) {
	            	icon = ViewUtils.getTintedDrawable(R.drawable.incoming, R.color.SecondaryContentText);
	            	callLogLabel.setText(R.string.incoming_call_label);
	            	callLogLabel.setTextColor(ContextCompat.getColor(appContext,
	            			R.color.AccentText));
	            } else if (callLogInfo.isMissed()) {
	            	icon = ViewUtils.getTintedDrawable(R.drawable.missed, R.color.AccentMissedCalls);
	            	callLogLabel.setText(R.string.missed_call_label);
	            	callLogLabel.setTextColor(ContextCompat.getColor(appContext,
	            			R.color.AccentMissedCalls));
	            } else if (callLogInfo.isReceived()) {
	            	icon = ViewUtils.getTintedDrawable(R.drawable.incoming, R.color.SecondaryContentText);
	            	callLogLabel.setText(R.string.incoming_call_label);
	            	callLogLabel.setTextColor(ContextCompat.getColor(appContext,
	            			R.color.AccentText));
	            } else if (callLogInfo.isPlaced()) {
	            	icon = ViewUtils.getTintedDrawable(R.drawable.outgoing, R.color.SecondaryContentText);
	            	callLogLabel.setText(R.string.outgoing_call_label);
	            	callLogLabel.setTextColor(ContextCompat.getColor(appContext,
	            			R.color.AccentText));
	            }
	            
	            // For group calls a non-empty status is appended after a middle dot, giving text
	            // of the form "time · status".
	            String callTimeText = formatCallTime(callLogInfo.getTime());
	            if (callLogInfo.isGroupCall()) {
	            	String status = callLogInfo.getStatus();
	            	if (!StringUtils.isEmpty(status)) {
	            			callTimeText += " \u00b7 " + status;
	            	}
	            }
	            
	            this.callLogTimeView.setText(callTimeText);
	            this.callLogTimeView.setCompoundDrawablesWithIntrinsicBounds(icon, null, null, null);
	
	            // The hunt group row shows only for group hunt-group calls and is emptied
	            // otherwise, so a previous entry's group name does not remain.
	            if (callLogInfo.isGroupCall() && callLogInfo.isHuntGroupCall()) {
		            this.callLogHuntGroupView.setCompoundDrawablesWithIntrinsicBounds(
		            		ViewUtils.getTintedDrawable(R.drawable.hunt_group, R.color.SecondaryContentText),
		            		null, null, null);
		            this.callLogHuntGroupView.setText(callLogInfo.getHuntGroupName());
		            this.callLogHuntGroupView.setVisibility(View.VISIBLE);
	            } else {
	            	this.callLogHuntGroupView.setText("");
	            	this.callLogHuntGroupView.setVisibility(View.GONE);
	            }
	            
	            this.notifyContactShown(callLogInfo);
	        }
        }
    }

    /** Initializes the data elements for this fragment */
    private void initContactData() {
        Logger.enter(TAG, "initContactData#started");
        // Returns early while the fragment has no live activity, so the setters, onResume and
        // syncContactInfo do nothing during teardown.
        if (this.getActivity() == null || this.getActivity().isFinishing() ||
                this.isDetached()) {
            return;
        }
        
        Object contact = contactDetails!=null?contactDetails.getContact():null;
        
        if (this.toolbar!=null) {
            // On phones the toolbar title tells a call log entry's details apart from a contact
            // profile.
            if (contact instanceof CallLogEntry) {
       		 	this.toolbar.setTitle(R.string.contextmenu_call_details);
            } else {
           		this.toolbar.setTitle(R.string.contact_profile);
            }
        }
        
        // Show progress while a placeholder is created for an XMPP contact
        // that is not in the address book
        if (contact instanceof XmppContact) {

      	  XmppContact xmppContact = (XmppContact)contact;
      	  
          // An XMPP contact is looked up in the address book by JID. When no entry exists, a
          // placeholder ExtendedContact marked with PLACEHOLDER_ID is built on a background thread
          // behind a progress screen and swapped into the wrapper, and the card is redrawn on the
          // UI thread. Meanwhile the code below draws the plain XMPP contact once. When entries
          // exist, the first one replaces the XMPP contact in the wrapper before drawing.
          XmppContactManager xmppContactManager = ClientCommonApplication.getInstance().getXmppContactManager();
          ArrayList<ExtendedContact> xmppContacts =
                  xmppContactManager.getAddressBook().findByJid(xmppContact.getJid());
          if (xmppContacts == null || xmppContacts.isEmpty()) {
	            final Activity activity = getActivity();
	            if (activity != null && !activity.isFinishing()) {
	            	ProgressActivity.show(getActivity());
	                new Thread() {
	                    @Override
	                    public void run() {
	                        ExtendedContact placeholderContact =
	                        		XmppContactManager.createExtendedContact(xmppContact,
	                                		xmppContact.getJid());
	                        // The placeholder id is what populateContactDetails,
	                        // onPrepareOptionsMenu and syncContactInfo test to hide favorite and
	                        // subscribe controls and to look the contact up again once a real
	                        // entry exists.
	                        placeholderContact.setId(ContactDetails.PLACEHOLDER_ID);
	                        if (contactDetails!=null) {
		                        contactDetails.setContact(placeholderContact);
	                        }
	                        ProgressActivity.hide(activity);
	                        // View updates from this worker thread go through runOnUiThread; it
	                        // rebuilds both the call controls and the field rows for the
	                        // placeholder.
	                        runOnUiThread(new Runnable() {
								@Override
								public void run() {
			                        initViews();
			                        populateContactDetails(contactDetails);
								}
	                        });
	                    }
	                }.start();
              }
          } else {
              if (contactDetails != null) {
                  contactDetails.setContact(xmppContacts.get(0));
              }
          }
        }
      	
        // These run synchronously for every kind, including the XMPP case that also schedules a
        // later redraw from the worker thread.
        initViews();
        populateContactDetails(contactDetails);
        
        Logger.exit(TAG, "initContactData#finished");
    }

    /**
     * Populates the contact card views from the given details
     */
    private void populateContactDetails(ContactDetails contactDetails) {
        // Conference calling info
        if (contactDetails!=null && contactDetails.hasConference()) {
            // Each number row shows only when its value is non-empty. Its voice and video buttons
            // get a spoken description made of the call action, the row's label and the number,
            // for example "Voice call Home" followed by the home number.
            this.confLayout.setVisibility(View.VISIBLE);
            
            this.confNumberView.setText(contactDetails.getConferenceNumber());
            this.confPin1View.setText(contactDetails.getConferenceId());
            this.confPin2View.setText(contactDetails.getSecurityPin());
            
            this.confVoiceButton.setContentDescription(getString(R.string.contextmenu_voicecall) +
                    " " + this.confLabel.getText() + " " + contactDetails.getConferenceNumber());
            this.confVideoButton.setContentDescription(getString(R.string.contextmenu_videocall) +
                    " " + this.confLabel.getText() + " " + contactDetails.getConferenceNumber());
        } else {
        	this.confLayout.setVisibility(View.GONE);
        }
        // Home info
        if (contactDetails!=null && !TextUtils.isEmpty(contactDetails.getHomeNumber())) {
        	this.homeLayout.setVisibility(View.VISIBLE);
            this.homeNumberView.setText(contactDetails.getHomeNumber());
            
            this.homeVoiceButton.setContentDescription(getString(R.string.contextmenu_voicecall) +
                    " " + this.homeLabel.getText() + " " + contactDetails.getHomeNumber());
            this.homeVideoButton.setContentDescription(getString(R.string.contextmenu_videocall) +
                    " " + this.homeLabel.getText() + " " + contactDetails.getHomeNumber());
        } else {
        	this.homeLayout.setVisibility(View.GONE);
        }
        
        // Work info
        if (contactDetails!=null && !TextUtils.isEmpty(contactDetails.getWorkNumber())) {
        	this.workLayout.setVisibility(View.VISIBLE);
            this.workNumberView.setText(contactDetails.getWorkNumber());

            this.workVoiceButton.setContentDescription(getString(R.string.contextmenu_voicecall) +
                    " " + this.workPhoneLabel.getText() + " " + contactDetails.getWorkNumber());
            this.workVideoButton.setContentDescription(getString(R.string.contextmenu_videocall) +
                    " " + this.workPhoneLabel.getText() + " " + contactDetails.getWorkNumber());
        } else {
        	this.workLayout.setVisibility(View.GONE);
        }

        // Display name
        this.nameView.setText(contactDetails!=null?ContactUtils.getDisplayName(contactDetails):"");
        
        
        // Personal message
        this.personalMessageView.setText(
        		contactDetails!=null?contactDetails.getPersonalMessage():"");
        // An empty message hides the text and makes buddyTriangle INVISIBLE so it keeps its space,
        // and clicks on the message are turned off. A non-empty message is clickable and opens in
        // full through onClick.
        if (TextUtils.isEmpty(this.personalMessageView.getText())) {
        	this.buddyTriangle.setVisibility(View.INVISIBLE);
        	this.personalMessageView.setVisibility(View.GONE);
        	this.personalMessageView.setClickable(false);
        } else {
        	this.buddyTriangle.setVisibility(View.VISIBLE);
        	this.personalMessageView.setVisibility(View.VISIBLE);
        	this.personalMessageView.setClickable(true);
        }
        this.personalMessageView.setContentDescription(
        		getString(R.string.personal_message) + "\n" + this.personalMessageView.getText());
        // Chat address
        ClientCommonApplication app = ClientCommonApplication.getInstance();
        // The chat row and chat action need XMPP to be enabled and a non-empty IM address on the
        // item.
        if (ClientCommonApplication.isXmppEnabled() && contactDetails!=null && 
        		!TextUtils.isEmpty(contactDetails.getImAddress())) {
            chatActionLabel.setVisibility(View.VISIBLE);
            chatLayout.setVisibility(View.VISIBLE);
            chatNumberView.setText(contactDetails.getImAddress());
        } else {
            chatLayout.setVisibility(View.GONE);
            chatActionLabel.setVisibility(View.GONE);
        }
        
        // The directory info view gets the same wrapper, including null, and lays out its own
        // fields from it.
        this.userDirectoryInfo.setContactDetails(contactDetails);

        // Mobile info
        if (contactDetails!=null && !TextUtils.isEmpty(contactDetails.getMobileNumber())) {
        	this.mobileLayout.setVisibility(View.VISIBLE);
            this.mobileNumberView.setText(contactDetails.getMobileNumber());
            
            this.mobileVoiceButton.setContentDescription(getString(R.string.contextmenu_voicecall) +
                    " " + this.mobileLabel.getText() + " " + contactDetails.getMobileNumber());
            this.mobileVideoButton.setContentDescription(getString(R.string.contextmenu_videocall) +
                    " " + this.mobileLabel.getText() + " " + contactDetails.getMobileNumber());
        } else {
        	this.mobileLayout.setVisibility(View.GONE);
        }
        
        // Extension info
        if (contactDetails!=null && !TextUtils.isEmpty(contactDetails.getExtension())) {
        	this.extensionLayout.setVisibility(View.VISIBLE);
            this.extensionNumberView.setText(contactDetails.getExtension());
            
            this.extensionVoiceButton.setContentDescription(getString(R.string.contextmenu_voicecall) +
                    " " + this.extensionLabel.getText() + " " + contactDetails.getExtension());
            this.extensionVideoButton.setContentDescription(getString(R.string.contextmenu_videocall) +
                    " " + this.extensionLabel.getText() + " " + contactDetails.getExtension());
        } else {
        	this.extensionLayout.setVisibility(View.GONE);
        }

        // Web URL info
        this.webUrlLayout.setVisibility(View.GONE);
        
        // The hunt group name shows only when the setting allows it and the name is non-empty.
        String hgName = contactDetails!=null?contactDetails.getHuntGroupName():null;
        // Hunt group info
        if (app.getSettings().isHuntGroupNameEnabled() && !StringUtils.isEmpty(hgName)) {
            this.huntGroupView.setVisibility(View.VISIBLE);
            this.huntGroupView.setText(hgName);
        } else {
            this.huntGroupView.setVisibility(View.GONE);
        }

        if (contactDetails!=null && 
        		!StringUtils.isEmpty(contactDetails.getLocation())) {
            // When the location is absent, its icon and text are cleared as well as hidden, so a
            // later contact without a location shows nothing left over.
            this.locationView.setVisibility(View.VISIBLE);
            this.locationView.setCompoundDrawablesWithIntrinsicBounds(
            		ViewUtils.getTintedDrawable(R.drawable.profile_location, R.color.SecondaryText),
            		null, null, null);
            this.locationView.setText(contactDetails.getLocation());
        } else {
            this.locationView.setVisibility(View.GONE);
            this.locationView.setCompoundDrawables(null, null, null, null);
            this.locationView.setText("");
        }
        
        // ContactDetails decides whether SMS is possible; the row simply follows that answer.
        if (contactDetails!=null && contactDetails.canSendSms()) {
	          //send Sms
	          this.smsLayout.setVisibility(View.VISIBLE);
        } else {
	          this.smsLayout.setVisibility(View.GONE);
        }
        
      //add to im
      if (ClientCommonApplication.isXmppEnabled() && contactDetails!=null && 
    		  (TextUtils.isEmpty(contactDetails.getImAddress())
    				  || app.getXmppContactManager().getContact(contactDetails.getImAddress()) == null)) {
      	  // The add-to-IM row appears when XMPP is on and the item has no IM address or one
      	  // missing from the roster, unless it is an address-book contact that the address book
      	  // already holds. Example: a directory contact whose IM address is not in the roster
      	  // shows the row.
      	  Object contact = contactDetails!=null?contactDetails.getContact():null;
                  
      	  // Only address-book contacts are checked against the address book; every other kind
      	  // counts as not yet added.
      	  boolean alreadyAdded;
      	  if (contact instanceof ExtendedContact) {
      		  ExtendedContact extContact = 
      				  (ExtendedContact) contact;
    	  	
      		  alreadyAdded = ClientCommonApplication.getInstance().getXmppContactManager().getAddressBook()
                              .containsContact(extContact);
      	  } else {
      		  alreadyAdded = false;
      	  }
              
              if (!alreadyAdded) {
                  this.addToImBuddiesLayout.setVisibility(View.VISIBLE);
              } else {
                  this.addToImBuddiesLayout.setVisibility(View.GONE);
              }
      } else {
          this.addToImBuddiesLayout.setVisibility(View.GONE);
      }
  
      Object contact = contactDetails!=null?contactDetails.getContact():null;
        if (contact instanceof Contact) {
            // A contact with an avatar id that is not a placeholder loads its avatar by that id;
            // otherwise a placeholder built from the short name is set. The view's tag is set to
            // the avatar id, or null for the placeholder.
            if (!contactDetails.isPlaceholder() && contactDetails.getAvatarId() != null) {
                this.avatarView.setTag(contactDetails.getAvatarId());
                this.avatarLoader.loadAvatar(contactDetails.getAvatarId(), avatarView,
                		ContactUtils.getShortName(contactDetails));
            } else {
                this.avatarView.setTag(null);
                AvatarUtils.setPlaceholder(avatarView, 
                		ContactUtils.getShortName(contactDetails));
            }
            
            // A contact with a room id offers to join that room from the action bar.
            if (!TextUtils.isEmpty(contactDetails.getRoomId())) {
            	roomLabel.setCompoundDrawablesWithIntrinsicBounds(null,
					ViewUtils.getTintedDrawable(R.drawable.myroom_join, 
							R.color.PrimaryButton),
					null, null);
				roomLabel.setText(R.string.join_room);
				roomLabel.setVisibility(View.VISIBLE);
            } else {
            	roomLabel.setVisibility(View.GONE);
            }

        } else if (contact instanceof XsiContact) {
            XsiContact contactInfo = (XsiContact) contact;
            
            String avatarUrl = contactInfo.getAvatarId();
            this.avatarView.setTag(avatarUrl);
            // Enterprise directory entries load their picture through the directory image loader,
            // while other directory entries go through the avatar loader. Both fall back to the
            // short name.
            if (contactInfo.isEnterprise()) {
                this.imageLoader.loadImage(avatarUrl, avatarView,
                		ContactUtils.getShortName(contactInfo));
            } else {
            	ClientCommonApplication.getInstance().getAvatarLoader().loadAvatar(avatarUrl, avatarView,
            			ContactUtils.getShortName(contactInfo));
            }
            
			// A bridge id offers a room call, but only while calling is enabled; the label is
			// hidden otherwise.
			if (!StringUtils.isEmpty(contactInfo.getBridgeId())) {
          	  if (FeatureManager.isCallingEnabled()) {
			       roomLabel.setCompoundDrawablesWithIntrinsicBounds(null,
								ViewUtils.getTintedDrawable(R.drawable.myroom_call, R.color.PrimaryButton), null,
									null);
							roomLabel.setText(R.string.call_room);
							roomLabel.setVisibility(View.VISIBLE);
          	  } else 
          	  {
          		 roomLabel.setVisibility(View.GONE);
          	  }
                
            } else {
            	roomLabel.setVisibility(View.GONE);
            }
            
        } else if (contact instanceof CallLogEntry) {
        	// The roster search by number runs off the UI thread. This thread can only reveal the
        	// add-to-IM row, never hide it, and it does so after the synchronous code above has
        	// already set the row's visibility.
        	final CallLogEntry callLog = (CallLogEntry) contact;
        	//add to im
        	new Thread() {
        		@Override
        		public void run() {
		            String phoneNumber = callLog.getNumber();
		            if (ClientCommonApplication.isXmppEnabled() && !TextUtils.isEmpty(phoneNumber) 
		            		&& app.getXmppContactManager().findContactByNumber(phoneNumber) == null) {
		            	runOnUiThread(new Runnable() {
							@Override
							public void run() {
								addToImBuddiesLayout.setVisibility(View.VISIBLE);
							}
		            	});
		            }
        		}
        	}.start();
        	
        	// The call history manager fills the avatar for the entry; call log entries never show
        	// the room action.
        	CallHistoryManager.populateAvatar(
        			callLog, avatarView);
        	
        	roomLabel.setVisibility(View.GONE);
        }

        // Favorite info, not shown for placeholder contacts
        if (contact instanceof ExtendedContact &&
                ((ExtendedContact) contact).getId() != ContactDetails.PLACEHOLDER_ID) {
        	// The favorite row is shown only for address-book contacts that are not placeholders,
        	// and its icon, label and spoken description follow the contact's favorite flag.
        	this.favoriteLayout.setVisibility(View.VISIBLE);
            if (((ExtendedContact) contact).isFavorite()) {
            	this.favoriteButton.setImageResource(R.drawable.action_contactcard_favorite_on);
            	this.favoriteButton.setContentDescription(ClientCommonApplication.getInstance().getString(
                        R.string.remove_from_favorites));
                
                this.favoriteLabel.setText(R.string.remove_from_favorites);
            } else {
            	this.favoriteButton.setImageResource(R.drawable.action_contactcard_favorite_off);
            	this.favoriteButton.setContentDescription(
                        ClientCommonApplication.getInstance().getString(
                                R.string.add_to_favorites));
                
                this.favoriteLabel.setText(R.string.add_to_favorites);
            }
        } else {
        	this.favoriteLayout.setVisibility(View.GONE);
        }
        
        // Presence status
        if (contactDetails!=null && 
        		contactDetails.getPresence() != null) {
            // Presence is drawn by ViewUtils into the status text; with no presence the status
            // line is removed.
            ViewUtils.showStatus(contactDetails.getPresence(), this.statusTextView, 2,
            		true);
        } else {
            this.statusTextView.setVisibility(View.GONE);
        }

        // AddToContacts button
        Object contactObject = contactDetails!=null?contactDetails.getContact():null;
        // The number used to find or add a device contact comes from a non-enterprise directory
        // contact, a call log entry or an address-book contact's primary number. Enterprise
        // directory entries and XMPP contacts leave it null and hide the row.
        String phoneNumber = null;
        if (contactObject instanceof XsiContact && 
        		!((XsiContact) contactObject).isEnterprise()) {
            phoneNumber = ((XsiContact) contactObject).getNumber();
        } else if (contactObject instanceof CallLogEntry) {
        	phoneNumber = ((CallLogEntry) contactObject).getNumber();
        } else if (contactObject instanceof ExtendedContact) {
        	phoneNumber = ((ExtendedContact) contactObject).getPrimaryNumber();
        }
        // The number must also pass PhoneNumberUtils.isGlobalPhoneNumber, so a string that
        // contains letters hides the row.
        if (!TextUtils.isEmpty(phoneNumber) &&
                PhoneNumberUtils.isGlobalPhoneNumber(phoneNumber)) {
        	this.addToContactsLayout.setVisibility(View.VISIBLE);
            // When a device contact with this number exists, the button offers to view it;
            // otherwise it offers to add one.
            if (LocalContactsHelper.findLocalContact(getActivity(), phoneNumber) != null) {
            	this.addToContactsButton.setImageResource(R.drawable.contactcard_view_in_local);
                this.addToContactsLabel.setText(R.string.btn_view_local_contact);
            } else {
            	this.addToContactsButton.setImageResource(R.drawable.contactcard_add_android_contact);
                this.addToContactsLabel.setText(R.string.btn_search_addcontact);
            }
        } else {
        	this.addToContactsLayout.setVisibility(View.GONE);
        }
    }

    /**
     * Hides the video call buttons.
     * Used if video is disabled on the server.
     * 
     */
    private void hideVideoButtons() {
    	// Uses GONE, unlike the INVISIBLE voice buttons of the calling-disabled case, so rows
    	// close up when video is off.
    	this.confVideoButton.setVisibility(View.GONE);
    	this.homeVideoButton.setVisibility(View.GONE);
    	this.workVideoButton.setVisibility(View.GONE);
    	this.mobileVideoButton.setVisibility(View.GONE);
    	this.extensionVideoButton.setVisibility(View.GONE);
    }

    /** {@inheritDoc} */
    @Override
    public void onHiddenChanged(boolean hidden) {
        // Hiding closes menus and the keyboard; showing again announces the current item to
        // listeners.
        if (hidden) {
            this.dismissMenus();
            this.hideKeyboard();
        } else if (contactDetails!=null) {
        	this.dispatchContactShown(contactDetails);
        }
    }

    /** {@inheritDoc} */
    @Override
    public void onClick(View view) {
    	Logger.enter(TAG, "onClick()#started   view=" + view);
    	final ClientCommonApplication app = ClientCommonApplication.getInstance();
    	
    	// Without a wrapper no click does anything.
    	if (contactDetails == null) {
    		return;
    	}
    	Object contactObject = contactDetails.getContact();
    	if (contactObject instanceof XsiContact) {
    		final XsiContact contactInfo = (XsiContact) contactObject;
            if (view == this.smsButton) {
                // Collects the work, extension and mobile numbers in that order, plus the
                // preferred number for enterprise entries. The preferred number equals the work
                // number when there is one, so that number can appear twice. Example: an
                // enterprise entry with an empty work number and directory number D adds D after
                // any extension and mobile numbers.
                ArrayList<String> contactPhoneNumbers = new ArrayList<String>();
                if (!TextUtils.isEmpty(contactInfo.getWorkNumber())) {
                	contactPhoneNumbers.add(contactInfo.getWorkNumber());
                }

                if (!TextUtils.isEmpty(contactInfo.getExtension())) {
                	contactPhoneNumbers.add(contactInfo.getExtension());
                }

                if (!TextUtils.isEmpty(contactInfo.getMobileNumber())) {
                  contactPhoneNumbers.add(contactInfo.getMobileNumber());
                }
                if (contactInfo.isEnterprise()) {
                    String xsiPreferredNumber = getPreferredNumber(contactInfo);
                    if (!TextUtils.isEmpty(xsiPreferredNumber)) {
                      contactPhoneNumbers.add(xsiPreferredNumber);
                    }
                }

                SmsHelper.sendSms(getActivity(),
                		contactPhoneNumbers, ContactUtils.getDisplayName(contactInfo));
            } else if (view == this.addToContactsButton) {
            	// The device contact is added or opened with the item's main number, display name
            	// and e-mail.
            	LocalContactsHelper.addOrViewContact(getActivity(),
                		contactInfo.getNumber(), ContactUtils.getDisplayName(contactInfo),
                        contactInfo.getEmail());
            } else if (view == this.addToImButton) {
            	String address = contactInfo.getImAddress();
                // With no IM address, the add screen opens prefilled with the first non-empty of
                // work, extension, mobile and directory number, or an empty string when none
                // exists, plus the contact's name.
                if (TextUtils.isEmpty(address)) {
                    Intent intent =
                    		new Intent(getActivity(),
                            ContactAddActivity.class);
                    intent.putExtra(ContactAddFragment.EXTRA_MODE, ContactAddFragment.MODE_ADD);
                    String extraNumber = "";
                    if (!TextUtils.isEmpty(contactInfo.getWorkNumber())) {
                        extraNumber = contactInfo.getWorkNumber();
                    } else if (!TextUtils.isEmpty(contactInfo.getExtension())) {
                        extraNumber = contactInfo.getExtension();
                    } else if (!TextUtils.isEmpty(contactInfo.getMobileNumber())) {
                        extraNumber = contactInfo.getMobileNumber();
                    } else if (contactInfo.getDirectoryNumber() != null
                            && !TextUtils.isEmpty(contactInfo.getDirectoryNumber().getNumber())) {
                        extraNumber = contactInfo.getDirectoryNumber().getNumber();
                    }
                    intent.putExtra("extra_number", extraNumber);
                    intent.putExtra("extra_name",
                    		contactInfo.getName());
                    startActivity(intent);
                } else if (ClientCommonApplication.getInstance().getXmppContactManager().getContact(
                		address) != null) {
                	String search_exists_string;
                    try {
                        // The message is first formatted with the address; if that formatting
                        // throws, the plain string is shown.
                        search_exists_string = getString(R.string.search_exists, address);
                    } catch (Exception e){
                       search_exists_string = getString(R.string.search_exists);
                    }
                	Toast.makeText(getActivity(),
                			search_exists_string,
                			Toast.LENGTH_SHORT).show();
                } else {
                	// With XMPP off, the normalized address is compared with the normalized login
                	// user name so users are kept from adding themselves.
                	if (!ClientCommonApplication.isXmppEnabled()) {
                    address = AddressUtils.normalize(address);
                    if (address.equalsIgnoreCase(AddressUtils.normalize(
                    		ClientCommonApplication.getInstance().getSettings().getUsername()))) {
	                      Toast.makeText(this.appContext,
	                    		  getString(R.string.contactownerremind),
	                              Toast.LENGTH_SHORT).show();
	                    return;
                    }
                  	} else {
                		// A bare id, meaning no "@" or "@" at the very start since indexOf ≤ 0
                		// covers both, gets a domain through R.string.uri. The domain is the part
                		// after "@" of the user's own IM address, or the XMPP domain setting when
                		// that address is empty or lacks "@".
                		if (address.indexOf('@') <= 0) {
	                      String domain = ClientCommonApplication.getInstance().getSettings().getImAddress();
	                      String xspDomain = ClientCommonApplication.getInstance().getSettings().getXmppDomain();
	                      domain = TextUtils.isEmpty(domain) || 
	                    		  domain.indexOf('@') < 0 ? 
	                    		  		xspDomain : domain.substring(domain.indexOf('@') + 1);
	                      address = getString(R.string.uri, address, domain);
                		}
                		// The completed address is compared with the user's own IM address,
                		// ignoring case, to keep users from adding themselves.
                		if (address.equalsIgnoreCase(ClientCommonApplication.getInstance().getSettings().getImAddress())) {
                			Toast.makeText(this.appContext,
                					getString(R.string.contactownerremind),
                					Toast.LENGTH_SHORT).show();
                			return;
                		}
                	}
                	
                    // The add runs only against a valid address-book schema. The task reports back
                    // to onContactAdded, which hides the add-to-IM row.
                    if (ClientCommonApplication.getInstance().getXmppContactManager().getAddressBook()
                            .isSchemaValid()) {
                        contactAddTask = new AddContactTask(getActivity(),
                                address,
                                contactInfo.getName());
                        contactAddTask.setListener(this);
                        contactAddTask.execute();
                    } else {
                    	MessageUtils.showMessage(
                    			ClientCommonApplication.getInstance(),
                                ClientCommonApplication.getInstance()
                                        .getString(R.string.address_book_schema_error));
                    }
                }
            } else if (view == chatButton || view == chatActionLabel) {
                String address = contactInfo.getImAddress();

                ClientCommonApplication application = ClientCommonApplication.getInstance();

                // Same domain completion as the add-to-IM path, so a bare IM id becomes a full
                // address before the roster lookup.
                if (address.indexOf('@') <= 0) {
                	String domain = ClientCommonApplication.getInstance().getSettings().getImAddress();
                    String xspDomain = ClientCommonApplication.getInstance().getSettings().getXmppDomain();
                    domain = TextUtils.isEmpty(domain) ||
                    		domain.indexOf('@') < 0 ? 
                    				xspDomain : domain.substring(domain.indexOf('@') + 1);
                	address = getString(R.string.uri, address, domain);
                }
                
                // A roster contact is used when one exists; otherwise a new contact object is
                // created from the address so a chat can still be started.
                XmppContact contact = application.getXmppContactManager().getContact(address);
                if (contact == null) {
                	contact = XmppContactManager.createContact(address);
                }
                // A chat opens only when ChatManager returns one and the activity is a ChatActionListener.
                ChatBean bean = ChatManager.getInstance().getChat(contact);
                if (bean != null) {
                	FragmentActivity callingActivity = getActivity();
                	if (callingActivity instanceof ChatActionListener) {
                		((ChatActionListener) callingActivity).openChat(bean);
                	}
                }
            } else if (view == myRoomCallButton || view == roomLabel) {
            	FragmentActivity activity = getActivity();
            	// The room call carries the bridge id and room id of the directory contact.
            	CallInfo call = new CallInfo();
            	call.setCallType("UVS");
            	call.setBridgeId(contactInfo.getBridgeId());
            	call.setRoomId(contactInfo.getRoomId());
            	// A number from BridgeIdLookupTask that differs from the bridge id becomes the
            	// dial number, and the call goes through makeVoiceCall. When the lookup failed,
            	// lastDisplayedUri is empty, so the dial number stays empty and the SIP branch
            	// below is taken.
            	if (contactInfo.getBridgeId() != null && !contactInfo.getBridgeId().equals(lastDisplayedUri)) {
            		call.setDialNumber(lastDisplayedUri);
            	}
            	CallHelper helper = new CallHelper(activity);
            	// With no dial number a SIP URI is built from the bridge id and room id. Example:
            	// bridge id B@H and room id R give sip:B;roomid=R@H, and a bridge id without "@"
            	// gives sip:B;roomid=R.
            	if (StringUtils.isEmpty(call.getDialNumber())) {
            		String uri = contactInfo.getBridgeId();
            		String roomID = contactInfo.getRoomId();
            		StringBuffer addressBuffer = new StringBuffer();
            		addressBuffer.append("sip:");
            		if (!TextUtils.isEmpty(uri)) {
            			if (uri.contains("@")) {
                			addressBuffer.append(uri.substring(0, uri.indexOf("@")));
            			} else {
            				addressBuffer.append(uri);
            			}
            		}
            		addressBuffer.append(";roomid=");
            		addressBuffer.append(roomID);
            		if (!TextUtils.isEmpty(uri) && uri.contains("@")) {
            			addressBuffer.append(uri.substring(uri.indexOf("@")));
            		}
            		helper.makeVoiceCallToURL(addressBuffer.toString(), call);
            	} else {
                	helper.makeVoiceCall(call.getDestination(), call);
            	}
            }
        } else if (contactObject instanceof CallLogEntry) {
        	CallLogEntry callLog = (CallLogEntry) contactObject;
            // Call log entries offer SMS, adding or viewing a device contact, and adding an IM
            // contact prefilled with the entry's number and name.
            if (view == smsButton) {

                  SmsHelper.sendSms(
                		  getActivity(), callLog.getNumber());
            } else if (view == addToContactsButton) {
          	  LocalContactsHelper.addOrViewContact(getActivity(),
                		  callLog.getNumber(),
                		  ContactUtils.getDisplayName(contactDetails),
                		  null);
              } else if (view == addToImButton) {
                  Intent intent = new Intent(getActivity(), ContactAddActivity.class);
                  intent.putExtra(ContactAddFragment.EXTRA_MODE, ContactAddFragment.MODE_ADD);
                  intent.putExtra("extra_number",
                		  callLog.getNumber());
                  intent.putExtra("extra_name",
                		  callLog.getName());
                  startActivity(intent);
              }
        } else {
        
            // Address-book contacts are identified by their first JID and XMPP contacts by their
            // JID. With no JID, chat, add-to-IM and room join do nothing.
            String userID = null;
            if (contactObject instanceof ExtendedContact) {
            	ArrayList<String> uris =
            			((ExtendedContact) contactObject).getJids();
                if (!uris.isEmpty()) {
                	userID = uris.get(0);
                }
            } else if (contactObject instanceof XmppContact) {
            	userID = ((XmppContact) contactObject).getJid();
            }
            if (userID != null && (view == chatButton || view == chatActionLabel)) {
            	
            	Logger.debug(TAG, "onClick()#btnchat");
            	Logger.info(TAG, "Here we start initializing the XMPP chat window");

                // For an address-book contact the roster entry for its JID is preferred, and a
                // contact converted from the address-book record is used when the roster has none.
                if (contactObject instanceof ExtendedContact) {
                	
                    XmppContact xmppContact = app.getXmppContactManager().getContact(userID);
                    
                    if (xmppContact == null) {
                        xmppContact = 
                        	XmppContactManager.fromExtendedContact(
                            		(ExtendedContact) contactObject);
                    }
                    openChat(xmppContact);
                } else {
                    openChat((XmppContact) contactObject);
                }
            } else {
            // The add stops with a toast if the JID is already in the roster or equals the user's
            // own IM address, ignoring case. XMPP contacts are added through AddContactTask when
            // the schema is valid, without a listener; address-book contacts are passed straight
            // to the XMPP service; an XMPP contact with an invalid schema gets the schema error
            // message.
            if (userID != null && view == addToImButton) {
            	
            	// if contact already exist, notify the user.
                if (app.getXmppContactManager().getContact(userID) != null) {
                	
                	String search_exists_string;
                    try {
                        search_exists_string = getString(R.string.search_exists, userID);
                    } catch (Exception e) {
                    	search_exists_string = getString(R.string.search_exists);
                    }
                	Toast.makeText(getActivity(), 
                			search_exists_string,
                			Toast.LENGTH_SHORT).show();
                	return;
                }
                
                // notify the user to not add self to contact.
                String contactAddress = app.getSettings().getImAddress();

                if (userID.equalsIgnoreCase(contactAddress)) {
                    Toast.makeText(appContext,
                    		getString(R.string.contactownerremind),
                            Toast.LENGTH_SHORT).show();
                    return;
                }

                if (contactObject instanceof XmppContact &&
                		ClientCommonApplication.getInstance().getXmppContactManager().getAddressBook().isSchemaValid()) {
                	contactAddTask = new AddContactTask(getActivity(), userID, null);
                	contactAddTask.execute();
                } else if (contactObject instanceof ExtendedContact) {
                    XmppContact xmppContact =
                            XmppContactManager.fromExtendedContact(
                                    		(ExtendedContact) contactObject);
                    ClientCommonApplication.getInstance().getXmppService()
                            .addContact(xmppContact);
                } else {
                	MessageUtils.showMessage(ClientCommonApplication.getInstance(),
                            ClientCommonApplication.getInstance()
                                    .getString(R.string.address_book_schema_error));
                }
            } else if (view == this.addToContactsButton) {
                // Only address-book contacts act on this button here; an XMPP contact ignores it.
                if (contactObject instanceof ExtendedContact) {
                	ExtendedContact xmppContact =
                            (ExtendedContact) contactObject;
                    LocalContactsHelper.addOrViewContact(getActivity(),
                    		xmppContact.getPrimaryNumber(),
                    		ContactUtils.getDisplayName(xmppContact),
                            xmppContact.getEmail());
                }
            } else if (userID!=null && view == roomLabel) {
            	// Joining a room needs a live XMPP connection; the room id comes from the roster
            	// entry or from a contact converted from the address-book record.
            	if (ClientCommonApplication.getInstance().isXmppConnected()) {
                	XmppContact xmppContact;
                	if (contactObject instanceof ExtendedContact) {
                		xmppContact =
                				app.getXmppContactManager().getContact(userID);
                		if (xmppContact == null) {
                			xmppContact = XmppContactManager.fromExtendedContact((ExtendedContact) contactObject);
                		}
                	} else {
                		xmppContact = (XmppContact) contactObject;
                	}
                	app.getXmppService().joinRoom(xmppContact.getRoomId());
            	} else {
            		Toast.makeText(appContext, R.string.connectionlost, Toast.LENGTH_SHORT).show();
            	}
            } else if (view == this.smsButton) {
                // Address-book contacts contribute every number they hold. Other contacts
                // contribute getNumber() only when it contains digits. The short name, not the
                // full display name, goes with the numbers to the SMS helper.
                ArrayList<String> xmppPhoneNumbers = new ArrayList<String>();
                String xmppDisplayName = ContactUtils.getShortName((Contact) contactObject);

                if (contactObject instanceof ExtendedContact) {
                    for (ContactNumber number :
                    		((ExtendedContact) contactObject).getAllNumbers()) {
                    	xmppPhoneNumbers.add(number.getNumber());
                    }
                } else if (!TextUtils.isEmpty(
                		((Contact)
                				contactObject).getNumber()) &&
                		!TextUtils.isEmpty(
                        AddressUtils.getDigits(
                        		((Contact) contactObject).getNumber()))) {
                	xmppPhoneNumbers.add(
                			((Contact) contactObject).getNumber());
                }
                
                SmsHelper.sendSms(getActivity(),
                		xmppPhoneNumbers, xmppDisplayName);
            } else if (view == this.personalMessageView && 
                    !TextUtils.isEmpty(this.personalMessageView.getText())) {

                  // The expanded status screen gets the shown name and message text as they appear
                  // on the card.
                  Intent intent = new Intent(getActivity(), 
                          ExpandedIMStatusActivity.class);
                  intent.putExtra("extra_contact_name", 
                		  this.nameView.getText());
                  intent.putExtra("extra_contact_status", 
                		  this.personalMessageView.getText());
                  startActivity(intent);
            } else if (view == this.favoriteButton) {
                // The flag and the favorites group are changed locally first and the menu is
                // refreshed. Then the group is saved through the XMPP service, listeners are told
                // the contacts changed, and the card re-syncs to redraw the star. Offline, nothing
                // changes and a toast is shown.
                if (app.isXmppConnected() && contactObject instanceof ExtendedContact) { 
                    ExtendedContact xmppContact = 
                    		(ExtendedContact) contactObject;
                    
                    AddressBook xmppAddressBook = 
                            app.getXmppContactManager().getAddressBook();
                    FavoritesGroup xmppFavGroup = 
                    		xmppAddressBook.getFavorites();
                    boolean isFavorite = xmppContact.isFavorite();
                    if (isFavorite) {
                    	xmppContact.setFavorite(false);
                        xmppFavGroup.removeContact(xmppContact);
                    } else {
                    	xmppContact.setFavorite(true);
                        xmppFavGroup.addContact(xmppContact);
                    }

                    this.refreshData();
                    
                    app.getXmppService().saveFavorites(xmppFavGroup, xmppAddressBook);

                    app.getXmppContactManager()
                            .notifyContactsChanged();
                    this.syncContactInfo();
                } else if (!app.isXmppConnected()) {
                    Toast.makeText(getActivity(), getString(R.string.connectionlost),
                          Toast.LENGTH_SHORT).show();
                }
            }
            // This exit log is reached only on the path for address-book and XMPP contacts.
            Logger.exit(TAG, "onClick()#finished");
            }
        }
    }

    private void openChat(XmppContact xmppContact) {
    	// A chat opens only when ChatManager returns one and the hosting activity is a
    	// ChatActionListener; otherwise the click has no effect.
    	ChatBean bean =
    			ChatManager.getInstance().getChat(xmppContact);
        if (bean != null) {
        	FragmentActivity callingActivity = getActivity();
        	if (callingActivity instanceof ChatActionListener) {
        		((ChatActionListener) callingActivity).openChat(bean);
        	}
        }
    }
    
    /** Refreshes the options menu of this fragment */
	@Override
    public final void refreshData() {
		// The activity menu is invalidated so tablets rebuild it. On phones the toolbar menu is
		// not part of that menu, so onPrepareOptionsMenu is called on it directly.
		if (this.getActivity() != null) {
	    	this.getActivity().supportInvalidateOptionsMenu();
		}

		if (toolbar != null) {
			onPrepareOptionsMenu(toolbar.getMenu());
		}
    }

    /** {@inheritDoc} */
	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
		// Phones use the toolbar menu inflated in onCreateView, so only tablets inflate here.
		if (ClientCommonApplication.getInstance().isTablet()) {
		    inflater.inflate(R.menu.contactcard, menu);
	    	super.onCreateOptionsMenu(menu, inflater);
		}
	}

	@Override
	public void onPrepareOptionsMenu(Menu menu) {
		// Each item is null-checked before use, since the method runs on both the activity menu
		// and the toolbar menu.
		MenuItem editItem = menu.findItem(R.id.edit);
		MenuItem subscribeItem = menu.findItem(R.id.subscribe);
		MenuItem removeItem = menu.findItem(R.id.remove);
		
    	Object contact = contactDetails!=null?contactDetails.getContact():null;
		// Directory contacts and call log entries never offer edit or subscribe. Directory
		// contacts and a missing item also hide remove, while call log entries keep it for
		// deleting the entry.
		if (contact == null || contact instanceof XsiContact || contact instanceof CallLogEntry) {
			if (editItem != null) {
				editItem.setVisible(false);
			}
			if (subscribeItem != null) {
				subscribeItem.setVisible(false);
			}
			if (contact == null || contact instanceof XsiContact) {
				if (removeItem != null) {
					removeItem.setVisible(false);
				}
			}
		} else {
		    // With presence on, the subscribe title is the opposite of the current state.
		    // Address-book contacts need at least one JID and a non-placeholder id, and an unknown
		    // roster entry counts as unsubscribed.
		    if (FeatureManager.isPresenceEnabled()) {
		        if (contact instanceof XmppContact) {
		    	  if (subscribeItem != null) {
		    		  if (((XmppContact)contact).isUnsubscribed()) {
		    	        subscribeItem.setTitle(R.string.contextmenu_subscribe);
		    		  } else {
	    	            subscribeItem.setTitle(R.string.contextmenu_unsubscribe);
		    		  }
		    	  }
		      } else if (contact instanceof ExtendedContact) {
		        if (subscribeItem != null) {
	    		
		    		  List<String> xmppIDs = 
		    				  ((ExtendedContact) contact).getJids();
		    		  if (xmppIDs.size() > 0 && 
		    				  ((ExtendedContact)contact).getId() != ContactDetails.PLACEHOLDER_ID) {
		    			  subscribeItem.setVisible(true);
		    		      XmppContact xmppContact = 
		    		    		  ClientCommonApplication.getInstance().getXmppContactManager().getContact(xmppIDs.get(0));
		    		      
		    		      if (xmppContact != null && !xmppContact.isUnsubscribed()) {
			    		      subscribeItem.setTitle(R.string.contextmenu_unsubscribe);
		    		      } else {
		    			  	  subscribeItem.setTitle(R.string.contextmenu_subscribe);
		    		      }
		    		  } else {
		    			  	subscribeItem.setVisible(false);
		    		  }
		    	    }
		    	}
		    }
		    // Edit and remove appear only for an address-book contact with a positive id. Example:
		    // an address-book contact with id 0 hides both, and XMPP-only contacts hide them too.
		    if ((contact instanceof ExtendedContact) &&
		    		((ExtendedContact)contact).getId() > 0) {
		            if (editItem != null) {
		            	editItem.setVisible(true);
		                editItem.setTitle(R.string.edit);
		            }
		            if (removeItem != null) {
	                	removeItem.setVisible(true);
	                	removeItem.setTitle(R.string.remove);
		            }
		    } else {
	            if (editItem!=null) {
	            	editItem.setVisible(false);
	            }
	            if (removeItem!=null) {
	            	removeItem.setVisible(false);
	            }
		    }
		}
	}
	
    /** {@inheritDoc} */
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
    	Logger.enter(TAG, "onOptionsItemSelected()#started   item=" + item);
    	// The base class handles the item first, and its return value is ignored.
    	super.onOptionsItemSelected(item);
    	final Object contact = contactDetails!=null?contactDetails.getContact():null;
	    if (item.getItemId() == R.id.subscribe) {
	        // Subscribe changes need a live XMPP connection.
	        if (!ClientCommonApplication.getInstance().isXmppConnected()) {
	          Toast.makeText(getActivity(), getString(R.string.connectionlost),
	                  Toast.LENGTH_SHORT).show();
	          return false;
	        }
	        if (contact instanceof XmppContact) {
	        	XmppContact xmppContact =
	        			(XmppContact) contact;
	          if (xmppContact.isUnsubscribed()) {
	            ClientCommonApplication.getInstance().getXmppService()
	                    .subscribe(xmppContact
	                    		.getJid());
	          } else {
	            ClientCommonApplication.getInstance().getXmppService()
	                    .unsubscribe(xmppContact
	                    		.getJid());
	          }
	        } else if (contact instanceof ExtendedContact) {
	        	// For an address-book contact the first JID is used; when the roster has no entry
	        	// for it, the contact counts as unsubscribed and a subscription is requested.
	        	List<String> xmppIDs = 
	        			((ExtendedContact) contact).getJids();
	        	if (xmppIDs.size() > 0) {
		          String xmppID = xmppIDs.get(0);
		          XmppContact xmppContact =
	        		  ClientCommonApplication.getInstance().getXmppContactManager().getContact(xmppID);
		          
		          if (xmppContact != null && !xmppContact.isUnsubscribed()) {
		            ClientCommonApplication.getInstance().getXmppService()
		                    .unsubscribe(xmppID);
		          } else {
		            ClientCommonApplication.getInstance().getXmppService()
		                    .subscribe(xmppID);
		          }
	        	}
	        }
	    }
	    
	    boolean itemResult;
	    if (item.getItemId() == R.id.remove) {
	      // A call log entry is removed through the listener, and the card closes by going back
	      // while the fragment still has a live activity.
	      if (contact instanceof CallLogEntry) {
	    	  itemResult = true;
	          if (this.callLogListener != null) {
	        	  this.callLogListener.onCallLogRemoved((CallLogEntry) contact);
	          }
	          
	          FragmentActivity activity = getActivity();
        	  if (!this.isDetached() && activity != null && !activity.isFinishing()) {
	        	  activity.onBackPressed();
	          }
	      } else if (ClientCommonApplication.getInstance().isXmppConnected()) {
	        // Other contacts are removed only after the user confirms, and only while connected;
	        // the confirmation starts RemoveContactTask.
	        new AppDialog.Builder(getActivity())
	                .setMessage(R.string.deletecontactremind)
	                .setTitle(R.string.contact_delete)
	                .setPositiveButton(R.string.call_ok,
	                        new DialogInterface.OnClickListener() {
	          
	                          @Override
	                          public void onClick(DialogInterface dialog,
	                                  int which) {
	                              dialog.dismiss();
	                              new RemoveContactTask(
	                            		  (Contact)
	          
	                                      contact).execute();
	                          }
	          
	                        })
	                .setNegativeButton(R.string.call_cancel,
	                        new DialogInterface.OnClickListener() {
	          
	                          @Override
	                          public void onClick(DialogInterface dialog,
	                                  int which) {
	                              dialog.dismiss();
	                          }
	          
	                        }).create().show();
	        itemResult = true;
	      } else {
	    	  itemResult = false;
	        Toast.makeText(getActivity(), getString(R.string.connectionlost),
	                Toast.LENGTH_SHORT).show();
	      }
	    } else {
			if (item.getItemId() == R.id.edit) {
		        if (!ClientCommonApplication.getInstance().isXmppConnected()) {
			        itemResult = false;
		            Toast.makeText(getActivity(),
		                    getString(R.string.connectionlost), 
		                    Toast.LENGTH_SHORT).show();
		        } else {
			        itemResult = true;
	        		Intent intent = new Intent(appContext, 
	        				ContactAddActivity.class);
		            intent.putExtra(ContactAddFragment.EXTRA_MODE, 
		                    ContactAddFragment.MODE_EDIT);
		            // The cast relies on onPrepareOptionsMenu showing edit only for address-book
		            // contacts with a positive id.
		            intent.putExtra("extra_contact_id", 
		                    ((ExtendedContact) contact).getId());
		            startActivity(intent);
		        }
			} else {
				itemResult = false;
			}
	    }
	    
	    return itemResult;
	}
	
	@Override
	public synchronized void onXmppContactChanged(XmppContact contact) {
		        String contactJID = contact.getJid();
		        // Marked synchronized, so two roster callbacks do not run through this method at
		        // the same time.
		        syncIfDisplayed(contactJID);
	}

	@Override
	public void onExtendedContactChanged(ExtendedContact contact) {
	        // Address-book changes are matched by their first JID; contacts without a JID are
	        // ignored.
	        if (!contact.getJids().isEmpty()) {
	          syncIfDisplayed(contact.getJids().get(0));
	        }
	}

	private void syncIfDisplayed(String contactJID) {
        if (this.contactDetails!=null) {
          // A sync happens only when the changed JID matches the shown address-book contact's
          // first JID or the shown XMPP contact's JID. Directory contacts and call log entries
          // never sync from here.
          boolean isXmppContactSync = false;
          boolean isDgrContactSync = false;
        	Object contact = contactDetails!=null?contactDetails.getContact():null;
          if (contact instanceof ExtendedContact) {
            if (!((ExtendedContact) contact).getJids().isEmpty() && 
                    ((ExtendedContact) contact).getJids()
            		.get(0).equals(contactJID)) {
            	isXmppContactSync = true;
            }
          }
          
          if (contact instanceof XmppContact) {
	            if (contactJID.equals(
	                    ((XmppContact) contact).getJid())) {
	            	isDgrContactSync = true;
	            }
          }

          if (isXmppContactSync || isDgrContactSync) {
              syncContactInfo();
          }
      }
	}

    /**
     * Try to find if it's modified by or added to addressbook and update
     * contact info accordingly
     */
    private void syncContactInfo() {
    	Logger.enter(TAG, "syncContactInfo()#started");
    	if (contactDetails != null) {
    		Object contactObject = contactDetails.getContact();
    		if (contactObject instanceof Contact) {
            	Contact contactInfo = (Contact) contactObject;
		    	Contact synchronizedContact = null;
		        XmppContactManager xmppContactManager = ClientCommonApplication.getInstance().getXmppContactManager();
		        
		        // A contact with the placeholder id is replaced by a fresh XmppContact
		        // built from its first JID. The JID lookup below can then find the real address
		        // book entry once one exists. The cast to ExtendedContact holds because
		        // placeholders are only created as ExtendedContact in initContactData.
		        if (contactInfo.getId() == ContactDetails.PLACEHOLDER_ID) {
		            contactInfo =
		            		XmppContactManager.createContact(
		            				((ExtendedContact) contactInfo).getJids().get(0));
		        }
		        
		        // For an XMPP contact an address-book entry with the same JID is chosen over the
		        // roster entry, so a contact added to the address book switches the card to that
		        // record. Address-book contacts are reloaded by id.
		        if (contactInfo instanceof XmppContact) {
    	            List<ExtendedContact> contacts =
    	            		xmppContactManager.getAddressBook().findByJid(
    	            				((XmppContact) contactInfo).getJid());
    	            if (contacts != null && !contacts.isEmpty()) {
    		            synchronizedContact = contacts.get(0);
    	            } else {
    	            	synchronizedContact = xmppContactManager.getContact(
    	            			((XmppContact) contactInfo).getJid());
    	            }
		        } else  if (contactInfo instanceof ExtendedContact) {
		            synchronizedContact = xmppContactManager.getAddressBook().findById(
		                ((ExtendedContact) contactInfo).getId());
		        }
		        
		        // When no newer record is found, the wrapper keeps its current item.
		        if (synchronizedContact != null) {
		        	contactDetails.setContact(synchronizedContact);
		        }
		        // The redraw is posted through the handler, since contact-manager callbacks can
		        // arrive off the UI thread. It is skipped if the fragment lost its activity or was
		        // detached meanwhile.
		        handler.post(new Runnable() {
	
					@Override
					public void run() {
				        Logger.enter(TAG, "syncContactInfo()#run()#started");
				        
				        if (getActivity() == null || isDetached()) {
				            return;
				        }
				        
						initContactData();
						
						Logger.exit(TAG, "syncContactInfo()#run()#finished");
					}
		        	
		        });

		        Logger.exit(TAG, "onContactDataChanged()#finished");
    		}
    	}
    }
    
    private void dismissProgressDialog() {
        // Safe to call when no dialog was ever shown or it is already closed.
        if (this.progressDialog != null && this.progressDialog.isShowing()) {
            this.progressDialog.dismiss();
        }
    }
    
	@Override
    public void onDestroy() {
        // Unregisters the listeners added in onCreateView, closes any removal dialog and cancels a
        // running add task before the base class tears down.
        ClientCommonApplication.getInstance().getXmppContactManager().removeXmppContactListener(this);
        ClientCommonApplication.getInstance().getXmppContactManager().removeAddressBookListener(this);
        this.dismissProgressDialog();
        if (this.contactAddTask != null) {
        	this.contactAddTask.cancelTask();
        }
        super.onDestroy();
    }

	@Override
    public void onAddressBookChanged() {
        // Any address-book change triggers a sync, which reloads the shown contact by JID or id.
        this.syncContactInfo();
    }

	@Override
    public void onAddressBookReset() {

        // no op
    }

    /** {@inheritDoc} */
	@Override
    public void onResume() {
		super.onResume();
        // The same login check as onCreate runs on every resume.
        if (!ClientCommonApplication.getInstance().isLoggedIn() && !LoginManager.isLoginInProgress()) {
        	getActivity().finish();
        } else {
            // Refresh the control titles
        	this.callLabel.setText(R.string.text_call);
        	this.chatActionLabel.setText(R.string.chat);
        	this.workPhoneLabel.setText(R.string.work_phone);
        	this.extensionLabel.setText(R.string.work_extension);
        	this.mobileLabel.setText(R.string.mobile_phone);
        	this.homeLabel.setText(R.string.personal_phone);
        	this.confLabel.setText(R.string.dial_in_number);
        	this.confPin1Label.setText(R.string.pre_bridge_conf_id);
        	this.confPin2Label.setText(R.string.pre_bridge_security_pin);
        	this.chatPhoneLabel.setText(R.string.im_address);
        	this.addToImBuddiesLabel.setText(R.string.btn_search_add_to_contacts);
        	this.sendSmsLabel.setText(R.string.send_personal_sms);
        	this.webUrlLabel.setText(R.string.web_url);
            this.myRoomLabel.setText(R.string.my_room);
            
            this.initContactData();
        	this.refreshExtendedContact();
            
            if (this.toolbar != null) {
            	// On phones the toolbar is adjusted to the activity with the title that
            	// initContactData set.
            	ToolbarUtil.adjustForToolbar(getActivity(), getView(), toolbar.getTitle());
            }
        }
    }

    /** Validates the displayed extended contact against the directory in the background */
    private void refreshExtendedContact() {
    	Object contact = contactDetails!=null?contactDetails.getContact():null;
        // Validation runs only for address-book contacts while the directory service and contact
        // validation are both enabled in settings.
        if (contact instanceof ExtendedContact &&
                ClientCommonApplication.getInstance().getSettings().isXsiEnabled() &&
                ClientCommonApplication.getInstance().getSettings().isContactValidationEnabled()) {
        	new Thread() {
				@Override
				public void run() {
					// Validation works on a new ExtendedContact holding the shown contact's
					// fields, its first JID and only the first number of each kind, rather than on
					// the object on screen.
					ExtendedContact contactInfo = 
			                (ExtendedContact) contact;
					// Validate a copy of the contact
		            ExtendedContact contactInfoCopy = 
		                    new ExtendedContact();
		            contactInfoCopy.setId(contactInfo.getId());
		            contactInfoCopy.setDisplayName(contactInfo.getDisplayName());
		            contactInfoCopy.setFavorite(contactInfo.isFavorite());
		            contactInfoCopy.setNickname(contactInfo.getNickname());
		            contactInfoCopy.setFirstName(contactInfo.getFirstName());
		            contactInfoCopy.setLastName(contactInfo.getLastName());
		            contactInfoCopy.setTitle(contactInfo.getTitle());
		            contactInfoCopy.setEmail(contactInfo.getEmail());
		            contactInfoCopy.setCompany(contactInfo.getCompany());
		            contactInfoCopy.setDepartment(contactInfo.getDepartment());
		            contactInfoCopy.setStreet(contactInfo.getStreet());
		            contactInfoCopy.setCity(contactInfo.getCity());
		            contactInfoCopy.setState(contactInfo.getState());
		            contactInfoCopy.setZipCode(contactInfo.getZipCode());
		            contactInfoCopy.setCountry(contactInfo.getCountry());
		            contactInfoCopy.setWebUrl(contactInfo.getWebUrl());
					contactInfoCopy.setNote(contactInfo.getNote());
		            if (!contactInfo.getJids().isEmpty()) {
		                contactInfoCopy.addJid(contactInfo.getJids().get(0));
		            }
		            contactInfoCopy.setFirstName(contactInfo.getFirstName());
		            contactInfoCopy.setLastName(contactInfo.getLastName());
		            if (!contactInfo.getWorkNumbers().isEmpty()) {
		                contactInfoCopy.addWorkNumber(contactInfo.getWorkNumbers().get(0));
		            }
		            if (!contactInfo.getMobileNumbers().isEmpty()) {
		                contactInfoCopy.addMobileNumber(contactInfo.getMobileNumbers().get(0));
		            }
		            if (!contactInfo.getHomeNumbers().isEmpty()) {
		                contactInfoCopy.addHomeNumber(contactInfo.getHomeNumbers().get(0));
		            }
		            if (!contactInfo.getExtensionNumbers().isEmpty()) {
		                contactInfoCopy.addExtensionNumber(contactInfo.getExtensionNumbers().get(0));
		            }
		            if (!contactInfo.getOtherNumbers().isEmpty()) {
		                contactInfoCopy.addOtherNumber(contactInfo.getOtherNumbers().get(0));
		            }
		            if (!contactInfo.getConferenceNumbers().isEmpty()) {
		                contactInfoCopy.addConferenceNumber(contactInfo.getConferenceNumbers().get(0));
		            }
		            
		            ClientCommonApplication app = ClientCommonApplication.getInstance();
		            XsiClient service = app.getXsiClient();
		            boolean validContact = false;
		            // A contact without a JID counts as invalid, and so does a failed directory
		            // lookup.
		            if (!contactInfoCopy.getJids().isEmpty()) {
                        try {
		                      validContact = ContactUtils.isValidContact(false, contactInfoCopy,
		                              service.getDirectoryEntry(contactInfoCopy.getJids().get(0)));
                        } catch (XsiException e) {
                            // The contact could not be looked up in XSI
		                    validContact = false;
                        }
		            }
		
		            // The avatar is reloaded, keyed by the first JID, only when the contact
		            // validated, the address-book schema is valid and the fragment still has a
		            // live activity.
		            if (validContact && app.getXmppContactManager().getAddressBook()
		                    .isSchemaValid() &&
		                    !isDetached() && getActivity() != null && !getActivity().isFinishing()) {
		                getActivity().runOnUiThread(new Runnable() {
		                    @Override
		                    public void run() {
		                        avatarLoader.loadAvatar(
		                        		contactInfoCopy.getJids().get(0), avatarView,
		                                ContactUtils.getShortName(contactInfoCopy));
		                    }
		                });
		            }
				}
        	}.start();
        }
    }

    /** @inheritDoc */
    @Override
    protected View getFocusView() {
        // The focus pool layout is the view the base class uses for focus.
        return this.focusPoolLayout;
    }

    /** Opens the mail application for the clicked e-mail address */
    @Override
    public final void onEmailClicked(String email) {
        // Opens a mail composer addressed to the tapped address with an empty body.
        Intent intent = new Intent(Intent.ACTION_SENDTO, Uri.fromParts("mailto", email, null));
        intent.putExtra(Intent.EXTRA_TEXT, "");
        startActivity(intent);
    }

    /** Returns the work number of the contact, or its directory number when there is none */
    private static String getPreferredNumber(XsiContact contactInfo) {
        // Example: an empty work number with directory number D gives D, a work number W gives W,
        // and no work or directory number gives an empty string. A null contact also gives an
        // empty string.
        if (contactInfo == null) {
            return "";
        }
        if (StringUtils.isEmpty(contactInfo.getWorkNumber())) {
            return contactInfo.getDirectoryNumber() != null ? contactInfo.getDirectoryNumber().getNumber() : "";
        }
        return contactInfo.getWorkNumber();
    }

    /** Formats the time of a call log entry */
    private String formatCallTime(Date date) {
        // A null date gives an empty string. Today's calls use the today template with the time
        // only, older calls use the other template with date and time. If filling a template
        // throws, the template string is used without arguments.
        StringBuilder builder = new StringBuilder();
        if (date != null) {
            if (DateUtils.isToday(date.getTime())) {
                String today;
                try {
                    today = getActivity().getString(R.string.calllog_title_today,
                            DateFormat.getTimeInstance().format(date));
                } catch (Exception e) {
                    today = getActivity().getString(R.string.calllog_title_today);
                }
                builder.append(today);
            } else {
                String notToday;
                try {
                    notToday = getActivity().getString(R.string.calllog_title_not_today,
                            DateFormat.getDateInstance().format(date), DateFormat.getTimeInstance().format(date));
                } catch (Exception e) {
                    notToday = getActivity().getString(R.string.calllog_title_not_today);
                }
                builder.append(notToday);
            }
        }
        return builder.toString();
    }

    @Override
    public final void onContactAdded() {
        // Hides the add-to-IM row once an add reports success, as long as the view exists and the
        // fragment is attached.
        if (getActivity() != null && !isDetached() && addToImBuddiesLayout != null) {
            addToImBuddiesLayout.setVisibility(View.GONE);
        }
    }
    
    /** Looks up the bridge of an XSI contact and shows its room number */
    private final class BridgeIdLookupTask extends AsyncTask<Void, Void, XsiContact> {
    
        /**
         * The contact whose bridge is looked up; onPostExecute compares it with the shown item
         * before applying the result.
         */
        private XsiContact contactInfo;
        public BridgeIdLookupTask(XsiContact contactInfo) {
            super();
            this.contactInfo = contactInfo;
        }
        
        @Override
        protected XsiContact doInBackground(Void... params) {
        	return this.lookupBridgeInfo();
        }

        @Override
        protected void onPostExecute(XsiContact result) {
            super.onPostExecute(result);
            // Results for a contact that is no longer shown are dropped. The comparison is by
            // identity, so switching to another contact before the lookup returns does not show
            // the old room.
            if (contactDetails!=null && contactInfo == contactDetails.getContact()) {
                String bridgeId = contactInfo.getBridgeId();
                // A successful lookup replaces the bridge id with the result's work number, or
                // failing that its extension, and stores it in lastDisplayedUri. A result with
                // neither stores the bridge id itself.
                if (result != null) {
                    if (!StringUtils.isEmpty(result.getWorkNumber())) {
                        bridgeId = result.getWorkNumber();
                    } else if (!StringUtils.isEmpty(result.getExtension())) {
                        bridgeId = result.getExtension();
                    }
                    lastDisplayedUri = bridgeId;
                } else {
                    lastDisplayedUri = "";
                    // After a failed lookup the host part is cut off for display. Example: bridge
                    // id B@H with room R shows "B;R", and lastDisplayedUri stays empty, so a room
                    // call builds a SIP URI.
                    if (bridgeId.contains("@")) {
                    	bridgeId = bridgeId.substring(0, bridgeId.indexOf('@'));
                    }
                }

                myRoomNumberText.setText(String.format("%s;%s",
                        bridgeId, contactInfo.getRoomId()));
                myRoomLayout.setVisibility(View.VISIBLE);
            	// With calling disabled the room row still shows its number, but its buttons are
            	// INVISIBLE and the room action is left as it was.
            	if (FeatureManager.isCallingEnabled()) {
                    myRoomButtonsLayout.setVisibility(View.VISIBLE);
    				roomLabel.setCompoundDrawablesWithIntrinsicBounds(null, 
    						ViewUtils.getTintedDrawable(R.drawable.myroom_call, R.color.PrimaryButton), null,
    							null);
    				roomLabel.setText(R.string.call_room);
    				roomLabel.setVisibility(View.VISIBLE);
            	} else {
                    myRoomButtonsLayout.setVisibility(View.INVISIBLE);
            	}
            }
        }
    
    	private XsiContact lookupBridgeInfo() {
    	  // A directory error is logged and gives null, which onPostExecute treats as a failed
    	  // lookup.
    	  XsiContact result = null;
    	  try {
    		  result =
	              ClientCommonApplication.getInstance().getXsiClient()
	                      .getBridgeInfo(contactInfo.getBridgeId());
    		  
    	  } catch (XsiException e) {
    		  Logger.error(TAG, "XsiException in BridgeIdLookupTask", e);
    	  }
    	  
    	  return result;
      }
    }

    /** AsyncTask implementation class for deleting a single contact */
    protected final class RemoveContactTask extends
            AsyncTask<Void, Void, Boolean> {
        /**
         * The contact chosen in the confirmation dialog; the task removes it from the roster,
         * chats and address book.
         */
        private Contact contact;

        public RemoveContactTask(Contact contact) {
        	super();
        	this.contact = contact;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            // No progress dialog is shown when the fragment is already gone.
            if (getActivity() == null || isDetached()) {
                return;
            }
            String progressMessage = getString(R.string.processing);
            progressDialog = ProgressDialog.show(getActivity(), "",
            		progressMessage, true);
        }

        @Override
        protected Boolean doInBackground(Void... params) {
        	
        	return this.performRemoval();
       }

        @Override
        protected void onPostExecute(Boolean result) {
            // The dialog is closed first. A failure shows a toast; a success notifies listeners
            // and leaves the card by going back, unless the fragment was detached.
            dismissProgressDialog();
            if (!isDetached()) {
                if (!result) {
                    Toast.makeText(appContext,
                    		R.string.removecontactfailure,
                            Toast.LENGTH_SHORT).show();
                } else {
                	notifyContactRemoved();
                	Activity activity = getActivity();
                	if (activity != null) {
                		activity.onBackPressed();
                	}
                }
            }
        }

		private Boolean performRemoval() {
			Boolean result;
	    	// Returns false at once when the fragment has no activity or is detached, so nothing
	    	// is removed.
	    	if (getActivity() == null || isDetached()) {
	    		result = false;
	    	} else {
	            ClientCommonApplication app = ClientCommonApplication.getInstance();
	            
	            XmppContactManager xmppContactManager = app.getXmppContactManager();
	            
	            // An XMPP contact is removed from the roster and its chat closed by JID.
	            if (this.contact instanceof XmppContact) {
	        	  xmppContactManager.removeContact(((XmppContact)this.contact).getJid());
	              ChatManager.getInstance().removeChat(((XmppContact)this.contact).getJid());
	            } else
		        if (this.contact instanceof ExtendedContact) {
	        	  ExtendedContact extendedContact = 
	        			  (ExtendedContact)this.contact;
		          if (!extendedContact.getJids().isEmpty()) {
			        String xmppId = extendedContact.getJids().get(0);
			        xmppContactManager.removeContact(xmppId);
			        ChatManager.getInstance().removeChat(xmppId);
			        // Polls every 5 s for at most 60 s, which is at most 12 sleeps, until the
			        // roster no longer holds the JID. An interrupt just moves on to the next
			        // check.
			        int count = 0;
			        // Wait until the contact is gone, at most one minute
			        while (xmppContactManager.getContact(xmppId) != null && count < 60000) {
			        	try {
							Thread.sleep(5000);
						} catch (InterruptedException e) {
						}
			        	count += 5000;
			        }
		          }
		          AddressBook xmppAddressBook = 
		                  xmppContactManager.getAddressBook();
		          // After the roster step, the contact is removed from the local address book,
		          // deleted on the server through the XMPP service, and listeners are told the
		          // contacts changed.
		          xmppAddressBook.removeContact(extendedContact);
		          app.getXmppService().deleteContact(extendedContact, xmppAddressBook);

		          xmppContactManager.notifyContactsChanged();
	            }
	            // Reports success for any attached case, including an item of neither kind, for
	            // which nothing was removed.
	            result = true;
	    	}
	        
			return result;
		}
    }
}
