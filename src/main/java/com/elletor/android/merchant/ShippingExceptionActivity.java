/*
 * Lets a merchant edit per-product shipping price exceptions for one store. It receives a list of
 * ShippingPerItemRule objects in its launch intent, shows one editable row per rule, and hands the
 * edited list back as a result when the user leaves with Back or Up. The products behind the rules
 * are requested by id through MerchantStoreManager. They arrive as a ProductsEvent on the shared
 * Otto bus, which the activity listens to only between onResume and onPause. The add button opens
 * a product picker preloaded with the products in the map, and the picker's result adds rules for
 * new picks and drops rules whose product is missing from it. The exceptions list and the products
 * map, keyed by product id, are shared by every step and by the adapter, whose row listeners edit
 * the rules in place.
 */
package com.elletor.android.merchant;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.design.widget.FloatingActionButton;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.squareup.otto.Subscribe;
import com.squareup.picasso.Picasso;
import com.elletor.android.R;
import com.elletor.android.api.BusProvider;
import com.elletor.android.helper.PriceFormatHelper;
import com.elletor.android.manager.MerchantStoreManager;
import com.elletor.android.merchant.api.event.ProductsEvent;
import com.elletor.android.merchant.ui.view.TooltipView;
import com.elletor.android.model.Product;
import com.elletor.android.model.ShippingPerItemRule;
import com.elletor.android.ui.dialog.ElletorProgressDialog;
import com.elletor.android.ui.widget.ElletorButton;
import com.elletor.android.ui.widget.ElletorPriceEditText;
import com.elletor.android.util.ToolbarUtil;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;

public class ShippingExceptionActivity extends AppCompatActivity implements View.OnClickListener {

    /**
     * Key for the rule list in both the launch intent and the result intent built in
     * onBackPressed, so callers read the edited list back under the same name.
     */
    public static final String EXTRA_EXCEPTIONS = "EXTRA_EXCEPTIONS";
    private static final String EXTRA_CURRENCY = "EXTRA_CURRENCY";
    private static final String EXTRA_STORE_ID = "EXTRA_STORE_ID";
    /**
     * Request code that onActivityResult matches to recognise the product picker's result.
     */
    private static final int REQUEST_PRODUCTS = 20;

    private String storeId;
    private String currency;

    private ElletorProgressDialog progressDialog;

    /**
     * Products for the rules, keyed by product id, filled by onProductsReceived and by picker
     * results; null until one of them runs. A key present here counts as an already picked
     * product.
     */
    private HashMap<String, Product> products;
    /**
     * Rules shown as rows, in row order; null when the launch intent carried no list, and created
     * on the first pick in that case.
     */
    private ArrayList<ShippingPerItemRule> exceptions;

    private RecyclerView recyclerView;
    private Adapter adapter;

    private TextView emptyView;
    private TooltipView tooltip;

