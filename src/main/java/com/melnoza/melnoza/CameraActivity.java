package com.melnoza.melnoza;

import android.app.Activity;

/**
 * In-app video recorder, started for a result by MultiSourceMediaSetter.
 */
public class CameraActivity extends Activity {
}
