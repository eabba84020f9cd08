/*
 * Forwards exceptions raised in coroutines to the thread's uncaught-exception pre-handler, but
 * only on API 26 and 27. On every other API level it returns at once. The getter for the
 * pre-handler is found once on Thread through reflection, and the result is cached in _preHandler.
 * Until that lookup has run, the field holds the instance itself as a marker. If the getter is
 * missing or not public static, or if it returns something other than an UncaughtExceptionHandler,
 * the exception is dropped.
 */
package app.crash.handler;

import kotlin.coroutines.AbstractCoroutineContextElement;
import kotlin.coroutines.CoroutineContext;
import kotlinx.coroutines.CoroutineExceptionHandler;

import android.os.Build;


import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;

public final class UncaughtHandler extends AbstractCoroutineContextElement implements CoroutineExceptionHandler {
    // Holds this instance until the pre-handler lookup has run, then the found Method or null.
    private volatile Object _preHandler;

    public UncaughtHandler() {
        // Registering under CoroutineExceptionHandler.Key lets a coroutine context find this
        // element as its exception handler.
        super(CoroutineExceptionHandler.Key);
        this._preHandler = this;
    }

    @Override
    public final void handleException(CoroutineContext context, Throwable throwable) {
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
        if (obj != this) {
            method = (Method) obj;
        } else {
            try {
                // Any reflection failure caches null, and so does a getter that is not public
                // static, so the lookup is never repeated.
                declaredMethod = Thread.class.getDeclaredMethod("getUncaughtExceptionPreHandler");
                if (!Modifier.isPublic(declaredMethod.getModifiers()) || !Modifier.isStatic(declaredMethod.getModifiers())) {
                    declaredMethod = null;
                }
            } catch (Throwable unused) {
                declaredMethod = null;
            }
            this._preHandler = declaredMethod;
            method = declaredMethod;
        }
        Object result;
        try {
            result = method != null ? method.invoke(null) : null;
        } catch (IllegalAccessException | InvocationTargetException e) {
            // Failures while invoking the getter surface as an unchecked exception.
            throw new IllegalStateException(e);
        }
        if (result instanceof Thread.UncaughtExceptionHandler) {
            uncaughtExceptionHandler = (Thread.UncaughtExceptionHandler) result;
        }
        if (uncaughtExceptionHandler != null) {
            uncaughtExceptionHandler.uncaughtException(Thread.currentThread(), throwable);
        }
    }
}
