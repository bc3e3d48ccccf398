package com.dorrobex.example;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.os.SystemClock;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManagerGlobal;

import com.dorrobex.module.YJOxePlayerModule;
import com.dorrobex.stubs.DlnaRenderer;
import com.sun.net.httpserver.HttpServer;
import com.uzmap.pkg.uzcore.UZWebView;
import com.uzmap.pkg.uzcore.uzmodule.UZModuleContext;

import java.io.File;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.time.Duration;
import java.util.function.BooleanSupplier;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

/**
 * The start: does the app engine's part. It opens an activity with a web view, makes the module,
 * then runs a JSON script of steps (-Dexample.calls, default example/calls.json):
 * {"method":"fixdPlay","params":{...}} calls jsmethod_fixdPlay as the engine does ("onClean" calls
 * onClean), {"tap":"id name","item":n} taps the shown view with that id (or its n-th child), and
 * "waitMs" lets the app run that long. It prints every callback, event, toast and started page.
 * Media is served on 127.0.0.1:8089 from example/media, and two renderer stand-ins answer casts.
 */
@RunWith(RobolectricTestRunner.class)
public class Example {

    @Test
    public void run() throws Exception {
        HttpServer media = serveMedia(8089);
        DlnaRenderer livingRoom = DlnaRenderer.start("Living Room TV");
        DlnaRenderer bedroom = DlnaRenderer.start("Bedroom TV");
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        UZWebView webView = new UZWebView(activity, new File("example").getAbsolutePath());
        YJOxePlayerModule module = new YJOxePlayerModule(webView);
        String script = System.getProperty("example.calls", "example/calls.json");
        JSONArray steps = new JSONArray(new String(Files.readAllBytes(Paths.get(script)), StandardCharsets.UTF_8));
        try {
            for (int i = 0; i < steps.length(); i++) {
                JSONObject step = steps.getJSONObject(i);
                int toasts = ShadowToast.shownToastCount();
                String method = step.optString("method");
                if (method.equals("onClean")) {
                    System.out.println("clean");
                    module.onClean();
                } else if (!method.isEmpty()) {
                    JSONObject params = step.optJSONObject("params");
                    System.out.println("call " + method + ": " + (params == null ? "{}" : params));
                    YJOxePlayerModule.class.getMethod("jsmethod_" + method, UZModuleContext.class)
                            .invoke(module, new UZModuleContext(method, params == null ? "{}" : params.toString(), webView));
                }
                if (step.has("tap")) {
                    System.out.println("tap " + step.getString("tap") + (step.has("item") ? " item " + step.getInt("item") : ""));
                    View view = find(step.getString("tap"));
                    (step.has("item") ? ((ViewGroup) view).getChildAt(step.getInt("item")) : view).performClick();
                }
                idle(step.optLong("waitMs", 100));
                if (ShadowToast.shownToastCount() > toasts) {
                    System.out.println("toast: " + ShadowToast.getTextOfLatestToast());
                }
                for (Intent started; (started = shadowOf(activity).getNextStartedActivity()) != null; ) {
                    System.out.println("page " + started.getComponent().getShortClassName() + ": " + started.getExtras());
                }
            }
        } finally {
            media.stop(0);
            livingRoom.stop();
            bedroom.stop();
        }
    }

    /** Serves the files of example/media on loopback and prints each request. */
    public static HttpServer serveMedia(int port) throws Exception {
        HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/", exchange -> {
            System.out.println("media server: GET " + exchange.getRequestURI());
            byte[] body = Files.readAllBytes(Paths.get("example/media", exchange.getRequestURI().getPath()));
            exchange.sendResponseHeaders(200, body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
        server.start();
        return server;
    }

    /** The shown view with this id, in the newest window that has one. */
    public static View find(String idName) {
        Context app = RuntimeEnvironment.getApplication();
        int id = app.getResources().getIdentifier(idName, "id", app.getPackageName());
        WindowManagerGlobal windows = WindowManagerGlobal.getInstance();
        String[] names = windows.getViewRootNames();
        for (int i = names.length - 1; i >= 0; i--) {
            View view = shown(windows.getRootView(names[i]), id);
            if (view != null) {
                return view;
            }
        }
        throw new IllegalStateException("no shown view " + idName);
    }

    private static View shown(View view, int id) {
        if (view.getVisibility() != View.VISIBLE) {
            return null;
        } else if (view.getId() == id) {
            return view;
        }
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            View found = shown(((ViewGroup) view).getChildAt(i), id);
            if (found != null) {
                return found;
            }
        }
        return null;
    }

    /** Lets the app, and the player's own thread, run for ms of the app's clock. */
    public static void idle(long ms) throws InterruptedException {
        long end = SystemClock.uptimeMillis() + ms;
        do {
            step();
        } while (SystemClock.uptimeMillis() < end);
    }

    /** Lets the app run until the condition holds, for 10 s of real time at the most. */
    public static boolean idleUntil(BooleanSupplier condition) throws InterruptedException {
        long deadline = System.currentTimeMillis() + 10000;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > deadline) {
                return false;
            }
            step();
        }
        return true;
    }

    private static void step() throws InterruptedException {
        ShadowLooper main = shadowOf(Looper.getMainLooper());
        main.idleFor(Duration.ofMillis(10));
        for (Looper looper : ShadowLooper.getAllLoopers()) {
            if (looper != Looper.getMainLooper()) {
                shadowOf(looper).idle();
            }
        }
        main.idle();
        Thread.sleep(1);
    }
}
