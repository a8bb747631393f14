// Stand-in for the Alibaba feedback SDK's feedback page: a text field and a send button; the text and the app's extra
// info (FeedbackAPI.setAppExtInfo) go to the stand-in server's /feedback (the host is the system property backend.url).
package com.alibaba.sdk.android.feedback.impl;

import android.app.Activity;
import android.os.Bundle;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.Toast;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import org.json.JSONObject;

public class FeedbackActivity extends Activity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        LinearLayout page = new LinearLayout(this);
        page.setOrientation(LinearLayout.VERTICAL);
        final EditText text = new EditText(this);
        text.setId(android.R.id.edit);
        text.setHint("请输入反馈内容");
        Button send = new Button(this);
        send.setText("提交");
        page.addView(text);
        page.addView(send);
        setContentView(page);
        send.setOnClickListener(v -> {
            final String content = text.getText().toString();
            new Thread(() -> {
                String error = send(content);
                runOnUiThread(() -> {
                    Toast.makeText(this, error == null ? "反馈已提交" : error, Toast.LENGTH_SHORT).show();
                    if (error == null) finish();
                });
            }).start();
        });
    }

    private static String send(String content) {
        try {
            JSONObject body = new JSONObject().put("content", content);
            if (FeedbackAPI.appExtInfo != null) body.put("appExtInfo", FeedbackAPI.appExtInfo);
            // Posts to the host named by the system property backend.url, not to the SDK's own
            // service; if the property is unset, the URL has no protocol, the call throws, and the
            // result is "提交失败".
            HttpURLConnection c = (HttpURLConnection) new URL(System.getProperty("backend.url") + "/feedback").openConnection();
            c.setDoOutput(true);
            c.setRequestProperty("Content-Type", "application/json");
            try (OutputStream out = c.getOutputStream()) {
                out.write(body.toString().getBytes(StandardCharsets.UTF_8));
            }
            return c.getResponseCode() == 200 ? null : "提交失败";
        } catch (Exception e) {
            return "提交失败";
        }
    }
}
