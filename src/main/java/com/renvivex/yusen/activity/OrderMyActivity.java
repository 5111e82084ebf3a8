/*
 * Shows the signed-in user's orders in three tabs: booked, completed and canceled. Pull-down
 * refresh fetches the whole order list, sorts it into three lists by status, writes the counts
 * into the tab labels and calls showTab. Each list is bound once to its own adapter. showTab
 * decides which adapter the RecyclerView shows and which tab is highlighted. Tapping a row opens
 * the detail screen for that order by its id. Tab clicks never fetch again; they only switch
 * between the lists already loaded.
 */
package com.renvivex.yusen.activity;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import cn.bingoogolapple.refreshlayout.BGANormalRefreshViewHolder;
import cn.bingoogolapple.refreshlayout.BGARefreshLayout;

import com.renvivex.application.activity.CBSActivity;
import com.renvivex.applicationutils.Global;
import com.renvivex.module.user.network.CBSUserRequest;
import com.renvivex.network.Request;
import com.renvivex.network.SimpleResponseHandler;
import com.renvivex.network.decoder.GsonDecoder;
import com.renvivex.utils.F;
import com.renvivex.yusen.R;
import com.renvivex.yusen.entity.Order;
import com.renvivex.yusen.type.BusinessType;
import com.renvivex.yusen.type.OrderStatusType;
import com.renvivex.yusen.url.YSUrl;
import com.renvivex.yusen.utils.OrderCache;
import com.google.gson.reflect.TypeToken;

import java.util.ArrayList;
import java.util.List;

public class OrderMyActivity extends CBSActivity {
	
	private FrameLayout tab1;
	private TextView tabText1;
	private ImageView tabImage1;
	
	private FrameLayout tab2;
	private TextView tabText2;
	private ImageView tabImage2;
	
	private FrameLayout tab3;
	private TextView tabText3;
	private ImageView tabImage3;
	
	private BGARefreshLayout refreshLayout;
	private RecyclerView recyclerView;
	private OrderAdapter adapter1;
	private OrderAdapter adapter2;
	private OrderAdapter adapter3;
	
	/**
	 * Selected tab, 1 to 3. It starts at 1, so the first tab is shown after the first refresh
	 * finishes.
	 */
	private int tab = 1;
	
