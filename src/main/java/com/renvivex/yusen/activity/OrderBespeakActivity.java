/*
 * Runs the booking screen for one service type passed in the intent, where the user picks one of
 * six days and a morning or afternoon slot, sees the store on a map, and gets tips, a promotion
 * and a coupon. onCreate wires the views, builds the day cells and fires independent requests for
 * the store, coupons and, for washing only, weather. A successful store load calls refreshView,
 * which draws the selection, disables today's slots whose cut-off has passed, refetches tips and
 * promotion and rechecks the coupon. The shared date and time fields change through slot clicks
 * and through a one-second handler that runs between onResume and onPause and clears a today
 * selection once its cut-off passes. Submit copies the choices into OrderCache and leaves for the
 * next screen.
 */
package com.renvivex.yusen.activity;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.amap.api.maps.AMap;
import com.amap.api.maps.CameraUpdateFactory;
import com.amap.api.maps.MapView;
import com.amap.api.maps.model.BitmapDescriptorFactory;
import com.amap.api.maps.model.LatLng;
import com.amap.api.maps.model.MarkerOptions;
import com.renvivex.application.activity.CBSActivity;
import com.renvivex.applicationutils.Global;
import com.renvivex.module.user.network.CBSUserRequest;
import com.renvivex.network.Request;
import com.renvivex.network.SimpleResponseHandler;
import com.renvivex.network.decoder.GsonDecoder;
import com.renvivex.utils.F;
import com.renvivex.utils.S;
import com.renvivex.utils.ui.NoSpaceTextView;
import com.renvivex.utils.ui.Toast;
import com.renvivex.yusen.R;
import com.renvivex.yusen.entity.Coupon;
import com.renvivex.yusen.entity.Operators;
import com.renvivex.yusen.entity.Promotion;
import com.renvivex.yusen.entity.Tips;
import com.renvivex.yusen.entity.WashPoint;
import com.renvivex.yusen.entity.Weather;
import com.renvivex.yusen.type.BusinessType;
import com.renvivex.yusen.type.CouponStatusType;
import com.renvivex.yusen.type.CouponType;
import com.renvivex.yusen.url.YSUrl;
import com.renvivex.yusen.utils.OrderCache;
import com.google.gson.reflect.TypeToken;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.TimeZone;

public class OrderBespeakActivity extends CBSActivity {

    /**
     * Service type read from the intent; -1 means the extra was absent.
     */
    private int business = -1;
    /**
     * First store returned for this business, or null until it loads; while null, submit,
     * navigation and every cut-off check are skipped.
     */
    private Operators operators;
    /**
     * Chosen day as the seconds timestamp copied from a TimeHolder's tDate; 0 means no day is
     * chosen, and promotion and coupon checks then use the current time instead.
     */
    private int date = 0;
    /**
     * Chosen half day: -1 none, 0 morning, 1 afternoon; submit refuses while it is negative.
     */
    private int time = -1;
    private MapView mapView;
    private AMap aMap;

    private Button navigationView;
    private NoSpaceTextView nameView;
    private NoSpaceTextView locationView;
    /**
     * Day cells in display order, index 0 being today; refreshView and the timer both rely on that
     * order.
     */
    private List<TimeHolder> dates = new ArrayList<>();
    private LinearLayout dateView;
    private TextView titleView;
    private TextView descView;
    private TextView promotionNameView;
    private LinearLayout couponView;
    private TextView couponNameView;

    /**
     * First promotion for the chosen day, or null when there is none; handed to OrderCache on
     * submit.
     */
    private Promotion promotion;
    /**
     * Coupons from the last successful coupon request; checkCoupon chooses among these.
     */
    private List<Coupon> coupons = new ArrayList<>();

