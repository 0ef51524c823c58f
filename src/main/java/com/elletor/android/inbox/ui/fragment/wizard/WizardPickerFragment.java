/*
 * Abstract wizard step that shows a single-choice list of Parcelable models: a title header at
 * adapter position 0, then one radio row per model. Subclasses fetch data in loadData, which
 * onResume calls while no list is held, and report back through onDataLoaded or displayErrorLoad;
 * until then a spinner stands in for the list. The chosen model's id lives on the
 * PickerSelectStep, so row binding reads the checked state from the step rather than from recycled
 * views. A selection change re-binds only the previously checked row. The list survives recreation
 * in the saved-instance bundle under a key built from getModelType.
 */
package com.elletor.android.inbox.ui.fragment.wizard;

import android.app.Activity;
import android.content.Context;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Parcelable;
import android.support.design.widget.Snackbar;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.RadioButton;

import com.elletor.android.R;
import com.elletor.android.api.BusProvider;
import com.elletor.android.inbox.model.wizard.PickerSelectStep;
import com.elletor.android.inbox.ui.holder.HeaderViewHolder;
import com.elletor.android.inbox.ui.view.CountAvatarView;
import com.elletor.android.storefronts.ui.view.PriceTextView;
import com.elletor.android.ui.view.DividerItemDecoration;
import com.elletor.android.ui.widget.ElletorSpinner;
import com.elletor.android.ui.widget.ElletorTextView;
import com.elletor.android.ui.wizard.AbstractWizardFragment;

import java.util.ArrayList;

public abstract class WizardPickerFragment <T extends Parcelable> extends AbstractWizardFragment<PickerSelectStep> implements View.OnClickListener, CompoundButton.OnCheckedChangeListener {

    static final String STORE_ID = "STORE_ID";
    /**
     * Prefix of the saved-state key; getModelSavedInstanceStateKey appends getModelType so pickers
     * for different model types write to different keys.
     */
    static final String MODELS = "MODELS";

    private ElletorSpinner spinner;

    private ImageView imgEmptyIcon;
    private ElletorTextView txtEmpty;
    private RecyclerView recyclerView;

    private Adapter adapter;
    /**
     * Null means not loaded yet, which shows the spinner and makes onResume call loadData; an
     * empty list means loaded with no results and shows the blank slate.
     */
    private ArrayList<T> models;

    private String storeId;

    public abstract CharSequence getTitle();

    public abstract String getEmptyString();

    /**
     * The default of -1 means no icon, because hasEmptyImageIconResoure accepts only positive
     * values.
     */
    public int getEmptyImageIconResource() {
        return -1;
    }

    protected boolean hasEmptyImageIconResoure() {
        return getEmptyImageIconResource() > 0;
    }

    /**
     * Matched against the step's stored id with TextUtils.equals, both when checking rows and when
     * locating the old selection; with duplicate ids the first match in list order wins.
     */
    public abstract String getId(T model);

    public abstract void loadData();

    public abstract void onBind(ViewHolder viewHolder, T model);

    public abstract String getModelType();

