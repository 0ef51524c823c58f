/*
 * Holds a single int id, set once in the constructor and read back only through getId.
 */
package com.elletor.android.merchant.api.media.event;

public class EventCancel
{
    private int id;

    public EventCancel(int id)
    {
        this.id = id;
    }

    public int getId()
    {
        return id;
    }
}
