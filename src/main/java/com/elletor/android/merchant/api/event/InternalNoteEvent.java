/*
 * Reports the result of an internal note operation on an order, using four constructors that fill
 * different fields. Only the fourth sets plain note text, and only the third and fourth set an
 * order id. The second and fourth take the success value as an argument, while the first and third
 * always mark success. Any field a constructor does not set stays null.
 */
package com.elletor.android.merchant.api.event;

import com.elletor.android.tracking.model.order.InternalNote;

public class InternalNoteEvent {

    private InternalNote note = null;
    private String orderId;
    private String noteText;
    private boolean success;


    public InternalNoteEvent(InternalNote note) {
        this.note = note;
        this.success = true;
    }

    public InternalNoteEvent(InternalNote note, boolean finish) {
        this.note = note;
        this.success = finish;
    }

    public InternalNoteEvent(String orderId, InternalNote newInternalNote) {
        this.orderId = orderId;
        this.note = newInternalNote;
        this.success = true;
    }

    public InternalNoteEvent(String orderId, String newNote, boolean success) {
        this.orderId = orderId;
        this.noteText = newNote;
        this.success = success;
    }

    public String getOrderId() {
        return orderId;
    }

    public InternalNote getNote() {
        return note;
    }

    public boolean isSuccess() {
        return success;
    }

    public String getNoteText() {
        return noteText;
    }
}
