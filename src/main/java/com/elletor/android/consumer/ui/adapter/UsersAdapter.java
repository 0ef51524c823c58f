/*
 * Feeds a RecyclerView a flat list of rows built from several optional parts: a placeholder row, a
 * total-count header, one row per loaded user, a "more" footer, or an empty-label row when no
 * users are loaded. createViewTypes turns the current fields into the viewTypes list, and
 * getItemViewType and getItemCount answer straight from that list, so every setter that changes
 * rows must rebuild it before the view is notified. calculatePosition and getFirstItem count the
 * leading non-user rows to map adapter positions onto the users list.
 */
package com.elletor.android.consumer.ui.adapter;

import android.support.v7.widget.RecyclerView;
import android.view.ViewGroup;

import com.elletor.android.R;
import com.elletor.android.consumer.ui.holder.UserViewHolder;
import com.elletor.android.merchant.ui.holder.EmptyViewHolder;
import com.elletor.android.merchant.ui.holder.LeftRightViewHolder;
import com.elletor.android.model.User;
import com.elletor.android.ui.holder.EmptyLabelViewHolder;
import com.elletor.android.ui.holder.OneLineViewHolder;
import com.elletor.android.ui.view.DividerItemDecoration;

import java.lang.ref.WeakReference;
import java.util.ArrayList;

/**
 * Rows are rebuilt from fields, so setTotalCount and setTotalCountHeader only show up after the
 * next call that rebuilds rows.
 */
public class UsersAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> implements DividerItemDecoration.DividerItemDelegate {

    private static final int TYPE_HEADER = 4257;
    private static final int TYPE_FOOTER = 4258;

    private RecyclerView.ItemAnimator itemAnimator;
    private ArrayList<User> users;
    private int totalCount;
    private int placeholder;
    /**
     * Held weakly so the adapter does not keep the listener alive; it may be null by the time a
     * row is bound.
     */
    private WeakReference<Listener> weakListener;
    private EmptyLabelViewHolder emptyLabel = null;

    private ArrayList<Integer> viewTypes = new ArrayList<>();

    private int totalCountHeader;
    private int totalCountHeaderLabelResource;
    private OneLineViewHolder footer;
    private final OneLineViewHolder totalCountViewHolder;

    public UsersAdapter(Listener listener, RecyclerView.ItemAnimator itemAnimator) {
        // -1 marks "unset" for these three; createViewTypes adds no placeholder row, header or
        // footer for them.
        totalCount = -1;
        placeholder = -1;
        totalCountHeader = -1;

        weakListener = new WeakReference<>(listener);

        this.itemAnimator = itemAnimator;

        footer = new OneLineViewHolder();
        totalCountViewHolder = new OneLineViewHolder();
        totalCountViewHolder.setStyle(R.style.grey_large);
        totalCountViewHolder.setTypeface(2);

        // Builds the first row list at once so getItemCount works before any data is set.
        createViewTypes();
    }

    @Override
    public int getItemViewType(int position) {
        return viewTypes.get(position);
    }

    @Override
    public int getItemCount() {
        return viewTypes.size();
    }

    @Override
    public long getItemId(int position) {
        // Ids follow positions, so an item's id changes whenever rows before it are added or
        // removed.
        return position;
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // The header and footer reuse one shared holder each, which only carries text and style;
        // the view holders themselves are created per row.
        if (viewType == TYPE_FOOTER) {
            return footer.onCreateViewHolder(parent, viewType);
        } else if (viewType == TYPE_HEADER) {
            return totalCountViewHolder.onCreateViewHolder(parent, viewType);
        } else if (viewType == 4758) {
            return new EmptyViewHolder().onCreateViewHolder(parent, viewType);
        } else if (viewType == 9876) {
            return emptyLabel.onCreateViewHolder(parent, viewType);
        }

        return new UserViewHolder(parent);
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        if (holder instanceof OneLineViewHolder.ViewHolder) {
            if (viewTypes.get(position) == TYPE_HEADER) {
                // The header count both picks the plural form and fills the number, e.g. 1 picks
                // the singular text and 12 the plural.
                String totalCountHeaderLabel = holder.itemView.getContext().getResources().getQuantityString(
                        totalCountHeaderLabelResource, totalCountHeader, totalCountHeader);
                totalCountViewHolder.setText(totalCountHeaderLabel);
                totalCountViewHolder.onBindViewHolder(holder, position);
            } else {
                // The footer shows how many users are not yet loaded, e.g. totalCount 50 with 20
                // users gives 30. The style is set on every bind because the holder is shared.
                footer.setText(holder.itemView.getContext().getString(R.string.label_more, totalCount - users.size()));
                footer.setStyle(R.style.user_list_footer);
                footer.onBindViewHolder(holder, calculatePosition(position));
            }
        } else if (holder instanceof UserViewHolder) {
            ((UserViewHolder) holder).bindViewHolder(users.get(calculatePosition(position)), weakListener.get());
        } else if (holder instanceof EmptyLabelViewHolder.ViewHolder) {
            // The empty label fills the whole list height.
            holder.itemView.getLayoutParams().height = ViewGroup.LayoutParams.MATCH_PARENT;
            emptyLabel.onBindViewHolder(holder, position);
        } else if (holder instanceof LeftRightViewHolder.ViewHolder) {
            // The placeholder height in pixels comes from setPlaceholder, and vertical margins are
            // cleared so the row takes exactly that height.
            holder.itemView.getLayoutParams().height = placeholder;
            ViewGroup.LayoutParams params = holder.itemView.getLayoutParams();

            if (params instanceof ViewGroup.MarginLayoutParams) {
                ((ViewGroup.MarginLayoutParams) params).topMargin = 0;
                ((ViewGroup.MarginLayoutParams) params).bottomMargin = 0;
            }
        }
    }

