/*
 * Builds the profile tab. It fills the header from UserModule and shows coupon and order counts
 * from two server requests. Each row opens another screen, the feedback agent or logout. The view
 * field is set first in onCreateView and marks the widgets as ready. loadData draws only the
 * profile at creation, while onResume and onHiddenChanged(false) rerun the profile and both count
 * requests each time the tab becomes visible. The counts arrive later in response handlers that
 * write straight into their TextViews.
 */
package com.renvivex.yusen.activity;

import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.renvivex.application.activity.CBSFragment;
import com.renvivex.application.activity.CBSSimpleActivityResultHandler;
import com.renvivex.applicationutils.Global;
import com.renvivex.module.user.ModuleHandler;
import com.renvivex.module.user.UserModule;
import com.renvivex.module.user.entity.User;
import com.renvivex.module.user.network.CBSUserRequest;
import com.renvivex.module.user.ui.UserModuleUI;
import com.renvivex.network.Request;
import com.renvivex.network.SimpleResponseHandler;
import com.renvivex.network.decoder.GsonDecoder;
import com.renvivex.runtimecache.RuntimeCache;
import com.renvivex.utils.S;
import com.renvivex.utils.ui.Toast;
import com.renvivex.utils.ui.glide.GlideCircleTransform;
import com.renvivex.yusen.R;
import com.renvivex.yusen.entity.Coupon;
import com.renvivex.yusen.entity.Order;
import com.renvivex.yusen.runtimecache.PushCache;
import com.renvivex.yusen.type.CouponStatusType;
import com.renvivex.yusen.type.OrderStatusType;
import com.renvivex.yusen.url.YSUrl;
import com.renvivex.yusen.utils.ProjectGlobal;
import com.renvivex.yusen.utils.QiniuPath;
import com.google.gson.reflect.TypeToken;
import com.umeng.fb.FeedbackAgent;

import java.util.ArrayList;
import java.util.List;

/**
 * Must be hosted by MainActivity, because the logout handler casts getActivity() to it.
 */
public class MeFragment extends CBSFragment {


    /**
     * Looked up once in onCreateView and reused by showUser, loadCoupon and loadOrder; they stay
     * null until then.
     */
    private ImageView avatarView;
    private TextView nicknameView;
    private ImageView sexView;
    private TextView birthdayView;
    private LinearLayout userView;
    private LinearLayout couponView;
    private TextView couponCountView;
    private LinearLayout orderView;
    private TextView orderCountView;
    private LinearLayout configView;
    private LinearLayout feedbackView;
    private Button logoutView;


    /**
     * Root of the inflated layout; loadData, loadCoupon and onHiddenChanged treat null as not yet
     * created and skip their work.
     */
    private View view;
    /**
     * Created in onCreateView with the host activity and used only by the feedback row's click
     * handler.
     */
    private FeedbackAgent agent;


    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // attachToRoot is false because the fragment framework attaches the returned view to the
        // container itself.
        this.view = inflater.inflate(R.layout.fragment_main_me, container, false);
        avatarView = (ImageView) this.view.findViewById(R.id.fragment_main_me_avatar);
        nicknameView = (TextView) this.view.findViewById(R.id.fragment_main_me_nickname);
        sexView = (ImageView) this.view.findViewById(R.id.fragment_main_me_sex);
        birthdayView = (TextView) this.view.findViewById(R.id.fragment_main_me_birthday);
        userView = (LinearLayout) this.view.findViewById(R.id.fragment_main_me_user);
        couponView = (LinearLayout) this.view.findViewById(R.id.fragment_main_me_coupon);
        couponCountView = (TextView) this.view.findViewById(R.id.fragment_main_me_coupon_count);
        orderView = (LinearLayout) this.view.findViewById(R.id.fragment_main_me_order);
        orderCountView = (TextView) this.view.findViewById(R.id.fragment_main_me_order_count);
        configView = (LinearLayout) this.view.findViewById(R.id.fragment_main_me_config);
        feedbackView = (LinearLayout) this.view.findViewById(R.id.fragment_main_me_feedback);
        logoutView = (Button) this.view.findViewById(R.id.fragment_main_me_logout);

