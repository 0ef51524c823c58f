/*
 * Keeps a most-recent-first list of search terms in memory. The list is loaded lazily from Snappy
 * under a single key and written back whole after each new query.
 */
package com.elletor.android.discover;

import com.elletor.android.manager.Snappy;

import java.util.ArrayList;
import java.util.Arrays;

public class SearchManager {
    private static final String KEY_RECENT_SEARCHES = "KEY_RECENT_SEARCHES";
    private static SearchManager instance;
    /**
     * Null means the list has not been loaded yet; both public methods load it on first use.
     */
    private ArrayList<String> recentSearches = null;

    public static SearchManager getInstance() {
        if (instance == null) {
            instance = new SearchManager();

        }
        return instance;
    }

    public void saveNewQuery(String newQuery) {
        if (recentSearches == null) {
            recentSearches = getList();
        }
        // A repeated term moves to the front: saving "b" into [a, b, c] gives [b, a, c].
        if (recentSearches.contains(newQuery)) {
            recentSearches.remove(newQuery);
        }
        recentSearches.add(0, newQuery);
        String[] strings = recentSearches.toArray(new String[recentSearches.size()]);
        Snappy.get().save(KEY_RECENT_SEARCHES, strings);
    }

    public ArrayList<String> getRecentSearches() {
        if (recentSearches == null) {
            recentSearches = getList();
        }
        // Returns the live list, so later calls to saveNewQuery change what callers already hold.
        return recentSearches;
    }

    private ArrayList<String> getList() {
        String[] strings = Snappy.get().retrieve(KEY_RECENT_SEARCHES, String.class);
        ArrayList<String> tmpList = new ArrayList<>();
        // A missing or empty stored array yields an empty list, never null.
        if (strings != null && strings.length > 0) {
            tmpList.addAll(Arrays.asList(strings));
        }
        return tmpList;
    }
}
