/*
 * Reports the result of an address request: a saved or loaded address, a bare success flag, or the
 * outcome of a delete.
 */
package com.elletor.android.api.event;

import com.elletor.android.model.UserAddress;

public class UserAddressEvent {

    private UserAddress address;
    private boolean delete;
    private boolean success;

    /**
     * Only this constructor sets an address; the others leave it null.
     */
    public UserAddressEvent(UserAddress address) {
        this.address = address;
        this.success = true;
    }

    public UserAddressEvent(boolean success) {
        this.success = success;
    }

    /**
     * delete stays false in the other constructors, so isDelete tells delete results apart.
     */
    public UserAddressEvent(boolean delete, boolean success) {
        this.delete = delete;
        this.success = success;
    }

    public UserAddress getAddress() {
        return this.address;
    }

    public boolean isSuccess() {
        return this.success;
    }

    public boolean isDelete() {
        return this.delete;
    }
}
