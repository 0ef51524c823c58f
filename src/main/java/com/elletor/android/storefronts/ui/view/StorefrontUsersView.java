/*
 * A titled grid section showing store followers who have liked products, capped at
 * MAX_SHOWN_USERS. setup keeps only those followers and hides the whole section when none are
 * left. Otherwise it sets the title and column count, gives the filtered list to the adapter on a
 * posted Runnable, and wires the view-all button. Follow clicks go from each MinimalUserView
 * through its view holder to the outer Listener field. Tapping a cell posts an
 * OpenUserRequestEvent on the shared bus.
 */
package com.elletor.android.storefronts.ui.view;

import android.content.Context;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.elletor.android.R;
import com.elletor.android.api.BusProvider;
import com.elletor.android.consumer.ui.view.MinimalUserView;
import com.elletor.android.model.User;
import com.elletor.android.storefronts.event.OpenUserRequestEvent;
import com.elletor.android.storefronts.model.StoreFollowersModule;
import com.elletor.android.ui.holder.PlaceholderViewHolder;

import java.util.ArrayList;

public class StorefrontUsersView extends FrameLayout {

    public static final int ID = 4428;
    /**
     * Upper bound on the rows the adapter reports, whatever the list size.
     */
    public static final int MAX_SHOWN_USERS = 3;

    public StorefrontUsersView(Context context) {
        super(context);
        init();
    }

