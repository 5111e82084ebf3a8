/*
 * Settings screen with three alert switches, a clear-image-cache row and rows that start the user
 * module's password and user name change flows. onCreate reads each switch's stored value with
 * UserModule.getSetting, where "1" turns the switch on. Only after that read reports back, by
 * success, failure or exception, does it attach the listener that writes changes with setSetting.
 * Attaching the listener late keeps the initial setChecked from firing a write of the value just
 * read. After a failed read the switch keeps its layout default but still works.
 */
package com.renvivex.yusen.activity;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.LinearLayout;
import android.widget.Switch;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.renvivex.application.activity.CBSActivity;
import com.renvivex.application.activity.CBSSimpleActivityResultHandler;
import com.renvivex.module.user.ModuleHandler;
import com.renvivex.module.user.UserModule;
import com.renvivex.module.user.entity.Setting;
import com.renvivex.module.user.ui.UserModuleUI;
import com.renvivex.utils.ui.Toast;
import com.renvivex.yusen.R;

public class ConfigActivity extends CBSActivity {

    /**
     * These switches map to the couponalert, maintenancealert and orderalert settings, in that
     * order.
     */
    private Switch couponView;
    private Switch maintainView;
    private Switch orderView;
    private LinearLayout cacheView;
    private TextView cacheCountView;
    private LinearLayout moreView;
    private LinearLayout passwordView;
    private LinearLayout phoneView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_config);

        // The back view only finishes this activity.
        findViewById(R.id.back).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });

        couponView = (Switch) findViewById(R.id.config_coupon);
        maintainView = (Switch) findViewById(R.id.config_maintain);
        orderView = (Switch) findViewById(R.id.config_order);
        cacheView = (LinearLayout) findViewById(R.id.config_cache);
        cacheCountView = (TextView) findViewById(R.id.config_cache_count);
        moreView = (LinearLayout) findViewById(R.id.config_more);
        passwordView = (LinearLayout) findViewById(R.id.config_password);
        phoneView = (LinearLayout) findViewById(R.id.config_phone);

        // Each switch gets its listener only when its own read reports back, independently of the
        // other two reads.
        UserModule.getSetting("couponalert", new ModuleHandler<Setting>() {
            @Override
            public void onSuccess(Setting setting) {
                // Any stored value other than "1" leaves the switch off.
                couponView.setChecked(setting.getValue().equals("1"));
                setCouponListener();
            }

            @Override
            public void onFailure(int code, String message) {
                // Failure still attaches the listener so the switch can be used, starting from its
                // layout default.
                setCouponListener();
            }

            @Override
            public void onException(Exception e) {
                // An exception is handled the same way as a failure: the listener is attached and
                // the switch keeps its default.
                setCouponListener();
            }
        });
        // Same read-then-attach sequence for the maintenance switch.
        UserModule.getSetting("maintenancealert", new ModuleHandler<Setting>() {
            @Override
            public void onSuccess(Setting setting) {
                maintainView.setChecked(setting.getValue().equals("1"));
                setMaintenanceListener();
            }

            @Override
            public void onFailure(int code, String message) {
                setMaintenanceListener();
            }

            @Override
            public void onException(Exception e) {
                setMaintenanceListener();
            }
        });
        // Same read-then-attach sequence for the order switch.
        UserModule.getSetting("orderalert", new ModuleHandler<Setting>() {
            @Override
            public void onSuccess(Setting setting) {
                orderView.setChecked(setting.getValue().equals("1"));
                setOrderListener();
            }

            @Override
            public void onFailure(int code, String message) {
                setOrderListener();
            }

            @Override
            public void onException(Exception e) {
                setOrderListener();
            }
        });

        cacheView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Glide's memory cache is cleared on the main thread, while clearDiskCache runs on
                // a new thread because Glide requires it off the main thread.
                Glide.get(ConfigActivity.this).clearMemory();
                new Thread(new Runnable() {
                    @Override
                    public void run() {
                        Glide.get(ConfigActivity.this).clearDiskCache();
                    }
                }).start();
                // The message shows at once, without waiting for the background disk clear to
                // finish.
                Toast.show("清除缓存成功");
            }
        });

        // The password change runs in the user module's own screen; only a success result shows a
        // toast, and cancel does nothing.
        passwordView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                UserModuleUI.modifyPassword(ConfigActivity.this, new CBSSimpleActivityResultHandler() {
                    @Override
                    public void onSuccess(int requestCode, Intent data) {
                        Toast.show("修改成功");
                    }

                    @Override
                    public void onCancel(int requestCode, Intent data) {

                    }
                });
            }
        });

        // Uses the same result handling as the password row, but starts the user module's user
        // name change.
        phoneView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                UserModuleUI.modifyUserName(ConfigActivity.this, new CBSSimpleActivityResultHandler() {
                    @Override
                    public void onSuccess(int requestCode, Intent data) {
                        Toast.show("修改成功");
                    }

                    @Override
                    public void onCancel(int requestCode, Intent data) {

                    }
                });
            }
        });

    }



    /**
     * Called only after the couponalert read finishes, so it sees user toggles rather than the
     * initial setChecked. setOnCheckedChangeListener replaces any earlier listener, so a switch
     * never holds two. Each change sends "1" for on and "0" for off, and the handlers do nothing
     * with the reply.
     */
    private void setCouponListener() {
        couponView.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                if(isChecked) {
                    // Checking stores "1", the same value the initial read treats as on.
                    UserModule.setSetting("couponalert", "1", new ModuleHandler() {
                        @Override
                        public void onSuccess(Object entity) {

                        }

                        @Override
                        public void onFailure(int code, String message) {

                        }

                        @Override
                        public void onException(Exception e) {

                        }
                    });
                } else {
                    // Unchecking stores "0"; these two strings are the only values this screen
                    // writes.
                    UserModule.setSetting("couponalert", "0", new ModuleHandler() {
                        @Override
                        public void onSuccess(Object entity) {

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
        });
    }
    /**
     * Same pattern as setCouponListener for the maintenancealert setting: "1" when checked, "0"
     * when not, with the reply unused.
     */
    private void setMaintenanceListener() {
        maintainView.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                if(isChecked) {
                    // The switch already shows its new position before this call is made, and
                    // nothing here changes it afterwards.
                    UserModule.setSetting("maintenancealert", "1", new ModuleHandler() {
                        @Override
                        public void onSuccess(Object entity) {

                        }

                        @Override
                        public void onFailure(int code, String message) {

                        }

                        @Override
                        public void onException(Exception e) {

                        }
                    });
                } else {
                    UserModule.setSetting("maintenancealert", "0", new ModuleHandler() {
                        @Override
                        public void onSuccess(Object entity) {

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
        });
    }
    /**
     * Same pattern as setCouponListener for the orderalert setting: "1" when checked, "0" when
     * not, with the reply unused.
     */
    private void setOrderListener() {
        orderView.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                if(isChecked) {
                    // As with the other switches, the handler's three callbacks are empty, so
                    // neither success nor failure changes the screen.
                    UserModule.setSetting("orderalert", "1", new ModuleHandler() {
                        @Override
                        public void onSuccess(Object entity) {

                        }

                        @Override
                        public void onFailure(int code, String message) {

                        }

                        @Override
                        public void onException(Exception e) {

                        }
                    });
                } else {
                    UserModule.setSetting("orderalert", "0", new ModuleHandler() {
                        @Override
                        public void onSuccess(Object entity) {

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
        });
    }
}
