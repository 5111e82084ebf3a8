/*
 * Shows the cars returned by the car URL as a vertical stack of cards ending in an add-car card,
 * and schedules one local maintenance reminder per car. Whenever the fragment becomes visible,
 * loadCar sends a request whose decoded List<Car> replaces the cars field. showCars then rebuilds
 * the rows from that list. The reminder ids scheduled by the previous load are cancelled and
 * replaced by a fresh set kept in a runtime cache. Tapping a card opens the detail screen for that
 * car, and the last card opens the add screen.
 */
package com.renvivex.yusen.activity;

import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.renvivex.application.activity.CBSFragment;
import com.renvivex.applicationutils.Global;
import com.renvivex.module.user.network.CBSUserRequest;
import com.renvivex.network.Request;
import com.renvivex.network.SimpleResponseHandler;
import com.renvivex.network.decoder.GsonDecoder;
import com.renvivex.pushservice.LocalNotification;
import com.renvivex.runtimecache.RuntimeCache;
import com.renvivex.yusen.R;
import com.renvivex.yusen.entity.Car;
import com.renvivex.yusen.runtimecache.PushCache;
import com.renvivex.yusen.url.YSUrl;
import com.renvivex.yusen.utils.ProjectGlobal;
import com.renvivex.yusen.utils.QiniuPath;
import com.google.gson.reflect.TypeToken;

import java.util.ArrayList;
import java.util.List;

public class CarFragment extends CBSFragment {
    /**
     * Root inflated in onCreateView; it stays null until then, which onHiddenChanged uses to tell
     * whether the layout exists yet.
     */
    private View view;
    private RuntimeCache runtimeCache;
    /**
     * Plain LinearLayout used as the list: showCars adds one inflated row per car plus the add
     * card, with no adapter.
     */
    private LinearLayout listView;
    /**
     * Holds the last successful response; it is cleared and refilled on each success so showCars
     * draws only the newest list.
     */
    private List<Car> cars = new ArrayList<Car>();

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        view = inflater.inflate(R.layout.fragment_main_car, container, false);
        listView = (LinearLayout) view.findViewById(R.id.fragment_main_car_list);
        return view;
    }

    @Override
    public void onHiddenChanged(boolean hidden) {
        super.onHiddenChanged(hidden);
        // Visibility can change before onCreateView has run; the null check skips loading then,
        // since showCars needs listView.
        if (!hidden && view != null) {
            loadCar();
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // onResume also fires while the fragment is hidden; in that case loading is left to
        // onHiddenChanged when it is shown.
        if (!isHidden()) {
            loadCar();
        }
    }

    private void loadCar() {
        Request request = new CBSUserRequest(YSUrl.getCarUrl());

        // The anonymous TypeToken subclass keeps the generic List<Car> type at runtime so Gson can
        // decode a JSON array of cars.
        request.setDecoder(new GsonDecoder(new TypeToken<List<Car>>() {
        }.getType()));
        request.setResponseHandler(new SimpleResponseHandler<List<Car>>() {
            @Override
            public void onSuccess(final List<Car> entity) {
                // The fragment may have been detached while the request ran.
                if (getActivity() == null) {
                    return;
                }
                cars.clear();
                cars.addAll(entity);
                showCars();

                // The cache named CarMaintain keeps, under the PushCache key, the notification ids
                // scheduled by the previous load.
                runtimeCache = new RuntimeCache(getActivity(), "CarMaintain");
                List<Long> ids = (List<Long>) runtimeCache.getValue(PushCache.class);
                // Every reminder from the previous load is cancelled first, so a car removed or
                // rescheduled since then leaves no stale notification; null means nothing was
                // saved yet.
                if (ids != null) {
                    for (Long id : ids) {
                        ProjectGlobal.getPushService().removeLocalNotification(id);
                    }
                }
                List<Long> carIds = new ArrayList<Long>();
                long now = System.currentTimeMillis();
                for (Car car : entity) {
                    // Zero or negative means the car has no next maintenance time, so it gets no
                    // reminder.
                    if (car.getNextmaintenancetime() > 0) {
                        // The value is multiplied by 1000 and compared with currentTimeMillis, so
                        // it is read as seconds, and two hours are added; e.g. 100 s gives 100,000
                        // + 7,200,000 = 7,300,000 ms.
                        long time = car.getNextmaintenancetime() * 1000 + 2 * 3600 * 1000;
                        // Reminders whose moment has already passed are neither scheduled nor
                        // recorded.
                        if (time >= now) {
                            // The car id doubles as the notification id, so the next load can
                            // cancel this reminder by id.
                            LocalNotification localNotification = new LocalNotification()
                                    .setNotificationId(car.getId())
                                    .setTimestamp(time)
                                    .setTitle("【青禾车管家】")
                                    .setContent("您的爱车近况如何？定期保养能让爱车保持最佳状态哦！青禾为您的爱车提供全方位保养服务！");
                            ProjectGlobal.getPushService().addLocalNotification(localNotification);
                            carIds.add((long) car.getId());
                        }
                    }
                }
                // Saves only the ids scheduled now; an empty list is saved when no car qualifies,
                // so the next load cancels nothing.
                runtimeCache.setValue(PushCache.class, carIds);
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
     * Rebuilds the list on each call: it removes all rows, adds one card per car in response
     * order, then the add card last. It needs an attached activity for its layout inflater.
     */
    private void showCars() {
        listView.removeAllViews();
        for (final Car car : cars) {
            View view = getActivity().getLayoutInflater().inflate(R.layout.listitem_main_car_car, listView, false);
            listView.addView(view);
            TextView nameView = (TextView) view.findViewById(R.id.item_main_car_car_name);
            TextView modelView = (TextView) view.findViewById(R.id.item_main_car_car_model);
            ImageView imageView = (ImageView) view.findViewById(R.id.item_main_car_car_image);
            LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) imageView.getLayoutParams();
            // Image height is half the list's current width, e.g. a 720 px wide list gives 360 px
            // tall images.
            params.height = listView.getWidth() / 2;
            imageView.setLayoutParams(params);
            nameView.setText(car.getBrandname());
            modelView.setText(car.getModelname());
            // A null or empty image name falls back to the car's default image; QiniuPath turns
            // either name into the path Glide loads.
            if (car.getImage() != null && !car.getImage().equals("")) {
                Glide.with(this).load(QiniuPath.getCarImagePath(car.getImage())).into(imageView);
            } else {
                Glide.with(this).load(QiniuPath.getCarImagePath(car.getDefaultimage())).
                        into(imageView);
            }

            // car is final per loop pass, so each listener opens the detail screen with its own
            // id.
            view.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Intent intent = new Intent(getActivity(), CarDetailActivity.class);
                    intent.putExtra("id", car.getId());
                    getActivity().startActivity(intent);
                }
            });
        }

        // The add card goes after all cars and gets the same half-width height, applied to its
        // background view.
        View view = getActivity().getLayoutInflater().inflate(R.layout.listitem_main_car_add, listView, false);
        LinearLayout backView = (LinearLayout) view.findViewById(R.id.item_background);
        LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) backView.getLayoutParams();
        params.height = listView.getWidth() / 2;
        backView.setLayoutParams(params);
        listView.addView(view);
        view.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(getActivity(), CarAddActivity.class);
                startActivity(intent);
            }
        });
    }
}