    public void notifyViewTypesChanged() {
        // Running item animations are ended first, so the view is told at once that the rows
        // were rebuilt and no layout pass reads them before that.
        itemAnimator.endAnimations();
        createViewTypes();

        // The listener runs once all item animations are finished, so notifyDataSetChanged comes
        // only after that point.
        itemAnimator.isRunning(new RecyclerView.ItemAnimator.ItemAnimatorFinishedListener() {
            @Override
            public void onAnimationsFinished() {
                notifyDataSetChanged();
            }
        });
    }

    public void setEmptyLabel(EmptyLabelViewHolder emptyLabel) {
        this.emptyLabel = emptyLabel;
        notifyViewTypesChanged();
    }

    /**
     * Row order is placeholder, header when the count is above 0, one row per user, then the
     * footer only when totalCount exceeds the loaded count. When no users are loaded there is no
     * footer, and the empty label row is added only if a label was set.
     */
    private void createViewTypes() {
        viewTypes = new ArrayList<>();

        if (placeholder != -1) {
            viewTypes.add(4758);
        }


        if (totalCountHeader > 0) {
            viewTypes.add(TYPE_HEADER);
        }

        if ((users != null) && (!users.isEmpty())) {
            for (User user : users) {
                viewTypes.add(4157);
            }

            if (totalCount > users.size()) {
                viewTypes.add(TYPE_FOOTER);
            }
        } else {
            if (emptyLabel != null) {
                viewTypes.add(9876);
            }
        }
    }

    /**
     * Subtracts the number of rows before the first user row. With [placeholder, header, user,
     * user, footer] that is 2, so position 3 maps to user 1 and the footer at 4 maps to 2. With no
     * user rows it returns the list size.
     */
    private int calculatePosition(int position) {
        int index = 0;

        for (int i = 0; i < viewTypes.size(); ++i) {
            if (viewTypes.get(i).equals(4157)) {
                index = position - index;
                break;
            }
            ++index;
        }

        return index;
    }

    @Override
    public int getFirstItem() {
        int index = 0;

        for (int i = 0; ((i < viewTypes.size()) && (!viewTypes.get(i).equals(4157))); ++i) {
            ++index;
        }

        return index;
    }

    public void setTotalCount(int totalCount) {
        this.totalCount = totalCount;
    }

    public void setTotalCountHeader(int header, int headerLabelResource) {
        this.totalCountHeader = header;
        this.totalCountHeaderLabelResource = headerLabelResource;
    }

    public void setUsers(ArrayList<User> users) {
        this.users = users;
        notifyViewTypesChanged();
    }

    /**
     * Appends to the list last passed to setUsers, so that caller's list is changed too.
     */
    public void addUsers(ArrayList<User> usersList) {
        if (users == null) {
            users = new ArrayList<>();
        }

        users.addAll(usersList);
        notifyViewTypesChanged();
    }

    public void setPlaceholder(int height) {
        placeholder = height;
        notifyViewTypesChanged();
    }

    public int getPlaceholder() {
        return placeholder;
    }

    /**
     * Resets every part to unset, including the empty label, and notifies at once without waiting
     * for running animations.
     */
    public void clear() {
        users = null;
        totalCount = -1;
        placeholder = -1;
        totalCountHeader = -1;
        emptyLabel = null;
        createViewTypes();
        notifyDataSetChanged();
    }

    /**
     * Drops only the users; placeholder, header, total count and empty label stay, so the empty
     * label row appears if one is set.
     */
    public void empty() {
        users = null;
        createViewTypes();
        notifyDataSetChanged();
    }

    public ArrayList<User> getUsers() {
        return users;
    }

    /**
     * Looks at users only; header, placeholder and label rows do not count.
     */
    public boolean isEmpty() {
        return ((users == null) || (users.isEmpty()));
    }

    public interface Listener {
        void onUserClicked(User user);

        void onUserFollowClicked(User user);
    }
}
