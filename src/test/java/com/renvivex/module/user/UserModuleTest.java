/*
 * Drives the user module from start to finish under Robolectric. Each test starts StubServer on
 * the port of the server_host resource and builds a host CBSActivity, then calls UserModule
 * directly or clicks through the screens. Plain is a NanoHTTPD server that points Global at itself
 * and answers every call with one fixed status and body, for replies StubServer does not give. Got
 * turns each ModuleHandler callback into a string, and Results collects activity result codes.
 * waitFor repeatedly runs the main looper until a condition holds. Screens are chained by taking
 * the next started intent with startedFrom, building it with start, and returning its result with
 * finish.
 */
package com.renvivex.module.user;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Looper;
import android.support.v4.app.DialogFragment;
import android.text.InputType;
import android.view.MotionEvent;
import android.view.View;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.google.zxing.BinaryBitmap;
import com.google.zxing.RGBLuminanceSource;
import com.google.zxing.common.HybridBinarizer;
import com.google.zxing.qrcode.QRCodeReader;
import com.renvivex.application.activity.CBSActivity;
import com.renvivex.application.activity.CBSActivityResultHandler;
import com.renvivex.applicationutils.Global;
import com.renvivex.module.user.entity.Setting;
import com.renvivex.module.user.entity.User;
import com.renvivex.module.user.ui.R;
import com.renvivex.module.user.ui.UserModuleUI;
import com.renvivex.module.user.ui.activity.ForgotModifyGesturePasswordActivity;
import com.renvivex.module.user.ui.activity.GestureLockActivity;
import com.renvivex.module.user.ui.activity.LoginActivity;
import com.renvivex.module.user.ui.activity.QrCodeActivity;
import com.renvivex.module.user.ui.network.CBSUserUIRequest;
import com.renvivex.module.user.usermodule.UserModuleGetInformation;
import com.renvivex.module.user.usermodule.UserModuleGetSettings;
import com.renvivex.module.user.usermodule.UserModuleSetInformation;
import com.renvivex.module.user.usermodule.UserModuleSetPushToken;
import com.renvivex.network.Request;
import com.renvivex.network.Response;
import com.renvivex.network.ResponseHandler;
import com.renvivex.utils.F;
import com.sevenheaven.gesturelock.GestureLock;
import com.squareup.okhttp.FormEncodingBuilder;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import java.io.DataInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.function.BooleanSupplier;

import fi.iki.elonen.NanoHTTPD;
import stubs.server.StubServer;

/**
 * The user module's jobs through its screens and UserModule, as YSApplication sets them up,
 * against the stand-in server, and against a plain one (Plain) for replies the stand-in never gives.
 */
@RunWith(RobolectricTestRunner.class)
public class UserModuleTest {
    /**
     * This server is started in setUp and stopped in tearDown, for every test.
     */
    private StubServer server;
    /**
     * This field is null unless a test creates a Plain. A test that swaps servers stops the old
     * one itself, and tearDown stops the last one.
     */
    private Plain plain;
    /**
     * A fresh activity is built for each test. It launches the screens under test and is the
     * target for their results.
     */
    private CBSActivity host;

    @Before
    public void setUp() {
        server = new StubServer(null);
        // The port is taken from the server_host resource, so requests built from that host reach
        // this server.
        server.start(Uri.parse(RuntimeEnvironment.getApplication().getString(R.string.server_host)).getPort());
        host = Robolectric.buildActivity(CBSActivity.class).setup().get();
    }

    @After
    public void tearDown() {
        server.stop();
        if (plain != null) {
            plain.stop();
        }
    }

    /** A fresh install is answered 401, so the device user is created; connects meanwhile share it; it survives a restart. */
    @Test
    public void connectCreatesDeviceUserAndKeepsIt() throws Exception {
        Got<User> first = new Got<User>(), second = new Got<User>(), again = new Got<User>();
        UserModule.connect(first);
        UserModule.connect(second);
        User user = await(first);
        // The test expects both callers to receive the very same User instance.
        assertSame(user, await(second));
        assertFalse(user.isRegistered());
        // Other tests log in as id 1 (13800000000) and id 2 (13900000000), so a newly created
        // device user must have a higher id.
        assertTrue(user.getId() > 2);
        // The module is initialised again from the application, and the check after it expects the
        // same id.
        UserModule.init(RuntimeEnvironment.getApplication(), null);
        assertEquals(user.getId(), UserModule.getUser().getId());
        UserModule.connect(again);
        assertEquals(user.getId(), await(again).getId());
    }