    public StorefrontUsersView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public StorefrontUsersView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init();
    }

    // View
    private RecyclerView recyclerView;
    private Adapter adapter;
    private TextView title;
    private Button viewAll;
    private GridLayoutManager layoutManager;
    private int spanCount;

    public void init() {
        LayoutInflater.from(getContext()).inflate(R.layout.view_storefront_users, this, true);
        setLayoutParams(new RecyclerView.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));

        // recyclerView
        recyclerView = (RecyclerView)findViewById(R.id.recyclerView);
        recyclerView.setNestedScrollingEnabled(false);
        spanCount = getResources().getInteger(R.integer.storefront_users_column);
        layoutManager = new GridLayoutManager(getContext(), spanCount);
        recyclerView.setLayoutManager(layoutManager);
        adapter = new Adapter();
        recyclerView.setAdapter(adapter);
        title = (TextView)findViewById(R.id.txtTitle);
        viewAll = (Button)findViewById(R.id.btnViewAll);
        title.setText(getResources().getString(R.string.label_people_who_follow));
    }

    // Setup
    public void setup(final StoreFollowersModule module, final Listener listener) {
        // The module name goes out as the source later given to viewAllFollowersClicked.
        setup(getResources().getString(R.string.label_people_who_follow), module.getFollowers(), listener, module.showViewAll(), module.getName());
    }

    private Listener listener;

    public void setup(String title, ArrayList<User> followers, final Listener listener, boolean showViewAll, final String source) {
        // Falls back to the column count from resources.
        setup(title, followers, listener, showViewAll, source, getResources().getInteger(R.integer.storefront_users_column));
    }

    public void setup(String title, final ArrayList<User> followers, final Listener listener, boolean showViewAll, final String source, int spanCount) {
        // Keeps only users with liked products; for example, 5 followers of whom 2 have liked
        // products gives 2 cells.
        final ArrayList<User> usersToShow = new ArrayList<>();
        for (User user : followers) {
            if (user.hasLikedProducts()) {
                usersToShow.add(user);
            }
        }
        // With no users left, only the visibility changes; the title, adapter list and listener
        // keep their earlier values.
        if (usersToShow.isEmpty()) {
            setVisibility(View.GONE);
        }
        else {
            setVisibility(View.VISIBLE);
            this.title.setText(title);
            this.spanCount = spanCount;
            layoutManager.setSpanCount(spanCount);
            // The adapter update is deferred to the view's message queue; binding then uses the
            // measured width and the spanCount set just above.
            post(new Runnable() {
                @Override public void run() {
                    adapter.setFollowers(usersToShow);
                }
            });
            // The view-all click and the follow clicks in each view holder both read this field.
            this.listener = listener;
            viewAll.setOnClickListener(new OnClickListener() {
                @Override public void onClick(View view) {
                    if (view == viewAll) {
                        StorefrontUsersView.this.listener.viewAllFollowersClicked(source);
                    }
                }
            });
            viewAll.setVisibility(showViewAll ? View.VISIBLE : View.GONE);
        }
    }

    public class MinimalUserViewHolder extends RecyclerView.ViewHolder implements MinimalUserView.Listener {

        /**
         * View type id returned by getItemViewType and matched in onCreateViewHolder.
         */
        public static final int ID = 9483;
        MinimalUserView minimalUserView;

        public MinimalUserViewHolder(View view) {
            super(view);

            minimalUserView = (MinimalUserView)view.findViewById(R.id.minimalUser);
        }

        /**
         * The outer view's listener is read at click time, and the holder's own view goes with the
         * user id.
         */
        @Override public void followClicked(User user) {
            listener.followClicked(user.getId(), minimalUserView);
        }
    }

    public class Adapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

        private ArrayList<User> followers;

        @Override public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            RecyclerView.ViewHolder holder;
            switch (viewType) {
                case MinimalUserViewHolder.ID:
                    holder = new MinimalUserViewHolder(LayoutInflater.from(parent.getContext()).inflate(R.layout.view_storefront_user_holder, parent, false));
                    break;
                // Any view type other than the user type gets a placeholder holder.
                default:
                    holder = new PlaceholderViewHolder(parent.getContext());
                    break;
            }
            return holder;
        }

        @Override public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
            // Placeholder holders get nothing bound.
            if (holder instanceof MinimalUserViewHolder) {
                final User user = followers.get(position);
                MinimalUserViewHolder userHolder = (MinimalUserViewHolder)holder;
                userHolder.minimalUserView.populate(user, userHolder);
                // Only the first products row is kept in each cell.
                userHolder.minimalUserView.getLayoutProducts2().setVisibility(View.GONE);

                // product row height is a third of the cell width
                int padding = holder.itemView.getResources().getDimensionPixelSize(R.dimen.inline_store_padding);
                holder.itemView.setPadding(padding, padding, padding, padding);
                // The cell width is the measured width less the grid padding and the cell padding,
                // split by columns; e.g. (1080 − 0 − 0 − 12 − 12) / 3 = 352, giving a product row
                // of 117 px.
                int h = (getMeasuredWidth() - recyclerView.getPaddingRight() - recyclerView.getPaddingLeft() - padding - padding) / spanCount;
                userHolder.minimalUserView.getLayoutProducts().getLayoutParams().height = h / 3;
                userHolder.minimalUserView.getLayoutUser().setPadding(0, 0, 0, 0);
                holder.itemView.setOnClickListener(new OnClickListener() {
                    @Override public void onClick(View view) {
                        BusProvider.getInstance().post(new OpenUserRequestEvent(user));
                    }
                });
            }
        }

        @Override public int getItemCount() {
            // Null before the first posted update runs, which makes the grid empty until then.
            return followers == null ? 0 : Math.min(followers.size(), MAX_SHOWN_USERS);
        }

        public void setFollowers(ArrayList<User> followers) {
            this.followers = followers;
            notifyDataSetChanged();
        }

        /**
         * Through setup the list is already filtered, so each shown user maps to the user holder;
         * other users would get a placeholder.
         */
        @Override public int getItemViewType(int position) {
            User user = followers.get(position);
            return user.hasLikedProducts() ? MinimalUserViewHolder.ID : 1474;
        }
    }

    // Listeners
    public interface Listener {
        void followClicked(String owner, MinimalUserView view);
        void viewAllFollowersClicked(String source);
    }
}
