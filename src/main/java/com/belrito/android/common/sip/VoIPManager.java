/*
 * Wraps two VoIP framework clients built from one configuration: a registered client (sipClient)
 * and a regless client. Each client gets its own delegate and its own storage, and both delegates
 * are built on one looper thread started in the constructor. initSip creates or replaces both
 * clients. connectSip or connectRegLess then points currentClient at one of them, and most
 * per-call operations go through currentClient. So the usual order is construct, initSip, then
 * connect, before any call control. Status queries and feature-code lookups return false or null
 * while no registered client exists, and releaseClients drops both clients.
 */
package com.belrito.android.common.sip;

import android.view.View;
import android.widget.RelativeLayout;

import com.belrito.android.util.DefaultExternalStorage;
import com.belrito.android.util.LooperThread;
import com.belrito.android.util.Logger;
import com.belrito.android.common.calls.controller.CallController;
import com.belrito.android.common.calls.xsi.XsiCallManager;
import com.belrito.android.common.auth.AuthTokenHolder;
import com.belrito.voipclient.BSVoIPConfig;
import com.belrito.voipclient.IExternalStorage;
import com.belrito.voipclient.IUri;
import com.belrito.voipclient.IVoIPCall;
import com.belrito.voipclient.IVoIPClient;
import com.belrito.voipclient.IVoIPConferenceCall;
import com.belrito.voipclient.IVoIPDelegate;
import com.belrito.voipclient.VoIPFactory;
import com.belrito.xsicore.XsiSettings;

import java.util.HashMap;

/*
 * this is wrapper for sip framework package
 * main functionality of this classes are 
 * -init framework with configuration
 * -access to sip functionality from activities, services ...
 * -able to reinit framework with new configuration if change after login or relogin 
 * 
 * -provide access to intnerface IvoipClient implementation
 */
public final class VoIPManager {

	
	/**
	 * Registered client; its events go to VoIPEventHandler through delegate.
	 */
	private IVoIPClient sipClient;
	private IVoIPClient reglessClient;
	/**
	 * Null until connectSip or connectRegLess runs, and reset to null by initSip and
	 * releaseClients. Methods that dereference it without a check need one of the connect methods
	 * to have run first.
	 */
	private IVoIPClient currentClient;
	
	/**
	 * Each client gets a separate storage, named "reg" and "regLess", shared across instances
	 * because the fields are static.
	 */
	private static final IExternalStorage regStorage = new DefaultExternalStorage("reg");
	private static final IExternalStorage regLessStorage = new DefaultExternalStorage("regLess");
	
	private LooperThread looperThread= null;
	private IVoIPDelegate delegate;
	private IVoIPDelegate reglessDelegate;
	

	/**
	 * The thread is started before its looper is requested, and both delegates are built on that
	 * same looper.
	 */
	public VoIPManager() {
		 looperThread = new LooperThread("VoIPManagerLooperThread");	
		 looperThread.start();
		 
		 delegate = IVoIPDelegate.Factory.createDelegate(looperThread.getThreadLooper());
		 delegate.registerHandler(new VoIPEventHandler());
		 
		 reglessDelegate = IVoIPDelegate.Factory.createDelegate(looperThread.getThreadLooper());
		 reglessDelegate.registerHandler(new VoIPBaseHandler());
	}


    /* 
     * property accessors. 
     */

    
    public boolean isSipConnected() {
        boolean connected = false;
        if (sipClient != null) {
            int conState = sipClient.getConnectionState();
            // Only connection state 2 counts as connected; any other state, or a missing client,
            // yields false.
            connected = conState == 2;
            Logger.info("VoIPManager", "[reconnectSip] isSipConnected " + connected + " conState " + conState);
        }
        return connected;
    }
    
    public boolean isRegLessReady(){
    	boolean connected = false;
    	if (reglessClient != null) {
    		int conState = reglessClient.getConnectionState();
			connected = conState == 2;
			Logger.info("VoIPManager", "[reconnectSip] isRegLessReady " + connected + " conState " + conState);
		}
		return connected;
	}
    
    public String getPushNotificationRetrievalCode() {
        // The feature access code lookups below return null before initSip or after
        // releaseClients.
        return sipClient != null ? sipClient.getFACNumber("Push Notification Retrieval") : null;
    }
    
    public String getCallRetrieveCode() {
        return sipClient != null ? sipClient.getFACNumber("Call Retrieve") : null;
    }

    public String getCallParkCode() {
        return sipClient != null ? sipClient.getFACNumber("Call Park") : null;
    }
    
