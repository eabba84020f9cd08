// Stand-in for WorkManager's Data (not served here): a worker's string input.
package androidx.work;

import java.util.HashMap;
import java.util.Map;

public final class Data {
    public static final Data EMPTY = new Data(new HashMap<>());

    private final Map<String, Object> values;

    Data(Map<String, Object> values) {
        this.values = values;
    }

    public String getString(String key) {
        Object value = values.get(key);
        return value instanceof String ? (String) value : null;
    }

    public static final class Builder {
        private final Map<String, Object> values = new HashMap<>();

        public Builder putString(String key, String value) {
            values.put(key, value);
            return this;
        }

        /**
         * No 10240-byte size check, unlike WorkManager's Data, which throws IllegalStateException
         * when too large.
         */
        public Data build() {
            return new Data(new HashMap<>(values));
        }
    }
}
