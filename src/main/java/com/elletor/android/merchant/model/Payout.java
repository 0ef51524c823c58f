package com.elletor.android.merchant.model;

/**
 * A store's balance as returned by the server; the event carrying it only signals that it loaded.
 */
public class Payout {
}
