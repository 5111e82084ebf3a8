/*
 * Shows the signed-in user's profile (nickname, real name, sex, birthday, avatar and home image)
 * and lets each field be edited. onCreate reads the user from UserModule once. If there is no
 * user, or the user is not registered, the activity finishes with RESULT_CANCELED and a "message"
 * extra. Each edit click opens a dialog fragment or capture flow, and the class or image size for
 * it comes from UserModuleUI's UI setting. The edit sends a User through UserModule and, on
 * success, writes the returned value into the matching view, while the other rows start separate
 * activities. The layout must be supplied through getContentView, because setContentView throws.
 */
package com.renvivex.module.user.ui.activity;

import android.content.Intent;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.renvivex.application.activity.CBSActivity;
import com.renvivex.application.activity.CBSDialogFragment;
import com.renvivex.application.activity.CBSSimpleActivityResultHandler;
import com.renvivex.capture.CaptureModule;
import com.renvivex.log.L;
import com.renvivex.module.user.ModuleHandler;
import com.renvivex.module.user.UserModule;
import com.renvivex.module.user.entity.User;
import com.renvivex.module.user.ui.R;
import com.renvivex.module.user.ui.UserModuleUI;
import com.renvivex.utils.SensitiveWords;
import com.renvivex.utils.ui.Toast;
import com.renvivex.utils.ui.glide.CBSGlide;
import com.renvivex.utils.ui.glide.GlideCircleTransform;

import org.apache.commons.lang3.StringUtils;

/**
 * 用户信息activity
 *
 */
public class InformationActivity extends CBSActivity implements View.OnClickListener {
	private static final String TAG = InformationActivity.class.getName();

	/**
	 * Views looked up in onCreate and updated by the edit callbacks; the user itself is read again
	 * from UserModule each time a dialog opens to prefill it.
	 */
	private TextView nickNameView;
	private TextView realNameView;
	private TextView sexView;
	private TextView birthdayView;
	private ImageView avatarView;
	private ImageView homeImageView;

	/**
	 * Layout resource inflated by onCreate; subclasses change the layout by overriding this, since
	 * setContentView below throws.
	 */
	protected int getContentView() {
		return R.layout.cbs_user_information;
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// The result is set to cancelled first, so that leaving through back or any other finish
		// path without an explicit result reports RESULT_CANCELED.
		setResult(RESULT_CANCELED);
		// Calls the superclass method directly, because this class's own setContentView override
		// throws.
		super.setContentView(getContentView());

		nickNameView = (TextView) findViewById(R.id.cbs_user_information_nickname);
		realNameView = (TextView) findViewById(R.id.cbs_user_information_realname);
		sexView = (TextView) findViewById(R.id.cbs_user_information_sex);
		birthdayView = (TextView) findViewById(R.id.cbs_user_information_birthday);
		avatarView = (ImageView) findViewById(R.id.cbs_user_information_avatar);
		homeImageView = (ImageView) findViewById(R.id.cbs_user_information_homeimage);

		findViewById(R.id.cbs_user_information_back).setOnClickListener(this);
		findViewById(R.id.cbs_user_information_nicknameclick).setOnClickListener(this);
		findViewById(R.id.cbs_user_information_realnameclick).setOnClickListener(this);
		findViewById(R.id.cbs_user_information_sexclick).setOnClickListener(this);
		findViewById(R.id.cbs_user_information_birthdayclick).setOnClickListener(this);
		findViewById(R.id.cbs_user_information_avatarclick).setOnClickListener(this);
		findViewById(R.id.cbs_user_information_homeimageclick).setOnClickListener(this);
		findViewById(R.id.cbs_user_information_qrcodeclick).setOnClickListener(this);
		findViewById(R.id.cbs_user_information_modifyusernameclick).setOnClickListener(this);
		findViewById(R.id.cbs_user_information_modifypasswordclick).setOnClickListener(this);
		findViewById(R.id.cbs_user_information_modifygesturepasswordclick).setOnClickListener(this);

		// Only a non-null, registered user fills the views; any other case goes to the else
		// branch, which closes the activity.
		User user = UserModule.getUser();
		if (user != null && user.isRegistered()) {
			nickNameView.setText(user.getNickName());
			realNameView.setText(user.getRealName());
			// Sex is stored as a number: 0 displays as 女 (female) and any other value as 男 (male),
			// so 1 and 2 both show 男.
			sexView.setText(user.getSex() == 0 ? "女" : "男");
			birthdayView.setText(user.getBirthday());
			String avatarUrl = user.getAvatar();
			String homeImageUrl = user.getHomeImage();

			// When a translator is configured, the stored avatar and home image strings are mapped
			// to loadable paths before Glide gets them; without one they are loaded as stored.
			if (UserModuleUI.getUISetting().getImagePathTranslator() != null) {
				avatarUrl = UserModuleUI.getUISetting().getImagePathTranslator().avatarPath(avatarUrl);
				homeImageUrl = UserModuleUI.getUISetting().getImagePathTranslator().homeImagePath(homeImageUrl);
			}

			// The avatar is drawn cropped to a circle by GlideCircleTransform, while the home
			// image below is loaded without a transform.
			CBSGlide.with(this)
					.load(avatarUrl)
					.transform(new GlideCircleTransform(this))
					.into(avatarView);
			CBSGlide.with(this)
					.load(homeImageUrl)
					.into(homeImageView);
		} else {
			// The message extra gives the caller the reason the activity closed, along with
			// RESULT_CANCELED.
			Intent intent = new Intent();
			intent.putExtra("message", "用户尚未注册");
			setResult(RESULT_CANCELED, intent);
			finish();
		}
	}

