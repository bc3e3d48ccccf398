/*
 * Robolectric tests that drive the player module through its script-facing calls. They cover the
 * ads, capture, download, the show options and cast menu, the title bar, and reading a device
 * description. Most tests open a two-item list of clips, b.mp3 then c.mp3, with optional extra
 * JSON, and judge what is playing by its reported duration: 1200 ms for the ad clip and 2400 ms
 * for the first item. Stub renderers and the local HTTP server are stopped in finally blocks.
 */
package com.dorrobex.module;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.os.Environment;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import com.dorrobex.example.Example;
import com.dorrobex.module.tiny.activity.AdWebviewActivity;
import com.dorrobex.module.tiny.view.component.TitleView;
import com.dorrobex.module.upnp.upnp.Device;
import com.dorrobex.sdk.tinyplayer.R;
import com.dorrobex.stubs.DlnaRenderer;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayInputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.robolectric.Robolectric;

/** The ads, the title bar and the cast menu, as the module builds them. */
public class ComponentTest extends HostTest {

    private void open(String options) throws Exception {
        // options is inserted before the closing brace, so it must be empty or start with a comma,
        // as ad()'s output does.
        call("fixdPlay", "{\"rect\":{},\"list\":[{\"url\":\"" + clip("b.mp3") + "\"},{\"url\":\"" + clip("c.mp3") + "\"}]" + options + "}");
    }

    private String ad() {
        // ad1 is the video ad. Its skipUrl, title and topBarColor come back as extras of the page
        // the ad opens.
        return ",\"ad1\":{\"isShow\":true,\"url\":\"" + widget("ad.mp3") + "\",\"skipUrl\":\"https://ad.test/1\",\"title\":\"Ad\",\"topBarColor\":\"#E53935\"}";
    }

    private void fullScreen() {
        // The controller is tapped first so that the full-screen button is tapped with the
        // controls showing.
        tap("controller");
        tap("fullscreen");
    }

    @Test
    public void anAdThatEndsStartsTheItemItPreceded() throws Exception {
        open(ad());
        // The ad plays, ends by itself, and the first item follows without any tap.
        assertTrue(playing(1200));
        assertTrue(playing(2400));
    }

    @Test
    public void theAdOpensItsPageAnswersBackAndSkips() throws Exception {
        open(ad());
        assertTrue(playing(1200));
        tap("ad_video");
        // This reads the intent that the ad tap sent, without running the page.
        Intent page = shadowOf(activity).getNextStartedActivity();
        assertEquals(AdWebviewActivity.class.getName(), page.getComponent().getClassName());
        assertEquals("https://ad.test/1 Ad #E53935", page.getStringExtra("url") + " " + page.getStringExtra("title") + " " + page.getStringExtra("topBarColor"));
        tap("ad_back");
        // The ad's back button is answered through the fixdPlay callback with code 0.
        assertTrue(out().contains("callback fixdPlay: {\"code\":0,\"msg\":\"返回按钮事件!\"}"));
        tap("ad_skip");
        assertTrue(playing(2400));
        // After a skip, the first item starts from its beginning, less than 500 ms in.
        assertTrue(answer("position", "position") < 500);
    }

    @Test
    public void anAdNotShownOrWithoutUrlIsPassedOver() throws Exception {
        // An ad with isShow false does not hold up the first item.
        open(",\"ad1\":{\"isShow\":false,\"url\":\"" + widget("ad.mp3") + "\"}");
        assertTrue(playing(2400));
        call("remove", "{}");
        // After remove clears the player, an ad with an empty url is passed over too.
        open(",\"ad1\":{\"isShow\":true,\"url\":\"\"}");
        assertTrue(playing(2400));
    }

    @Test
    public void theImageAdOpensAPageWithItsBarTitleAndUrl() throws Exception {
        open(",\"ad2\":{\"isShow\":true,\"url\":\"widget://media/ad.png\",\"skipUrl\":\"https://ad.test/2\",\"title\":\"Sale\",\"topBarColor\":\"#112233\"}");
        assertNotNull(((ImageView) tap("ad_image")).getDrawable());
        // The recorded intent is built into a real page, so its bar, title and web view can be
        // checked.
        AdWebviewActivity page = Robolectric.buildActivity(AdWebviewActivity.class, shadowOf(activity).getNextStartedActivity()).setup().get();
        // #112233 is read back as the fully opaque colour 0xff112233.
        assertEquals(0xff112233, ((ColorDrawable) page.findViewById(R.id.top_bar).getBackground()).getColor());
        assertEquals("Sale", ((TextView) page.findViewById(R.id.ad_title)).getText().toString());
        assertEquals("https://ad.test/2", shadowOf((WebView) page.findViewById(R.id.ad_webview)).getLastLoadedUrl());
        page.findViewById(R.id.ad_back).performClick();
        assertTrue(page.isFinishing());
    }

    @Test
    public void captureShowsTheSnapshotThenSavesAPicture() throws Exception {
        open("");
        assertTrue(playing(2400));
        fullScreen();
        tap("iv_capture");
        View snapshot = Example.find("snapshot_image");
        // The save runs on a background task, so the test idles until the snapshot hides before it
        // counts the files.
        assertTrue(Example.idleUntil(() -> snapshot.getVisibility() == View.GONE));
        assertEquals(1, activity.getExternalFilesDir(Environment.DIRECTORY_PICTURES).list().length);
    }

    @Test
    public void theTitleBarHidesWithTheControlsWithoutAnAnimation() throws Exception {
        open("");
        fullScreen();
        // The parent of title_container is the TitleView itself.
        View title = (View) Example.find("title_container").getParent();
        ((TitleView) title).onVisibilityChanged(false, null);
        // A null animation checks that hiding works without one.
        assertEquals(View.GONE, title.getVisibility());
    }

