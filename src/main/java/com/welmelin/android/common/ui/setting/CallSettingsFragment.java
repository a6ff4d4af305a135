/*
 * Shows a list of call-setting rows and lets the user change them. Each row is built from
 * UcConfiguration flags and from the assigned and active state held in a ServiceDataStore keyed by
 * XSI feature id. Every row carries a slot index that picks both its title in titleResIds and its
 * feature id in featureIds. Worker threads fetch or save service data through XsiClient. They post
 * results to the UI-thread Handler, which updates the store and calls rebuildSettingsList.
 * pendingCount counts outstanding initial loads, and the progress spinner is hidden when it
 * reaches zero. A tap on a row is routed by slot either to another activity or to a dialog, and
 * the dialogs' OK listeners call back into saveSetting or updatePersona.
 */
package com.welmelin.android.common.ui.setting;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.FragmentActivity;
import android.support.v7.widget.Toolbar;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.Spinner;
import android.widget.TextView;

import com.belrito.android.common.activity.AppDialog;
import com.belrito.android.common.calls.CallSettings;
import com.belrito.android.common.config.UcConfiguration;
import com.belrito.android.common.config.UserPreferences;
import com.belrito.android.common.fragments.BaseListFragment;
import com.belrito.android.common.manager.PersonalAssistantManager;
import com.belrito.android.common.manager.ProvisioningManager;
import com.belrito.android.common.push.PushRegistration;
import com.belrito.android.text.StringUtils;
import com.belrito.android.util.Logger;
import com.belrito.android.util.ToolbarUtil;
import com.belrito.android.xsilibrary.XsiClient;
import com.belrito.android.xsilibrary.core.MobileIdentity;
import com.belrito.android.xsilibrary.core.ServiceData;
import com.belrito.android.xsilibrary.core.ServiceDataStore;
import com.belrito.android.xsilibrary.exception.XsiException;
import com.belrito.ucone.androidtablet.R;
import com.welmelin.android.common.util.ErrorUtil;
import com.welmelin.android.common.util.TelephonyUtil;

import java.util.ArrayList;
import java.util.Arrays;

import org.belrito.common.application.ClientCommonApplication;

/**
 * In this class, writes to settingsData always happen inside runnables posted to handler, so the
 * store is only changed on the UI thread; worker threads only make the XSI calls.
 */
public class CallSettingsFragment extends BaseListFragment {

    /**
     * rebuildSettingsList replaces entries directly and then calls notifyDataSetChanged, and the
     * item click listener reads entries by the same position the adapter shows.
     */
    public static final class SettingsAdapter extends BaseAdapter {

        /**
         * Stored as the row view's tag, so a recycled row reuses its title and summary views
         * without calling findViewById again.
         */
        static final class ViewHolder {
            TextView summary;
            TextView title;
        }

        /**
         * The fragment passes the application object here, so title lookups do not depend on the
         * hosting activity.
         */
        private Context context;
        private ArrayList<SettingEntry> entries;
        private LayoutInflater inflater;

        public SettingsAdapter(Context context, ArrayList<SettingEntry> entries) {
            this.context = context;
            this.entries = entries;
            this.inflater = LayoutInflater.from(context);
        }

        @Override
        public final int getCount() {
            return entries.size();
        }

        @Override
        public final Object getItem(int position) {
            return entries.get(position);
        }

        @Override
        public final long getItemId(int position) {
            // The item id is the row's slot index, not its list position, so the id stays the same
            // when earlier rows appear or disappear.
            return entries.get(position).childId;
        }

        @Override
        public final View getView(int position, View convertView, ViewGroup parent) {
            ViewHolder holder;
            if (convertView == null) {
                // The row is inflated without a parent, and the ListView attaches it when getView
                // returns.
                convertView = inflater.inflate(R.layout.preference, null);
                holder = new ViewHolder();
                holder.title = (TextView) convertView.findViewById(android.R.id.title);
                holder.summary = (TextView) convertView.findViewById(android.R.id.summary);
                convertView.setTag(holder);
            } else {
                holder = (ViewHolder) convertView.getTag();
            }
            // The slot must be a valid index into titleResIds (0 to 18), because it picks the row
            // title.
            int childId = entries.get(position).childId;
            holder.title.setText(context.getString(titleResIds[childId]));
            String text = entries.get(position).text;
            // A null or empty summary hides the summary view, leaving the title alone, as for the
            // My Room row.
            if (TextUtils.isEmpty(text)) {
                holder.summary.setVisibility(View.GONE);
            } else {
                holder.summary.setVisibility(View.VISIBLE);
                holder.summary.setText(text);
            }
            // Only the mobility row is ever built with enabled false. A recycled view may still
            // carry the other state, so both branches set it explicitly.
            if (entries.get(position).enabled) {
                convertView.setEnabled(true);
            } else {
                convertView.setEnabled(false);
            }
            return convertView;
        }
    }

    /**
     * One list row: childId is the slot index, text is the summary line, and enabled greys the
     * row. A new entry starts at slot 0 with no summary and is enabled.
     */
    private static final class SettingEntry {
        public int childId;
        public boolean enabled;
        public String text;

        private SettingEntry() {
            this.text = null;
            this.childId = 0;
            this.enabled = true;
        }

        /**
         * Sets only the slot and summary; enabled keeps whatever value it already has.
         */
        final void setEntry(int id, String text) {
            this.childId = id;
            this.text = text;
        }
    }