    /** A 200 or 201 whose body holds no user is a failure of connect, login, logout and register. */
    @Test
    public void emptyUserReplyIsAFailure() throws Exception {
        // From here on, every request gets 200 with an empty body.
        plain = new Plain(200, "");
        Got<User> connect = new Got<User>(), login = new Got<User>(), logout = new Got<User>(), register = new Got<User>();
        UserModule.connect(connect);
        UserModule.login("13800000000", "123456", login);
        UserModule.logout(logout);
        // An empty user reply is reported as code 998 with the message "unknown", not with the
        // HTTP status.
        assertEquals("[failure 998 unknown]", failed(connect));
        assertEquals("[failure 998 unknown]", failed(login));
        assertEquals("[failure 998 unknown]", failed(logout));
        // Register expects 201, so the server is replaced. The old one is stopped first, and the
        // new constructor repoints Global.
        plain.stop();
        plain = new Plain(201, "");
        UserModule.register("13712345678", "abc123", "123456", register);
        assertEquals("[failure 998 unknown]", failed(register));
    }

    /** 403/4031: a stale token reconnects and the request is sent again, once. */
    @Test
    public void staleTokenReconnectsAndResendsOnce() throws Exception {
        // The connected user's token is overwritten in place, so the next request carries "stale".
        connect().setToken("stale");
        Got<Setting> got = new Got<Setting>();
        UserModule.getSetting("couponalert", got);
        // The device user's couponalert value is empty, while a logged-in user's value is "1" in
        // settingsPushTokenAndInformation.
        assertEquals("", await(got).getValue());
        // Twenty looper rounds give a duplicate callback time to show up; calls must still hold
        // exactly one success.
        idle(20);
        assertEquals("[success]", got.calls.toString());
        // The retry has replaced the token.
        assertNotEquals("stale", UserModule.getUser().getToken());
    }

    /** The login screen logs in; a wrong password shows its message. */
    @Test
    public void loginScreenLogsIn() throws Exception {
        connect();
        Results results = new Results();
        // login returns true, and a login screen is queued as the host's next started activity.
        assertTrue(UserModuleUI.login(host, results));
        Intent intent = shadowOf(host).getNextStartedActivity();
        LoginActivity login = (LoginActivity) start(intent);
        type(login, R.id.cbs_user_login_username, "13800000000");
        type(login, R.id.cbs_user_login_password, "wrong1");
        click(login, R.id.cbs_user_login_submit);
        // The first attempt uses a wrong password, and the screen must show this exact toast.
        waitFor(() -> "用户名或密码错误, 请重新登录".equals(ShadowToast.getTextOfLatestToast()));
        type(login, R.id.cbs_user_login_password, "123456");
        click(login, R.id.cbs_user_login_submit);
        // The login screen's result is handed to the host, where Results records it; RESULT_OK is
        // -1.
        finish(host, intent, login);
        assertEquals("[" + Activity.RESULT_OK + "]", results.toString());
        assertTrue(UserModule.getUser().isRegistered());
        assertEquals(1, UserModule.getUser().getId());
    }

    /** The show-password box shows the password as text that the keyboard still edits. */
    @Test
    public void loginScreenShowsPassword() {
        // The login screen is built on its own, with no host, because only its password field is
        // checked.
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        click(login, R.id.cbs_user_login_showpassword);
        int type = ((EditText) login.findViewById(R.id.cbs_user_login_password)).getInputType();
        assertEquals(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD, type);
    }

    /** Login sends the user name as typed, a plus sign included. */
    @Test
    public void loginSendsUserNameAsTyped() throws Exception {
        // Every request gets 401 with an error body, so login fails, but the query it sent is
        // still kept.
        plain = new Plain(401, "{\"errorno\":4011,\"errormsg\":\"用户名或密码错误\"}");
        Got<User> got = new Got<User>();
        UserModule.login("+8613800000000", "123456", got);
        assertTrue(failed(got).startsWith("[failure 401 "));
        // In a query string an unescaped plus would decode to a space, so this holds only if the
        // sign was encoded.
        assertEquals("[+8613800000000]", plain.query.get("username").toString());
        // The password is sent in the form that getPassword produces, not as the typed text.
        assertEquals("[" + UserModule.getPassword("123456") + "]", plain.query.get("password").toString());
    }

    /** 412/4123: a call that needs a registered user opens login; cancel passes the 412 on, a login sends it again. */
    @Test
    public void unregisteredCallOpensLoginAndResends() throws Exception {
        connect();
        // 412 and 201 are HTTP codes, and -1 would mean an exception.
        final List<Integer> codes = new ArrayList<Integer>();
        // The device user is unregistered, so this nickname change is answered 412 with 4123, and
        // a login screen is opened from the host.
        sendNickname(codes);
        Intent intent = startedFrom(host);
        assertEquals(LoginActivity.class.getName(), intent.getComponent().getClassName());
        // Cancelling the login passes the original 412 on to the caller.
        shadowOf(host).receiveResult(intent, Activity.RESULT_CANCELED, null);
        assertEquals("[412]", codes.toString());
        sendNickname(codes);
        intent = startedFrom(host);
        // The user logs in through UserModule, not through the screen. RESULT_OK then makes the
        // request be sent again.
        login("13800000000", "123456");
        shadowOf(host).receiveResult(intent, Activity.RESULT_OK, null);
        waitFor(() -> codes.size() == 2);
        assertEquals("[412, 201]", codes.toString());
        // The nickname sent by sendNickname is now on the server, which proves the resent request
        // reached it.
        assertEquals("改过", login("13800000000", "123456").getNickName());
    }

