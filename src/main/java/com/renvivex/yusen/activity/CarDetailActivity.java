/*
 * Shows one car's details and service history, lets the user replace its photo, and starts a
 * maintenance or repair booking for it. onCreate needs a non-zero "id" extra, wires the views and
 * clicks, and then sends two separate requests: loadCar fills car and the header through showCar,
 * and loadMaintain fills carMaintains and the history list through showCarMaintain. A photo change
 * runs capture, then an upload to the store service under a generated name, then a PATCH of the
 * car record with that name, while the preview switches to the new picture at once. The booking
 * buttons reset OrderCache, store whatever car has loaded by then, and open OrderBespeakActivity.
 */
package com.renvivex.yusen.activity;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.renvivex.application.activity.CBSActivity;
import com.renvivex.application.activity.CBSSimpleActivityResultHandler;
import com.renvivex.applicationutils.Global;
import com.renvivex.capture.CaptureModule;
import com.renvivex.cloudstorage.StoreServiceHandler;
import com.renvivex.module.user.UserModule;
import com.renvivex.module.user.network.CBSUserRequest;
import com.renvivex.network.Request;
import com.renvivex.network.SimpleResponseHandler;
import com.renvivex.network.decoder.GsonDecoder;
import com.renvivex.utils.F;
import com.renvivex.utils.ui.Toast;
import com.renvivex.yusen.R;
import com.renvivex.yusen.dialog.CarMaintainDialogFragment;
import com.renvivex.yusen.entity.Car;
import com.renvivex.yusen.entity.CarMaintain;
import com.renvivex.yusen.type.BusinessType;
import com.renvivex.yusen.url.YSUrl;
import com.renvivex.yusen.utils.OrderCache;
import com.renvivex.yusen.utils.ProjectGlobal;
import com.renvivex.yusen.utils.QiniuPath;
import com.google.gson.reflect.TypeToken;
import com.squareup.okhttp.FormEncodingBuilder;
import com.squareup.okhttp.RequestBody;

import java.io.File;
import java.util.ArrayList;
import java.util.Hashtable;
import java.util.List;

public class CarDetailActivity extends CBSActivity {

    /**
     * 0 means no car; every request URL in this screen is built from this id.
     */
    private int carid = 0;

    private ImageView imageView;
    private TextView nameView, modelView, insuranceexpiretimeView, nextastimeView, lastmaintenancetimeView,
    lastmaintenancemileageView, nextmaintenancetimeView, nextmaintenancemileageView;
    private LinearLayout listView, maintenanceView, repairView;

