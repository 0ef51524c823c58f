/*
 * A menu row tied to a store, keeping the store id and the caller's local id while its list id is
 * offset by the store's position.
 */
package com.elletor.android.ui.adapter.menu;

public class MenuRowStore extends MenuRow {

    private String storeId;
    private int localId;

    public MenuRowStore(int id, int storeIndex, String title, int iconResource, int selectedIconResource, String storeId, AbstractMenuItem.MenuItemListener listener) {
        // E.g. local id 3 at storeIndex 0 gives 103 and at storeIndex 2 gives 303, so equal local
        // ids stay distinct across stores while below 100.
        super(id + (storeIndex + 1) * 100, title, iconResource, selectedIconResource, listener);
        this.storeId = storeId;
        this.localId = id;
    }

    public String getStoreId() {
        return storeId;
    }

    public int getLocalId() {
        return localId;
    }
}
