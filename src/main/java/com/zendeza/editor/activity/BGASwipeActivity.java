package com.zendeza.editor.activity;

import androidx.appcompat.app.AppCompatActivity;

/**
 * Base of the media picker screen (MatisseJIanActivity).
 */
public class BGASwipeActivity extends AppCompatActivity {
}
