/*
 * Configures the shared framework before any screen opens: the server host and HTTP client, the
 * toast context, the store and push services, and the user and discussion modules. It also sets
 * how image keys become addresses and registers the listeners that run when the app returns to the
 * foreground. Later code reads these globals, so each must be set here before it is used.
 */
package com.renvivex.yusen;

import android.app.Application;
import android.content.Context;

import com.renvivex.application.OnEnterForegroundListener;
import com.renvivex.application.activity.CBSActivity;
import com.renvivex.applicationutils.Global;
import com.renvivex.module.social.ui.discussion.DiscussionModule;
import com.renvivex.module.social.ui.discussion.ImagePathTranslator;
import com.renvivex.module.user.UserModule;
import com.renvivex.module.user.ui.UISetting;
import com.renvivex.module.user.ui.UserModuleUI;
import com.renvivex.network.HttpClient;
import com.renvivex.pushservice.AlarmPushService;
import com.renvivex.share.IntentShareService;
import com.renvivex.utils.ui.Toast;
import com.renvivex.yusen.library.userkit.MyInformationActivity;
import com.renvivex.yusen.utils.ForegroundListener;
import com.renvivex.yusen.utils.ProjectGlobal;
import com.renvivex.yusen.utils.QiniuPath;

/**
 * The app's start: sets up the framework and the modules before the first screen.
 */
public class YSApplication extends Application {

    @Override
    public void onCreate() {
        super.onCreate();
        // The host comes from a string resource, so each build can point at a different server.
        Global.setServerHost(getString(R.string.server_host));
        Global.setHttpClient(new HttpClient());
        // Toast.show reads this context, so any toast shown earlier than this line would run
        // without one.
        Toast.setContext(this);
        // Must run before UserModule.init, which is given getStoreService as its store.
        ProjectGlobal.initStoreService();
        ProjectGlobal.setPushService(new AlarmPushService(this));
        // Receives the application and the store just created.
        UserModule.init(this, ProjectGlobal.getStoreService());
        // Stored image keys become addresses through QiniuPath, in the user screens and in the
        // discussions alike.
        UserModuleUI.init(new UISetting() {
            @Override
            public UISetting.ImagePathTranslator getImagePathTranslator() {
                return new UISetting.ImagePathTranslator() {
                    @Override
                    public String avatarPath(String path) {
                        return QiniuPath.getUserAvatarImagePath(path);
                    }

                    @Override
                    public String homeImagePath(String path) {
                        return QiniuPath.getUserHomeImagePath(path);
                    }
                };
            }
        }.setInformationActivityClass(MyInformationActivity.class));
        DiscussionModule.setImagePathTranslator(new ImagePathTranslator() {
            @Override
            public String avatarPath(String imagePath) {
                return QiniuPath.getUserAvatarImagePath(imagePath);
            }
        });
        // Sharing from a discussion goes through the IntentShareService.
        DiscussionModule.setShareService(new IntentShareService());
        // Back in the foreground: the birthday gift check, and the gesture lock when one is set.
        CBSActivity.addOnEnterForegroundListener(this, new ForegroundListener());
        CBSActivity.addOnEnterForegroundListener(this, new OnEnterForegroundListener() {
            @Override
            public void onEnterForeground(Context context) {
                UserModuleUI.showGestureLock(context);
            }
        });
    }
}
