package com.valvinix.app;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.webkit.WebView;

import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowWebView;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;

/** Launches MainActivity as its host does and drives it as the page would. */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTest {
    static final String ORIGIN = "https://app.valvinix.example";

    MainActivity activity;
    ActivityController<MainActivity> app;
    /** Scripts run in the page, in order. */
    final List<String> sent = new ArrayList<>();

    void launch(Intent intent) {
        app = Robolectric.buildActivity(MainActivity.class, intent).setup();
        activity = app.get();
        idle();
    }

    void launch() {
        launch(new Intent(Intent.ACTION_MAIN));
    }

    WebView webView() {
        return activity.getBridge().getWebView();
    }

    ShadowWebView web() {
        return shadowOf(webView());
    }

    /** Calls a ZarviceApp method the way page script reaches the object. */
    Object page(String method, Object... args) throws Exception {
        Object bridge = web().getJavascriptInterface("ZarviceApp");
        for (Method m : bridge.getClass().getDeclaredMethods()) {
            if (m.getName().equals(method) && m.getParameterCount() == args.length) {
                m.setAccessible(true);
                Object result = m.invoke(bridge, args);
                idle();
                return result;
            }
        }
        throw new NoSuchMethodException(method);
    }

    /** Runs the main looper's due work a message at a time, keeping each script sent to the page. */
    void idle() {
        ShadowLooper looper = shadowOf(Looper.getMainLooper());
        String last = web().getLastEvaluatedJavascript();
        while (!looper.isIdle()) {
            looper.runOneTask();
            String js = web().getLastEvaluatedJavascript();
            if (js != last) sent.add(js);
            last = js;
        }
    }
}
