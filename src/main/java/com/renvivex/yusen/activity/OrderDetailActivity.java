/*
 * Shows one service appointment, either as an unsent draft or as an existing order, and lets the
 * user book the draft. onCreate binds the views, fixes the map in place, wires the buttons and
 * calls loadData. loadData fills the shared fields either from OrderCache (when there is no order
 * id) or from an order-detail request, which then starts separate requests for the shop, promotion
 * and coupon. Every successful load, and a successful booking, calls showData, which redraws the
 * whole screen from those fields. The map view receives the activity's create, resume, pause and
 * destroy calls.
 */
package com.renvivex.yusen.activity;

import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.os.Bundle;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.amap.api.maps.AMap;
import com.amap.api.maps.CameraUpdateFactory;
import com.amap.api.maps.MapView;
import com.amap.api.maps.model.BitmapDescriptorFactory;
import com.amap.api.maps.model.LatLng;
import com.amap.api.maps.model.MarkerOptions;
import com.renvivex.application.activity.CBSActivity;
import com.renvivex.applicationutils.Global;
import com.renvivex.module.user.UserModule;
import com.renvivex.module.user.network.CBSUserRequest;
import com.renvivex.module.user.ui.network.CBSUserUIRequest;
import com.renvivex.network.Request;
import com.renvivex.network.SimpleResponseHandler;
import com.renvivex.network.decoder.GsonDecoder;
import com.renvivex.pushservice.LocalNotification;
import com.renvivex.utils.F;
import com.renvivex.utils.ui.Toast;
import com.renvivex.yusen.R;
import com.renvivex.yusen.entity.Car;
import com.renvivex.yusen.entity.Coupon;
import com.renvivex.yusen.entity.Operators;
import com.renvivex.yusen.entity.Order;
import com.renvivex.yusen.entity.Promotion;
import com.renvivex.yusen.type.BusinessType;
import com.renvivex.yusen.type.CouponType;
import com.renvivex.yusen.type.OrderStatusType;
import com.renvivex.yusen.url.YSUrl;
import com.renvivex.yusen.utils.OrderCache;
import com.renvivex.yusen.utils.ProjectGlobal;
import com.squareup.okhttp.FormEncodingBuilder;
import com.squareup.okhttp.RequestBody;

import java.net.URISyntaxException;

/**
 * Whether order is null picks the screen's mode: null is a draft built from OrderCache; non-null
 * is an order that is booked or was fetched by id.
 */
