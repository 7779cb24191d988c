/*
 * Tests ForceLogout against a JSON file that the database reads; database() writes that file
 * afresh before each check. setUp resets the shared GameConfigs singleton to logged in with key1
 * and ties ForceLogout to a new game activity, so one test's changes do not reach the next.
 * openedScreen builds any started force-logout screen, and its onCreate sets the key_force_logout
 * flag. The tests then check the flag, whether the screen finishes, and the game's exit.
 */
package com.game.sdk.comon.forcelogout;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;

import com.game.sdk.comon.config.GameConfigs;
import com.game.sdk.comon.sharePref.PrefManager;
import com.game.sdk.ui.other.ForceLogoutActivity;
import com.t4f.android.R;

import org.junit.Before;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.junit.runners.MethodSorters;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.nio.file.Files;
import java.security.Permission;
import java.util.ArrayList;
import java.util.List;

/** In name order: the last test takes the database offline. */
@RunWith(RobolectricTestRunner.class)
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class ForceLogoutTest {
    private Activity game;

    @Before
    public void setUp() {
        game = Robolectric.buildActivity(Activity.class).setup().get();
        GameConfigs.getInstance().setLogin(true);
        GameConfigs.getInstance().setAppKey("key1");
        ForceLogout.getInstance().init(game);
    }

    private static void database(boolean isForce) throws Exception {
        File file = File.createTempFile("database", ".json");
        // The nesting puts isForce at ForceLogout/key1, the path for the app key that setUp sets.
        Files.writeString(file.toPath(), "{\"ForceLogout\": {\"key1\": {\"isForce\": " + isForce + "}}}");
        // initFRB reads the file this property names, so each call after database() sees the new
        // value.
        System.setProperty("firebase.database.file", file.getPath());
    }

    private boolean flag() {
        return PrefManager.getBoolean(game, "key_force_logout", false);
    }

    private ForceLogoutActivity openedScreen() {
        Intent started = shadowOf(game).getNextStartedActivity();
        // Fails unless the next started intent targets ForceLogoutActivity. With no started intent
        // it fails with an exception.
        assertEquals(ForceLogoutActivity.class.getName(), started.getComponent().getClassName());
        return Robolectric.buildActivity(ForceLogoutActivity.class, started).setup().get();
    }

    @Test
    public void forceOpensTheScreenAndItsClearingClosesIt() throws Exception {
        database(true);
        ForceLogout.getInstance().initFRB();
        ForceLogoutActivity screen = openedScreen();
        assertTrue(flag());

        database(false);
        ForceLogout.getInstance().initFRB();
        // The cancel broadcast is delivered through the main looper, so the looper is idled before
        // the screen can have finished.
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(flag());
        // The screen's cancel_force_logout receiver is its only way to finish here, so this checks
        // that the broadcast was sent.
        assertTrue(screen.isFinishing());
    }

    @Test
    public void nothingIsOpenedWhenNotLoggedInOrWithoutAValueOrFile() throws Exception {
        database(true);
        GameConfigs.getInstance().setLogin(false);
        ForceLogout.getInstance().initFRB();
        GameConfigs.getInstance().setLogin(true);
        GameConfigs.getInstance().setAppKey("key2");
        // key2 has no entry in the file, so there is no object to convert and no screen.
        ForceLogout.getInstance().initFRB();
        System.setProperty("firebase.database.file", "/nonexistent.json");
        ForceLogout.getInstance().initFRB();
        // A screen started by any of the three calls would still be queued, so one null check
        // covers all of them.
        assertNull(shadowOf(game).getNextStartedActivity());
    }

    @Test
    public void onResumeOpensTheScreenOnlyWhileTheFlagIsFalse() throws Exception {
        database(true);
        ForceLogout.getInstance().initFRB();
        openedScreen();
        // The screen's onCreate left the flag true, so onResume must not open a second screen.
        ForceLogout.getInstance().onResume();
        assertNull(shadowOf(game).getNextStartedActivity());

        PrefManager.saveBoolean(game, "key_force_logout", false);
        ForceLogout.getInstance().onResume();
        openedScreen();
    }

    @Test
    public void theScreensButtonClearsTheFlagFinishesAndExits() throws Exception {
        database(true);
        ForceLogout.getInstance().initFRB();
        ForceLogoutActivity screen = openedScreen();
        List<Integer> exits = new ArrayList<>();
        // checkExit records the status and throws, so the exit does not end the JVM.
        // checkPermission is empty, so every other check passes, including removing the manager
        // again.
        System.setSecurityManager(new SecurityManager() {
            @Override
            public void checkPermission(Permission permission) {
            }

            @Override
            public void checkExit(int status) {
                exits.add(status);
                throw new SecurityException("exit kept from ending the test JVM");
            }
        });
        try {
            screen.findViewById(R.id.btn_exit_game).performClick();
        } finally {
            // Removed in finally, so later tests run without the manager even if the click throws.
            System.setSecurityManager(null);
        }
        assertFalse(flag());
        assertTrue(game.isFinishing());
        // Exactly one exit, with status 0.
        assertEquals(List.of(0), exits);
    }
}
