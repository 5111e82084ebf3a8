/*
 * Stand-in for the feedback screen of Umeng's feedback SDK. A text box and a send button; the text
 * goes to the stand-in feedback service, POST {server_host}/feedback with the form field
 * "content", where server_host is the app's string setting of that name.
 */
package com.umeng.fb;

import android.app.Activity;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.Toast;

import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;

public class FeedbackActivity extends Activity {
    private EditText contentView;
    private Button sendView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setTitle("意见反馈");
        LinearLayout layout = new LinearLayout(this);
        layout.setOrientation(LinearLayout.VERTICAL);
        contentView = new EditText(this);
        contentView.setHint("请输入您的意见或建议");
        contentView.setMinLines(5);
        sendView = new Button(this);
        sendView.setText("发送");
        layout.addView(contentView);
        layout.addView(sendView);
        setContentView(layout);

        sendView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                final String content = contentView.getText().toString().trim();
                if (content.length() == 0) {
                    Toast.makeText(FeedbackActivity.this, "请输入反馈内容", Toast.LENGTH_SHORT).show();
                    return;
                }
                sendView.setEnabled(false);
                final String host = getString(getResources().getIdentifier("server_host", "string", getPackageName()));
                new Thread(new Runnable() {
                    @Override
                    public void run() {
                        final boolean sent = send(host + "/feedback", content);
                        new Handler(Looper.getMainLooper()).post(new Runnable() {
                            @Override
                            public void run() {
                                sendView.setEnabled(true);
                                if (sent) {
                                    Toast.makeText(FeedbackActivity.this, "感谢您的反馈", Toast.LENGTH_SHORT).show();
                                    // This stub closes the screen after one successful post, while
                                    // Umeng's own feedback screen keeps a conversation thread in
                                    // which the developer's replies are shown.
                                    finish();
                                } else {
                                    Toast.makeText(FeedbackActivity.this, "发送失败", Toast.LENGTH_SHORT).show();
                                }
                            }
                        });
                    }
                }).start();
            }
        });
    }

    private static boolean send(String url, String content) {
        try {
            HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
            connection.setRequestMethod("POST");
            connection.setDoOutput(true);
            connection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded; charset=utf-8");
            OutputStream out = connection.getOutputStream();
            out.write(("content=" + URLEncoder.encode(content, "UTF-8")).getBytes("UTF-8"));
            out.close();
            int code = connection.getResponseCode();
            connection.disconnect();
            return code >= 200 && code < 300;
        } catch (Exception e) {
            return false;
        }
    }
}
