// Stand-in for ML Kit's optional-module download request (not served here): asks Play services for the scanner UI module.
package app.install;

import android.content.Context;
import android.content.Intent;

public final class ModuleInstaller {
    public static void requestDownload(Context context) {
        context.sendBroadcast(new Intent("com.google.android.gms.vision.DEPENDENCY")
                .setPackage("com.google.android.gms")
                .putExtra("com.google.android.gms.vision.DEPENDENCIES", "barcode_ui")
                .putExtra("requester_app_package", context.getApplicationInfo().packageName));
    }
}
