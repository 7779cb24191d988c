/*
 * Tests AudioRecordManager's recording, permission and playback flows on Robolectric's media
 * shadows. setUp registers a 2500 ms length for PATH; the manager reports it back as a recording's
 * 2.5-second duration, and it sets when playback ends. results and volumes collect the callback's
 * reports as text. tearDown stops any recording so that the manager's static state does not carry
 * into the next test. One test swaps in ShadowFailingMicrophone to make the recorder fail at start
 * and at stop.
 */
package com.t4f.utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.media.MediaRecorder;
import android.os.Looper;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.io.IOException;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

@RunWith(RobolectricTestRunner.class)
public class AudioRecordManagerTest {
    private static final String PATH = "/tmp/voice.aac";
    private final List<String> results = new ArrayList<>();
    private final List<String> volumes = new ArrayList<>();
    private Activity game;

    private final AudioRecordManager.AudioRecordInterface callback = new AudioRecordManager.AudioRecordInterface() {
        @Override
        public void onRecordingFinished(boolean success, int code, String msg, float duration) {
            results.add(success + " " + code + " " + duration);
        }

        @Override
        public void onVolumeChanged(String volume) {
            volumes.add(volume);
        }
    };

    @Before
    public void setUp() {
        // Registered before each test, so PATH's length is known wherever the shadows read it.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(PATH), new ShadowMediaPlayer.MediaInfo(2500, 0));
        game = Robolectric.buildActivity(Activity.class).setup().get();
    }

    @After
    public void tearDown() {
        // Ends any recording a test left running. With none running it reports nothing, as the
        // permission test's two results show.
        AudioRecordManager.stopRecording();
    }

    @Test
    public void recordsWithVolumeAndRefusesASecondStart() {
        shadowOf(game.getApplication()).grantPermissions(Manifest.permission.RECORD_AUDIO);
        AudioRecordManager.startRecording(game, PATH, callback);
        assertTrue(AudioRecordManager.isRecording());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(350));
        // The recorder gives no amplitude here, so all four readings taken within 350 ms are 0.00.
        assertEquals(List.of("0.00", "0.00", "0.00", "0.00"), volumes);

        // A second start while recording is refused with code 3 and leaves the first recording
        // running.
        AudioRecordManager.startRecording(game, "/tmp/other.aac", callback);
        assertEquals(List.of("false 3 0.0"), results);
        assertTrue(AudioRecordManager.isRecording());

