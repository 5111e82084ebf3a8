/*
 * Lets the user pick one of their cars for an order in progress, then moves on to the order detail
 * screen. onCreate reads the business type from the intent and reuses any car already held in
 * OrderCache. onResume reloads the user's car list each time the screen becomes visible, such as
 * after returning from adding a car, and showCars rebuilds one row per car plus a final add-car
 * row. The chosen car lives in the field car, which the load callback, row clicks, checkCar
 * highlighting and the submit button all share. Submit writes that car back to OrderCache.
 */
package com.renvivex.yusen.activity;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.renvivex.application.activity.CBSActivity;
import com.renvivex.applicationutils.Global;
import com.renvivex.module.user.network.CBSUserRequest;
import com.renvivex.network.Request;
import com.renvivex.network.SimpleResponseHandler;
import com.renvivex.network.decoder.GsonDecoder;
import com.renvivex.utils.F;
import com.renvivex.utils.ui.Toast;
import com.renvivex.yusen.R;
import com.renvivex.yusen.entity.Car;
import com.renvivex.yusen.type.BusinessType;
import com.renvivex.yusen.url.YSUrl;
import com.renvivex.yusen.utils.OrderCache;
import com.renvivex.yusen.utils.QiniuPath;
import com.google.gson.reflect.TypeToken;

import java.util.ArrayList;
import java.util.List;

public class CarChooseActivity extends CBSActivity {

    /**
     * -1 means the "business" extra was absent, which the check in onCreate treats as an error.
     */
    private int business = -1;

    private LinearLayout listView;
    private Button submitView;

    private List<Car> cars = new ArrayList<>();
    private List<CarHolder> carHolders = new ArrayList<>();

