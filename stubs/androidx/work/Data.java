/*
 * Stand-in for androidx.work.Data (Jetpack WorkManager), which is not served to this build. This is a replacement written from the project's calls, not the library.
 * An immutable map of the values put into its Builder.
 */
package androidx.work;

import java.util.HashMap;
import java.util.Map;

public final class Data {

    private final Map<String, Object> values;

    private Data(Map<String, Object> values) {
        this.values = new HashMap<>(values);
    }

    /** Null when the key is absent or holds no String. */
    public String getString(String key) {
        Object value = values.get(key);
        return value instanceof String ? (String) value : null;
    }

    /** Null when the key is absent or holds no String array. */
    public String[] getStringArray(String key) {
        Object value = values.get(key);
        return value instanceof String[] ? (String[]) value : null;
    }

    public static final class Builder {

        private final Map<String, Object> values = new HashMap<>();

        public Builder putString(String key, String value) {
            values.put(key, value);
            return this;
        }

        /** The array is copied, so later changes to it do not reach the built Data. */
        public Builder putStringArray(String key, String[] value) {
            values.put(key, value.clone());
            return this;
        }

        public Data build() {
            // No size check here, while AndroidX's build throws IllegalStateException once the
            // serialized data passes Data.MAX_DATA_BYTES.
            return new Data(values);
        }
    }
}
