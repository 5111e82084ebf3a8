/*
 * Hosts three bottom tabs (main, car, me), each backed by a fragment that is created on first use
 * and afterwards only hidden or shown inside R.id.main_content. setFragment is the one path for
 * switching: it hides every existing fragment, adds or shows the chosen one, repaints the tab bar
 * through resetTab and commits the shared pending transaction. Tabs 1 and 2 need a registered user
 * and open the login screen first when there is none. The tab index is kept across recreation
 * through the saved-state Bundle, and leaving takes two back presses within one second.
 */
package com.renvivex.yusen.activity;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.view.KeyEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.renvivex.application.activity.CBSActivity;
import com.renvivex.application.activity.CBSActivityResultHandler;
import com.renvivex.module.user.UserModule;
import com.renvivex.module.user.ui.UserModuleUI;
import com.renvivex.utils.ui.Toast;
import com.renvivex.yusen.R;

public class MainActivity extends CBSActivity {
    private static final String TAG = MainActivity.class.getName();

    /**
     * Set in onCreate to the latest MainActivity and cleared when that one is destroyed, so
     * getInstance returns null while none is alive.
     */
    private static MainActivity instance;

    private ImageView mainImageView;
    private ImageView carImageView;
    private ImageView meImageView;
    private TextView mainTextView;
    private TextView carTextView;
    private TextView meTextView;

    private MainFragment mainFragment;
    private CarFragment carFragment;
    private MeFragment meFragment;

    /**
     * transaction holds a transaction not yet committed, shared by logout and setFragment. It is
     * created lazily and set to null after each commit, so logout's removals and setFragment's add
     * go out in one commit.
     */
    private FragmentManager fragmentManager;
    private FragmentTransaction transaction;
    /**
     * Index of the tab shown and highlighted: 0 main, 1 car, 2 me. resetTab reads it, so it has to
     * be updated before resetTab runs.
     */
    private int fragmentIndex = 0;

