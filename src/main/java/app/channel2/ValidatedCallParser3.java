/*
 * Checks a Flutter method call's arguments against a caller-given key set and wraps the map in an
 * ArgumentReader tagged 4. A non-map argument and a wrong key set each throw a BridgeException
 * with code "invalid_arguments". Each message starts with the method name.
 */
package app.channel2;

import app.webview.ArgumentReader;
import app.webview.BridgeException;

import io.flutter.plugin.common.MethodCall;

import java.util.Iterator;
import java.util.Map;
import java.util.Set;

import kotlin.jvm.internal.Intrinsics;

public abstract class ValidatedCallParser3 {
    public static ArgumentReader parseCall(MethodCall call, Set allowedKeys) throws BridgeException {
        Intrinsics.checkNotNullParameter(call, "call");
        String method = call.method;
        Object args = call.arguments;
        // A null or non-map argument becomes null here and is rejected with the format message.
        Map<?, ?> map = args instanceof Map ? (Map) args : null;
        if (map == null) {
            throw new BridgeException("invalid_arguments", A.a_2.g(method, " \u53c2\u6570\u683c\u5f0f\u65e0\u6548\u3002"));
        }
        Set<?> keys = map.keySet();
        // All keys must be strings and the key set must equal allowedKeys.
        check:
        {
            // The loop only filters out non-string keys; matching against allowedKeys happens
            // afterwards.
            if (keys == null || !keys.isEmpty()) {
                Iterator<?> it = keys.iterator();
                while (it.hasNext()) {
                    if (!(it.next() instanceof String)) {
                        break check;
                    }
                }
            }
            // Compares whole sets through null-safe equals, so key order is irrelevant but the
            // count and members must agree.
            if (Intrinsics.areEqual(map.keySet(), allowedKeys)) {
                return new ArgumentReader(4, map);
            }
        }
        throw new BridgeException("invalid_arguments", A.a_2.g(method, " \u53c2\u6570\u5b57\u6bb5\u65e0\u6548\u3002"));
    }
}
