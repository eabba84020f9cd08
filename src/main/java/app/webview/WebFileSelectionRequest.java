package app.webview;

import java.util.ArrayList;
import java.util.Set;

import kotlin.jvm.internal.Intrinsics;

public final class WebFileSelectionRequest {
    public static final T1.l_2 COMPANION = new T1.l_2(1);
    public final ArrayList acceptTypes;
    public final boolean allowMultiple;
    public final boolean capture;

    public WebFileSelectionRequest(ArrayList acceptTypes, boolean allowMultiple, boolean capture) {
        this.acceptTypes = acceptTypes;
        this.allowMultiple = allowMultiple;
        this.capture = capture;
    }

    // Several types sharing one family (e.g. image/png, image/jpeg) collapse to "family/*".
    public String toAcceptFilter() {
        // No accept types means any file may be picked.
        if (acceptTypes.isEmpty()) {
            return "*/*";
        }
        // A single type takes this branch and is never reduced to its family.
        if (acceptTypes.size() == 1) {
            return (String) I1.f_2.l(acceptTypes);
        }
        ArrayList families = new ArrayList(I1.h_2.d(acceptTypes));
        for (int i = 0; i < acceptTypes.size(); i++) {
            String value = (String) acceptTypes.get(i);
            String family = value;
            Intrinsics.checkNotNullParameter(family, "<this>");
            Intrinsics.checkNotNullParameter(family, "missingDelimiterValue");
            // The family is the text before the first '/', and a value without '/' is kept whole.
            // For example, "image/png" gives "image" and "pdf" gives "pdf".
            int delimiterIndex2 = family.indexOf('/', 0);
            if (delimiterIndex2 != -1) {
                family = family.substring(0, delimiterIndex2);
                Intrinsics.checkNotNullExpressionValue(family, "substring(...)");
            }
            families.add(family);
        }
        Set uniqueFamilies = I1.f_2.q(families);
        if (uniqueFamilies.size() == 1) {
            return I1.f_2.k(uniqueFamilies) + "/*";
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
