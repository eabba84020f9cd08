// Stand-in for androidx.activity's ComponentActivity (not served here; R8 name).
package b;

import android.app.Activity;

public class j_2 extends Activity {
}
