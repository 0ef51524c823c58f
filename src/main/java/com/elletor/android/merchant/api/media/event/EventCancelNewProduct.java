/*
 * Holds a single String tempId, set in the constructor and returned as given by getTempId, with no
 * null check.
 */
package com.elletor.android.merchant.api.media.event;

public class EventCancelNewProduct
{
    private String tempId;

    public EventCancelNewProduct(String tempId)
    {
        this.tempId = tempId;
    }

    public String getTempId()
    {
        return tempId;
    }
}
