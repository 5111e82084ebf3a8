/*
 * Lets the user add a car by picking a brand and then one of its models, then posts both ids to
 * the server. One LinearLayout holds the brand rows and then the model rows, and it is rebuilt
 * each time the step changes. The brand and model fields hold the current choice, and picking a
 * brand sets model back to null. Loading the models starts from a brand row's click. The save
 * button only sends once both are set.
 */
package com.renvivex.yusen.activity;

import android.os.Bundle;
import android.view.View;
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
import com.renvivex.utils.ui.Toast;
import com.renvivex.yusen.R;
import com.renvivex.yusen.entity.Car;
import com.renvivex.yusen.entity.CarBrand;
import com.renvivex.yusen.entity.CarModel;
import com.renvivex.yusen.url.YSUrl;
import com.renvivex.yusen.utils.QiniuPath;
import com.google.gson.reflect.TypeToken;
import com.squareup.okhttp.FormEncodingBuilder;
import com.squareup.okhttp.RequestBody;

import java.util.ArrayList;
import java.util.List;

/**
 * Adds a car: choose a brand, then one of its models, then save. The callers reload their car
 * lists in onResume, so this screen only finishes after a successful save.
 */
public class CarAddActivity extends CBSActivity {

    private TextView brandView;
    private TextView modelView;
    /**
     * Rows are added and removed by hand instead of going through an adapter.
     */
    private LinearLayout listView;

