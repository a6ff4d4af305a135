/*
 * Stand-in for the SIP/media framework (see VoIPFactory): a conference, itself a call.
 */
package com.belrito.voipclient;

public interface IVoIPConferenceCall extends IVoIPCall {
    void addParticipantToConferenceWithCalls(IVoIPCall[] calls);

    void addParticipantToConferenceWithUris(IUri[] uris);

    IUri[] getParticipants();
}
