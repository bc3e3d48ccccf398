/*
 * Drives the video module through its JSON call interface and checks the outcome on the player
 * view, the printed callbacks and events, and the toasts. Each test opens a player with a playlist
 * through open, then issues calls or taps controls and waits with Example.idle or
 * Example.idleUntil before it asserts. The playing, answer, out, tap and call helpers come from
 * HostTest. Throughout, each playing(n) check is paired with one clip: 2400 with b.mp3, 3000 with
 * a.mp3 and 4800 with c.mp3.
 */
package com.dorrobex.module;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.view.ViewGroup;
import android.widget.FrameLayout;

import com.dorrobex.example.Example;
import com.dorrobex.module.tiny.player.VideoView;
import com.sun.net.httpserver.HttpServer;

import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

public class ModuleTest extends HostTest {

    /**
     * Builds the open request with a fixed rect and one list entry per clip, whose title and url
     * are both the clip string, unescaped. The options text is pasted after the list, so it must
     * be empty or start with a comma. For example, ",\"index\":1" with "a" gives
     * {"rect":{...},"list":[{"title":"a","url":"a"}],"index":1}.
     */
    private void open(String method, String options, String... clips) throws Exception {
        StringBuilder list = new StringBuilder();
        for (String clip : clips) {
            list.append(list.length() == 0 ? "" : ",").append("{\"title\":\"").append(clip).append("\",\"url\":\"").append(clip).append("\"}");
        }
        call(method, "{\"rect\":{\"x\":10,\"y\":20,\"w\":200,\"h\":\"auto\"},\"list\":[" + list + "]" + options + "}");
    }

    @Test
    public void fixdPlayOpensAtRectPlaysIndexAndReportsProgress() throws Exception {
        open("fixdPlay", ",\"index\":1", clip("a.mp3"), clip("b.mp3"), clip("c.mp3"));
        FrameLayout.LayoutParams params = (FrameLayout.LayoutParams) player().getLayoutParams();
        assertEquals(10, params.leftMargin);
        assertEquals(20, params.topMargin);
        assertEquals(200, params.width);
        // A height of "auto" in the rect is expected to become MATCH_PARENT, while x, y and w map
        // straight to the margins and the width.
        assertEquals(ViewGroup.LayoutParams.MATCH_PARENT, params.height);
        // Index 1 is zero-based, so the second clip, b.mp3, is the one expected to play.
        assertTrue(playing(2400));
        Example.idle(1000);
        assertTrue(out().contains("event PositionEvent: {\"position\":5"));
    }

    @Test
    public void autoPlayFalseWaitsForStartThenPauseAndReplay() throws Exception {
        open("fixdPlay", ",\"autoPlay\":false", clip("a.mp3"));
        Example.idle(300);
        // With autoPlay false and no start call, the play state stays 0.
        assertEquals(0, player().getCurrentPlayState());
        call("start", "{}");
        assertTrue(playing(3000));
        Example.idle(1000);
        call("pause", "{}");
        Example.idle(100);
        // After a pause the position must not advance, so a reading taken 1000 ms later has to be
        // equal.
        long paused = answer("position", "position");
        Example.idle(1000);
        assertEquals(paused, answer("position", "position"));
        call("replay", "{}");
        Example.idle(100);
        assertTrue(player().isPlaying());
        // Replay starts the current item again from the beginning, so the position is under 500 ms
        // rather than about 1100.
        assertTrue(answer("position", "position") < 500);
    }

    @Test
    public void seekToMovesThePosition() throws Exception {
        open("fixdPlay", "", clip("c.mp3"));
        assertTrue(playing(4800));
        call("seekTo", "{\"position\":3000}");
        Example.idle(100);
        long position = answer("position", "position");
        // The 500 ms window allows for the 100 ms idle plus any rounding of the seek.
        assertTrue(position >= 3000 && position < 3500);
    }

    @Test
    public void screenShotAnswersAPicture() throws Exception {
        open("fixdPlay", "", clip("a.mp3"));
        call("screenShot", "{}");
        assertTrue(out().contains("callback screenShot: {\"code\":0,\"base64\":\"iVBORw0KGgo"));
    }

    @Test
    public void removeOrAnotherOpenTakesTheViewOutAndOnCleanKeepsIt() throws Exception {
        open("fixdPlay", "", clip("a.mp3"));
        VideoView first = player();
        call("remove", "{}");
        // Remove takes the view away, so the next open builds a new VideoView instead of reusing
        // it.
        assertNotSame(first, player());
        open("fixzPlay", "", clip("a.mp3"));
        VideoView second = player();
        assertTrue(playing(3000));
        open("fixdPlay", "", clip("b.mp3"));
        // A second open detaches the earlier view and resets its play state to 0 before the new
        // one plays.
        assertNull(second.getParent());
        assertEquals(0, second.getCurrentPlayState());
        VideoView third = player();
        assertTrue(playing(2400));
        module.onClean();
        // onClean stops playback, leaving state 0, but the same view stays in place.
        assertSame(third, player());
        assertEquals(0, third.getCurrentPlayState());
        call("duration", "{}");
        // Splitting on the text gives one more piece than there are matches, so subtracting 1
        // gives a count of two duration callbacks in the captured output.
        assertEquals(2, out().split("callback duration").length - 1);
    }

