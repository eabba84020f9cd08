/*
 * Handles the asynchronous reply to a file-chooser request. A failed ResultWrapper hands its
 * exception to U_2.b through the owner, while a successful one carries a list of path strings that
 * become a Uri array for the WebView's ValueCallback.
 */
package app.channel;

import android.net.Uri;
import android.webkit.ValueCallback;

import E1.U_2;
import E1.e0_2;

import java.util.List;
import java.util.Objects;

import kotlin.jvm.functions.Function1;

/** Hands the chosen file paths to the WebView as URIs. */
public final class FileChooserCallback implements Function1 {
    public final e0_2 owner;
    public final boolean deliverResult;
    public final ValueCallback filePathCallback;

    public FileChooserCallback(e0_2 owner, boolean deliverResult, ValueCallback filePathCallback) {
        this.owner = owner;
        this.deliverResult = deliverResult;
        this.filePathCallback = filePathCallback;
    }

    @Override
    public final Object invoke(Object obj) {
        ResultWrapper wrapper = (ResultWrapper) obj;
        if (wrapper.isFailure) {
            U_2 registrar = this.owner.b.a;
            Throwable th = wrapper.exception;
            Objects.requireNonNull(th);
            registrar.getClass();
            U_2.b(th);
        } else {
            List list = (List) wrapper.value;
            Objects.requireNonNull(list);
            // When deliverResult is false the paths are dropped and filePathCallback is not called
            // here. An empty list still delivers an empty array.
            if (this.deliverResult) {
                int size = list.size();
                Uri[] uris = new Uri[size];
                for (int i = 0; i < list.size(); i++) {
                    // Uri.parse does not validate the string, so each entry is passed on as
                    // written.
                    uris[i] = Uri.parse((String) list.get(i));
                }
                this.filePathCallback.onReceiveValue(uris);
            }
        }
        return null;
    }
}
