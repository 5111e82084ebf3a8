package com.renvivex.module.user.ui.activity;

import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;

import com.renvivex.application.activity.CBSActivity;
import com.renvivex.module.user.UserModule;
import com.renvivex.module.user.ui.R;
import com.renvivex.utils.F;
import com.renvivex.zxing.QRCodeHelper;

public class QrCodeActivity extends CBSActivity {

    protected int getContentView() {
        return R.layout.cbs_user_qrcode;
    }

    @Override
    public void setContentView(int layoutResID) {
        throw new RuntimeException("can not call this method directly, override getContentView() instead");
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        super.setContentView(getContentView());

        findViewById(R.id.cbs_user_qrcode_back).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });

        ImageView qrcodeView = (ImageView) findViewById(R.id.cbs_user_qrcode_code);
        // Requires a current user when the screen opens; an id of 42 becomes the string "42"
        // before encoding.
        String id = String.valueOf(UserModule.getUser().getId());
        // Only digits are encoded here, so the bytes are the same in any common default charset.
        id = new String(F.Base64.base64Encode(id.getBytes()));
        String code = "user://" + id;
        QRCodeHelper.fillQRCode(code, qrcodeView);
    }
}
