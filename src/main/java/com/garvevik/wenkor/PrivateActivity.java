/*
 * Shows a consent screen with two HTML notices whose links can be tapped, then either closes on
 * decline or, on accept, stores "isAgress"="1" in the private "wendu" preferences and opens
 * MainActivity. During creation it also posts to a remote display endpoint. A JSON "data" value of
 * "0" sends the user straight to MainActivity, and any other value defers to startIntent, which
 * skips the screen only when consent was already stored. SplashActivity reads the same file and
 * key to decide whether to show this screen.
 */
package com.garvevik.wenkor;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.text.Html;
import android.text.method.LinkMovementMethod;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.TextView;

import java.io.IOException;

import okhttp3.Call;
import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

import org.json.JSONException;
import org.json.JSONObject;

public class PrivateActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.privateactivity);
        TextView desc1 = findViewById(R.id.desc1);
        String txt1 = "请您了解，您需要注册成为示例商城用户后方可使用本软件的网上购物功能，在您注册前您仍可以浏览本软件中的商品和服务内容（关于注册，您可以参考"
                + "<a href='http://t.vendor.example/agreement/serviceagreement.html'>《用户注册协议》</a>"
                + "）。请您充分了解在使用本软件过程中我们可能收集、使用或共享您个人信息的情形，"
                + "希望您着重关注：";
        // Html.fromHtml turns the anchor into a link span, and the movement method set next is
        // what makes a tap on that span open the link; without it the text only looks like a link.
        desc1.setText(Html.fromHtml(txt1));
        desc1.setMovementMethod(LinkMovementMethod.getInstance());

        TextView desc2 = findViewById(R.id.desc2);
        String txt2 = "关于您个人信息的相关问题请"
                + "详见<a href='http://t.vendor.example/agreement/privacyagreement.html'>《隐私政策》</a>"
                + "）。请您充分了解在使用本软件过程中我们可能收集、使用或共享您个人信息的情形，"
                + "希望您着重关注：";
        desc2.setText(Html.fromHtml(txt2));
        desc2.setMovementMethod(LinkMovementMethod.getInstance());

        TextView no = findViewById(R.id.no);
        no.setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View v) {
                // Nothing is saved on decline, so the next launch through SplashActivity routes
                // here again.
                PrivateActivity.this.finish();
            }
        });
        TextView yes = findViewById(R.id.yes);
        yes.setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View v) {
                SharedPreferences settings = getSharedPreferences("wendu",
                        Activity.MODE_PRIVATE);
                SharedPreferences.Editor editor = settings.edit();
                editor.putString("isAgress", "1");
                // commit writes synchronously, so the flag is stored before MainActivity starts.
                editor.commit();
                Intent i = new Intent(PrivateActivity.this, MainActivity.class);
                PrivateActivity.this.startActivity(i);
                PrivateActivity.this.finish();
            }
        });
        // The request completes asynchronously, so the user may tap yes or no before the response
        // decides anything.
        getDisplaySwitch();
    }


    /**
     * When the flag is empty or anything other than "1", the method does nothing and this screen
     * stays open.
     */
    void startIntent() {
        SharedPreferences settings =
                getSharedPreferences("wendu", Activity.MODE_PRIVATE);
        String isAgress = settings.getString("isAgress", "");
        if (isAgress.equals("1")) {
            Intent i = new Intent(PrivateActivity.this, MainActivity.class);
            startActivity(i);
            PrivateActivity.this.finish();
        }
    }

    void getDisplaySwitch() {
        OkHttpClient mOkHttpClient = new OkHttpClient.Builder().build();
        // The body is the literal text "1" sent as JSON.
        Request request = new Request.Builder().url(
                " http://cms.vendor.example:8087/api/user/display").method(
                "POST", RequestBody.create(
                MediaType.parse("application/json; charset=utf-8"),
                "1")).build();

        Call call = mOkHttpClient.newCall(request);
        call.enqueue(new okhttp3.Callback() {
            @Override
            public void onResponse(Call call, final Response response) throws IOException {
                // string() reads the whole body and closes it, on OkHttp's callback thread.
                String rStr = response.body().string();
                JSONObject jObj;
                try {
                    jObj = new JSONObject(rStr);
                    // getString throws when "data" is absent; the catch below then leaves the
                    // consent screen showing.
                    String data = jObj.getString("data");
                    // For example, "0" bypasses consent, while "1" or any other value falls back
                    // to the stored flag.
                    if ("0".equals(data)) {
                        Intent i = new Intent(PrivateActivity.this, MainActivity.class);
                        PrivateActivity.this.startActivity(i);
                        PrivateActivity.this.finish();
                    } else {
                        startIntent();
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }

            @Override
            public void onFailure(Call call, final IOException e) {
            }
        });
    }
}
