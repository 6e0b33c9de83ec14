package csdk.gluads.jsevaluator;

import android.content.Context;

import csdk.gluads.jsevaluator.interfaces.JsCallback;
import csdk.gluads.util.Common;

import org.mozilla.javascript.Function;
import org.mozilla.javascript.RhinoException;
import org.mozilla.javascript.Scriptable;

/**
 * Runs JavaScript with the Rhino engine, interpreted, so that it works on Android and the JVM alike.
 * Results are handed back on the UI thread.
 */
public class JsEvaluator {
    private Scriptable mScope;

    public JsEvaluator(Context context) {
    }

    /**
     * Evaluates the code, then calls the named function with the arguments; its result, as text,
     * goes to onResult, and any failure to onError.
     */
    public void callFunction(String jsCode, final JsCallback callback, String functionName, Object... args) {
        String result = null;
        String error = null;
        org.mozilla.javascript.Context cx = org.mozilla.javascript.Context.enter();
        try {
            cx.setOptimizationLevel(-1);
            cx.setLanguageVersion(org.mozilla.javascript.Context.VERSION_ES6);
            if (mScope == null) {
                mScope = cx.initStandardObjects();
            }
            cx.evaluateString(mScope, jsCode, "script", 1, null);
            Object function = mScope.get(functionName, mScope);
            if (function instanceof Function) {
                Object value = ((Function) function).call(cx, mScope, mScope, args);
                result = org.mozilla.javascript.Context.toString(value);
            } else {
                error = "No function " + functionName + ".";
            }
        } catch (RhinoException e) {
            error = e.getMessage();
        } finally {
            org.mozilla.javascript.Context.exit();
        }

        final String finalResult = result;
        final String finalError = error;
        Common.runOnUIThread(new Runnable() {
            @Override
            public void run() {
                if (finalError != null) {
                    callback.onError(finalError);
                } else {
                    callback.onResult(finalResult);
                }
            }
        });
    }

    public void destroy() {
        mScope = null;
    }
}
