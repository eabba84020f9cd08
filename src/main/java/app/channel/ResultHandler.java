/*
 * Turns a result into a Flutter BasicMessageChannel reply: a three-element error list on failure,
 * or a one-element list holding the value on success. Kind 0 casts a successful value to Boolean,
 * while any other kind casts it to String. Apart from that cast, the two branches are identical.
 */
package app.channel;

import android.util.Log;

import java.util.List;

import io.flutter.plugin.common.BasicMessageChannel;
import kotlin.Unit;
import kotlin.collections.CollectionsKt;
import kotlin.jvm.functions.Function1;

public final class ResultHandler implements Function1 {
    public final int kind;
    public final BasicMessageChannel.Reply reply;

    public ResultHandler(BasicMessageChannel.Reply reply, int kind) {
        this.kind = kind;
        this.reply = reply;
    }

    @Override
    public final Object invoke(Object p) {
        H1.e result = (H1.e) p;
        switch (this.kind) {
            case 0: {
                Throwable throwable = H1.e.a(result.c);
                // A non-null throwable selects the error reply; otherwise result.c itself is the
                // value.
                if (throwable != null) {
                    List list;
                    // E1.a_2 errors supply their own three fields. Any other throwable is
                    // described by its simple class name, its toString, and a string built from
                    // its cause and stack trace.
                    if (throwable instanceof E1.a_2) {
                        E1.a_2 error = (E1.a_2) throwable;
                        list = CollectionsKt.listOf(new Object[]{error.c, error.d, error.e});
                    } else {
                        list = CollectionsKt.listOf(new String[]{throwable.getClass().getSimpleName(), throwable.toString(),
                                A.a_2.i("Cause: ", throwable.getCause(), ", Stacktrace: ", Log.getStackTraceString(throwable))});
                    }
                    this.reply.reply(list);
                } else {
                    Object value = result.c;
                    // A value that is an H1.d_2 instance is replied as null; any other value that
                    // is not a Boolean throws ClassCastException here.
                    this.reply.reply(CollectionsKt.listOf((Boolean) (value instanceof H1.d_2 ? null : value)));
                }
                return Unit.INSTANCE;
            }
            default: {
                Throwable throwable = H1.e.a(result.c);
                if (throwable != null) {
                    List list;
                    if (throwable instanceof E1.a_2) {
                        E1.a_2 error = (E1.a_2) throwable;
                        list = CollectionsKt.listOf(new Object[]{error.c, error.d, error.e});
                    } else {
                        list = CollectionsKt.listOf(new String[]{throwable.getClass().getSimpleName(), throwable.toString(),
                                A.a_2.i("Cause: ", throwable.getCause(), ", Stacktrace: ", Log.getStackTraceString(throwable))});
                    }
                    this.reply.reply(list);
                } else {
                    Object value = result.c;
                    // As in kind 0, an H1.d_2 value becomes null; any other value that is not a
                    // String throws ClassCastException.
                    this.reply.reply(CollectionsKt.listOf((String) (value instanceof H1.d_2 ? null : value)));
                }
                return Unit.INSTANCE;
            }
        }
    }
}