    /**
     * Ring-count choices for the no-answer forwarding spinner. The spinner index is rings minus 2,
     * so 5 rings is index 3 and 20 rings is index 18.
     */
    private static final Integer[] ringCounts = new Integer[]{2, 3, 4, 5, 6, 7, 8, 9, 10, 11, 12, 13, 14, 15, 16, 17, 18, 19, 20};
    /**
     * Indexed by slot. Its order must match featureIds and the slot constants, or rows show the
     * wrong title.
     */
    private static final int[] titleResIds;
    CallSettings callSettings = CallSettings.getInstance();
    private ProgressBar progressBar;
    LinearLayout errorMessageLayout;
    /**
     * Created in onViewCreated on the main thread, so runnables that worker threads post here run
     * on the UI thread.
     */
    Handler handler;
    private SettingsAdapter settingsAdapter = null;
    private ListView settingsListView;
    XsiClient xsiService;
    private Toolbar toolbar;
    AppDialog dialog;
    ProgressDialog progressDialog;
    /**
     * Keyed by XSI feature id, not by slot. Before loading finishes nothing is assigned, so every
     * row gated on assignment stays hidden.
     */
    ServiceDataStore settingsData;
    /**
     * Counts initial loads that have not finished. It is only changed inside the synchronized
     * methods countEnabledSettings and onSettingLoaded, which worker threads also call.
     */
    private volatile int pendingCount = 0;
    final String logTag = Logger.getTag(CallSettingsActivity.class);
    /**
     * The slot constants index titleResIds and featureIds together. For example, forwardBusySlot 2
     * maps to feature id 203 and forwardNoAnswerSlot 3 to 202, and slots 8 and 9 both map to 208.
     * Literal ids used elsewhere (208 mobility, 212 call waiting, 222 personal assistant, 205
     * remote office) must agree with these positions.
     */
    final int dndSlot = 0;
    final int forwardAlwaysSlot = 1;
    final int voipOverCellularSlot = 10;
    final int simRingSlot = 11;
    final int callWaitingSlot = 12;
    final int ownNumberSlot = 13;
    final int myRoomSlot = 14;
    final int voiceManagementSlot = 15;
    final int thirdPartyVoicemailSlot = 16;
    final int personalAssistantSlot = 17;
    final int dualPersonaSlot = 18;
    final int forwardBusySlot = 2;
    final int forwardNoAnswerSlot = 3;
    final int forwardNotReachableSlot = 4;
    final int remoteOfficeSlot = 5;
    final int hideNumberSlot = 6;
    final int anywhereSlot = 7;
    final int mobilitySlot = 8;
    final int outgoingCallOptionsSlot = 9;
    // XSI service ids, indexed by the same position as titleResIds
    final int[] featureIds = new int[]{200, 201, 203, 202, 204, 205, 206, 207, 208, 208, 302, 211, 212, 301, 303, 214, 215, 222, 403};
    /**
     * Set in onCreate, which runs before onViewCreated, so every string lookup in
     * rebuildSettingsList can use it.
     */
    ClientCommonApplication app;

    static {
        // The order of these resources fixes which title each slot shows, from dnd at 0 to dual
        // persona at 18.
        titleResIds = new int[]{R.string.callsettings_dnd, R.string.callsettings_call_forward_always, R.string.callsettings_call_forward_busy, R.string.callsettings_call_forward_no_answer, R.string.callsettings_call_forward_unreachable, R.string.callsettings_remote_office, R.string.callsettings_hide_number, R.string.callsettings_broadworks_anywhere, R.string.mobility_enabled, R.string.callsettings_broadworks_dialing_service, R.string.callsettings_voip_calls, R.string.callsettings_sim_ringing, R.string.callsettings_call_waiting, R.string.callsettings_this_phone_number, R.string.my_room, R.string.callsettings_voice_managment, R.string.callsettings_support_third_party_voice_mail, R.string.personal_assitant, R.string.callsettings_dual_persona_dialog_title};
    }


    /**
     * Fragments need a public no-argument constructor so the framework can recreate them.
     */
    public CallSettingsFragment() {

    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {
        // attachToRoot is false because the fragment manager adds the returned view to the
        // container itself.
        return inflater.inflate(R.layout.callsettings_fragment_layout, container, false);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.app = ClientCommonApplication.getInstance();
    }

    /**
     * Reloads personal assistant and mobility state each time the screen returns to the
     * foreground, for example after a screen opened from this list is closed. The null check
     * covers a resume before the store exists. The refresh passes false so pendingCount is not
     * touched.
     */
    @Override
    public void onResume() {
        Logger.debug(logTag, "onResume()#started");
        super.onResume();
        ClientCommonApplication.getInstance().getActivityTracker().onActivityResumed();
        // 222 is the personal assistant feature id, the one at personalAssistantSlot.
        if (settingsData != null && settingsData.isAssigned(222)) {
            refreshPersonalAssistant(false);
        }
        // 208 is the mobility feature id. Its active flag controls both the mobility row and the
        // dual persona row.
        if (settingsData != null && settingsData.isAssigned(208)) {
            refreshMobilityState();
        }

        // Runs after super.onResume and only when the layout has a toolbar, passing the title that
        // onViewCreated set.
        if (toolbar != null) {
            ToolbarUtil.adjustForToolbar(getActivity(), getView(),
                    toolbar.getTitle());
        }
        Logger.debug(logTag, "onResume()#finished");
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // The layout may have no toolbar. In that case there is no back arrow or action bar setup.
        toolbar = (Toolbar) view.findViewById(R.id.call_settings_toolbar);
        if (toolbar != null) {
            toolbar.setTitle(R.string.pre_call_settings);
            toolbar.setNavigationIcon(android.support.v7.appcompat.R.drawable.abc_ic_ab_back_material);
            ((android.support.v7.app.AppCompatActivity) getActivity()).setSupportActionBar(toolbar);
            toolbar.setNavigationOnClickListener(new View.OnClickListener() {
                @Override
                public final void onClick(View v) {
                    CallSettingsFragment.this.getActivity().onBackPressed();
                }
            });
        }

        this.progressBar = (ProgressBar) view.findViewById(R.id.progress_spinner);
        // The spinner stays visible until onSettingLoaded brings pendingCount to zero or below.
        this.progressBar.setVisibility(View.VISIBLE);
        this.errorMessageLayout = (LinearLayout) view.findViewById(R.id.error_message);

        this.handler = new Handler();
        // A fresh store means nothing is assigned yet. The first rebuild therefore only shows rows
        // that need no server data: outgoing call options, VoIP over cellular, own number and My
        // Room.
        this.settingsData = new ServiceDataStore();
        this.xsiService = ClientCommonApplication.getInstance().getXsiClient();

        this.settingsListView = findListView();

        // Taps reach this listener only after rebuildSettingsList has created the adapter, so
        // settingsAdapter is set when a row can be clicked.
        this.settingsListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public final void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {
                int childId = CallSettingsFragment.this.settingsAdapter.entries.get(position).childId;
                // Anywhere, mobility and sim ring open their own screens only when their service is
                // assigned. Any other tap not matched below falls through to the shared feature
                // dialog at the end.
                if (anywhereSlot == childId) {
                    if (CallSettingsFragment.this.settingsData.isAssigned(CallSettingsFragment.this.featureIds[childId])) {
                        Intent anywhereIntent = new Intent(CallSettingsFragment.this.getActivity(), BroadWorksAnywhereActivity.class);
                        CallSettingsFragment.this.startActivity(anywhereIntent);
                    }
                } else if (mobilitySlot == childId) {
                    if (CallSettingsFragment.this.settingsData.isAssigned(CallSettingsFragment.this.featureIds[childId])) {
                        String ownNumber = CallSettingsFragment.this.callSettings.getOwnPhoneNumber();
                        // An own number that is null or empty brings up the number-not-set prompt
                        // instead of the mobility screen, with false for its openPersonaDialog
                        // argument.
                        if ((CallSettingsFragment.this.callSettings.isBroadWorksVersionAbove21() && ownNumber == null)
                                || TextUtils.isEmpty(ownNumber)) {
                            CallSettingsFragment.showPhoneNumberNotSetDialog(CallSettingsFragment.this, false);
                        } else if (CallSettingsFragment.this.settingsAdapter.entries.get(position).enabled
                                || !CallSettingsFragment.this.callSettings.isBroadWorksVersionAbove21()) {
                            Intent mobilityIntent = new Intent(CallSettingsFragment.this.getActivity(), MobilitySettingsActivity.class);
                            CallSettingsFragment.this.startActivity(mobilityIntent);
                        }
                    }
                } else if (simRingSlot == childId) {
                    if (CallSettingsFragment.this.settingsData.isAssigned(CallSettingsFragment.this.featureIds[childId])) {
                        Intent simRingIntent = new Intent(CallSettingsFragment.this.getActivity(), SimRingActivity.class);
                        CallSettingsFragment.this.startActivity(simRingIntent);
                    }
                } else if (myRoomSlot == childId) {
                    Intent myRoomCredentialsIntent = new Intent(CallSettingsFragment.this.getActivity(), MyRoomCallBridgeCredentialsActivity.class);
                    CallSettingsFragment.this.startActivity(myRoomCredentialsIntent);
                } else if (outgoingCallOptionsSlot == childId && ClientCommonApplication.getInstance().getConfiguration().isOutgoingCallOptionsEnabled()) {
                    CallSettingsFragment.loadOutgoingCallOptions(CallSettingsFragment.this);
                } else if (callWaitingSlot == childId) {
                    CallSettingsFragment.showCallWaitingDialog(CallSettingsFragment.this);
                } else if (ownNumberSlot == childId) {
                    CallSettingsFragment.showOwnPhoneNumberDialog(CallSettingsFragment.this, false);
                } else if (voipOverCellularSlot == childId) {
                    CallSettingsFragment.showVoipOverCellularDialog(CallSettingsFragment.this);
                } else if (dualPersonaSlot == childId) {
                    // Dual persona needs an own number. The prompt gets true as openPersonaDialog,
                    // unlike the mobility case.
                    if (TextUtils.isEmpty(CallSettingsFragment.this.callSettings.getOwnPhoneNumber())) {
                        CallSettingsFragment.showPhoneNumberNotSetDialog(CallSettingsFragment.this, true);
                    } else {
                        CallSettingsFragment.showPersonaDialog(CallSettingsFragment.this);
                    }
                } else if (personalAssistantSlot == childId) {
                    CallSettingsFragment.this.startActivity(new Intent(CallSettingsFragment.this.getActivity(), PersonalAssistantActivity.class));
                } else if (CallSettingsFragment.this.settingsData.isAssigned(CallSettingsFragment.this.featureIds[childId])) {
                    CallSettingsFragment.showFeatureDialog(CallSettingsFragment.this, childId);
                }
            }
        });

