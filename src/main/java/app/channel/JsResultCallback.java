/*
 * Receives the Flutter side's answer to a JavaScript alert, confirm or prompt and completes the
 * matching JsResult. The constructor's kind chooses the branch, and on failure each branch only
 * passes the exception to U_2.b through the owner.
 */
package app.channel;

import android.webkit.JsPromptResult;
import android.webkit.JsResult;

import E1.U_2;
import E1.e0_2;

import java.util.Objects;

import kotlin.jvm.functions.Function1;

/** Completes a JavaScript dialog: kind 0 a confirm, kind 1 an alert, any other kind a prompt. */
public final class JsResultCallback implements Function1 {
    public final int kind;
    public final e0_2 owner;
    public final JsResult result;

    public JsResultCallback(e0_2 owner, JsResult result, int kind) {
        this.kind = kind;
        this.owner = owner;
        this.result = result;
    }

    @Override
    public final Object invoke(Object obj) {
        switch (this.kind) {
            case 0:
                {
                    ResultWrapper wrapper = (ResultWrapper) obj;
                    if (wrapper.isFailure) {
                        U_2 registrar = this.owner.b.a;
                        Throwable th = wrapper.exception;
                        Objects.requireNonNull(th);
                        registrar.getClass();
                        U_2.b(th);
                    } else if (Boolean.TRUE.equals(wrapper.value)) {
                        this.result.confirm();
                    } else {
                        this.result.cancel();
                    }
                    return null;
                }
            case 1:
                {
                    ResultWrapper wrapper = (ResultWrapper) obj;
                    if (wrapper.isFailure) {
                        U_2 registrar = this.owner.b.a;
                        Throwable th = wrapper.exception;
                        Objects.requireNonNull(th);
                        registrar.getClass();
                        U_2.b(th);
                    } else {
                        // An alert has no answer, so any successful value confirms it.
                        this.result.confirm();
                    }
                    return null;
                }
            default:
                {
                    // The cast happens before the failure check, so any kind other than 0 or 1
                    // needs a JsPromptResult even when the reply failed, or a ClassCastException
                    // is thrown.
                    JsPromptResult jsPromptResult = (JsPromptResult) this.result;
                    ResultWrapper wrapper = (ResultWrapper) obj;
                    if (wrapper.isFailure) {
                        U_2 registrar = this.owner.b.a;
                        Throwable th = wrapper.exception;
                        Objects.requireNonNull(th);
                        registrar.getClass();
                        U_2.b(th);
                    } else {
                        String str = (String) wrapper.value;
                        // A null string cancels the prompt, while any non-null string, the empty
                        // one included, confirms it with that text.
                        if (str != null) {
                            jsPromptResult.confirm(str);
                        } else {
                            jsPromptResult.cancel();
                        }
                    }
                    return null;
                }
        }
    }
}