    public String getCallParkRetrieveCode() {
        return sipClient != null ? sipClient.getFACNumber("Call Park Retrieve") : null;
    }

    /**
     * Applies a fresh configuration to the existing clients without recreating them. Any exception
     * is only logged, so the caller gets no failure signal. If the first update throws, the
     * regless client is left on its old configuration.
     */
    public void updateConfig(String oid, String token, String dl) {
        try {

            XsiSettings xsiConfig = XsiCallManager.createXsiSettings();
            
            BSVoIPConfig voIPConfig = new BSVoIPConfig(oid, token, dl, xsiConfig);
            
			sipClient.updateConfig(voIPConfig);
			reglessClient.updateConfig(voIPConfig);
			
        } catch (Exception ex) {
            Logger.error("VoIPManager", "Can't intit sip with new config", ex);
        }
    }
    
    /* 
     * initialize sip framework with new configuration
     */
    public boolean initSip(String oid, String token, String dl){
    	 boolean res = false;

    	 try {
    		 
         XsiSettings xsiConfig = XsiCallManager.createXsiSettings();
    		 
    	 BSVoIPConfig voIPConfig = new BSVoIPConfig(oid, token, dl, xsiConfig);
    	 // The push setting read from the config is passed to both clients.
    	 boolean handlePush = voIPConfig.isVoIPPushNotificationsEnabled();
    	 
    	 // Cleared first, so no call operation reaches a released client until a connect method
    	 // runs again.
    	 currentClient = null;
    	 
    	 // Each old client is released before its replacement is created.
    	 if (sipClient != null) sipClient.release();
    	 sipClient = VoIPFactory.createVoIPClient(voIPConfig, handlePush, delegate, regStorage);
    	 
         if (reglessClient != null) reglessClient.release();
     	 reglessClient =  VoIPFactory.createVoIPClient(voIPConfig, handlePush, reglessDelegate, regLessStorage);
     	 reglessClient.setReglessInvites(0);
     	 
         // If setAuthToken throws, the catch resets res to false. A true result therefore means
         // both clients exist and the token was applied.
         res = true;
         
        setAuthToken(AuthTokenHolder.getAuthToken());

         } catch (Exception ex) {
        	 Logger.error("VoIPManager", "Error", ex);
        	 res = false;
         }
    	 
    	 Logger.info("VoIPManager", "[reconnectSip] initSip " + res);
    	 
		return res;
    }

    /*
     * connect to sip server
     */
    public boolean connectSip() {
    	boolean res = false;

        // Selects the registered client even when it is null; the result is false in that case
        // because no sign-in is attempted.
        currentClient = sipClient;
    	if (sipClient != null) {    		
    		res = sipClient.signIn();
    	}
    	Logger.info("VoIPManager", "[reconnectSip] connectSip " + res);
    	return res;
    }
    
    /*
     * connect to sip server unless already signed in, signing in or signing out
     */
    public void ensureSignedIn() {

    	if (sipClient != null) {
    		final int conState = sipClient.getConnectionState();
    		// For example, state 0 or 3 triggers a sign-in, while 1, 2 and 4 leave the client
    		// alone.
    		if(conState != 4 && 
    					conState != 2 && 
    					conState != 1){
    			sipClient.signIn();    			
    		} 
    	}
    }
    
    /*
     * release all sip
     */
    public void releaseClients() {
    	if (sipClient != null) {
			sipClient.release();
    		// Nulling after release makes the status queries, the feature-code lookups and
    		// connectSip report false or null afterwards.
    		sipClient = null;
    	}
    	
    	if (reglessClient != null) {
			reglessClient.release();
			reglessClient = null;
    	}
    	
        currentClient = null;
    }

    /*
     * disconnect from sip server
     */
    public boolean disconnectSip() {
    	// Signs out only the registered client and leaves currentClient pointing at it.
    	boolean res = false;

    	if (sipClient != null) {
    		res = sipClient.signOut();
    	}

    	return res;
    }
    
     /*
     * handle push notification
     */
    public boolean handlePushNotification(HashMap<String, String> payload) {
    	boolean res = false;

    	if (sipClient != null) {
    		res = sipClient.handlePushNotification(payload);
    	}

    	return res;
    }
    
    /**
     * Returns null without a registered client; transferCallToUri passes this result straight to
     * the call.
     */
    IUri createUri(String phone) {
        return sipClient != null ? sipClient.createUri(phone) : null;
        
    }

	/**
	 * Only the registered client receives the token.
	 */
	public void setAuthToken(String authToken) {
		sipClient.setLMAuthToken(authToken);
	}


