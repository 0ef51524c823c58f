/*
 * Declares a menu update event that carries no fields, so only its type conveys meaning.
 */
package com.elletor.android.ui.adapter.menu;

public class UpdateMenuEvent {

    public UpdateMenuEvent() {
    }
}
