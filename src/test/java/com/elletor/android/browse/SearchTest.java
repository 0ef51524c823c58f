/*
 * Drives the search screens under Robolectric against a stub server that is started before each
 * test and seeded with one user and that user's store. Text typed into the autosuggest screen is
 * given time by advancing the main looper's clock. TestSupport.waitUntil then polls the view tree
 * until the expected texts appear. The search action's started intent is relaunched through the
 * Screens rule to reach the results screen. Two tests install no DiscoverApi and check how the
 * screens react when searches fail. titles() reads the product list's order from the rows that are
 * laid out.
 */
package com.elletor.android.browse;

import static com.elletor.android.TestSupport.addProduct;
import static com.elletor.android.TestSupport.click;
import static com.elletor.android.TestSupport.findText;
import static com.elletor.android.TestSupport.nextStarted;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Fragment;
import android.content.Intent;
import android.os.Looper;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.elletor.android.R;
import com.elletor.android.TestSupport;
import com.elletor.android.discover.SearchAutosuggestActivity;
import com.elletor.android.discover.SearchResultsActivity;
import com.elletor.android.discover.ui.fragment.SearchUsersFragment;
import com.elletor.stubserver.DiscoverApi;
import com.elletor.stubserver.StorefrontApi;
import com.elletor.stubserver.StubServer;
import com.google.gson.JsonObject;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class SearchTest {

    @Rule
    public final TestSupport.Screens screens = new TestSupport.Screens();
    private StubServer server;
    private JsonObject store;

    @Before
    public void setUp() throws Exception {
        // A server is started before every test, and the user, store and products added below live
        // in its data.
        server = StubServer.start();
        StorefrontApi.install(server);
        JsonObject maker = server.data().addUser("mugmaker", "maker@example.com", "secret1");
        store = server.data().addStore(maker.get("id").getAsString(), "Mug Masters");
        store.addProperty("country", "SE");
    }

    @Test
    public void suggestionsThenResultsInTabsOfProductsStoresAndUsers() {
        // Only this test and the price-order test install the discover endpoints. The two tests
        // without them exercise searches that fail.
        DiscoverApi.install(server);
        JsonObject mugs = DiscoverApi.addCategory(server, "Mugs", null);
        // Both products are in the Mugs category, but only Blue Mug has "mug" in its title. Tall
        // Vase is the control that the assertions below expect never to be shown.
        addProduct(server, store, "Blue Mug", "2500", mugs);
        addProduct(server, store, "Tall Vase", "6000", mugs);

        SearchAutosuggestActivity suggest = screens.start(SearchAutosuggestActivity.class,
                new Intent(RuntimeEnvironment.getApplication(), SearchAutosuggestActivity.class));
        EditText query = (EditText) suggest.findViewById(R.id.editText);
        query.setText("mug");
        // Advances the main looper's clock by 500 ms so that work the screen posts with a delay
        // after a text change runs before polling starts.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));

        RecyclerView suggestions = (RecyclerView) suggest.findViewById(R.id.recyclerView);
        TestSupport.waitUntil("the suggestions are shown", () -> findText(suggestions, "Mugs") != null
                && findText(suggestions, "Blue Mug") != null && findText(suggestions, "Mug Masters") != null);
        // Scrolls to the last adapter position so that rows past the first screenful get bound.
        // The user suggestion is only looked for after this.
        suggestions.scrollToPosition(suggestions.getAdapter().getItemCount() - 1);
        TestSupport.waitUntil("the user is suggested", () -> findText(suggestions, "mugmaker") != null);
        // Tall Vase shares the category but not the typed text, so it must not be suggested.
        assertNull(findText(suggestions, "Tall Vase"));

        // The IME search action starts SearchResultsActivity. nextStarted returns that intent, and
        // screens.start launches it with the query it carries.
        query.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
        Intent opened = nextStarted(SearchResultsActivity.class);
        SearchResultsActivity results = screens.start(SearchResultsActivity.class, opened);

        View tabs = results.findViewById(R.id.viewPager);
        // The view pager holds the products, stores and users tabs, so one findText over its tree
        // can see results from all three.
        TestSupport.waitUntil("the results are shown in the tabs", () -> findText(tabs, "Blue Mug") != null
                && findText(tabs, "Mug Masters") != null && findText(tabs, "mugmaker") != null);
        assertNull(findText(tabs, "Tall Vase"));
    }

    @Test
    public void productResultsOrderedByPriceKeepTheDearestProduct() {
        DiscoverApi.install(server);
        JsonObject mugs = DiscoverApi.addCategory(server, "Mugs", null);
        addProduct(server, store, "Blue Mug", "2500", mugs);
        addProduct(server, store, "Red Mug", "1500", mugs);

        SearchResultsActivity results = screens.start(SearchResultsActivity.class,
                SearchResultsActivity.getIntent(RuntimeEnvironment.getApplication(), "mug"));
        // With no sort chosen, the expected order is the order the products were added: Blue Mug
        // at 2500, then Red Mug at 1500.
        TestSupport.waitUntil("the products are found",
                () -> titles(results).equals(Arrays.asList("Blue Mug", "Red Mug")));

        // Opens the filter dialog from the menu and taps the entry that shows the best-match
        // label, which opens a popup list of orderings.
        shadowOf(results).clickMenuItem(R.id.action_filter);
        TestSupport.waitUntil("the filter is shown", () -> ShadowDialog.getLatestDialog() != null);
        click(findText(ShadowDialog.getLatestDialog().getWindow().getDecorView(), results.getString(R.string.filter_best_match)));
        ListView orders = (ListView) shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView();
        // Picks position 2 of the popup list. The wait below expects it to order by price,
        // cheapest first: Red Mug at 1500 before Blue Mug at 2500.
        orders.performItemClick(null, 2, 0);

        TestSupport.waitUntil("the products are ordered by price",
                () -> titles(results).equals(Arrays.asList("Red Mug", "Blue Mug")));
    }

    @Test
    public void suggestionsThatFailShowAnError() {
        // DiscoverApi is not installed here, so the suggestion request made once the typed text
        // settles is expected to fail and show the generic error text.
        SearchAutosuggestActivity suggest = screens.start(SearchAutosuggestActivity.class,
                new Intent(RuntimeEnvironment.getApplication(), SearchAutosuggestActivity.class));
        ((EditText) suggest.findViewById(R.id.editText)).setText("mug");
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));

        TestSupport.waitUntil("the error is shown", () -> findText(suggest.getWindow().getDecorView(),
                suggest.getString(R.string.error_something_went_wrong)) != null);
    }

    @Test
    public void userSearchThatFailsStopsItsSpinner() {
        SearchResultsActivity results = screens.start(SearchResultsActivity.class,
                SearchResultsActivity.getIntent(RuntimeEnvironment.getApplication(), "mug"));
        // The one-element array lets the polling lambda store the fragment it finds, because a
        // lambda can only capture effectively final locals.
        SearchUsersFragment[] users = {null};
        TestSupport.waitUntil("the users tab is made", () -> {
            // Every fragment is scanned again on each poll, because the users tab may be added
            // only after the pager sets up its pages.
            for (Fragment fragment : results.getFragmentManager().getFragments()) {
                if (fragment instanceof SearchUsersFragment) {
                    users[0] = (SearchUsersFragment) fragment;
                }
            }
            // A view is also required, since the spinner is looked up inside it below.
            return users[0] != null && users[0].getView() != null;
        });
        SwipeRefreshLayout spinner = (SwipeRefreshLayout) users[0].getView().findViewById(R.id.swipeRefreshLayout);
        // Without DiscoverApi the user search fails. The test passes once that failure turns the
        // refresh spinner off.
        TestSupport.waitUntil("the failed search stops the spinner", () -> !spinner.isRefreshing());
    }

    /** The titles in the list of products found, in their order. */
    private static List<String> titles(Activity activity) {
        // Returns an empty list while Blue Mug is not shown, so the waitUntil checks that call
        // this simply poll again.
        List<String> titles = new ArrayList<>();
        TextView found = findText(activity.findViewById(R.id.viewPager), "Blue Mug");
        if (found != null) {
            // Climbs three parents from the title to reach the list that holds one child per
            // product row. This works only if the row layout nests the title exactly three levels
            // below that list.
            ViewGroup list = (ViewGroup) found.getParent().getParent().getParent();
            for (int i = 0; i < list.getChildCount(); i++) {
                // Children without a txtName view are skipped. Only rows that are currently laid
                // out are read, in on-screen order.
                TextView title = (TextView) list.getChildAt(i).findViewById(R.id.txtName);
                if (title != null) {
                    titles.add(title.getText().toString());
                }
            }
        }
        return titles;
    }
}
