/*
 * Lets a merchant pick one terms option for a store from a list, preview its documents, and then
 * save or cancel the choice. The store id comes from the fragment arguments. Options are requested
 * through MerchantStoreManager and arrive as a TermsOptionsEvent on the bus, which the fragment
 * listens to only between onResume and onPause. termsOptions and selectedOption are shared by the
 * list binding, the radio-button handlers and the menu. Both are kept in the instance state, so a
 * recreated fragment shows them without requesting again. Save and cancel pass both values to the
 * host activity's Listener.
 */
package com.elletor.android.merchant.ui.fragment;

import android.app.Activity;
import android.app.Fragment;
import android.os.Bundle;
import android.support.design.widget.Snackbar;
import android.support.v7.widget.AppCompatRadioButton;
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
import android.widget.TextView;

import com.squareup.otto.Subscribe;
import com.elletor.android.R;
import com.elletor.android.api.BusProvider;
import com.elletor.android.api.util.ApiUtil;
import com.elletor.android.helper.LogHelper;
import com.elletor.android.helper.MixpanelHelper;
import com.elletor.android.manager.MerchantStoreManager;
import com.elletor.android.merchant.MerchantTermsPreviewActivity;
import com.elletor.android.merchant.api.event.TermsOptionsEvent;
import com.elletor.android.merchant.model.terms.Option;
import com.elletor.android.merchant.model.terms.TermsOptions;
import com.elletor.android.ui.dialog.ElletorProgressDialog;
import com.elletor.android.ui.view.DividerItemDecoration;
import com.elletor.android.util.AnimUtil;
import com.elletor.android.util.AppLinkify;

public class TermsFragment extends Fragment implements View.OnClickListener, CompoundButton.OnCheckedChangeListener {

    /**
     * Keys for the fragment arguments and for the saved instance state.
     */
    private static final String STORE_ID = "STORE_ID";
    private static final String OPTIONS = "OPTIONS";
    private static final String SELECTED_OPTION = "SELECTED_OPTION";

    private String storeId;
    private TermsOptions termsOptions;
    /**
     * Holds the type string of the chosen option; rows decide whether they are checked by
     * comparing with it through isSameType.
     */
    private String selectedOption;

    private RecyclerView recyclerView;
    private Adapter adapter;
    private ElletorProgressDialog progressDialog;

    /**
     * Set only when the host activity implements Listener, and cleared on detach.
     */
    private Listener listener;

    public interface Listener {
        public void onSave(String storeId, String selectedOption, TermsOptions termsOptions);
        public void onCancel(String selectedOption, TermsOptions termsOptions);
    }

