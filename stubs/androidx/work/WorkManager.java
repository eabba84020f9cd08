// Stand-in for WorkManager (not served here): unique one-time work runs at once on a background
// thread; a retry runs again after the default exponential backoff (30 s doubling, at most 5 h);
// REPLACE stops the running worker (stop reason 1, cancelled by the app). Each result is logged as
// WorkManager logs it.
package androidx.work;

import android.content.Context;
import android.util.Log;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

public class WorkManager {
    private static WorkManager instance;

    private final Context context;
    private final Configuration configuration;
    /**
     * Held only in memory on daemon threads, so work ends with the process, whereas WorkManager
     * persists it in a database.
     */
    private final Map<String, Work> uniqueWork = new HashMap<>();
    private final ScheduledExecutorService executor = Executors.newScheduledThreadPool(2, runnable -> {
        Thread thread = new Thread(runnable, "WorkManager");
        thread.setDaemon(true);
        return thread;
    });

    WorkManager(Context context, Configuration configuration) {
        this.context = context;
        this.configuration = configuration;
    }

    /**
     * Replaces any earlier instance, whereas WorkManager throws IllegalStateException on a second
     * initialize.
     */
    public static synchronized void initialize(Context context, Configuration configuration) {
        instance = new WorkManager(context.getApplicationContext(), configuration);
    }

    public static synchronized WorkManager getInstance(Context context) {
        Context appContext = context.getApplicationContext();
        // Builds a default instance when none exists or the application context changed, whereas
        // WorkManager throws IllegalStateException if it was never initialized and the application
        // supplies no configuration.
        if (instance == null || instance.context != appContext) {
            instance = new WorkManager(appContext, new Configuration.Builder().build());
        }
        return instance;
    }

    public synchronized void enqueueUniqueWork(String uniqueWorkName, ExistingWorkPolicy policy, OneTimeWorkRequest request) {
        Work current = uniqueWork.get(uniqueWorkName);
        if (current != null && !current.finished) {
            if (policy == ExistingWorkPolicy.KEEP) {
                return;
            }
            current.cancel();
        }
        Work work = new Work(request);
        uniqueWork.put(uniqueWorkName, work);
        executor.execute(work);
    }

    private final class Work implements Runnable {
        final OneTimeWorkRequest request;
        volatile boolean finished;
        volatile boolean cancelled;
        volatile ListenableWorker worker;
        int attempt;

        Work(OneTimeWorkRequest request) {
            this.request = request;
        }

        void cancel() {
            cancelled = true;
            finished = true;
            ListenableWorker running = worker;
            if (running != null) {
                running.stop(1);
            }
        }

        @Override
        public void run() {
            if (cancelled) {
                return;
            }
            ListenableWorker created = configuration.getWorkerFactory().createWorkerWithDefaultFallback(context,
                    request.workerClass.getName(), new WorkerParameters(request.inputData, attempt));
            worker = created;
            ListenableWorker.Result result;
            try {
                result = ((Worker) created).doWork();
            } catch (RuntimeException e) {
                result = ListenableWorker.Result.failure();
            }
            worker = null;
            Log.i("WM-WorkerWrapper", "Worker result " + new String[]{"SUCCESS", "FAILURE", "RETRY"}[result.kind]
                    + " for " + request.workerClass.getName() + ", attempt " + attempt);
            if (result.kind == 2 && !cancelled) {
                attempt++;
                long delay = Math.min(30_000L << Math.min(attempt - 1, 20), 18_000_000L);
                executor.schedule(this, delay, TimeUnit.MILLISECONDS);
                return;
            }
            finished = true;
        }
    }
}
