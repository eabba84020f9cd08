// Stand-in for androidx.sqlite (not served here): the open-helper API the WorkManager database factory uses.
package androidx.sqlite.db;

public interface SupportSQLiteOpenHelper {
    interface Factory {
        SupportSQLiteOpenHelper create(Configuration configuration);
    }

    /** Schema callbacks; only passed through here. */
    abstract class Callback {
        public final int version;

        protected Callback(int version) {
            this.version = version;
        }
    }

    final class Configuration {
        public final String name;
        public final Callback callback;

        public Configuration(String name, Callback callback) {
            this.name = name;
            this.callback = callback;
        }
    }
}