	public void setStartVideoMuted(boolean isMuted) {
		currentClient.setStartVideoCallMuted(isMuted);
	}


	public void setCallVideoMuted(int callId, boolean isMuted) {
		// getCall is looked up twice, once for the check and once for the mute or unmute.
		if (currentClient.getCall(callId) == null) return;
		if (isMuted) {
			currentClient.getCall(callId).muteVideo();
		} else {
			currentClient.getCall(callId).unmuteVideo();
		}
	}
	
	
	public void swapCamera(int callId) {
		IVoIPCall call = currentClient.getCall(callId);
		if (call == null) return;
		call.swapCamera();
	}
	
	
	public void transferCallToUri(int callId, String destinationURI) {
		IVoIPCall call = currentClient.getCall(callId);
		if (call == null) return;
		call.transferCallToUri(createUri(destinationURI));
	}
	

	public void transferCallToCall(int callId, int destinationCallId) {
		IVoIPCall call = currentClient.getCall(callId);
		if (call == null) return;
		call.transferCallToCall(currentClient.getCall(destinationCallId));
	}

	
	public void holdCall(int callId, IVoIPCall.HoldResumeFinish holdResumeFinish) {
		IVoIPCall call = currentClient.getCall(callId);
		if (call == null) return;
		call.holdCall(holdResumeFinish);
	}


	/**
	 * Looks up the call on the registered client regardless of currentClient. Media type 0 is
	 * audio and 1 is video, matching the mapping in startCall.
	 */
	public void acceptPrimaryAudioCall(int callId) {
		IVoIPCall call = sipClient.getCall(callId);
		if (call == null) return;
		call.acceptCall(0);
	}

	
	public void acceptPrimaryVideoCall(int callId) {
		IVoIPCall call = sipClient.getCall(callId);
		if (call == null) return;
		call.acceptCall(1);
	}
	

	public void rejectIncomingCall(int callId) {
		// Unlike the accept methods above, this returns quietly when there is no registered
		// client.
		if (sipClient == null) return;
		
		IVoIPCall call = sipClient.getCall(callId);
		if (call == null) return;
		call.rejectCall();
	}


	public void muteCallAudio(int callId) {
		IVoIPCall call = currentClient.getCall(callId);
		if (call == null) return;
		call.muteAudio();
	}

	
	public void unmuteCallAudio(int callId) {
		IVoIPCall call = currentClient.getCall(callId);
		if (call == null) return;
		call.unmuteAudio();
	}

	
	public void sendDtmf(int callId, char dtmf) {
		IVoIPCall call = currentClient.getCall(callId);
		if (call == null) return;
		call.sendDtmfSymbol(dtmf);
	}

	
	public boolean rotateCamera(int callId, int degrees) {
		IVoIPCall call = currentClient.getCall(callId);
		if (call == null) return false;
		return call.rotateCamera(degrees);
	}

	
	public IVoIPCall startCall(String number, boolean video) {
		// For example, video=true sends type 1 and video=false sends type 0. The returned call
		// comes straight from the client.
		int callType = video?1:0;
		return currentClient.startCallWithUri(number, callType);	    
	}

	
	public void acceptAudioCall(int callId) {
		IVoIPCall call = currentClient.getCall(callId);
		if (call == null) return;
		call.acceptCall(0);
	}

	
	public void acceptVideoCall(int callId) {
		IVoIPCall call = currentClient.getCall(callId);
		if (call == null) return;
		call.acceptCall(1);
	}

	
	public void downgradeCallToAudio(int callId) {
		IVoIPCall call = currentClient.getCall(callId);
		if (call == null) return;
		call.downgradeCallToAudio();
	}

	
	public void upgradeCallToVideo(int callId) {
		IVoIPCall call = currentClient.getCall(callId);
		if (call == null) return;
		call.upgradeCallToVideo();
	}
	

	public void resumeCall(int callId, IVoIPCall.HoldResumeFinish holdResumeFinish) {
		IVoIPCall call = currentClient.getCall(callId);
		if (call == null) return;
		call.resumeCall(holdResumeFinish);
	}

	
	public void addCallsToConference(int conferenceCallId, int[] callIds) {
		// The array keeps the order of callIds, and any unknown id leaves a null entry. For
		// example, {3, 5} gives two slots. The conference id must refer to a conference call, or
		// the cast fails.
		IVoIPCall[] calls = new IVoIPCall[callIds.length];
		for(int i = 0; i < callIds.length; i++){
			calls[i] = currentClient.getCall(callIds[i]);
		}
		((IVoIPConferenceCall)currentClient.getCall(conferenceCallId)).addParticipantToConferenceWithCalls(calls);
	}
	

