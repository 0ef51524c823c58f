/*
 * Shows one step of a product-option wizard as a single-choice list, listing either attribute
 * types or the option values of one attribute, depending on the step's class. Each choice becomes
 * a ValueViewHolder holding an id and a label, served by an adapter that reads the fragment's
 * viewHolders list. A tap records the choice on the step, redraws the radio buttons, tells the
 * wizard the step data changed, and asks it to go to the next step 200 ms later. Steps of any
 * other class give an empty list.
 */
package com.elletor.android.merchant.ui.fragment;

import android.os.Bundle;
import android.os.Handler;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RadioButton;
import android.widget.TextView;

import com.elletor.android.R;
import com.elletor.android.discover.model.ProductAttributeType;
import com.elletor.android.merchant.model.ProductAttributeStep;
import com.elletor.android.merchant.model.ProductAttributeTypeStep;
import com.elletor.android.merchant.ui.adapter.MerchantViewHolderAdapter;
import com.elletor.android.merchant.ui.holder.MerchantViewHolder;
import com.elletor.android.model.Variation;
import com.elletor.android.ui.wizard.AbstractWizardFragment;
import com.elletor.android.ui.wizard.Step;

import java.util.ArrayList;
import java.util.List;

public class ProductOptionWizardFragment extends AbstractWizardFragment<Step> implements View.OnClickListener {

    private RecyclerView recyclerView;
    private MerchantViewHolderAdapter adapter;
    private List<MerchantViewHolder> viewHolders;

    public static ProductOptionWizardFragment newInstance(Step step) {
        ProductOptionWizardFragment productOptionWizardFragment = new ProductOptionWizardFragment();

        Bundle bundle = new Bundle();
        // The step travels in the arguments as a Parcelable.
        bundle.putParcelable("STEP", step);

        productOptionWizardFragment.setArguments(bundle);

        return productOptionWizardFragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_product_category, container, false);

        recyclerView = (RecyclerView) rootView.findViewById(R.id.recyclerView);
        recyclerView.setLayoutManager(new LinearLayoutManager(inflater.getContext()));
        // The adapter reads the viewHolders field on each call, so the list that createViews
        // builds shows once notifyDataSetChanged runs.
        adapter = new MerchantViewHolderAdapter() {
            @Override
            public List<MerchantViewHolder> getViewHolders() {
                return viewHolders;
            }
        };
        recyclerView.setAdapter(adapter);

        // Must run after the adapter exists, because createViews calls
        // adapter.notifyDataSetChanged.
        createViews();

        return rootView;
    }

    private void createViews() {
        viewHolders = new ArrayList<>();

        // For a type step each row uses the type's id and name; for a value step the option's
        // value serves as id and its name as label.
        if (getStep() instanceof ProductAttributeTypeStep) {
            ProductAttributeTypeStep productAttributeTypeStep = (ProductAttributeTypeStep) getStep();
            for (ProductAttributeType productAttributeType : productAttributeTypeStep.getTypes()) {
                viewHolders.add(new ValueViewHolder(productAttributeType.getId(), productAttributeType.getName()));
            }
        } else if (getStep() instanceof ProductAttributeStep) {
            ProductAttributeStep productAttributeStep = (ProductAttributeStep) getStep();
            for (Variation.Option option : productAttributeStep.getValues()) {
                viewHolders.add(new ValueViewHolder(option.getValue(), option.getName()));
            }
        }

        adapter.notifyDataSetChanged();
    }

    @Override
    public void onClick(View v) {
        // The tag is the adapter position stored in onBindViewHolder, and it indexes the step's
        // types or values directly because createViews adds one holder per entry in the same
        // order.
        Integer position = (Integer) v.getTag();

        if (getStep() instanceof ProductAttributeTypeStep) {
            ProductAttributeTypeStep productAttributeTypeStep = (ProductAttributeTypeStep) getStep();

            ProductAttributeType productAttributeType = productAttributeTypeStep.getTypes().get(position);
            productAttributeTypeStep.setSelectedType(productAttributeType);
        } else if (getStep() instanceof ProductAttributeStep) {
            ProductAttributeStep productAttributeStep = (ProductAttributeStep) getStep();

            Variation.Option option = productAttributeStep.getValues().get(position);
            productAttributeStep.setSelectedValue(option);
        }

        // Rebinding re-evaluates every row's checked state against the newly selected id.
        adapter.notifyDataSetChanged();

        notifyStepDataChanged();
        // The 200 ms delay lets the new selection draw before requestGoNext moves the wizard on.
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                requestGoNext();
            }
        }, 200);
    }

    public class ValueViewHolder extends MerchantViewHolder {

        /**
         * Returned as this row's view type and compared with the next row's type when deciding on
         * the divider.
         */
        public static final int VIEW_ID = 4587;

        private String id;
        private String value;

        public ValueViewHolder(String id, String value) {
            super(value);

            this.value = value;
            this.id = id;
        }

        @Override
        public int getViewType() {
            return VIEW_ID;
        }

        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder viewHolder, int position) {
            if (viewHolder instanceof ValueViewHolder.ViewHolder) {
                ValueViewHolder.ViewHolder holder = (ValueViewHolder.ViewHolder) viewHolder;

                holder.title.setText(value);

                String selectedId = "";
                if (getStep() instanceof ProductAttributeTypeStep) {
                    ProductAttributeTypeStep productAttributeTypeStep = (ProductAttributeTypeStep) getStep();
                    selectedId = productAttributeTypeStep.getSelectedId();
                } else if (getStep() instanceof ProductAttributeStep) {
                    ProductAttributeStep productAttributeStep = (ProductAttributeStep) getStep();
                    selectedId = productAttributeStep.getSelectedId();
                }

                // id must not be null here; a null selectedId leaves the row unchecked.
                boolean checked = id.equals(selectedId);
                holder.btnRadio.setChecked(checked);
                // Re-tagged on every bind because recycled rows move to new positions.
                holder.layoutWrapper.setTag(position);
                holder.layoutWrapper.setOnClickListener(ProductOptionWizardFragment.this);

                // Divider only between consecutive value rows
                boolean showDivider = position < adapter.getItemCount() - 1
                        && adapter.getItemViewType(position + 1) == VIEW_ID;
                // With three value rows, positions 0 and 1 show a divider and position 2 hides it,
                // since no row follows it.
                holder.divider.setVisibility(showDivider ? View.VISIBLE : View.GONE);
            }
        }

        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            // Inflated with attachToRoot false because RecyclerView adds the row view itself.
            return new ViewHolder(LayoutInflater.from(parent.getContext()).inflate(R.layout.item_row_product_category,
                    parent, false));
        }

        /**
         * Looks the row's views up once at creation so binding does not repeat findViewById.
         */
        public class ViewHolder extends RecyclerView.ViewHolder {

            public TextView title;
            public RadioButton btnRadio;
            public View layoutWrapper;
            public View divider;

            public ViewHolder(View itemView) {
                super(itemView);

                title = (TextView) itemView.findViewById(R.id.txtTitle);
                btnRadio = (RadioButton) itemView.findViewById(R.id.btnRadio);
                layoutWrapper = itemView.findViewById(R.id.layoutWrapper);
                divider = itemView.findViewById(R.id.divider);
            }
        }
    }
}
