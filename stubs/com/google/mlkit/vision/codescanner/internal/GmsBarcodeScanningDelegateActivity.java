// Stand-in for play-services-code-scanner (not served here): the activity that starts the Play services scanner.
package com.google.mlkit.vision.codescanner.internal;

import android.app.Activity;

public class GmsBarcodeScanningDelegateActivity extends Activity {
}