    @Test
    public void downloadAnswersTheItemUrlAndKeepsTheCallback() throws Exception {
        open("");
        fullScreen();
        // tap clicks once and performClick clicks a second time, so two answers are expected.
        tap("iv_down").performClick();
        // Three pieces from the split mean two code 1 answers carrying the first item's url, so
        // the callback still works on the second click. The url's slashes are matched as the JSON
        // output escapes them, as \/.
        assertEquals(3, out().split("callback fixdPlay: \\{\"code\":1,\"url\":\"" + clip("b.mp3").replace("/", "\\\\/")).length);
    }

    @Test
    public void showOptionsHideTheirButtonsAndTheIconMarksThePicture() throws Exception {
        // Turning off showShot, showDown and showDlna hides those three buttons. The icon's x and
        // y become its left and top margins.
        open(",\"showShot\":false,\"showDown\":false,\"showDlna\":false,\"icon\":{\"url\":\"widget://media/logo.png\",\"x\":30,\"y\":40}");
        assertTrue(playing(2400));
        for (int id : new int[]{R.id.iv_capture, R.id.iv_down, R.id.iv_dlna}) {
            assertEquals(View.GONE, player().findViewById(id).getVisibility());
        }
        ImageView icon = (ImageView) Example.find("water_mark");
        assertNotNull(icon.getDrawable());
        FrameLayout.LayoutParams params = (FrameLayout.LayoutParams) icon.getLayoutParams();
        assertEquals("30 40", params.leftMargin + " " + params.topMargin);
    }

    @Test
    public void castSendsTheItemToThePickedRenderer() throws Exception {
        DlnaRenderer den = DlnaRenderer.start("Den");
        DlnaRenderer hall = DlnaRenderer.start("Hall");
        try {
            open("");
            assertTrue(playing(2400));
            fullScreen();
            tap("iv_dlna");
            ViewGroup grid = (ViewGroup) Example.find("dlna_gridView");
            // Discovery is asynchronous, and the grid holds one cell per renderer found.
            assertTrue(Example.idleUntil(() -> grid.getChildCount() == 2));
            List<String> names = new ArrayList<>();
            for (int i = 0; i < 2; i++) {
                names.add(((TextView) grid.getChildAt(i).findViewById(R.id.textView)).getText().toString());
            }
            assertTrue(names.containsAll(Arrays.asList("Den", "Hall")));
            // The renderer is picked by name because the test does not assume an order.
            grid.getChildAt(names.indexOf("Hall")).performClick();
            // The local player reports state 4 right after the pick.
            assertEquals(4, player().getCurrentPlayState());
            assertTrue(Example.idleUntil(() -> hall.actions.size() == 2));
            // Only Hall gets the actions, the URI with the item's url first and then Play; Den
            // gets nothing.
            assertEquals(Arrays.asList("SetAVTransportURI " + clip("b.mp3"), "Play"), hall.actions);
            assertTrue(den.actions.isEmpty());
            tap("controller");
            // Opening the cast menu a second time leaves the grid in the window.
            tap("iv_dlna");
            Example.idle(100);
            assertTrue(grid.isAttachedToWindow());
            // What the activity's end does to its window, as back finishes it.
            activity.getWindowManager().removeViewImmediate(activity.getWindow().getDecorView());
            // Removing the decor view takes the grid out of the window with it.
            assertFalse(grid.isAttachedToWindow());
        } finally {
            den.stop();
            hall.stop();
        }
    }

    @Test
    public void aDescriptionGivesTheNameAndTheTransportControl() throws Exception {
        List<String> got = new ArrayList<>();
        // Port 0 takes a free port, which is read back to build the location.
        HttpServer tv = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        tv.createContext("/", exchange -> {
            // Each request is logged as its path, the action name with the service prefix and
            // quotes removed, and the CurrentURI text. Play's body reduces to nothing, which
            // leaves a trailing space.
            got.add(exchange.getRequestURI() + " " + exchange.getRequestHeaders().getFirst("SOAPACTION").replaceAll(".*#|\"", "")
                    + " " + new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8).replaceAll(".*<CurrentURI>|</CurrentURI>.*|.*<Speed>.*", ""));
            // Status 200 with no body (-1) makes cast treat both actions as accepted.
            exchange.sendResponseHeaders(200, -1);
            exchange.close();
        });
        tv.start();
        // There are two services and only the second is AVTransport, so the RenderingControl url
        // must be passed over.
        String xml = "<root><device><friendlyName> Den TV </friendlyName><serviceList>"
                + "<service><serviceType>urn:schemas-upnp-org:service:RenderingControl:1</serviceType><controlURL>rc</controlURL></service>"
                + "<service><serviceType>urn:schemas-upnp-org:service:AVTransport:1</serviceType><controlURL>av/control</controlURL></service>"
                + "</serviceList></device></root>";
        try {
            Device device = Device.parse("http://127.0.0.1:" + tv.getAddress().getPort() + "/dev/desc.xml",
                    new ByteArrayInputStream(xml.getBytes(StandardCharsets.UTF_8)));
            assertEquals("Den TV", device.getFriendlyName());
            assertTrue(device.cast("http://m.test/a.mp3?x=1&y=2"));
        } finally {
            tv.stop(0);
        }
        // av/control, resolved against /dev/desc.xml, gives /dev/av/control, and the & reached the
        // renderer as &amp;.
        assertEquals(Arrays.asList("/dev/av/control SetAVTransportURI http://m.test/a.mp3?x=1&amp;y=2", "/dev/av/control Play "), got);
    }
}