    private List<CarMaintain> carMaintains = new ArrayList<>();
    /**
     * Stays null until loadCar succeeds; showCar, the PATCH form and the booking buttons all read
     * it.
     */
    private Car car;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_car_detail);

        // 获取车辆信息
        carid = getIntent().getIntExtra("id", 0);
        // 0 marks a missing "id" extra. finish() does not end onCreate, so it returns here and
        // neither load below is sent.
        if (carid == 0) {
            Toast.show("错误的车辆信息");
            finish();
            return;
        }

        findViewById(R.id.back).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });

        imageView = (ImageView)findViewById(R.id.car_detail_image);
        nameView = (TextView)findViewById(R.id.car_detail_name);
        modelView = (TextView)findViewById(R.id.car_detail_model);
        insuranceexpiretimeView = (TextView)findViewById(R.id.car_detail_insuranceexpiretime);
        nextastimeView = (TextView)findViewById(R.id.car_detail_nextastime);
        lastmaintenancetimeView = (TextView)findViewById(R.id.car_detail_lastmaintenancetime);
        lastmaintenancemileageView = (TextView)findViewById(R.id.car_detail_lastmaintenancemileage);
        nextmaintenancetimeView = (TextView)findViewById(R.id.car_detail_nextmaintenancetime);
        nextmaintenancemileageView = (TextView)findViewById(R.id.car_detail_nextmaintenancemileage);
        listView = (LinearLayout)findViewById(R.id.car_detail_list);
        maintenanceView = (LinearLayout)findViewById(R.id.car_detail_maintenance);
        repairView = (LinearLayout)findViewById(R.id.car_detail_repair);

        imageView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The captured result's Uri path is used as a local file both for the upload and
                // for the preview.
                CaptureModule.capture(CarDetailActivity.this, 500, 200, new CBSSimpleActivityResultHandler() {
                    @Override
                    public void onSuccess(int requestCode, Intent intent) {
                        // 图片上传
                        final String imageName = String.format("yusen_carimage_%d_%d", UserModule.getUser().getId(), System.currentTimeMillis());
                        Uri uri = intent.getData();
                        File file = new File(uri.getPath());

                        // The upload is keyed by imageName, and the PATCH below stores that same
                        // name, not the key or path the store hands back.
                        ProjectGlobal.getStoreService().upload(imageName, "yusen", "carimage", new Hashtable<String, String>(), file, new StoreServiceHandler() {
                            @Override
                            public void onProgress(String key, String path, double percent) {

                            }

                            @Override
                            public void onSuccess(String key, String path, String data) {
                                // PATCH with a form-encoded body to the change URL for this carid.
                                // The car's own brand and model go along once its details have
                                // loaded; without them the server keeps the ones it has.
                                Request request = new CBSUserRequest(YSUrl.getCarChangeUrl(carid));
                                FormEncodingBuilder form = new FormEncodingBuilder();
                                if (car != null) {
                                    form.add("brandid", "" + car.getBrandid())
                                            .add("modelid", "" + car.getModelid());
                                }
                                RequestBody requestBody = form
                                        .add("image", imageName == null ? "" : imageName)
                                        .build();
                                request.patch(requestBody);
                                request.setResponseHandler(new SimpleResponseHandler() {
                                    @Override
                                    public void onSuccess(Object entity) {
                                        Toast.show("车辆图片更改成功");
                                    }

                                    @Override
                                    public void onFailure(int code, String message) {
                                        Toast.show("车辆图片更改失败");
                                    }

                                    @Override
                                    public void onException(Request request, Exception e) {
                                        super.onException(request, e);
                                        Toast.show("车辆图片更改失败");
                                    }
                                });

                                Global.getHttpClient().send(request);
                            }

                            @Override
                            public void onException(String key, String path, Exception e) {
                                Toast.show("图片上传失败");
                            }
                        });

                        // The preview switches right away, before the upload or PATCH finishes and
                        // whatever their outcome.
                        Glide.with(CarDetailActivity.this).load(uri).into(imageView);
                    }

                    @Override
                    public void onCancel(int requestCode, Intent intent) {

                    }
                });
            }
        });

        maintenanceView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Clearing earlier order data before storing this car means a new booking starts
                // with only the car set.
                OrderCache.reset();
                OrderCache.setCar(car);

                Intent intent = new Intent(CarDetailActivity.this, OrderBespeakActivity.class);
                // The business type goes under the same "business" key that CarChooseActivity
                // reads.
                intent.putExtra("business", BusinessType.Maintenance.getValue());
                startActivity(intent);
            }
        });

        repairView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                OrderCache.reset();
                OrderCache.setCar(car);

                Intent intent = new Intent(CarDetailActivity.this, OrderBespeakActivity.class);
                intent.putExtra("business", BusinessType.Repair.getValue());
                startActivity(intent);
            }
        });

        // The two loads are independent, and either may finish first, since each fills its own
        // part of the screen.
        loadCar();
        loadMaintain();
    }

    private void loadCar() {
        // 获取车辆详情 API
        Request request = new CBSUserRequest(YSUrl.getCarDetailUrl(carid));
        request.setDecoder(new GsonDecoder(Car.class));
        request.setResponseHandler(new SimpleResponseHandler<Car>() {
            @Override
            public void onSuccess(Car entity) {
                // The screen may have been left while the request ran.
                if (isFinishing()) {
                    return;
                }
                car = entity;
                showCar();
            }

            @Override
            public void onFailure(int code, String message) {
                Toast.show("获取车辆信息失败");
            }

            @Override
            public void onException(Request request, Exception e) {
                super.onException(request, e);
                Toast.show("获取车辆信息失败");
            }
        });
        Global.getHttpClient().send(request);
    }

    /**
     * Gets the service records for this car as a List<CarMaintain>. Failures are silent and leave
     * any earlier list showing.
     */
    private void loadMaintain() {
        // 获取车辆保养记录列表
        Request request = new CBSUserRequest(YSUrl.getCarMaintainUrl(carid));
        request.setDecoder(new GsonDecoder(new TypeToken<List<CarMaintain>>(){}.getType()));
        request.setResponseHandler(new SimpleResponseHandler<List<CarMaintain>>() {
            @Override
            public void onSuccess(List<CarMaintain> entity) {
                // Replacing the contents keeps the same list object, so a repeat load shows only
                // the latest records.
                carMaintains.clear();
                carMaintains.addAll(entity);

                showCarMaintain();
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
     * Fills the header from car; it does nothing while car is null. It uses the uploaded image if
     * there is one, otherwise the default.
     */
    private void showCar() {
        if (car != null) {
            if (car.getImage() != null && !car.getImage().equals("")) {
                Glide.with(this).load(QiniuPath.getCarImagePath(car.getImage())).into(imageView);
            } else {
                Glide.with(this).load(QiniuPath.getCarImagePath(car.getDefaultimage())).into(imageView);
            }

            nameView.setText(car.getBrandname());
            modelView.setText(car.getModelname());
            // Each time of 0 means no date and shows "暂无"; the two mileages are always shown, 0
            // included.
            if (car.getInsuranceexpiretime() == 0) {
                insuranceexpiretimeView.setText("暂无");
            } else {
                insuranceexpiretimeView.setText(F.Date.format(car.getInsuranceexpiretime(), "yyyy-MM-dd"));
            }
            if (car.getNextastime() == 0) {
                nextastimeView.setText("暂无");
            } else {
                nextastimeView.setText(F.Date.format(car.getNextastime(), "yyyy-MM-dd"));
            }
            if (car.getLastmaintenancetime() == 0) {
                lastmaintenancetimeView.setText("暂无");
            } else {
                lastmaintenancetimeView.setText(F.Date.format(car.getLastmaintenancetime(), "yyyy-MM-dd"));
            }
            lastmaintenancemileageView.setText(car.getLastmaintenancemileage() + " 公里");

            if (car.getNextmaintenancetime() == 0) {
                nextmaintenancetimeView.setText("暂无");
            } else {
                nextmaintenancetimeView.setText(F.Date.format(car.getNextmaintenancetime(), "yyyy-MM-dd"));
            }
            nextmaintenancemileageView.setText(car.getNextmaintenancemileage() + " 公里");
        }
    }

    /**
     * Rebuilds the history from carMaintains after clearing the old rows. Wash, plated crystal and
     * auto film records become plain rows. Repair, maintenance and modified records become
     * tappable rows. A record of any other business value gets no row.
     */
    private void showCarMaintain() {
        // 显示车辆维修列表
        listView.removeAllViews();
        // The variable is final so the click listener below can capture the record of its own row.
        for (final CarMaintain carMaintain : carMaintains) {
            if (carMaintain.getBusiness() == BusinessType.Wash.getValue()
            || carMaintain.getBusiness() == BusinessType.Plated_Crystal.getValue()
            || carMaintain.getBusiness() == BusinessType.Auto_Film.getValue()) {
                View view = getLayoutInflater().inflate(R.layout.listitem_car_detail_carmaintain_unclick, listView, false);
                listView.addView(view);

                TextView timeView = (TextView)view.findViewById(R.id.item_name);
                TextView contentView = (TextView)view.findViewById(R.id.item_content);

                timeView.setText(F.Date.format(carMaintain.getTimestamp()));
                contentView.setText(BusinessType.getName(carMaintain.getBusiness()));
            } else if (carMaintain.getBusiness() == BusinessType.Repair.getValue()
            || carMaintain.getBusiness() == BusinessType.Maintenance.getValue()
            || carMaintain.getBusiness() == BusinessType.Modified.getValue()) {
                View view = getLayoutInflater().inflate(R.layout.listitem_car_detail_carmaintain_click, listView, false);
                TextView timeView = (TextView)view.findViewById(R.id.item_name);
                TextView contentView = (TextView)view.findViewById(R.id.item_content);

                timeView.setText(F.Date.format(carMaintain.getTimestamp()));
                // The extra value is shown as kilometres after the type name; an extra of 12000
                // gives "<type name>,12000公里".
                contentView.setText(BusinessType.getName(carMaintain.getBusiness()) + "," + carMaintain.getExtra() + "公里");

                view.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        // Opens a dialog for the record of the tapped row.
                        CarMaintainDialogFragment dialogFragment = new CarMaintainDialogFragment();
                        dialogFragment.setCarMaintain(carMaintain);
                        dialogFragment.show(getSupportFragmentManager(), "show");
                    }
                });

                listView.addView(view);
            }
        }
    }
}