	@Override
	public void setContentView(int layoutResID) {
		// Makes every layout go through getContentView, so onCreate alone decides when inflation
		// happens; onCreate reaches the real method through super.
		throw new RuntimeException("can not call this method directly, override getContentView() instead");
	}

	@Override
	public void onClick(View v) {
		// Dispatches by view id, and each branch handles one of the listeners registered in
		// onCreate.
		if (v.getId() == R.id.cbs_user_information_back) {

			finish();

		} else if (v.getId() == R.id.cbs_user_information_avatarclick) {

			// Asks the capture module for an image sized to the configured avatar width and
			// height; on success the handler receives the picture as a Uri in data.
			CaptureModule.capture(this, UserModuleUI.getUISetting().getAvatarWidth(), UserModuleUI.getUISetting().getAvatarHeight(), new CBSSimpleActivityResultHandler() {
				@Override
				public void onSuccess(int requestCode, Intent data) {

					Uri uri = data.getData();
					// The new picture is shown from the local Uri before the upload result is
					// known; a later failure only toasts and logs, and the view keeps the new
					// image.
					Glide.with(InformationActivity.this)
							.load(uri)
							.transform(new GlideCircleTransform(InformationActivity.this))
							.into(avatarView);

					// The file at the Uri's path is decoded into a Bitmap and handed to UserModule
					// for upload; a failure shows 设置失败 and logs the code and message or the
					// exception.
					UserModule.setUserAvatar(BitmapFactory.decodeFile(uri.getPath()), new ModuleHandler<User>() {
						@Override
						public void onSuccess(User entity) {
							Toast.show("设置成功");
						}
						@Override
						public void onFailure(int code, String message) {
							Toast.show("设置失败");
							L.e(TAG, String.format("code: %d\tmessage: %s", code, message));
						}
						@Override
						public void onException(Exception e) {
							Toast.show("设置失败");
							L.e(TAG, "", e);
						}
					});
				}
				// Cancelling the capture leaves the avatar as it was.
				@Override
				public void onCancel(int requestCode, Intent data) {

				}
			});

		} else if (v.getId() == R.id.cbs_user_information_homeimageclick) {

			// Same flow as the avatar, but it uses the home width and height and no circle
			// transform, and failures only show a toast without logging.
			CaptureModule.capture(this, UserModuleUI.getUISetting().getHomeWidth(), UserModuleUI.getUISetting().getHomeHeight(), new CBSSimpleActivityResultHandler() {
				@Override
				public void onSuccess(int requestCode, Intent data) {
					Uri uri = data.getData();

					Glide.with(InformationActivity.this)
							.load(uri)
							.into(homeImageView);

					UserModule.setUserHomeImage(BitmapFactory.decodeFile(uri.getPath()), new ModuleHandler<User>() {
						@Override
						public void onSuccess(User entity) {
							Toast.show("设置成功");
						}
						@Override
						public void onFailure(int code, String message) {
							Toast.show("设置失败");
						}
						@Override
						public void onException(Exception e) {
							Toast.show("设置失败");
						}
					});
				}
				@Override
				public void onCancel(int requestCode, Intent data) {

				}
			});

		} else if (v.getId() == R.id.cbs_user_information_nicknameclick) {

			try {
				// The dialog class comes from the UI setting and is created by reflection, so it
				// needs an accessible no-argument constructor; otherwise the catch blocks log the
				// error and no dialog opens.
				InformationInputDialogFragment nicknameDialog = UserModuleUI.getUISetting().getInformationInputDialogFragmentClass().newInstance()
						.setTitle("设置昵称")
						.setContent(UserModule.getUser() == null ? "" :
								UserModule.getUser().getNickName())
						.setOnConfirmListener(new InformationInputDialogFragment.OnConfirmListener() {
							@Override
							public void onConfirm(CBSDialogFragment dialogFragment, String content) {

								// Checks run in order: a non-empty sensitive word blocks first,
								// then a length over 10, then empty input. In every blocked case
								// the dialog stays open, so an 11-character name shows only the
								// length toast.
								String word = SensitiveWords.verify(content);
								if (!StringUtils.isEmpty(word)) {
									Toast.show("内容包含敏感词: " + word);
								} else if (content.length() > 10) {
									Toast.show("长度不得超过10个字符");
								}else if (content != null && !content.equals("")) {
								dialogFragment.dismiss();

								// A fresh User with only the nickname set is passed to
								// setUserInformation.
								User user = new User()
										.setNickName(content);

								UserModule.setUserInformation(user, new ModuleHandler<User>() {
									@Override
									public void onSuccess(User entity) {
										Toast.show("设置成功");
										// The label is refreshed from the returned entity, not
										// from the typed text.
										nickNameView.setText(entity.getNickName());
									}
									@Override
									public void onFailure(int code, String message) {

										Toast.show("设置失败");
									}
									@Override
									public void onException(Exception exception) {

										Toast.show("设置失败");
									}
								});
							}
						}
					});
				// Every dialog on this screen is shown with the same fragment tag, "confirm".
				nicknameDialog.show(getSupportFragmentManager(), "confirm");
			} catch (InstantiationException e) {
				L.e(TAG, "", e);
			} catch (IllegalAccessException e) {
				L.e(TAG, "", e);
			}

		} else if (v.getId() == R.id.cbs_user_information_realnameclick) {

			try {
				InformationInputDialogFragment realNameDialog = UserModuleUI.getUISetting().getInformationInputDialogFragmentClass().newInstance()
						.setTitle("设置姓名")
						.setContent(UserModule.getUser() == null ? "" :
								UserModule.getUser().getRealName())
						.setOnConfirmListener(new InformationInputDialogFragment.OnConfirmListener() {
							@Override
							public void onConfirm(CBSDialogFragment dialogFragment, String content) {

								// Real name has no sensitive-word or length check; any non-empty
								// text is sent, and empty input keeps the dialog open.
								if (content != null && !content.equals("")) {
									dialogFragment.dismiss();

									User user = new User()
											.setRealName(content);

									UserModule.setUserInformation(user, new ModuleHandler<User>() {
										@Override
										public void onSuccess(User entity) {
											Toast.show("设置成功");
											realNameView.setText(entity.getRealName());
										}
										@Override
										public void onFailure(int code, String message) {

											Toast.show("设置失败");
										}
										@Override
										public void onException(Exception exception) {

											Toast.show("设置失败");
										}
									});
								}
							}
						});
				realNameDialog.show(getSupportFragmentManager(), "confirm");
			} catch (InstantiationException e) {
				L.e(TAG, "", e);
			} catch (IllegalAccessException e) {
				L.e(TAG, "", e);
			}

		} else if (v.getId() == R.id.cbs_user_information_sexclick) {

			try {
				// When no user is loaded, the dialog starts at sex 0.
				InformationSexDialogFragment sexDialog = UserModuleUI.getUISetting().getInformationSexDialogFragmentClass().newInstance()
						.setTitle("设置性别")
						.setSex(UserModule.getUser() == null ? 0 : UserModule.getUser().getSex())
						.setOnConfirmListener(new InformationSexDialogFragment.OnConfirmListener() {
							@Override
							public void onConfirm(CBSDialogFragment dialogFragment, int sex) {

								// A negative value keeps the dialog open, while 0 or above is
								// dismissed and sent.
								if (sex > -1) {
								dialogFragment.dismiss();

								User user = new User();
								user.setSex(sex);

								UserModule.setUserInformation(user, new ModuleHandler<User>() {
									@Override
									public void onSuccess(User entity) {
										Toast.show("设置成功");
										sexView.setText(entity.getSex() == 0 ? "女" : "男");
									}
									@Override
									public void onFailure(int code, String message) {

										Toast.show("设置失败");
									}
									@Override
									public void onException(Exception exception) {

										Toast.show("设置失败");
									}
								});
							}
							}
						});
				sexDialog.show(getSupportFragmentManager(), "confirm");
			} catch (InstantiationException e) {
				L.e(TAG, "", e);
			} catch (IllegalAccessException e) {
				L.e(TAG, "", e);
			}

		} else if (v.getId() == R.id.cbs_user_information_birthdayclick) {

			try {
				// When no user is loaded, the dialog starts from an empty birthday string.
				InformationBirthdayDialogFragment birthdayDialog = UserModuleUI.getUISetting().getInformationBirthdayDialogFragmentClass().newInstance()
						.setTitle("设置生日")
						.setBirthday(UserModule.getUser() == null ? "" : UserModule.getUser().getBirthday())
						.setOnConfirmListener(new InformationBirthdayDialogFragment.OnConfirmListener() {
							@Override
							public void onConfirm(CBSDialogFragment dialogFragment, String birthday) {

								// The birthday is sent as the exact string the dialog returns;
								// empty input keeps the dialog open.
								if (birthday != null && !birthday.equals("")) {
									dialogFragment.dismiss();

									User user = new User()
											.setBirthday(birthday);

									UserModule.setUserInformation(user, new ModuleHandler<User>() {
										@Override
										public void onSuccess(User entity) {
											Toast.show("设置成功");
											birthdayView.setText(entity.getBirthday());
										}
										@Override
										public void onFailure(int code, String message) {

											Toast.show("设置失败");
										}
										@Override
										public void onException(Exception exception) {

											Toast.show("设置失败");
										}
									});
								}
							}
						});
				birthdayDialog.show(getSupportFragmentManager(), "confirm");
			} catch (InstantiationException e) {
				L.e(TAG, "", e);
			} catch (IllegalAccessException e) {
				L.e(TAG, "", e);
			}

		} else if (v.getId() == R.id.cbs_user_information_qrcodeclick) {

			// The QR code screen, like the gesture password screen below, is started without
			// waiting for a result.
			Intent intent = new Intent(this, UserModuleUI.getUISetting().getQrCodeActivityClass());
			startActivity(intent);

		} else if (v.getId() == R.id.cbs_user_information_modifyusernameclick) {

			// Username changes are handled by UserModuleUI; on success this screen only shows a
			// toast, and no label here changes.
			UserModuleUI.modifyUserName(this, new CBSSimpleActivityResultHandler() {
				@Override
				public void onSuccess(int requestCode, Intent data) {
					Toast.show("修改成功");
				}
				@Override
				public void onCancel(int requestCode, Intent data) {
					
				}
			});

		} else if (v.getId() == R.id.cbs_user_information_modifypasswordclick) {

			UserModuleUI.modifyPassword(this, new CBSSimpleActivityResultHandler() {
				@Override
				public void onSuccess(int requestCode, Intent data) {
					Toast.show("修改成功");
				}
				@Override
				public void onCancel(int requestCode, Intent data) {

				}
			});

		} else if (v.getId() == R.id.cbs_user_information_modifygesturepasswordclick) {

			Intent intent = new Intent(this, UserModuleUI.getUISetting().getGesturePasswordActivityClass());
			startActivity(intent);
		}
	}
}
