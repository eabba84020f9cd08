package app.crash.handler;

import kotlin.coroutines.AbstractCoroutineContextElement;
import context.ContextElement;

import android.os.Build;

import handlers.HandlerKeys;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;

public final class UncaughtHandler extends AbstractCoroutineContextElement implements ContextElement {
    // Holds this instance until the pre-handler lookup has run, then the found Method or null.
    private volatile Object _preHandler;

    public UncaughtHandler() {
        super(HandlerKeys.EXCEPTION_HANDLER);
        this._preHandler = this;
    }

    /**
     * Forwards the throwable to the thread pre-handler, found by reflection, only on API 26 and
     * 27. Every other version returns without doing anything.
     */
    public final void handleUncaught(Throwable throwable) throws IllegalAccessException, InvocationTargetException {
        Method method;
        Method declaredMethod;

        if (Build.VERSION.SDK_INT < 26) {
            return;
        }
        if (Build.VERSION.SDK_INT >= 28) {
            return;
        }
        Object obj = this._preHandler;
        Thread.UncaughtExceptionHandler uncaughtExceptionHandler = null;
        // _preHandler equal to this means the lookup has not run yet. After the lookup it holds
        // the Method or null, so a failed lookup is never retried.
        if (obj != this) {
            method = (Method) obj;
        } else {
            try {
                declaredMethod = Thread.class.getDeclaredMethod("getUncaughtExceptionPreHandler");
                // Only a public static method is kept, because it is invoked with a null receiver.
                if (!Modifier.isPublic(declaredMethod.getModifiers()) || !Modifier.isStatic(declaredMethod.getModifiers())) {
                    declaredMethod = null;
                }
            } catch (Throwable unused) {
                declaredMethod = null;
            }
            this._preHandler = declaredMethod;
            method = declaredMethod;
        }
        Object result = method != null ? method.invoke(null) : null;
        // A result that is null or not an UncaughtExceptionHandler is ignored.
        if (result instanceof Thread.UncaughtExceptionHandler) {
            uncaughtExceptionHandler = (Thread.UncaughtExceptionHandler) result;
        }
        if (uncaughtExceptionHandler != null) {
            uncaughtExceptionHandler.uncaughtException(Thread.currentThread(), throwable);
        }
    }
}
