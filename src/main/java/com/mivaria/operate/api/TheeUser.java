package com.mivaria.operate.api;

import java.io.Serializable;

/**
 * The type Operate user.
 */
public final class TheeUser implements Serializable {
    private final String account;
    private final String token;

    /**
     * Instantiates a new Operate user.
     */
    public TheeUser() {
        // The no-argument user has an empty account and token, not null.
        account = "";
        token = "";
    }

    /**
     * Instantiates a new Operate user.
     *
     * @param account the account
     * @param token   the token
     */
    public TheeUser(String account, String token) {
        this.account = account;
        this.token = token;
    }

    /**
     * Gets account.
     *
     * @return the account
     */
    public String getAccount() {
        return this.account;
    }

    /**
     * Gets token.
     *
     * @return the token
     */
    public String getToken() {
        return this.token;
    }

    @Override
    public String toString() {
        // The token is printed first and in full.
        return "TheeUser: [" + token + "," + account + "]";
    }
}