    @Test
    public void anEndedItemStartsTheNextAndTheLastShowsAToast() throws Exception {
        open("fixdPlay", "", clip("b.mp3"), clip("a.mp3"));
        assertTrue(playing(2400));
        // After b.mp3 ends, the next item, a.mp3, starts by itself. When a.mp3, the last item,
        // ends, only a toast follows.
        assertTrue(playing(3000));
        assertTrue(Example.idleUntil(() -> "没有下一集了!".equals(ShadowToast.getTextOfLatestToast())));
    }

    @Test
    public void nextPrevAndPlayIndexKeepToTheList() throws Exception {
        open("fixdPlay", "", clip("a.mp3"), clip("b.mp3"), clip("c.mp3"));
        call("prev", "{}");
        // Prev on the first item does not move and only shows a toast.
        assertEquals("没有上一集了!", ShadowToast.getTextOfLatestToast());
        // Index 3 is past the last of three items, and it is expected to land on a.mp3, the first.
        call("playIndex", "{\"index\":3}");
        assertTrue(playing(3000));
        call("playIndex", "{\"index\":2}");
        assertTrue(playing(4800));
        call("next", "{}");
        assertEquals("没有下一集了!", ShadowToast.getTextOfLatestToast());
        call("prev", "{}");
        assertTrue(playing(2400));
        call("next", "{}");
        assertTrue(playing(4800));
    }

    @Test
    public void aSingleItemRestartsWhenItEnds() throws Exception {
        open("fixdPlay", ",\"index\":5", clip("b.mp3"));
        assertTrue(playing(2400));
        // 2600 ms is longer than the 2400 paired with b.mp3, so the only item has ended and must
        // have restarted near zero.
        Example.idle(2600);
        assertTrue(playing(2400));
        assertTrue(answer("position", "position") < 1000);
    }

    @Test
    public void fixzPlayAutoPlaysUpToTheLastItemWithoutSeekBar() throws Exception {
        open("fixzPlay", "", clip("b.mp3"), clip("a.mp3"));
        assertTrue(playing(2400));
        tap("controller");
        // In the fixzPlay layout the controller shows no seek bar.
        assertFalse(player().findViewById(com.dorrobex.sdk.tinyplayer.R.id.seekBar).isShown());
        // fixzPlay also moves on to a.mp3 once b.mp3 ends.
        assertTrue(playing(3000));
        call("next", "{}");
        assertEquals("没有下一集了!", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void controlsSwitchEpisodeSpeedPlayAndFullScreen() throws Exception {
        open("fixdPlay", "", clip("a.mp3"), clip("b.mp3"), clip("c.mp3"));
        assertTrue(playing(3000));
        tap("controller");
        tap("fullscreen");
        assertTrue(player().isFullScreen());
        tap("tv_definition");
        Example.idle(100);
        ((ViewGroup) Example.find("gridView")).getChildAt(2).performClick();
        assertTrue(playing(4800));
        tap("controller");
        tap("tv_beishu");
        Example.idle(100);
        ((ViewGroup) Example.find("bs_gridView")).getChildAt(4).performClick();
        long start = answer("position", "position");
        Example.idle(1000);
        long moved = answer("position", "position") - start;
        // Child 4 of the speed grid is expected to give about 1.5x, which is 1300 to 1700 ms of
        // media in 1000 ms of clock.
        assertTrue(moved > 1300 && moved < 1700);
        tap("iv_play1");
        assertEquals(4, player().getCurrentPlayState());
        tap("iv_next");
        Example.idle(100);
        // c.mp3 is the last item, so next only shows the toast.
        assertEquals("没有下一集了!", ShadowToast.getTextOfLatestToast());
        tap("back");
        assertFalse(player().isFullScreen());
    }

    @Test
    public void backButtonAnswersTheOpenCallAndKeepsIt() throws Exception {
        open("fixdPlay", "", clip("a.mp3"));
        tap("controller");
        tap("back").performClick();
        // tap returns the back view, which is then clicked a second time. Three pieces mean the
        // message was printed twice. This shows the fixdPlay callback was not sent with delete
        // true, since UZModuleContext prints nothing after that.
        assertEquals(3, out().split("callback fixdPlay: \\{\"code\":0,\"msg\":\"返回按钮事件!\"}").length);
    }

    @Test
    public void anItemPlayedAgainResumesWhereItWasLeft() throws Exception {
        open("fixdPlay", "", clip("c.mp3"), clip("a.mp3"));
        assertTrue(playing(4800));
        call("seekTo", "{\"position\":2000}");
        Example.idle(100);
        call("next", "{}");
        assertTrue(playing(3000));
        call("prev", "{}");
        assertTrue(playing(4800));
        assertTrue(answer("position", "position") >= 2000);
    }

    @Test
    public void cachedMediaIsNotFetchedTwice() throws Exception {
        HttpServer server = Example.serveMedia(0);
        String url = "http://127.0.0.1:" + server.getAddress().getPort() + "/d.wav";
        try {
            for (int i = 0; i < 2; i++) {
                // An empty rect is accepted. The first item is fetched from the local server, and
                // the second is a normal clip.
                call("fixdPlay", "{\"rect\":{},\"list\":[{\"url\":\"" + url + "\"},{\"url\":\"" + clip("a.mp3") + "\"}]}");
                assertTrue(playing(3000));
                call("remove", "{}");
            }
        } finally {
            server.stop(0);
        }
        // Two pieces mean one GET across both opens, so the second open used the cached copy of
        // d.wav.
        assertEquals(2, out().split("media server: GET /d.wav").length);
    }
}
