/*
 * Holds the client id, channel and customer that are passed to LoginNonPassword.init, with
 * chainable setters. Channel and customer start as empty strings, while clientId starts null until
 * setClientId is called.
 */
package com.mivaria.operate.account.onekey.api;

public final class Client {
    public String clientId;
    public String channel;
    public String customer;

    public Client() {
        channel = "";
        customer = "";
    }

    public Client setChannel(String channel) {
        this.channel = channel;
        return this;
    }

    public Client setCustomer(String customer) {
        this.customer = customer;
        return this;
    }

    public Client setClientId(String clientId) {
        this.clientId = clientId;
        return this;
    }

    @Override
    public String toString() {
        // A null field is printed as the text null, for example Client{id='null', channel='',
        // customer=''} for a fresh instance.
        return String.format("Client{id='%s', channel='%s', customer='%s'}", clientId, channel, customer);
    }

    public String getChannel() {
        return channel;
    }

    public String getCustomer() {
        return customer;
    }

    public String getClientId() {
        return clientId;
    }
}
