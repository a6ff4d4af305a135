/*
 * Forwards events from the VoIP framework for the registered client to the managers held by the
 * CallController singleton. Sign-in and sign-out go to the connection manager, and so do
 * connectivity changes. A forced sign-out is logged and then triggers the controller's forced
 * logout. Incoming calls go to the call manager, and missed calls become a notification showing
 * the caller's display name.
 */
package com.belrito.android.common.sip;

import com.belrito.android.util.Logger;
import com.belrito.android.common.calls.controller.CallController;
import com.belrito.voipclient.IUri;
import com.belrito.voipclient.IVoIPCall;
import com.belrito.voipclient.IVoIPClient;
import com.belrito.voipclient.IVoIPDelegate;

/*
 * this handle sip event coming from sip framework for the registered client,
 * like sign in/out, connectivity changes, missed and incomming call
 */
public final class VoIPEventHandler extends VoIPBaseHandler implements
		IVoIPDelegate.AllSignInOutHandler, IVoIPDelegate.CallReceivedHandler,
		IVoIPDelegate.ConnectivityChangedHandler, IVoIPDelegate.MissedCallHandler {

	@Override
	public void onSignIn(IVoIPClient voipClient) {
		CallController.getInstance().getSipConnectionManager().onConnected();
	}

	@Override
	public void onSignInFailed(IVoIPClient voipClient, int failCode) {
		CallController.getInstance().getSipConnectionManager().onSignInFailed(failCode);
	}

	@Override
	public void onSignOut(IVoIPClient voipClient) {
		CallController.getInstance().getSipConnectionManager().onDisconnected();
	}

	@Override
	public void onForcedSignOut(IVoIPClient voipClient, int forceReason) {
		// log the sign out reason
		String prompt;
  		// Only reasons 0 and 1 get their own message; any other code falls through to the generic
  		// text, so the logout below still runs.
  		switch (forceReason) {
  			case 0:
  				prompt = "Forced sign out";
  				break;
  			case 1:
  				prompt = "You have reached the maximum number of registered applications.This application will be unregistered.";
  				break;
  			default:
  				prompt = "Forced sign out - reason uknknown";
  				break;
  		}
		Logger.info("VoipHandler", prompt);
		CallController.getInstance().onForceLogout();
	}

	@Override
	public void onCallReceived(IVoIPCall call, boolean clir) {		
		CallController.getInstance().getSipCallManager().onCallReceived(call,clir);
	}

	@Override
	public void onMissedCall(IUri uri) {
		CallController.getInstance().getAppNotificationManager().showMissedCallNotification(uri.getDisplayName());
	}

	@Override
	public void onConnectivityChanged(IVoIPClient voipClient, boolean networkAvailable) {
		// Network changes reuse the same connected and disconnected callbacks as sign-in and
		// sign-out, so the connection manager gets identical calls from both sources.
		if (networkAvailable) {
			CallController.getInstance().getSipConnectionManager().onConnected();
		} else {
			CallController.getInstance().getSipConnectionManager().onDisconnected();
		}
	}
}