    private Button submitView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_order_bespeak);
        business = getIntent().getIntExtra("business", -1);
        // An absent business extra shows an error and closes the screen.
        if (business == -1) {
            Toast.show("错误的业务类型");
            finish();
        }
        findViewById(R.id.back).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                OrderBespeakActivity.this.finish();
            }
        });
        // Returning true consumes every touch this overlay receives, so those touches go no
        // further.
        findViewById(R.id.order_bespeak_map_over).setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                return true;
            }
        });
        titleView = (TextView) findViewById(R.id.activity_title);
        navigationView = (Button) findViewById(R.id.order_bespeak_navigation);
        nameView = (NoSpaceTextView) findViewById(R.id.order_bespeak_name);
        locationView = (NoSpaceTextView) findViewById(R.id.order_bespeak_location);
        dateView = (LinearLayout) findViewById(R.id.order_bespeak_time);
        descView = (TextView) findViewById(R.id.order_bespeak_desc);
        promotionNameView = (TextView) findViewById(R.id.order_bespeak_promotion_name);
        couponView = (LinearLayout) findViewById(R.id.order_bespeak_coupon);
        couponNameView = (TextView) findViewById(R.id.order_bespeak_coupon_name);
        submitView = (Button) findViewById(R.id.order_bespeak_submit);
        mapView = (MapView) findViewById(R.id.order_bespeak_map);
        // The MapView needs onCreate with the saved state before getMap; its other lifecycle calls
        // follow in onResume, onPause, onDestroy and onSaveInstanceState.
        mapView.onCreate(savedInstanceState);
        if (aMap == null) {
            aMap = mapView.getMap();
            aMap.setMyLocationEnabled(false);
            aMap.getUiSettings().setZoomControlsEnabled(false);
        }
        titleView.setText(BusinessType.getName(business));
        navigationView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Navigation does nothing until the operator has loaded.
                if (operators == null) {
                    return;
                }
                try {
                    // The Amap URI carries the store's name and coordinates; an exception from
                    // parseUri or startActivity, such as no app handling the scheme, is reported
                    // as the map app not being installed.
                    Intent intent = Intent.parseUri(String.format("androidamap://viewMap?poiname=%s&lat=%f&lon=%f", operators.getName(), operators.getLat(), operators.getLng()), Intent.URI_INTENT_SCHEME);
                    startActivity(intent);
                } catch (Exception e) {
                    e.printStackTrace();
                    Toast.show("您尚未安装高德地图");
                }
            }
        });
        couponView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(OrderBespeakActivity.this, CouponActivity.class);
                intent.putExtra("business", business);
                intent.putExtra("date", date);
                // Request code 1 is the one onActivityResult checks before rechecking the coupon.
                OrderBespeakActivity.this.startActivityForResult(intent, 1);
            }
        });
        submitView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (time < 0) {
                    Toast.show("请选择预约时间");
                } else if (operators == null) {
                    // The order needs the store, which has not loaded or failed to load.
                    Toast.show("获取店铺信息失败");
                } else {
                    // Choices reach the next screen through OrderCache, not intent extras; the
                    // coupon is already stored there by checkCoupon.
                    OrderCache.setBusiness(business);
                    OrderCache.setOrderDate(date);
                    OrderCache.setFrame(time);
                    OrderCache.setOperators(operators);
                    OrderCache.setPromotion(promotion);
                    // Washing, crystal plating and film go straight to order details; every other
                    // type first goes to car choice, which also receives the business type.
                    if (business == BusinessType.Wash.getValue() || business == BusinessType.Plated_Crystal.getValue() || business == BusinessType.Auto_Film.getValue()) {
                        Intent intent = new Intent(OrderBespeakActivity.this, OrderDetailActivity.class);
                        OrderBespeakActivity.this.finish();
                        OrderBespeakActivity.this.startActivity(intent);
                    } else {
                        Intent intent = new Intent(OrderBespeakActivity.this, CarChooseActivity.class);
                        intent.putExtra("business", business);
                        OrderBespeakActivity.this.finish();
                        OrderBespeakActivity.this.startActivity(intent);
                    }
                }
            }
        });
        // Day cells must exist before the weather response fills them and before refreshView walks
        // them; the three requests below may finish in any order.
        showDateView();
        loadOperators();
        loadCoupon();
        loadWeather();
    }

    @Override
    protected void onResume() {
        super.onResume();
        mapView.onResume();
        // Starts the one-second tick at once; onPause removes pending ticks so it stops while the
        // screen is hidden.
        timeHandler.sendEmptyMessage(0);
    }

    @Override
    protected void onPause() {
        super.onPause();
        mapView.onPause();
        timeHandler.removeMessages(0);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        mapView.onDestroy();
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        mapView.onSaveInstanceState(outState);
    }

    /**
     * Fetches the stores for this business; success shows the first one on the map and triggers
     * the first refreshView.
     */
    private void loadOperators() {
        Request request = new CBSUserRequest(YSUrl.getOperatorsUrl(business));
        request.setDecoder(new GsonDecoder(new TypeToken<List<Operators>>() {
        }.getType()));
        request.setResponseHandler(new SimpleResponseHandler<List<Operators>>() {
            @Override
            public void onSuccess(List<Operators> entity) {
                // Only the first operator in the list is used. An empty list leaves operators
                // null, which blocks submit and disables the cut-off checks.
                if (entity.size() == 0) {
                    Toast.show("获取店铺信息失败");
                } else {
                    operators = entity.get(0);
                    nameView.setText(operators.getName());
                    locationView.setText(operators.getAddress());
                    // Centres the map on the store at zoom 15 and marks it with a pin.
                    aMap.moveCamera(CameraUpdateFactory.newLatLngZoom(new LatLng(operators.getLat(), operators.getLng()), 15));
                    MarkerOptions markerOptions = new MarkerOptions();
                    markerOptions.position(new LatLng(operators.getLat(), operators.getLng()));
                    markerOptions.icon(BitmapDescriptorFactory.fromResource(R.mipmap.icon_location_b));
                    aMap.addMarker(markerOptions);
                    // This first refresh is also what first loads tips and promotion, so with no
                    // store they load only after a slot click.
                    refreshView();
                }
            }

            @Override
            public void onFailure(int code, String message) {
                Toast.show("获取店铺信息失败");
            }

            @Override
            public void onException(Request request, Exception e) {
                super.onException(request, e);
                Toast.show("获取店铺信息失败");
            }
        });
        Global.getHttpClient().send(request);
    }

    private void loadTips() {
        Request request = new CBSUserRequest(YSUrl.getTipsUrl(business));
        request.setDecoder(new GsonDecoder(Tips.class));
        request.setResponseHandler(new SimpleResponseHandler<Tips>() {
            @Override
            public void onSuccess(Tips entity) {
                // Failures and exceptions leave the description text as it was.
                descView.setText("提示:" + entity.getTips());
            }

            @Override
            public void onFailure(int code, String message) {
            }

            @Override
            public void onException(Request request, Exception e) {
                super.onException(request, e);
            }
        });
        Global.getHttpClient().send(request);
    }

    private void loadPromotion() {
        // With no day chosen, promotions are asked for the current time, cast to int seconds.
        Request request = new CBSUserRequest(YSUrl.getPromotionsUrl(business, date == 0 ? (int) S.getTimeStamp() : date));
        request.setDecoder(new GsonDecoder(new TypeToken<List<Promotion>>() {
        }.getType()));
        request.setResponseHandler(new SimpleResponseHandler<List<Promotion>>() {
            @Override
            public void onSuccess(List<Promotion> entity) {
                if (entity.size() > 0) {
                    promotion = entity.get(0);
                    promotionNameView.setText(promotion.getName());
                } else {
                    promotion = null;
                    promotionNameView.setText("暂无商家促销活动");
                }
            }

            @Override
            public void onFailure(int code, String message) {
            }

            @Override
            public void onException(Request request, Exception e) {
                super.onException(request, e);
            }
        });
        Global.getHttpClient().send(request);
    }

    private void loadCoupon() {
        Request request = new CBSUserRequest(YSUrl.getCouponUrl(business));
        request.setDecoder(new GsonDecoder(new TypeToken<List<Coupon>>() {
        }.getType()));
        request.setResponseHandler(new SimpleResponseHandler<List<Coupon>>() {
            @Override
            public void onSuccess(List<Coupon> entity) {
                // Replaces rather than appends, so each response fully defines the candidate list.
                coupons.clear();
                coupons.addAll(entity);
                checkCoupon();
            }

            @Override
            public void onFailure(int code, String message) {
            }

            @Override
            public void onException(Request request, Exception e) {
                super.onException(request, e);
            }
        });
        Global.getHttpClient().send(request);
    }

    private void loadWeather() {
        // Weather is fetched and shown only for the washing service.
        if (business == BusinessType.Wash.getValue()) {
            Request request = new CBSUserRequest(YSUrl.getWeatherUrl());
            request.setDecoder(new GsonDecoder(WashPoint.class));
            request.setResponseHandler(new SimpleResponseHandler<WashPoint>() {
                @Override
                public void onSuccess(WashPoint entity) {
                    List<Weather> weathers = entity.getWeathers();
                    // Forecast entries are matched to day cells by index, so entry 0 goes on
                    // today's cell.
                    for (int i = 0; i < dates.size(); i++) {
                        TimeHolder holder = dates.get(i);
                        // Every cell's icon is made visible, but cells beyond the forecast count
                        // get no image from this loop.
                        holder.weatherView.setVisibility(View.VISIBLE);
                        if (i < weathers.size()) {
                            Weather weather = weathers.get(i);
                            holder.weatherView.setBackgroundResource(getWeatherResource(weather.getWeatherindex()));
                        }
                    }
                }

                @Override
                public void onFailure(int code, String message) {
                }

                @Override
                public void onException(Request request, Exception e) {
                    super.onException(request, e);
                }
            });
            Global.getHttpClient().send(request);
        }
    }

    /**
     * Maps weather index 1 to 6 to its icon; any other index returns 0, which clears the
     * background.
     */
    private int getWeatherResource(int weatherindex) {
        return weatherindex == 1 ? R.mipmap.icon_weather_sunny : weatherindex == 2 ? R.mipmap.icon_weather_overcast : weatherindex == 3 ? R.mipmap.icon_weather_rain : weatherindex == 4 ? R.mipmap.icon_weather_snow : weatherindex == 5 ? R.mipmap.icon_weather_fog : weatherindex == 6 ? R.mipmap.icon_weather_sandwind : 0;

    }

    /**
     * Keeps the coupon in OrderCache if it is still usable on the chosen day, otherwise picks a
     * new one from the list. Usable means status UnUsed and effecttime <= now < deadtime, where
     * now is the chosen day or the current time.
     */
    private void checkCoupon() {
        Coupon coupon = OrderCache.getCoupon();
        int now = date == 0 ? (int) S.getTimeStamp() : date;
        if (coupon != null) {
            //已经选中了优惠券，如果不可用则清除优惠券
            if (coupons.size() == 0) {
                //优惠券全部不可用
                if (coupon.getStatus() != CouponStatusType.UnUsed.getValue() || coupon.getEffecttime() > now || coupon.getDeadtime() <= now) {
                    OrderCache.setCoupon(null);
                    showCoupon();
                    return;
                } else {
                    showCoupon();
                    return;
                }
            } else {
                // With a non-empty list the selected coupon is kept only if an entry with the same
                // id passes the test; otherwise it is dropped and a replacement is chosen.
                for (Coupon c : coupons) {
                    if (c.getId() == coupon.getId() && c.getStatus() == CouponStatusType.UnUsed.getValue() && c.getEffecttime() <= now && c.getDeadtime() > now) {
                        showCoupon();
                        return;
                    }
                }
                // The selected coupon is no longer usable; pick another one below
                coupon = null;
                OrderCache.setCoupon(null);
            }
        }
        // A usable Business-type coupon wins at once; otherwise the largest denomination wins and
        // ties keep the earlier one. For example, usable cash coupons of 5, 10 and 10 choose the
        // first 10; with none usable the cache is set to null.
        for (Coupon c : coupons) {
            if (c.getStatus() == CouponStatusType.UnUsed.getValue() && c.getEffecttime() <= now && c.getDeadtime() > now) {
                if (c.getType() == CouponType.Business.getValue()) {
                    coupon = c;
                    OrderCache.setCoupon(coupon);
                    showCoupon();
                    return;
                }
                if (coupon == null) {
                    coupon = c;
                } else if (coupon.getDenomination() < c.getDenomination()) {
                    coupon = c;
                }
            }
        }
        OrderCache.setCoupon(coupon);
        showCoupon();
    }

    /**
     * Shows the coupon in OrderCache: gray placeholder text with no background when null, name
     * plus denomination in yuan for Cash coupons, and the description for other types.
     */
    private void showCoupon() {
        Coupon coupon = OrderCache.getCoupon();
        if (coupon == null) {
            couponNameView.setText("暂无可用优惠券");
            couponNameView.setTextColor(getResources().getColor(R.color.font_gray_999999));
            couponNameView.setBackgroundResource(0);
        } else {
            if (coupon.getType() == CouponType.Cash.getValue()) {
                couponNameView.setText(coupon.getName() + " " + coupon.getDenomination() + "元");
                couponNameView.setTextColor(getResources().getColor(R.color.white));
                couponNameView.setBackgroundResource(R.mipmap.icon_promotion_coupon);
            } else {
                couponNameView.setText(coupon.getDesc());
                couponNameView.setTextColor(getResources().getColor(R.color.white));
                couponNameView.setBackgroundResource(R.mipmap.icon_promotion_coupon);
            }
        }
    }


    /**
     * Builds six cells for today and the next five days, each remembering its day-start timestamp;
     * the TimeHolder constructor adds each cell to dateView.
     */
    private void showDateView() {
        for (int i = 0; i < 6; i++) {
            View view = getLayoutInflater().inflate(R.layout.listitem_order_bespeak_time, dateView, false);
            TimeHolder holder = new TimeHolder(view);
            // Formatting now as yyyy-MM-dd and parsing it with a Shanghai calendar gives that
            // date's midnight; if parsing fails the current instant is used instead.
            String dateText = F.Date.format(S.getTimeStamp(), "yyyy-MM-dd");
            Date date;
            try {
                SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd");
                format.setCalendar(Calendar.getInstance(TimeZone.getTimeZone("Asia/Shanghai")));
                date = format.parse(dateText);
            } catch (ParseException e) {
                e.printStackTrace();
                date = new Date();
            }

            // Days are added with a default-zone Calendar starting from that midnight.
            Calendar calendar = Calendar.getInstance();
            calendar.setTime(date);
            calendar.add(Calendar.DAY_OF_MONTH, i);
            // Milliseconds become seconds, the unit compared against S.getTimeStamp elsewhere.
            double dayStamp = calendar.getTime().getTime() / 1000.0;
            holder.weekView.setText(F.Date.format(dayStamp, "E"));
            if (i == 0) {
                holder.timeView.setText("今天");
            } else {
                holder.timeView.setText(F.Date.format(dayStamp, "MM-dd"));
            }
            // The int cast truncates the seconds value; this is the exact value a slot click
            // copies into date.
            holder.tDate = (int) dayStamp;
            dates.add(holder);
        }
    }

    /**
     * Redraws all cells from date and time, then reloads tips and promotion and rechecks the
     * coupon for the new day. It may clear the selection and call itself once, returning early so
     * those loads run only in the inner call.
     */
    private void refreshView() {
        for (int i = 0; i < dates.size(); i++) {
            TimeHolder holder = dates.get(i);
            // Only the cell whose tDate equals date is framed; its chosen half is filled red and
            // made unclickable, while the other half stays clickable for switching.
            if (holder.tDate == date) {
                holder.itemView.setBackgroundResource(R.mipmap.frame_red);
                if (time == 0) {//0上午，1下午
                    holder.amView.setBackgroundResource(R.color.font_red_d95455);
                    holder.pmView.setBackgroundResource(R.drawable.button_car_add);
                    holder.amView.setTextColor(getResources().getColor(R.color.white));
                    holder.pmView.setTextColor(getResources().getColor(R.color.font_dark_313131));
                    holder.amView.setClickable(false);
                    holder.pmView.setClickable(true);
                } else {
                    holder.amView.setBackgroundResource(R.drawable.button_car_add);
                    holder.pmView.setBackgroundResource(R.color.font_red_d95455);
                    holder.pmView.setTextColor(getResources().getColor(R.color.white));
                    holder.amView.setTextColor(getResources().getColor(R.color.font_dark_313131));
                    holder.amView.setClickable(true);
                    holder.pmView.setClickable(false);
                }
            } else {
                holder.itemView.setBackgroundResource(0);
                holder.amView.setBackgroundResource(R.drawable.button_car_add);
                holder.pmView.setBackgroundResource(R.drawable.button_car_add);
                holder.pmView.setTextColor(getResources().getColor(R.color.font_dark_313131));
                holder.amView.setTextColor(getResources().getColor(R.color.font_dark_313131));
                holder.amView.setClickable(true);
                holder.pmView.setClickable(true);
            }
            // Cut-offs apply only to today's cell and need the store's noonendtime and dayendtime,
            // which are added to the day start as offsets.
            if (i == 0 && operators != null) {
                if (holder.tDate == date) {
                    // If today's chosen half has already closed, the selection resets to none and
                    // the redraw restarts so no cell shows a closed slot as chosen.
                    if (time == 0 && S.getTimeStamp() > holder.tDate + operators.getNoonendtime()) {
                        date = 0;
                        time = -1;
                        refreshView();
                        return;
                    } else if (time == 1 && S.getTimeStamp() > holder.tDate + operators.getDayendtime()) {
                        date = 0;
                        time = -1;
                        refreshView();
                        return;
                    }
                }
                // For example, with a noonendtime of 43200 seconds the morning slot grays out and
                // ignores clicks once now passes midnight plus twelve hours.
                if (S.getTimeStamp() > holder.tDate + operators.getNoonendtime()) {
                    holder.amView.setBackgroundResource(0);
                    holder.amView.setTextColor(getResources().getColor(R.color.font_gray_999999));
                    holder.amView.setClickable(false);
                }
                if (S.getTimeStamp() > holder.tDate + operators.getDayendtime()) {
                    holder.pmView.setBackgroundResource(0);
                    holder.pmView.setTextColor(getResources().getColor(R.color.font_gray_999999));
                    holder.pmView.setClickable(false);
                }
            }
        }
        // Every redraw sends two requests, so each slot click or cut-off reset refetches tips and
        // promotion.
        loadTips();
        loadPromotion();
        checkCoupon();
    }

    /**
     * Holds the views of one day cell and its day-start timestamp; its click handlers write the
     * activity's date and time.
     */
    private class TimeHolder {
        public int tDate = 0;
        public View itemView;
        public LinearLayout backView;
        public TextView weekView;
        public ImageView weatherView;
        public TextView timeView;
        public TextView amView;
        public TextView pmView;

        public TimeHolder(View view) {
            itemView = view;
            backView = (LinearLayout) itemView.findViewById(R.id.item_back);
            weekView = (TextView) itemView.findViewById(R.id.item_week);
            weatherView = (ImageView) itemView.findViewById(R.id.item_weather);
            timeView = (TextView) itemView.findViewById(R.id.item_date);
            amView = (TextView) itemView.findViewById(R.id.item_am);
            pmView = (TextView) itemView.findViewById(R.id.item_pm);
            amView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Clicking copies this cell's day into date and sets morning.
                    date = tDate;
                    time = 0;
                    timeHandler.removeMessages(0);
                    // A day starting at or before now is today, so ticking restarts to watch its
                    // cut-off; future days have no cut-off, so ticking stops.
                    if (date <= S.getTimeStamp()) {
                        timeHandler.sendEmptyMessage(0);
                    } else {
                        timeHandler.removeMessages(0);
                    }
                    refreshView();
                }
            });
            pmView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Same as the morning handler but selects the afternoon.
                    date = tDate;
                    time = 1;
                    timeHandler.removeMessages(0);
                    if (date <= S.getTimeStamp()) {
                        timeHandler.sendEmptyMessage(0);
                    } else {
                        timeHandler.removeMessages(0);
                    }
                    refreshView();
                }
            });
            dateView.addView(itemView);
        }
    }

    /**
     * Created on the main thread during field initialisation, so it handles messages on that
     * thread's looper.
     */
    private Handler timeHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            // Reposting first keeps the one-second tick running whatever the checks below do; only
            // removeMessages stops it.
            timeHandler.sendEmptyMessageDelayed(0, 1000);
            // Checks only when a day is chosen, that day has started, the cells exist and the
            // store is loaded; the chosen half is then compared against today's cut-offs.
            if (date != 0 && date <= S.getTimeStamp() && dates.size() > 0 && operators != null) {
                TimeHolder holder = dates.get(0);
                if (S.getTimeStamp() > holder.tDate + operators.getNoonendtime() && time == 0) {
                    time = -1;
                    date = 0;
                    refreshView();
                } else if (S.getTimeStamp() > holder.tDate + operators.getDayendtime() && time == 1) {
                    time = -1;
                    date = 0;
                    refreshView();
                }
            }
        }
    };

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // A successful return from the coupon screen rechecks whatever coupon OrderCache now holds
        // against the chosen day.
        if (resultCode == RESULT_OK) {
            if (requestCode == 1) {
                checkCoupon();
            }
        }
    }
}