    public static TermsFragment newInstance(String storeId) {
        TermsFragment fragment = new TermsFragment();

        Bundle args = new Bundle();
        args.putString(STORE_ID, storeId);
        fragment.setArguments(args);

        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The menu contents depend on termsOptions; see onCreateOptionsMenu.
        setHasOptionsMenu(true);

        // Restored before the adapter is created so getItemCount and the save menu see the earlier
        // data instead of starting a new request.
        if (savedInstanceState != null) {
            termsOptions = savedInstanceState.getParcelable(OPTIONS);
            selectedOption = savedInstanceState.getString(SELECTED_OPTION);
        }

        View rootView = inflater.inflate(R.layout.fragment_terms, container, false);
        adapter = new Adapter();
        adapter.setHasStableIds(true);

        recyclerView = (RecyclerView) rootView.findViewById(R.id.recyclerView);
        int paddingSide = getResources().getDimensionPixelSize(R.dimen.default_list_padding_side);
        // The side padding is added to whatever padding the layout already sets.
        recyclerView.setPadding(recyclerView.getPaddingLeft() + paddingSide, recyclerView.getPaddingTop(),
                recyclerView.getPaddingRight() + paddingSide, recyclerView.getPaddingBottom());
        recyclerView.setLayoutManager(new LinearLayoutManager(recyclerView.getContext()));
        recyclerView.setAdapter(adapter);
        // Default item animations are turned off; onBindViewHolder animates the expanding details
        // with AnimUtil instead.
        recyclerView.setItemAnimator(null);
        DividerItemDecoration decor = new DividerItemDecoration(getActivity());
        decor.setLeftPadding(getResources().getDimensionPixelSize(R.dimen.margin_default));
        recyclerView.addItemDecoration(decor);

        return rootView;
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        // onAttach runs before onCreateView and onResume, so storeId is ready for the load request
        // and the event filter.
        storeId = getArguments().getString(STORE_ID);

        if (activity instanceof Listener) {
            listener = (Listener) activity;
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();
        listener = null;
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putParcelable(OPTIONS, termsOptions);
        outState.putString(SELECTED_OPTION, selectedOption);
    }

    @Override
    public void onResume() {
        super.onResume();
        // Registration happens before loadData so a result event from the request can reach
        // onTermsOptionsEvent. Events posted while paused are missed, but the next resume requests
        // again as long as termsOptions is still null.
        BusProvider.getInstance().register(this);
        loadData();
    }

    @Override
    public void onPause() {
        super.onPause();
        BusProvider.getInstance().unregister(this);
    }

    // Internal
    private void loadData() {
        // A request is made only when nothing is loaded yet; restored state or an earlier event
        // skips it.
        if (termsOptions == null) {
            loadTermsOptions();
        }

        // Always refresh the adapter, the data may already have been loaded
        adapter.notifyDataSetChanged();
        invalidateOptionsMenu();
        // The dialog follows the manager's loading flag rather than this fragment's own request,
        // so a request still running from an earlier resume keeps the dialog up.
        checkIfLoading();
    }

    private void checkIfLoading() {
        if (MerchantStoreManager.getInstance().isTermsLoading(storeId)) {
            showLoading();
        } else {
            hideLoading();
        }
    }

    private void showLoading() {
        if (getActivity() == null) {
            return;
        }

        // Prevents stacking a second dialog on top of one that is already showing.
        if (progressDialog == null || !progressDialog.isShowing()) {
            progressDialog = ElletorProgressDialog.showLoading(getActivity(), null);
        }
    }

    private void hideLoading() {
        if (progressDialog != null) {
            ElletorProgressDialog.safeDismissDialog(progressDialog);
        }
        // Cleared even when no dialog existed, so the next showLoading always creates a new
        // dialog.
        progressDialog = null;
    }

    private void invalidateOptionsMenu() {
        if (getActivity() != null) {
            getActivity().invalidateOptionsMenu();
        }
    }


    // Load and save terms
    private void loadTermsOptions() {
        MerchantStoreManager.getInstance().loadTermsOptions(getActivity(), storeId);
    }

    @Subscribe
    public void onTermsOptionsEvent(TermsOptionsEvent event) {
        // Events for other stores are ignored; with a null storeId every event is ignored.
        if (storeId != null && TextUtils.equals(storeId, event.getStoreId())) {
            if (event.isSuccess()) {
                termsOptions = event.getTermsOptions();
                // The server's selected option replaces any choice the user made here but has not
                // saved yet.
                selectedOption = event.getTermsOptions().getSelected().getType();

                // termsOptions is now set, so loadData makes no new request and only refreshes the
                // list and menu and hides the dialog once the manager has stopped loading.
                loadData();
            } else {
                informErrorLoad();
            }
        }
    }

    private void informErrorLoad() {
        hideLoading();

        // A missing connection gets its own snackbar; every other failure shows a generic error.
        if (!ApiUtil.hasInternetConnection(recyclerView.getContext())) {
            LogHelper.logNoConnectionSnackbar(recyclerView);
        } else {
            Snackbar.make(recyclerView, R.string.error_something_went_wrong, Snackbar.LENGTH_SHORT).show();
        }
    }


    // Listen to when the user selects an option
    private void onRadioButtonOptionSelected(AppCompatRadioButton radioButton) {
        if (radioButton.isChecked()) {
            Object tag = radioButton.getTag();
            // onBindViewHolder sets an Option as the tag; a plain String tag is also accepted as
            // the type itself.
            if (tag instanceof Option) {
                Option option = (Option) radioButton.getTag();
                selectedOption = option.getType();
            } else if (tag instanceof String) {
                selectedOption = (String) tag;
            }

            // Notify data set changed
            adapter.notifyItemRangeChanged(0, adapter.getItemCount());
        }
    }

    @Override
    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
        // Also called when a button is unchecked; onRadioButtonOptionSelected ignores that case.
        if (buttonView instanceof AppCompatRadioButton) {
            onRadioButtonOptionSelected((AppCompatRadioButton) buttonView);
        }
    }

    @Override
    public void onClick(View v) {
        Object tag = v.getTag();
        // A row's tag is its radio button, and the action texts carry PreviewOption tags; checking
        // the button here leads to onCheckedChanged.
        if (tag instanceof AppCompatRadioButton) {
            ((AppCompatRadioButton) tag).setChecked(true); // Will be handled by OnCheckedChangeListener
        } else if (tag instanceof PreviewOption) {
            PreviewOption preview = (PreviewOption) tag;
            launchPreviewActivity(preview.option, preview.returnPolicy);
        }
    }


    // Preview terms
    static class PreviewOption {
        Option option;
        boolean returnPolicy;

        public PreviewOption(Option option) {
            this(option, false);
        }

        public PreviewOption(Option option, boolean returnPolicy) {
            this.option = option;
            this.returnPolicy = returnPolicy;
        }
    }

    private void launchPreviewActivity(Option option, boolean returnPolicy) {
        // The analytics event name depends on which document is opened.
        String eventName = returnPolicy ? "Terms: Preview Return Policy" : "Terms: Preview Terms";
        MixpanelHelper.trackTermsType(getActivity(), eventName, option.getType());
        startActivity(MerchantTermsPreviewActivity.createInstance(getActivity(), option, returnPolicy));
    }