    /**
     * Filled by loadBrands and kept, so the brand row can show the list again without another
     * request.
     */
    private List<CarBrand> brands = new ArrayList<>();
    private List<CarModel> models = new ArrayList<>();
    /**
     * The chosen brand and model; save reads both ids, so both must be non-null before it runs.
     */
    private CarBrand brand;
    private CarModel model;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_car_add);

        findViewById(R.id.back).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });

        brandView = (TextView) findViewById(R.id.car_add_brand);
        modelView = (TextView) findViewById(R.id.car_add_model);
        listView = (LinearLayout) findViewById(R.id.car_add_list);

        // Tapping the brand row goes back to the brand list to choose another one.
        findViewById(R.id.car_add_brand_click).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showBrands();
            }
        });

        findViewById(R.id.car_add_submit).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // A brand chosen with no model yet also lands here.
                if (brand == null || model == null) {
                    Toast.show("请选择品牌和车型");
                    return;
                }
                save();
            }
        });

        // Rows appear only after the brand request succeeds; until then the list is empty.
        loadBrands();
    }

    private void loadBrands() {
        Request request = new CBSUserRequest(YSUrl.getCarBrandsUrl());
        request.setDecoder(new GsonDecoder(new TypeToken<List<CarBrand>>() {
        }.getType()));
        request.setResponseHandler(new SimpleResponseHandler<List<CarBrand>>() {
            @Override
            public void onSuccess(List<CarBrand> entity) {
                // The screen may have been left while the request ran.
                if (isFinishing()) {
                    return;
                }
                // Replaces the list, so a second load leaves no duplicate rows.
                brands.clear();
                brands.addAll(entity);
                showBrands();
            }

            @Override
            public void onFailure(int code, String message) {
                Toast.show("获取品牌列表失败");
            }

            @Override
            public void onException(Request request, Exception e) {
                super.onException(request, e);
                Toast.show("获取品牌列表失败");
            }
        });
        Global.getHttpClient().send(request);
    }

    /**
     * Takes the chosen brand's id and, on success, shows that brand's models in the shared list.
     */
    private void loadModels(int brandid) {
        Request request = new CBSUserRequest(YSUrl.getCarModelsUrl(brandid));
        request.setDecoder(new GsonDecoder(new TypeToken<List<CarModel>>() {
        }.getType()));
        request.setResponseHandler(new SimpleResponseHandler<List<CarModel>>() {
            @Override
            public void onSuccess(List<CarModel> entity) {
                // The models of the brand chosen before are dropped.
                models.clear();
                models.addAll(entity);
                showModels();
            }

            @Override
            public void onFailure(int code, String message) {
                Toast.show("获取车型列表失败");
            }

            @Override
            public void onException(Request request, Exception e) {
                super.onException(request, e);
                Toast.show("获取车型列表失败");
            }
        });
        Global.getHttpClient().send(request);
    }

    /**
     * Sends the chosen ids as form fields named brandid and modelid and decodes the reply as a
     * Car.
     */
    private void save() {
        Request request = new CBSUserRequest(YSUrl.getCarUrl());
        RequestBody requestBody = new FormEncodingBuilder()
                .add("brandid", "" + brand.getId())
                .add("modelid", "" + model.getId())
                .build();
        request.post(requestBody);
        request.setDecoder(new GsonDecoder(Car.class));
        request.setResponseHandler(new SimpleResponseHandler<Car>() {
            @Override
            public void onSuccess(Car entity) {
                Toast.show("添加车辆成功");
                // Only here does the screen close; after a failure it stays open so the user can
                // try again.
                finish();
            }

            @Override
            public void onFailure(int code, String message) {
                Toast.show("添加车辆失败");
            }

            @Override
            public void onException(Request request, Exception e) {
                super.onException(request, e);
                Toast.show("添加车辆失败");
            }
        });
        Global.getHttpClient().send(request);
    }

    /**
     * Rebuilds the list from brands, putting a heading above each run of brands with the same
     * index letter.
     */
    private void showBrands() {
        listView.removeAllViews();
        // The server lists brands by their index letter; each new letter gets a heading.
        String indexer = null;
        for (final CarBrand lbrand : brands) {
            // For indexers A, A, B it adds heading A before the first row and heading B before the
            // third. A brand with a null indexer gets no heading and keeps the current letter.
            if (lbrand.getIndexer() != null && !lbrand.getIndexer().equals(indexer)) {
                indexer = lbrand.getIndexer();
                // Inflated with the list as parent but not attached, so the row gets the list's
                // layout params; addView attaches it.
                View indexView = getLayoutInflater().inflate(R.layout.listitem_car_add_index, listView, false);
                ((TextView) indexView.findViewById(R.id.item_name)).setText(indexer);
                listView.addView(indexView);
            }
            View view = getLayoutInflater().inflate(R.layout.listitem_car_add_brand, listView, false);
            listView.addView(view);
            ImageView imageView = (ImageView) view.findViewById(R.id.item_image);
            // The brand's stored image key becomes an address through QiniuPath.
            Glide.with(this).load(QiniuPath.getCarBrandImagePath(lbrand.getImagepath())).into(imageView);
            ((TextView) view.findViewById(R.id.item_name)).setText(lbrand.getBrand());
            view.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // A new brand clears the model chosen for the one before.
                    brand = lbrand;
                    model = null;
                    brandView.setText(brand.getBrand());
                    modelView.setText("请选择");
                    // The list stays empty until that brand's models arrive.
                    listView.removeAllViews();
                    loadModels(brand.getId());
                }
            });
        }
    }

    /**
     * Each model row keeps its model object as its tag, which checkModel compares against.
     */
    private void showModels() {
        listView.removeAllViews();
        for (final CarModel lmodel : models) {
            View view = getLayoutInflater().inflate(R.layout.listitem_car_add_model, listView, false);
            listView.addView(view);
            final TextView nameView = (TextView) view.findViewById(R.id.item_name);
            nameView.setText(lmodel.getName());
            view.setTag(lmodel);
            view.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    model = lmodel;
                    modelView.setText(model.getName());
                    // Tapping again recolours every row so that only the new choice is red.
                    checkModel();
                }
            });
        }
    }

    /**
     * The chosen model's row is shown in red, the others in the normal text colour.
     */
    private void checkModel() {
        // Runs only after a model row is tapped, when the list holds just model rows, each tagged
        // with its model.
        for (int i = 0; i < listView.getChildCount(); i++) {
            View view = listView.getChildAt(i);
            TextView nameView = (TextView) view.findViewById(R.id.item_name);
            // Compared by reference, matching the exact CarModel object given to setTag.
            if (view.getTag() == model) {
                nameView.setTextColor(getResources().getColor(R.color.font_red_d95455));
            } else {
                nameView.setTextColor(getResources().getColor(R.color.font_dark_313131));
            }
        }
    }
}
