// Stand-in for WorkManager's Configuration (not served here): only the worker factory.
package androidx.work;

import android.content.Context;

public final class Configuration {
    private final WorkerFactory workerFactory;

    Configuration(WorkerFactory workerFactory) {
        this.workerFactory = workerFactory;
    }

    public WorkerFactory getWorkerFactory() {
        return workerFactory;
    }

    public static final class Builder {
        /**
         * Unless a factory is set, this stub's default factory returns null for every worker;
         * WorkManager's default instead creates the named worker class by reflection.
         */
        private WorkerFactory workerFactory = new WorkerFactory() {
            @Override
            public ListenableWorker createWorker(Context appContext, String workerClassName, WorkerParameters workerParameters) {
                return null;
            }
        };

        public Builder setWorkerFactory(WorkerFactory workerFactory) {
            this.workerFactory = workerFactory;
            return this;
        }

        public Configuration build() {
            return new Configuration(workerFactory);
        }
    }
}
