package com.belrito.android.common.chat;

import android.telephony.PhoneNumberUtils;

import com.belrito.android.common.calls.Call;
import com.belrito.android.common.calls.controller.CallController;
import com.belrito.xmpp.android.extended.ContactNumber;
import com.belrito.xmpp.android.extended.ExtendedContact;

import org.belrito.common.application.ClientCommonApplication;

import java.util.List;

/**
 * Finds the call that goes with a chat among the current calls.
 */
public final class ChatCallManager {

    /**
     * The call with the chat's party: for a single chat a call to one of the contact's
     * address-book numbers, for a room a call to its bridge (a URI with ";roomid=" and the
     * room's name). Null when there is none.
     */
    public Call getCallForChat(ChatBean chat) {
        for (Call call : CallController.getInstance().getAllCalls()) {
            if (chat instanceof GroupChatBean ? call.getNumber().contains(";roomid=" + localPart(chat.getId()))
                    : isContactNumber(chat.getId(), call.getNumber())) {
                return call;
            }
        }
        return null;
    }

    private static boolean isContactNumber(String jid, String number) {
        List<ExtendedContact> contacts =
                ClientCommonApplication.getInstance().getXmppContactManager().getAddressBook().findByJid(jid);
        for (int i = 0; contacts != null && i < contacts.size(); i++) {
            for (ContactNumber own : contacts.get(i).getAllNumbers()) {
                if (PhoneNumberUtils.compare(own.getNumber(), number)) {
                    return true;
                }
            }
        }
        return false;
    }

    private static String localPart(String jid) {
        int at = jid.indexOf('@');
        return at < 0 ? jid : jid.substring(0, at);
    }
}