    /** A 403 with an empty body, and a 412 that is not 4123, reach the caller as they are. */
    @Test
    public void emptyForbiddenAndOther412ReachTheCaller() throws Exception {
        connect();
        final List<Integer> codes = new ArrayList<Integer>();
        plain = new Plain(403, "");
        // A 403 with an empty body is not treated as a stale token, so it goes straight to the
        // caller.
        sendNickname(codes);
        // The first request is awaited before the server is swapped, so it is answered by the 403
        // server.
        waitFor(() -> codes.size() == 1);
        plain.stop();
        // errorno 4120 is not 4123, so this 412 must not open a login screen.
        plain = new Plain(412, "{\"errorno\":4120,\"errormsg\":\"条件不满足\"}");
        sendNickname(codes);
        waitFor(() -> codes.size() == 2);
        assertEquals("[403, 412]", codes.toString());
        // No screen was started by either reply.
        assertNull(shadowOf(host).getNextStartedActivity());
    }

    /** Register with the code the server sent, log out, log in again with it. */
    @Test
    public void registerScreenRegisters() throws Exception {
        User device = connect();
        assertTrue(UserModuleUI.register(host, new Results()));
        Intent intent = startedFrom(host);
        Activity register = start(intent);
        type(register, R.id.cbs_user_register_username, "13712345678");
        click(register, R.id.cbs_user_register_getverifycode);
        // The server keeps the last code it issued for each user name, so the test can type it in.
        waitFor(() -> server.lastVerifyCode("13712345678") != null);
        type(register, R.id.cbs_user_register_password, "abc123");
        type(register, R.id.cbs_user_register_verifycode, server.lastVerifyCode("13712345678"));
        click(register, R.id.cbs_user_register_submit);
        finish(host, intent, register);
        assertEquals(Activity.RESULT_OK, shadowOf(register).getResultCode());
        assertEquals("13712345678", UserModule.getUser().getUserName());
        // Registering upgrades the connected device user instead of creating a new id.
        assertEquals(device.getId(), UserModule.getUser().getId());
        Got<User> out = new Got<User>();
        UserModule.logout(out);
        // Logging out gives back an unregistered user.
        assertFalse(await(out).isRegistered());
        assertEquals(device.getId(), login("13712345678", "abc123").getId());
    }

    /** Register stops at a taken user name before any code is sent, and shows the server's message for a wrong code. */
    @Test
    public void registerShowsRefusals() throws Exception {
        connect();
        assertTrue(UserModuleUI.register(host, new Results()));
        Intent intent = startedFrom(host);
        Activity register = start(intent);
        // 13800000000 already exists, so asking for a code is refused.
        type(register, R.id.cbs_user_register_username, "13800000000");
        click(register, R.id.cbs_user_register_getverifycode);
        waitFor(() -> "用户已存在".equals(ShadowToast.getTextOfLatestToast()));
        // No code was issued for the taken name.
        assertNull(server.lastVerifyCode("13800000000"));
        type(register, R.id.cbs_user_register_username, "13712345678");
        type(register, R.id.cbs_user_register_password, "abc123");
        // 000000 is typed as the code, and no code was requested for this name.
        type(register, R.id.cbs_user_register_verifycode, "000000");
        click(register, R.id.cbs_user_register_submit);
        waitFor(() -> "验证码错误".equals(ShadowToast.getTextOfLatestToast()));
        // The screen stays open after a refusal, and the user is still unregistered.
        assertFalse(register.isFinishing());
        assertFalse(UserModule.getUser().isRegistered());
        // The screen is finished by hand, because finish() below waits until the screen is
        // finishing.
        register.finish();
        finish(host, intent, register);
    }

    /** Forgot password from the login screen sets a new one with a verify code. */
    @Test
    public void forgotPasswordSetsNewPassword() throws Exception {
        connect();
        Activity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        // The forgot-password screen is started from the login screen, so its result goes back
        // there.
        click(login, R.id.cbs_user_login_forgotpassword);
        Intent intent = startedFrom(login);
        Activity forgot = start(intent);
        type(forgot, R.id.cbs_user_forgotpassword_username, "13900000000");
        click(forgot, R.id.cbs_user_forgotpassword_getverifycode);
        waitFor(() -> server.lastVerifyCode("13900000000") != null);
        type(forgot, R.id.cbs_user_forgotpassword_verifycode, server.lastVerifyCode("13900000000"));
        type(forgot, R.id.cbs_user_forgotpassword_password, "abcdef");
        click(forgot, R.id.cbs_user_forgotpassword_submit);
        finish(login, intent, forgot);
        assertEquals(Activity.RESULT_OK, shadowOf(forgot).getResultCode());
        // The new password now logs in user 2.
        assertEquals(2, login("13900000000", "abcdef").getId());
    }