    /**
     * Hook called with the model when a row becomes checked and with null when the checked row is
     * unchecked.
     */
    public void didSelect(T obj) {
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        // The store id must be in the arguments before attach, because it is read straight from
        // getArguments.
        storeId = getArguments().getString(STORE_ID);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        // The options menu, and so the search item from R.menu.search_icon, appears only when a
        // subclass returns true from hasSearch.
        setHasOptionsMenu(hasSearch());

        final Context context = inflater.getContext();

        if (savedInstanceState != null) {
            // A list saved while loading was still running restores as null, so onResume loads
            // again.
            models = savedInstanceState.getParcelableArrayList(getModelSavedInstanceStateKey());
        }

        View rootView = inflater.inflate(R.layout.fragment_inbox_wizard_picker, container, false);


        spinner = (ElletorSpinner) rootView.findViewById(R.id.spinner);
        spinner.setColor(Color.YELLOW);

        txtEmpty = (ElletorTextView) rootView.findViewById(R.id.txtEmpty);
        txtEmpty.setVisibility(View.GONE);

        imgEmptyIcon = (ImageView) rootView.findViewById(R.id.imgIcon);
        imgEmptyIcon.setVisibility(View.GONE);

        recyclerView = (RecyclerView) rootView.findViewById(R.id.recyclerView);


        View btnAdd = rootView.findViewById(R.id.btnAdd);

        if (hasAddButton()) {
            btnAdd.setOnClickListener(this);
            btnAdd.setVisibility(View.VISIBLE);
        } else {
            btnAdd.setVisibility(View.GONE);
        }

        DividerItemDecoration decor = new DividerItemDecoration(context);

        int padding = getResources().getDimensionPixelSize(R.dimen.activity_horizontal_margin);

        decor.setLeftPadding(padding);
        decor.setRightPadding(padding);

        recyclerView.addItemDecoration(decor);
        // Each scroll passes the current vertical offset to the header row through updateOffset.
        recyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                super.onScrolled(recyclerView, dx, dy);
                updateOffset();
            }
        });

        LinearLayoutManager layoutManager = new LinearLayoutManager(context);
        recyclerView.setLayoutManager(layoutManager);
        adapter = new Adapter();
        recyclerView.setItemAnimator(null);
        recyclerView.setAdapter(adapter);

        // Sets the initial state: spinner when nothing is loaded, otherwise the restored list or
        // the blank slate.
        checkIfEmpty();

        return rootView;
    }

    private void updateOffset() {

        // The header holder is null once position 0 is no longer laid out, so the offset is only
        // pushed while it exists.
        HeaderViewHolder viewHolder = (HeaderViewHolder) recyclerView.findViewHolderForAdapterPosition(0);

        if (viewHolder != null) {
            int offset = recyclerView.computeVerticalScrollOffset();
            viewHolder.updateOffset(offset);
        }
    }


    public void onDataLoaded(ArrayList<T> data) {
        // Keeps the passed list itself, so later reordering in selectModelOnTop changes the
        // caller's list too; the adapter must already exist, so this runs only after onCreateView.
        this.models = data;

        adapter.notifyDataSetChanged();

        checkIfEmpty();
    }

    @Override
    public void onResume() {
        super.onResume();
        // Registration here pairs with the unregister in onPause, so bus events reach the fragment
        // only while it is resumed.
        BusProvider.getInstance().register(this);

        if (models == null) {
            loadData();
        } else {
            adapter.notifyDataSetChanged();
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Saves the list even when it is null, which restores as null and triggers a fresh load.
        outState.putParcelableArrayList(getModelSavedInstanceStateKey(), models);
    }


    private String getModelSavedInstanceStateKey() {
        return MODELS + getModelType();
    }

    @Override
    public void onPause() {
        super.onPause();
        BusProvider.getInstance().unregister(this);
    }


    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        inflater.inflate(R.menu.search_icon, menu);
    }


    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = false;

        if (item.getItemId() == R.id.search) {
            onSearchPressed();
            handled = true;
        } else {
            handled = super.onOptionsItemSelected(item);
        }
        return handled;
    }


    public boolean hasSearch() {
        return false;
    }

    public void onSearchPressed() {

    }

    public boolean hasAddButton() {
        return false;
    }

    public void onAddButtonPressed() {

    }

    public String getStoreId() {
        return storeId;
    }

    void displayErrorLoad() {
        // With models still null, checkIfEmpty keeps the list hidden and shows the spinner, and
        // the next line hides the spinner, leaving only the snackbar to show the failure.
        checkIfEmpty();
        spinner.setVisibility(View.GONE);
        Snackbar snackbar = Snackbar.make(spinner, R.string.error_something_went_wrong, Snackbar.LENGTH_SHORT);
        snackbar.show();
    }

    private void checkIfEmpty() {
        // Three states: null shows only the spinner; an empty list shows the list (just the
        // header) plus the blank slate; a non-empty list shows the rows.
        if (models == null) {
            recyclerView.setVisibility(View.GONE);
            spinner.setVisibility(View.VISIBLE);
        } else {
            recyclerView.setVisibility(View.VISIBLE);
            spinner.setVisibility(View.GONE);
            setBlankSlateVisible(models.size() == 0 ? true : false);
        }
    }

    private void setBlankSlateVisible(boolean visible) {
        if (visible) {
            txtEmpty.setVisibility(View.VISIBLE);
            txtEmpty.setText(getEmptyString());
            // The icon is shown only for a positive resource; otherwise it keeps the hidden state
            // set at creation or by the hidden branch below.
            if (hasEmptyImageIconResoure()) {
                imgEmptyIcon.setImageResource(getEmptyImageIconResource());
                imgEmptyIcon.setVisibility(View.VISIBLE);
            }
        } else {
            txtEmpty.setVisibility(View.GONE);
            imgEmptyIcon.setVisibility(View.GONE);
        }
    }

    @Override
    public void onClick(View v) {
        if (v.getId() == R.id.btnAdd) {
            onAddButtonPressed();
        } else {

            // A row's tag is its RadioButton (set in bindRow); toggling it fires onCheckedChanged,
            // so tapping the checked row unchecks it and calls didSelect(null).
            Object tag = v.getTag();
            if (tag instanceof RadioButton) {
                RadioButton radioButton = (RadioButton) tag;
                radioButton.setChecked(!radioButton.isChecked());
            }
        }
    }

    @Override
    @SuppressWarnings("unchecked")
    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {

        // bindRow stores the row's model as the radio button's tag, so the cast recovers that
        // model.
        Object tag = buttonView.getTag();
        onModelSelectChanged((T) tag, isChecked);
    }

    public void selectModelOnTop(T expected) {

        // Found by equals: an existing entry is moved to the front, otherwise the model is
        // inserted there. For example, [A, B, C] with C becomes [C, A, B]. Needs a loaded list,
        // because models is used directly.
        int index = models.indexOf(expected);
        if (index != -1) {
            models.add(0, models.remove(index));
        }else{
            models.add(0, expected);
        }

        recyclerView.scrollToPosition(0);

        adapter.notifyDataSetChanged();

        onModelSelectChanged(expected, true);

        checkIfEmpty();
    }


    private void onModelSelectChanged(T model, boolean isChecked) {
        // Reads the old id before clearing it, because the previously checked row must be re-bound
        // to appear unchecked. The newly toggled row needs no refresh, since its own radio button
        // already changed.
        PickerSelectStep step = getStep();

        String currentId = step.getModelId();

        step.setModelId(null);

        if (isChecked) {
            step.setModelId(getId(model));
            didSelect(model);
        } else {
            didSelect(null);
        }


        // we need to update the old cell to de-check it
        if (currentId != null) {

            int oldIndex = getIndexOfModel(currentId);

            if (oldIndex != -1) {
                // The + 1 skips the header; a model at list index 2 sits at adapter position 3.
                adapter.notifyItemChanged(oldIndex + 1);
            }
        }

        // Lets the wizard re-evaluate the step after its model id changed.
        notifyStepDataChanged();
    }

    private int getIndexOfModel(String segmentId) {

        for (int i = 0; i < models.size(); ++i) {

            if (TextUtils.equals(segmentId, getId(models.get(i)))) {
                return i;
            }
        }

        return -1;
    }


    /**
     * Position 0 is the header (view type 2); every later position p binds model p - 1 (view type
     * 1).
     */
    private class Adapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> implements DividerItemDecoration.DividerItemDelegate {

        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {

            RecyclerView.ViewHolder holder = null;

            if (viewType == 2) {
                holder = HeaderViewHolder.fromParent(parent);
            } else {
                View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_row_wizard_picker, parent, false);
                holder = new ViewHolder(view);
            }

            return holder;
        }


        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {

            if (position == 0) {
                bindHeader((HeaderViewHolder) holder);
            } else {
                bindRow((ViewHolder) holder, position - 1);
            }
        }


        private void bindHeader(HeaderViewHolder holder) {
            holder.setText(getTitle());
        }


        private void bindRow(ViewHolder holder, int position) {

            T item = models.get(position);

            // Avatar and image are reset to hidden before onBind, so a recycled holder does not
            // keep what a previous model showed; onBind shows them when a model needs them.
            holder.avatar.setVisibility(View.GONE);
            holder.imageView.setVisibility(View.GONE);
            WizardPickerFragment.this.onBind(holder, item);
            holder.itemView.setOnClickListener(WizardPickerFragment.this);
            holder.itemView.setTag(holder.radioButton);

            PickerSelectStep step = getStep();

            // The listener is detached while the checked state is set from the step, so binding
            // does not run onModelSelectChanged; it is attached again afterwards.
            holder.radioButton.setOnCheckedChangeListener(null);
            holder.radioButton.setTag(item);
            // A radio button that is not clickable sends taps to the row's onClick, which toggles
            // it in one place.
            holder.radioButton.setClickable(false);
            holder.radioButton.setChecked(TextUtils.equals(getId(item), step.getModelId()));
            holder.radioButton.setOnCheckedChangeListener(WizardPickerFragment.this);
        }


        @Override
        public int getItemCount() {
            // One header plus the models: no list gives 1, three models give 4.
            return 1 + (models != null ? models.size() : 0); // head + data
        }

        @Override
        public int getItemViewType(int position) {
            return position == 0 ? 2 : ViewHolder.VIEW_TYPE;
        }

        @Override
        public int getFirstItem() {
            // Returns 1 while the header holder is laid out, otherwise 0.
            RecyclerView.ViewHolder view = recyclerView.findViewHolderForAdapterPosition(0);
            return view != null ? 1 : 0;
        }

    }

    /**
     * Holds the views of one item_row_wizard_picker row; VIEW_TYPE 1 keeps rows apart from the
     * header's type 2.
     */
    static class ViewHolder extends RecyclerView.ViewHolder {

        static final int VIEW_TYPE = 1;

        ElletorTextView title;
        PriceTextView summary;
        CountAvatarView avatar;
        View divider;
        RadioButton radioButton;
        ImageView imageView;

        public ViewHolder(View itemView) {
            super(itemView);
            title = (ElletorTextView) itemView.findViewById(R.id.txtTitle);
            summary = (PriceTextView) itemView.findViewById(R.id.txtSummary);
            avatar = (CountAvatarView) itemView.findViewById(R.id.avatar);
            divider = itemView.findViewById(R.id.divider);
            radioButton = (RadioButton) itemView.findViewById(R.id.radioButton);
            imageView = (ImageView) itemView.findViewById(R.id.imageView);
        }
    }
}
