// Stand-in for the Flutter host activity (not served here). As the Flutter host does, onCreate
// creates the engine and calls configureFlutterEngine before it returns.
package base;

import android.app.Activity;
import android.os.Bundle;

import io.flutter.embedding.engine.FlutterEngine;

public class BaseActivity extends Activity {
    private FlutterEngine flutterEngine;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        flutterEngine = new FlutterEngine();
        configureFlutterEngine(flutterEngine);
    }

    public FlutterEngine getFlutterEngine() {
        return flutterEngine;
    }

    /** As the host's generated plugin registrant does: attaches the webview_flutter_android plugin. */
    public void configureFlutterEngine(FlutterEngine flutterEngine) {
        flutterEngine.addPlugin(new E1.U_2(flutterEngine.getDartExecutor(), this));
    }
}
