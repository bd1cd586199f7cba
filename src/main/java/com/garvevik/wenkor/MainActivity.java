/*
 * An empty AppCompatActivity that sets no layout and adds no behaviour.
 */
package com.garvevik.wenkor;

import android.support.v7.app.AppCompatActivity;

public class MainActivity extends AppCompatActivity {
}
