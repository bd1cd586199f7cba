package com.garvevik.wenkor;

import android.support.v7.app.AppCompatActivity;

// The main screen, which the splash and the privacy screen open.
public class MainActivity extends AppCompatActivity {
}