    /**
     * Set by the first back press and cleared by exitHandler one second later; a second back press
     * while it is set exits the app.
     */
    private boolean exitFlag = false;
    private Handler exitHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            exitFlag = false;
        }
    };

    public static MainActivity getInstance() {
        return instance;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_main);

        instance = this;
        fragmentManager = getSupportFragmentManager();
        mainImageView = (ImageView) findViewById(R.id.main_tab_main_image);
        carImageView = (ImageView) findViewById(R.id.main_tab_car_image);
        meImageView = (ImageView) findViewById(R.id.main_tab_me_image);
        mainTextView = (TextView) findViewById(R.id.main_tab_main_text);
        carTextView = (TextView) findViewById(R.id.main_tab_car_text);
        meTextView = (TextView) findViewById(R.id.main_tab_me_text);

        // The starting tab comes from the "index" extra, defaulting to 0, and passes through the
        // same login checks as a tap.
        fragmentIndex = getIntent().getIntExtra("index", 0);
        setFragment(fragmentIndex);

        findViewById(R.id.main_tab_main).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                setFragment(0);
            }
        });

        findViewById(R.id.main_tab_car).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                setFragment(1);
            }
        });

        findViewById(R.id.main_tab_me).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                setFragment(2);
            }
        });
    }

    /**
     * Drops all three fragments so each tab is built anew the next time it is opened, then shows a
     * fresh main fragment; the removals and the add share the one transaction committed in
     * setFragment(0).
     */
    public void logout() {
        if (transaction == null) {
            transaction = fragmentManager.beginTransaction();
        }

        if (mainFragment != null) {
            transaction.remove(mainFragment);
        }

        if (carFragment != null) {
            transaction.remove(carFragment);
        }

        if (meFragment != null) {
            transaction.remove(meFragment);
        }

        mainFragment = null;
        carFragment = null;
        meFragment = null;

        setFragment(0);
    }

    /**
     * Values outside 0–2 match no case and only commit whatever the pending transaction holds.
     */
    public void setFragment(final int index) {
        if (transaction == null) {
            transaction = fragmentManager.beginTransaction();
        }

        switch (index) {
            case 0:
                fragmentIndex = index;
                resetTab();
                hideFragment(transaction);
                if (mainFragment == null) {
                    mainFragment = new MainFragment();
                    transaction.add(R.id.main_content, mainFragment);
                } else {
                    transaction.show(mainFragment);
                }
                break;
            case 1:
                // With no user object yet, the method returns before the commit; the transaction
                // stays in the field unused and is picked up by the next call.
                if (UserModule.getUser() == null) {
                    Toast.show("连接中，请稍后");
                    return;
                }

                // An unregistered user gets the login screen. The break still commits the empty
                // transaction and the tab stays as it was; only a RESULT_OK login calls
                // setFragment again with the same index, which then passes this check.
                if (!UserModule.getUser().isRegistered()) {
                    UserModuleUI.login(MainActivity.this, new CBSActivityResultHandler() {
                        @Override
                        public void onActivityResult(int requestCode, int resultCode, Intent data) {
                            if (resultCode == RESULT_OK) {
                                fragmentIndex = index;
                                setFragment(fragmentIndex);
                            }
                        }
                    });
                    break;
                }

                fragmentIndex = index;
                resetTab();
                hideFragment(transaction);
                if (carFragment == null) {
                    carFragment = new CarFragment();
                    transaction.add(R.id.main_content, carFragment);
                } else {
                    transaction.show(carFragment);
                }
                break;
            case 2:
                if (UserModule.getUser() == null) {
                    Toast.show("连接中，请稍后");
                    return;
                }

                // Same gate as for tab 1.
                if (!UserModule.getUser().isRegistered()) {
                    UserModuleUI.login(MainActivity.this, new CBSActivityResultHandler() {
                        @Override
                        public void onActivityResult(int requestCode, int resultCode, Intent data) {
                            if (resultCode == RESULT_OK) {
                                fragmentIndex = index;
                                setFragment(fragmentIndex);
                            }
                        }
                    });
                    break;
                }

                fragmentIndex = index;
                resetTab();
                hideFragment(transaction);
                if (meFragment == null) {
                    meFragment = new MeFragment();
                    transaction.add(R.id.main_content, meFragment);
                } else {
                    transaction.show(meFragment);
                }
                break;
        }

        // commitAllowingStateLoss lets the switch go through even after state has been saved, as
        // can happen when the login callback arrives. Clearing the field makes the next call begin
        // a new transaction.
        transaction.commitAllowingStateLoss();
        transaction = null;
    }

    /**
     * Hides every fragment created so far; the caller then adds or shows one, so after the commit
     * at most one tab's fragment is visible.
     */
    private void hideFragment(FragmentTransaction transaction) {
        if (mainFragment != null) {
            transaction.hide(mainFragment);
        }

        if (carFragment != null) {
            transaction.hide(carFragment);
        }

        if (meFragment != null) {
            transaction.hide(meFragment);
        }
    }

    /**
     * Paints all three tabs as unselected, then highlights the one named by fragmentIndex.
     */
    private void resetTab() {
        mainImageView.setImageResource(R.mipmap.button_main_tab_main_unselect);
        mainTextView.setTextColor(getResources().getColor(R.color.font_dark_313131));
        carImageView.setImageResource(R.mipmap.button_main_tab_car_unselect);
        carTextView.setTextColor(getResources().getColor(R.color.font_dark_313131));
        meImageView.setImageResource(R.mipmap.button_main_tab_me_unselect);
        meTextView.setTextColor(getResources().getColor(R.color.font_dark_313131));
        switch (fragmentIndex) {
            case 0:
                mainImageView.setImageResource(R.mipmap.button_main_tab_main_select);
                mainTextView.setTextColor(getResources().getColor(R.color.font_red_d95455));
                break;
            case 1:
                carImageView.setImageResource(R.mipmap.button_main_tab_car_select);
                carTextView.setTextColor(getResources().getColor(R.color.font_red_d95455));
                break;
            case 2:
                meImageView.setImageResource(R.mipmap.button_main_tab_me_select);
                meTextView.setTextColor(getResources().getColor(R.color.font_red_d95455));
                break;
        }
    }

    @Override
    protected boolean enableGesture() {
        return false;
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        // Bundle.getInt returns 0 when "position" is absent, falling back to the main tab.
        // setFragment moves fragmentIndex only when it shows the tab.
        setFragment(savedInstanceState.getInt("position"));//恢复fragment页面
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (instance == this) {
            instance = null;
        }
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        // Read back in onRestoreInstanceState under the same key.
        outState.putInt("position", fragmentIndex);//保存当前fragment页面
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // super.onKeyDown runs for every key, but for back its result is replaced with false.
        boolean res = super.onKeyDown(keyCode, event);

        if (keyCode == KeyEvent.KEYCODE_BACK) {
            if (exitFlag) {
                exitApp();
            } else {
                exitFlag = true;
                Toast.show("再次点击返回键退出应用");
                // The message content is unused; exitHandler only clears exitFlag after 1000 ms.
                exitHandler.sendEmptyMessageDelayed(0, 1000);
            }

            res = false;
        }

        return res;
    }
}