        AudioRecordManager.stopRecording();
        // Stopping reports success with the 2500 ms length as 2.5 seconds.
        assertEquals(List.of("false 3 0.0", "true 1 2.5"), results);
        assertFalse(AudioRecordManager.isRecording());
    }

    /** A microphone that can be busy, hears a half-level sound, and has captured nothing when stopped. */
    @Implements(MediaRecorder.class)
    public static class ShadowFailingMicrophone {
        static boolean busy;
        static int released;

        @Implementation
        protected void start() {
            if (busy) {
                throw new IllegalStateException("start failed");
            }
        }

        @Implementation
        protected int getMaxAmplitude() {
            // 16384 is half the 16-bit amplitude range, which the manager reports as 0.50.
            return 16384;
        }

        @Implementation
        protected void stop() {
            throw new RuntimeException("stop failed");
        }

        @Implementation
        protected void release() {
            // Counts releases so the test can check that every failed recorder was released.
            released++;
        }
    }

    @Test
    @Config(shadows = ShadowFailingMicrophone.class)
    public void microphoneFailuresReleaseTheRecorderAndReportOnce() {
        shadowOf(game.getApplication()).grantPermissions(Manifest.permission.RECORD_AUDIO);
        ShadowFailingMicrophone.busy = true;
        AudioRecordManager.startRecording(game, PATH, callback);
        ShadowFailingMicrophone.busy = false;
        // Differs from a good start only in the missing directory. Both failed starts report code
        // 3 and release their recorder.
        AudioRecordManager.startRecording(game, "/nonexistent/voice.aac", callback);
        assertEquals(List.of("false 3 0.0", "false 3 0.0"), results);
        assertEquals(2, ShadowFailingMicrophone.released);

        // A default-locale format would give 0,50 under a German locale, so the expected 0.50
        // shows the volume is formatted independently of the default locale.
        Locale.setDefault(Locale.GERMANY);
        AudioRecordManager.startRecording(game, PATH, callback);
        // One idle runs only the tasks due now, here the first reading.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(List.of("0.50"), volumes);
        AudioRecordManager.stopRecording();
        // The throwing stop reports code 4 with zero duration, still releases the recorder (three
        // releases in all) and ends the recording state.
        assertEquals("false 4 0.0", results.get(2));
        assertEquals(3, ShadowFailingMicrophone.released);
        assertFalse(AudioRecordManager.isRecording());
    }

    @Test
    public void asksForThePermissionThenRecordsOrReportsDenied() {
        shadowOf(game.getApplication()).denyPermissions(Manifest.permission.RECORD_AUDIO);
        // The permission stays denied at the system level in both passes, so each start shows the
        // dialog again. The first pass grants in the result and the second denies.
        for (int grant : new int[]{PackageManager.PERMISSION_GRANTED, PackageManager.PERMISSION_DENIED}) {
            AudioRecordManager.startRecording(game, PATH, callback);
            AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestDialog();
            assertEquals("Voice chat needs the microphone. Allow the microphone permission?",
                    shadowOf(dialog).getMessage().toString());
            assertEquals("OK", dialog.getButton(AlertDialog.BUTTON_POSITIVE).getText().toString());
            assertEquals("Cancel", dialog.getButton(AlertDialog.BUTTON_NEGATIVE).getText().toString());
            dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
            // The OK click posts its work; idling starts the permission activity.
            shadowOf(Looper.getMainLooper()).idle();

            Intent started = shadowOf(game).getNextStartedActivity();
            AudioRecordManager.AudioRecordRequestPermissionActivity request = Robolectric.buildActivity(
                    AudioRecordManager.AudioRecordRequestPermissionActivity.class, started).setup().get();
            assertEquals(2346, shadowOf(request).getLastRequestedPermission().requestCode);
            // A grant starts recording at once and a denial reports code 2. Either way the request
            // activity finishes.
            request.onRequestPermissionsResult(2346, new String[]{Manifest.permission.RECORD_AUDIO}, new int[]{grant});
            assertTrue(request.isFinishing());
            assertEquals(grant == PackageManager.PERMISSION_GRANTED, AudioRecordManager.isRecording());
            // Stopping the granted recording yields true 1 2.5. After the denial there is nothing
            // to stop, so no third result appears.
            AudioRecordManager.stopRecording();
        }
        assertEquals(List.of("true 1 2.5", "false 2 0.0"), results);
    }

    @Test
    public void playbackReportsTheEndAndReleasesItsPlayer() {
        List<String> finished = new ArrayList<>();
        List<ShadowMediaPlayer> players = new ArrayList<>();
        // Captures each player's shadow as it is created, so its state can be checked after
        // release.
        ShadowMediaPlayer.setCreateListener((player, shadow) -> players.add(shadow));
        AudioRecordManager.playRecording(PATH, () -> finished.add("done"));
        // Playback of the 2500 ms file is not done at 2400 ms but is at 2600 ms.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(2400));
        assertTrue(finished.isEmpty());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));
        assertEquals(List.of("done"), finished);

        ShadowMediaPlayer.addException(DataSource.toDataSource("/tmp/missing.aac"), new IOException("missing"));
        // The registered IOException makes setting the data source throw. onPlayFinish is still
        // called, at once and without idling.
        AudioRecordManager.playRecording("/tmp/missing.aac", () -> finished.add("missing"));
        assertEquals(List.of("done", "missing"), finished);
        // END is the shadow state after release(), so both the finished player and the failed one
        // were released.
        assertEquals(ShadowMediaPlayer.State.END, players.get(0).getState());
        assertEquals(ShadowMediaPlayer.State.END, players.get(1).getState());
    }
}