	public void endCall(int callId) {
		IVoIPCall call = currentClient.getCall(callId);
		if (call == null) return;
		call.endCall();
	}
	
	
	public void addUrisToConference(int conferenceCallId, IUri[] uris) {
		((IVoIPConferenceCall)currentClient.getCall(conferenceCallId)).addParticipantToConferenceWithUris(uris);
	}
	
	
	public void changeSecurityClassificationLevel(String classificationLevel) {
		currentClient.changeSecurityClassificationLevel(classificationLevel);
	}
	
	
	public void setCallViewHolders(int callId, RelativeLayout localVideo, RelativeLayout remoteVideo, View.OnClickListener onClickListener) {
		// The video views are attached and the renderers refreshed only when the call exists. The
		// zoom flag is read from CallController on every call to this method.
		IVoIPCall voIPCall = currentClient.getCall(callId);		
        if(voIPCall != null){
        	voIPCall.setLocalViewHolder(localVideo);
        	voIPCall.setRemoteViewHolder(remoteVideo);
        	voIPCall.setRemoteViewClickListener(onClickListener);
        	voIPCall.setRemoteViewZoomEnabled(CallController.getInstance().isVideoRemoteViewZoomEnabled());    		
    		currentClient.refreshRenderers();
    	}
	}
	
	public void enableNextCallEcho(){
		currentClient.setNextCallIsEcho(true);
	}


	/**
	 * The Wi-Fi-only setting goes to both clients, so it holds whichever one is current.
	 */
	public void setWifiOnlyCalls(boolean isEnabled) {
		sipClient.setCallsOnWiFiOnly(isEnabled);
		reglessClient.setCallsOnWiFiOnly(isEnabled);
	}


	public IVoIPConferenceCall startConferenceWithUris(int callId,IUri[] uris, boolean isVideo) {
		// Passes whatever getCall returns for callId, including null, as the base call.
		return currentClient.startConferenceCallWithUris(currentClient.getCall(callId), uris, isVideo);
	}


	public IVoIPConferenceCall startConferenceWithCalls(int conferenceCallId, int[] callIds, boolean isVideo) {
		// Here conferenceCallId names the existing base call. The other ids are resolved in order,
		// with null for unknown ones.
		IVoIPCall[] calls = new IVoIPCall[callIds.length];
		for(int i = 0; i < callIds.length; i++){
			calls[i] = currentClient.getCall(callIds[i]);
		}
		return currentClient.startConferenceCallWithCalls(currentClient.getCall(conferenceCallId), calls, isVideo);
	}


	public void startCallRecording(int callId) {
		// The recording methods check currentClient first, so before a connect method runs they do
		// nothing.
		if(currentClient == null) return;
		
		IVoIPCall call = currentClient.getCall(callId);
		if (call == null) return;
		call.startCallRecording();
	}


	public void stopCallRecording(int callId) {
		if(currentClient == null) return;
		
		IVoIPCall call = currentClient.getCall(callId);
		if (call == null) return;
		call.stopCallRecording();
	}


	public void pauseCallRecording(int callId) {
		if(currentClient == null) return;
		
		IVoIPCall call = currentClient.getCall(callId);
		if (call == null) return;
		call.pauseCallRecording();
	}


	public void resumeCallRecording(int callId) {
		if(currentClient == null) return;
		
		IVoIPCall call = currentClient.getCall(callId);
		if (call == null) return;
		call.resumeCallRecording();
	}
	
	
	/**
	 * Only the registered client is told to refresh its network state.
	 */
	public void forceNetworkUpdate() {
		if (sipClient != null) {
			sipClient.forceUpdateNetworkState();
		}
	}


	public String[] getAllowedSecurityLevels() {
		return currentClient.getSecurityClassificationAllowedLevels();
	}


	public String getSecurityLevel() {
		return currentClient.getSecurityClassificationLevel();
	}


	/**
	 * Switches currentClient to the regless client before signing in, so call operations target it
	 * even if the sign-in fails.
	 */
	public void connectRegLess() {
        currentClient = reglessClient;
    	if (reglessClient != null) {    		
    		boolean res = reglessClient.signIn();
    		Logger.info("VoIPManager", "[reconnectSip] connectSipRegless " + res);
    	}
	}


	/**
	 * Signs out without changing currentClient, so it keeps pointing at the regless client.
	 */
	public void disconnectRegLess() {
    	if (reglessClient != null) {    		
    		boolean res = reglessClient.signOut();
    		Logger.info("VoIPManager", "[reconnectSip] disconnectSipRegless " + res);
    	}
	}
	
}
