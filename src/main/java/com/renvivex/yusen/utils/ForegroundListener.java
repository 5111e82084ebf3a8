/*
 * Each time the app comes to the foreground with a registered user, it reads the "gifttime"
 * setting and asks the server for gifts since that time. A non-null reply shows a coupon dialog,
 * then stores the gift's timestamp back into "gifttime" so the next check starts from there. The
 * steps are chained through callbacks: setting read, HTTP request, dialog, setting write. Any
 * failure or exception at any step is dropped silently, and the dialog is not shown.
 */
package com.renvivex.yusen.utils;

import android.content.Context;

import com.renvivex.application.OnEnterForegroundListener;
import com.renvivex.application.activity.CBSActivity;
import com.renvivex.applicationutils.Global;
import com.renvivex.module.user.ModuleHandler;
import com.renvivex.module.user.UserModule;
import com.renvivex.module.user.entity.Setting;
import com.renvivex.module.user.entity.User;
import com.renvivex.module.user.network.CBSUserRequest;
import com.renvivex.network.Request;
import com.renvivex.network.SimpleResponseHandler;
import com.renvivex.network.decoder.GsonDecoder;
import com.renvivex.yusen.dialog.BirthdayCouponDialogFragment;
import com.renvivex.yusen.entity.Gift;

public class ForegroundListener implements OnEnterForegroundListener {
    @Override
    public void onEnterForeground(final Context context) {
        User user = UserModule.getUser();
        // Guests and unregistered users get no gift check and no network call.
        if (user == null || !user.isRegistered()) {
            return;
        }
        UserModule.getSetting("gifttime", new ModuleHandler<Setting>() {
            @Override
            public void onSuccess(Setting entity) {
                // Only the two %s are filled here, the host and the stored time; the {uid} text is
                // passed to CBSUserRequest exactly as written.
                Request request = new CBSUserRequest(String.format("%s/yusen/api/v1/users/{uid}/gift?time=%s", Global.getServerHost(), entity.getValue()));
                request.setDecoder(new GsonDecoder(Gift.class));
                request.setResponseHandler(new SimpleResponseHandler<Gift>() {
                    @Override
                    public void onSuccess(Gift gift) {
                        // A null gift ends the chain, so neither the dialog nor the setting update
                        // happens.
                        if (gift != null) {
                            BirthdayCouponDialogFragment dialogFragment = new BirthdayCouponDialogFragment();
                            // The dialog shows how many gifts are in the list; getGiftlist() must
                            // not return null here.
                            dialogFragment.setCount(gift.getGiftlist().size());
                            dialogFragment.setContent(gift.getGreetings());
                            // The context must be a CBSActivity, or this cast throws
                            // ClassCastException. The app may be in the background again by now,
                            // so the state may already be saved.
                            ((CBSActivity) context).getSupportFragmentManager().beginTransaction()
                                    .add(dialogFragment, "coupon").commitAllowingStateLoss();
                            // Saving the timestamp only after the dialog is queued means a gift
                            // that never reached this point is asked for again on the next
                            // foreground.
                            UserModule.setSetting("gifttime", "" + gift.getTimestamp(), new ModuleHandler() {
                                @Override
                                public void onSuccess(Object o) {

                                }

                                @Override
                                public void onFailure(int code, String message) {

                                }

                                @Override
                                public void onException(Exception e) {

                                }
                            });
                        }
                    }

                    @Override
                    public void onFailure(int code, String message) {

                    }
                });
                Global.getHttpClient().send(request);
            }

            @Override
            public void onFailure(int code, String message) {

            }

            @Override
            public void onException(Exception e) {

            }
        });

    }
}
