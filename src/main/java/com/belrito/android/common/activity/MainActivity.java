/*
 * Runs the app's home screen after login. It builds a tab strip from the configuration (contacts,
 * dialpad, chat, history, rooms), a navigation drawer headed by the user's own presence, and
 * detail panels placed by FragmentHelper, with two panes on tablets and one on phones. Chat, call,
 * contact, room and connection services call back into it through the listener interfaces it
 * implements, and many of those callbacks hand UI work to messageHandler, badgeHandler or
 * runOnUiThread. A chooser request in chooserRequest removes the chat and rooms tabs and sends
 * selections to the in-call contact chooser instead of to contact cards. onCreate registers the
 * listeners and builds the tabs, onPostResume resumes messageHandler, onPause pauses it again, and
 * onDestroy removes the registrations.
 */
package com.belrito.android.common.activity;

import android.app.ProgressDialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.LayerDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.support.design.widget.TabLayout;
import android.support.v4.app.Fragment;
import android.support.v4.content.ContextCompat;
import android.support.v4.view.GravityCompat;
import android.support.v4.view.ViewPager;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.ActionBar;
import android.support.v7.app.ActionBarDrawerToggle;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.Toolbar;
import android.text.ClipboardManager;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.HapticFeedbackConstants;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager;
import android.view.accessibility.AccessibilityEvent;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.belrito.android.base.IntentFactory;
import com.belrito.android.base.PausableHandler;
import com.belrito.android.text.StringUtils;
import com.belrito.android.common.adapters.DrawerMenuAdapter;
import com.belrito.android.common.adapters.TabsAdapter;
import com.belrito.android.common.calls.Call;
import com.belrito.android.common.calls.CallHelper;
import com.belrito.android.common.calls.controller.CallController;
import com.belrito.android.common.calls.controller.ChooserMode;
import com.belrito.android.common.calls.controller.ICallRequestMode;
import com.belrito.android.common.chat.ChatBean;
import com.belrito.android.common.chat.ChatManager;
import com.belrito.android.common.chat.GroupChatBean;
import com.belrito.android.common.chat.SingleChatBean;
import com.belrito.android.common.config.FeatureFlags;
import com.belrito.android.common.config.TabInfo;
import com.belrito.android.common.config.UcConfiguration;
import com.belrito.android.common.config.UserPreferences;
import com.belrito.android.common.connection.Call911Manager;
import com.belrito.android.common.connection.ConnectionManager;
import com.belrito.android.common.core.LicenseManager;
import com.belrito.android.common.core.UrlSchemeEvent;
import com.belrito.android.common.fragments.ChatCallFragment;
import com.belrito.android.common.fragments.ChatFragment;
import com.belrito.android.common.fragments.ColorizedToolbar;
import com.belrito.android.common.fragments.CommunicationFragment;
import com.belrito.android.common.fragments.ContactAddFragment;
import com.belrito.android.common.fragments.ContactCardFragment;
import com.belrito.android.common.fragments.ContactListFragment;
import com.belrito.android.common.fragments.FragmentHelper;
import com.belrito.android.common.fragments.InCallContactChooserFragment;
import com.belrito.android.common.images.avatars.AvatarLoader;
import com.belrito.android.common.listeners.BackPressListener;
import com.belrito.android.common.listeners.CallActionListener;
import com.belrito.android.common.listeners.CallLogChangedListener;
import com.belrito.android.common.listeners.CallLogListener;
import com.belrito.android.common.listeners.ChatActionListener;
import com.belrito.android.common.listeners.ChatListListener;
import com.belrito.android.common.listeners.CommunicationListener;
import com.belrito.android.common.listeners.ConnectionCallback;
import com.belrito.android.common.listeners.ConnectionStateListener;
import com.belrito.android.common.listeners.ContactActionListener;
import com.belrito.android.common.listeners.ContactChangeListener;
import com.belrito.android.common.listeners.ContactGroupListener;
import com.belrito.android.common.listeners.ContactSelectionListener;
import com.belrito.android.common.listeners.DialpadListener;
import com.belrito.android.common.listeners.GuestLinkListener;
import com.belrito.android.common.listeners.RoomActionListener;
import com.belrito.android.common.listeners.XsiCallListener;
import com.belrito.android.common.login.LoginActivity;
import com.belrito.android.common.notifications.NotificationCenter;
import com.belrito.android.common.view.header.HeaderListener;
import com.belrito.android.display.PixelConverter;
import com.belrito.android.contacts.XmppContactManager;
import com.belrito.android.groupchat.DefaultXmppListener;
import com.belrito.android.groupchat.GroupChatListener;
import com.belrito.android.groupchat.PresenceManager;
import com.belrito.android.groupchat.RosterListener;
import com.belrito.android.groupchat.XmppConnectionListener;
import com.belrito.android.groupchat.XmppContact;
import com.belrito.android.util.Logger;
import com.belrito.android.utils.MessageUtils;
import com.belrito.android.xsilibrary.core.CallLogEntry;
import com.belrito.android.xsilibrary.core.UserProfileData;
import com.belrito.android.xsilibrary.directory.XsiContact;
import com.belrito.ucone.androidtablet.R;
import com.belrito.xmpp.android.extended.AddressBook;
import com.belrito.xmpp.android.extended.ContactGroup;
import com.belrito.xmpp.android.extended.ExtendedContact;
import com.belrito.xmpp.android.model.Room;
import com.belrito.xmpp.android.model.contact.Contact;
import com.welmelin.android.common.tabs.CallLogTabFragment;
import com.welmelin.android.common.tabs.ChatTabFragment;
import com.welmelin.android.common.tabs.ContactsTabFragment;
import com.welmelin.android.common.tabs.DialpadTabFragment;
import com.welmelin.android.common.tabs.RoomsTabFragment;
import com.welmelin.android.common.tabs.TabFragment;
import com.welmelin.android.common.ui.setting.CallSettingsActivity;
import com.welmelin.android.common.ui.setting.PreferencesActivity;
import com.welmelin.android.common.utils.AppInitializer;
import com.welmelin.android.common.utils.ContactUtils;
import com.welmelin.android.common.utils.PresenceUtils;
import com.welmelin.android.common.utils.UiUtils;
import com.welmelin.android.common.utils.ViewUtils;

import java.util.ArrayList;

import org.belrito.common.application.ClientCommonApplication;
import org.jivesoftware.smackx.GroupChatInvitation;
import org.jivesoftware.smackx.muc.MultiUserChat;

/**
 * The activity is itself the listener for every interface it implements, so each registration
 * passes this. Each listener added in onCreate or onResume has a matching removal in onDestroy,
 * and any new registration needs both halves.
 */
