// Stand-in for Play services Tasks' main-thread executor (not served here; R8 name): posts to the
// main looper.
package U0;

import android.os.Handler;
import android.os.Looper;

import java.util.concurrent.Executor;

public final class m_2 implements Executor {
    private final Handler handler = new Handler(Looper.getMainLooper());

    @Override
    public void execute(Runnable command) {
        handler.post(command);
    }
}
