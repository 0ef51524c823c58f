/*
 * Carries a request to open the given user. It is set once in the constructor and read through its
 * getter.
 */
package com.elletor.android.storefronts.event;

import com.elletor.android.model.User;

public class OpenUserRequestEvent {
    private User user;

    public OpenUserRequestEvent(User user) {
        this.user = user;
    }

    public User getUser() {
        return user;
    }
}