    /** Modify password with the old one; the new one logs in. */
    @Test
    public void modifyPasswordScreen() throws Exception {
        login("13800000000", "123456");
        assertTrue(UserModuleUI.modifyPassword(host, new Results()));
        Intent intent = startedFrom(host);
        Activity modify = start(intent);
        type(modify, R.id.cbs_user_modifypassword_oldpassword, "123456");
        type(modify, R.id.cbs_user_modifypassword_newpassword, "654321");
        type(modify, R.id.cbs_user_modifypassword_newpassword2, "654321");
        click(modify, R.id.cbs_user_modifypassword_submit);
        finish(host, intent, modify);
        assertEquals(Activity.RESULT_OK, shadowOf(modify).getResultCode());
        // Only the new password is used here, and it logs in user 1.
        assertEquals(1, login("13800000000", "654321").getId());
    }

    /** Modify the user name with the password and a code sent to the new name. */
    @Test
    public void modifyUserNameScreen() throws Exception {
        login("13800000000", "123456");
        assertTrue(UserModuleUI.modifyUserName(host, new Results()));
        Intent intent = startedFrom(host);
        Activity modify = start(intent);
        type(modify, R.id.cbs_user_modifyusername_password, "123456");
        // A code is sent to the new name, and the password is the current one.
        type(modify, R.id.cbs_user_modifyusername_username, "13611112222");
        click(modify, R.id.cbs_user_modifyusername_getverifycode);
        waitFor(() -> server.lastVerifyCode("13611112222") != null);
        type(modify, R.id.cbs_user_modifyusername_verifycode, server.lastVerifyCode("13611112222"));
        click(modify, R.id.cbs_user_modifyusername_submit);
        finish(host, intent, modify);
        // The module's user holds the new name as soon as the screen finishes.
        assertEquals("13611112222", UserModule.getUser().getUserName());
        assertEquals(1, login("13611112222", "123456").getId());
    }

    /** Nickname, sex and birthday change through their dialogs, each sending only its field, and come back from the server. */
    @Test
    public void informationScreenEditsProfile() throws Exception {
        login("13800000000", "123456");
        assertTrue(UserModuleUI.setUserInformation(host, new Results()));
        Intent intent = startedFrom(host);
        final Activity info = start(intent);
        // Each row opens an input dialog, and its submit sends only that one field.
        View dialog = dialog(info, R.id.cbs_user_information_nicknameclick);
        ((EditText) dialog.findViewById(R.id.cbs_user_dialog_input_content)).setText("新名字");
        click(dialog, R.id.cbs_user_dialog_input_submit);
        waitFor(() -> "新名字".equals(text(info, R.id.cbs_user_information_nickname)));
        // The nickname change left sex at 1.
        assertEquals(1, UserModule.getUser().getSex());
        dialog = dialog(info, R.id.cbs_user_information_sexclick);
        click(dialog, R.id.cbs_user_dialog_sex_female);
        click(dialog, R.id.cbs_user_dialog_sex_submit);
        waitFor(() -> "女".equals(text(info, R.id.cbs_user_information_sex)));
        dialog = dialog(info, R.id.cbs_user_information_birthdayclick);
        ((DatePicker) dialog.findViewById(R.id.cbs_user_dialog_birthday_date)).updateDate(1990, 2, 12);
        click(dialog, R.id.cbs_user_dialog_birthday_submit);
        waitFor(() -> "1990-03-12".equals(text(info, R.id.cbs_user_information_birthday)));
        // A fresh login reads back what the server stored. Female is sex 0.
        User user = login("13800000000", "123456");
        assertEquals("新名字 0 1990-03-12", user.getNickName() + " " + user.getSex() + " " + user.getBirthday());
        click(info, R.id.cbs_user_information_modifygesturepasswordclick);
        // The gesture row starts whatever class the UI setting names.
        assertEquals(UserModuleUI.getUISetting().getGesturePasswordActivityClass().getName(), startedFrom(info).getComponent().getClassName());
        // The information screen has no action that finishes it, so the test finishes it directly.
        info.finish();
        finish(host, intent, info);
    }