        // Both result callbacks are empty; the header is redrawn instead by onResume when this
        // fragment resumes after the user-information screen closes.
        userView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                UserModuleUI.setUserInformation(getCBSActivity(), new CBSSimpleActivityResultHandler() {
                    @Override
                    public void onSuccess(int requestCode, Intent data) {

                    }

                    @Override
                    public void onCancel(int requestCode, Intent data) {

                    }
                });
            }
        });

        // The coupon, order and settings rows each start a plain activity with no extras and no
        // result.
        couponView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(getActivity(), CouponActivity.class);
                getActivity().startActivity(intent);
            }
        });

        orderView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(getActivity(), OrderMyActivity.class);
                getActivity().startActivity(intent);
            }
        });

        configView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(getActivity(), ConfigActivity.class);
                getActivity().startActivity(intent);
            }
        });

        agent = new FeedbackAgent(getActivity());
        feedbackView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                agent.startFeedbackActivity();
            }
        });

        logoutView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // On success, local notifications are cleared, then, while the app's screen is
                // still there, the cached PushCache before MainActivity.logout runs. A failure or
                // exception only shows a toast and changes nothing locally.
                UserModule.logout(new ModuleHandler<User>() {
                    // Notifications are cleared before the activity check, so this step still runs
                    // when there is no screen left to reset.
                    @Override
                    public void onSuccess(User entity) {
                        ProjectGlobal.getPushService().clearLocalNotification();
                        // The app may have been left while the request ran; then there is no
                        // screen to reset.
                        if (getActivity() == null) {
                            return;
                        }
                        // Removes only the PushCache entry from the RuntimeCache opened under the
                        // name "CarMaintain"; other entries in that cache are left in place.
                        new RuntimeCache(getActivity(), "CarMaintain").remove(PushCache.class);

                        ((MainActivity) getActivity()).logout();
                    }

                    @Override
                    public void onFailure(int errorCode, String message) {
                        Toast.show("退出登录失败");
                    }

                    @Override
                    public void onException(Exception e) {
                        Toast.show("退出登录失败");
                    }
                });
            }
        });

        // Only the profile is drawn here; the counts come from onResume, which follows creation
        // while the tab is visible.
        loadData();

        return this.view;
    }

    @Override
    public void onHiddenChanged(boolean hidden) {
        super.onHiddenChanged(hidden);

        // Called on show/hide transactions, where onResume does not run; becoming visible triggers
        // the same refresh as onResume, and the view check skips it if onCreateView has not run
        // yet.
        if (!hidden) {
            if (this.view != null) {
                loadCoupon();
                loadOrder();
                showUser();
            }
        }
    }

    @Override
    public void onResume() {
        super.onResume();

        // onResume covers returns from other activities, which do not call onHiddenChanged; a
        // hidden tab skips the requests here and refreshes later through onHiddenChanged.
        if (!this.isHidden()) {
            loadCoupon();
            loadOrder();
            showUser();
        }
    }

    /**
     * Draws only the cached profile and sends no request; the guard keeps it from touching widgets
     * that are not looked up yet.
     */
    private void loadData() {
        if (this.view != null) {
            showUser();
        }
    }

    private void showUser() {
        // Without a user there is no profile to show, as loadCoupon shows no count.
        if (UserModule.getUser() == null) {
            return;
        }
        // The URL comes from QiniuPath applied to the stored avatar value, and the image is
        // cropped to a circle; Glide.with(this) ties the load to this fragment's lifecycle.
        Glide.with(this).load(QiniuPath.getUserAvatarImagePath(UserModule.getUser().getAvatar())).transform(new GlideCircleTransform(getActivity())).into(avatarView);
        nicknameView.setText(UserModule.getUser().getNickName());

        // Sex 0 picks the female icon; every other value, 1 or anything unexpected, shows the male
        // icon.
        if (UserModule.getUser().getSex() == 0) {
            sexView.setImageResource(R.mipmap.icon_me_sex_female_big);
        }
        else {
            sexView.setImageResource(R.mipmap.icon_me_sex_male_big);
        }

        // A null birthday and an empty string both show the red prompt text; any other value shows
        // the grey settings label.
        if (UserModule.getUser().getBirthday() == null || UserModule.getUser().getBirthday().equals("")) {
            birthdayView.setText("设置您的生日,送生日礼物哦!");
            birthdayView.setTextColor(this.getResources().getColor(R.color.font_red_d95455));
        }
        else {
            birthdayView.setText("个人设置");
            birthdayView.setTextColor(this.getResources().getColor(R.color.font_gray_999999));
        }
    }

    /**
     * Counts the coupons usable now. A logged-out user gets 0 without a request; otherwise the
     * list is fetched and filtered in the response handler.
     */
    private void loadCoupon() {
        if (this.view != null) {
            if (UserModule.getUser() == null) {
                couponCountView.setText("0");
            }
            else {
                Request request = new CBSUserRequest(YSUrl.getCouponUrl());
                // A TypeToken is needed because the decoder must know the generic List<Coupon>
                // type, which a plain class literal cannot express.
                request.setDecoder(new GsonDecoder(new TypeToken<List<Coupon>>() {
                }.getType()));
                request.setResponseHandler(new SimpleResponseHandler<List<Coupon>>() {
                    @Override
                    public void onSuccess(List<Coupon> entity) {
                        List<Coupon> coupons = new ArrayList<>();
                        for (Coupon coupon : entity) {
                            // A coupon counts only if its status equals UnUsed and the
                            // S.getTimeStamp() value lies strictly between effecttime and
                            // deadtime; e.g. effecttime 100 and deadtime 200 counts at 150 but not
                            // at 100 or 200.
                            if (coupon.getStatus() == CouponStatusType.UnUsed.getValue()) {
                                double timeStamp = S.getTimeStamp();
                                if ((coupon.getDeadtime() > timeStamp) && (timeStamp > coupon.getEffecttime())) {
                                    coupons.add(coupon);
                                }
                            }
                        }

                        // Concatenating with "" passes a String, because setText with an int would
                        // be read as a resource id.
                        MeFragment.this.couponCountView.setText("" + coupons.size());
                    }

                    // A failure leaves the previously shown count on screen.
                    @Override
                    public void onFailure(int errorCode, String message) {

                    }

                    @Override
                    public void onException(Request request, Exception e) {
                        super.onException(request, e);
                    }
                });

                Global.getHttpClient().send(request);
            }
        }
    }

    /**
     * Sends the request each time it is called; it makes no user or view check of its own, so
     * callers decide when it runs.
     */
    private void loadOrder() {
        Request request = new CBSUserRequest(YSUrl.getOrderUrl());
        request.setDecoder(new GsonDecoder(new TypeToken<List<Order>>() {
        }.getType()));
        request.setResponseHandler(new SimpleResponseHandler<List<Order>>() {
            @Override
            public void onSuccess(List<Order> entity) {
                List<Order> orders = new ArrayList<>();
                for (Order order : entity) {
                    // Only orders whose orderstatus equals Created are counted; e.g. three orders
                    // with one in Created status shows 1.
                    if (order.getOrderstatus() == OrderStatusType.Created.getValue()) {
                        orders.add(order);
                    }
                }

                MeFragment.this.orderCountView.setText("" + orders.size());
            }

            // As with coupons, a failure keeps the old count.
            @Override
            public void onFailure(int errorCode, String message) {

            }

            @Override
            public void onException(Request request, Exception e) {
                super.onException(request, e);
            }
        });

        Global.getHttpClient().send(request);
    }

}
