package com.normenix.security;

/**
 * An implementation of this interface is used to validate user credentials.
 */
public interface Login {

    /**
     * Authenticates a user.
     *
     * @param username The username of the user to authenticate.
     * @param password The password of the user to authenticate.
     * @throws Exception If an authentication error has occurred.
     */
    public void login(String username, String password) throws Exception;

    /**
     * Returns true if the user represented by this object has been
     * authenticated.
     *
     * @return True if the user represented by this object has been
     *      authenticated.
     */
    public boolean isAuthenticated();
}