public class MainActivity extends BaseActivity implements MainScreen,
		ChatActionListener, RoomActionListener, CallActionListener, ContactActionListener, ContactSelectionListener,
		ContactGroupListener, ChatListListener, XsiCallListener, DialpadListener,
		CallLogListener, ContactChangeListener, GuestLinkListener, CommunicationListener, ConnectionStateListener,
		ContactListFragment.Listener, HeaderListener, XmppConnectionListener, GroupChatListener, RosterListener,
		ContactsTabFragment.Listener {

	static final String LOG_TAG = Logger.getTag(MainActivity.class);

	private Toolbar toolbar;

	// Navigation drawer
	private DrawerLayout drawerLayout;
	/**
	 * The drawer view that every open and close call targets. drawerToggle links the toolbar's
	 * navigation button to the drawer, and onPostCreate syncs it only when a session exists.
	 */
	private View leftDrawer;
	private ActionBarDrawerToggle drawerToggle;

	// left drawer views
	private ImageView ownAvatarView;
	/**
	 * Views in the own-presence row, which is shown as the drawer list's header;
	 * updatePresenceHeader and onAvatarChanged fill them.
	 */
	private TextView ownNameView;
	private TextView ownStatusView;
	private TextView ownLocationView;
	private TextView ownMessageView;
	private View signOutView;

	// Custom header for tablet actionbar
	private ImageButton fullScreenButton;
	/**
	 * Header views inside the tablet toolbar's custom view. They, and fullScreenButton, are
	 * assigned only in the tablet branch of onCreate, so on phones they stay null and the header
	 * setters must only be called in a tablet layout.
	 */
	private RelativeLayout customHeader;
	private TextView headerStatusText;
	private ImageView headerBadge;
	private TextView headerTitle;
	private TextView headerCount;

	/**
	 * Package-visible dialogs; dismissDialogs closes whichever is showing, on destroy and on every
	 * XMPP state change.
	 */
	ProgressDialog progressDialog;
	ProgressDialog loadingDialog;

	/**
	 * selectedTabTag starts as the configured default tab and falls back to defaultTabTag when
	 * that tab is not added. defaultTabTag is the tag of the first tab actually added, and it
	 * stays null until then.
	 */
	private String selectedTabTag;	
	private String defaultTabTag;
	
	// Menu related stuff
	private ListView drawerList;
	/**
	 * Built from the menu ids collected in onCreate; DrawerItemClickListener asks it to turn a
	 * list index back into one of those ids.
	 */
	private DrawerMenuAdapter drawerAdapter;

	/**
	 * False while initTabs adds tabs. FragmentTabListener reads it to hold back the rooms tab's
	 * onTabSelected during that build, unless rooms is the chosen tab.
	 */
	private boolean tabsInitialized;
	/**
	 * The call controller's chooser request. While isModeChooser() is true, the screen acts as a
	 * target picker for an ongoing call; exitChooserMode replaces it with a fresh ChooserMode.
	 */
	private ICallRequestMode chooserRequest;

	/**
	 * When set, it is asked first in onBackPressed. If it returns true, all other back handling is
	 * skipped, including leaving chooser mode and hiding the keyboard.
	 */
	private BackPressListener backPressListener;

	/**
	 * Shows, reuses and removes the detail fragments (communication, contact card, chooser,
	 * welcome) by string tag over left_panel and right_panel. Its last constructor argument is
	 * true on phones.
	 */
	private FragmentHelper fragmentHelper;
	/**
	 * Receives intents, configuration changes and pause/resume calls. onResume registers it with
	 * CallController for active-call updates, and onDestroy removes it.
	 */
	private CallScreenHelper callScreenHelper;
	/**
	 * A strip that lists ongoing calls. The call refresh in messageHandler creates its adapter the
	 * first time calls exist and shows the strip only outside chooser mode.
	 */
	LinearLayout currentCallsLayout;
	ListView currentCallsList;
	CurrentCallsAdapter currentCallsAdapter;

	// Chat
	private NotificationCenter.Listener chatListener;

	/**
	 * Banner that updateConnectivityBanner shows with one message or hides.
	 */
	private RelativeLayout connectivityBar;
	private TextView connectivityLabel;

	/**
	 * Replaced on every initTabs call. Tab fragments are found through it by tag ("contacts",
	 * "call", "im", "history", "rooms"). Every lookup here is checked for null, because a tab may
	 * not exist under the current license, configuration or chooser mode.
	 */
	TabsAdapter tabsAdapter;
	private ViewPager pager;
	private TabLayout tabLayout;

	/**
	 * Field initializers run when the activity object is constructed, before onCreate, so the
	 * application singleton and its managers must already exist by then.
	 */
	ClientCommonApplication application = ClientCommonApplication.getInstance();
	private ConnectionManager connectionManager = application.getConnectionManager();
	private AvatarLoader avatarLoader = application.getAvatarLoader();
	private PresenceManager presenceManager = application.getPresenceManager();

	/**
	 * Once posted, this runnable logs the focused view at verbose level and reposts itself every
	 * 1000 ms, so it keeps running until it is removed from focusLogHandler.
	 */
	private Handler focusLogHandler = new Handler();
	private Runnable focusLogger = new Runnable() {
		@Override
		public final void run() {
			View v = getCurrentFocus();
			if (v != null)
				Logger.verbose("CURRENT FOCUS", v.toString());
			focusLogHandler.postDelayed(focusLogger, 1000L);
		}
	};

	/**
	 * Carries UI work that can be requested from any thread: 5 opens the chat whose id is in obj,
	 * 8 and 10 select the chat tab, 19 shows screen sharing for the chat id in obj, and 13
	 * refreshes call and chooser state. onPause pauses it and onPostResume resumes it.
	 */
	private PausableHandler messageHandler = new PausableHandler() {
		@Override
		protected final boolean storeMessage(Message msg) {
			// PausableHandler asks this for each message. Only 13, the call-state refresh, answers
			// false; its handling re-reads all call state from the controller, so any later
			// refresh covers one that was not stored.
			return msg.what != 13;
		}

		@Override
		protected final void processMessage(Message msg) {
		
			// Message codes are checked one by one here; a code with no branch is ignored.
			if (msg.what == 5) {
				String sipUri = (String) msg.obj;
				openChatByUri(sipUri);

			} else if (msg.what == 8) {
				resetChatTab();

			} else if (msg.what == 10) {
				resetChatTabOnDelete();

			} else if (msg.what == 19) {
		
				String sessionId = (String) msg.obj;
				// Screen sharing is shown only while XMPP is connected and the communication panel
				// is already on screen; otherwise the message has no effect.
				if (application.isXmppConnected()) {
					ChatBean chatBean = ChatManager.getInstance().getChat(sessionId);
					Logger.info(LOG_TAG, "[screen-sharing] onScreenSharingInfoReceived " + sessionId);
		
					if (fragmentHelper.isFragmentShown("COMMUNICATION_FRAGMENT_TAG")) {
						CommunicationFragment communicationFragment = getCommunicationFragment();
						if (communicationFragment != null) {
							fragmentHelper.showFragment("COMMUNICATION_FRAGMENT_TAG");
							communicationFragment.showScreenSharing(chatBean);
						}
					}
				}

			} else if (msg.what == 13) {
				// The refresh is posted again to the UI thread, and it reads chooserRequest and
				// the call list fresh each time, so several queued refreshes all end in the same
				// state.
				runOnUiThread(new Runnable() {
					@Override
					public void run() {
						// A request whose call is gone leaves chooser mode, as Cancel and back do.
						if (isChooserMode() && application.getCallController().getSipCallManager()
								.getCall(chooserRequest.getCallId()) == null) {
							exitChooserMode();
							fragmentHelper.removeFragment("CONTACT_CHOOSER_FRAGMENT_TAG");
							InCallContactChooserFragment.dismissChooser();
						}
						// isChooser is read after the possible exit above, so the three tabs learn
						// the final mode.
						boolean isChooser = isChooserMode();
						ContactsTabFragment contactFragment = (ContactsTabFragment) tabsAdapter.getFragment("contacts");
						if (contactFragment != null) {
							contactFragment.setChooserMode(isChooser);
						}

						DialpadTabFragment dialpadFragment = (DialpadTabFragment) tabsAdapter.getFragment("call");
						if (dialpadFragment != null) {
							dialpadFragment.setChooserMode(isChooser);
						}

						CallLogTabFragment callLogFragment = (CallLogTabFragment) tabsAdapter.getFragment("history");
						if (callLogFragment != null) {
							callLogFragment.setChooserMode(isChooser);
						}

						// The strip appears only when at least one call exists and no chooser is
						// picking a target for one; with no calls it is always hidden.
						ArrayList<Call> allCalls = application.getCallController()
								.getAllCalls();
						if (allCalls.isEmpty() == false) {
							if (currentCallsAdapter == null) {
								currentCallsAdapter = new CurrentCallsAdapter(MainActivity.this);
								currentCallsList.setAdapter(currentCallsAdapter);
							} else {
								currentCallsAdapter.refresh();
							}
							if (isChooser == false) {
								currentCallsLayout.setVisibility(View.VISIBLE);
							} else {
								currentCallsLayout.setVisibility(View.GONE);
							}

						} else {
							currentCallsLayout.setVisibility(View.GONE);
						}

						// For a SIP chooser request, two cases make the request stale and end
						// chooser mode. The first is a new-call request while more than one call
						// exists, for example REQUEST_NEW_CALL with calls A and B both up. The
						// second is any other request type whose call is no longer the
						// controller's current call.
						if (isChooser
								&& chooserRequest
								.getCallType() == ICallRequestMode.CALL_TYPE_SIP) {

							boolean isNewCallRequestWithMoreThanOneCall = false;
							boolean isOtherRequestAndNotCurrentCall = false;
							if (chooserRequest
									.getRequestType() == ICallRequestMode.REQUEST_NEW_CALL
									&& allCalls.size() > 1) {
								isNewCallRequestWithMoreThanOneCall = true;
							}
							if (chooserRequest
									.getRequestType() != ICallRequestMode.REQUEST_NEW_CALL
									&& application.getCallController()
									.isCurrentCall(chooserRequest.getCallId()) == false) {
								isOtherRequestAndNotCurrentCall = true;
							}
							if (isNewCallRequestWithMoreThanOneCall
									|| isOtherRequestAndNotCurrentCall) {
								exitChooserMode();

								// Tablets only remove the chooser panel. Phones dismiss the
								// separate chooser screen and, if a current call exists, hide the
								// chooser in callScreenHelper and show that call with focusOnCall
								// false.
								if (application.isTablet()) {
									fragmentHelper
									.removeFragment("CONTACT_CHOOSER_FRAGMENT_TAG");
								} else {
									InCallContactChooserFragment.dismissChooser();

									Call currentCall = application.getCallController()
											.getCurrentCall();
									if (currentCall != null) {
										callScreenHelper
										.hideChooser();
										showCurrentCall(currentCall,
												false);
									}
								}
							}
						}
					}
				});
			}
		}
	};

	/**
	 * Codes come in arrived/read pairs: 0 and 1 for chat, 2 and 3 for voicemail, 4 and 5 for
	 * missed calls. Each pair re-reads its count from ChatManager or the application, so msg.obj
	 * is ignored and both codes of a pair do the same work.
	 */
	private Handler badgeHandler = new Handler() {
		@Override
		public final void handleMessage(Message msg) {
			if (msg.what == 0 || msg.what == 1) {
				int unreadMessageAmount = ChatManager.getInstance().getUnreadCount();
				updateChatBadge(unreadMessageAmount);
				refreshChatTab();
			} else if (msg.what == 2 || msg.what == 3) {
				int unreadVMAmount = application.getUnreadVoicemailCount();
				updateVoicemailBadge(unreadVMAmount);
			} else if (msg.what == 4 || msg.what == 5) {
				int missedCallAmount = application.getMissedCallCount();
				updateMissedCallBadge(missedCallAmount);
			}
		}
	};

	/**
	 * Runs on the worker thread started by the sign-out row. Tab fragments are released first, on
	 * the UI thread. Then LoginActivity is started with the logout action, and this activity
	 * finishes.
	 */
	private void disconnectFromServer() {
		Logger.info(LOG_TAG, "[reconnect] disconnectFromServer");
		if (tabsAdapter != null) {
			releaseTabs(tabsAdapter);
		}
		Intent intent = IntentFactory.createIntent(this, LoginActivity.class);
		intent.setAction("com.belrito.android.common.login.LoginActivity.ACTION_LOGOUT");
		startActivity(intent);
		finish();
		Logger.info(LOG_TAG, "[reconnect] disconnectFromServer finish");
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {

		Logger.debug(LOG_TAG,
				"onCreate()#started this=" + toString()
				);

		// null is passed instead of savedInstanceState, so the fragment manager brings back no
		// fragments from an earlier instance and the tabs and panels below are built fresh.
		// onRestoreInstanceState is also left empty.
		super.onCreate(null);

		// Without both a live login and a loaded configuration, the method branches. With no saved
		// session, the launcher takes over and this activity finishes. With a session, the
		// connection manager reconnects and setup continues. onNewIntent and onResume repeat the
		// same check.
		if (!(application.isLoggedIn() && application.isConfigurationLoaded())) {
			if (!UserPreferences.hasSavedSession()) {
				Intent intent = IntentFactory.createIntent(this, LauncherActivity.class);
				startActivity(intent);
				finish();
				return;
			} else {
				connectionManager.registerListener(this);
				connectionManager.reconnect();
			}
		}

		ClientCommonApplication.setMainActivity(this);

		// A 32-bit window format with no alpha channel.
		getWindow().setFormat(PixelFormat.RGBX_8888);

		connectionManager.registerListener(this);

		// The XMPP service reports to this activity from here on; onDestroy puts
		// DefaultXmppListener back in its place.
		application.getXmppService().setListener(this);

		// AppInitializer runs off the main thread; InitThread logs its exceptions and does not
		// rethrow them.
		new InitThread().start();

		// A dialog that was queued while no activity could show it is displayed now through
		// DialogActivity, in a new task.
		if (DialogActivity.hasPendingDialog()) {

			Logger.info(LOG_TAG, "MainActivity:start dialog activity");

			Intent dialogIntent = new Intent(this, DialogActivity.class);
			dialogIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK
					| Intent.FLAG_ACTIVITY_SINGLE_TOP);
			this.startActivity(dialogIntent);

		}

		setContentView(R.layout.main);

		callScreenHelper = new CallScreenHelper(this);

		// Picks up a chooser request that is already set on the call controller, so the screen can
		// open straight into chooser mode.
		chooserRequest = application.getCallController()
				.getChooserMode();

		fragmentHelper = new FragmentHelper(
				getSupportFragmentManager(),
				findViewById(R.id.left_panel),
				findViewById(R.id.right_panel),
				!ClientCommonApplication.getInstance().isTablet());

		// Tablets show the right panel with the welcome fragment in it; phones hide the right
		// panel and its separator.
		if (application.isTablet()) {
			findViewById(R.id.right_panel).setVisibility(View.VISIBLE);
			fragmentHelper
			.showFragment("WELCOME_FRAGMENT_TAG");
		} else {
			findViewById(R.id.right_separator).setVisibility(View.GONE);
			findViewById(R.id.right_panel).setVisibility(View.GONE);
		}

		ChatManager.getInstance().addListener(this);
		application.getXmppContactManager().addContactChangeListener(this);

		connectivityBar = (RelativeLayout) findViewById(R.id.connectivity_bar);
		connectivityLabel = (TextView) findViewById(R.id.connectivity_label);

		currentCallsLayout = (LinearLayout) findViewById(R.id.current_calls_layout);
		currentCallsList = (ListView) findViewById(R.id.current_calls);

		View actionbarCustomView = null;
		// On tablets, the phone toolbar and tab strip are hidden. A separate toolbar takes their
		// place, carrying a custom view with its own tab strip, full-screen button and header, so
		// tabLayout refers to a different view on each kind of device.
		if (application.isTablet()) {
			findViewById(R.id.main_tool_bar).setVisibility(View.GONE);
			findViewById(R.id.tab_layout).setVisibility(View.GONE);
			toolbar = (Toolbar) findViewById(R.id.main_tablet_tool_bar);
			toolbar.setVisibility(View.VISIBLE);
			LayoutInflater inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			actionbarCustomView = inflater.inflate(
					R.layout.tablet_action_bar_custom_view, null);
			Toolbar.LayoutParams layoutParams = new Toolbar.LayoutParams(Toolbar.LayoutParams.MATCH_PARENT,
					Toolbar.LayoutParams.MATCH_PARENT);
			toolbar.addView(actionbarCustomView, layoutParams);
			tabLayout = (TabLayout) actionbarCustomView
					.findViewById(R.id.tab_layout);

			fullScreenButton = (ImageButton) actionbarCustomView
					.findViewById(R.id.full_screen_button);
			// The description reports full screen as off while the left panel is visible, and as
			// on while it is hidden.
			if (findViewById(R.id.left_panel).getVisibility() == View.VISIBLE) {
				fullScreenButton.setContentDescription(getString(R.string.accessibility_fullscreen) + "\n" 
						+ getString(R.string.accessibility_off));
			} else {
				fullScreenButton.setContentDescription(getString(R.string.accessibility_fullscreen) + "\n" 
						+ getString(R.string.accessibility_on));
			}

			// Toggles the left panel and its separator, then swaps the icon and spoken state to
			// match. onPrepareOptionsMenu sets the same icon and description from the panel state
			// whenever the menu is rebuilt.
			fullScreenButton.setOnClickListener(new View.OnClickListener() {
				@Override
				public final void onClick(View v) {
					View leftFrame = findViewById(R.id.left_panel);
					if (leftFrame.getVisibility() == View.VISIBLE) {
						leftFrame.setVisibility(View.GONE);
						findViewById(R.id.right_separator)
						.setVisibility(View.GONE);
						fullScreenButton.setImageResource(R.drawable.action_shrink_left_selector);
						fullScreenButton.setContentDescription(getString(R.string.accessibility_fullscreen) + "\n" 
								+ getString(R.string.accessibility_on));
					} else {
						leftFrame.setVisibility(View.VISIBLE);
						findViewById(R.id.right_separator)
						.setVisibility(View.VISIBLE);
						fullScreenButton.setImageResource(R.drawable.action_expand_left_selector);
						fullScreenButton.setContentDescription(getString(R.string.accessibility_fullscreen) + "\n" 
								+ getString(R.string.accessibility_off));
					}
				}
			});

			// A long press gives haptic feedback and shows the label as a toast tooltip. Returning
			// true marks the long press as handled.
			fullScreenButton.setOnLongClickListener(new View.OnLongClickListener() {
				@Override
				public final boolean onLongClick(View view) {
					view.performHapticFeedback(HapticFeedbackConstants.LONG_PRESS);
					showTooltip(view, getString(R.string.accessibility_fullscreen));
					return true;
				}
			});

			customHeader = (RelativeLayout) actionbarCustomView
					.findViewById(R.id.header);
			headerStatusText = (TextView) customHeader
					.findViewById(com.google.android.gms.R.id.status_text);
			headerBadge = (ImageView) customHeader
					.findViewById(R.id.header_badge);
			headerTitle = (TextView) customHeader
					.findViewById(R.id.header_title);
			headerCount = (TextView) customHeader
					.findViewById(R.id.header_count);
		} else {
			toolbar = (Toolbar) findViewById(R.id.main_tool_bar);
			tabLayout = (TabLayout) findViewById(R.id.tab_layout);
			tabLayout.setTabMode(TabLayout.MODE_FIXED);
			tabLayout.setTabGravity(TabLayout.GRAVITY_FILL);
		}

		// The listener is added before initTabs, so it also runs for selections made while tabs
		// are being added, because TabLayout selects the first tab added. tabsInitialized guards
		// that phase.
		tabLayout.addOnTabSelectedListener(new FragmentTabListener());

		// Home-as-up gives the drawer toggle a navigation button; updatePresenceHeader later
		// replaces its icon.
		setSupportActionBar(toolbar);
		ActionBar actionBar = getSupportActionBar();
		actionBar.setDisplayShowTitleEnabled(false);
		actionBar.setDisplayShowHomeEnabled(false);
		actionBar.setDisplayUseLogoEnabled(false);
		actionBar.setDisplayHomeAsUpEnabled(true);

		drawerLayout = (DrawerLayout) findViewById(R.id.drawer_layout);
		leftDrawer = findViewById(R.id.left_drawer);

		// Shows ProgressActivity, then disconnects on a new thread. The drawer is closed at once,
		// without waiting for the disconnect.
		findViewById(R.id.left_drawer_sigout_view).setOnClickListener(
				new View.OnClickListener() {
					@Override
					public final void onClick(View v) {
						ProgressActivity.show(MainActivity.this);
						new Thread() {
							@Override
							public void run() {
								disconnectFromServer();
							}
						}.start();
						drawerLayout.closeDrawer(leftDrawer);
					}
				});
		signOutView = findViewById(R.id.left_drawer_sigout_view);
		signOutView.setBackgroundResource(R.drawable.drawer_signout_background);
		((ImageView) signOutView.findViewById(R.id.icon))
		.setImageResource(R.drawable.sidebar_sign_out);
		TextView title = (TextView) signOutView.findViewById(R.id.title);
		title.setTextColor(ContextCompat.getColorStateList(this,
				R.drawable.drawer_signout_text_color));
		title.setText(R.string.signout);
		// The own-presence row is inflated without a parent and is added to the drawer list as its
		// header further down.
		LayoutInflater inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		View presenceView = inflater.inflate(R.layout.own_presence_row, null);
		ownAvatarView = ((ImageView) presenceView.findViewById(R.id.avatar));
		ownNameView = ((TextView) presenceView.findViewById(R.id.name_view));
		ownStatusView = ((TextView) presenceView.findViewById(com.google.android.gms.R.id.status_text));
		ownLocationView = ((TextView) presenceView.findViewById(R.id.location_text));
		ownLocationView.setCompoundDrawablesWithIntrinsicBounds(ViewUtils.getTintedDrawable(R.drawable.profile_location, 
				R.color.SecondaryText),null, null, null);		
		ownMessageView = ((TextView) presenceView.findViewById(R.id.own_message));
		presenceView.findViewById(R.id.buddy_triangle).setVisibility(View.INVISIBLE);
		// Without XMPP, the row shows only the avatar and name and has no click action. With XMPP,
		// a click opens PresenceEditActivity, and the header and navigation icon are filled at
		// once.
		if (!ClientCommonApplication.isXmppEnabled()) {
			ownStatusView.setVisibility(View.GONE);
			ownLocationView.setVisibility(View.GONE);
			ownMessageView.setVisibility(View.GONE);
		} else {
			presenceView.setOnClickListener(new View.OnClickListener() {
				@Override
				public final void onClick(View v) {
					startActivity(
							new Intent(MainActivity.this, PresenceEditActivity.class));
					drawerLayout.closeDrawer(leftDrawer);
				}
			});
			updatePresenceHeader(true);
		}
		avatarLoader.addListener(this);

		// Wraps the presence row and a 4 dp shadow strip in one vertical layout, which becomes the
		// list's single header. It is selectable only with a presence license, which matches the
		// position 0 check in DrawerItemClickListener.
		final LinearLayout headerLayout = new LinearLayout(this);
		headerLayout.setLayoutParams(new AbsListView.LayoutParams(
				AbsListView.LayoutParams.MATCH_PARENT, AbsListView.LayoutParams.MATCH_PARENT));
		headerLayout.setOrientation(LinearLayout.VERTICAL);

		headerLayout.addView(presenceView);

		View shadowView = new View(this);
		PixelConverter pixelConverter = new PixelConverter(this);
		int shadowHeight = pixelConverter.dpToPixels(4);
		shadowView.setLayoutParams(new AbsListView.LayoutParams(
				AbsListView.LayoutParams.MATCH_PARENT, shadowHeight));
		shadowView.setBackgroundColor(ContextCompat.getColor(
				this, R.color.PrimaryButton));
		headerLayout.addView(shadowView);

		drawerList = (ListView) findViewById(R.id.left_drawer_list_view);
		drawerList
		.addHeaderView(headerLayout.getRootView(), null, LicenseManager.getInstance()
				.hasPresenceLicense());

		drawerList.setItemsCanFocus(true);
		drawerList.setHeaderDividersEnabled(true);
		drawerLayout.setDrawerShadow(R.drawable.drawer_shadow, GravityCompat.START);

		// Set up the drawer.
		ArrayList<Integer> alMenuIds = new ArrayList<Integer>();

		UcConfiguration ucConfig = application.getConfiguration();
		// The call settings entry appears when any one of these services is enabled in the
		// configuration.
		boolean callSettingsEnabled = ucConfig.isRemoteOfficeEnabled()
				|| ucConfig.isSimRingEnabled()
				|| ucConfig.isBroadWorksAnywhereEnabled()
				|| ucConfig.isCallForwardAlwaysEnabled()
				|| ucConfig.isCallForwardBusyEnabled()
				|| ucConfig.isCallForwardNoAnswerEnabled()
				|| ucConfig.isCallForwardNotReachableEnabled()
				|| ucConfig.isDndEnabled()
				|| ucConfig.isCallWaitingEnabled()
				|| ucConfig.isHideNumberEnabled()
				|| ucConfig.isCallThroughOptionEnabled()
				|| ucConfig.isCallBackOptionEnabled() || ucConfig.isVoicemailSettingsEnabled() || ucConfig.isMyRoomEnabled();

		// call settings
		if (callSettingsEnabled)
			alMenuIds.add(4);

		// preferences
		alMenuIds.add(5);

		// emergency location
		if (Call911Manager.shouldShowEmergencyLocationUpdateAtWill())
			alMenuIds.add(9);

		// call center
		if (application.getConfiguration().isCallCenterEnabled()
				&& LicenseManager.getInstance().hasCallCenterLicense()) {
			alMenuIds.add(6);
		}

		// test call
		if (application.getConfiguration().isTestCallEnabled())
			alMenuIds.add(3);

		// online help link
		if (application.getConfiguration().isOnlineHelpEnabled())
			alMenuIds.add(10);

		// about
		alMenuIds.add(7);
		
		// open source licenses
		if (!TextUtils.isEmpty(UserPreferences.getOpenSourceLicenses())) {
			alMenuIds.add(8);
		}

		// Each collected id is matched in DrawerItemClickListener: 4 call settings, 5 preferences,
		// 9 emergency location, 6 call center, 3 test call, 10 online help, 7 about, 8 open source
		// licenses. Preferences and about are always present; the others depend on configuration,
		// license or stored data.
		this.drawerAdapter = new DrawerMenuAdapter(this, alMenuIds);
		drawerList.setOnItemClickListener(new DrawerItemClickListener());
		drawerList.setAdapter(this.drawerAdapter);

		// Opening or closing the drawer rebuilds the options menu, so onPrepareOptionsMenu applies
		// its drawer-dependent state again.
		drawerToggle = new ActionBarDrawerToggle(this, drawerLayout, R.string.drawer_open, R.string.drawer_close) {
			@Override
			public final void onDrawerClosed(
					View drawerView) {
				super.onDrawerClosed(drawerView);
				MainActivity.this.supportInvalidateOptionsMenu();
			}

			@Override
			public final void onDrawerOpened(
					View drawerView) {
				super.onDrawerOpened(drawerView);
				MainActivity.this.supportInvalidateOptionsMenu();

				// Hides the keyboard. Then a worker thread sleeps 300 ms and posts a focus
				// accessibility event for the drawer header back to the UI thread, so a screen
				// reader starts at the own-presence row.
				UiUtils.hideKeyboard(MainActivity.this, drawerLayout);

				new Thread() {
					@Override
					public final void run() {
						try {
							Thread.sleep(300);
						} catch (InterruptedException e) {
						}

						runOnUiThread(new Runnable() {
							@Override
							public final void run() {
								headerLayout
								.sendAccessibilityEvent(AccessibilityEvent.TYPE_VIEW_FOCUSED);
							}
						});
					}
				}
				.start();
			}

		};

		this.drawerLayout.addDrawerListener(drawerToggle);

		// Moving focus left from the toolbar content or the tab strip goes to the home (drawer)
		// button.
		if (application.isTablet() && actionbarCustomView != null) {
			actionbarCustomView.setNextFocusLeftId(android.R.id.home);
			actionbarCustomView.setNextFocusRightId(R.id.main_tablet_tool_bar);
		} else {
			tabLayout.setNextFocusLeftId(android.R.id.home);
		}

		pager = (ViewPager) findViewById(R.id.pager);
		pager.setBackgroundResource(R.color.white);
		// A limit of 4 keeps four pages alive on each side of the current one. With at most five
		// tab kinds, every built tab fragment stays in memory, so tabsAdapter lookups can reach
		// tabs that are off screen.
		pager.setOffscreenPageLimit(4);

		initTabs();

		application.getPresenceManager().addListener(this);

		// Tablets follow the sensor in landscape only; phones are fixed to portrait.
		if (application.isTablet()) {
			setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE);
		} else {
			setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
		}

		// The flag is written whenever the dialog is shown, whatever the user chooses, so it
		// appears at most once while the default preferences keep that flag. It appears when the
		// sleep policy is anything but NEVER, or when the setting cannot be read.
		SharedPreferences prefs = PreferenceManager
				.getDefaultSharedPreferences(this);
		boolean wifiPolicyDialogFlag = prefs.getBoolean("IS_WIFI_POLICY_DIALOG_SHOWN", false);
		if (FeatureFlags.CHECK_WIFI_SLEEP_POLICY && !wifiPolicyDialogFlag) {
			try {
				if (Settings.System.WIFI_SLEEP_POLICY_NEVER != 
						Settings.System.getInt(getContentResolver(), 
								Settings.System.WIFI_SLEEP_POLICY)) {
					showWifiPolicyDialog();
				}
			} catch (Settings.SettingNotFoundException e) {
				showWifiPolicyDialog();
			}
		}

		// The badges are filled once from the counts known now; later changes arrive through
		// chatListener.
		int voicemailAmount = application.getUnreadVoicemailCount();
		if (voicemailAmount > 0) {
			Message msg = new Message();
			msg.what = 2;
			msg.obj = voicemailAmount;
			badgeHandler.sendMessage(msg);
		}
		if (application.getMissedCallCount() > 0) {
			badgeHandler.sendEmptyMessage(4);
		}
		if (ChatManager.getInstance().getUnreadCount() > 0) {
			badgeHandler.sendEmptyMessage(0);
		}

		// Each callback turns into a badgeHandler code. That handler was created with the activity
		// on the main thread, so badge updates run there no matter which thread reports the event.
		chatListener = new NotificationCenter.Listener() {
			@Override
			public final void onMessageArrived() {
				Logger.info(LOG_TAG, "onMessageArrived()");
				badgeHandler.sendEmptyMessage(0);
			}

			// If the open communication panel is visible and showing a chat, it is simply
			// refreshed. Otherwise the chat is marked unread and the chat badge is recounted. With
			// no communication panel, or a null chat, nothing happens.
			@Override
			public final void onChatMessageArrived(ChatBean chatBean) {
				CommunicationFragment communicationFragment = getCommunicationFragment();
				if (communicationFragment != null && chatBean != null) {
					if (communicationFragment.isVisible()
							&& communicationFragment.isChatShown()) {
						communicationFragment.refresh();
					} else {
						ChatManager.getInstance().addUnreadChat(chatBean.getId());
						badgeHandler.sendEmptyMessage(0);
					}
				}
			}

			@Override
			public final void onMessageRead() {
				Logger.info(LOG_TAG, "onMessageRead()");
				badgeHandler.sendEmptyMessage(1);
			}

			@Override
			public final void onVoicemailArrived(int count) {
				Logger.info(LOG_TAG, "onVoicemailArrived()");
				Message msg = new Message();
				msg.what = 2;
				msg.obj = count;
				badgeHandler.sendMessage(msg);
			}

			@Override
			public final void onVoicemailRead() {
				Logger.info(LOG_TAG, "onVoicemailRead()");
				badgeHandler.sendEmptyMessage(3);
			}

			@Override
			public final void onMissedCall() {
				Logger.info(LOG_TAG, "onMissedCall()");
				badgeHandler.sendEmptyMessage(4);
			}

			@Override
			public final void onMissedCallRead() {
				Logger.info(LOG_TAG, "onMissedCallRead()");
				badgeHandler.sendEmptyMessage(5);
			}
		};
		application.addNotificationListener(chatListener);

		// The launching intent goes through the same path as later intents, so an intent that
		// started the activity, such as a chat notification, takes effect right away.
		onNewIntent(getIntent());
	}

	@Override
	protected final boolean isHomeActivity() {
		return true;
	}

	/**
	 * Left empty to match super.onCreate(null): saved state is never applied to this screen.
	 */
	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
	}

	/**
	 * Only one listener is held; a second call replaces the first.
	 */
	public final void setBackPressListener(BackPressListener bPListener) {
		this.backPressListener = bPListener;
	}

	public final void clearBackPressListener() {
		this.backPressListener = null;
	}

	public final FragmentHelper getFragmentHelper() {
		return fragmentHelper;
	}
	
	/**
	 * Rebuilds the whole tab set. Old tabs are removed and their fragments released, then each
	 * configured tab is added in configured order when its license or feature allows it. Chat and
	 * rooms are left out in chooser mode. Called from onCreate, from onConfigurationUpdated, on
	 * ACTION_REQUESTN_NUMBER and from exitChooserMode.
	 */
	private void initTabs() {

		tabsInitialized = false;

		UcConfiguration ucConfiguration = this.application
				.getConfiguration();

		this.tabLayout.removeAllTabs();
		if (this.tabsAdapter != null) {
			this.tabsAdapter
			.clear();
			this.releaseTabs(this.tabsAdapter);
		}
		this.tabsAdapter = new TabsAdapter(this,
				this.tabLayout, this.pager);

		// Example: tabs ordered im, contacts, with default "im" and XMPP off. addChatTab copies
		// defaultTabTag, still null, into selectedTabTag. addContactsTab then sets defaultTabTag
		// to "contacts", and the empty check below picks "contacts".
		selectedTabTag = ucConfiguration.getDefaultTab();
		defaultTabTag = null;

		ArrayList<TabInfo> tabsList = ucConfiguration
				.getOrderedTabs();

		if (tabsList != null) {

			for (TabInfo tabInfo : tabsList) {

				if ("contacts".equals(tabInfo.getTag())) {
					addContactsTab();
				} else if ("call".equals(tabInfo
						.getTag())) {
					addCallTab();
				} else if ("im".equals(tabInfo.getTag())
						&& isChooserMode() == false) {
					addChatTab();
				} else if ("history".equals(tabInfo
						.getTag())) {
					addHistoryTab();
				} else if ("rooms".equals(tabInfo
						.getTag()) && isChooserMode() == false) {
					addRoomsTab();
				}
			}
		} else {

			// With no configured order, all five kinds are tried in this fixed order under the
			// same license, feature and chooser checks.
			addContactsTab();
			addCallTab();

			if (isChooserMode() == false) {
				addChatTab();
			}

			addHistoryTab();

			if (isChooserMode() == false) {
				addRoomsTab();
			}
		}

		tabsInitialized = true;

		if (TextUtils.isEmpty(selectedTabTag)) {
			selectedTabTag = this.defaultTabTag;
		}

		// The chosen tag reaches the adapter before build() creates the pages.
		this.tabsAdapter.setDefaultTab(this.selectedTabTag);
		this.tabsAdapter.build();
	}

	/**
	 * The settings button tries the Wi-Fi IP settings screen first and falls back to the general
	 * Wi-Fi settings. If neither screen exists, the dialog just closes.
	 */
	private void showWifiPolicyDialog() {
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setTitle(getString(R.string.wifi_sleep_policy));
		builder.setMessage(getString(R.string.wifi_sleep_policy_body_message));
		builder.setPositiveButton(R.string.settings_button,
				new DialogInterface.OnClickListener() {

			@Override
			public void onClick(
					DialogInterface dialog,
					int id) {

				try {

					startActivity(new Intent(
							Settings.ACTION_WIFI_IP_SETTINGS));

				} catch (ActivityNotFoundException ex) {

					try {
						startActivity(new Intent(
								Settings.ACTION_WIFI_SETTINGS));
					} catch (ActivityNotFoundException e) {

					}
				}
				dialog.dismiss();
			}
		});
		builder.setNegativeButton(R.string.skip,
				new DialogInterface.OnClickListener() {

			@Override
			public void onClick(
					DialogInterface dialog,
					int id) {
				dialog.dismiss();
			}
		});

		AlertDialog alertDialog = builder.create();
		alertDialog.show();
		SharedPreferences prefs = PreferenceManager
				.getDefaultSharedPreferences(this);
		SharedPreferences.Editor editor = prefs.edit();
		editor.putBoolean("IS_WIFI_POLICY_DIALOG_SHOWN", true);
		editor.commit();

	}

	/**
	 * syncState matches the toggle's icon to the drawer state. It is guarded by the same session
	 * condition under which onCreate builds the toggle.
	 */
	@Override
	protected void onPostCreate(Bundle savedInstanceState) {

		super.onPostCreate(savedInstanceState);

		if (application.isLoggedIn() || UserPreferences.hasSavedSession()) {
			this.drawerToggle.syncState();
		}
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
		this.callScreenHelper
		.onConfigurationChanged(newConfig);
	}

	/**
	 * Each add*Tab adds its tab and claims defaultTabTag if no earlier tab did. The optional chat,
	 * history and rooms tabs also move selectedTabTag to the current defaultTabTag when they are
	 * the configured default but cannot be shown.
	 */
	private void addContactsTab() {

		addTab("contacts", R.string.tabname_contact,
				R.string.accessibility_contact_tab_label, R.id.id_tab_contact, ContextCompat
				.getDrawable(this, R.drawable.tab_contacts),
				ContactsTabFragment.class);

		if (defaultTabTag == null) {
			defaultTabTag = "contacts";
		}
	}

	private void addCallTab() {

		addTab("call", R.string.tabname_call,
				R.string.accessibility_call_tab_label, R.id.id_tab_call, ContextCompat
				.getDrawable(this, R.drawable.tab_dialpad),
				DialpadTabFragment.class);

		if (defaultTabTag == null) {
			defaultTabTag = "call";
		}
	}

	/**
	 * Needs XMPP. Without it, a configured default of "im" falls back to defaultTabTag as it
	 * stands at this point, which may still be null.
	 */
	private void addChatTab() {

		boolean xmppEnabled = ClientCommonApplication.isXmppEnabled();
		if (xmppEnabled) {
			addTab("im", R.string.tabname_chat,
					R.string.accessibility_chat_tab_label, R.id.id_tab_chat, ContextCompat
					.getDrawable(this,
							R.drawable.tab_chat),
					ChatTabFragment.class);

			if (defaultTabTag == null) {
				defaultTabTag = "im";
			}
		} else {
			if ("im".equals(this.selectedTabTag)) {
				this.selectedTabTag = this.defaultTabTag;
			}
		}
	}

	/**
	 * Shown with either the basic or the enhanced call-log license; the log line names the richer
	 * of the two that is available.
	 */
	private void addHistoryTab() {
		boolean basicCallLogs = LicenseManager
				.getInstance().hasBasicCallLogs();
		boolean enhancedCallLogs = LicenseManager
				.getInstance().hasEnhancedCallLogs();
		if (enhancedCallLogs == true) {
			Logger.info(LOG_TAG,
					"[call-logs] Enhanced call logs will be used.");
		} else if (basicCallLogs == true) {
			Logger.info(LOG_TAG,
					"[call-logs] Basic call logs will be used.");
		} else {
			Logger.info(LOG_TAG, "[call-logs] No call logs.");
		}
		if (basicCallLogs || enhancedCallLogs) {
			addTab("history", R.string.tabname_history,
					R.string.accessibility_history_tab_label, R.id.id_tab_history, ContextCompat
					.getDrawable(this,
							R.drawable.tab_calllog),
					CallLogTabFragment.class);

			if (defaultTabTag == null) {
				defaultTabTag = "history";
			}
		} else {
			if ("history".equals(this.selectedTabTag)) {
				this.selectedTabTag = this.defaultTabTag;
			}
		}
	}

	/**
	 * The label prefers room search over my room. With XMPP off, the label stays 0, no tab is
	 * added and selectedTabTag is left as it is.
	 */
	private void addRoomsTab() {

		if (application.getConfiguration().isMyRoomEnabled()
				|| application.getConfiguration().isChatRoomSearchEnabled()) {

			UcConfiguration ucConfig = this.application
					.getConfiguration();

			int roomsTabStringResId = 0;
			boolean xmppEnabled = ClientCommonApplication
					.isXmppEnabled();
			if (xmppEnabled) {
				if (ucConfig.isChatRoomSearchEnabled()) {
					roomsTabStringResId = R.string.search_chat_rooms;
				} else if (ucConfig.isMyRoomEnabled()) {
					roomsTabStringResId = R.string.my_room;
				}
			}

			if (roomsTabStringResId != 0) {
				addTab("rooms", roomsTabStringResId, R.string.accessibility_my_room_tab_label, R.id.id_tab_myroom, 
						ContextCompat.getDrawable(this, R.drawable.tab_rooms), 
						RoomsTabFragment.class);

				if (defaultTabTag == null) {
					defaultTabTag = "rooms";
				}
			}
		} else {
			if ("rooms".equals(this.selectedTabTag)) {
				this.selectedTabTag = this.defaultTabTag;
			}
		}
	}

	/**
	 * Registers the fragment class with tabsAdapter under tag and builds a custom tab view. The
	 * TabLayout.Tab's tag is the lookup key used everywhere; the custom view's tag holds the
	 * display name, and its content description holds the spoken label.
	 */
	private void addTab(final String tag, final int tabNameResId, final int contentNameResId, final int tabId, 
			final Drawable iconDrawable, Class<?> fragmentClass) {
		tabsAdapter.addTab(tag, fragmentClass);

	    LayoutInflater inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE); 
	    RelativeLayout tabContent = (RelativeLayout) inflater.inflate(R.layout.tabcontent, null);		
		tabContent.setId(tabId);
		tabContent.setTag(getString(tabNameResId));
		tabContent.setContentDescription(getString(contentNameResId));
		ImageView tabIcon = (ImageView) tabContent.findViewById(R.id.tab_icon);
		tabIcon.setImageDrawable(iconDrawable);
		FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT);
		tabContent.setLayoutParams(lp);

		final TabLayout.Tab tab = tabLayout.newTab().setTag(tag).setCustomView(tabContent);
		tab.getCustomView().setOnLongClickListener(new View.OnLongClickListener() {
			@Override
			public final boolean onLongClick(View view) {
				view.performHapticFeedback(HapticFeedbackConstants.LONG_PRESS);
				showTooltip(view, getString(contentNameResId));
				return true;
			}
		});
		// A click on an unselected tab selects it and scrolls the strip to it. A click on the
		// already selected rooms tab on a tablet calls onTabSelected on its fragment again. The
		// view is marked selected in both cases.
		tab.getCustomView().setOnClickListener(new View.OnClickListener() {
			@Override
			public final void onClick(View view) {
				if (!tab.isSelected()) {
					tab.select();
					tabLayout.setScrollPosition(tab.getPosition(), 0f, true);
				} else if (application.isTablet() && "rooms".equals(tab.getTag())) {
					TabFragment tabFragment = (TabFragment) tabsAdapter.getFragmentAt(tab.getPosition());
					if (tabFragment != null) {
						tabFragment.onTabSelected();
					}
				}
				view.setSelected(true);
			}
		});

		tabLayout.addTab(tab);
	}

	/**
	 * Shows text as a short toast centered over v, placed above it, or below it when the view's
	 * top is nearer the screen top than one toast height of 48 dp. The x offset is measured from
	 * the screen center because of CENTER_HORIZONTAL. Example: on a 1080 px wide screen at density
	 * 2, a 100 px wide view at x 900 has midX 950, giving an offset of 410. A top of 60 px is
	 * under 96 px, so the toast goes below. The method returns true whenever text is non-empty.
	 */
	public static boolean showTooltip(View v, CharSequence text) {
		boolean isBelow = false;
		if(!TextUtils.isEmpty(text)) {
			final int[] screenPos = new int[2];
			final Rect displayFrame = new Rect();
			v.getLocationOnScreen(screenPos);
			v.getWindowVisibleDisplayFrame(displayFrame);
			final Context context = v.getContext();
			final int width = v.getWidth();
			final int height = v.getHeight();
			final int midX = screenPos[0] + width / 2;
			final int screenWidth = context.getResources().getDisplayMetrics().widthPixels;
			final int toastHeight = (int) (48 * context.getResources().getDisplayMetrics().density);

			Toast tooltip = Toast.makeText(context, text, Toast.LENGTH_SHORT);
			isBelow = screenPos[1] < toastHeight;
			if (isBelow) {
				tooltip.setGravity(Gravity.TOP | Gravity.CENTER_HORIZONTAL,
						midX - screenWidth / 2,
						screenPos[1] - displayFrame.top + height);
			} else {
				tooltip.setGravity(Gravity.TOP | Gravity.CENTER_HORIZONTAL,
						midX - screenWidth / 2,
						screenPos[1] - displayFrame.top - toastHeight);
			}
			tooltip.show();
			isBelow = true;
		}
		return isBelow;
	}

	/**
	 * Repeats the login check from onCreate, then lets callScreenHelper see every intent.
	 * Chat-message actions open the chat, pending-guest actions go to the rooms tab, and
	 * ACTION_REQUESTN_NUMBER enters chooser mode.
	 */
	@Override
	public void onNewIntent(Intent intent) {
		
		super.onNewIntent(intent);

		if (!(application
				.isLoggedIn() && application.isConfigurationLoaded())) {
			if (!UserPreferences.hasSavedSession()) {
				Intent launcherIntent = IntentFactory.createIntent(
						this,
						LauncherActivity.class);
				startActivity(launcherIntent);
				finish();
				return;
			} else {
				connectionManager.registerListener(this);
				connectionManager.reconnect();
			}
		}

		String action = intent.getAction();

		if (this.callScreenHelper != null)
			callScreenHelper.handleIntent(intent);

		if ("action_xmpp_message".equals(action)) {

			Logger.info(LOG_TAG,
					"onNewIntent#ACTION_MESSAGE");

			Bundle extras = intent.getExtras();
			if (extras != null) {

				String jid = extras
						.getString("com.belrito.android.common.activity.MainActivity.EXTRA_CONTACT_URI");

				// Tablets post the chat as code 5 to messageHandler, 100 ms later; phones open it
				// at once. A missing extras bundle opens nothing.
				if (application.isTablet()) {
					Message msg = messageHandler.obtainMessage(5);
					msg.obj = jid;
					messageHandler.sendMessageDelayed(msg, 100);
				} else {
					openChatByUri(jid);
				}
			}

		} else if ("view_pending_list".equals(action)
				|| "ACTION_ACCEPT_PENDING_GUEST".equals(action)) {
			Fragment roomFragment = tabsAdapter
					.getFragment("rooms");
			if (roomFragment != null && roomFragment instanceof RoomsTabFragment) {
				tabsAdapter.selectTab("rooms");
				((RoomsTabFragment) roomFragment).showPendingGuests();
			}

			// A worker thread then steps back through FragmentHelper one entry every 100 ms until
			// goBack reports nothing left.
			new Thread() {
				@Override
				public final void run() {
					while (fragmentHelper.goBack()) {
						try {
							Thread.sleep(100);
						} catch (InterruptedException e) {
						}
					}
				}
			}.start();

		} else if ("ACTION_REQUESTN_NUMBER".equals(action)) {

			// Re-reads the request, rebuilds the tabs for chooser mode and shows the chooser
			// panel, updating an existing one with the new request instead of creating another.
			// The current-calls strip is hidden while choosing.
			chooserRequest = application.getCallController().getChooserMode();

			initTabs();

			if(fragmentHelper.containsFragment("CONTACT_CHOOSER_FRAGMENT_TAG")) {
				((InCallContactChooserFragment)fragmentHelper.showFragment("CONTACT_CHOOSER_FRAGMENT_TAG")).setRequestMode(chooserRequest);
			} else {
				Fragment args=InCallContactChooserFragment.createForMode(chooserRequest);
				fragmentHelper.showFragment("CONTACT_CHOOSER_FRAGMENT_TAG", args);
			}

			currentCallsLayout.setVisibility(View.GONE);
		}
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {

		// The drawer toggle gets the first chance, so the navigation button opens the drawer
		// before any menu id is checked.
		if (this.drawerToggle.onOptionsItemSelected(item)) {
			return true;
		}

		int i = item.getItemId();
		if (i == R.id.new_chat_single) {
			openSingleChatChooser();
			return true;
		} else if (i == R.id.new_chat_group) {
			openGroupChatChooser(null);
			return true;
		}

		return super.onOptionsItemSelected(item);
	}

	@Override
	public final void openSingleChatChooser() {

		Intent intent = new Intent(this, SingleChatChooserActivity.class);
		// 3456 is matched in onActivityResult to open a chat with the returned buddy.
		startActivityForResult(intent, 3456);
	}

	@Override
	public final void createContactGroup() {

		Intent intent = new Intent(this, ContactGroupActivity.class);
		startActivity(intent);
	}

	@Override
	public final void openGroupChatChooser(ChatBean currentChatBean) {

		Intent intent = GroupChatChooserActivity.createIntent(this, currentChatBean);
		// 2678 is matched in onActivityResult to invite the returned buddies.
		startActivityForResult(intent, 2678);
	}

	/**
	 * Back is handled in this order: backPressListener, then an open drawer, then FragmentHelper's
	 * stack, then a return to the first tab. Only on the first tab, with nothing else to undo, is
	 * the task sent to the background, and then only if the contacts tab does not consume back.
	 */
	@Override
	public void onBackPressed() {

		boolean performBack = false;

		if (this.backPressListener == null || !this.backPressListener
				.handleBackPressed()) {

			if (drawerLayout.isDrawerOpen(this.leftDrawer)) {
				drawerLayout.closeDrawer(this.leftDrawer);
			} else if (fragmentHelper.goBack() == false) {

				if (this.tabLayout.getSelectedTabPosition() > 0) {

					this.tabLayout.getTabAt(0).select();
					this.tabLayout.setScrollPosition(0, 0f, true);
				} else {
					performBack = true;
				}

				if (performBack) {

					Fragment contactsFragment = this.tabsAdapter
							.getFragment("contacts");
					if (contactsFragment != null && contactsFragment.isAdded()) {

						if (!((ContactsTabFragment) contactsFragment)
								.handleBackPressed()) {
							// moveTaskToBack keeps the activity alive instead of finishing it.
							moveTaskToBack(true);
						}
					} else {
						moveTaskToBack(true);
					}
				}
			}

			// Unless the listener handled back, any chooser mode ends here too, and the call
			// strip, menu and keyboard are updated.
			if (isChooserMode()) {

				exitChooserMode();
				callScreenHelper.updateCurrentCalls();
			}
			supportInvalidateOptionsMenu();

			UiUtils.hideKeyboard(this, getCurrentFocus());
		}
	}

	/**
	 * A fresh ChooserMode replaces the request, and initTabs checks isChooserMode() again for the
	 * chat and rooms tabs.
	 */
	private void exitChooserMode() {

		this.chooserRequest = new ChooserMode();

		initTabs();
	}

	/**
	 * Undoes the registrations made in onCreate and onResume. The XMPP service is handed
	 * DefaultXmppListener, so events after this point reach that listener instead of this
	 * activity.
	 */
	@Override
	protected void onDestroy() {
		Logger.info(LOG_TAG, "[reconnect] onDestroy");

		if (this.callScreenHelper != null) {
			CallController.getInstance()
					.removeActiveCallsUpdateListener(
							this.callScreenHelper);
		}
		ChatManager.getInstance().removeListener(this);
		application.getXmppContactManager().removeContactChangeListener(this);
		application.getPresenceManager().removeListener(this);
		dismissDialogs();
		application.getXmppService().setListener(DefaultXmppListener.getInstance());
		application.getXmppService().removeListener(this);
		application.removeNotificationListener(this.chatListener);
		connectionManager.unregisterListener(this);
		avatarLoader.removeListener(this);
		// An exception from super.onDestroy is logged and not rethrown.
		try {
			super.onDestroy();
		} catch(Exception e) {
			Logger.error(LOG_TAG, "Handled exception for a crash that happens after another crash.", e);
		}
	}

	/**
	 * Marks the app as in the foreground and repeats the login check. Then it refreshes SIP
	 * registration, registers for call updates, checks voicemail, tells the selected tab it
	 * resumed, and refreshes the rooms badge, chat state and connection.
	 */
	@Override
	protected void onResume() {
		super.onResume();
		ClientCommonApplication.getInstance().setInBackground(false);

		if (!(this.application.isLoggedIn() && this.application
				.isConfigurationLoaded())) {
			if (!UserPreferences.hasSavedSession()) {
				Intent launcherIntent = IntentFactory.createIntent(
						this,
						LauncherActivity.class);
				startActivity(launcherIntent);
				finish();
				return;
			} else {
				connectionManager.registerListener(this);
				connectionManager.reconnect();
			}
		}

		CallController callController = CallController.getInstance();
		callController.getSipConnectionManager().refreshRegistration();
		callController.addActiveCallsUpdateListener(this.callScreenHelper);
		callController.checkVoiceMail();

		// The selected tab's fragment is told it resumed only when the adapter knows that tag.
		String tag = (String) tabLayout
				.getTabAt(this.tabLayout.getSelectedTabPosition()).getTag();

		if (this.tabsAdapter.getTab(tag) != null) {
			TabFragment tabFragment = (TabFragment) tabsAdapter
					.getFragment(tag);
			if (tabFragment != null) {
				tabFragment.onTabResumed();
			}
		}

		refreshRoomsBadge();

		ChatManager.getInstance().onResume();
		getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN);
		connectionManager.refreshConnection();

		// A pending URL-scheme call is cleared before it is placed, so it runs only once even if
		// onResume repeats.
		UrlSchemeEvent pendingUrlSchemeEvent = this.application.getPendingUrlSchemeEvent();
		if (pendingUrlSchemeEvent != null) {
			application.setPendingUrlSchemeEvent(null);
			CallHelper ch = new CallHelper(this);
			ch.makeUrlSchemeCall(pendingUrlSchemeEvent.getUri(), pendingUrlSchemeEvent.getParameters());
		}
	}

	@Override
	public void finish() {
		super.finish();
	}

	/**
	 * Each dialog is marked as shown before it starts. It appears only while its preference still
	 * asks for it and its configuration flag is on.
	 */
	@Override
	protected void onStart() {
		super.onStart();

		if ((UserPreferences.shouldShowAnywhereDialog()) && (this.application.getConfiguration().isAnywhereDialogEnabled())) {
			UserPreferences.setAnywhereDialogShown();

			Intent intent1 = new Intent(this.application, DialogActivity.class);
			intent1.putExtra("com.belrito.android.common.activity.EXTRA_DIALOG_TYPE", "ANYWHERE DIALOG");
			intent1.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			intent1.setAction("com.belrito.android.common.activity.ACTION_SHOW_ALERT_DIALOG");
			application.startActivity(intent1);
		}

		if ((UserPreferences.shouldShowWelcomeDialog()) && (this.application.getConfiguration().isWelcomeDialogEnabled())) {
			UserPreferences.setWelcomeDialogShown();

			Intent intent2 = new Intent(this.application, DialogActivity.class);
			intent2.putExtra("com.belrito.android.common.activity.EXTRA_DIALOG_TYPE", "WELCOME_DIALOG");
			intent2.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			intent2.setAction("com.belrito.android.common.activity.ACTION_SHOW_ALERT_DIALOG");
			application.startActivity(intent2);
		}

	}

	/**
	 * Resumes the helpers and messageHandler, then refreshes the banner and runs the
	 * emergency-calling check. It is guarded by the same session condition under which onCreate
	 * built the helpers, and onPause pauses the same three.
	 */
	@Override
	protected void onPostResume() {
		super.onPostResume();

		if (this.application.isLoggedIn() || UserPreferences.hasSavedSession()) {
			this.callScreenHelper.onResume();
			this.fragmentHelper.onResume();
			this.messageHandler.resume();
			this.updateConnectivityBanner();
			Call911Manager.checkEmergencyCalling(this);
		}
	}

	/**
	 * Pauses messageHandler until onPostResume resumes it, and marks the app as in the background.
	 */
	@Override
	protected void onPause() {
		this.callScreenHelper.onPause();
		this.fragmentHelper.onPause();
		this.messageHandler.pause();
		ClientCommonApplication.getInstance().setInBackground(true);
		super.onPause();
	}

	/**
	 * Only the chat id travels in the message; the handler looks the chat up again when it runs.
	 */
	@Override
	public final void onScreenSharingInfoReceived(
			ChatBean currentChatBean) {

		Message msg = messageHandler
				.obtainMessage(19);
		msg.obj = currentChatBean.getId();
		messageHandler.sendMessage(msg);
	}

	/**
	 * Dismisses each dialog that is showing and drops its reference. A dialog that exists but is
	 * not showing keeps its reference.
	 */
	final void dismissDialogs() {
		if (this.progressDialog != null) {
			if (progressDialog.isShowing()) {
				progressDialog.dismiss();
				progressDialog = null;
			}

		}

		if (this.loadingDialog != null) {
			if (loadingDialog.isShowing()) {
				loadingDialog.dismiss();
				loadingDialog = null;
			}

		}

	}
	
	/**
	 * Called from XMPP callbacks on any thread, so the work is posted to the UI thread. The rooms
	 * tab is refreshed here only when XMPP is not connected.
	 */
	private void refreshOnStateChange() {
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				updateConnectivityBanner();

				// dismiss any progress dialogs that might be showing
				dismissDialogs();

				// refresh rooms
				Fragment roomFragment = tabsAdapter
						.getFragment("rooms");

				if (roomFragment != null && roomFragment.isAdded()) {
					if (!application.isXmppConnected()) {
						((RoomsTabFragment) roomFragment).refresh();
					}
				}

			}
		});
	}

	@Override
	public final void onXmppStateChanged() {
		refreshOnStateChange();
	}

	/**
	 * Posts code 13 to messageHandler from the UI thread; refreshCalls posts the same code
	 * directly.
	 */
	@Override
	public final void refreshCallState() {
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				Message msg = messageHandler
						.obtainMessage(13);
				messageHandler.sendMessage(msg);
			}
		});

	}

	@Override
	public final void reloadChats() {

		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				ChatManager.getInstance().reloadChats();
			}
		});

	}

	@Override
	public final void onXmppConnectionFailed() {
		refreshOnStateChange();
		MessageUtils.showMessage(this, getString(R.string.xmpp_failed_to_connect));
	}

	@Override
	public final void onXmppConnected() {
		refreshOnStateChange();
		MessageUtils.showMessage(this, getString(R.string.xmpp_connected));
	}

	/**
	 * A new configuration can change which tabs exist, so the tabs are rebuilt on the UI thread.
	 */
	@Override
	public final void onConfigurationUpdated() {

		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				initTabs();
			}
		});
	}

	/**
	 * Picks one banner by priority: chat and calls, calls, chat and incoming calls, incoming
	 * calls, chat, then token expiry. With a network, all services available and no near expiry,
	 * it hides at once. The token expiry is in seconds, since it is multiplied by 1000, and -1
	 * means none.
	 */
	private void updateConnectivityBanner() {
		boolean connected = application.getConnectionManager().isNetworkConnected();
		long expirationTime = UserPreferences.getTokenExpiration();
		boolean expiring = (expirationTime > -1);
		boolean showChatWarning = false;
		boolean showCallsWarning = false;
		boolean showIncomingCallsWarning = false;
		boolean showExpiringWarning = false;

		long daysLeft = 0;
		if (expiring) {
			long now = System.currentTimeMillis();
			// Integer division by a day's milliseconds. Example: an expiry 2.5 days away gives
			// 216,000,000 / 86,400,000 = 2, so the two-days message shows. Any result of 0 or
			// below, including a past expiry, shows the today message.
			daysLeft = (1000 * expirationTime - now) / (1000 * 60 * 60 * 24);
			if (daysLeft <= 3) {
				showExpiringWarning = true;
			}
		}

		if (connected
				&& this.application.areAllServicesAvailable() && !showExpiringWarning) {
			hideBanner();
			return;
		}

		// Calls are flagged when there is no network, or when VoIP is on but not registered.
		// Blocked incoming calls are checked only when calls are not already flagged.
		if (!connected) {
			showCallsWarning = true;
		} else if (this.application.isVoipEnabled()
				&& !this.application.isVoipRegistered()) {
			showCallsWarning = true;
		}

		if (!showCallsWarning && application.getConfiguration().isIncomingCallsWarningEnabled()) {
			if (application.getConfiguration().isIncomingCallsWarningEnabled()) {
				showIncomingCallsWarning =
						application.getConnectionManager().isIncomingCallsBlocked();
			}
		}

		// Chat is flagged when there is no network, or when XMPP is enabled but neither connected
		// nor connecting. With XMPP disabled and a network present, it stays unflagged.
		if (!connected) {
			showChatWarning = true;
		} else if (ClientCommonApplication.isXmppEnabled()) {
			if (this.application.isXmppConnected()
					|| this.application.isXmppConnecting()) {
				showChatWarning = false;
			} else {
				showChatWarning = true;
			}
		}

		if (showCallsWarning && showChatWarning) {
			showBanner(R.string.chat_calls_unavailable);
		} else if (showCallsWarning) {
			showBanner(R.string.calls_unavailable);
		} else if (showIncomingCallsWarning && showChatWarning) {
			showBanner(R.string.chat_incoming_calls_unavailable);
		} else if (showIncomingCallsWarning) {
			showBanner(R.string.incoming_calls_unavailable);
		} else if (showChatWarning) {
			showBanner(R.string.chat_unavailable);
		} else if (showExpiringWarning) {
			int messageId;
			if (daysLeft == 3) {
				messageId = R.string.token_expiration_warning_three_days;
			} else if (daysLeft == 2) {
				messageId = R.string.token_expiration_warning_two_days;
			} else if (daysLeft == 1) {
				messageId = R.string.token_expiration_warning_one_day;
			} else {
				messageId = R.string.token_expiration_warning_today;
			}
			showBanner(messageId);
		} else {
			hideBanner();
		}
	}

	/**
	 * Sets the visibility before the text; hideBanner clears the text as well.
	 */
	private void showBanner(int messageId) {
		connectivityBar.setVisibility(View.VISIBLE);
		connectivityLabel.setText(messageId);
	}

	private void hideBanner() {
		connectivityBar.setVisibility(View.GONE);
		connectivityLabel.setText("");
	}

	/**
	 * The old adapter is passed in, so the release acts on it even after tabsAdapter has been
	 * replaced. It runs later on the UI thread, and an exception from one fragment is ignored so
	 * the others are still released.
	 */
	private void releaseTabs(final TabsAdapter tabAdapter) {
		runOnUiThread(new Runnable() {
			@Override
			public final void run() {
				for (String tag : tabAdapter.getFragments().keySet()) {
					TabFragment tabFragment = (TabFragment) tabAdapter.getFragment(tag);
					if (tabFragment != null) {
						try {
							tabFragment.release();
						} catch (Exception e) {
						}
					}

				}
			}
		});
	}

	/**
	 * Posts the real invalidate through the pager, so callers on any thread reach the UI thread
	 * and the menu is rebuilt after the current work. Before the pager exists, the call does
	 * nothing.
	 */
	@Override
	public final void supportInvalidateOptionsMenu() {
		if (pager != null) {
			pager.post(new Runnable() {
				@Override
				public final void run() {
					MainActivity.super.supportInvalidateOptionsMenu();
				}
			});
		}
	}

	/**
	 * Besides preparing the menu, this sets the tablet full-screen button and header, or on phones
	 * locks or unlocks the drawer. It also switches the navigation icon to a back arrow in chooser
	 * mode. Without a session, it returns false and no menu is shown.
	 */
	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		if (application.isLoggedIn() || UserPreferences.hasSavedSession()) {
			((ColorizedToolbar) toolbar).applyTheme();

			if (application.isTablet()) {
				if (fragmentHelper.isFragmentShown("COMMUNICATION_FRAGMENT_TAG")
						&& getCommunicationFragment() != null) {
					fullScreenButton.setVisibility(View.VISIBLE);
					if (findViewById(R.id.left_panel).getVisibility() == View.VISIBLE) {
						fullScreenButton.setImageResource(R.drawable.action_expand_left_selector);
						fullScreenButton.setContentDescription(getString(R.string.accessibility_fullscreen) + "\n" 
								+ getString(R.string.accessibility_off));
					} else {
						fullScreenButton.setImageResource(R.drawable.action_shrink_left_selector);
						fullScreenButton.setContentDescription(getString(R.string.accessibility_fullscreen) + "\n" 
								+ getString(R.string.accessibility_on));
					}

					if (getCommunicationFragment().isFullScreen()) {
						customHeader.setVisibility(View.GONE);
					} else {
						customHeader.setVisibility(View.VISIBLE);
					}
				} else {
					// With no communication panel, the left panel is forced visible again, so full
					// screen does not outlast the conversation.
					fullScreenButton.setVisibility(View.GONE);
					findViewById(R.id.left_panel).setVisibility(View.VISIBLE);
					findViewById(R.id.right_separator).setVisibility(
							View.VISIBLE);
					customHeader.setVisibility(View.GONE);
				}
			} else if (fragmentHelper.hasVisibleFragment()
					&& (getCommunicationFragment() != null && getCommunicationFragment()
					.isVisible() || isChooserMode())) {
				// On phones, the drawer is locked while a detail fragment is shown and either the
				// communication panel is visible or a chooser is active.
				drawerLayout.setDrawerLockMode(DrawerLayout.LOCK_MODE_LOCKED_CLOSED);
			} else {
				drawerLayout.setDrawerLockMode(DrawerLayout.LOCK_MODE_UNLOCKED);
			}
			updatePresenceHeader(!(isChooserMode()));

			return super.onPrepareOptionsMenu(menu);
		}
		return false;
	}


	/**
	 * Hides the status text for a null contact, or when PresenceUtils reports that it showed
	 * nothing. Tablet layouts only.
	 */
	public final void updateHeaderStatus(XmppContact contact) {
		if (contact == null || !PresenceUtils.showStatus(contact, headerStatusText, 1, true)) {
			headerStatusText.setVisibility(View.GONE);
		}
	}

	/**
	 * -1 hides the badge; any other value is a drawable id. The view is hidden and shown again
	 * around the change.
	 */
	public final void setBadgeIcon(int resId) {
		if (resId != -1) {
			headerBadge.setVisibility(View.GONE);
			headerBadge.setImageResource(resId);
			headerBadge.setVisibility(View.VISIBLE);
		} else {
			headerBadge.setVisibility(View.GONE);
		}
	}

	public final void setHeaderTitle(String title) {
		headerTitle.setVisibility(View.GONE);
		headerTitle.setText(title);
		headerTitle.setVisibility(View.VISIBLE);
	}

	/**
	 * An empty string hides the count. isEmpty is called on the argument, so it must not be null.
	 */
	public final void setHeaderCount(String count) {
		if (count.isEmpty()) {
			headerCount.setVisibility(View.GONE);
		
		} else {
			headerCount.setVisibility(View.GONE);
			headerCount.setText(count);
			headerCount.setVisibility(View.VISIBLE);
		}
	}

	/**
	 * isDrawerEnabled selects the navigation icon: the menu button, with the own status icon
	 * layered on top when XMPP is on, or the back arrow. The rest refreshes the drawer's presence
	 * row, and the location and message lines are hidden when empty.
	 */
	private void updatePresenceHeader(boolean isDrawerEnabled) {
		int presence = application.getPresenceManager().getOwnStatus();

		if (isDrawerEnabled) {
			Drawable drawable = null;
			if (ClientCommonApplication.isXmppEnabled()) {
				Drawable statusDrawable = PresenceUtils
						.getStatusIcon(presence, 1);

				Drawable[] drawables = {
						ViewUtils.getTintedDrawable(R.drawable.sidebar_menu_button,
								R.color.PrimaryMenuButton),
								statusDrawable };
				LayerDrawable layerDrawable = new LayerDrawable(
						drawables);

				int offsetMicro = UiUtils.getDimensionPixelSize(this, R.dimen.viewOffsetMicro);
				int offsetSmall = UiUtils.getDimensionPixelSize(this, R.dimen.viewOffsetSmall);
				int offsetLarge = UiUtils.getDimensionPixelSize(this, R.dimen.viewOffsetLarge);
				// Layer 1, the status icon, is inset inside the menu button's bounds: micro on the
				// left, micro plus small on top, and large on the right and bottom.
				layerDrawable.setLayerInset(1, offsetMicro, offsetMicro + offsetSmall, offsetLarge, offsetLarge);
				drawable = layerDrawable;
			} else {
				drawable = ViewUtils.getTintedDrawable(R.drawable.sidebar_fullmenu_button,
						R.color.PrimaryMenuButton);
			}
			toolbar.setNavigationIcon(drawable);
		} else {
			toolbar.setNavigationIcon(android.support.v7.appcompat.R.drawable.abc_ic_ab_back_material);
		}

		UserProfileData ownProfile = application
				.getUserProfileData();
		if (ownProfile != null) {
			ownNameView.setText(ContactUtils.getDisplayName(ownProfile));
		} else {
			ownNameView.setText("");
		}
		
		avatarLoader.loadOwnAvatar(ownAvatarView);

		ownStatusView.setText(PresenceUtils.getStatusText(this, presence));
		ownStatusView.setCompoundDrawablesWithIntrinsicBounds(PresenceUtils.getStatusIcon(presence, 1), null, null, null);

		String location = presenceManager.getOwnLocation();
		if (TextUtils.isEmpty(location)) {
			ownLocationView.setVisibility(View.GONE);
		} else {
			ownLocationView.setVisibility(View.VISIBLE);
			ownLocationView.setText(location);    
			ownLocationView.setContentDescription(getString(R.string.personal_location) + "\n" +
					ownLocationView.getText());
		}

		String message = presenceManager.getOwnMessage();
		if (TextUtils.isEmpty(message)) {
			ownMessageView.setVisibility(View.GONE);
		} else {
			ownMessageView.setVisibility(View.VISIBLE);
			ownMessageView.setText(message);
			ownMessageView.setContentDescription(getString(R.string.personal_message) + "\n" +
					ownMessageView.getText());
		}
	}

	/**
	 * Any open dialpad call menu is closed first. 2 runs the current call action on a worker
	 * thread and then tells the dialpad it is done; 0 pulls a call and 1 retrieves a parked call
	 * through CallHelper. Any other value does nothing.
	 */
	@Override
	public final void handleCallCommand(int type) {
		DialpadTabFragment fragment = (DialpadTabFragment) tabsAdapter
				.getFragment("call");
		if (fragment != null) {
			fragment.dismissCallMenu();
		}

		switch (type) {
		case 2:

			new Thread() {
				@Override
				public final void run() {
					callScreenHelper.performCallAction();
					DialpadTabFragment dialpad=(DialpadTabFragment)tabsAdapter
							.getFragment("call");
					if(dialpad!=null){
						dialpad.onCallActionDone();
					}
				}
			}.start();

			break;

		case 0:

			CallHelper ch = new CallHelper(this);
			ch.handleCallPull();
			break;

		case 1:

			CallHelper ch1 = new CallHelper(this);
			ch1.handleCallParkRetrieve();
			break;

		default:
			break;
		}
	}

	/**
	 * An XmppContact is used as it is. An ExtendedContact uses its first jid, looked up in the
	 * contact manager, or is converted when the manager has no entry for it. Other contact types,
	 * and contacts without jids, open nothing.
	 */
	@Override
	public final void openChatWithContact(Contact contact) {
		if (contact != null) {
			if (contact instanceof XmppContact) {
				XmppContact buddy = (XmppContact) contact;
				openChatWithBuddy(buddy);

			} else if (contact instanceof ExtendedContact) {

				XmppContact buddy = null;

				ArrayList<String> jids = ((ExtendedContact) contact)
						.getJids();
				if (!jids.isEmpty()) {

					buddy = application
							.getXmppContactManager().getContact(
									jids.get(0));

					if (buddy == null) {

						buddy = XmppContactManager.fromExtendedContact((ExtendedContact) contact);
					}
				}

				if (buddy != null) {

					openChatWithBuddy(buddy);
				}
			}
		}
	}

	public final void switchToChatTab() {
		resetChatTab();
	}

	@Override
	public final void refreshOptionsMenu() {
		runOnUiThread(new Runnable() {
			@Override
			public final void run() {
				supportInvalidateOptionsMenu();
			}
		});
	}

	/**
	 * At zero the badge is INVISIBLE rather than GONE, so it keeps its space in the tab. The
	 * spoken label adds the count with singular or plural wording, for example 1 gives "chat" and
	 * 3 gives "chats". The chat list panel inside the communication fragment, if any, is refreshed
	 * too.
	 */
	public final void updateChatBadge(int count) {
		TabLayout.Tab chatTabHost = this.tabsAdapter
				.getTab("im");
		if (chatTabHost != null) {
			TextView badge = (TextView) chatTabHost.getCustomView().findViewById(R.id.tab_badge);
			if (badge != null) {
				if (count > 0) {
					badge.setVisibility(View.VISIBLE);
				} else {
					badge.setVisibility(View.INVISIBLE);
				}

				String countString = Integer.toString(count);
				badge.setText(countString);

				String description = getString(R.string.accessibility_chat_tab_label);
				if (count > 0) {
					description = description + "\n";
					description += getString(
							R.string.accessibility_count_unread_items,
									countString, 
									(count == 1 ? getString(R.string.accessibility_chat) : getString(R.string.accessibility_chats)));
				}
				description = description + "\n";
				chatTabHost.getCustomView().setContentDescription(description);
			}
		}

		CommunicationFragment communicationFragment = getCommunicationFragment();
		if ((communicationFragment == null)
				|| (communicationFragment.getChatListPanel() == null))
			return;
		communicationFragment.getChatListPanel().refreshUnreadCount();
	}


	/**
	 * Same pattern as updateChatBadge, on the call tab, with the plural used above 1. The
	 * dialpad's own voicemail indicator is refreshed as well.
	 */
	public final void updateVoicemailBadge(int count) {
		TabLayout.Tab callTab = this.tabsAdapter
				.getTab("call");

		if (callTab != null) {

			TextView countView = (TextView) callTab.getCustomView().findViewById(
					R.id.tab_badge);
			if (countView != null) {

				if (count > 0) {
					countView.setVisibility(View.VISIBLE);
				} else {
					countView.setVisibility(View.INVISIBLE);
				}
				String countString = String.valueOf(count);
				countView.setText(countString);

				String description = getString(R.string.accessibility_call_tab_label);
				if (count > 0) {
					description = description + "\n";

					int newResId = R.string.accessibility_voicemail;
					if(count > 1) {
						newResId = R.string.accessibility_voicemails;
					}

					description += getString(R.string.accessibility_count_new_items, countString, 
							getString(newResId));
				}

				callTab.getCustomView().setContentDescription(description);
			}

			DialpadTabFragment dfTabFragment = (DialpadTabFragment) tabsAdapter
					.getFragment("call");

			if (dfTabFragment != null) {
				dfTabFragment.updateVoicemailIndicator();
			}
		}
	}

	/**
	 * Same pattern on the history tab for missed calls; the plural is used above 1.
	 */
	public final void updateMissedCallBadge(int count) {
		TabLayout.Tab historyTab = this.tabsAdapter
				.getTab("history");

		if (historyTab != null) {
			TextView countView = (TextView) historyTab.getCustomView().findViewById(
					R.id.tab_badge);
			if (countView != null) {
				if (count > 0) {
					countView.setVisibility(View.VISIBLE);
				} else {
					countView.setVisibility(View.INVISIBLE);
				}
				String countString = String.valueOf(count);
				countView.setText(countString);

				String description = getString(R.string.accessibility_history_tab_label);
				if (count > 0) {
					description = description + "\n";

					int newResId = R.string.accessibility_call;
					if (count > 1) {
						newResId = R.string.accessibility_calls;
					}

					description += getString(R.string.accessibility_count_missed_items, countString, 
							getString(newResId));
				}

				description = description + "\n";
				historyTab.getCustomView().setContentDescription(description);
			}
		}
	}

	/**
	 * Both methods select the chat tab; messageHandler uses this one for code 8 and
	 * resetChatTabOnDelete for code 10.
	 */
	public final void resetChatTab() {
		tabsAdapter.selectTab("im");
	}

	public final void resetChatTabOnDelete() {
		tabsAdapter.selectTab("im");
	}

	/**
	 * Acts only in chooser mode. Tablets update an existing chooser panel with the number, or
	 * create one for the current request. Phones start the chooser as a separate screen.
	 */
	@Override
	public final void onNumberSelected(String phoneNumber) {
		if (isChooserMode()) {
			if (application.isTablet()) {
				if(fragmentHelper.containsFragment("CONTACT_CHOOSER_FRAGMENT_TAG")) {
					((InCallContactChooserFragment)fragmentHelper.showFragment("CONTACT_CHOOSER_FRAGMENT_TAG"))
					.setNumber(phoneNumber);
				} else {
					Fragment args=InCallContactChooserFragment.createForNumber(chooserRequest, phoneNumber);
					fragmentHelper.showFragment("CONTACT_CHOOSER_FRAGMENT_TAG", args);
				}
			} else {
				InCallContactChooserFragment.startForNumber(this, phoneNumber);
			}
		}
	}

	/**
	 * Outside chooser mode, a contact opens its card, and an existing detail panel is reused.
	 * onDirectoryEntrySelected and onCallLogEntrySelected follow the same chooser and card split.
	 */
	@Override
	public final void onContactSelected(Contact contact) {

		if (isChooserMode()) {
			if (application.isTablet()) {
				if(fragmentHelper.containsFragment("CONTACT_CHOOSER_FRAGMENT_TAG")) {
					((InCallContactChooserFragment)fragmentHelper.showFragment("CONTACT_CHOOSER_FRAGMENT_TAG"))
					.setContact(contact);
				} else {
					Fragment args=InCallContactChooserFragment.createForContact(chooserRequest, contact);
					fragmentHelper.showFragment("CONTACT_CHOOSER_FRAGMENT_TAG", args);
				}
			} else {
				InCallContactChooserFragment.startForContact(this, contact);
			}
		} else {
			if(fragmentHelper.containsFragment("CONTACT_DETAIL_FRAGMENT_TAG")) {
				((ContactCardFragment)fragmentHelper.showFragment("CONTACT_DETAIL_FRAGMENT_TAG"))
				.setContactInfo(contact);
			} else {
				Fragment args=ContactCardFragment.createForContactInfo(contact, this);
				fragmentHelper.showFragment("CONTACT_DETAIL_FRAGMENT_TAG", args);
			}
		}
	}

	@Override
	public final void onDirectoryEntrySelected(XsiContact contact) {
		if (isChooserMode()) {
			if (application.isTablet()) {
				if(fragmentHelper.containsFragment("CONTACT_CHOOSER_FRAGMENT_TAG")) {
					((InCallContactChooserFragment)fragmentHelper.showFragment("CONTACT_CHOOSER_FRAGMENT_TAG"))
					.setContact(contact);
				} else {
					Fragment args=InCallContactChooserFragment.createForXsiDirectoryContact(chooserRequest, contact);
					fragmentHelper.showFragment("CONTACT_CHOOSER_FRAGMENT_TAG", args);
				}
			} else {
				InCallContactChooserFragment.startForContactInfo(this, contact);
			}
		} else {
			if(fragmentHelper.containsFragment("CONTACT_DETAIL_FRAGMENT_TAG")) {
				((ContactCardFragment)fragmentHelper.showFragment("CONTACT_DETAIL_FRAGMENT_TAG"))
				.setXsiContactInfo(contact);
		
			} else {
				Fragment args=ContactCardFragment.createForXsiContact(contact, this);
				fragmentHelper.showFragment("CONTACT_DETAIL_FRAGMENT_TAG", args);
			}
		}
	}

	@Override
	public final void onCallLogEntrySelected(CallLogChangedListener listener,
			CallLogEntry entry) {
		if (isChooserMode()) {
			if (application.isTablet()) {
				if(fragmentHelper.containsFragment("CONTACT_CHOOSER_FRAGMENT_TAG")) {
					((InCallContactChooserFragment)fragmentHelper.showFragment("CONTACT_CHOOSER_FRAGMENT_TAG"))
					.setContact(entry);
				} else {
					Fragment args=InCallContactChooserFragment.createForXsiContact(chooserRequest, entry);
					fragmentHelper.showFragment("CONTACT_CHOOSER_FRAGMENT_TAG", args);
				}
			} else {
				InCallContactChooserFragment.startForCallLog(this, entry);
			}
		} else {
			if(fragmentHelper.containsFragment("CONTACT_DETAIL_FRAGMENT_TAG")) {
				((ContactCardFragment)fragmentHelper.showFragment("CONTACT_DETAIL_FRAGMENT_TAG"))
				.setCallLogInfo(entry, listener);
			} else {
				Fragment args=ContactCardFragment.createForCallLog(entry, listener, this);
				fragmentHelper.showFragment("CONTACT_DETAIL_FRAGMENT_TAG", args);
			}
		}
	}


	/**
	 * Nothing opens when ChatManager has no chat for the buddy.
	 */
	private void openChatWithBuddy(XmppContact buddy) {

		ChatBean chatBean = ChatManager
				.getInstance().getChat(buddy);
		if (chatBean != null) {
			openChat(chatBean);
		}
	}

	/**
	 * Hides the progress screen and explains the failure; the case where the server forbids
	 * creating the group has its own message.
	 */
	@Override
	public final void onGroupChatJoinFailed(final boolean isForbiddenToCreateGroupOnServer) {
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				ProgressActivity.hide(application);
				if (isForbiddenToCreateGroupOnServer) {
					Toast.makeText(MainActivity.this,
							R.string.group_chat_join_private_error, Toast.LENGTH_LONG).show();
				} else {
					Toast.makeText(MainActivity.this,
							R.string.group_chat_join_general_error, Toast.LENGTH_LONG).show();
				}
			}
		});
	}

	/**
	 * Only tabs whose fragments are added to the activity get refreshed.
	 */
	@Override
	public final void refreshChatLists() {
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				Fragment imFragment = tabsAdapter
						.getFragment("im");
				if (imFragment != null && imFragment.isAdded()) {
					((ChatTabFragment) imFragment).refresh();
				}

				Fragment roomFragment = tabsAdapter
						.getFragment("rooms");

				if (roomFragment != null && roomFragment.isAdded()) {
					((RoomsTabFragment) roomFragment).refresh();
				}
			}
		});
	}

	/**
	 * Handles results from the two chat choosers: 2678 returns a session id and selected buddies
	 * for inviteToChat, and 3456 returns a single buddy jid to open a chat with. data is read only
	 * on RESULT_OK.
	 */
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		if (requestCode == 2678) {

			if (resultCode == RESULT_OK) {
				String sessionId = data
						.getStringExtra("SESSION_ID_EXTRA");
				ArrayList<String> buddies = data
						.getStringArrayListExtra("SELECTED_BUDDIES_EXTRA");
				if (buddies != null)
					inviteToChat(sessionId, buddies);
			}

		} else if (requestCode == 3456) {
			if (resultCode == RESULT_OK) {
				String buddy = data.getStringExtra("SELECTED_BUDDY_EXTRA");
				openContactByJid(buddy);
			}
		}
		super.onActivityResult(requestCode, resultCode, data);
	}

	/**
	 * An empty room id means a new group chat with these participants, created only while XMPP is
	 * connected; otherwise a connection-lost toast is shown. A known room id sends each non-empty
	 * jid a Smack message carrying a GroupChatInvitation for the room, and a failed send is logged
	 * while the loop continues.
	 */
	@Override
	public final void inviteToChat(String chatRoomID, ArrayList<String> participants) {
		if (StringUtils.isEmpty(chatRoomID)) {

			if (!ClientCommonApplication.getInstance().isXmppConnected()) {

				Toast.makeText(ClientCommonApplication.getInstance(),
						R.string.connectionlost, Toast.LENGTH_SHORT).show();
			} else {
				ClientCommonApplication.getInstance().getXmppService().createGroupChat("",
						participants);
			}
		} else {

			// The chat found for the id is cast to GroupChatBean, so the id must name a group
			// chat.
			GroupChatBean groupChatBean = (GroupChatBean) ChatManager
					.getInstance().getChat(chatRoomID);
			if (groupChatBean != null) {

				GroupChatInvitation invitation = new GroupChatInvitation(
						groupChatBean.getRoom()
						.getJid());

				for (String contactJid : participants) {

					if (!TextUtils.isEmpty(contactJid)) {
						org.jivesoftware.smack.packet.Message invitationMessage = new org.jivesoftware.smack.packet.Message(
								contactJid);

						invitationMessage.addExtension(invitation);
						try {
							groupChatBean.getRoom()
							.getMultiUserChat()
							.sendMessage(invitationMessage);

						} catch (Exception e) {
							Logger.error(LOG_TAG, "",
									e);
						}
					}
				}
			}
		}
	}

	@Override
	public final void onBuddySelected(String jid) {
		openContactByJid(jid);
	}

	/**
	 * Empty jids, and jids the contact manager does not know, are ignored.
	 */
	private void openContactByJid(String sipUri) {
		if (!StringUtils.isEmpty(sipUri)) {
			XmppContact contact = application.getXmppContactManager()
					.getContact(sipUri);
			if (contact != null) {
				openChatWithBuddy(contact);
			}
		}
	}

	@Override
	public final void addChatParticipants(
			ChatBean currentChatBean) {

		openGroupChatChooser(currentChatBean);
	}

	@Override
	public final void addContact(String phoneNumber) {

		Intent i = new Intent(this, ContactAddActivity.class);
		i.putExtra(ContactAddFragment.KEY, phoneNumber);
		startActivity(i);
	}

	@Override
	public final void refreshCalls() {
		Message msg = messageHandler
				.obtainMessage(13);
		messageHandler.sendMessage(msg);
	}

	/**
	 * Skipped in chooser mode. An existing communication panel is shown and handles the call;
	 * otherwise a new panel is created with handle_xsi_call set.
	 */
	@Override
	public final void onXsiCallChanged() {

		if (!isChooserMode()) {
			CommunicationFragment communicationFragment = getCommunicationFragment();
			if (communicationFragment != null) {
				fragmentHelper.showFragment("COMMUNICATION_FRAGMENT_TAG");
				communicationFragment.handleXsiCall();
			} else {
				Bundle args=new Bundle();
				args.putBoolean("handle_xsi_call", true);
				fragmentHelper.showFragment("COMMUNICATION_FRAGMENT_TAG", args);
			}
		}
	}

	/**
	 * Uses the same reuse-or-create split; a new panel also receives the call id and the focus
	 * flag in its arguments.
	 */
	@Override
	public final void showCurrentCall(Call call, boolean focusOnCall) {
		CommunicationFragment communicationFragment = getCommunicationFragment();
		if (communicationFragment != null) {		
			fragmentHelper.showFragment("COMMUNICATION_FRAGMENT_TAG");
			communicationFragment.showCurrentCall(focusOnCall);
		} else {
			Bundle args=new Bundle();
			args.putBoolean("handle_current_call", true);
			args.putBoolean("is_all_focus", focusOnCall);
			args.putInt("EXTRA_CALL_ID", call.getId());
			fragmentHelper.showFragment("COMMUNICATION_FRAGMENT_TAG", args);
		}
	}

	/**
	 * A running call view is stopped only when the chat fragment is a ChatCallFragment; the panel
	 * is refreshed in every case where it exists.
	 */
	@Override
	public final void onCallEnded() {
		CommunicationFragment communicationFragment = getCommunicationFragment();
		if (communicationFragment != null) {
			if (communicationFragment.getChatFragment() != null
					&& communicationFragment.getChatFragment() instanceof ChatCallFragment) {
				((ChatCallFragment) communicationFragment
						.getChatFragment()).stopCallView();
			}
			communicationFragment.refresh();
		}
	}

	private CommunicationFragment getCommunicationFragment() {
		return (CommunicationFragment) fragmentHelper.getFragment("COMMUNICATION_FRAGMENT_TAG");
	}

	@Override
	public final void showDialpad() {

		this.tabsAdapter.selectTab("call");

		if (ClientCommonApplication.getInstance().isTablet()) {
			View leftFrame = findViewById(R.id.left_panel);
			if (leftFrame.getVisibility() != View.VISIBLE) {
				this.fullScreenButton.performClick();
			}
		}
		DialpadTabFragment dialPadTab = (DialpadTabFragment) tabsAdapter
				.getFragment("call");

		if (dialPadTab != null) {
			dialPadTab.focusDialpad();
		}
	}

	@Override
	public final void showHistory() {
		this.tabsAdapter.selectTab("history");
	}

	/**
	 * On phones, when the panel closes, a current chat that is not of type 2 and has no active
	 * calls is dropped from ChatManager. All detail fragments are cleared, and 200 ms later code
	 * 10 selects the chat tab.
	 */
	@Override
	public final void onCommunicationClosed() {

		ChatBean currentChatBean = ChatManager
				.getInstance().getCurrentChat();
		if (!ClientCommonApplication.getInstance()
				.isTablet()
				&& (currentChatBean != null)
				&& (currentChatBean.getChatType() != 2)
				&& ChatManager.getInstance().getActiveCalls(currentChatBean).isEmpty()) {
			ChatManager.getInstance().removeChat(currentChatBean);
		}

		fragmentHelper.clearFragments();
		Message msg = messageHandler
				.obtainMessage(10);
		messageHandler.sendMessageDelayed(msg, 200);
	}

	@Override
	public final void openDialpad() {
		showDialpad();
	}

	/**
	 * A chat with a call or an active session asks for confirmation first, and confirming ends the
	 * chat call. One-to-one chats are closed and group chats are left. With a communication panel,
	 * the panel is removed if it shows that chat, and the confirm path calls onChatClosed first.
	 * Cancel changes nothing.
	 */
	@Override
	public final void requestCloseChat(
			final ChatBean chatBean) {

		final CommunicationFragment communicationFragment = getCommunicationFragment();
		if (chatBean instanceof SingleChatBean) {
			if (hasActiveCall(chatBean)) {

				AlertDialog.Builder builder = new AlertDialog.Builder(this);
				builder.setCancelable(true);
				builder.setTitle(R.string.leaving_conversation_title);
				builder.setMessage(R.string.leaving_conversation_confirmation);
				builder.setPositiveButton(R.string.call_ok,
						new DialogInterface.OnClickListener() {

					@Override
					public void onClick(DialogInterface dialog,
							int id) {

						endChatCall(chatBean);
						if (communicationFragment == null) {
							showChatFragment(chatBean);
						} else {
							communicationFragment
							.onChatClosed(chatBean);
							closeChatAndUpdate(
									chatBean,
									communicationFragment);
						}
						dialog.dismiss();
					}
				});
				builder.setNegativeButton(R.string.call_cancel, null);

				AlertDialog alertDialog = builder
						.create();
				alertDialog.show();
			} else {
				if (communicationFragment == null) {
					showChatFragment(chatBean);
				} else {
					closeChatAndUpdate(chatBean,
							communicationFragment);
				}
			}
		} else if (chatBean instanceof GroupChatBean) {
			if (hasActiveCall(chatBean)) {
		
				AlertDialog.Builder builder = new AlertDialog.Builder(this);
				builder.setCancelable(true);
				builder.setTitle(R.string.leaving_conversation_title);
				builder.setMessage(R.string.leaving_conversation_confirmation);
				builder.setPositiveButton(R.string.call_ok,
						new DialogInterface.OnClickListener() {

					@Override
					public void onClick(DialogInterface dialog,
							int id) {

						endChatCall(chatBean);

						if (communicationFragment == null) {
							leaveChat(chatBean);
						} else {
							communicationFragment
							.onChatClosed(chatBean);
							leaveChatAndUpdate(
									chatBean,
									communicationFragment);

						}

						dialog.dismiss();
					}
				});

				builder.setNegativeButton(R.string.call_cancel, null);


				AlertDialog alertDialog = builder
						.create();
				alertDialog.show();
			} else {
				if (communicationFragment == null) {
					leaveChat(chatBean);
				} else {
					leaveChatAndUpdate(chatBean,
							communicationFragment);
				}
			}
		}
	}

	/**
	 * Ends the call tied to the chat, if there is one, through the call controller.
	 */
	private static void endChatCall(ChatBean currentChat) {

		Call call = ClientCommonApplication.getInstance()
				.getChatCallManager().getCallForChat(currentChat);
		if (call != null) {

			ClientCommonApplication.getInstance().getCallController().endCall(call.getId());
		}
	}

	/**
	 * True for a chat call or an active chat session, so a session with no call still asks for
	 * confirmation.
	 */
	private static boolean hasActiveCall(ChatBean currentChat) {

		Call call = ClientCommonApplication.getInstance()
				.getChatCallManager().getCallForChat(currentChat);
		return (call != null) || (currentChat.hasActiveSession());
	}

	private void closeChatAndUpdate(
			ChatBean chatBean,
			CommunicationFragment communicationFragment) {

		showChatFragment(chatBean);
		updateChatFragment(chatBean, communicationFragment);
	}

	/**
	 * Closes the chat on the XMPP service and removes it from ChatManager. While XMPP is still
	 * connecting, a progress screen is shown and the close waits in runWhenConnected, started from
	 * a worker thread; the progress screen hides after the close runs.
	 */
	private void showChatFragment(
			final ChatBean chatBean) {
		if (ClientCommonApplication
				.getInstance()
				.isXmppConnecting()) {
			ProgressActivity
			.show(this);

			new Thread() {
				@Override
				public void run() {
					ChatManager
					.getInstance()
					.runWhenConnected(
							new ConnectionCallback() {

								@Override
								public void onConnected() {
									MainActivity.closeChat(chatBean);

									ProgressActivity
									.hide(MainActivity.this);
								}
							});
				}
			}
			.start();
		} else {
			MainActivity.closeChat(chatBean);
		}
	}

	private static void closeChat(
			ChatBean currentChatBean) {

		ClientCommonApplication
		.getInstance()
		.getXmppService()
		.closeChat(currentChatBean.getId());
		ChatManager
		.getInstance()
		.removeChat(currentChatBean);
	}

	private void leaveChatAndUpdate(
			final ChatBean chatBean,
			CommunicationFragment communicationFragment) {
		leaveChat(chatBean);
		updateChatFragment(chatBean, communicationFragment);
	}

	/**
	 * Removes the communication panel only when its chat fragment shows this very chat, compared
	 * with equals, and then rebuilds the menu.
	 */
	private void updateChatFragment(
			ChatBean chatBean,
			CommunicationFragment communicationFragment) {

		ChatFragment chatFragment = communicationFragment
				.getChatFragment();

		boolean closeCommunicationFragment = (chatFragment != null)
				&& (chatFragment.getChatBean() != null)
				&& (chatFragment.getChatBean().equals(chatBean));
		if (closeCommunicationFragment) {
			fragmentHelper.removeFragment("COMMUNICATION_FRAGMENT_TAG");
			supportInvalidateOptionsMenu();
		}
	}

	/**
	 * Leaving my room first resets it to the configured default. The room is then left now, or
	 * once XMPP connects, in the same way as showChatFragment.
	 */
	private void leaveChat(
			final ChatBean chatBean) {

		if (chatBean.getId().equals(ChatManager.getInstance().getMyRoomJid())) {
			ChatManager.getInstance().resetMyRoom(ClientCommonApplication.getInstance().getConfiguration().getMyRoomDefault());
		}
		if (ClientCommonApplication.getInstance().isXmppConnecting()) {
			ProgressActivity.show(this);

			new Thread() {
				@Override
				public void run() {
					ChatManager
					.getInstance()
					.runWhenConnected(
							new ConnectionCallback() {
								@Override
								public void onConnected() {
									leaveChatNow(chatBean);
									ProgressActivity.hide(MainActivity.this);
								}
							});
				}

			}.start();
		} else {
			leaveChatNow(chatBean);
		}
	}

	/**
	 * Casts to GroupChatBean, so only group chats may reach this method. It leaves the room on the
	 * service, drops it from ChatManager and refreshes the rooms badge when the room's jid matches
	 * my room.
	 */
	private void leaveChatNow(ChatBean chatBean) {

		ClientCommonApplication.getInstance().getXmppService()
		.leaveRoom(((GroupChatBean) chatBean).getRoom().getJid());
		ChatManager.getInstance().removeRoomChat(chatBean);

		if (((GroupChatBean) chatBean).getRoom().getJid()
				.equals(ChatManager.getInstance().getMyRoomJid())) {

			refreshRoomsBadge();
		}
	}

	/**
	 * Uses the same confirm-if-active pattern as requestCloseChat, leaving the room through
	 * GroupChatBean.leave instead of the XMPP service.
	 */
	@Override
	public final void requestLeaveRoom(final GroupChatBean chatBean) {
		final CommunicationFragment communicationFragment = getCommunicationFragment();

		if (hasActiveCall(chatBean)) {

			AlertDialog.Builder builder = new AlertDialog.Builder(this);
			builder.setCancelable(true);
			builder.setTitle(R.string.leaving_conversation_title);
			builder.setMessage(R.string.leaving_conversation_confirmation);
			builder.setPositiveButton(R.string.call_ok,
					new DialogInterface.OnClickListener() {

				@Override
				public void onClick(DialogInterface dialog, int id) {
					endChatCall(chatBean);
					if (communicationFragment == null) {
						leaveRoom(chatBean);
					} else {
						communicationFragment.onChatClosed(chatBean);
						leaveRoomAndUpdate(chatBean, communicationFragment);
					}
					dialog.dismiss();
				}
			});
			builder.setNegativeButton(R.string.call_cancel, null);

			AlertDialog alertDialog = builder.create();
			alertDialog.show();
		} else {
			if (communicationFragment == null) {
				leaveRoom(chatBean);
			} else {
				leaveRoomAndUpdate(chatBean, communicationFragment);
			}
		}
	}

	/**
	 * Unlike updateChatFragment, this also refreshes the chat tab's list and rebuilds the menu
	 * whether or not the panel was removed.
	 */
	private void leaveRoomAndUpdate(GroupChatBean chatBean,
			CommunicationFragment communicationFragment) {

		leaveRoom(chatBean);

		ChatFragment chatFragment = communicationFragment
				.getChatFragment();

		boolean closeCommunicationFragment = (chatFragment != null)
				&& (chatFragment.getChatBean() != null)
				&& (chatFragment.getChatBean().equals(chatBean));
		if (closeCommunicationFragment) {
			fragmentHelper.removeFragment("COMMUNICATION_FRAGMENT_TAG");
		}
		refreshChatTab();
		supportInvalidateOptionsMenu();
	}

	public final void refreshChatTab() {
		Fragment chatTab = tabsAdapter
				.getFragment("im");

		if ((chatTab != null)
				&& (chatTab instanceof ChatTabFragment)) {

			((ChatTabFragment) chatTab)
			.refreshList();
		}
	}

	/**
	 * Only a joined MultiUserChat is left. An unjoined or missing one is skipped entirely,
	 * including the my-room reset.
	 */
	private static void leaveRoom(GroupChatBean chatBean) {

		MultiUserChat multiUserChat = chatBean
				.getRoom().getMultiUserChat();

		if ((multiUserChat != null) && (multiUserChat.isJoined())) {

			chatBean.leave();

			if (chatBean.getId()
					.equals(ChatManager.getInstance().getMyRoomJid())) {
				ChatManager.getInstance().resetMyRoom(ClientCommonApplication
						.getInstance()
						.getConfiguration()
						.getMyRoomDefault());
			}
		}
	}

	/**
	 * Does nothing for an unknown id. Otherwise it switches to the chat tab unless the rooms tab
	 * is current, makes the chat current in ChatManager, and shows the communication panel,
	 * creating it with init_chat when absent.
	 */
	private void openChatByUri(String sipUri) {

		ChatBean chatBean = ChatManager
				.getInstance().getChat(sipUri);
		if (chatBean != null) {

			if (!this.tabLayout
					.getTabAt(this.tabLayout.getSelectedTabPosition()).getTag().equals("rooms")) {
				resetChatTab();
			}
			ChatManager.getInstance().setCurrentChat(chatBean);

			CommunicationFragment communicationFragment = getCommunicationFragment();
			if (communicationFragment != null) {
				fragmentHelper.showFragment("COMMUNICATION_FRAGMENT_TAG");
				communicationFragment.initChat();
			} else {
				Bundle args=new Bundle();
				args.putBoolean("init_chat", true);
				fragmentHelper.showFragment("COMMUNICATION_FRAGMENT_TAG", args);
			}
		}
	}

	/**
	 * Goes through messageHandler code 5, so the chat opens from the handler using only its id.
	 */
	@Override
	public final void openChat(
			ChatBean currentChatBean) {
		Message msg = messageHandler.obtainMessage(5);
		msg.obj = currentChatBean.getId();
		messageHandler.sendMessage(msg);
	}

	/**
	 * A room still pending completes its join and, if it is my room, updates the rooms badge.
	 * Otherwise the chat opens when it is another room, on a tablet, or when the chat tab is
	 * selected; other rooms switch to the chat tab first. Joining my own room on a phone while
	 * another tab is selected opens nothing.
	 */
	@Override
	public final void onRoomJoined(final Room room) {
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				boolean isOwnRoom = room
						.getJid().equals(ChatManager.getInstance().getMyRoomJid());
				GroupChatBean groupChatBean = ChatManager
						.getInstance().getRoomChat(room);

				if (groupChatBean != null) {
					ArrayList<GroupChatBean> pendingRooms = ChatManager
							.getInstance().getPendingRooms();
					ProgressActivity.hide(application);

					if (pendingRooms.contains(groupChatBean)) {
						ChatManager.getInstance().removePendingRoom(groupChatBean);
						groupChatBean.onPendingJoinCompleted();
						if (isOwnRoom) {
							refreshRoomsBadge();
						}
					} else if (!isOwnRoom
							|| (isOwnRoom && application.isTablet())
							|| tabLayout.getTabAt(tabLayout.getSelectedTabPosition()).getTag()
									.equals("im")) {
						if (!isOwnRoom) {
							switchToChatTab();
						}
						openChat(groupChatBean);
					}
				}
			}
		});
	}

	@Override
	public final void onAvatarChanged() {
		runOnUiThread(new Runnable() {
			@Override
			public final void run() {
				avatarLoader.loadOwnAvatar(ownAvatarView);
			}
		});
	}

	/**
	 * Uses each ExtendedContact's first jid; members of other types, or without jids, are left
	 * out. An empty name is passed.
	 */
	@Override
	public final void startGroupChat(ContactGroup group) {
		ArrayList<String> participants = new ArrayList<String>();
		for (Contact buddy : group.getContacts()) {
			if (buddy instanceof ExtendedContact
					&& !((ExtendedContact) buddy).getJids().isEmpty()) {
				participants.add(((ExtendedContact) buddy).getJids().get(0));
			}
		}
		ClientCommonApplication.getInstance().getXmppService()
		.createGroupChat("", participants);
	}

	/**
	 * Passes the group id and its members' ids as extras; createContactGroup starts the same
	 * activity without them.
	 */
	@Override
	public final void editGroup(ContactGroup group) {
		ArrayList<Integer> buddyList = new ArrayList<Integer>();
		for (Contact buddy : group.getContacts()) {
			buddyList.add(Integer.valueOf(buddy.getId()));
		}

		int groupId = group.getId();
		Intent intent = new Intent(this, ContactGroupActivity.class);
		intent.putExtra("GROUP_ID_EXTRA", groupId);
		intent.putExtra("IN_GROUP_BUDDIES", buddyList);
		startActivity(intent);
	}

	/**
	 * The group is removed from the local address book first, then the XMPP service is asked to
	 * delete it using the updated book.
	 */
	@Override
	public final void deleteGroup(ContactGroup group) {
		AddressBook book = ClientCommonApplication
				.getInstance().getXmppContactManager().getAddressBook();
		book.removeGroup(group);
		ClientCommonApplication.getInstance().getXmppService()
		.deleteGroup(group, book);
	}

	/**
	 * Contact, directory-entry and list updates go to the contacts tab when it exists; the
	 * instanceof check also rejects null.
	 */
	@Override
	public final void onContactUpdated(Contact buddy) {
		if (this.tabsAdapter != null) {
			Fragment contactsTabListFragment = this.tabsAdapter
					.getFragment("contacts");

			if (contactsTabListFragment instanceof ContactsTabFragment) {
				((ContactsTabFragment) contactsTabListFragment)
				.updateContact(buddy);
			}
		}
	}

	@Override
	public final void onDirectoryEntryUpdated(XsiContact user) {
		if (this.tabsAdapter != null) {
			Fragment contactsTabListFragment = this.tabsAdapter
					.getFragment("contacts");

			if (contactsTabListFragment instanceof ContactsTabFragment) {
				((ContactsTabFragment) contactsTabListFragment)
				.updateDirectoryEntry(user);
			}
		}
	}

	@Override
	public final void onContactsUpdated() {

		if (this.tabsAdapter != null) {
			Fragment contactsTabListFragment = this.tabsAdapter
					.getFragment("contacts");

			if (contactsTabListFragment instanceof ContactsTabFragment) {
				((ContactsTabFragment) contactsTabListFragment)
				.refresh();
			}
		}
	}

	@Override
	public final void onChatUpdated(ChatBean chatBean) {

		if (this.tabsAdapter != null) {

			Fragment imTabFragment = this.tabsAdapter
					.getFragment("im");

			if (imTabFragment instanceof ChatTabFragment) {
				((ChatTabFragment) imTabFragment)
				.updateChat(chatBean);
			}
		}
	}

	@Override
	public final void onChatsUpdated() {

		if (this.tabsAdapter != null) {

			Fragment imTabFragment = this.tabsAdapter
					.getFragment("im");

			if (imTabFragment instanceof ChatTabFragment) {
				((ChatTabFragment) imTabFragment)
				.reload();
			}
		}
	}

	/**
	 * Acts only once the adapter exists, which is after a code 13 refresh has found calls.
	 */
	@Override
	public final void onCallUpdated(Call call) {

		if (currentCallsAdapter != null) {

			currentCallsAdapter.updateCall(call);
			currentCallsAdapter.notifyDataSetChanged();
		}
	}

	@Override
	public final void onCallsUpdated() {

		if (currentCallsAdapter != null) {

			currentCallsAdapter.reload();
		}
	}

	@Override
	public final void onCallLogAdded(CallLogEntry call) {

		// update call logs tab
		if (this.tabsAdapter != null) {
			Fragment historyTabFragment = this.tabsAdapter
					.getFragment("history");

			if (historyTabFragment instanceof CallLogTabFragment) {
				((CallLogTabFragment) historyTabFragment).addCallLog(call);
			}
		}
	}

	@Override
	public final void onCallLogsUpdated() {

		// update call logs tab
		if (this.tabsAdapter != null) {
			Fragment historyTabFragment = this.tabsAdapter
					.getFragment("history");

			if (historyTabFragment instanceof CallLogTabFragment) {
				((CallLogTabFragment) historyTabFragment).refresh();
			}
		}
	}

	/**
	 * A room closed from outside: any chat call is ended without asking, the open panel is
	 * updated, and the rooms badge is refreshed for my room.
	 */
	@Override
	public final void onRoomClosed(
			GroupChatBean chatBean) {

		final CommunicationFragment communicationFragment = getCommunicationFragment();
		if (hasActiveCall(chatBean)) {
			endChatCall(chatBean);
		}
		if (communicationFragment != null) {
			communicationFragment
			.onChatClosed(chatBean);
			updateChatFragment(chatBean, communicationFragment);
		}

		if (chatBean
				.getRoom()
				.getJid()
				.equals(ChatManager.getInstance().getMyRoomJid())) {

			refreshRoomsBadge();
		}
	}

	/**
	 * Removes the contact card only when it shows the deleted contact.
	 */
	@Override
	public final void onContactDeleted(Object contact) {
		Fragment contactCardFragment = fragmentHelper.getFragment("CONTACT_DETAIL_FRAGMENT_TAG");
	
		if ((contactCardFragment != null)
				&& ((contactCardFragment instanceof ContactCardFragment))) {
			if(((ContactCardFragment)contactCardFragment).isSameContact(contact)) {
				fragmentHelper.removeFragment("CONTACT_DETAIL_FRAGMENT_TAG");
			}
		}
	}

	/**
	 * Closes the communication panel when the current chat's id equals the removed contact's jid,
	 * which for an ExtendedContact is its first jid. Contacts of other types, or without a jid,
	 * leave the panel open.
	 */
	@Override
	public final void onContactRemoved(Contact contact) {
		String sipUri = "";
		if(contact instanceof ExtendedContact) {
			if (!((ExtendedContact) contact)
					.getJids().isEmpty())
				sipUri = ((ExtendedContact) contact)
				.getJids().get(0);
		} else if(contact instanceof XmppContact) {
			sipUri = ((XmppContact)contact).getJid();
		}

		ChatBean currentChatBean = ChatManager
				.getInstance().getCurrentChat();

		if (!TextUtils.isEmpty(sipUri)) {
			if ((currentChatBean != null)
					&& (sipUri.equals(currentChatBean.getId()))) {
				fragmentHelper.removeFragment("COMMUNICATION_FRAGMENT_TAG");
			}
		}
	}

	/**
	 * Only action 0 is handled: it copies the link to the clipboard through the text
	 * ClipboardManager and confirms with a message. Other actions show nothing.
	 */
	@Override
	public final void onGuestLinkAction(final String guestLinkData, final String userName, final String roomId, final int action) {
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				Context context = MainActivity.this;
				int resID = 0;
				ClipboardManager cm = ((ClipboardManager) ClientCommonApplication
						.getInstance()
						.getSystemService(Context.CLIPBOARD_SERVICE));

				switch (action) {
				case 0:
					cm.setText(guestLinkData);
					resID = R.string.copied_guest_link_to_clipboard;
				}

				if (resID != 0)
					MessageUtils.showMessage(context, context.getString(resID));
			}
		});
	}

	@Override
	public final void closeCommunication() {
		fragmentHelper.removeFragment("COMMUNICATION_FRAGMENT_TAG");
		supportInvalidateOptionsMenu();
	}

	/**
	 * Updates the badge first, then the pending-guest list when the rooms tab is added.
	 */
	@Override
	public final void onPendingGuestsChanged() {

		refreshRoomsBadge();

		Fragment roomsTabFragment = this.tabsAdapter
				.getFragment("rooms");

		if ((roomsTabFragment != null)
				&& (roomsTabFragment.isAdded())) {

			((RoomsTabFragment) roomsTabFragment)
			.refreshPendingGuests();
		}
	}

	/**
	 * Posted to the UI thread, so service threads can call it. The icon shows whether my room is
	 * joined, the badge counts pending guests from the XMPP service, and the spoken label adds
	 * both. At zero guests the badge stays INVISIBLE.
	 */
	public final void refreshRoomsBadge() {
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				TabLayout.Tab roomsTab = tabsAdapter
						.getTab("rooms");
				if (roomsTab != null) {

					View tabView = roomsTab.getCustomView();
					if (tabView != null) {
	
						ImageView iconView = (ImageView) tabView.findViewById(R.id.tab_icon);
						String tabDescription = getString(R.string.accessibility_my_room_tab_label);
		
						if (ChatManager.getInstance().isMyRoomJoined()) {
							iconView.setImageDrawable(ContextCompat.getDrawable(MainActivity.this,
									R.drawable.tab_rooms_joined));
							tabDescription = tabDescription + "\n" 
									+ getString(R.string.accessibility_myroom_joined);
						} else {
							iconView
							.setImageDrawable(ContextCompat
									.getDrawable(MainActivity.this,
											R.drawable.tab_rooms));
						}

						int pendingGuestCount = ClientCommonApplication.getInstance()
								.getXmppService()
								.getPendingGuests().size();
						TextView unreadMsgsView = (TextView) roomsTab.getCustomView()
								.findViewById(R.id.tab_badge);
						String countString = Integer
								.toString(pendingGuestCount);
						if (unreadMsgsView != null) {
							if (pendingGuestCount > 0) {
								unreadMsgsView.setVisibility(View.VISIBLE);
							} else {
								unreadMsgsView.setVisibility(View.INVISIBLE);
							}
							unreadMsgsView.setText(countString);
						}
		
						if (pendingGuestCount > 0) {
							tabDescription = tabDescription + "\n";

							tabDescription += getString(
									R.string.accessibility_count_pending_guest_items, 
									countString, (pendingGuestCount == 1 ? 
											getString(R.string.accessibility_guest_request) :
												getString(R.string.accessibility_guest_requests)));
						}
		
						tabDescription = tabDescription + "\n";
						tabView.setContentDescription(tabDescription);
					}
				}
			}
		});

	}

	/**
	 * A null request counts as not choosing.
	 */
	public final boolean isChooserMode() {
		return ((chooserRequest != null)
				&& (chooserRequest.isModeChooser()));
	}

	/**
	 * Enables the drawer and its toggle.
	 */
	public final void enableDrawerMode() {
		// The menu icon is restored before the drawer is unlocked and the indicator re-enabled.
		updatePresenceHeader(true);
		this.drawerLayout.setDrawerLockMode(DrawerLayout.LOCK_MODE_UNLOCKED);
		this.drawerToggle.setDrawerIndicatorEnabled(true);
		this.drawerToggle.syncState();
	}

	/**
	 * Locks the drawer closed and disables its toggle.
	 */
	public final void disableDrawerMode() {
		// The order is the reverse of enableDrawerMode: lock, hide the indicator, sync, then set
		// the back arrow.
		this.drawerLayout.setDrawerLockMode(DrawerLayout.LOCK_MODE_LOCKED_CLOSED);
		this.drawerToggle.setDrawerIndicatorEnabled(false);
		this.drawerToggle.syncState();
		updatePresenceHeader(false);
	}

	/**
	 * Keeps the pager on the selected tab and forwards selection and unselection to the tab
	 * fragments.
	 */
	public final class FragmentTabListener<T extends Fragment> implements
	TabLayout.OnTabSelectedListener {

		@Override
		public final void onTabReselected(TabLayout.Tab tab) {
		
			MainActivity.this.tabsAdapter
			.setCurrentItem(tab.getPosition());
		}

		@Override
		public final void onTabSelected(TabLayout.Tab tab) {
			// Selecting a tab on a tablet ends full screen by showing the left panel again.
			if (application.isTablet()) {
				View leftFrame = findViewById(R.id.left_panel);
				if (leftFrame.getVisibility() == View.GONE) {
					leftFrame.setVisibility(View.VISIBLE);
					findViewById(R.id.right_separator).setVisibility(
							View.VISIBLE);
				}
			}

			MainActivity.this.drawerLayout.closeDrawers();

			MainActivity.this.tabsAdapter
			.setCurrentItem(tab.getPosition());

			// During initTabs, while tabsInitialized is false, the rooms tab gets no onTabSelected
			// unless it is the chosen tab; every other tab always gets it.
			if ((tabsInitialized
					|| !tab.getTag()
					.equals("rooms"))
					|| selectedTabTag
					.equals("rooms")) {

				TabFragment tabFragment = (TabFragment) MainActivity.this.tabsAdapter
						.getFragmentAt(tab.getPosition());

				if (tabFragment != null) {
					tabFragment.onTabSelected();
				}
			}
		}

		@Override
		public final void onTabUnselected(TabLayout.Tab tab) {

			// Finds the fragment by position, so it matches the pager's page order.
			TabFragment tabFragment = (TabFragment) MainActivity.this.tabsAdapter
					.getFragmentAt(tab.getPosition());

			if (tabFragment != null) {
				tabFragment.onTabUnselected();
			}
		}
	}

	/**
	 * Runs AppInitializer once per onCreate; any exception is logged under this class's tag.
	 */
	final class InitThread extends Thread {

		@Override
		public final void run() {
			try {

				AppInitializer.initialize(MainActivity.this);
			} catch (Exception e) {
				Logger.error(Logger.getTag(getClass()),
						"", e);
			}
		}
	}

	/**
	 * Position 0 is the presence header and opens presence editing only with a presence license.
	 * Other positions have the header count subtracted before the adapter maps them to a menu id;
	 * with one header, position 2 becomes index 1, the second menu entry.
	 */
	final class DrawerItemClickListener implements
	AdapterView.OnItemClickListener {

		@Override
		public final void onItemClick(AdapterView<?> parent, View view,
				int position, long id) {

			if (position == 0) {

				if (LicenseManager.getInstance().hasPresenceLicense()) {
					startActivity(new Intent(MainActivity.this,
							PresenceEditActivity.class));
					drawerLayout.closeDrawer(leftDrawer);
				}
			} else {

				// The first item on the drawer is the own presence header, so
				// the header count is removed from the index to find the
				// clicked menu item.
				int iSelectedMenuItem = drawerAdapter
						.getMenuItem(position
								- drawerList
								.getHeaderViewsCount());

				Intent intent;
				switch (iSelectedMenuItem) {
				case 5:
					intent = new Intent(MainActivity.this,
							PreferencesActivity.class);
					startActivity(intent);
					break;
				case 7:
					intent = new Intent(MainActivity.this, AboutActivity.class);
					startActivity(intent);					
					break;
				case 6:
					startActivity(new Intent(MainActivity.this, CallCenterActivity.class));
					break;
				case 3:
					new CallHelper(MainActivity.this).handleTestCall();
					break;
				case 8:
					UiUtils.showOpenSourceLicenses(MainActivity.this);
					break;
				case 4:
					intent = new Intent(MainActivity.this,
							CallSettingsActivity.class);
					startActivity(intent);
					break;
				case 9:
					Call911Manager.updateEmeregencyLocationOnDemand(MainActivity.this,
							UserPreferences.getEmergencyAddress(),
							UserPreferences.getEmergencyLocation());
					break;
				// A help URL that no app can open shows a not-supported toast.
				case 10:
					try {
						Intent helpIntent = new Intent();
						helpIntent.setData(Uri.parse(application.getConfiguration().getOnlineHelpUrl()));
						helpIntent.setAction(Intent.ACTION_VIEW);
						startActivity(helpIntent);
					} catch (ActivityNotFoundException e) {
						Toast.makeText(MainActivity.this, R.string.feature_not_supported,
								Toast.LENGTH_LONG).show();
					}
					break;
				default:
					break;
				}

				// The drawer closes after any menu item, including an unknown id.
				drawerLayout.closeDrawer(leftDrawer);
			}
		}
	}
}
