/*
 * Part of the replacement for the call server's XSI client library (see XsiClient): the user's
 * profile.
 */
package com.belrito.android.xsilibrary.core;

public final class UserProfileData {
    private final String userId;
    private final String firstName;
    private final String lastName;
    private final String ownPhoneNumber;
    private final String extension;

    public UserProfileData(String userId, String firstName, String lastName, String ownPhoneNumber, String extension) {
        this.userId = userId;
        this.firstName = firstName;
        this.lastName = lastName;
        this.ownPhoneNumber = ownPhoneNumber;
        this.extension = extension;
    }

    public String getUserId() {
        return userId;
    }

    public String getFirstName() {
        return firstName;
    }

    public String getLastName() {
        return lastName;
    }

    /** The business number. */
    public String getOwnPhoneNumber() {
        return ownPhoneNumber;
    }

    public String getExtension() {
        return extension;
    }
}
