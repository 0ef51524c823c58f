/*
 * Shows a multi-select list of CLDR regions and hands the chosen region codes to the host
 * activity. onAttach reads the initial selection, the store region code and the base region list
 * from the arguments that newInstance sets. onResume registers on the event bus and builds the
 * rows on a background task: store regions first, without a header, then sorted state, continent
 * and country sections. If the CLDR map is not available yet, rows stay null and a later
 * "CLDR_LOADED_EVENT" string event starts the load again. Tapping a row edits the shared
 * selectedCodes list and updates the subtitle count, and onSave passes that list to the Listener.
 */
package com.elletor.android.merchant.ui.fragment;

import android.app.Activity;
import android.app.Fragment;
import android.content.Context;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.squareup.otto.Subscribe;
import com.elletor.android.R;
import com.elletor.android.api.BusProvider;
import com.elletor.android.manager.LocaleManager;
import com.elletor.android.model.CLDRRegion;
import com.elletor.android.ui.widget.ElletorCheckedTextView;
import com.elletor.android.ui.widget.ElletorTextView;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Map;

/**
 * Fragment listing all possible regions for selection
 */

public class RegionPickerFragment extends Fragment {

    /**
     * Bundle keys. The selected codes are stored under "index", so a caller must go through
     * newInstance rather than building the bundle by hand.
     */
    private static final String BASE_REGION_LIST = "BASE_REGION_LIST";
    private static final String SELECTED = "index";
    private static final String STORE_REGION = "store_region";
    /**
     * Taken straight from the arguments, so it may be null. Always read it through
     * getSelectedCodes.
     */
    private ArrayList<String> selectedCodes;
    private String storeRegionCode;
    /**
     * Stays null until a load finds CLDR data. The adapter then reports zero items, and
     * loadRegions treats null as "not loaded yet".
     */
    private ArrayList<Row> rows;
    private TextView subtitle;
    private Adapter adapter;
    private Listener listener;
    /**
     * When null, excludeRegionFromList keeps every region.
     */
    private ArrayList<String> baseRegionList;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_picker, container, false);

        subtitle = (TextView) rootView.findViewById(R.id.txtSubtitle);

        RecyclerView recyclerView = (RecyclerView) rootView.findViewById(R.id.recyclerView);
        recyclerView.setLayoutManager(new LinearLayoutManager(inflater.getContext()));
        adapter = new Adapter();
        recyclerView.setAdapter(adapter);

        // Works here because onAttach has already read the selected codes, and getSelectedCodes
        // never returns null.
        updateSubtitle();

        return rootView;
    }

    @Override
    public void onResume() {
        super.onResume();

        // Registration lasts from here until onPause, so the CLDR-loaded event is only received
        // while the fragment is resumed.
        BusProvider.getInstance().register(this);

        // Load the rows
        loadRegions(getActivity());
    }

    @Override
    public void onPause() {
        super.onPause();
        BusProvider.getInstance().unregister(this);
    }

    @Subscribe
    public void onJsonFilesLoaded(String event) {
        // Other String events posted on the bus are ignored, and the match ignores case.
        if (event.equalsIgnoreCase("CLDR_LOADED_EVENT")) {
            if (getActivity() != null) {
                loadRegions(getActivity());
            }
        }
    }

    private ArrayList<String> getSelectedCodes() {
        // Creates an empty list on first use when the arguments held no selection. That same list
        // is later handed to the Listener in onSave.
        if (selectedCodes == null) {
            selectedCodes = new ArrayList<String>();
        }
        return selectedCodes;
    }

    private void updateSubtitle() {
        int size = getSelectedCodes().size();
        // The count serves both as the plural quantity and as the format argument. For example, 3
        // selected codes picks the "other" form and fills in 3.
        subtitle.setText(getResources().getQuantityString(R.plurals.selected, size, size));
    }

    private boolean isChecked(int position) {
        // Only valid for region rows, because section header rows carry a null region.
        CLDRRegion region = rows.get(position).region;
        return getSelectedCodes().contains(region.getCode());
    }

    private void toggleCheck(int position) {
        CLDRRegion region = rows.get(position).region;

        // Adds the code if it is absent and removes it by index if present, so each tap flips the
        // selection once.
        int index = getSelectedCodes().indexOf(region.getCode());
        if (index == -1) {
            getSelectedCodes().add(region.getCode());
        } else {
            getSelectedCodes().remove(index);
        }

        // Inform adapter
        for (int i = 0; i < rows.size(); i++) {
            // A region can appear twice, once in the unheaded store-region block and again in its
            // section. Every row with the same code is refreshed so both checkmarks stay in step.
            // Header rows are skipped through the null region check.
            Row row = rows.get(i);
            if (row.region != null && row.region.getCode().equals(region.getCode())) {
                adapter.notifyItemChanged(i);
            }
        }

        updateSubtitle();
    }

    /**
     * Load the CLDR region information to prepare the list to display
     */
    private void loadRegions(Context context) {
        // Once a list is built, later resumes reuse it. A null result leaves rows null, so the
        // next resume or CLDR event retries.
        if (rows == null) {
            // Load all the regions
            new AsyncTask<Context, Void, ArrayList<Row>>() {
                @Override
                protected ArrayList<Row> doInBackground(Context... params) {
                    Context context = params[0];
                    Map<String, CLDRRegion> map = LocaleManager.getInstance().getCLDRRegions(context);
                    // These regions make up the unheaded block at the top of the list and are
                    // filtered only by excludeRegionFromList.
                    ArrayList<CLDRRegion> storeRegions = LocaleManager.getInstance().getCLDRRegionsForCode(context, storeRegionCode);
                    ArrayList<Row> rows;
                    // A null map means the CLDR data is not available. Returning null keeps rows
                    // null so a later call can load again.
                    if (map == null) {
                        rows = null;
                    } else {
                        rows = new ArrayList<Row>();
                        // add store regions
                        for (CLDRRegion region : storeRegions) {
                            if (excludeRegionFromList(region)) {
                                continue;
                            }
                            rows.add(new Row(false, region.getName(), region));
                        }

                        ArrayList<CLDRRegion> continents = new ArrayList<CLDRRegion>();
                        ArrayList<CLDRRegion> countries = new ArrayList<CLDRRegion>();
                        ArrayList<CLDRRegion> states = new ArrayList<CLDRRegion>();

                        for (String cldrCode : map.keySet()) {
                            CLDRRegion region = map.get(cldrCode);

                            if(excludeRegionFromList(region)) {
                                continue;
                            }

                            // Each region is sorted by its type string. Types other than these
                            // three are dropped, and states are kept only when includeState
                            // accepts them.
                            if ("continent".equals(region.getType())) {
                                continents.add(region);
                            } else if ("country".equals(region.getType())) {
                                countries.add(region);
                            } else if ("state".equals(region.getType()) && includeState(region)) {
                                states.add(region);
                            }
                        }

                        Comparator<CLDRRegion> comparator = new Comparator<CLDRRegion>() {
                            @Override
                            public int compare(CLDRRegion lhs, CLDRRegion rhs) {
                                // Plain String.compareTo, which is case-sensitive, so names
                                // starting with an uppercase letter sort before lowercase ones.
                                return lhs.getName().compareTo(rhs.getName());
                            }
                        };

                        // Sections in order: state, continent, country
                        if (!states.isEmpty()) {
                            // An empty section is skipped entirely, so no header ever appears
                            // without entries under it.
                            Collections.sort(states, comparator);
                            // The titles come from the given context, since the fragment may
                            // have left its activity meanwhile.
                            addSectionToRows(rows, context.getString(R.string.region_state), states);
                        }

                        if (!continents.isEmpty()) {
                            Collections.sort(continents, comparator);
                            addSectionToRows(rows, context.getString(R.string.region_continent), continents);
                        }

                        if (!countries.isEmpty()) {
                            Collections.sort(countries, comparator);
                            addSectionToRows(rows, context.getString(R.string.region_country), countries);
                        }

                    }

                    return rows;
                }

                @Override
                public void onPostExecute(ArrayList<Row> res) {
                    // Runs on the main thread and replaces the whole list, so the full data-set
                    // refresh is needed rather than per-item updates.
                    rows = res;
                    adapter.notifyDataSetChanged();
                    // A fragment that has left its activity has no resources for the subtitle.
                    if (isAdded()) {
                        updateSubtitle();
                    }
                }
            }.execute(context);

        }
    }


    /**
     * Whether or not the region should be included in the list. Only states that are parts of the current
     * store region are added.
     * @param region region
     * @return true if the region should be included in the picker list.
     */
    private boolean includeState(CLDRRegion region) {
        // Keeps a state only if it is part of the store region. With a null store region code, the
        // result depends on CLDRRegion.isPartOf.
        return region.isPartOf(storeRegionCode);
    }

    /**
     * The fragment creates a list with regions, some of which need to be excluded.
     * @param region region
     * @return true if the region should be excluded from the user selection
     */
    private boolean excludeRegionFromList(CLDRRegion region) {
        // We should exclude the region if it is in the baseRegionList or if it is
        // not a part of a baseRegion
        return baseRegionList != null && (!LocaleManager.isPartOf(baseRegionList, region) || baseRegionList.contains(region.getCode()));
    }

    private void addSectionToRows(ArrayList<Row> rows, String sectionTitle, ArrayList<CLDRRegion> regions) {
        // Header rows carry a null region. That is how the adapter and toggleCheck tell them apart
        // from selectable rows.
        rows.add(new Row(true, sectionTitle, null));
        for (CLDRRegion region : regions) {
            rows.add(new Row(false, region.getName(), region));
        }
    }

    /**
     * Called by the host. It delivers the current selection list, which is empty if nothing is
     * chosen, and does nothing when the activity is not a Listener.
     */
    public void onSave() {
        if (listener != null) {
            listener.onSave(getSelectedCodes());
        }
    }

    /**
     * A single item layout holds both the section header views and the checkable title. Binding
     * switches their visibility instead of using separate view types.
     */
    private class ViewHolder extends RecyclerView.ViewHolder {
        ElletorCheckedTextView title;
        ElletorTextView section;
        View sectionView;

        public ViewHolder(View itemView) {
            super(itemView);
            title = (ElletorCheckedTextView) itemView.findViewById(R.id.txtTitle);
            section = (ElletorTextView) itemView.findViewById(R.id.txtSection);
            sectionView = itemView.findViewById(R.id.viewSection);
        }
    }

    private class Adapter extends RecyclerView.Adapter<ViewHolder> {

        @Override
        public ViewHolder onCreateViewHolder(ViewGroup viewGroup, int viewType) {
            View view = LayoutInflater.from(viewGroup.getContext()).inflate(R.layout.item_picker_region, viewGroup, false);
            return new ViewHolder(view);
        }

        @Override
        public void onBindViewHolder(ViewHolder holder, int position) {
            Row row = rows.get(position);
            if (row.isSection) {
                holder.section.setVisibility(View.VISIBLE);
                holder.sectionView.setVisibility(View.VISIBLE);
                holder.title.setVisibility(View.GONE);

                holder.section.setText(row.title);
                // Holders are recycled. Clearing the listener stops a header that reuses a former
                // region holder from toggling a selection.
                holder.itemView.setOnClickListener(null);
            } else {
                holder.section.setVisibility(View.GONE);
                holder.sectionView.setVisibility(View.GONE);
                holder.title.setVisibility(View.VISIBLE);

                holder.title.setText(row.title);
                holder.title.setChecked(isChecked(position));

                // The adapter position is stored as a boxed Integer tag and unboxed by the cast in
                // onClick.
                holder.itemView.setTag(position);
                holder.itemView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        toggleCheck((int) v.getTag());
                    }
                });
            }
        }

        @Override
        public int getItemCount() {
            // Zero until the background load has produced rows.
            return rows != null ? rows.size() : 0;
        }
    }

    /**
     * A flat list entry. When isSection is true, title is the heading text and region is null;
     * otherwise title is the region name.
     */
    private class Row {
        boolean isSection;
        String title;
        CLDRRegion region;

        private Row(boolean isSection, String title, CLDRRegion region) {
            this.isSection = isSection;
            this.title = title;
            this.region = region;
        }
    }

    /**
     * Implemented by the host activity to receive the selected region codes when onSave runs.
     */
    public interface Listener {
        void onSave(ArrayList<String> values);
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        // Requires the arguments set by newInstance. It runs before onCreateView, so the subtitle
        // sees the initial selection. Because it runs on every attach, the selection is re-read
        // from the arguments each time.
        Bundle args = getArguments();
        selectedCodes = args.getStringArrayList(SELECTED);
        storeRegionCode = args.getString(STORE_REGION);
        baseRegionList = args.getStringArrayList(BASE_REGION_LIST);

        // If the activity does not implement Listener, listener stays null and onSave has no
        // effect.
        if (activity instanceof Listener) {
            listener = (Listener) activity;
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();
        listener = null;
    }

    /**
     * Any argument may be null. A null selection starts empty, and a null base list disables
     * exclusion.
     */
    public static Fragment newInstance(ArrayList<String> baseRegionList, ArrayList<String> selectedCodes,
                                       String storeRegionCode) {
        RegionPickerFragment fragment = new RegionPickerFragment();
        Bundle args = new Bundle();
        args.putStringArrayList(BASE_REGION_LIST, baseRegionList);
        args.putStringArrayList(SELECTED, selectedCodes);
        args.putString(STORE_REGION, storeRegionCode);
        fragment.setArguments(args);

        return fragment;
    }
}
