/*
 * Checks the activity side of start-up under Robolectric: which channel agent Accessor returns
 * before and after an activity exists, that each lifecycle callback reaches a registered listener
 * in order, how the back key and one other key are handled, and the product name. Each test gets
 * its own Game, stopped after it.
 */
package com.pellalix;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.view.KeyEvent;

import com.pellalix.channelagent.Accessor;
import com.pellalix.channelagent.DefaultChannel;
import com.pellalix.channelagent.lz2.MainAgent;
import com.pellalix.nativeaccess.ApplicationNative;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class StartTest {
    private Game game;

    @Before
    public void setUp() throws Exception {
        // The game is only constructed here and each test launches it itself; the default-channel
        // test depends on no activity having been created.
        game = new Game(false, 1);
    }

    @After
    public void tearDown() {
        game.stop();
    }

    @Test
    public void startCreatesTheNamedChannelAndForwardsTheLifecycle() {
        final List<String> heard = new ArrayList<String>();
        // The listener is registered before the activity is built, so that onCreate is already
        // heard.
        MainActivity.ListenActivityEvents(new IActivityListener() {
            public void onCreate(android.os.Bundle b) { heard.add("create"); }
            public void onStart() { heard.add("start"); }
            public void onResume() { heard.add("resume"); }
            public void onPause() { heard.add("pause"); }
            public void onStop() { heard.add("stop"); }
            public void onDestroy() { heard.add("destroy"); }
        });
        // setup() drives create, start and resume, so those three are recorded before the asserts;
        // pause, stop and destroy follow in that order below.
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();

        assertTrue(Accessor.Singleton() instanceof MainAgent);
        assertEquals("lz2", Accessor.Singleton().AgentId());
        controller.pause().stop().destroy();
        assertEquals("[create, start, resume, pause, stop, destroy]", heard.toString());
    }

    @Test
    public void backKeyReachesTheGameAndOtherKeysAreNotConsumed() {
        game.launch();
        // true means the back key was consumed, and the game receives it as exit.
        assertTrue(game.main.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK)));
        assertEquals("[exit]", game.events.toString());

        // Keys other than back return false, leaving them to the system, and add nothing to
        // events.
        assertFalse(game.main.onKeyDown(KeyEvent.KEYCODE_VOLUME_UP, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_VOLUME_UP)));
        assertEquals("[exit]", game.events.toString());
    }

    @Test
    public void productNameIsTheAppName() {
        game.launch();
        assertEquals("Security", ApplicationNative.getProductName());
    }

    @Test
    public void withNoChannelNamedTheDefaultChannelIsUsed() {
        // No activity yet, so no manifest meta-data can be read.
        assertTrue(Accessor.Singleton() instanceof DefaultChannel);
        assertEquals("default", Accessor.Singleton().AgentId());
    }
}
