/*
 * Shows the signed-in user's purchases as a paged, pull-to-refresh list of orders. Each order row
 * has its own nested list of items, and a label row follows the last order. Pages are requested
 * through MyOrdersManager and arrive as MyOrdersEvent on the bus. The created date of the last
 * loaded order serves as the cursor for the next page. Opening a store works the same way:
 * visitShop records the store id, shows a blocking dialog and waits for a matching StoreEvent. Bus
 * registration only lasts from onResume to onPause, so a page request still open at pause is sent
 * again on resume.
 */
package com.elletor.android.tracking;

import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.support.design.widget.Snackbar;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.app.ActionBarDrawerToggle;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.PopupMenu;
import android.widget.TextView;

import com.squareup.otto.Subscribe;
import com.squareup.picasso.Picasso;
import com.elletor.android.BaseDrawerActivity;
import com.elletor.android.R;
import com.elletor.android.WebViewActivity;
import com.elletor.android.api.BusProvider;
import com.elletor.android.api.event.StoreEvent;
import com.elletor.android.helper.MixpanelHelper;
import com.elletor.android.inbox.InboxChannelActivity;
import com.elletor.android.inbox.ui.holder.UnderLabelViewHolder;
import com.elletor.android.manager.UserManager;
import com.elletor.android.storefronts.StorefrontActivity;
import com.elletor.android.tracking.api.event.MyOrdersEvent;
import com.elletor.android.tracking.model.order.Item;
import com.elletor.android.tracking.model.order.Order;
import com.elletor.android.ui.adapter.StableIdAdapter;
import com.elletor.android.ui.dialog.ElletorProgressDialog;
import com.elletor.android.ui.listener.OnScrollReachedEndListener;
import com.elletor.android.ui.view.DividerItemDecoration;
import com.elletor.android.util.DateUtil;
import com.elletor.android.util.Paginator;
import com.elletor.android.util.ToolbarUtil;

import java.util.ArrayList;

public class MyOrdersActivity extends BaseDrawerActivity {
	/**
	 * The {token} placeholder is replaced with an order token in viewReceipt.
	 */
	public static final String ORDER_RECEIPT_URL = "https://marketplace.example/me/purchases/{token}/receipt";

	private static final String SAVE_ORDERS = "SAVE_ORDERS";
	private static final String SAVE_STORE_CLICKED = "SAVE_STORE_CLICKED";
	/**
	 * Request code that ties the report screen's result back to onActivityResult.
	 */
	private static final int REQUEST_REPORT = 7447;
	//date shown in the disclaimer of the empty state and the list footer
	private static final String MY_PURCHASES_START_DATE = "2016-08-20T00:00:00.00";

