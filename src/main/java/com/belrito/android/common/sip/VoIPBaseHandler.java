package com.belrito.android.common.sip;

import com.belrito.android.common.calls.controller.CallController;
import com.belrito.voipclient.IVoIPCall;
import com.belrito.voipclient.IVoIPDelegate;

/*
 * this handle sip events common to the registered and the regless client: call state changes
 */
public class VoIPBaseHandler implements IVoIPDelegate.CallStateChangedHandler {

	@Override
	public void onCallStateChanged(IVoIPCall call) {
		CallController.getInstance().getSipCallManager().onCallStateChanged(call);
	}
}
