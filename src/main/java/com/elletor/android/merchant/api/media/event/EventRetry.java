/*
 * Holds a single int id, set once in the constructor and read back only through getId.
 */
package com.elletor.android.merchant.api.media.event;

public class EventRetry
{
    private int id;

    public EventRetry(int id)
    {
        this.id = id;
    }

    public int getId()
    {
        return id;
    }
}