	/**
	 * Each list is handed to its adapter in onCreate and later only cleared and refilled, never
	 * replaced, so the adapters always read the current contents.
	 */
	private List<Order> orders1 = new ArrayList<Order>();
	private List<Order> orders2 = new ArrayList<Order>();
	private List<Order> orders3 = new ArrayList<Order>();
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_order_my);

		findViewById(R.id.back).setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				finish();
			}
		});
		
		tab1 = (FrameLayout) findViewById(R.id.order_my_tab_1);
		tabText1 = (TextView) findViewById(R.id.order_my_tab_text_1);
		tabImage1 = (ImageView) findViewById(R.id.order_my_tab_image_1);
		
		tab2 = (FrameLayout) findViewById(R.id.order_my_tab_2);
		tabText2 = (TextView) findViewById(R.id.order_my_tab_text_2);
		tabImage2 = (ImageView) findViewById(R.id.order_my_tab_image_2);
		
		tab3 = (FrameLayout) findViewById(R.id.order_my_tab_3);
		tabText3 = (TextView) findViewById(R.id.order_my_tab_text_3);
		tabImage3 = (ImageView) findViewById(R.id.order_my_tab_image_3);
		
		refreshLayout = (BGARefreshLayout) findViewById(R.id.order_my_refresh);
		recyclerView = (RecyclerView) findViewById(R.id.order_my_list);

		refreshLayout.setRefreshViewHolder(new BGANormalRefreshViewHolder(this, false));
		refreshLayout.setDelegate(new BGARefreshLayout.BGARefreshLayoutDelegate() {
			
			@Override
			public void onBGARefreshLayoutBeginRefreshing(BGARefreshLayout bgaRefreshLayout) {
				// A new request is built on every pull-down. It is decoded by Gson straight into a
				// List of Order.
				@SuppressWarnings("unchecked")
				Request request = new CBSUserRequest(YSUrl.getOrderUrl());
				request.setDecoder(new GsonDecoder(
						new TypeToken<List<Order>>(){}.getType()));
				request.setResponseHandler(new SimpleResponseHandler<List<Order>>() {

					@Override
					public void onSuccess(List<Order> response) {
						// Clearing all three lists first makes a refresh replace the previous
						// result instead of appending to it.
						orders1.clear();
						orders2.clear();
						orders3.clear();
						// Each order lands in at most one list. An order whose status is none of
						// the three values is dropped and does not appear in any count.
						for(Order order : response) {
							if(order.getOrderstatus() == OrderStatusType.Created.getValue()) {
								orders1.add(order);
							}
							else if(order.getOrderstatus() == OrderStatusType.Success.getValue()) {
								orders2.add(order);
							}
							else if(order.getOrderstatus() == OrderStatusType.Canceled.getValue()) {
								orders3.add(order);
							}
						}
						// The counts come from the freshly filled lists. For example, 3 booked
						// orders give the first label a count of 3 in brackets.
						tabText1.setText(String.format("已预约(%d)", orders1.size()));
						tabText2.setText(String.format("已完成(%d)", orders2.size()));
						tabText3.setText(String.format("已取消(%d)", orders3.size()));
						// No notify call is made. Re-attaching the current adapter in showTab is
						// what makes the RecyclerView rebind from the refilled list.
						showTab();
						
						// endRefreshing is called on success, failure and exception alike, so the
						// refresh indicator always stops. On failure the old lists stay as they
						// were.
						refreshLayout.endRefreshing();
					}
					
					@Override
					public void onFailure(int code, String message) {
						refreshLayout.endRefreshing();
					}
					
					@Override
					public void onException(Request request, Exception e) {
						super.onException(request, e);
						refreshLayout.endRefreshing();
					}
				});
				Global.getHttpClient().send(request);
			}
			
			@Override
			public boolean onBGARefreshLayoutBeginLoadingMore(BGARefreshLayout bgaRefreshLayout) {
				// Returning false declines load-more, so only a pull-down refresh loads data.
				return false;
			}
		});
		
		adapter1 = new OrderAdapter(orders1);
		adapter2 = new OrderAdapter(orders2);
		adapter3 = new OrderAdapter(orders3);
		recyclerView.setLayoutManager(new LinearLayoutManager(this));
		
		// Switching tabs only swaps the adapter and the highlight; the data is whatever the last
		// refresh loaded.
		tab1.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				tab = 1;
				showTab();
			}
		});
		tab2.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				tab = 2;
				showTab();
			}
		});
		tab3.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				tab = 3;
				showTab();
			}
		});
		
		// Called last, so the delegate, adapters and layout manager are all in place before the
		// first fetch starts.
		refreshLayout.beginRefreshing();
	}
	
	/**
	 * First resets all three tabs to hidden indicator and gray text, then highlights the selected
	 * one and attaches its adapter. A tab value outside 1 to 3 would leave every tab gray and keep
	 * the current adapter.
	 */
	private void showTab() {
		tabImage1.setVisibility(View.INVISIBLE);
		tabImage2.setVisibility(View.INVISIBLE);
		tabImage3.setVisibility(View.INVISIBLE);
		tabText1.setTextColor(getResources().getColor(R.color.font_gray_999999));
		tabText2.setTextColor(getResources().getColor(R.color.font_gray_999999));
		tabText3.setTextColor(getResources().getColor(R.color.font_gray_999999));
		if(tab == 1) {
			recyclerView.setAdapter(adapter1);
			tabImage1.setVisibility(View.VISIBLE);
			tabText1.setTextColor(getResources().getColor(R.color.font_red_d95455));
		}
		else if(tab == 2) {
			recyclerView.setAdapter(adapter2);
			tabImage2.setVisibility(View.VISIBLE);
			tabText2.setTextColor(getResources().getColor(R.color.font_red_d95455));
		}
		else if(tab == 3) {
			recyclerView.setAdapter(adapter3);
			tabImage3.setVisibility(View.VISIBLE);
			tabText3.setTextColor(getResources().getColor(R.color.font_red_d95455));
		}
	}
	
	/**
	 * Binds one of the three order lists. It keeps a reference to the list, so contents changed
	 * elsewhere are visible on the next bind.
	 */
	private class OrderAdapter extends RecyclerView.Adapter<OrderHolder> {
		
		private List<Order> data;
		
		public OrderAdapter(List<Order> data) {
			this.data = data;
		}

		@Override
		public OrderHolder onCreateViewHolder(ViewGroup parent, int viewType) {
			View view = getLayoutInflater().inflate(R.layout.listitem_order_my, 
					parent, false);
			return new OrderHolder(view);
		}

		@Override
		public void onBindViewHolder(OrderHolder holder, int position) {
			Order order = data.get(position);
			holder.nameView.setText(BusinessType.getName(order.getOrderbusiness()));
			// Picks the icon by business type; the name text comes from BusinessType.getName.
			if(order.getOrderbusiness() == BusinessType.Wash.getValue()) {
				holder.imageView.setImageResource(R.mipmap.icon_wash);
			}
			else if(order.getOrderbusiness() == BusinessType.Plated_Crystal.getValue()) {
				holder.imageView.setImageResource(R.mipmap.icon_plated_crystal);
			}
			else if(order.getOrderbusiness() == BusinessType.Auto_Film.getValue()) {
				holder.imageView.setImageResource(R.mipmap.icon_auto_film);
			}
			else if(order.getOrderbusiness() == BusinessType.Maintenance.getValue()) {
				holder.imageView.setImageResource(R.mipmap.icon_maintenance);
			}
			else if(order.getOrderbusiness() == BusinessType.Repair.getValue()) {
				holder.imageView.setImageResource(R.mipmap.icon_repair);
			}
			else if(order.getOrderbusiness() == BusinessType.Modified.getValue()) {
				holder.imageView.setImageResource(R.mipmap.icon_modified);
			}
			else {
				// Resource 0 clears the icon, so a recycled holder does not keep the icon of the
				// order it showed before.
				holder.imageView.setImageResource(0);
			}
			// Date formatted as yyyy-MM-dd, then two spaces and a half-day label: frame 0 gives
			// the morning label, any other value gives the afternoon label.
			holder.timeView.setText(F.Date.format(order.getOrdertime(), "yyyy-MM-dd") + 
					"  " + (order.getFrame() == 0 ? "上午" : "下午"));
			// The tag carries the bound order to the click listener and is overwritten on every
			// bind.
			holder.itemView.setTag(order);
		}

		@Override
		public int getItemCount() {
			return data.size();
		}
	}
	
	private class OrderHolder extends RecyclerView.ViewHolder {
		
		public ImageView imageView;
		public TextView nameView;
		public TextView timeView;

		public OrderHolder(View itemView) {
			super(itemView);
			imageView = (ImageView) itemView.findViewById(R.id.item_image);
			nameView = (TextView) itemView.findViewById(R.id.item_name);
			timeView = (TextView) itemView.findViewById(R.id.item_time);
			// The listener is created once per holder but reads the tag at click time, so it
			// follows whatever order is currently bound.
			itemView.setOnClickListener(new OnClickListener() {
				
				@Override
				public void onClick(View v) {
					// The tag is null until the holder has been bound, and such a click does
					// nothing.
					if(v.getTag() != null) {
						Order order = (Order) v.getTag();
						// The order cache is reset before the detail screen opens. The detail
						// screen receives only the order id, under the key "orderid".
						OrderCache.reset();
						Intent intent = new Intent(OrderMyActivity.this,
								OrderDetailActivity.class);
						intent.putExtra("orderid", order.getId());
						startActivity(intent);
					}
				}
			});
		}
	}
}