	private SwipeRefreshLayout swipeRefreshLayout;
	private RecyclerView recyclerView;
	private Adapter adapter;
	/**
	 * Backing list for the outer adapter; it is saved to the instance state and restored from it
	 * so a recreated activity can skip the first fetch.
	 */
	private ArrayList<Order> myOrders = new ArrayList<>();
	private Paginator paginator = new Paginator();
	private View emptyView;
	/**
	 * Id of the store whose StoreEvent is awaited, or null; it is saved across recreation so
	 * onResume can show the dialog again while that load is still running.
	 */
	private String storeClicked;
	private UnderLabelViewHolder underLabelViewHolder;
	private ElletorProgressDialog progressDialog;
	private Toolbar toolbar;
	private ActionBarDrawerToggle drawerToggle;
	/**
	 * Set in onPause when a page request was still loading, because its event would be posted
	 * while this activity is unregistered from the bus.
	 */
	private boolean refetchOnResume;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.activity_my_orders);

		toolbar = (Toolbar) findViewById(R.id.toolbar);
		setupDrawer();
		setupActionBar();
		drawerLayout.setStatusBarBackgroundColor(getResources().getColor(R.color.status_bar_bg));

		// A restored list makes the check at the end of onCreate skip the initial fetch; analytics
		// is only tracked on the first creation.
		if (savedInstanceState != null) {
			myOrders = savedInstanceState.getParcelableArrayList(SAVE_ORDERS);
			storeClicked = savedInstanceState.getString(SAVE_STORE_CLICKED);
		} else {
			MixpanelHelper.track(this, "Purchases: Show");
		}

		swipeRefreshLayout = (SwipeRefreshLayout) findViewById(R.id.swipeRefreshLayout);
		swipeRefreshLayout.setColorSchemeColors(getResources().getColor(R.color.elletor_yellow));
		swipeRefreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
			@Override
			public void onRefresh() {
				// The paginator is reset before fetching, so the result replaces the list rather
				// than being appended to it.
				paginator.clear();
				fetchNextPage();
			}
		});

		recyclerView = (RecyclerView) findViewById(R.id.recyclerView);
		int padding = getResources().getDimensionPixelSize(R.dimen.default_list_padding_side);
		recyclerView.setPadding(recyclerView.getPaddingLeft() + padding,
				recyclerView.getPaddingTop(),
				recyclerView.getPaddingRight() + padding,
				recyclerView.getPaddingBottom());
		recyclerView.setLayoutManager(new LinearLayoutManager(this));
		recyclerView.addOnScrollListener(new OnScrollReachedEndListener(recyclerView, recyclerView.getLayoutManager()) {
			@Override
			public void onReachedEnd() {

				// The created date of the last order becomes the cursor, and the manager asks for
				// orders created before it. When a request is already loading, the cursor is left
				// as it is and fetchNextPage does nothing.
				if (!paginator.isLoading() && myOrders != null && !myOrders.isEmpty()) {
					Order orderItem = myOrders.get(myOrders.size() - 1);

					paginator.setLastId(orderItem.getCreatedAt());
				}

				fetchNextPage();
			}
		});

		adapter = new Adapter();
		recyclerView.setAdapter(adapter);

		//empty state
		TextView mainText = (TextView) findViewById(R.id.mainText);
		mainText.setText(R.string.my_orders_empty_text);
		//add sub text to disclaim that this feature starts at this date
		TextView subText = (TextView) findViewById(R.id.subText);
		subText.setText(getString(R.string.my_order_disclaimer,
				DateUtil.getDisplayDateString(MY_PURCHASES_START_DATE)));
		ImageView emptyIcon = (ImageView) findViewById(R.id.imgIcon);
		emptyIcon.setImageResource(R.drawable.credit_card_empty_state);

		emptyView = findViewById(R.id.emptyView);

		// Footer row placed after the last order; it repeats the disclaimer that the empty state
		// shows.
		underLabelViewHolder = new UnderLabelViewHolder(
				getString(R.string.my_order_disclaimer,
				DateUtil.getDisplayDateString(MY_PURCHASES_START_DATE)));

		// Fetches the first page only when nothing was restored from the saved state.
		if (myOrders.isEmpty()) {
			fetchNextPage();
		}
	}
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// The report screen returns the store name in the STORE_NAME extra, and it is used in the
		// confirmation text.
		if (requestCode == REQUEST_REPORT && resultCode == RESULT_OK) {
			//show confirmation
			Snackbar.make(recyclerView,
					getString(R.string.report_order_success,
							data.getStringExtra("STORE_NAME")),
							Snackbar.LENGTH_LONG).show();
		}
	}

	/**
	 * Does nothing once the paginator is stopped or while a request is still out. The loading flag
	 * is cleared again in myOrdersReceived or onResume.
	 */
	private void fetchNextPage() {
		if (!paginator.isStopped() && !paginator.isLoading()) {
			paginator.setLoading(true);

			// An empty cursor means the first page, which is the only case that shows the refresh
			// spinner; later pages load with no indicator.
			if (TextUtils.isEmpty(paginator.getLastId())) {
				swipeRefreshLayout.setRefreshing(true);
			}

			MyOrdersManager.get().getMyOrders(this, paginator.getLastId());
		}
	}

	@Override
	protected int getSelfNavDrawerItem() {
		return 4;
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);

		// Only the orders and the awaited store are saved; the paginator is not, so after
		// recreation the next scroll to the end rebuilds the cursor from the last restored order.
		outState.putParcelableArrayList(SAVE_ORDERS, myOrders);

		if (storeClicked != null) {
			outState.putString(SAVE_STORE_CLICKED, storeClicked);
		}
	}

	@Override
	public void onResume() {
		super.onResume();

		BusProvider.getInstance().register(this);

		// The dialog is shown again only when the manager still reports that store as loading;
		// otherwise any dialog left over is dismissed.
		if (!TextUtils.isEmpty(storeClicked) && MyOrdersManager.get().isLoading(storeClicked)) {
			showLoading();
		} else {
			hideLoading();
		}

		// An orders page requested before the pause may have been answered while unregistered,
		// so it is requested again.
		if (refetchOnResume) {
			// The loading flag is cleared first, because fetchNextPage refuses to run while it is
			// set.
			refetchOnResume = false;
			paginator.setLoading(false);
			fetchNextPage();
		}
	}

	@Override
	public void onPause() {
		super.onPause();

		BusProvider.getInstance().unregister(this);
		// Read after unregistering, so this records whether an answer can now be missed.
		refetchOnResume = paginator.isLoading();
	}

	@Subscribe
	public void myOrdersReceived(MyOrdersEvent event) {
		swipeRefreshLayout.setRefreshing(false);
		paginator.setLoading(false);

		if (event.isSuccess()) {
			// An empty cursor means first page or refresh, so the list is replaced; otherwise the
			// page is appended after the orders already loaded.
			if (TextUtils.isEmpty(paginator.getLastId())) {
				myOrders = event.getOrders();
			} else {
				myOrders.addAll(event.getOrders());
			}

			adapter.notifyDataSetChanged();
			checkEmptyState();

			// An empty page stops the paginator, which blocks any further fetch; a refresh resets
			// it.
			if (event.getOrders().size() == 0) {
				paginator.stop();
			}
		} else {
			Snackbar.make(recyclerView, R.string.error_something_went_wrong,
					Snackbar.LENGTH_LONG).show();
		}
	}

	/**
	 * Uses the adapter count, which is 0 only when there are no orders, because the footer row is
	 * added only when orders exist.
	 */
	private void checkEmptyState() {
		emptyView.setVisibility(adapter.getItemCount() == 0 ? View.VISIBLE : View.GONE);
	}


	/**
	 * Rows are the orders in list order followed by one label row. For example, 3 orders give 4
	 * rows, and position 3 is the label.
	 */
	public class Adapter extends StableIdAdapter<RecyclerView.ViewHolder> {
		@Override
		public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
			// Any view type other than the order type is handed to the label holder.
			return viewType == OrderViewHolder.VIEW_ID
					? new OrderViewHolder(LayoutInflater.from(parent.getContext())
					.inflate(R.layout.my_order_view_holder, parent, false))
					: underLabelViewHolder.onCreateViewHolder(parent, viewType);
		}

		@Override
		public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
			if (holder instanceof UnderLabelViewHolder.ViewHolder) {

				underLabelViewHolder.onBindViewHolder(holder, position);

			} else {
				final Order order = myOrders.get(position);
				OrderViewHolder vh = (OrderViewHolder) holder;
				vh.txtStoreName.setText(order.getStoreName());
				// Store ids, tokens and the order are stored as view tags so each listener reads
				// the value bound last, not a captured value from an earlier bind of a recycled
				// row.
				vh.txtStoreName.setTag(order.getStoreId());
				vh.txtStoreName.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						visitShop((String) v.getTag(), "Purchases: Show: Store");
					}
				});
				String orderDate = DateUtil.getDisplayDateString(order.getCreatedAt());
				vh.txtOrderDate.setText(getString(R.string.order_date, orderDate));

				Order.StringProvider stringProvider = new Order.StringProvider(order);
				vh.txtOrderStatusLabel.setText(stringProvider.getStatusLabel(vh.itemView.getContext()));
				vh.txtOrderStatus.setText(stringProvider.getStatus(vh.itemView.getContext()));
				vh.txtOrderStatus.setTextColor(stringProvider.getStatusTextColor(vh.itemView.getContext()));
				if (order.hasDiscounts()) {
					vh.txtOrderDiscount.setVisibility(View.VISIBLE);
					vh.txtOrderDiscount.setText(stringProvider.getDiscount(vh.itemView.getContext()));
				} else {
					vh.txtOrderDiscount.setVisibility(View.GONE);
				}
				vh.txtOrderTotal.setText(stringProvider.getOrderTotal(vh.itemView.getContext()));

				vh.adapter.setItems(order.getItems());

				// A row shows either the receipt button or the tracking button, never both,
				// depending on whether the order has tracking.
				vh.btnViewReceipt.setVisibility(order.hasTracking() ? View.GONE : View.VISIBLE);
				vh.btnViewReceipt.setTag(order.getToken());
				vh.btnViewReceipt.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						viewReceipt((String) v.getTag());
					}
				});

				vh.btnTrackPackage.setVisibility(order.hasTracking() ? View.VISIBLE : View.GONE);
				vh.btnTrackPackage.setTag(order.getToken());
				vh.btnTrackPackage.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						trackPackage((String) v.getTag());
					}
				});

				vh.btnMore.setTag(order);
				// The popup is anchored to the row's anchor view, which is kept under a keyed tag
				// next to the order.
				vh.btnMore.setTag(R.id.anchor, vh.itemView.findViewById(R.id.anchor));
				vh.btnMore.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						showPopupMenu((View) v.getTag(R.id.anchor), (Order) v.getTag());
					}
				});
			}
		}

		@Override
		public int getItemViewType(int position) {
			// Any position past the last order is the label row.
			return position < myOrders.size() ? OrderViewHolder.VIEW_ID : underLabelViewHolder.getViewType();
		}

		@Override
		public int getItemCount() {
			// With no orders the count is 0 instead of 1, so the label row does not show under the
			// empty state.
			return (myOrders == null || myOrders.isEmpty()) ? 0 : myOrders.size() + 1;
		}

		@Override
		public String getId(int position) {
			// Stable ids come from the order ids, and the label row uses its own id.
			return position < myOrders.size() ? myOrders.get(position).getId()
					: underLabelViewHolder.getId();
		}
	}

	/**
	 * Each order row holds its own nested product list and adapter, and these are created once per
	 * holder and reused on every bind.
	 */
	public class OrderViewHolder extends RecyclerView.ViewHolder {
		public static final int VIEW_ID = 8372;

		TextView txtStoreName;
		TextView txtOrderDate;
		TextView txtOrderStatus;
		TextView txtOrderTotal;
		TextView txtOrderDiscount;
		TextView txtOrderStatusLabel;
		ImageButton btnMore;
		Button btnTrackPackage;
		Button btnViewReceipt;
		RecyclerView productList;
		ProductAdapter adapter;

		public OrderViewHolder(View itemView) {
			super(itemView);

			txtStoreName = (TextView) itemView.findViewById(R.id.txtStoreName);
			txtOrderDate = (TextView) itemView.findViewById(R.id.txtOrderDate);
			txtOrderStatus = (TextView) itemView.findViewById(R.id.txtOrderStatus);
			txtOrderTotal = (TextView) itemView.findViewById(R.id.txtOrderTotal);
			txtOrderDiscount = (TextView) itemView.findViewById(R.id.txtOrderDiscount);
			txtOrderStatusLabel = (TextView) itemView.findViewById(R.id.txtOrderStatusLabel);
			btnMore = (ImageButton) itemView.findViewById(R.id.btnMore);

			btnTrackPackage = (Button) itemView.findViewById(R.id.btnTrackPackage);
			btnViewReceipt = (Button) itemView.findViewById(R.id.btnViewReceipt);

			productList = (RecyclerView) itemView.findViewById(R.id.productList);
			productList.setLayoutManager(new LinearLayoutManager(itemView.getContext()));
			// The divider is inset on the left by the horizontal activity margin.
			DividerItemDecoration driverDecoration = new DividerItemDecoration(itemView.getContext());
			driverDecoration.setLeftPadding(getResources().getDimensionPixelSize(
					R.dimen.activity_horizontal_margin));
			productList.addItemDecoration(driverDecoration);

			adapter = new ProductAdapter();
			productList.setAdapter(adapter);

		}
	}

	public class ItemViewHolder extends RecyclerView.ViewHolder {

		ImageView imgProduct;
		TextView txtProductName;
		TextView txtDetails;
		TextView txtVariation;

		public ItemViewHolder(View itemView) {
			super(itemView);

			imgProduct = (ImageView) itemView.findViewById(R.id.imgProduct);
			txtProductName = (TextView) itemView.findViewById(R.id.txtProductName);
			txtDetails = (TextView) itemView.findViewById(R.id.txtDetails);
			txtVariation = (TextView) itemView.findViewById(R.id.txtVariation);
		}
	}

	/**
	 * Lists the items of one order inside its row; setItems swaps the whole list and redraws it.
	 */
	public class ProductAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

		ArrayList<Item> items;

		public void setItems(ArrayList<Item> items) {
			this.items = items;

			notifyDataSetChanged();
		}

		@Override
		public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
			return new ItemViewHolder(LayoutInflater.from(parent.getContext())
					.inflate(R.layout.my_order_item_view_holder, parent, false));
		}

		@Override
		public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {

			Item item = items.get(position);
			Item.StringProvider stringProvider = new Item.StringProvider(item);

			ItemViewHolder itemViewHolder = (ItemViewHolder) holder;

			itemViewHolder.txtProductName.setText(item.getTitle());
			String subTitle = item.getSubtitle();
			if (!TextUtils.isEmpty(subTitle)) {
				itemViewHolder.txtVariation.setVisibility(View.VISIBLE);
				itemViewHolder.txtVariation.setText(subTitle);
			} else {
				itemViewHolder.txtVariation.setVisibility(View.GONE);
			}
			itemViewHolder.txtDetails.setText(
					stringProvider.getDetailsString(itemViewHolder.itemView.getContext()));
			// Cancels any image load still pending from a previous bind of this recycled holder,
			// so that image cannot land in this row.
			Picasso.with(holder.itemView.getContext()).cancelRequest(itemViewHolder.imgProduct);
			if (item.hasImageUrl()) {
				Picasso.with(holder.itemView.getContext())
						.load(item.getImageUrl(142))
						.into(itemViewHolder.imgProduct);
			} else {
				// Items without an image get a plain grey fill, which also clears whatever image
				// the recycled view showed before.
				itemViewHolder.imgProduct.setImageDrawable(new ColorDrawable(
						holder.itemView.getResources().getColor(R.color.grey_bg)));
			}
		}

		@Override
		public int getItemCount() {
			return items == null ? 0 : items.size();
		}
	}



	private void setupActionBar() {

		drawerToggle = new ActionBarDrawerToggle(this, drawerLayout, toolbar,
				R.string.label_open_drawer, R.string.label_close_drawer);

		ToolbarUtil.setToolbarTitle(toolbar, getString(R.string.title_activity_my_orders));
		toolbar.setNavigationIcon(R.drawable.ic_menu);
	}

	/**
	 * Each menu choice acts on the order passed to this method, not on a view tag.
	 */
	private void showPopupMenu(View anchorView, final Order order) {
		MixpanelHelper.track(this, "Purchases: Show: Popup",
				MixpanelHelper.createJson("Order Token", order.getToken()));

		PopupMenu popupMenu = new PopupMenu(this, anchorView);
		popupMenu.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
			@Override
			public boolean onMenuItemClick(MenuItem item) {
				if (item.getItemId() == R.id.action_visit_shop) {
					visitShop(order.getStoreId(), "Purchases: Show: Popup: Store");
				} else if (item.getItemId() == R.id.action_contact_shop) {
					contactShop(order.getStoreId(), order.getNumber());
				} else if (item.getItemId() == R.id.action_view_receipt) {
					viewReceipt(order.getToken());
				} else if (item.getItemId() == R.id.action_report_order) {
					reportOrder(order);
				}
				return true;
			}
		});
		MenuInflater menuInflater = popupMenu.getMenuInflater();
		menuInflater.inflate(R.menu.popup_my_order, popupMenu.getMenu());
		// The receipt item stays only for orders with tracking, because orders without tracking
		// already show a receipt button in their row.
		if (!order.hasTracking()) {
			popupMenu.getMenu().removeItem(R.id.action_view_receipt);
		}
		// Reporting is offered only for orders that can be disputed.
		if (!order.canBeDisputed()) {
			popupMenu.getMenu().removeItem(R.id.action_report_order);
		}

		popupMenu.show();
	}

	@Override
	protected void onPostCreate(Bundle savedInstanceState) {
		super.onPostCreate(savedInstanceState);

		// Brings the drawer toggle icon in line with the drawer state after the restore.
		drawerToggle.syncState();
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);

		drawerToggle.onConfigurationChanged(newConfig);
	}

	private void reportOrder(Order order) {
		startActivityForResult(ReportOrderActivity.createInstance(this, order), REQUEST_REPORT);
	}

	private void trackPackage(String orderToken) {
		MixpanelHelper.track(this, "Purchases: Show: Tracking",
				MixpanelHelper.createJson("Order Token", orderToken));

		startActivity(TrackingActivity.createInstance(this, orderToken));
	}

	private void viewReceipt(String orderToken) {
		MixpanelHelper.track(this, "Purchases: Show: Popup: Receipt",
				MixpanelHelper.createJson("Order Token", orderToken));

		// Plain placeholder substitution; the token is inserted as it is given.
		String url = ORDER_RECEIPT_URL.replace("{token}", orderToken);
		startActivity(WebViewActivity.createInstance(this,
				url, getString(R.string.purchase_details)));
	}

	private void contactShop(String storeId, String orderNumber) {
		MixpanelHelper.track(this, "Purchases: Show: Popup: Contact",
				MixpanelHelper.createJson("Store ID", storeId));

		startActivity(InboxChannelActivity.createInstanceFromUsersOrder(this,
				UserManager.getInstance().getMe().getUser().getId(),
				storeId, orderNumber));
	}

	@Subscribe
	public void onStoreReceived(StoreEvent event) {
		// Events for other stores, or events that arrive after the dialog was cancelled
		// (storeClicked is then null), are ignored.
		if (TextUtils.equals(storeClicked, event.getStoreId())) {

			hideLoading();
			storeClicked = null;

			if (event.isSuccess()) {
				startActivity(StorefrontActivity.createInstance(this, event.getStore()));
			} else {
				Snackbar.make(swipeRefreshLayout,
						R.string.error_something_went_wrong,
						Snackbar.LENGTH_SHORT).show();
			}
		}
	}

	private void visitShop(String storeId, String eventName) {
		MixpanelHelper.track(this, eventName,
				MixpanelHelper.createJson("Store ID", storeId));

		// Recorded before the request so that the StoreEvent can be matched in onStoreReceived.
		storeClicked = storeId;
		showLoading();
		MyOrdersManager.get().getStore(this, storeId);
	}

	private void showLoading() {
		// Dismisses any dialog already showing, so only one is kept in progressDialog.
		hideLoading();

		progressDialog = ElletorProgressDialog.showLoading(this,
				getString(R.string.label_loading), true, new DialogInterface.OnCancelListener() {
					@Override
					public void onCancel(DialogInterface dialog) {
						// Cancelling only drops the store id; the request still runs, and its
						// event is then ignored.
						MyOrdersActivity.this.storeClicked = null;
					}
				});
	}

	private void hideLoading() {
		// The field is cleared in every case, so hideLoading can be called repeatedly.
		if (progressDialog != null) {
			ElletorProgressDialog.safeDismissDialog(progressDialog);
		}

		progressDialog = null;
	}
}
