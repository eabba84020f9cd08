// Stand-in for the Flutter embedding (not served here): an engine is its Dart executor.
package io.flutter.embedding.engine;

import io.flutter.embedding.engine.dart.DartExecutor;

import java.util.HashMap;
import java.util.Map;

public class FlutterEngine {
    private final DartExecutor dartExecutor = new DartExecutor();

    public DartExecutor getDartExecutor() {
        return dartExecutor;
    }

    /** The plugins attached to this engine, by class (the engine's plugin registry). */
    private final Map<Class<?>, Object> plugins = new HashMap<>();

    public void addPlugin(Object plugin) {
        // Only records the plugin; Flutter's plugin registry add also calls onAttachedToEngine.
        plugins.put(plugin.getClass(), plugin);
    }

    public <T> T getPlugin(Class<T> type) {
        return type.cast(plugins.get(type));
    }
}
