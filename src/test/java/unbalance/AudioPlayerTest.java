/*
 * Checks how AudioPlayer reports a finished sound to the engine as "onStopSound" plus its id. The
 * report follows onCompletion after 100 ms of main-looper time. It must not appear for a looping
 * player, for a player released before the delay, or for one released while its report waits
 * behind a blocked GL thread.
 */
package unbalance;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import java.time.Duration;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import org.junit.Test;

public class AudioPlayerTest extends TestBase {
    /**
     * Moves the paused main looper's clock forward and runs only the tasks that fall due within
     * ms.
     */
    static void advance(long ms) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
    }

    @Test
    public void completionReachesTheEngineAfter100ms() {
        startMain();
        AudioPlayer p = new AudioPlayer(7);
        p.onCompletion(p);
        // At 99 ms the report is still pending; one more millisecond makes it due.
        advance(99);
        assertFalse(engine().contains("onStopSound 7"));
        advance(1);
        assertTrue(engineGets("onStopSound 7"));
    }

    @Test
    public void missingSoundFailsToLoad() {
        startMain();
        assertFalse(new AudioPlayer(1).setData("none.ogg"));
    }

    @Test
    public void loopingOrReleasedPlayersReportNothing() throws Exception {
        startMain();
        AudioPlayer looping = new AudioPlayer(8);
        looping.setLooping(true);
        looping.onCompletion(looping);
        AudioPlayer released = new AudioPlayer(9);
        released.onCompletion(released);
        released.release();
        CountDownLatch gl = new CountDownLatch(1); // holds the GL thread
        Main.app().view().queueEvent(() -> { try { gl.await(); } catch (InterruptedException e) { } });
        AudioPlayer queued = new AudioPlayer(10);
        // Its 100 ms pass while the GL thread is held. It is released before countDown, and the
        // final loop requires that no report ever arrived.
        queued.onCompletion(queued);
        advance(100);
        queued.release();
        gl.countDown();
        CountDownLatch done = new CountDownLatch(1); // runs after anything queued before it
        Main.app().view().queueEvent(done::countDown);
        // The ten-second limit makes a stuck GL thread fail the test instead of hanging it.
        assertTrue(done.await(10, TimeUnit.SECONDS));
        for (String l : engine()) assertFalse(l, l.startsWith("onStopSound"));
    }
}
