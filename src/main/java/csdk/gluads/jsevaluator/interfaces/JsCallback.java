/*
 * JsEvaluator calls one of the two methods, on the UI thread, for each call.
 */
package csdk.gluads.jsevaluator.interfaces;

public interface JsCallback {
    void onResult(String result);

    void onError(String errorMessage);
}
