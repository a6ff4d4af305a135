package com.belrito.android.utils;

/**
 * Chat addresses and phone numbers in a comparable form.
 */
public final class AddressUtils {

    private AddressUtils() {
    }

    /** Lower case, without a scheme such as "xmpp:" and without a resource after '/'. */
    public static String normalize(String address) {
        String normalized = address.trim().toLowerCase().replaceFirst("^(xmpp|sip|im):", "");
        int slash = normalized.indexOf('/');
        return slash >= 0 ? normalized.substring(0, slash) : normalized;
    }

    /** The digits of a number, keeping a leading '+'. */
    public static String getDigits(String number) {
        String digits = number.replaceAll("[^0-9]", "");
        return number.trim().startsWith("+") ? "+" + digits : digits;
    }
}