    /**
     * Packs store id, rule list and currency under this class's extra keys, which onCreate reads
     * back.
     */
    public static Intent createInstance(Context context,
                                        String storeId,
                                        ArrayList<ShippingPerItemRule> perItemPricingRules,
                                        String currency) {
        Intent i = new Intent(context, ShippingExceptionActivity.class);
        i.putExtra(ShippingExceptionActivity.EXTRA_EXCEPTIONS, perItemPricingRules);
        i.putExtra(ShippingExceptionActivity.EXTRA_CURRENCY, currency);
        i.putExtra(ShippingExceptionActivity.EXTRA_STORE_ID, storeId);
        return i;
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Only the picker's result is handled here; a result without data leaves both the rules
        // and the map unchanged.
        if (requestCode == REQUEST_PRODUCTS) {
            if (data != null) {
                // Treated as the full new selection rather than just the additions, so the code
                // below both removes and adds rules.
                ArrayList<Product> productsResult = data.getParcelableArrayListExtra("PRODUCTS");

                if (exceptions != null && !exceptions.isEmpty()) {
                    // Ensure removed items from selection are removed from rule
                    final Iterator<ShippingPerItemRule> iterator = exceptions.iterator();
                    while (iterator.hasNext()) {
                        final ShippingPerItemRule rule = iterator.next();
                        // A rule stays only if the map's product for its id is found in the
                        // returned list; e.g. rules for ids a and b with only a's product returned
                        // drop the b rule and the b map entry.
                        if (!productsResult.contains(products.get(rule.getProductId()))) {
                            iterator.remove();
                            products.remove(rule.getProductId());
                        }
                    }
                }

                // Each returned product not yet in the map is stored, and a new rule built by
                // createNew for its id and the activity's currency is appended at the end of the
                // list.
                for (Product product : productsResult) {
                    // ignore already selected items
                    if (products != null && products.containsKey(product.getId())) {
                        continue;
                    }

                    // Both containers are created lazily here because the launch intent may carry
                    // no rules and no products may have been received yet.
                    if (products == null) {
                        products = new HashMap<>();
                    }
                    if (exceptions == null) {
                        exceptions = new ArrayList<>();
                    }

                    products.put(product.getId(), product);
                    exceptions.add(ShippingPerItemRule.createNew(product.getId(), currency));
                }

                // A full refresh is used because rows may have been both removed and appended;
                // checkEmpty then switches between the list and the empty message.
                adapter.notifyDataSetChanged();
                checkEmpty();
            }
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_shipping_exception);

        exceptions = getIntent().getParcelableArrayListExtra(EXTRA_EXCEPTIONS);
        storeId = getIntent().getStringExtra(EXTRA_STORE_ID);
        currency = getIntent().getStringExtra(EXTRA_CURRENCY);

        FloatingActionButton fabAdd = (FloatingActionButton) findViewById(R.id.fabAdd);
        fabAdd.setOnClickListener(this);

        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        ToolbarUtil.setToolbarTitle(toolbar, getString(R.string.title_activity_shipping_exception));
        setSupportActionBar(toolbar);

        recyclerView = (RecyclerView) findViewById(R.id.recyclerView);
        recyclerView.setLayoutManager(new LinearLayoutManager(this));
        adapter = new Adapter();
        recyclerView.setAdapter(adapter);
        tooltip = (TooltipView) findViewById(R.id.tooltip);
        tooltip.setTooltipText(getString(R.string.store_settings_shipping_alternative_exceptions_header),
                               null,
                               false
        );
        tooltip.addNeighbour(fabAdd);
        tooltip.addNeighbour(recyclerView);

        emptyView = (TextView) findViewById(R.id.emptyView);
        // The empty message is two strings separated by a blank line, built from the system line
        // separator.
        String emptyText = getString(R.string.store_settings_shipping_alternative_exceptions_empty)
                + System.getProperty("line.separator")
                + System.getProperty("line.separator")
                + getString(R.string.store_settings_go_ahead);
        emptyView.setText(emptyText);

        // fetchProducts starts a load only when there are rules; checkEmpty sets the initial
        // visibility of the list, the empty message and the tooltip.
        fetchProducts();
        checkEmpty();
    }

    @Override
    public void onResume() {
        super.onResume();
        // Registration pairs with the unregister in onPause, so ProductsEvents are delivered only
        // while the activity is resumed.
        BusProvider.getInstance().register(this);
    }

    @Override
    public void onPause() {
        super.onPause();
        BusProvider.getInstance().unregister(this);
    }

