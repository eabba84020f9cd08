// Stand-in for WorkManager's OneTimeWorkRequest (not served here): a worker class, its input and
// an id.
package androidx.work;

import java.util.UUID;

public final class OneTimeWorkRequest {
    private final UUID id = UUID.randomUUID();
    final Class<? extends ListenableWorker> workerClass;
    final Data inputData;

    OneTimeWorkRequest(Class<? extends ListenableWorker> workerClass, Data inputData) {
        this.workerClass = workerClass;
        this.inputData = inputData;
    }

    public UUID getId() {
        return id;
    }

    public static final class Builder {
        private final Class<? extends ListenableWorker> workerClass;
        private Data inputData = Data.EMPTY;

        public Builder(Class<? extends ListenableWorker> workerClass) {
            this.workerClass = workerClass;
        }

        public Builder setInputData(Data inputData) {
            this.inputData = inputData;
            return this;
        }

        public OneTimeWorkRequest build() {
            return new OneTimeWorkRequest(workerClass, inputData);
        }
    }
}
