/*
 * Splash screen. It starts auto-login and opens MainActivity once login succeeds, but never sooner
 * than one second after the splash appeared. A 30-second timer opens MainActivity anyway if login
 * has not finished. Alongside this, it cancels the local notifications recorded on the previous
 * launch. For a signed-in user it then fetches the cars and schedules a maintenance reminder for
 * each car whose reminder time is still ahead. The ids of those reminders are stored so the next
 * launch can cancel them.
 */
package com.renvivex.yusen.activity;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.FragmentActivity;

import com.renvivex.applicationutils.Global;
import com.renvivex.module.user.ModuleHandler;
import com.renvivex.module.user.UserModule;
import com.renvivex.module.user.entity.User;
import com.renvivex.module.user.network.CBSUserRequest;
import com.renvivex.network.Request;
import com.renvivex.network.SimpleResponseHandler;
import com.renvivex.network.decoder.GsonDecoder;
import com.renvivex.pushservice.LocalNotification;
import com.renvivex.runtimecache.RuntimeCache;
import com.renvivex.utils.ui.Toast;
import com.renvivex.yusen.R;
import com.renvivex.yusen.entity.Car;
import com.renvivex.yusen.runtimecache.PushCache;
import com.renvivex.yusen.url.YSUrl;
import com.renvivex.yusen.utils.AutoLoginTask;
import com.renvivex.yusen.utils.ProjectGlobal;
import com.google.gson.reflect.TypeToken;

import java.util.ArrayList;
import java.util.List;

public class WelcomeActivity extends FragmentActivity {
	
	private AutoLoginTask autoLoginTask;
	/**
	 * Passed through unchanged to MainActivity under the same "index" key. It defaults to 0.
	 */
	private int fragmentIndex = 0;
	/**
	 * Time the splash appeared, used to enforce the one-second minimum display.
	 */
	private long timestamp = 0;
	private RuntimeCache runtimeCache;
	
	/**
	 * Every message, whatever it contains, opens MainActivity. Both the minimum-delay path and the
	 * fallback timer post what 0.
	 */
	private Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			startMainActivity();
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_welcome);
		
		timestamp = System.currentTimeMillis();
		fragmentIndex = this.getIntent().getIntExtra("index", 0);
		autoLoginTask = new AutoLoginTask();
		autoLoginTask.start(new ModuleHandler<User>() {

			@Override
			public void onSuccess(User user) {
				// The splash was left (back key, or the fallback timer) before login finished.
				if (isFinishing()) {
					return;
				}
				// For example, a login that finishes 400 ms after onCreate posts a 600 ms delay.
				// One that finishes after 1200 ms starts MainActivity at once.
				long now = System.currentTimeMillis();
				if(now - timestamp > 1000) {
					startMainActivity();
				}
				else {
					WelcomeActivity.this.handler.sendEmptyMessageDelayed(0, 
							1000 - (now - WelcomeActivity.this.timestamp));
				}
			}

			@Override
			public void onFailure(int code, String message) {
				// Failure and exception only show a toast. MainActivity is then opened by the
				// 30-second fallback unless a later success comes first.
				Toast.show("登录失败，重新登录中");
			}

			@Override
			public void onException(Exception e) {
				Toast.show("登录失败，重新登录中");
			}
		});
		// Fallback timer. startMainActivity removes pending message 0, so MainActivity is started
		// only once; onDestroy removes it when the splash is left first.
		handler.sendEmptyMessageDelayed(0, 30000);

		runtimeCache = new RuntimeCache(this, "CarMaintain");
		@SuppressWarnings("unchecked")
		List<Long> ids = (List<Long>) runtimeCache.getValue(PushCache.class);
		if(ids != null) {
			for(Long id : ids) {
				ProjectGlobal.getPushService().removeLocalNotification(id);
			}
		}
		// The entry is removed even when it was absent, so the stored ids never outlive this
		// cancellation.
		runtimeCache.remove(PushCache.class);
		
		// The car request is sent only when a user is present. Without one, the old reminders are
		// just cancelled.
		if(UserModule.getUser() != null) {
			@SuppressWarnings("unchecked")
			Request request = new CBSUserRequest(YSUrl.getCarUrl());
			request.setDecoder(new GsonDecoder(
					new TypeToken<List<Car>>(){}.getType()));
			request.setResponseHandler(new SimpleResponseHandler<List<Car>>() {

				@Override
				public void onSuccess(List<Car> response) {
					List<Long> carIds = new ArrayList<Long>();
					long now = System.currentTimeMillis();
					for(Car car : response) {
						// remind two hours after the next maintenance time (seconds -> millis)
						long time = car.getNextmaintenancetime() * 1000L + 2 * 60 * 60 * 1000;
						// Reminders whose time has already passed are skipped and not recorded.
						if(time >= now) {
							LocalNotification localNotification = new LocalNotification()
									.setNotificationId(car.getId())
									.setTimestamp(time)
									.setTitle("【蓝湾车管家】")
									.setContent("您的爱车近况如何？定期保养能让爱车保持最佳状态哦！"
											+ "蓝湾为您的爱车提供全方位保养服务！");
							ProjectGlobal.getPushService().addLocalNotification(localNotification);
							// The car id serves both as the notification id and as the value
							// stored for cancelling it later.
							carIds.add((long) car.getId());
						}
					}
					// Stores only the reminders scheduled now. On failure or exception nothing is
					// stored, because the old entry was already removed.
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
	}
	
	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Drops pending messages, including the fallback, so MainActivity is not started after the
		// splash is gone.
		handler.removeCallbacksAndMessages(null);
	}

	private void startMainActivity() {
		// Cancels the other pending trigger, so whichever of the delay or the fallback fires first
		// is the only one that opens MainActivity.
		handler.removeMessages(0);
		Intent intent = new Intent(this, MainActivity.class);
		intent.putExtra("index", fragmentIndex);
		overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out);
		startActivity(intent);
		finish();
	}
}