    // Save button
    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater menuInflater) {
        // Save is offered only after the options have loaded, so the listener's onSave never
        // receives a null termsOptions from the menu.
        if (termsOptions != null) {
            menuInflater.inflate(R.menu.save, menu);
        } else {
            menu.clear();
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = true;

        if (item.getItemId() == R.id.action_save) {
            if (listener != null) {
                listener.onSave(storeId, selectedOption, termsOptions);
            }
        } else if (item.getItemId() == android.R.id.home) {
            // The home button works as cancel.
            cancelEdit();
        } else {
            handled = super.onOptionsItemSelected(item);
        }
        return handled;
    }

    /**
     * Sends the current, possibly unsaved selection to the listener when one is attached.
     */
    public void cancelEdit() {
        if (listener != null) {
            listener.onCancel(selectedOption, termsOptions);
        }
    }


    // RecyclerView stuff
    static class ViewHolder extends RecyclerView.ViewHolder {
        AppCompatRadioButton radioButton;
        View bottomContent;
        TextView title;
        TextView summary;
        TextView firstAction;
        TextView secondAction;
        TextView footer;

        /**
         * False until the first bind, so the details are first set to their collapsed or expanded
         * state without animation; later binds animate.
         */
        boolean triggerAnimation;

        public ViewHolder(View itemView) {
            super(itemView);
            radioButton = (AppCompatRadioButton) itemView.findViewById(R.id.radioButton);
            bottomContent = itemView.findViewById(R.id.bottomContent);
            title = (TextView) itemView.findViewById(R.id.txtTitle);
            summary = (TextView) itemView.findViewById(R.id.txtSummary);
            firstAction = (TextView) itemView.findViewById(R.id.txtFirstAction);
            secondAction = (TextView) itemView.findViewById(R.id.txtSecondAction);
            footer = (TextView) itemView.findViewById(R.id.txtFooter);

            triggerAnimation = false;
            // Holders are never reused, so the collapse animation state stays with its own item
            setIsRecyclable(false);
        }
    }

    /**
     * One row per option; the count stays 0 until termsOptions and its list are present.
     */
    private class Adapter extends RecyclerView.Adapter<ViewHolder> {

        @Override
        public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            View view = View.inflate(parent.getContext(), R.layout.item_terms, null);
            return new ViewHolder(view);
        }

        @Override
        public void onBindViewHolder(final ViewHolder holder, int position) {
            // Position indexes the options list directly, which is valid because getItemCount uses
            // the size of that same list.
            final Option option = termsOptions.getOptions().get(position);

            boolean selected = option.isSameType(selectedOption);
            String summary = option.getDescription();
            // The edit disclaimer footer appears only for custom options.
            String footer = option.isCustom() ? getString(R.string.store_settings_terms_edit_disclaimer) : null;
            String firstAction = getString(R.string.store_settings_terms_conditions);
            PreviewOption firstActionTag = new PreviewOption(option);
            String secondAction = getString(R.string.store_settings_return_policy);
            PreviewOption secondActionTag = new PreviewOption(option, true);

            // The listener is removed before setChecked so setting the state from code does not
            // call onCheckedChanged and trigger another full rebind.
            holder.radioButton.setOnCheckedChangeListener(null);
            holder.radioButton.setChecked(selected);
            holder.radioButton.setTag(option);
            holder.radioButton.setOnCheckedChangeListener(TermsFragment.this);
            holder.title.setText(option.getTitle());
            // Clicking anywhere on the row checks its radio button through onClick.
            holder.itemView.setTag(holder.radioButton);
            holder.itemView.setOnClickListener(TermsFragment.this);

            if (summary != null) {
                AppLinkify.addInternalLinks(holder.summary, summary);
            } else {
                holder.summary.setText(null);
            }
            holder.firstAction.setText(firstAction);
            holder.firstAction.setTag(firstActionTag);
            holder.firstAction.setOnClickListener(TermsFragment.this);

            if (secondAction != null) {
                holder.secondAction.setText(secondAction);
                holder.secondAction.setTag(secondActionTag);
                holder.secondAction.setOnClickListener(TermsFragment.this);
                holder.secondAction.setVisibility(View.VISIBLE);
            } else {
                holder.secondAction.setVisibility(View.GONE);
            }

            if (footer != null) {
                holder.footer.setVisibility(View.VISIBLE);
                holder.footer.setText(footer);
            } else {
                holder.footer.setVisibility(View.GONE);
            }

            // Don't animate if it's the first time we are binding this ViewHolder
            AnimUtil.animateCollapse(holder.bottomContent, selected, holder.triggerAnimation, null);
            holder.triggerAnimation = true;
        }

        @Override
        public int getItemCount() {
            return termsOptions != null && termsOptions.getOptions() != null ? termsOptions.getOptions().size() : 0;
        }

        @Override
        public long getItemId(int position) {
            // The position is used as the stable id, so ids follow the order of the loaded options
            // list.
            return position;
        }

    }
}