    /**
     * Starts as an empty Car rather than null, so the submit check and checkCar can call getId()
     * before anything is chosen.
     */
    private Car car = new Car();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_car_choose);

        business = getIntent().getIntExtra("business", -1);
        if (business == -1) {
            // finish() only asks for the screen to close, so onCreate still runs on and sets up
            // the views below.
            Toast.show("错误的业务类型");
            finish();
        }

        //----------------------------------
        // 初始化以及标签部分
        //----------------------------------

        findViewById(R.id.back).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                finish();
            }
        });

        //----------------------------------
        // 车辆信息部分
        //----------------------------------

        if (OrderCache.getCar() != null) {
            // Reusing the cached car keeps an earlier choice selected when this screen is opened
            // again for the same order.
            car = OrderCache.getCar();
        }

        listView = (LinearLayout)findViewById(R.id.car_choose_list);
        submitView = (Button)findViewById(R.id.car_choose_submit);
        submitView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // An id of 0 or less means no real car is chosen. Only repair, maintenance and
                // modified business types insist on a car; any other type goes on with whatever
                // car holds.
                if (car.getId() <= 0 && (business == BusinessType.Repair.getValue()
                || business == BusinessType.Maintenance.getValue()
                || business == BusinessType.Modified.getValue())) {
                    Toast.show("请选择车辆");
                    return;
                }

                // The choice travels through OrderCache, not the intent. Finishing before starting
                // the next screen takes this screen off the back stack.
                OrderCache.setCar(car);
                Intent intent = new Intent(CarChooseActivity.this, OrderDetailActivity.class);
                finish();
                startActivity(intent);
            }
        });
    }

    //----------------------------------
    // 车辆信息部分
    //----------------------------------

    @Override
    protected void onResume() {
        super.onResume();

        loadCar();
    }

    /**
     * Asks for the user's cars, with Gson decoding the reply as a List<Car>; the result replaces
     * the rows on screen.
     */
    private void loadCar() {
        // 获取车辆详情列表
        Request request = new CBSUserRequest(YSUrl.getCarUrl());
        request.setDecoder(new GsonDecoder(new TypeToken<List<Car>>(){}.getType()));
        request.setResponseHandler(new SimpleResponseHandler<List<Car>>() {
            @Override
            public void onSuccess(List<Car> entity) {
                // The screen may have been left (back or submit) while the request ran.
                if (isFinishing()) {
                    return;
                }
                // The list is cleared and refilled rather than replaced, so the field keeps the
                // same object.
                cars.clear();
                cars.addAll(entity);

                // The first car is chosen only if none is chosen yet. With a cached car of id 5
                // and a reply of [7, 5], car 5 stays selected. With no cached car, car 7 is
                // picked. An empty reply leaves car as it was.
                if ((car == null || car.getId() <= 0) && !entity.isEmpty()) {
                    car = entity.get(0);
                }

                showCars();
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

    /**
     * Rebuilds the whole list from cars: one inflated row and CarHolder per car, then the
     * selection highlight, then the add-car row last.
     */
    private void showCars() {
        // Both the views and the holders are cleared, so the reload on every onResume does not
        // stack duplicate rows.
        listView.removeAllViews();
        carHolders.clear();

        // 第一步，加入已有的车辆信息
        for (Car rowCar : cars) {
            // 首先生成一个item
            View view = getLayoutInflater().inflate(R.layout.listitem_car_choose_car, listView, false);
            listView.addView(view);

            CarHolder carHolder = new CarHolder(view);
            carHolders.add(carHolder);

            // 根据车辆的图片类型，选择默认的图片或者是车辆照片
            FrameLayout.LayoutParams params = (FrameLayout.LayoutParams)carHolder.imageView.getLayoutParams();
            // The image is half as tall as the list is wide; a width of 1080 gives a height of
            // 540. Before the list has been laid out, getWidth() returns 0.
            params.height = listView.getWidth() / 2;
            carHolder.imageView.setLayoutParams(params);

            // A non-empty uploaded image wins; otherwise the car's default image is used. Either
            // way, a failed load shows the gray colour.
            if (rowCar.getImage() != null && !rowCar.getImage().equals("")) {
                Glide.with(this)
                    .load(QiniuPath.getCarImagePath(rowCar.getImage()))
                    .error(R.color.default_image_gray)
                    .into(carHolder.imageView);
            } else {
                Glide.with(this)
                    .load(QiniuPath.getCarImagePath(rowCar.getDefaultimage()))
                    .error(R.color.default_image_gray)
                    .into(carHolder.imageView);
            }

            carHolder.nameView.setText(rowCar.getBrandname());
            carHolder.modelView.setText(rowCar.getModelname());
            // 设置保养信息
            if (rowCar.getLastmaintenancetime() == 0) {
                carHolder.time1View.setText("暂无");
            } else {
                carHolder.time1View.setText(F.Date.format(rowCar.getLastmaintenancetime(), "yyyy-MM-dd"));
            }
            carHolder.km1View.setText(rowCar.getLastmaintenancemileage() + " 公里");

            if (rowCar.getNextmaintenancetime() == 0) {
                carHolder.time2View.setText("暂无");
            } else {
                carHolder.time2View.setText(F.Date.format(rowCar.getNextmaintenancetime(), "yyyy-MM-dd"));
            }
            carHolder.km2View.setText(rowCar.getNextmaintenancemileage() + " 公里");

            // The tag ties the row to its Car; checkCar and the row's click listener read it back
            // from there.
            carHolder.itemView.setTag(rowCar);
        }

        // Must run after the loop, once every holder is in carHolders, so all rows get their
        // colours.
        checkCar();

        // 最后一步，加入添加车辆的最后一个item
        View addView = getLayoutInflater().inflate(R.layout.listitem_car_add, listView, false);
        LinearLayout backView = (LinearLayout)addView.findViewById(R.id.item_background);
        LinearLayout.LayoutParams params = (LinearLayout.LayoutParams)backView.getLayoutParams();
        params.height = listView.getWidth() / 2;
        backView.setLayoutParams(params);

        listView.addView(addView);

        // Opens the add screen; when the user returns, onResume reloads the list, which then
        // includes the new car.
        addView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent intent = new Intent(CarChooseActivity.this, CarAddActivity.class);
                startActivity(intent);
            }
        });
    }

    /**
     * Matches by id, not by reference, because a car taken from OrderCache is a different object
     * from the freshly decoded ones. Each matching row gets the selected images and white and
     * black text; every other row gets the unselected look.
     */
    private void checkCar() {
        // 选择当前车辆
        for (CarHolder carHolder : carHolders) {
            Car c = (Car)carHolder.itemView.getTag();
            if (c.getId() == car.getId()) {
                carHolder.backView.setImageResource(R.mipmap.image_over_car_select);
                carHolder.checkView.setImageResource(R.mipmap.tab_car_choose_select);
                carHolder.nameView.setTextColor(getResources().getColor(R.color.white));
                carHolder.label1View.setTextColor(getResources().getColor(R.color.white));
                carHolder.label2View.setTextColor(getResources().getColor(R.color.white));
                carHolder.time1View.setTextColor(getResources().getColor(R.color.default_black_50));
                carHolder.km1View.setTextColor(getResources().getColor(R.color.default_black_50));
                carHolder.time2View.setTextColor(getResources().getColor(R.color.default_black_50));
                carHolder.km2View.setTextColor(getResources().getColor(R.color.default_black_50));
            } else {
                carHolder.backView.setImageResource(R.mipmap.image_over_car_unselect);
                carHolder.checkView.setImageResource(R.mipmap.tab_car_choose_unselect);
                carHolder.nameView.setTextColor(getResources().getColor(R.color.font_dark_313131));
                carHolder.label1View.setTextColor(getResources().getColor(R.color.font_dark_313131));
                carHolder.label2View.setTextColor(getResources().getColor(R.color.font_dark_313131));
                carHolder.time1View.setTextColor(getResources().getColor(R.color.default_white_50));
                carHolder.km1View.setTextColor(getResources().getColor(R.color.default_white_50));
                carHolder.time2View.setTextColor(getResources().getColor(R.color.default_white_50));
                carHolder.km2View.setTextColor(getResources().getColor(R.color.default_white_50));
            }
        }
    }

    /**
     * Holds the views of one car row. Its click listener changes the shared car field in the
     * activity.
     */
    private class CarHolder {

        public View itemView;
        public ImageView imageView;
        public ImageView backView;
        public ImageView checkView;
        public TextView nameView;
        public TextView modelView;
        public TextView label1View;
        public TextView time1View;
        public TextView km1View;
        public TextView label2View;
        public TextView time2View;
        public TextView km2View;

        public CarHolder(View itemView) {
            this.itemView = itemView;
            this.imageView = (ImageView)itemView.findViewById(R.id.item_image);
            this.backView = (ImageView)itemView.findViewById(R.id.item_back);
            this.checkView = (ImageView)itemView.findViewById(R.id.item_check);
            this.nameView = (TextView)itemView.findViewById(R.id.item_name);
            this.modelView = (TextView)itemView.findViewById(R.id.item_model);
            this.label1View = (TextView)itemView.findViewById(R.id.item_label_1);
            this.time1View = (TextView)itemView.findViewById(R.id.item_date_1);
            this.km1View = (TextView)itemView.findViewById(R.id.item_km_1);
            this.label2View = (TextView)itemView.findViewById(R.id.item_label_2);
            this.time2View = (TextView)itemView.findViewById(R.id.item_date_2);
            this.km2View = (TextView)itemView.findViewById(R.id.item_km_2);
            // A tap only changes car and repaints the highlight; nothing is reloaded. Rows without
            // a Car tag are ignored.
            this.itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    Car c = (Car)view.getTag();
                    if (c != null) {
                        car = c;
                        checkCar();
                    }
                }
            });
        }

    }

}
