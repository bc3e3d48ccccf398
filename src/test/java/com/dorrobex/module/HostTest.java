/*
 * Base class for the module tests. Before each test it sends standard output into a buffer and
 * builds a bare activity, a web view rooted at the example folder, and the module. After each test
 * it cleans up the module and restores standard output. Calls reach the module's jsmethod_ methods
 * by reflection, and answers are read back from the captured output.
 */
package com.dorrobex.module;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;

import com.dorrobex.example.Example;
import com.dorrobex.module.tiny.player.VideoView;
import com.uzmap.pkg.uzcore.UZWebView;
import com.uzmap.pkg.uzcore.uzmodule.UZModuleContext;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/**
 * Does the engine's part for a test, as the example does: an activity with the module, calls by
 * name, and what the page is told read from the output.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class HostTest {
    /**
     * The count is static so it carries across test instances. clip uses it to give each test a
     * path of its own.
     */
    private static int sRun;
    private final ByteArrayOutputStream mOut = new ByteArrayOutputStream();
    private PrintStream mStdout;
    protected Activity activity;
    protected YJOxePlayerModule module;
    private UZWebView mWebView;

    @Before
    public void open() {
        mStdout = System.out;
        // Autoflush puts each answer in the buffer as soon as it is printed.
        System.setOut(new PrintStream(mOut, true));
        activity = Robolectric.buildActivity(Activity.class).setup().get();
        mWebView = new UZWebView(activity, new File("example").getAbsolutePath());
        module = new YJOxePlayerModule(mWebView);
        sRun++;
    }

    @After
    public void close() {
        module.onClean();
        System.setOut(mStdout);
    }

    /** A clip of example/media under a path of this test's own, so no saved progress applies. */
    protected static String clip(String name) {
        // Extra ../example/ steps lead back to the same folder by a new path. In the second test,
        // b.mp3 becomes example/../example/../example/media/b.mp3.
        return "example/" + "../example/".repeat(sRun) + "media/" + name;
    }

    protected static String widget(String name) {
        return clip(name).replaceFirst("example/", "widget://");
    }

    protected void call(String method, String options) throws Exception {
        // A method name with no matching jsmethod_ throws NoSuchMethodException.
        YJOxePlayerModule.class.getMethod("jsmethod_" + method, UZModuleContext.class)
                .invoke(module, new UZModuleContext(method, options, mWebView));
    }

    protected String out() {
        return mOut.toString(StandardCharsets.UTF_8);
    }

    /** Calls method and reads key from its answer. */
    protected long answer(String method, String key) throws Exception {
        call(method, "{}");
        String out = out();
        String prefix = "callback " + method + ": ";
        // The last answer for this method is read up to the end of its line. That line must end
        // with a newline, or indexOf returns -1 and substring throws.
        int at = out.lastIndexOf(prefix) + prefix.length();
        return new JSONObject(out.substring(at, out.indexOf('\n', at))).getLong(key);
    }

    protected VideoView player() {
        ViewGroup content = activity.findViewById(android.R.id.content);
        // The player is taken to be the last child added to the content view.
        return (VideoView) content.getChildAt(content.getChildCount() - 1);
    }

    protected boolean playing(long duration) throws Exception {
        // Waits until the player is playing with the expected duration, then checks the module's
        // own duration answer as well.
        return Example.idleUntil(() -> player().isPlaying() && player().getDuration() == duration)
                && answer("duration", "duration") == duration;
    }

    protected static View tap(String id) {
        View view = Example.find(id);
        view.performClick();
        return view;
    }
}
