/*
 * Describes a web file chooser request: the accepted MIME types, whether several files may be
 * picked, and whether capture was requested. parseFilePick builds it from a method call with
 * strict type checks and throws RouteArgumentException with invalid_arguments on any mismatch.
 * toAcceptFilter reduces the type list to one filter string.
 */
package app.webview;

import app.channel2.SetHelpers;

import io.flutter.plugin.common.MethodCall;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kotlin.collections.CollectionsKt;
import kotlin.jvm.internal.Intrinsics;

public final class WebFileSelectionRequest {
    public final ArrayList<String> acceptTypes;
    public final boolean allowMultiple;
    public final boolean capture;

    public WebFileSelectionRequest(ArrayList acceptTypes, boolean allowMultiple, boolean capture) {
        this.acceptTypes = acceptTypes;
        this.allowMultiple = allowMultiple;
        this.capture = capture;
    }

    /**
     * The "select" arguments: a map with exactly acceptTypes (list of strings), allowMultiple and
     * capture (booleans). Anything else is invalid_arguments.
     */
    public static WebFileSelectionRequest parseFilePick(MethodCall call) {
        if (!(call.arguments instanceof Map)) {
            throw new RouteArgumentException("invalid_arguments", call.method + " 参数格式无效。");
        }
        Map<?, ?> args = (Map<?, ?>) call.arguments;
        // Comparing key sets rejects both missing and extra keys; for example, a map that also has
        // a title key fails.
        if (!args.keySet().equals(SetHelpers.setOf("acceptTypes", "allowMultiple", "capture"))) {
            throw new RouteArgumentException("invalid_arguments", call.method + " 参数字段无效。");
        }
        Object types = args.get("acceptTypes");
        if (!(types instanceof List)) {
            throw new RouteArgumentException("invalid_arguments", "acceptTypes 必须是字符串列表。");
        }
        ArrayList<String> acceptTypes = new ArrayList<>();
        // An empty list passes, but a null or non-string element fails the whole call.
        for (Object type : (List<?>) types) {
            if (!(type instanceof String)) {
                throw new RouteArgumentException("invalid_arguments", "acceptTypes 必须是字符串列表。");
            }
            acceptTypes.add((String) type);
        }
        return new WebFileSelectionRequest(acceptTypes, requireBoolean(args, "allowMultiple"), requireBoolean(args, "capture"));
    }

    private static boolean requireBoolean(Map<?, ?> args, String name) {
        // A missing key or a null value also fails, since neither is a Boolean.
        Object value = args.get(name);
        if (!(value instanceof Boolean)) {
            throw new RouteArgumentException("invalid_arguments", name + " 必须是布尔值。");
        }
        return (Boolean) value;
    }

    // Several types sharing one family (e.g. image/png, image/jpeg) collapse to "family/*".
    public String toAcceptFilter() {
        // No types means anything is accepted.
        if (acceptTypes.isEmpty()) {
            return "*/*";
        }
        // A single entry is returned verbatim, even if it has no slash or is empty.
        if (acceptTypes.size() == 1) {
            return CollectionsKt.first(acceptTypes);
        }
        ArrayList families = new ArrayList(CollectionsKt.collectionSizeOrDefault(acceptTypes, 10));
        for (int i = 0; i < acceptTypes.size(); i++) {
            String value = (String) acceptTypes.get(i);
            String family = value;
            Intrinsics.checkNotNullParameter(family, "<this>");
            Intrinsics.checkNotNullParameter(family, "missingDelimiterValue");
            int delimiterIndex2 = family.indexOf('/', 0);
            if (delimiterIndex2 != -1) {
                family = family.substring(0, delimiterIndex2);
                Intrinsics.checkNotNullExpressionValue(family, "substring(...)");
            }
            families.add(family);
        }
        Set uniqueFamilies = CollectionsKt.toSet(families);
        if (uniqueFamilies.size() == 1) {
            return CollectionsKt.first(uniqueFamilies) + "/*";
        }
        return "*/*";
    }

    @Override
    public boolean equals(Object other) {
        if (this == other) {
            return true;
        }
        if (!(other instanceof WebFileSelectionRequest)) {
            return false;
        }
        WebFileSelectionRequest that = (WebFileSelectionRequest) other;
        // Accept types are compared in order, so the same types listed in a different order make
        // unequal requests.
        return acceptTypes.equals(that.acceptTypes) && allowMultiple == that.allowMultiple && capture == that.capture;
    }

    @Override
    public int hashCode() {
        int result = acceptTypes.hashCode();
        result = result * 31 + Boolean.hashCode(allowMultiple);
        result = result * 31 + Boolean.hashCode(capture);
        return result;
    }

    @Override
    public String toString() {
        return "WebFileSelectionRequest(acceptTypes=" + acceptTypes + ", allowMultiple=" + allowMultiple
            + ", capture=" + capture + ")";
    }
}
