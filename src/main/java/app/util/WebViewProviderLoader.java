/*
 * Looks up a Chromium glue class through WebView's class loader without initializing it at lookup,
 * then reflectively calls its static no-argument factory method. The result is cast to
 * InvocationHandler, and reflection failures surface as the declared checked exceptions.
 */
package app.util;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.InvocationTargetException;

import android.webkit.WebView;

public abstract class WebViewProviderLoader {
    public static InvocationHandler createProviderFactoryHandler() throws ClassNotFoundException, IllegalAccessException, NoSuchMethodException, InvocationTargetException {
        Class<?> loadClass = Class.forName("org.chromium.support_lib_glue.SupportLibReflectionUtil", false, WebView.getWebViewClassLoader());
        return (InvocationHandler) loadClass.getDeclaredMethod("createWebViewProviderFactory", (Class<?>[]) null).invoke(null, (Object[]) null);
    }
}
