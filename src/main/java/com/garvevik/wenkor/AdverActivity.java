/*
 * Shows a bare WebView as the whole screen and loads the URL passed in the launching intent's
 * "linkUrl" extra.
 */
package com.garvevik.wenkor;

import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.webkit.WebView;

public class AdverActivity extends AppCompatActivity {
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		WebView web = new WebView(this);
		setContentView(web);
		web.loadUrl(getIntent().getStringExtra("linkUrl"));
	}
}