    /**
     * Shows a progress dialog and requests the products for every rule's id; onProductsReceived
     * dismisses the dialog on either outcome for this store. With no rules, nothing is requested
     * and no dialog appears.
     */
    private void fetchProducts() {
        if (exceptions != null && !exceptions.isEmpty()) {
            progressDialog = ElletorProgressDialog.showLoading(this, getString(R.string.label_loading));
            MerchantStoreManager.getInstance().getProductsWithIds(this, storeId, getIds());
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Respond to the action bar's Up/Home button
        if (item.getItemId() == android.R.id.home) {
            // Up is routed through onBackPressed so that it also returns the edited list.
            onBackPressed();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * Leaving by Back or Up reports RESULT_OK with the current list, which may be null or empty.
     * Row edits are written into the rules as they are typed, so there is no separate save step.
     */
    @Override
    public void onBackPressed() {
        Intent intent = new Intent();
        intent.putExtra(ShippingExceptionActivity.EXTRA_EXCEPTIONS, exceptions);
        setResult(RESULT_OK, intent);
        super.onBackPressed();
    }

    @Subscribe
    public void onProductsReceived(ProductsEvent event) {
        // Events for other stores are ignored, since the bus is shared; on success the map is
        // filled so rows bound before the products arrived can show title, image and price. Only
        // the rules' products go in: other screens' pages of this store's products come on the
        // same bus, and a product in the map counts as already picked.
        if (event.isSuccess() && storeId.equals(event.getStoreId())) {
            if (products == null) {
                products = new HashMap<>();
            }

            // Filters to the ids of the current rules; e.g. with rules for ids a and b, an event
            // carrying a, c and d puts only a in the map.
            List<String> ids = Arrays.asList(getIds());
            for (Product product : event.getProducts()) {
                if (ids.contains(product.getId())) {
                    products.put(product.getId(), product);
                }
            }

            adapter.notifyDataSetChanged();
            ElletorProgressDialog.safeDismissDialog(progressDialog);
        }
        else if (storeId.equals(event.getStoreId())){
            ElletorProgressDialog.safeDismissDialog(progressDialog);
            setResult(RESULT_CANCELED);
            finish();
        }
    }

    /**
     * Collects each rule's product id in list order; it reads exceptions without a null check, and
     * fetchProducts checks for a non-empty list before calling it.
     */
    private String[] getIds() {
        final String[] ids = new String[exceptions.size()];
        for (int i = 0; i < exceptions.size(); i++) {
            ids[i] = exceptions.get(i).getProductId();
        }
        return ids;
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.fabAdd:
                // Every product in the map is passed as the preselection, so the picker's result
                // is the full new selection that onActivityResult reconciles the rules against.
                ArrayList<Product> selectedProducts = new ArrayList<>();
                if (products != null && !products.isEmpty()) {
                    Collection<Product> values = products.values();
                    selectedProducts.addAll(values);
                }
                startActivityForResult(MerchantProductsPickerActivity.createIntent(ShippingExceptionActivity.this,
                        storeId, currency, selectedProducts), REQUEST_PRODUCTS);
                break;
        }
    }

    /**
     * Shows the empty message and hides the list and tooltip when there are no rules, and does the
     * reverse otherwise.
     */
    private void checkEmpty() {
        if (exceptions == null || exceptions.isEmpty()) {
            emptyView.setVisibility(View.VISIBLE);
            recyclerView.setVisibility(View.GONE);
            tooltip.hide(false);
        } else {
            emptyView.setVisibility(View.GONE);
            recyclerView.setVisibility(View.VISIBLE);
            tooltip.show(false);
        }
    }

    /*
     ********** RecyclerView Adapter and ViewHolder Classes **********
     */

    public class Adapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            final View v = LayoutInflater.from(parent.getContext()).inflate(
                    R.layout.item_shipping_exception, parent, false);
            final ShippingExceptionViewHolder holder = new ShippingExceptionViewHolder(v);
            return holder;
        }

        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
            // onCreateViewHolder creates only ShippingExceptionViewHolder rows; this check just
            // guards the cast below.
            if (!(holder instanceof ShippingExceptionViewHolder)) {
                return;
            }
            final ShippingExceptionViewHolder viewHolder = (ShippingExceptionViewHolder) holder;
            final ShippingPerItemRule rule = exceptions.get(position);
            // The rule is stored as the row's tag, and every listener reads it back at event time,
            // so a recycled holder writes edits to the rule it is currently bound to rather than
            // the one it was first bound to.
            viewHolder.itemView.setTag(rule);

            viewHolder.firstProductEdit.setHint(getString(R.string.store_settings_shipping_alternative_price_first));
            viewHolder.firstProductEdit.setCurrency(currency);
            viewHolder.firstProductEdit.setPrice(rule.getPriceFirstItemAsString());
            // Each change writes the typed price string straight into the rule, so the list handed
            // back on Back already holds every edit.
            viewHolder.firstProductEdit.setListener(new ElletorPriceEditText.Listener() {
                @Override
                public void onPriceChanged(String priceString) {
                    ShippingPerItemRule ruleTag = (ShippingPerItemRule) viewHolder.itemView.getTag();
                    ruleTag.setPriceFirstItem(priceString);
                }

                @Override
                public void onEmptyInput(boolean setValueInInputField) {
                    ((ShippingPerItemRule) viewHolder.itemView.getTag()).setPriceFirstItem(String.valueOf("0"));
                    if (setValueInInputField) {
                        viewHolder.firstProductEdit.setPrice(String.valueOf("0"));
                    }
                }
            });
            viewHolder.additionalProductEdit.setHint(getString(R.string.store_settings_shipping_alternative_price_additional));
            viewHolder.additionalProductEdit.setCurrency(currency);
            viewHolder.additionalProductEdit.setPrice(rule.getPriceAdditionalItemAsString());
            viewHolder.additionalProductEdit.setListener(new ElletorPriceEditText.Listener() {
                @Override
                public void onPriceChanged(String priceString) {
                    ShippingPerItemRule ruleTag = (ShippingPerItemRule) viewHolder.itemView.getTag();
                    ruleTag.setPriceAdditionalItem(priceString);
                }

                @Override
                public void onEmptyInput(boolean setValueInInputField) {
                    ((ShippingPerItemRule) viewHolder.itemView.getTag()).setPriceAdditionalItem("0");
                    if (setValueInInputField) {
                        viewHolder.additionalProductEdit.setPrice("0");
                    }
                }
            });

            viewHolder.btnRemove.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    ShippingPerItemRule ruleTag = (ShippingPerItemRule) viewHolder.itemView.getTag();
                    // The index is looked up at click time from the tagged rule because earlier
                    // removals shift positions. A rule no longer in the list gives -1, and the
                    // click does nothing.
                    int ruleIndex = exceptions.indexOf(ruleTag);
                    if (ruleIndex < 0) {
                        return;
                    }
                    exceptions.remove(ruleIndex);
                    // Dropping the map entry as well lets the picker treat the product as
                    // unpicked, so a later pick adds a fresh rule for it.
                    if (products != null) {
                        products.remove(ruleTag.getProductId());
                    }
                    // notifyItemRemoved updates only the removed row instead of rebinding the
                    // whole list.
                    adapter.notifyItemRemoved(ruleIndex);
                }
            });

            // Title, image and price are filled only once the product is in the map; before
            // onProductsReceived, or for an id the fetch did not return, this block skips them.
            if (products != null) {
                final Product product = products.get(rule.getProductId());
                if (product != null) {
                    if (product.hasImageUrl()) {
                        Picasso.with(holder.itemView.getContext()).load(
                                                                               product.getFirstImageUrl(142)
                        ).into(viewHolder.productImage);
                    }
                    viewHolder.productTitle.setText(product.getTitle());
                    viewHolder.productPrice.setText(PriceFormatHelper.getPriceWithCurrency(holder.itemView.getContext(), currency, product.getPrice(), currency, false));
                }
            }
        }

        @Override
        public int getItemCount() {
            // A null rule list counts as zero rows.
            return exceptions == null ? 0 : exceptions.size();
        }
    }

    /**
     * Holds a row's views, looked up once per inflated row so binding does not repeat the
     * findViewById calls.
     */
    public class ShippingExceptionViewHolder extends RecyclerView.ViewHolder {
        private final static int TYPE_ID = 12;

        ImageView productImage;
        TextView productTitle;
        TextView productPrice;
        ElletorPriceEditText firstProductEdit;
        ElletorPriceEditText additionalProductEdit;
        ElletorButton btnRemove;

        public ShippingExceptionViewHolder(View itemView) {
            super(itemView);

            this.productImage = (ImageView) itemView.findViewById(R.id.imgProduct);
            this.productTitle = (TextView) itemView.findViewById(R.id.txtTitle);
            this.productPrice = (TextView) itemView.findViewById(R.id.txtPrice);
            this.firstProductEdit = (ElletorPriceEditText) itemView.findViewById(R.id.editFirstProduct);
            this.additionalProductEdit = (ElletorPriceEditText) itemView.findViewById(R.id.editAddProduct);
            this.btnRemove = (ElletorButton) itemView.findViewById(R.id.btnRemove);
        }
    }
}