public class OrderDetailActivity extends CBSActivity {
	/**
	 * -1 means "no existing order". Since the intent extra is read with the same default, a
	 * missing extra also puts the screen into draft mode.
	 */
	private int orderid = -1;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_order_detail);

		orderid = getIntent().getIntExtra("orderid", -1);

		findViewById(R.id.back).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});
		businessImageView = (ImageView) findViewById(R.id.order_detail_business_image);
		statusView = (TextView) findViewById(R.id.order_detail_status);
		numberView = (TextView) findViewById(R.id.order_detail_number);
		waitTextView = (TextView) findViewById(R.id.order_detail_status_wait_text);
		waitPointView = (ImageView) findViewById(R.id.order_detail_status_wait_point);
		successTextView = (TextView) findViewById(R.id.order_detail_status_success_text);
		successPointView = (ImageView) findViewById(R.id.order_detail_status_success_point);
		finishTextView = (TextView) findViewById(R.id.order_detail_status_finish_text);
		finishPointView = (ImageView) findViewById(R.id.order_detail_status_finish_point);
		businessView = (TextView) findViewById(R.id.order_detail_business);
		timeView = (TextView) findViewById(R.id.order_detail_time);
		promotionView = (TextView) findViewById(R.id.order_detail_tips);
		couponView = (TextView) findViewById(R.id.order_detail_coupon);
		operatorView = (TextView) findViewById(R.id.order_detail_operator);
		locationView = (TextView) findViewById(R.id.order_detail_location);
		mapView = (MapView) findViewById(R.id.order_detail_map);
		overView = (ImageView) findViewById(R.id.order_detail_map_over);
		navigationView = (Button) findViewById(R.id.order_detail_navigation);
		submitView = (Button) findViewById(R.id.order_detail_submit);

		// The MapView must get the saved state here before getMap is used. It also needs onResume,
		// onPause and onDestroy, which are forwarded below.
		mapView.onCreate(savedInstanceState);
		if (aMap == null) {
			aMap = mapView.getMap();
			// Turning off the location layer and zoom buttons, together with the touch-eating
			// overlay, leaves the map as a still picture of the shop's spot.
			aMap.setMyLocationEnabled(false);
			aMap.getUiSettings().setZoomControlsEnabled(false);
		}

		// Swallow touches so the map cannot be panned or zoomed
		overView.setOnTouchListener(new View.OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				return true;
			}
		});

		// Does nothing until operators is set: right away for a draft, and only after
		// loadOperators succeeds for a fetched order.
		navigationView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (operators != null) {
					try {
						// With Intent.URI_INTENT_SCHEME the string is parsed as an intent URI. A bad
						// URI and a missing handler app both produce the same "not installed" toast.
						Intent intent = Intent.parseUri(String
								.format("androidamap://viewMap?poiname=%s&lat=%f&lon=%f",
										operators.getName(),
										operators.getLat(),
										operators.getLng()), Intent.URI_INTENT_SCHEME);
						startActivity(intent);
					} catch (URISyntaxException e) {
						e.printStackTrace();
						Toast.show("您尚未安装高德地图");
					} catch (ActivityNotFoundException e) {
						e.printStackTrace();
						Toast.show("您尚未安装高德地图");
					}
				}
			}
		});

		submitView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// A non-null order means this screen already holds a booked order, so a click only
				// hides the button and sends nothing.
				if (order != null) {
					submitView.setVisibility(View.GONE);
				} else {
					Request orderRequest = new CBSUserUIRequest(
							OrderDetailActivity.this, YSUrl.getOrderUrl());
					// This path reads operators directly, so it must have been filled from
					// OrderCache before the button is shown. A missing car (wash, crystal plating
					// and film need none), coupon or promotion is sent as "0".
					RequestBody body = new FormEncodingBuilder()
							.add("orderbusiness", business + "")
							.add("operatorid", operators.getId() + "")
							.add("subscriberid",
									UserModule.getUser().getId() + "")
							.add("carid", car == null ? "0" : car.getId() + "")
							.add("couponsid",
									coupon == null ? "0" : coupon.getId() + "")
							.add("promotionid",
									promotion == null ? "0" : promotion.getId()
											+ "").add("ordertime", date + "")
							.add("frame", frame + "").build();
					// Posting only attaches the body. The decoder and handler are set next, and
					// nothing goes out until send is called at the end of this branch.
					orderRequest.post(body);
					orderRequest.setDecoder(new GsonDecoder<Order>(Order.class));
					orderRequest
							.setResponseHandler(new SimpleResponseHandler<Order>() {
								@Override
								public void onSuccess(Order entity) {
									Toast.show("预约成功");
									// Once order is set, the showData call below takes its booked
									// branch, which shows the order number and hides the submit
									// button.
									order = entity;
									// The booked day (ordertime, its midnight in seconds) is scaled
									// to milliseconds in long arithmetic before adding the time of
									// day. With frame 0 the reminder lands at 10:00 (36,000,000 ms
									// later); any other frame lands at 13:00 (46,800,000 ms later).
									long time = order.getOrdertime() * 1000L;
									// Remind at 10:00 for the morning slot, 13:00 for the afternoon
									if (entity.getFrame() == 0) {
										time += 10 * 60 * 60 * 1000;
									} else {
										time += 13 * 60 * 60 * 1000;
									}
									// The notification id is the order id, so each booked order
									// gets its own reminder.
									LocalNotification localNotification = new LocalNotification()
											.setNotificationId(order.getId())
											.setTimestamp(time)
											.setTitle("【御森车管家】")
											.setContent("今日御森与您有约，我们随时恭候您的光临");
									ProjectGlobal.getPushService()
											.addLocalNotification(
													localNotification);
									showData();
								}

								@Override
								public void onFailure(int statusCode,
										String content) {
									Toast.show("预约失败");
								}

								@Override
								public void onException(Request request,
										Exception exception) {
									super.onException(request, exception);
									Toast.show("预约失败");
								}
							});
					Global.getHttpClient().send(orderRequest);
				}
			}
		});

		// Runs last because the draft path calls showData at once, and that needs every view and
		// aMap already bound.
		loadData();
	}

	@Override
	protected void onResume() {
		super.onResume();
		mapView.onResume();
	}

	@Override
	protected void onPause() {
		super.onPause();
		mapView.onPause();
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		mapView.onDestroy();
	}

	/**
	 * Fills business, operators, car, promotion, coupon, date and frame from one of two sources.
	 * In draft mode every value comes from OrderCache. Otherwise they come from the order-detail
	 * response and three follow-up requests.
	 */
	private void loadData() {
		if (orderid == -1) {
			// Only this path ever sets car. A fetched order therefore keeps car null, which is all
			// right because car is read only when submitting.
			car = OrderCache.getCar();
			operators = OrderCache.getOperators();
			promotion = OrderCache.getPromotion();
			coupon = OrderCache.getCoupon();
			date = OrderCache.getOrderDate();
			frame = OrderCache.getFrame();
			business = OrderCache.getBusiness();
			showData();
		} else {
			Request request = new CBSUserRequest(
					YSUrl.getOrderDetailUrl(orderid));
			request.setDecoder(new GsonDecoder<Order>(Order.class));
			request.setResponseHandler(new SimpleResponseHandler<Order>() {
				@Override
				public void onSuccess(Order entity) {
					order = entity;
					// date, frame and business are copied from the order so that showData reads
					// the same fields in both modes.
					date = order.getOrdertime();
					frame = order.getFrame();
					business = order.getOrderbusiness();
					// The three requests are sent independently, and their replies may come back
					// in any order. Each success calls showData, so the screen fills in piece by
					// piece.
					loadOperators();
					loadPromotion();
					loadCoupon();
					// This first redraw runs before any follow-up reply arrives, so promotion and
					// coupon show their "none" text, and shop name, address and map stay as laid
					// out.
					showData();
				}

				// On failure the fields keep their previous values and the screen is not redrawn;
				// only a toast tells the user.
				@Override
				public void onFailure(int statusCode, String content) {
					Toast.show("获取订单信息失败");
				}

				@Override
				public void onException(Request request, Exception exception) {
					super.onException(request, exception);
					Toast.show("获取订单信息失败");
				}
			});
			Global.getHttpClient().send(request);
		}
	}

	/**
	 * Needs order to be set, so it is only called from the order-detail success handler. Failure
	 * is ignored, which leaves operators null: no shop text, no map marker and a navigation button
	 * that does nothing.
	 */
	private void loadOperators() {
		Request request = new CBSUserRequest(
				YSUrl.getOperatorsDetailUrl(order.getOperatorid()));
		request.setDecoder(new GsonDecoder<Operators>(Operators.class));
		request.setResponseHandler(new SimpleResponseHandler<Operators>() {
			@Override
			public void onSuccess(Operators entity) {
				operators = entity;
				showData();
			}

			@Override
			public void onFailure(int statusCode, String content) {
			}

			@Override
			public void onException(Request request, Exception exception) {
				super.onException(request, exception);
			}
		});
		Global.getHttpClient().send(request);
	}

	private void loadPromotion() {
		// A promotion id of 0 means none. No request is sent, promotion stays null, and showData
		// shows the "no promotion" text.
		if (order.getPromotionid() != 0) {
			Request request = new CBSUserRequest(
					YSUrl.getPromotionsUrl(order.getPromotionid()));
			request.setDecoder(new GsonDecoder<Promotion>(Promotion.class));
			request.setResponseHandler(new SimpleResponseHandler<Promotion>() {
				@Override
				public void onSuccess(Promotion entity) {
					promotion = entity;
					showData();
				}

				@Override
				public void onFailure(int statusCode, String content) {
				}

				@Override
				public void onException(Request request, Exception exception) {
					super.onException(request, exception);
				}
			});
			Global.getHttpClient().send(request);
		}
	}

	/**
	 * Sends a request for whatever coupon id the order holds. coupon changes only when a reply
	 * decodes successfully; otherwise showData keeps the "no coupon" text.
	 */
	private void loadCoupon() {
		Request request = new CBSUserRequest(
				YSUrl.getCouponDetailUrl(order.getCouponsid()));
		request.setDecoder(new GsonDecoder<Coupon>(Coupon.class));
		request.setResponseHandler(new SimpleResponseHandler<Coupon>() {
			@Override
			public void onSuccess(Coupon entity) {
				coupon = entity;
				showData();
			}

			@Override
			public void onFailure(int statusCode, String content) {
			}

			@Override
			public void onException(Request request, Exception exception) {
				super.onException(request, exception);
			}
		});
		Global.getHttpClient().send(request);
	}

	/**
	 * Redraws every widget from the current fields and holds no state of its own, so it can run
	 * any number of times. It is called from the draft load, the order fetch, each follow-up load
	 * and a successful booking.
	 */
	private void showData() {
		// Draft: the first step ("wait") is red with a selected dot, the other two are grey, and
		// the submit button is visible.
		if (order == null) {
			statusView.setText("等待预约提交");
			numberView.setText("订单号:等待预约");
			waitTextView.setTextColor(getResources().getColor(
					R.color.font_red_d95455));
			waitPointView
					.setImageResource(R.mipmap.point_promotion_select);
			successTextView.setTextColor(getResources().getColor(
					R.color.font_gray_999999));
			successPointView
					.setImageResource(R.mipmap.point_promotion_unselect);
			finishTextView.setTextColor(getResources().getColor(
					R.color.font_gray_999999));
			finishPointView
					.setImageResource(R.mipmap.point_promotion_unselect);
			submitView.setVisibility(View.VISIBLE);
			statusView.setTextColor(getResources().getColor(
					R.color.font_dark_313131));
		} else {
			// Booked or fetched: the wait step always goes grey and submit is hidden. Then the
			// order status decides which later step, if any, is highlighted.
			statusView.setText(OrderStatusType.getName(order.getOrderstatus()));
			numberView.setText("订单号:" + order.getNumber());
			submitView.setVisibility(View.GONE);
			waitTextView.setTextColor(getResources().getColor(
					R.color.font_gray_999999));
			waitPointView
					.setImageResource(R.mipmap.point_promotion_unselect);
			// Created highlights the middle step, and Success highlights the last one. Any other
			// status leaves all three steps grey and turns the status text red.
			if (order.getOrderstatus() == OrderStatusType.Created.getValue()) {
				statusView.setTextColor(getResources().getColor(
						R.color.font_dark_313131));
				successTextView.setTextColor(getResources().getColor(
						R.color.font_red_d95455));
				successPointView
						.setImageResource(R.mipmap.point_promotion_select);
				finishTextView.setTextColor(getResources().getColor(
						R.color.font_gray_999999));
				finishPointView
						.setImageResource(R.mipmap.point_promotion_unselect);
			} else if (order.getOrderstatus() == OrderStatusType.Success.getValue()) {
				statusView.setTextColor(getResources().getColor(
						R.color.font_dark_313131));
				successTextView.setTextColor(getResources().getColor(
						R.color.font_gray_999999));
				successPointView
						.setImageResource(R.mipmap.point_promotion_unselect);
				finishTextView.setTextColor(getResources().getColor(
						R.color.font_red_d95455));
				finishPointView
						.setImageResource(R.mipmap.point_promotion_select);
			} else {
				statusView.setTextColor(getResources().getColor(
						R.color.font_red_d95455));
				successTextView.setTextColor(getResources().getColor(
						R.color.font_gray_999999));
				successPointView
						.setImageResource(R.mipmap.point_promotion_unselect);
				finishTextView.setTextColor(getResources().getColor(
						R.color.font_gray_999999));
				finishPointView
						.setImageResource(R.mipmap.point_promotion_unselect);
			}
		}

		// Any business value not listed below falls back to the wash icon.
		if (business == BusinessType.Wash.getValue()) {
			businessImageView.setImageResource(R.mipmap.icon_wash);
		} else if (business == BusinessType.Plated_Crystal.getValue()) {
			businessImageView.setImageResource(R.mipmap.icon_plated_crystal);
		} else if (business == BusinessType.Auto_Film.getValue()) {
			businessImageView.setImageResource(R.mipmap.icon_auto_film);
		} else if (business == BusinessType.Maintenance.getValue()) {
			businessImageView.setImageResource(R.mipmap.icon_maintenance);
		} else if (business == BusinessType.Repair.getValue()) {
			businessImageView.setImageResource(R.mipmap.icon_repair);
		} else if (business == BusinessType.Modified.getValue()) {
			businessImageView.setImageResource(R.mipmap.icon_modified);
		} else {
			businessImageView.setImageResource(R.mipmap.icon_wash);
		}
		businessView.setText(BusinessType.getName(business));
		// frame 0 adds the morning label to the date, and any other value adds the afternoon
		// label. This matches the 10:00 versus 13:00 reminder split.
		timeView.setText(F.Date.format(
				date,
				"yyyy年MM月dd日  " + (frame == 0 ? "上午" : "下午")));
		if (promotion == null) {
			promotionView.setText("未参加商家优惠活动");
		} else {
			promotionView.setText(promotion.getName());
		}

		if (coupon == null) {
			couponView.setText("未使用红包");
		} else {
			// A cash coupon shows its amount, so a denomination of 20 reads "- ¥20元". Any other
			// coupon type shows its description text instead.
			couponView
					.setText(coupon.getType() == CouponType.Cash.getValue() ? ("- ¥"
							+ coupon.getDenomination() + "元")
							: coupon.getDesc());
		}

		// While operators is null, the shop name, address and map keep whatever they showed
		// before.
		if (operators != null) {
			operatorView.setText(operators.getName());
			locationView.setText(operators.getAddress());
			// 以商家位置为中心
			aMap.moveCamera(CameraUpdateFactory.newLatLngZoom(
					new LatLng(operators.getLat(), operators.getLng()), 15));
			// 商家位置标记
			MarkerOptions markerOptions = new MarkerOptions();
			markerOptions.position(new LatLng(operators.getLat(), operators.getLng()));
			markerOptions.icon(BitmapDescriptorFactory
					.fromResource(R.mipmap.icon_location_b));
			aMap.addMarker(markerOptions);
		}
	}

	/**
	 * View references bound once in onCreate and written only by showData and the submit handler.
	 */
	private TextView businessView;
	private TextView timeView;
	private TextView promotionView;
	private TextView couponView;
	private TextView operatorView;
	private TextView locationView;
	private MapView mapView;
	private ImageView overView;
	private TextView statusView;
	private ImageView businessImageView;
	private ImageView waitPointView;
	private TextView waitTextView;
	private ImageView successPointView;
	private TextView successTextView;
	private ImageView finishPointView;
	private TextView finishTextView;
	private TextView numberView;
	private AMap aMap;
	private Button navigationView;
	private Button submitView;

	/**
	 * Booking state shared by loadData, the load callbacks, the submit click and showData.
	 * business holds a BusinessType value, and date uses the same units as Order.getOrdertime.
	 */
	private int business;
	private Operators operators;
	private Car car;
	private int date;
	/**
	 * 0 is the morning slot, and any other value is the afternoon slot.
	 */
	private int frame;
	private Promotion promotion;
	private Coupon coupon;

	/**
	 * Stays null until a booking succeeds or the order-detail request succeeds. Its null check
	 * drives both showData and the submit button.
	 */
	private Order order;
}
