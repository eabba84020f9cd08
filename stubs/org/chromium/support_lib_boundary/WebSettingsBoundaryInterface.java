// Stand-in for androidx.webkit's support-library boundary interfaces (not served here).
package org.chromium.support_lib_boundary;

public interface WebSettingsBoundaryInterface {
    void setPaymentRequestEnabled(boolean enabled);
}