    /** The picked avatar image is cropped to the avatar size, uploaded to the stand-in and saved. */
    @Test
    public void avatarIsCroppedUploadedAndSaved() throws Exception {
        login("13800000000", "123456");
        // The information screen is opened straight from an intent, outside any gated flow.
        Activity info = start(new Intent(host, UserModuleUI.getUISetting().getInformationActivityClass()));
        click(info, R.id.cbs_user_information_avatarclick);
        Intent pick = startedFrom(info);
        assertEquals(Intent.ACTION_GET_CONTENT, pick.getAction());
        File picked = new File(info.getCacheDir(), "picked.png");
        FileOutputStream out = new FileOutputStream(picked);
        // The picked image is 600x300, not square, so the crop check below means something.
        Bitmap.createBitmap(600, 300, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
        out.close();
        // The picked file comes back as the result of the ACTION_GET_CONTENT request.
        shadowOf(info).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(picked)));
        // The saved avatar key starts with user_avatar_1_, where 1 is the user id.
        waitFor(() -> UserModule.getUser().getAvatar() != null && UserModule.getUser().getAvatar().startsWith("user_avatar_1_"));
        assertEquals("设置成功", ShadowToast.getTextOfLatestToast());
        // Exactly one capture_ file in the cache dir is expected, holding the cropped image.
        File[] captured = info.getCacheDir().listFiles((dir, name) -> name.startsWith("capture_"));
        assertEquals(1, captured.length);
        Bitmap cropped = BitmapFactory.decodeFile(captured[0].getPath());
        // The cropped image is 200x200, even though the source was 600x300.
        assertEquals("200x200", cropped.getWidth() + "x" + cropped.getHeight());
    }

    /** The QR code screen shows a code that reads back as the user's link. */
    @Test
    public void qrCodeScreenShowsUserCode() throws Exception {
        login("13800000000", "123456");
        Activity qr = start(new Intent(host, QrCodeActivity.class));
        // The code is read back from the ImageView's bitmap, as QRCodeHelper drew it.
        Bitmap bitmap = ((BitmapDrawable) ((ImageView) qr.findViewById(R.id.cbs_user_qrcode_code)).getDrawable()).getBitmap();
        int[] pixels = new int[bitmap.getWidth() * bitmap.getHeight()];
        bitmap.getPixels(pixels, 0, bitmap.getWidth(), 0, 0, bitmap.getWidth(), bitmap.getHeight());
        // The pixels are decoded with ZXing, so the check covers the whole path from text to image
        // and back.
        String text = new QRCodeReader().decode(new BinaryBitmap(new HybridBinarizer(
                new RGBLuminanceSource(bitmap.getWidth(), bitmap.getHeight(), pixels)))).getText();
        assertEquals("user://" + new String(F.Base64.base64Encode("1".getBytes())), text);
    }

    /** A setting read, a setting saved and read back with all settings, the push token, the information refresh. */
    @Test
    public void settingsPushTokenAndInformation() throws Exception {
        login("13800000000", "123456");
        Got<Setting> setting = new Got<Setting>();
        UserModule.getSetting("couponalert", setting);
        // A logged-in user's couponalert value is "1".
        assertEquals("1", await(setting).getValue());
        Got<Object> saved = new Got<Object>(), token = new Got<Object>();
        UserModule.setSetting("orderalert", "1", saved);
        await(saved);
        Got<List<Setting>> all = new Got<List<Setting>>();
        // The settings job is built and started directly, not through UserModule.
        new UserModuleGetSettings(RuntimeEnvironment.getApplication(), all).start();
        String values = "";
        for (Setting s : await(all)) {
            values += s.getAttr() + "=" + s.getValue() + " ";
        }
        // The collected values are passed as the assertion message, so a failure shows them.
        assertTrue(values, values.contains("orderalert=1 "));
        new UserModuleSetPushToken(RuntimeEnvironment.getApplication(), "push-1", token).start();
        // The push token job hands back the token it sent.
        assertEquals("push-1", await(token));
        Got<User> information = new Got<User>();
        new UserModuleGetInformation(RuntimeEnvironment.getApplication(), information).start();
        assertEquals("张三", await(information).getNickName());
        setting = new Got<Setting>();
        // The single-setting read sees the value saved above.
        UserModule.getSetting("orderalert", setting);
        assertEquals("1", await(setting).getValue());
    }

    /** The information read keeps the user's token; a reply without a user is a failure that keeps the user. */
    @Test
    public void informationKeepsTokenAndEmptyRepliesFail() throws Exception {
        User user = login("13800000000", "123456");
        // The user body has no token.
        plain = new Plain(200, "{\"id\":1,\"username\":\"13800000000\",\"registered\":true,\"nickname\":\"张三\"}");
        Got<User> information = new Got<User>();
        new UserModuleGetInformation(RuntimeEnvironment.getApplication(), information).start();
        assertEquals("张三", await(information).getNickName());
        // The information read still keeps the logged-in token.
        assertEquals(user.getToken(), UserModule.getUser().getToken());
        plain.stop();
        plain = new Plain(200, "");
        information = new Got<User>();
        new UserModuleGetInformation(RuntimeEnvironment.getApplication(), information).start();
        // Unlike connect and login, which fail with 998 "unknown", an empty information reply
        // fails with the HTTP status and a null message.
        assertEquals("[failure 200 null]", failed(information));
        plain.stop();
        plain = new Plain(201, "");
        Got<User> set = new Got<User>(), password = new Got<User>(), name = new Got<User>();
        // These three jobs expect 201, and each fails on the empty body.
        new UserModuleSetInformation(RuntimeEnvironment.getApplication(), new User().setNickName("新名字"), set).start();
        UserModule.modifyPassword("123456", "654321", password);
        UserModule.modifyUsername("123456", "13611112222", "123456", name);
        assertEquals("[failure 201 null]", failed(set));
        assertEquals("[failure 201 null]", failed(password));
        assertEquals("[failure 201 null]", failed(name));
        // None of these failures replaced the user or its token.
        assertEquals(user.getToken(), UserModule.getUser().getToken());
    }

    /** A gesture set with old, new and confirm is then asked for by the lock screen. */
    @Test
    public void gestureSetThenAskedByLock() throws Exception {
        login("13800000000", "123456");
        Activity modify = start(new Intent(host, UserModuleUI.getUISetting().getGesturePasswordActivityClass()));
        GestureLock lock = (GestureLock) modify.findViewById(R.id.cbs_user_gesturepassword_password);
        // The first, empty draw is the old gesture; no gesture has been set yet for this user. The
        // next two draws are the new gesture and its confirmation.
        draw(lock);
        draw(lock, 0, 1, 2);
        draw(lock, 0, 1, 2);
        waitFor(modify::isFinishing);
        // With a gesture now set, showGestureLock returns true and starts the lock screen from the
        // host.
        assertTrue(UserModuleUI.showGestureLock(host));
        Intent intent = startedFrom(host);
        assertEquals(GestureLockActivity.class.getName(), intent.getComponent().getClassName());
        // The lock screen is built with the intent it was started with.
        ActivityController<GestureLockActivity> controller = Robolectric.buildActivity(GestureLockActivity.class, intent).setup();
        lock = (GestureLock) controller.get().findViewById(R.id.cbs_user_gesturelock_password);
        // The wrong gesture 0-3-6 shows a toast, and the lock stays open.
        draw(lock, 0, 3, 6);
        waitFor(() -> "密码错误, 请重新输入".equals(ShadowToast.getTextOfLatestToast()));
        assertFalse(controller.get().isFinishing());
        // The test expects needShow() to be false at this point.
        assertFalse(GestureLockActivity.needShow());
        draw(lock, 0, 1, 2);
        waitFor(controller.get()::isFinishing);
        // The lock activity is destroyed by the test, because nothing else ends its lifecycle.
        controller.pause().stop().destroy();
    }

    /** Forgot gesture: from the lock screen, a verify code leads to setting a new gesture. */
    @Test
    public void forgotGestureSetsNewOne() throws Exception {
        login("13800000000", "123456");
        ActivityController<GestureLockActivity> controller = Robolectric.buildActivity(GestureLockActivity.class).setup();
        click(controller.get(), R.id.cbs_user_gesturelock_forgot);
        // The forgot link starts the verify-code screen from the lock screen.
        Activity forgot = start(startedFrom(controller.get()));
        type(forgot, R.id.forgotgesturepassword_username, "13800000000");
        click(forgot, R.id.forgotgesturepassword_getcode);
        waitFor(() -> server.lastVerifyCode("13800000000") != null);
        type(forgot, R.id.forgotgesturepassword_verifycode, server.lastVerifyCode("13800000000"));
        click(forgot, R.id.forgotgesturepassword_submit);
        // After a correct code, the screen finishes and starts the gesture screen, as the
        // startedFrom(forgot) below shows.
        waitFor(forgot::isFinishing);
        Activity modify = start(startedFrom(forgot));
        GestureLock lock = (GestureLock) modify.findViewById(R.id.cbs_user_gesturepassword_password);
        // Only a new gesture and its confirmation are drawn, with no old gesture.
        draw(lock, 2, 4, 6);
        draw(lock, 2, 4, 6);
        waitFor(modify::isFinishing);
        Got<Setting> setting = new Got<Setting>();
        UserModule.getSetting("gesturepassword", setting);
        // The gesture is stored as its block indices joined in order, so 2-4-6 becomes "246".
        assertEquals("246", await(setting).getValue());
        controller.pause().stop().destroy();
    }

    /** A new gesture of no blocks is refused like a mismatch, on both gesture screens. */
    @Test
    public void emptyGestureIsRefused() throws Exception {
        login("13800000000", "123456");
        Activity modify = start(new Intent(host, UserModuleUI.getUISetting().getGesturePasswordActivityClass()));
        GestureLock lock = (GestureLock) modify.findViewById(R.id.cbs_user_gesturepassword_password);
        // The three empty draws are the old, new and confirm steps. The empty new gesture is
        // refused even though the two empty draws match.
        draw(lock);
        draw(lock);
        draw(lock);
        // There is nothing to wait on, so the toast is checked after a fixed number of rounds.
        idle(5);
        assertEquals("两次输入密码不一致,请重新输入新密码", ShadowToast.getTextOfLatestToast());
        assertFalse(modify.isFinishing());
        // After the refusal, the screen asks again for the new gesture and its confirmation.
        draw(lock, 0, 1, 2);
        draw(lock, 0, 1, 2);
        waitFor(modify::isFinishing);
        // The forgot-gesture screen is built on its own, and its first draw is already the new
        // gesture.
        Activity forgot = Robolectric.buildActivity(ForgotModifyGesturePasswordActivity.class).setup().get();
        lock = (GestureLock) forgot.findViewById(R.id.cbs_user_gesturepassword_password);
        draw(lock);
        draw(lock);
        idle(5);
        assertEquals("两次输入密码不一致,请重新输入新密码", ShadowToast.getTextOfLatestToast());
        assertFalse(forgot.isFinishing());
        Got<Setting> setting = new Got<Setting>();
        UserModule.getSetting("gesturepassword", setting);
        // The stored gesture is still 0-1-2, so the refused attempt changed nothing.
        assertEquals("012", await(setting).getValue());
    }

    /** A gesture setting read that comes back empty counts as a wrong old gesture. */
    @Test
    public void emptyGestureSettingIsAWrongOldGesture() throws Exception {
        login("13800000000", "123456");
        // This server is started after login, so the gesture screen's read of the old gesture
        // comes back empty.
        plain = new Plain(200, "");
        Activity modify = start(new Intent(host, UserModuleUI.getUISetting().getGesturePasswordActivityClass()));
        GestureLock lock = (GestureLock) modify.findViewById(R.id.cbs_user_gesturepassword_password);
        draw(lock);
        draw(lock, 0, 1, 2);
        draw(lock, 0, 1, 2);
        waitFor(() -> "原密码不正确,请重新输入原密码".equals(ShadowToast.getTextOfLatestToast()));
        // The screen stays open after the refusal.
        assertFalse(modify.isFinishing());
    }

    /** A gated screen starts only after login; once registered it starts at once. */
    @Test
    public void gatedStartAsksForLoginFirst() throws Exception {
        connect();
        Intent target = new Intent(host, QrCodeActivity.class);
        // The connected user is unregistered, so startActivity opens the login screen instead of
        // the target.
        UserModuleUI.startActivity(host, target);
        Intent intent = startedFrom(host);
        assertEquals(LoginActivity.class.getName(), intent.getComponent().getClassName());
        login("13800000000", "123456");
        // Delivering RESULT_OK for the login makes the held-back target start.
        shadowOf(host).receiveResult(intent, Activity.RESULT_OK, null);
        assertEquals(QrCodeActivity.class.getName(), startedFrom(host).getComponent().getClassName());
        // Once the user is registered, the target starts at once.
        UserModuleUI.startActivity(host, target);
        assertEquals(QrCodeActivity.class.getName(), startedFrom(host).getComponent().getClassName());
    }

    // ---------------------------------------------------------------- helpers

    private void sendNickname(final List<Integer> codes) {
        // A CBSUserUIRequest tied to the host, so a 412 with 4123 can open the login screen from
        // the host.
        Request request = new CBSUserUIRequest(host, Global.getServerHost() + "/user/api/v1/users/{uid}/information")
                .patch(new FormEncodingBuilder().add("nickname", "改过").build())
                .setResponseHandler(new ResponseHandler() {
                    @Override
                    public void onResponse(Response response) {
                        // The HTTP code is recorded after any retry, and an exception is recorded
                        // as -1.
                        codes.add(response.getCode());
                    }

                    @Override
                    public void onException(Request request, Exception e) {
                        codes.add(-1);
                    }
                });
        Global.getHttpClient().send(request);
    }

    /**
     * Got records every callback as a string, so tests can compare exact sequences such as
     * "[success]" or "[failure 998 unknown]".
     */
    static class Got<T> implements ModuleHandler<T> {
        final List<String> calls = new ArrayList<String>();
        T entity;

        @Override
        public void onSuccess(T entity) {
            // The entity is stored before the call is recorded, so once await sees a call the
            // entity is already set.
            this.entity = entity;
            calls.add("success");
        }

        @Override
        public void onFailure(int code, String message) {
            calls.add("failure " + code + " " + message);
        }

        @Override
        public void onException(Exception e) {
            calls.add("exception " + e);
        }
    }

    /** A server that answers every call with one status and body and keeps the query of the last; Global points at it. */
    static class Plain extends NanoHTTPD {
        final int status;
        final String body;
        /**
         * The query is written on the server's thread and read on the test thread, which is why it
         * is volatile.
         */
        volatile Map<String, List<String>> query;

        /**
         * Binds to loopback on port 0, so a free port is picked. The true argument runs the server
         * on daemon threads.
         */
        Plain(int status, String body) throws IOException {
            super("127.0.0.1", 0);
            this.status = status;
            this.body = body;
            start(NanoHTTPD.SOCKET_READ_TIMEOUT, true);
            // Every request built from Global's host after this goes to this server, until another
            // Plain replaces it.
            Global.setServerHost("http://127.0.0.1:" + getListeningPort());
        }

        @Override
        public NanoHTTPD.Response serve(IHTTPSession session) {
            try {
                // The declared body length is read in full, with 0 when there is no header, before
                // the reply is sent.
                new DataInputStream(session.getInputStream()).readFully(
                        new byte[Integer.parseInt(session.getHeaders().getOrDefault("content-length", "0").trim())]);
            } catch (IOException e) {
                // The checked exception is rethrown unchecked because serve cannot throw it.
                throw new RuntimeException(e);
            }
            // Only the parameters of the most recent request are kept.
            query = session.getParameters();
            return newFixedLengthResponse(NanoHTTPD.Response.Status.lookup(status), "application/json", body);
        }
    }

    /**
     * Results collects activity result codes, and its toString prints them as a list, for example
     * "[-1]".
     */
    static class Results implements CBSActivityResultHandler {
        final List<Integer> codes = new ArrayList<Integer>();

        @Override
        public void onActivityResult(int requestCode, int resultCode, Intent data) {
            codes.add(resultCode);
        }

        @Override
        public String toString() {
            return codes.toString();
        }
    }

    /**
     * await waits for the first callback and fails unless the list is exactly one success, so a
     * failure shows its code and message.
     */
    private static <T> T await(final Got<T> got) throws InterruptedException {
        waitFor(() -> !got.calls.isEmpty());
        assertEquals("[success]", got.calls.toString());
        return got.entity;
    }

    /** Waits for the call's outcome, and returns it as "[failure code message]" when it failed. */
    private static String failed(final Got<?> got) throws InterruptedException {
        waitFor(() -> !got.calls.isEmpty());
        return got.calls.toString();
    }

    private static User connect() throws InterruptedException {
        Got<User> got = new Got<User>();
        UserModule.connect(got);
        return await(got);
    }

    private static User login(String username, String password) throws InterruptedException {
        Got<User> got = new Got<User>();
        UserModule.login(username, password, got);
        return await(got);
    }

    private static void waitFor(BooleanSupplier condition) throws InterruptedException {
        // The deadline is ten seconds.
        long end = System.currentTimeMillis() + 10000;
        while (true) {
            // Each round first runs the tasks queued on the main looper, where the callbacks and
            // started activities appear.
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean()) {
                return;
            }
            if (System.currentTimeMillis() > end) {
                fail("timed out");
            }
            // The 10 ms sleep lets work on other threads, such as HTTP calls, move forward between
            // rounds.
            Thread.sleep(10);
        }
    }

    /**
     * idle runs a fixed number of rounds for checks that something did not happen, where there is
     * nothing to wait for.
     */
    private static void idle(int times) throws InterruptedException {
        for (int i = 0; i < times; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
    }

    private static Intent startedFrom(Activity activity) throws InterruptedException {
        // peek leaves the intent in the queue and get then removes it, so each intent is returned
        // only once.
        waitFor(() -> shadowOf(activity).peekNextStartedActivity() != null);
        return shadowOf(activity).getNextStartedActivity();
    }

    @SuppressWarnings("unchecked")
    private static Activity start(Intent intent) throws ClassNotFoundException {
        Class<? extends Activity> type = (Class<? extends Activity>) Class.forName(intent.getComponent().getClassName());
        // The activity is built with its intent, so the extras reach it.
        return Robolectric.buildActivity(type, intent).setup().get();
    }

    /** Waits until the screen finishes and hands its result to the screen that started it. */
    private static void finish(Activity from, Intent intent, Activity started) throws InterruptedException {
        waitFor(started::isFinishing);
        // The started screen's result code and intent are delivered to the activity that started
        // it.
        shadowOf(from).receiveResult(intent, shadowOf(started).getResultCode(), shadowOf(started).getResultIntent());
    }

    private static void type(Activity activity, int id, String text) {
        ((EditText) activity.findViewById(id)).setText(text);
    }

    private static void click(Activity activity, int id) {
        activity.findViewById(id).performClick();
    }

    private static void click(View view, int id) {
        view.findViewById(id).performClick();
    }

    private static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    /** Clicks a row of the information screen and returns the view of the dialog it opens. */
    private static View dialog(Activity activity, int id) {
        click(activity, id);
        // The looper runs once so the dialog fragment's commit is done, and the fragment is then
        // found by its tag "confirm".
        shadowOf(Looper.getMainLooper()).idle();
        return ((DialogFragment) ((CBSActivity) activity).getSupportFragmentManager().findFragmentByTag("confirm")).getView();
    }

    /** Presses on the first block, moves over the others and lifts; no blocks is a lift alone. */
    private static void draw(GestureLock lock, int... blocks) {
        for (int i = 0; i < blocks.length; i++) {
            View block = lock.getChildAt(blocks[i]);
            // The first block gets DOWN and each later one gets MOVE, at the block's centre. For
            // example, draw(lock, 0, 1, 2) presses on child 0 and then moves over 1 and 2.
            lock.dispatchTouchEvent(MotionEvent.obtain(0, 0, i == 0 ? MotionEvent.ACTION_DOWN : MotionEvent.ACTION_MOVE,
                    (block.getLeft() + block.getRight()) / 2f, (block.getTop() + block.getBottom()) / 2f, 0));
        }
        // UP ends the gesture, and with no blocks it is the only event sent.
        lock.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, 0, 0, 0));
    }
}
