/*
 * Shows a splash screen with a countdown and an optional ad image configured by the server, then
 * routes to MainActivity or PrivateActivity by the stored consent flag. getAdver fetches the ad
 * settings asynchronously, fills time, imgUrl and linkUrl, and posts message 2 to load the image
 * and message 1 to start the countdown. Each message 1 lowers time and reschedules itself a second
 * later until time reaches zero, when startIntent routes and the activity finishes. Tapping the
 * text skips ahead, and tapping the image opens AdverActivity when a link exists. A null handler
 * marks the countdown as over, and every sender checks it first.
 */
package com.garvevik.wenkor;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.ImageView;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.Priority;
import com.bumptech.glide.load.engine.DiskCacheStrategy;

import java.io.IOException;

import okhttp3.Call;
import okhttp3.FormBody;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class SplashActivity extends AppCompatActivity {
	TextView text;
	ImageView img;
	/**
	 * Default of three seconds, which the server's "delay" value replaces. With 3, ticks at 1s, 2s
	 * and 3s give 2, 1 and 0, so routing happens about three seconds after the first tick is
	 * scheduled.
	 */
	int time = 3;
	String imgUrl = "";
	/**
	 * While this is empty, tapping the image does nothing.
	 */
	String linkUrl = "";
	// what == 1: one-second countdown tick; any other: load the ad image
	Handler handler = new Handler() {
		public void handleMessage(Message msg) {
			if (msg.what == 1) {
				time--;
				if (time <= 0) {
					// Removing pending ticks and nulling the field keeps late network callbacks or
					// taps from starting the countdown again.
					if (handler != null) {
						handler.removeMessages(1);
						handler = null;
					}
					startIntent();
					SplashActivity.this.finish();
				} else {
					if (handler != null) {
						handler.sendEmptyMessageDelayed(1, 1000);
					}
				}
			} else {
				loadImage(img, imgUrl);
			}
			super.handleMessage(msg);
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.spalsh);
		text = findViewById(R.id.text);
		img = findViewById(R.id.img);
		img.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				if (linkUrl != null && !linkUrl.equals("")) {
					// Disabling the view for two seconds blocks a double tap from opening
					// AdverActivity twice.
					disabledView(img);
					Intent i = new Intent(SplashActivity.this, AdverActivity.class);
					i.putExtra("linkUrl", linkUrl);
					startActivity(i);
					if (handler != null) {
						handler.removeMessages(1);
						handler = null;
					}
					SplashActivity.this.finish();
				}
			}
		});

		text.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				// Skip routes at once and stops the countdown so that startIntent does not run a
				// second time.
				disabledView(text);
				startIntent();
				if (handler != null) {
					handler.removeMessages(1);
					handler = null;
				}
				SplashActivity.this.finish();
			}
		});
		getAdver();
	}

	/**
	 * Works like getAdver but posts an empty form and reads camel-case keys. It schedules a tick
	 * only on failure or when data is non-empty.
	 */
	void postAdver() {
		okhttp3.OkHttpClient mOkHttpClient = new OkHttpClient.Builder().build();

		FormBody formBody = new FormBody.Builder().build();

		Request request =
				new Request.Builder().post(formBody).url("http://203.0.113.1:4000/start/query")
						.build();

		Call call = mOkHttpClient.newCall(request);
		call.enqueue(new okhttp3.Callback() {
			@Override
			public void onFailure(Call call, final IOException e) {
				if (handler != null) {
					handler.sendEmptyMessageDelayed(1, 1000);
				}

			}

			@Override
			public void onResponse(Call call, final Response response) throws IOException {
				String rStr = response.body().string();
				JSONObject jObj;
				try {
					jObj = new JSONObject(rStr);
					JSONArray data = jObj.getJSONArray("data");
					if (data != null && data.length() > 0) {
						JSONObject rObj = data.getJSONObject(0);
						// A delay of 1 or less ends the countdown on the first tick.
						time = rObj.getInt("delay");
						imgUrl = rObj.getString("imgUrl");
						linkUrl = rObj.getString("linkUrl");
						if (handler != null) {
							handler.sendEmptyMessage(2);
							handler.sendEmptyMessageDelayed(1, 1000);
						}
					}
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
		});
	}

	void getAdver() {
		OkHttpClient mOkHttpClient = new OkHttpClient.Builder().build();

		Request request = new Request.Builder().url("http://cms.vendor.example:8087/api/app/appStart").method(
				"GET", null).build();
		Call call = mOkHttpClient.newCall(request);
		call.enqueue(new okhttp3.Callback() {
			@Override
			public void onResponse(Call call, final Response response) throws IOException {
				String rStr = response.body().string();
				// Reading the field once means the null check and the sends use the same reference
				// even if the main thread clears the field meanwhile.
				Handler h = handler;
				JSONObject jObj;
				try {
					jObj = new JSONObject(rStr);
					JSONArray data = jObj.getJSONArray("data");
					if (data != null && data.length() > 0) {
						JSONObject rObj = data.getJSONObject(0);
						time = rObj.getInt("delay");
						// Keys here are lowercase, unlike those postAdver reads.
						imgUrl = rObj.getString("imgurl");
						linkUrl = rObj.getString("linkurl");
						if (h != null) {
							// Message 2 loads the image on the thread the handler was created on,
							// which is the activity's main thread.
							h.sendEmptyMessage(2);
							h.sendEmptyMessageDelayed(1, 1000);
						}
					} else {
						if (h != null) {
							// Empty data still starts the countdown with the current time, so the
							// splash screen always moves on.
							h.sendEmptyMessageDelayed(1, 1000);
						}
					}
				} catch (JSONException e) {
					e.printStackTrace();
					// If "delay" parsed before a later key failed, the countdown uses that new
					// delay.
					if (h != null) {
						h.sendEmptyMessageDelayed(1, 1000);
					}
				}
			}

			@Override
			public void onFailure(Call call, final IOException e) {
				Handler h = handler;
				if (h != null) {
					h.sendEmptyMessageDelayed(1, 1000);
				}
			}
		});
	}

	/**
	 * An empty or missing flag routes to PrivateActivity. Callers finish this activity themselves.
	 */
	void startIntent() {
		SharedPreferences settings = getSharedPreferences("wendu", Activity.MODE_PRIVATE);
		String isAgress = settings.getString("isAgress", "");
		if (isAgress.equals("1")) {
			Intent i = new Intent(SplashActivity.this, MainActivity.class);
			startActivity(i);
		} else {
			Intent i = new Intent(SplashActivity.this, PrivateActivity.class);
			startActivity(i);
		}
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Stops pending ticks when the activity is destroyed early, so startIntent cannot fire
		// after the user has left.
		if (handler != null) {
			handler.removeMessages(1);
			handler = null;
		}
	}

	public void loadImage(ImageView imageView, String url) {
		// Each diskCacheStrategy call replaces the previous one, so ALL is the strategy in effect.
		Glide.with(getApplicationContext()).load(url).fitCenter().centerCrop().skipMemoryCache(true)
				.diskCacheStrategy(DiskCacheStrategy.NONE)
				.diskCacheStrategy(DiskCacheStrategy.SOURCE)
				.diskCacheStrategy(DiskCacheStrategy.RESULT)
				.diskCacheStrategy(DiskCacheStrategy.ALL).priority(Priority.HIGH).into(imageView);
	}

	public static void disabledView(final View v) {
		v.setClickable(false);
		// The Handler is bound to the calling thread's looper and restores clickability after 2000
		// ms.
		new Handler().postDelayed(new Runnable() {
			@Override
			public void run() {
				v.setClickable(true);
			}
		}, 2000);
	}

}