        // The list is built once from the empty store before the background thread started next
        // begins its work.
        this.rebuildSettingsList();
        new Thread(new AssignedServicesLoader(this)).start();
    }

    /**
     * callOption 0 is business, 1 personal, 2 hidden number, and any other value is always ask.
     * For example, option 1 with an empty personal number formats dual_persona_personal with the
     * not_set text.
     */
    private String buildPersonaLabel(int callOption) {
        switch (callOption) {
            case 0:
                // The business number comes from the user profile, while the personal number below
                // comes from CallSettings.
                String businessNumber = this.app.getUserProfileData().getOwnPhoneNumber();
                if (TextUtils.isEmpty(businessNumber)) {
                    return String.format(this.app.getString(R.string.dual_persona_business), this.app.getString(R.string.not_set));
                }
                return String.format(this.app.getString(R.string.dual_persona_business), businessNumber);
            case 1:
                String personalNumber = this.callSettings.getOwnPhoneNumber();
                if (TextUtils.isEmpty(personalNumber)) {
                    return String.format(this.app.getString(R.string.dual_persona_personal), this.app.getString(R.string.not_set));
                }
                return String.format(this.app.getString(R.string.dual_persona_personal), personalNumber);
            case 2:
                return this.app.getString(R.string.dual_persona_hidden_number);
            default:
                return this.app.getString(R.string.dual_persona_always_ask);
        }
    }

    /**
     * Adds the row only when its feature is assigned, with an on or off summary taken from the
     * active flag. For example, dndSlot 0 checks featureIds[0], which is 200.
     */
    private void addSettingIfEnabled(int settingId, SettingEntry entry, ArrayList<SettingEntry> items) {
        if (this.settingsData.isAssigned(this.featureIds[settingId])) {
            if (this.settingsData.isActive(this.featureIds[settingId])) {
                entry.setEntry(settingId, this.app.getString(R.string.call_setting_on));
            } else {
                entry.setEntry(settingId, this.app.getString(R.string.call_setting_off));
            }
            items.add(entry);
        }
    }

    /**
     * featureType is an XSI feature id, not a slot. A value of 0 or less skips the fetch but still
     * counts as one finished load. Otherwise the worker thread calls onSettingLoaded exactly once
     * after either the success or the error path.
     */
    final void loadSettingAsync(final int featureType) {
        if (featureType > 0) {
            new Thread(new Runnable() {
                @Override
                public final void run() {
                    try {
                        final ServiceData result = CallSettingsFragment.this.xsiService.getServiceData(featureType);
                        CallSettingsFragment.this.handler.post(new Runnable() {
                            @Override
                            public final void run() {
                                // Both the active flag and the full data are stored;
                                // showFeatureDialog needs the data and does nothing without it.
                                CallSettingsFragment.this.settingsData.setActive(featureType, result.isActive());
                                CallSettingsFragment.this.settingsData.setData(featureType, result);
                                // A successful load hides the error banner that an earlier failed
                                // load may have shown.
                                CallSettingsFragment.this.errorMessageLayout.setVisibility(View.GONE);
                                CallSettingsFragment.this.rebuildSettingsList();
                            }
                        });
                    } catch (XsiException e) {
                        Activity activity = CallSettingsFragment.this.getActivity();
                        // The error is shown only while the fragment still has an activity and is
                        // not detached.
                        if (activity != null && !CallSettingsFragment.this.isDetached()) {
                            ErrorUtil.showError(activity, e);
                        }
                        CallSettingsFragment.this.handler.post(new Runnable() {
                            @Override
                            public final void run() {
                                CallSettingsFragment.this.errorMessageLayout.setVisibility(View.VISIBLE);
                            }
                        });
                    }
                    // Called from the worker thread; onSettingLoaded is synchronized and posts its
                    // UI change.
                    CallSettingsFragment.this.onSettingLoaded();
                }
            }).start();
            return;
        }
        onSettingLoaded();
    }

    /**
     * Sets pendingCount to the number of initial loads that loadAllSettings starts with a matching
     * decrement: the seven feature ids 200 to 206, call waiting 212 and personal assistant 222.
     * Mobility 208 is not counted because refreshMobilityState never decrements. For example, with
     * only 200 and 201 assigned the count is 2, and the second finished load hides the spinner.
     */
    final synchronized void countEnabledSettings() {
        // The count restarts from zero on every call instead of adding to an earlier count.
        this.pendingCount = 0;
        if (this.settingsData.isAssigned(201)) {
            this.pendingCount++;
        }
        if (this.settingsData.isAssigned(200)) {
            this.pendingCount++;
        }
        if (this.settingsData.isAssigned(202)) {
            this.pendingCount++;
        }
        if (this.settingsData.isAssigned(203)) {
            this.pendingCount++;
        }
        if (this.settingsData.isAssigned(204)) {
            this.pendingCount++;
        }
        if (this.settingsData.isAssigned(205)) {
            this.pendingCount++;
        }
        if (this.settingsData.isAssigned(206)) {
            this.pendingCount++;
        }
        if (this.settingsData.isAssigned(212)) {
            this.pendingCount++;
        }
        if (this.settingsData.isAssigned(222)) {
            this.pendingCount++;
        }
        // With nothing assigned there is no load to finish, so one decrement is made here to hide
        // the spinner.
        if (this.pendingCount == 0) {
            onSettingLoaded();
        }
    }

    /**
     * Uses <= 0 rather than == 0 so that the zero-count case in countEnabledSettings, which drives
     * the count to -1, still hides the spinner. The hide is posted because callers include worker
     * threads.
     */
    final synchronized void onSettingLoaded() {
        this.pendingCount--;
        if (this.pendingCount <= 0) {
            this.handler.post(new Runnable() {
                @Override
                public final void run() {
                    CallSettingsFragment.this.progressBar.setVisibility(View.GONE);
                }
            });
        }
    }

    /**
     * Builds a fresh list in a fixed order on every call. Each caller in this code runs it on the
     * UI thread, either directly or through a handler post, because it touches the adapter.
     */
    final void rebuildSettingsList() {
        // Stays true unless auto-provisioning is both disabled in configuration and not reported
        // by ProvisioningManager. Only then is the My Room row added.
        boolean isAutoProvisioned = true;
        ArrayList<SettingEntry> items = new ArrayList<>();
        UcConfiguration uc = ClientCommonApplication.getInstance().getConfiguration();
        if (uc.isDndEnabled()) {
            addSettingIfEnabled(dndSlot, new SettingEntry(), items);
        }
        if (uc.isPersonalAssistantEnabled()) {
            addSettingIfEnabled(personalAssistantSlot, new SettingEntry(), items);
        }
        if (uc.isCallForwardAlwaysEnabled()) {
            addSettingIfEnabled(forwardAlwaysSlot, new SettingEntry(), items);
        }
        if (uc.isCallForwardBusyEnabled()) {
            addSettingIfEnabled(forwardBusySlot, new SettingEntry(), items);
        }
        if (uc.isCallForwardNoAnswerEnabled()) {
            addSettingIfEnabled(forwardNoAnswerSlot, new SettingEntry(), items);
        }
        if (uc.isCallForwardNotReachableEnabled()) {
            addSettingIfEnabled(forwardNotReachableSlot, new SettingEntry(), items);
        }
        // When active, the remote office summary is the forwarding number from its stored data.
        // When inactive, it reads off.
        if (uc.isRemoteOfficeEnabled() && this.settingsData.isAssigned(this.featureIds[remoteOfficeSlot])) {
            SettingEntry entry = new SettingEntry();
            if (this.settingsData.isActive(this.featureIds[remoteOfficeSlot])) {
                entry.setEntry(remoteOfficeSlot, ((ServiceData) this.settingsData.getData(this.featureIds[remoteOfficeSlot])).getNumber());
            } else {
                entry.setEntry(remoteOfficeSlot, this.app.getString(R.string.call_setting_off));
            }
            items.add(entry);
        }
        // When dual persona applies (above version 21, with mobility assigned and active),
        // the persona row replaces the hide-number row. The two never appear together.
        if (uc.isDualPersonaEnabled() && this.callSettings.isBroadWorksVersionAbove21() && this.settingsData.isAssigned(this.featureIds[mobilitySlot]) && this.settingsData.isActive(208)) {
            SettingEntry entry = new SettingEntry();
            // With no own number, the summary says the personal number is not set, whatever
            // persona option is saved.
            entry.setEntry(dualPersonaSlot, TextUtils.isEmpty(this.callSettings.getOwnPhoneNumber())
                    ? String.format(this.app.getString(R.string.dual_persona_personal), this.app.getString(R.string.not_set))
                    : buildPersonaLabel(UserPreferences.getPersonaOption()));
            items.add(entry);
        } else if (uc.isHideNumberEnabled()) {
            addSettingIfEnabled(hideNumberSlot, new SettingEntry(), items);
        }
        if (uc.isBroadWorksAnywhereEnabled() && this.settingsData.isAssigned(this.featureIds[anywhereSlot])) {
            SettingEntry entry = new SettingEntry();
            entry.setEntry(anywhereSlot, this.app.getString(R.string.callsettings_configure_broadworks_anywhere));
            items.add(entry);
        }
        if (uc.isMobilityEnabled() && this.settingsData.isAssigned(this.featureIds[mobilitySlot])) {
            SettingEntry entry = new SettingEntry();
            // Above version 21 with 208 inactive, the mobility row reads unavailable and is
            // disabled. Otherwise it is enabled with a fixed label.
            if (this.callSettings.isBroadWorksVersionAbove21() && !this.settingsData.isActive(208)) {
                entry.setEntry(mobilitySlot, this.app.getString(R.string.unavailable));
                entry.enabled = false;
            } else {
                entry.setEntry(mobilitySlot, this.app.getString(R.string.pre_mobility_settings));
                entry.enabled = true;
            }
            items.add(entry);
        }
        if (uc.isOutgoingCallOptionsEnabled()) {
            SettingEntry entry = new SettingEntry();
            // Options 0 to 4 map to call through, call back, mobile, VoIP and ask, and any other
            // value shows ask. showOutgoingCallOptionsDialog uses the same mapping, and every case
            // adds the row.
            switch (this.callSettings.getOutgoingCallOption()) {
                case 0:
                    entry.setEntry(outgoingCallOptionsSlot, this.app.getString(R.string.callsettings_broadworks_option_call_through));
                    items.add(entry);
                    break;
                case 1:
                    entry.setEntry(outgoingCallOptionsSlot, this.app.getString(R.string.callsettings_broadworks_option_call_back));
                    items.add(entry);
                    break;
                case 2:
                    entry.setEntry(outgoingCallOptionsSlot, this.app.getString(R.string.callsettings_broadworks_option_mobile));
                    items.add(entry);
                    break;
                case 3:
                    entry.setEntry(outgoingCallOptionsSlot, this.app.getString(R.string.callsettings_broadworks_option_voip));
                    items.add(entry);
                    break;
                case 4:
                    entry.setEntry(outgoingCallOptionsSlot, this.app.getString(R.string.callsettings_broadworks_option_ask));
                    items.add(entry);
                    break;
                default:
                    entry.setEntry(outgoingCallOptionsSlot, this.app.getString(R.string.callsettings_broadworks_option_ask));
                    items.add(entry);
                    break;
            }
        }
        // The row is shown only when VoIP is enabled and the configured mode is exactly
        // "user-control". It is skipped while detached because reading its state needs the
        // activity.
        if (ClientCommonApplication.getInstance().isVoipEnabled() && "user-control".equals(uc.getVoipOverCellularMode())) {
            SettingEntry entry = new SettingEntry();
            FragmentActivity activity = getActivity();
            if (activity != null && !isDetached()) {
                entry.setEntry(voipOverCellularSlot, CallSettings.getInstance().getVOIPOverCellularState(activity));
                items.add(entry);
            }
        }
        // The entry is built first but added only if sim ring is assigned.
        if (uc.isSimRingEnabled()) {
            SettingEntry entry = new SettingEntry();
            if (this.settingsData.isAssigned(this.featureIds[simRingSlot])) {
                entry.setEntry(simRingSlot, this.app.getString(R.string.callsettings_sim_ringing_config));
                items.add(entry);
            }
        }
        if (uc.isCallWaitingEnabled() && this.settingsData.isAssigned(this.featureIds[callWaitingSlot])) {
            SettingEntry entry = new SettingEntry();
            if (this.settingsData.isActive(this.featureIds[callWaitingSlot])) {
                entry.setEntry(callWaitingSlot, this.app.getString(R.string.call_setting_on));
            } else {
                entry.setEntry(callWaitingSlot, this.app.getString(R.string.call_setting_off));
            }
            items.add(entry);
        }
        // Only on devices with telephony. The summary is the own number, and a null or empty
        // number hides the summary line.
        if (TelephonyUtil.hasTelephony(ClientCommonApplication.getInstance()) && uc.isOwnPhoneNumberEnabled()) {
            SettingEntry entry = new SettingEntry();
            entry.setEntry(ownNumberSlot, CallSettings.getInstance().getOwnPhoneNumber());
            items.add(entry);
        }
        if (!ClientCommonApplication.getInstance().getConfiguration().isAutoProvisioningEnabled()
                && !ProvisioningManager.getInstance().isAutoProvisioned()) {
            isAutoProvisioned = false;
        }
        if (uc.isMyRoomEnabled() && !isAutoProvisioned) {
            SettingEntry entry = new SettingEntry();
            entry.setEntry(myRoomSlot, null);
            items.add(entry);
        }
        // The first successful build creates the adapter. If the fragment is detached at that
        // moment, the list is dropped and a later rebuild tries again. After that, entries is
        // swapped in place.
        if (this.settingsAdapter == null) {
            if (getActivity() != null && !isDetached()) {
                // The adapter gets the application rather than the activity, which only title
                // lookup and inflation need.
                this.settingsAdapter = new SettingsAdapter(this.app, items);
                attachAdapter(this.settingsAdapter);
            }
            return;
        }
        this.settingsAdapter.entries = items;
        this.settingsAdapter.notifyDataSetChanged();
    }

    /**
     * toDecrementRemainingSettings is true only from loadAllSettings, where 222 was counted.
     * onResume passes false, so repeated refreshes leave pendingCount alone.
     */
    private void refreshPersonalAssistant(final boolean toDecrementRemainingSettings) {
        new Thread() {
            @Override
            public final void run() {
                // The refresh and the read both run on this worker thread, and only the result is
                // posted to the UI thread.
                PersonalAssistantManager.getInstance().refresh();
                final boolean enabled = PersonalAssistantManager.getInstance().isEnabled();
                CallSettingsFragment.this.handler.post(new Runnable() {
                    @Override
                    public final void run() {
                        CallSettingsFragment.this.settingsData.setActive(222, enabled);
                        CallSettingsFragment.this.rebuildSettingsList();
                    }
                });
                // The decrement follows the post, so it may run before the posted UI update has
                // run.
                if (toDecrementRemainingSettings) {
                    CallSettingsFragment.this.onSettingLoaded();
                }
            }
        }.start();
    }

    /**
     * Updates only the 208 active flag and rebuilds the list. A failure is only printed and
     * changes neither the list nor pendingCount.
     */
    final void refreshMobilityState() {
        new Thread() {
            @Override
            public final void run() {
                try {
                    final boolean mobilityEnabled = CallSettingsFragment.this.xsiService.getMobilitySettings(true).isMobilityEnabled();
                    CallSettingsFragment.this.handler.post(new Runnable() {
                        @Override
                        public final void run() {
                            CallSettingsFragment.this.settingsData.setActive(208, mobilityEnabled);
                            CallSettingsFragment.this.rebuildSettingsList();
                        }
                    });
                } catch (XsiException e) {
                    e.printStackTrace();
                }
            }
        }.start();
    }

    /**
     * Creates a new dialog only when none is showing, so back-to-back calls do not stack dialogs.
     */
    final void showProgressDialog() {
        runOnUiThread(new Runnable() {
            @Override
            public final void run() {
                String msg = CallSettingsFragment.this.app.getString(R.string.please_wait);
                if (CallSettingsFragment.this.progressDialog == null || !CallSettingsFragment.this.progressDialog.isShowing()) {
                    // An indeterminate dialog with an empty title.
                    CallSettingsFragment.this.progressDialog = ProgressDialog.show(CallSettingsFragment.this.getActivity(), "", msg, true);
                }
            }
        });
    }

    @Override
    public void onStop() {
        ClientCommonApplication.getInstance().onActivityStopped();
        super.onStop();
    }

    /**
     * childId is a slot. The data is written and then read back, and the store and row are updated
     * from the server's reply rather than from what was sent. For example, saveHideNumber passes
     * slot 6, which writes and reads feature 206.
     */
    final void saveSetting(final int childId, final ServiceData data) {
        showProgressDialog();
        new Thread(new Runnable() {
            @Override
            public final void run() {
                try {
                    CallSettingsFragment.this.xsiService.setServiceData(CallSettingsFragment.this.featureIds[childId], data);
                    final ServiceData savedData = CallSettingsFragment.this.xsiService.getServiceData(CallSettingsFragment.this.featureIds[childId]);
                    CallSettingsFragment.this.handler.post(new Runnable() {
                        @Override
                        public final void run() {
                            // The progress dialog is closed on both outcomes: here after success
                            // and in the error branch below.
                            CallSettingsFragment.dismissProgressDialog(CallSettingsFragment.this);
                            CallSettingsFragment.this.settingsData.setActive(CallSettingsFragment.this.featureIds[childId], savedData.isActive());
                            CallSettingsFragment.this.settingsData.setData(CallSettingsFragment.this.featureIds[childId], savedData);
                            CallSettingsFragment.this.errorMessageLayout.setVisibility(View.GONE);
                            // For remote office (205), the CallSettings flag follows the saved
                            // active state. Push registration uses the number that was submitted,
                            // and only when the submitted data is active and push is enabled.
                            if (205 == CallSettingsFragment.this.featureIds[childId]) {
                                CallSettingsFragment.this.callSettings.setHasRemoteOffice(savedData.isActive());
                                if (data.isActive() && UserPreferences.isPushEnabled()) {
                                    PushRegistration.register(data.getNumber());
                                }
                            }
                            CallSettingsFragment.this.rebuildSettingsList();
                        }
                    });
                } catch (XsiException e) {
                    Activity activity = CallSettingsFragment.this.getActivity();
                    if (activity != null && !CallSettingsFragment.this.isDetached()) {
                        ErrorUtil.showError(activity, e);
                    }
                    CallSettingsFragment.this.handler.post(new Runnable() {
                        @Override
                        public final void run() {
                            // On failure the store is left unchanged and the error banner is
                            // shown.
                            CallSettingsFragment.dismissProgressDialog(CallSettingsFragment.this);
                            CallSettingsFragment.this.errorMessageLayout.setVisibility(View.VISIBLE);
                        }
                    });
                }
            }
        }).start();
    }

    // Returns the XSI url of the mobile identity matching the given number, or "" if none matches.
    static String findMobileIdentityUrl(CallSettingsFragment fragment, String phoneNumber) throws XsiException {
        // Compares numbers with StringUtils.areEqual, and the first identity that matches wins.
        for (MobileIdentity identity : fragment.xsiService.getMobileIdentities()) {
            if (StringUtils.areEqual(identity.getPhoneNumber(), phoneNumber)) {
                return identity.getUrl();
            }
        }
        return "";
    }

    /**
     * position is a slot. Nothing happens while another dialog is showing or before the feature's
     * data has been loaded, since only loadSettingAsync and saveSetting store data. One shared
     * layout is used, and only the parts that apply to the slot are shown.
     */
    static void showFeatureDialog(CallSettingsFragment fragment, int position) {
        if (fragment.dialog == null || !fragment.dialog.isShowing()) {
            ServiceData serviceData = (ServiceData) fragment.settingsData.getData(fragment.featureIds[position]);
            if (serviceData != null) {
                Activity activity = fragment.getActivity();
                if (activity != null && !fragment.isDetached()) {
                    LinearLayout configView = (LinearLayout) ((LayoutInflater) activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE))
                            .inflate(R.layout.configuration_dialog, null);
                    EditText numberEdit = (EditText) configView.findViewById(R.id.configdialogedit);
                    CheckBox chkBoxEnabled = (CheckBox) configView.findViewById(R.id.configchkboxenable);
                    CheckBox chkBoxPlaySplash = (CheckBox) configView.findViewById(R.id.configchkboxringsplash);
                    Spinner numberOfRingsSpinner = (Spinner) configView.findViewById(R.id.number_of_rings_spinner);
                    // The checkboxes start from the stored active and ring-splash values.
                    chkBoxEnabled.setChecked(serviceData.isActive());
                    chkBoxPlaySplash.setChecked(serviceData.isRingSplash());
                    // Slot 0 (dnd) hides the number and shows ring splash. Slot 1 shows ring
                    // splash and the number. Slot 3 adds the ring-count spinner. Slots 2, 4 and 5
                    // fill in the number, and slot 5 also shows a description. Slot 6 hides the
                    // number. Other slots keep the layout's defaults.
                    switch (position) {
                        case 0:
                            numberEdit.setVisibility(View.GONE);
                            chkBoxPlaySplash.setVisibility(View.VISIBLE);
                            break;
                        case 1:
                            chkBoxPlaySplash.setVisibility(View.VISIBLE);
                            numberEdit.setText(serviceData.getNumber());
                            break;
                        case 3:
                            configView.findViewById(R.id.number_of_rings_layout).setVisibility(View.VISIBLE);
                            numberOfRingsSpinner.setAdapter(new ArrayAdapter<Integer>(activity, android.R.layout.simple_spinner_item,
                                    Arrays.asList(ringCounts)));
                            // A stored value of 5 rings selects index 3, which is the 5 in
                            // ringCounts.
                            numberOfRingsSpinner.setSelection(serviceData.getNumberOfRings() - 2);
                            // falls through: no-answer forwarding also shows the forwarding number
                        case 2:
                            numberEdit.setText(serviceData.getNumber());
                            break;
                        case 4:
                            numberEdit.setText(serviceData.getNumber());
                            break;
                        case 5:
                            View customView = configView.findViewById(R.id.description_view);
                            customView.setVisibility(View.VISIBLE);
                            ((TextView) customView.findViewById(R.id.description_text_view))
                                    .setText(R.string.callsettings_remote_office_description);
                            numberEdit.setText(serviceData.getNumber());
                            break;
                        case 6:
                            numberEdit.setVisibility(View.GONE);
                            break;
                        default:
                            break;
                    }
                    AppDialog.Builder builder = new AppDialog.Builder(activity);
                    FeatureSaveListener okListener = new FeatureSaveListener(fragment, chkBoxEnabled, numberEdit,
                            chkBoxPlaySplash, numberOfRingsSpinner, position, activity);
                    builder.setView(configView).setTitle(titleResIds[position]).setCancelable(true)
                            .setPositiveButton(R.string.call_ok, okListener)
                            .setNegativeButton(R.string.call_cancel, fragment.dismissListener);
                    // The dialog is kept in fragment.dialog so the other show methods can check
                    // isShowing and refuse to open a second one.
                    fragment.dialog = builder.create();
                    fragment.dialog.show();
                }
            }
        }
    }

    /**
     * Unlike most show methods, this one does not check for a dialog already showing; it replaces
     * the fragment.dialog reference.
     */
    static void showPhoneNumberNotSetDialog(CallSettingsFragment fragment, boolean openPersonaDialog) {
        FragmentActivity activity = fragment.getActivity();
        if (activity != null && !fragment.isDetached()) {
            AppDialog.Builder builder = new AppDialog.Builder(activity);
            builder.setMessage(R.string.phone_number_not_set)
                    .setPositiveButton(R.string.set_number, new SetNumberListener(fragment, openPersonaDialog))
                    .setCancelable(true).setCompact().setNegativeButton(R.string.call_cancel, fragment.dismissListener);
            fragment.dialog = builder.create();
            fragment.dialog.show();
        }
    }

    /**
     * Reuses the configuration layout with the enable checkbox hidden, and prefills it with the
     * current own number.
     */
    static void showOwnPhoneNumberDialog(CallSettingsFragment fragment, boolean openPersonaDialog) {
        if (fragment.dialog == null || !fragment.dialog.isShowing()) {
            Activity activity = fragment.getActivity();
            if (activity != null && !fragment.isDetached()) {
                LinearLayout configView = (LinearLayout) ((LayoutInflater) activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE))
                        .inflate(R.layout.configuration_dialog, null);
                EditText numberEdit = (EditText) configView.findViewById(R.id.configdialogedit);
                ((CheckBox) configView.findViewById(R.id.configchkboxenable)).setVisibility(View.GONE);
                numberEdit.setText(fragment.callSettings.getOwnPhoneNumber());
                AppDialog.Builder builder = new AppDialog.Builder(activity);
                builder.setView(configView).setTitle(R.string.callsettings_this_phone_number).setCancelable(true)
                        .setPositiveButton(R.string.call_ok,
                                new OwnNumberSaveListener(fragment, numberEdit, activity, openPersonaDialog))
                        .setNegativeButton(R.string.call_cancel, fragment.dismissListener);
                fragment.dialog = builder.create();
                fragment.dialog.show();
            }
        }
    }

    /**
     * Saves through the hide-number slot, so its service is written and then read back.
     */
    static void saveHideNumber(CallSettingsFragment fragment, boolean hide) {
        fragment.saveSetting(fragment.hideNumberSlot, new ServiceData(hide, null, false, -1));
    }

    static void updatePersona(CallSettingsFragment fragment, boolean personal) {
        fragment.showProgressDialog();
        new Thread(new PersonaUpdateTask(fragment, personal)).start();
    }

    /**
     * countEnabledSettings must run before any load starts, so a quick load cannot decrement a
     * count that has not been set yet. Each load below except mobility matches one counted id.
     */
    static void loadAllSettings(CallSettingsFragment fragment) {
        fragment.countEnabledSettings();
        if (fragment.settingsData.isAssigned(201)) {
            fragment.loadSettingAsync(201);
        }
        if (fragment.settingsData.isAssigned(200)) {
            fragment.loadSettingAsync(200);
        }
        if (fragment.settingsData.isAssigned(202)) {
            fragment.loadSettingAsync(202);
        }
        if (fragment.settingsData.isAssigned(203)) {
            fragment.loadSettingAsync(203);
        }
        if (fragment.settingsData.isAssigned(204)) {
            fragment.loadSettingAsync(204);
        }
        if (fragment.settingsData.isAssigned(205)) {
            fragment.loadSettingAsync(205);
        }
        if (fragment.settingsData.isAssigned(206)) {
            fragment.loadSettingAsync(206);
        }
        // Call waiting uses its own loader thread instead of loadSettingAsync.
        if (fragment.settingsData.isAssigned(212)) {
            new CallWaitingLoader(fragment).start();
        }
        if (fragment.settingsData.isAssigned(222)) {
            fragment.refreshPersonalAssistant(true);
        }
        // Mobility is refreshed but was not counted, so it does not hold up the spinner.
        if (fragment.settingsData.isAssigned(208)) {
            fragment.refreshMobilityState();
        }
    }

    /**
     * Does nothing while another dialog is showing. The progress dialog appears before the loader
     * thread starts.
     */
    static void loadOutgoingCallOptions(CallSettingsFragment fragment) {
        if (fragment.dialog == null || !fragment.dialog.isShowing()) {
            fragment.showProgressDialog();
            new Thread(new OutgoingCallOptionsLoader(fragment)).start();
        }
    }

    /**
     * The checkbox starts from the active flag of 212, and the number field is hidden.
     */
    static void showCallWaitingDialog(CallSettingsFragment fragment) {
        if (fragment.dialog == null || !fragment.dialog.isShowing()) {
            Activity activity = fragment.getActivity();
            if (activity != null && !fragment.isDetached()) {
                LinearLayout configView = (LinearLayout) ((LayoutInflater) activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE))
                        .inflate(R.layout.configuration_dialog, null);
                EditText editText = (EditText) configView.findViewById(R.id.configdialogedit);
                CheckBox chkBoxEnabled = (CheckBox) configView.findViewById(R.id.configchkboxenable);
                editText.setVisibility(View.GONE);
                chkBoxEnabled.setChecked(fragment.settingsData.isActive(212));
                AppDialog.Builder builder = new AppDialog.Builder(activity);
                CallWaitingSaveListener okListener = new CallWaitingSaveListener(fragment, chkBoxEnabled);
                builder.setView(configView).setTitle(R.string.callsettings_call_waiting).setCancelable(true)
                        .setPositiveButton(R.string.call_ok, okListener)
                        .setNegativeButton(R.string.call_cancel, fragment.dismissListener);
                fragment.dialog = builder.create();
                fragment.dialog.show();
            }
        }
    }

    /**
     * The radio selection starts from the stored VoIP-over-cellular preference. No check is made
     * for a dialog already showing.
     */
    static void showVoipOverCellularDialog(CallSettingsFragment fragment) {
        Activity activity = fragment.getActivity();
        if (activity != null && !fragment.isDetached()) {
            LinearLayout configView = (LinearLayout) ((LayoutInflater) activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE))
                    .inflate(R.layout.config_dialog_voip_over_celluar, null);
            RadioGroup group = (RadioGroup) configView.findViewById(R.id.voip_over_cellular_settings);
            AppDialog.Builder builder = new AppDialog.Builder(activity);
            VoipOverCellularSaveListener okListener = new VoipOverCellularSaveListener(fragment, group);
            builder.setView(configView).setTitle(R.string.callsettings_voip_calls).setCancelable(true)
                    .setPositiveButton(R.string.call_ok, okListener)
                    .setNegativeButton(R.string.call_cancel, fragment.dismissListener);
            fragment.dialog = builder.create();
            if (UserPreferences.isVoipOverCellularEnabled()) {
                group.check(R.id.voip_over_cellular_on);
            } else {
                group.check(R.id.voip_over_cellular_off);
            }
            fragment.dialog.show();
        }
    }

    /**
     * This dialog has no OK button; choosing a radio option saves at once through
     * PersonaChangeListener.
     */
    static void showPersonaDialog(CallSettingsFragment fragment) {
        Activity activity = fragment.getActivity();
        if (activity != null && !fragment.isDetached()) {
            LinearLayout configView = (LinearLayout) ((LayoutInflater) activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE))
                    .inflate(R.layout.config_dialog_persona_management, null);
            ((RadioButton) configView.findViewById(R.id.persona_management_business))
                    .setText(fragment.buildPersonaLabel(0));
            ((RadioButton) configView.findViewById(R.id.persona_management_personal))
                    .setText(fragment.buildPersonaLabel(1));
            RadioGroup group = (RadioGroup) configView.findViewById(R.id.dual_persona_settings);
            RadioButton hiddenNumberButton = (RadioButton) configView.findViewById(R.id.persona_management_hidden_number);
            // The hidden-number choice appears only when hide number (206) is assigned and enabled
            // in configuration.
            if (fragment.settingsData.isAssigned(fragment.featureIds[fragment.hideNumberSlot])
                    && ClientCommonApplication.getInstance().getConfiguration().isHideNumberEnabled()) {
                hiddenNumberButton.setVisibility(View.VISIBLE);
            } else {
                hiddenNumberButton.setVisibility(View.GONE);
            }
            AppDialog.Builder builder = new AppDialog.Builder(activity);
            builder.setView(configView).setTitle(R.string.callsettings_dual_persona_dialog_title).setCancelable(true)
                    .setCompact().setNegativeButton(R.string.call_cancel, fragment.dismissListener);
            fragment.dialog = builder.create();
            int checkedId;
            switch (UserPreferences.getPersonaOption()) {
                case 0:
                    checkedId = R.id.persona_management_business;
                    break;
                case 1:
                    checkedId = R.id.persona_management_personal;
                    break;
                case 2:
                    checkedId = R.id.persona_management_hidden_number;
                    break;
                default:
                    checkedId = R.id.persona_management_always_ask;
                    break;
            }
            // The saved option is checked before the listener is attached, so the initial check
            // does not trigger a save.
            group.check(checkedId);
            group.setOnCheckedChangeListener(new PersonaChangeListener(fragment));
            fragment.dialog.show();
        }
    }

    static void dismissProgressDialog(CallSettingsFragment fragment) {
        fragment.runOnUiThread(new ProgressDialogDismisser(fragment));
    }

    /**
     * Each option is hidden when configuration turns it off. When it is shown, it is disabled
     * unless the device or account supports it. The mobile option needs both the mobile-option and
     * cellular-calling flags and is enabled only with telephony. Call through is hidden without
     * telephony.
     */
    static void showOutgoingCallOptionsDialog(CallSettingsFragment fragment) {
        Activity activity = fragment.getActivity();
        if (activity != null && !fragment.isDetached()) {
            LinearLayout configView = (LinearLayout) ((LayoutInflater) activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE))
                    .inflate(R.layout.config_dialog_mobility, null);
            RadioGroup radioGrp = (RadioGroup) configView.findViewById(R.id.mobility_settings);
            AppDialog.Builder builder = new AppDialog.Builder(activity);
            OutgoingCallOptionSaveListener okListener = new OutgoingCallOptionSaveListener(fragment, radioGrp);
            builder.setView(configView).setTitle(R.string.callsettings_broadworks_dialing_service).setCancelable(true)
                    .setPositiveButton(R.string.call_ok, okListener)
                    .setNegativeButton(R.string.call_cancel, fragment.dismissListener);
            fragment.dialog = builder.create();
            UcConfiguration uc = ClientCommonApplication.getInstance().getConfiguration();
            RadioButton mobileButton = (RadioButton) fragment.dialog.findViewById(R.id.mobility_mobile);
            if (uc.isMobileCallOptionEnabled() && uc.isCellularCallingEnabled()) {
                mobileButton.setEnabled(TelephonyUtil.hasTelephony(ClientCommonApplication.getInstance()));
            } else {
                mobileButton.setVisibility(View.GONE);
            }
            RadioButton callThroughButton = (RadioButton) fragment.dialog.findViewById(R.id.mobility_callthrough);
            if (TelephonyUtil.hasTelephony(ClientCommonApplication.getInstance()) && uc.isCallThroughOptionEnabled()) {
                callThroughButton.setEnabled(fragment.callSettings.canCallThrough());
            } else {
                callThroughButton.setVisibility(View.GONE);
            }
            RadioButton callBackButton = (RadioButton) fragment.dialog.findViewById(R.id.mobility_callback);
            if (uc.isCallBackOptionEnabled()) {
                callBackButton.setEnabled(fragment.callSettings.canCallBack());
            } else {
                callBackButton.setVisibility(View.GONE);
            }
            RadioButton voipButton = (RadioButton) fragment.dialog.findViewById(R.id.mobility_voip);
            if (uc.isVoipCallOptionEnabled()) {
                voipButton.setEnabled(ClientCommonApplication.getInstance().isVoipAvailable());
            } else {
                voipButton.setVisibility(View.GONE);
            }
            RadioButton askButton = (RadioButton) fragment.dialog.findViewById(R.id.mobility_ask);
            if (!uc.isAskCallOptionEnabled()) {
                askButton.setVisibility(View.GONE);
            }
            // Uses the same mapping as the row summary: 0 to 4 are call through, call back,
            // mobile, VoIP and ask, and any other value selects ask.
            switch (fragment.callSettings.getOutgoingCallOption()) {
                case 0:
                    radioGrp.check(R.id.mobility_callthrough);
                    break;
                case 1:
                    radioGrp.check(R.id.mobility_callback);
                    break;
                case 2:
                    radioGrp.check(R.id.mobility_mobile);
                    break;
                case 3:
                    radioGrp.check(R.id.mobility_voip);
                    break;
                case 4:
                    radioGrp.check(R.id.mobility_ask);
                    break;
                default:
                    radioGrp.check(R.id.mobility_ask);
                    break;
            }
            fragment.dialog.show();
        }
    }

    /**
     * The shared Cancel handler for every dialog here; it only dismisses the dialog.
     */
    DialogInterface.OnClickListener dismissListener = new DialogInterface.OnClickListener() {
        @Override
        public final void onClick(DialogInterface dialog, int which) {
            dialog.dismiss();
        }
    };
}
