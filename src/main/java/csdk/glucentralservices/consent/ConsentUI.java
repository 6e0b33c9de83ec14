package csdk.glucentralservices.consent;

import android.app.Activity;
import android.app.Dialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Build;
import android.support.annotation.RequiresApi;
import android.text.TextUtils;
import android.util.Base64;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import csdk.glucentralservices.util.Common;
import csdk.gluads.util.ConfigUtil;
import csdk.glucentralservices.util.JsonUtil;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.URL;
import java.util.Map;
import java.util.concurrent.atomic.AtomicReference;

import org.json.JSONException;

/**
 * Creates and manages the native consent UI.
 *
 */
@SuppressWarnings({ "WeakerAccess"})
public class ConsentUI {

    private final Activity mActivity;
    private final Dialog mDialog;
    private final WebView mWebView;
    // Starts as the no-op instance and returns to it after each final report, so get() never
    // returns null and calls on it need no check.
    private AtomicReference<IConsentListener> mListener;
    // Config parsed by the last successful load; null until one parses. updateDialogContent copies
    // it into a new map, so this map itself is not changed.
    private Map<String, Object> mConfig;

    public ConsentUI(Activity activity) {
        mActivity = activity;
        // The translucent, title-less theme lets the transparent WebView show over the activity.
        mDialog = new Dialog(mActivity, android.R.style.Theme_Translucent_NoTitleBar);
        mListener = new AtomicReference<>(NullConsentListener.INSTANCE);

        mWebView = new WebView(mActivity);
        mWebView.setBackgroundColor(Color.TRANSPARENT);
        mDialog.setContentView(mWebView);
        // The back key cannot close the dialog. Only a dismiss action from the page or a failed
        // load closes it.
        mDialog.setCancelable(false);
        final WebSettings settings = mWebView.getSettings();
        // Needed because setup runs through a javascript: URL, and the page's error path changes
        // window.location to report back.
        settings.setJavaScriptEnabled(true);
        mWebView.setWebViewClient(new WebViewClient() {

            @Override
            public void onLoadResource(WebView view, String url) {
                handleUrl(url);
            }

            @RequiresApi(api = Build.VERSION_CODES.N)
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
                String url = request.getUrl().toString();
                // Returning true stops the WebView from loading the custom scheme itself. Any
                // other URL loads normally.
                return isConsentFormUrl(url) && handleUrl(url);
            }

            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                return isConsentFormUrl(url) && handleUrl(url);
            }

            boolean isInternalRedirect;

            @Override
            public void onPageFinished(WebView view, String url) {
                if (!isInternalRedirect) {
                    updateDialogContent(view);
                }
                super.onPageFinished(view, url);
            }

            @RequiresApi(api = Build.VERSION_CODES.M)
            @Override
            public void onReceivedError(WebView view, WebResourceRequest request, WebResourceError error) {
                // Passes the newer callback's data to the older overload, so both API levels are
                // handled in one place.
                onReceivedError(view, error.getErrorCode(), error.getDescription().toString(), request.getUrl().toString());
            }

            @Override
            public void onReceivedError(WebView view, int errorCode, String errorDescription, String failingUrl) {
                if (!isConsentFormUrl(failingUrl)) {
                    System.out.println("WebViewClient::onReceivedError: " + failingUrl);
                    // Failures of remote resources are not reported to the listener.
                    if (failingUrl.startsWith("http") || failingUrl.startsWith("chrome-extension")) {
                        return;
                    }
                    Exception e = new Exception(errorDescription);
                    onConsentStatusEventReceived(null, e);
                }
            }

            private boolean isConsentFormUrl(String url) {
                return !TextUtils.isEmpty(url) && url.startsWith("consent://");
            }

            /**
             * @return true if the url was handled; false otherwise.
             */
            private boolean handleUrl(final String url) {
                // for the events url we'll have a protocol "consent://"
                boolean handled = false;
                if (isConsentFormUrl(url))
                {
                    handled = true;

                    isInternalRedirect = true;
                    Uri uri = Uri.parse(url);

                    // Uri decodes the query values; a parameter that is absent comes back null.
                    // "url" is only used by the browser action.
                    String action = uri.getQueryParameter("action");
                    String status = uri.getQueryParameter("status"); // could be an error or the event
                    String urlString = uri.getQueryParameter("url");
                    // An action not listed here is still reported as handled, and it is ignored.
                    switch (action) {
                        case "load_complete":
                            handleLoadComplete(status);
                            break;
                        case "dismiss":
                            // Clearing the flag lets a later page load in this WebView send the
                            // config again.
                            isInternalRedirect = false;
                            handleDismiss(status);
                            break;
                        case "browser":
                            handleOpenBrowser(urlString);
                            break;
                        case "event":
                            handleEvent(status);
                            break;
                        default:
                            break;
                    }
                }

                return handled;
            }
        });
    }

    public void showConsent(final String jsonConfig, final IConsentListener listener) {
        // A null listener becomes the no-op instance, so later calls on it need no null check.
        mListener.set(listener != null ? listener : NullConsentListener.INSTANCE);
        // The dialog is opened before loading because load may dismiss it, either when the config
        // fails to parse or when the form cannot be read.
        doShowConsent();
        load(jsonConfig);
    }

    // Get the application's name to be passed along as one of the consent dialog configuration information.
    private static String getApplicationName(Context context) {
        // Uses the application label from the manifest, as resolved by the package manager.
        return  context.getApplicationInfo().loadLabel(context.getPackageManager()).toString();
    }

    // Get a data URI for the app's icon to be displayed in the consent UI.
    private static String getAppIconURIString(Context context) {
        Drawable iconDrawable = context.getPackageManager().getApplicationIcon(context.getApplicationInfo());
        // The icon is drawn at its intrinsic size into an ARGB bitmap, so a non-bitmap drawable
        // such as a vector can also be encoded.
        Bitmap bitmap = Bitmap.createBitmap(iconDrawable.getIntrinsicWidth(), iconDrawable.getIntrinsicHeight(), Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        iconDrawable.setBounds(0, 0, canvas.getWidth(), canvas.getHeight());
        iconDrawable.draw(canvas);
        ByteArrayOutputStream outputStream = new ByteArrayOutputStream();
        // PNG is lossless, so the quality argument of 100 has no effect on the output.
        bitmap.compress(Bitmap.CompressFormat.PNG, 100, outputStream);
        byte[] byteArray = outputStream.toByteArray();

        // Gives a data URI that the page can use directly as an image source.
        return "data:image/png;base64," + Base64.encodeToString(byteArray, Base64.DEFAULT);
    }

    private static String createJavascriptCommandAndDismissOnError(final String command, final String argumentsJSON)
    {
        // If the command throws, the page is redirected to a dismiss URL carrying the error.
        Map<String, Object> params = Common.createMap();
        params.put("info", argumentsJSON);
        Map<String, Object> callParams = Common.createMap();
        callParams.put("args", params);
        // For example, the command "setUpConsentDialog" becomes
        // setUpConsentDialog({"args":{"info":...}}), where argumentsJSON is stored as a String
        // value under args.info.
        String call = String.format("%s(%s)", command, JsonUtil.toJson(callParams));
        // The prefix "Error%3A+" decodes to "Error: ", so the resulting status contains "Error"
        // and handleDismiss reports it as an exception.
        return "javascript:try{" + call + "}catch(e){window.location.href=\"consent://consent/?action=dismiss&status=Error%3A+\" + encodeURIComponent(e);}";
    }

    /**
     * Parses the consent config and loads the consent form HTML into the web view.
     * Loading failures close the dialog and are reported to the listener.
     */
    private void load(final String config) {

        try {
            // A parse failure leaves mConfig at its previous value and escapes showConsent
            // unchecked, once the dialog that showConsent opened is closed.
            mConfig = JsonUtil.parseJsonObject(config);
        }
        catch (JSONException | RuntimeException e) {
            mDialog.dismiss();
            throw Common.propagate(e);
        }

        // When the config has no consent_form_url, the bundled consentform.html asset is used.
        final String consentFormUrl = ConfigUtil.getString(mConfig, "consent_form_url", "file:///android_asset/consentform.html");
        final boolean isAsset = consentFormUrl.startsWith("file:///android_asset");

        final Runnable read = new Runnable() {
            @Override
            public void run() {
                try {
                    InputStream in;
                    if (isAsset) {
                        in = mActivity.getAssets().open(consentFormUrl.substring("file:///android_asset/".length()));
                    } else {
                        URL url = new URL(consentFormUrl);
                        in = url.openStream();
                    }

                    ByteArrayOutputStream result = new ByteArrayOutputStream();
                    byte[] buffer = new byte[1024];
                    // try-with-resources closes the stream whether the read finishes or throws.
                    try (InputStream form = in) {
                        for (int length; (length = form.read(buffer)) != -1; ) {
                            result.write(buffer, 0, length);
                        }
                    }
                    // The form is decoded as UTF-8 whatever its source, and the same charset is
                    // passed to the WebView below.
                    final String data = result.toString("UTF-8");

                    // The WebView may only be used on the UI thread, and a remote form is read on
                    // a worker thread.
                    Common.runOnUIThread(new Runnable() {
                        @Override
                        public void run() {
                            // Both asset and remote forms are loaded as data with an empty base
                            // URL. The page-finished callback that follows sends the config.
                            mWebView.loadDataWithBaseURL("", data, "text/html", "UTF-8", null);
                        }
                    });
                }
                catch (final Exception e) {
                    // A missing asset, malformed URL or read error closes the dialog, which has
                    // no page to dismiss it, and is sent to the listener, which is then cleared.
                    Common.runOnUIThread(new Runnable() {
                        @Override
                        public void run() {
                            mDialog.dismiss();
                            onConsentStatusEventReceived(null, e);
                        }
                    });
                }
            }
        };
        // An asset is read at once. Any other URL is read on a thread of its own, as the UI thread
        // may not use the network, and the page follows on the UI thread.
        if (isAsset) {
            read.run();
        } else {
            new Thread(read).start();
        }
    }

    private void doShowConsent() {
        // The dialog window fills the screen in both dimensions.
        mDialog.getWindow().setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);

        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN) {
            mDialog.getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                    WindowManager.LayoutParams.FLAG_FULLSCREEN);
        } else {
            // The window is shown without focus so that the system UI flags set next take hold
            // first. The flag is cleared after show so that the form can take input.
            mDialog.getWindow().setFlags(WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE,
                    WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE);
            mDialog.getWindow().getDecorView().setSystemUiVisibility(
                    View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY
                            | View.SYSTEM_UI_FLAG_LAYOUT_STABLE
                            | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
                            | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION // hide nav bar
                            | View.SYSTEM_UI_FLAG_FULLSCREEN); // hide status bar
        }

        mDialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        // The show listener does nothing; setting it replaces any earlier one on this dialog.
        mDialog.setOnShowListener(new DialogInterface.OnShowListener() {
            @Override
            public void onShow(DialogInterface dialogInterface) {
            }
        });

        mDialog.show();

        // If the dialog is not showing right after show(), a final error is reported, though
        // showConsent still goes on to load the form.
        if (!mDialog.isShowing()) {
            Exception e = new Exception("Consent form could not be displayed.");
            onConsentStatusEventReceived(null, e);
        }

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
            mDialog.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE);
        }
    }

    // The listener is reset after each report, so the listener from one showConsent gets at most
    // one final status or error.
    private void onConsentStatusEventReceived(String info, Throwable ex) {
        mListener.get().onConsentStatusReceived(info, ex);
        mListener.set(NullConsentListener.INSTANCE);
    }

    private void updateDialogContent(WebView webView) {
        Map<String, Object> configMap = Common.createMap();
        // mConfig is null when no config has parsed yet; the runtime values below then fill the
        // whole map.
        if (mConfig != null) {
            configMap.putAll(mConfig);
        }

        String appName = ConfigUtil.getString(configMap, "app_name");
        String appIcon = ConfigUtil.getString(configMap, "app_icon");

        // Values missing from the config are retrieved at runtime.

        if (TextUtils.isEmpty(appName)) {
            appName = getApplicationName(mActivity);
            configMap.put("app_name", appName);
        }

        if (TextUtils.isEmpty(appIcon)) {
            appIcon = getAppIconURIString(mActivity);
            configMap.put("app_icon", appIcon);
        }

        // The platform key is always overwritten, even when the config supplies one.
        configMap.put("plat", "android");

        String argumentsJSON = JsonUtil.toJson(configMap);

        String command = createJavascriptCommandAndDismissOnError("setUpConsentDialog", argumentsJSON);
        // Loading a javascript: URL runs the setup call in the page that is already loaded.
        webView.loadUrl(command);
    }

    private void handleLoadComplete(String status) {
        // An empty status, or one that contains "Error", ends the session with an exception. Any
        // other status is ignored, so the listener stays set until the dismiss.
        if (TextUtils.isEmpty(status)) {

            Exception e = new Exception("No information");
            onConsentStatusEventReceived(null, e);

        } else if (status.contains("Error")) {

            Exception e = new Exception(status);
            onConsentStatusEventReceived(null, e);

        }
    }

    private void handleOpenBrowser(String url) {
        if (TextUtils.isEmpty(url)) {
            Exception e = new Exception("No valid URL for browser navigation.");
            onConsentStatusEventReceived(null, e);
        } else {
            try {
                // Opens the link in an external app, while the consent dialog stays open behind
                // it.
                Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
                mActivity.startActivity(intent);
            } catch (ActivityNotFoundException e) {
                Exception ex = new Exception("No Activity found to handle browser intent.");
                onConsentStatusEventReceived(null, ex);
            }
        }
    }

    private void handleDismiss(String status) {
        // The dialog is closed before the listener is called, so the listener runs after the UI is
        // gone.
        mDialog.dismiss();

        if (TextUtils.isEmpty(status)) {
            Exception e = new Exception("No information provided.");
            onConsentStatusEventReceived(null, e);
        } else if (status.contains("Error")) {
            Exception e = new Exception(status);
            onConsentStatusEventReceived(null, e);
        } else {
            // This is the only success path: the status text is passed as info, with a null
            // throwable.
            onConsentStatusEventReceived(status, null);
        }
    }

    private void handleEvent(String eventName) {
        // Events do not reset the listener, so any number of them can arrive before the final
        // status.
        mListener.get().onConsentEventReceived(eventName);
    }

}
