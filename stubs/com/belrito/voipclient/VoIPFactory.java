/*
 * Stand-in for the SIP/media framework, which cannot be had: no SIP and no media. Clients register
 * with an in-process registrar under their user's numbers; a call to a registered number rings that
 * client, any other number answers at once. States and events follow the framework's contract and
 * reach the delegate's handlers on the delegate's looper.
 */
package com.belrito.voipclient;

public final class VoIPFactory {
    private VoIPFactory() {
    }

    public static IVoIPClient createVoIPClient(BSVoIPConfig config, boolean handlePush, IVoIPDelegate delegate,
            IExternalStorage storage) {
        return new VoIPClient(config, handlePush, (Delegate) delegate, storage);
    }
}
