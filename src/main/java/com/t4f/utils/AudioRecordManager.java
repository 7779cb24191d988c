/*
 * Records microphone audio to an AAC ADTS file, reports the input level while recording, and plays
 * audio files back, all through static state shared by one caller at a time. startRecording stores
 * the callback, activity and path, then either starts the recorder directly or, after a
 * confirmation dialog, launches a nested activity that asks for the microphone permission and
 * hands the answer back through the static permissionInterface. While the recorder runs, a
 * main-thread Handler polls its peak amplitude every 100 ms. stopRecording cancels that poll,
 * finalizes the file, measures its length with a temporary MediaPlayer and reports the outcome
 * with a code from the result enum. Playback keeps a separate player and callback, and starting a
 * new playback releases any current one first.
 */
package com.t4f.utils;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.media.MediaPlayer;
import android.media.MediaRecorder;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import androidx.core.app.ActivityCompat;

import com.safedk.android.utils.Logger;
import com.t4f.android.R;

import java.io.IOException;
import java.util.Locale;

public class AudioRecordManager {
    /**
     * Non-null only between a successful setup and stop; isRecording() checks it together with the
     * flag, and stopRecording uses it to decide whether there is anything to finish.
     */
    private static MediaRecorder mediaRecorder;
    /**
     * Bound to the main looper, so the volume poll and its callbacks run on the main thread
     * whichever thread started recording.
     */
    private static Handler mainHandler = new Handler(Looper.getMainLooper());
    /**
     * Kept so stopVolumeMonitoring can remove the exact Runnable that keeps reposting itself; set
     * to null once removed.
     */
    private static Runnable volumeMonitorTask;
    private static MediaPlayer mediaPlayer;

    private static Activity mContext;
    /**
     * Stored by startRecording because on the permission path recording begins later, in
     * setupAndStartRecording, which takes no arguments.
     */
    private static String currentAudioPath;
    private static boolean isRecording;

    private static AudioRecordInterface mInterface;
    private static AudioPlayInterface mPlayInterface;

    /**
     * Set when the user confirms the dialog and read by the permission activity's result handler,
     * which is how the answer travels from that activity back here.
     */
    private static RequestPermissionInterface permissionInterface;

    public interface AudioRecordInterface {
        /**
         *
         * @param success Indicates whether the recording was successfully completed or not.
         * @param code Represents the result code of the recording process.
         * @param msg Contains a message str describing the recording result or any error that occurred.
         * @param duration The duration of the recording in seconds.
         */
        void onRecordingFinished(boolean success, int code, String msg, float duration);

        /**
         * Receives the level as text with two decimals, from 0.00 to 1.00, on the main thread
         * about every 100 ms.
         */
        void onVolumeChanged(String volume);
    }

    public interface AudioPlayInterface {
        void onPlayFinish();
    }

    /**
     * The callback is replaced before the busy check, so a rejected second call reports code 3 to
     * the new callback, and the recording already running will also report its end to it.
     */
    public static void startRecording(Activity context, String fullPath, AudioRecordInterface callback) {
        mInterface = callback;
        if (isRecording()) {
            Log.d("AudioRecordManager", "Recording is already active");
            if (mInterface != null) {
                mInterface.onRecordingFinished(false, TGSAudioRecordResultCode.RecorderInitFailed.getCode(), "Recorder initialization failed: Recording is already active", 0);
            }
            return;
        }
        mContext = context;
        currentAudioPath = fullPath;
        // With the permission already granted, recording starts synchronously; otherwise the
        // outcome arrives later through the dialog and the permission activity.
        if (ActivityCompat.checkSelfPermission(context, Manifest.permission.RECORD_AUDIO) == PackageManager.PERMISSION_GRANTED) {
            setupAndStartRecording();
        } else {
            // Cancel only closes the dialog; no callback is made and nothing is recorded.
            new AlertDialog.Builder(mContext)
                    .setMessage(R.string.tgs_audio_permission_request)
                    .setPositiveButton(R.string.t4f_str_sure, (dialog, which) -> {
                        // Assigned before the activity is launched so that the activity's result
                        // handler finds it set.
                        permissionInterface = isAllow -> {
                            if (isAllow) {
                                setupAndStartRecording();
                            } else {
                                if (mInterface != null) {
                                    mInterface.onRecordingFinished(false,
                                            TGSAudioRecordResultCode.PermissionDenied.getCode(),
                                            "Microphone permission denied.", 0);
                                }
                            }
                        };
                        Intent intent = new Intent(context, AudioRecordRequestPermissionActivity.class);
                        safedk_Activity_startActivity(context, intent);
                    })
                    .setNegativeButton(R.string.t4f_str_cancel, null)
                    .show();
        }
    }

    /**
     * Shows the system permission prompt and then finishes; like any activity it must be declared
     * in the manifest for the Intent in startRecording to resolve.
     */
    public static class AudioRecordRequestPermissionActivity extends Activity {
        @Override
        protected void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            String[] permissions = {Manifest.permission.RECORD_AUDIO};
            requestPermissions(permissions, 2346);
        }

        @Override
        public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
            super.onRequestPermissionsResult(requestCode, permissions, grantResults);
            if (requestCode == 2346) {
                // Only a result whose first entry is the microphone permission is passed on; a
                // result with empty arrays leaves the activity open and fires no callback.
                if (permissions.length > 0 && grantResults.length > 0
                        && permissions[0].equals(Manifest.permission.RECORD_AUDIO)) {
                    permissionInterface.onRequestPermissionsResult(grantResults[0] == PackageManager.PERMISSION_GRANTED);
                    finish();
                }
            }
        }
    }

    /**
     * The setters run in the order MediaRecorder requires: source, format, encoder and its
     * settings, output file, then prepare and start. At 32 kbit/s the file grows by about 4000
     * bytes per second.
     */
    private static void setupAndStartRecording() {
        mediaRecorder = new MediaRecorder();
        try {
            mediaRecorder.setAudioSource(MediaRecorder.AudioSource.MIC);
            mediaRecorder.setOutputFormat(MediaRecorder.OutputFormat.AAC_ADTS);
            mediaRecorder.setAudioEncoder(MediaRecorder.AudioEncoder.AAC);
            mediaRecorder.setAudioSamplingRate(16000);
            mediaRecorder.setAudioEncodingBitRate(32000);
            mediaRecorder.setOutputFile(currentAudioPath);
            mediaRecorder.prepare();
            mediaRecorder.start();
            // The flag is set only after start succeeds, so a failure leaves isRecording() false.
            isRecording = true;
            // The first poll runs on a later main-loop pass and stops unless the flag is true,
            // which is why the flag is set before this call.
            startVolumeMonitoring();
            Log.d("AudioRecordManager", "Recording started");
        } catch (IOException | RuntimeException e) {
            // A busy microphone throws at setAudioSource or start, a bad path throws at prepare.
            // The recorder never started, so it is released here instead of being stopped.
            e.printStackTrace();
            mediaRecorder.release();
            mediaRecorder = null;
            if (mInterface != null) {
                mInterface.onRecordingFinished(false, TGSAudioRecordResultCode.RecorderInitFailed.getCode(),
                        "Recorder initialization failed: " + e.getMessage(), 0);
            }
        }
    }

    /**
     * When no recorder exists it only clears the flag and sends no callback, so repeated calls do
     * not report twice.
     */
    public static void stopRecording() {
        if (mediaRecorder != null) {
            try {
                // The poll is removed first so it cannot query a recorder that is being stopped
                // and released.
                stopVolumeMonitoring();
                mediaRecorder.stop();
                mediaRecorder.release();
                mediaRecorder = null;
                isRecording = false;
                // Measured from the file after stop has finalized it; a 2500 ms file reports 2.5
                // seconds, and one that cannot be read reports 0.
                float duration = getAudioDuration(currentAudioPath);
                if (mInterface != null) {
                    mInterface.onRecordingFinished(true, TGSAudioRecordResultCode.Success.getCode(),
                            "Recording completed", duration);
                }
                Log.d("AudioRecordManager", "Recording stopped");
            } catch (RuntimeException e) {
                // stop() throws if nothing was captured. The recorder is still released.
                isRecording = false;
                mediaRecorder.release();
                mediaRecorder = null;
                Log.d("AudioRecordManager", "stopRecording: " + e.getMessage());
                if (mInterface != null) {
                    mInterface.onRecordingFinished(false, TGSAudioRecordResultCode.RecordFailed.getCode(),
                            "Failed to stop recording: " + e.getMessage(), 0);
                }
            }
        } else {
            isRecording = false;
            Log.d("AudioRecordManager", "Recording is not active or MediaRecorder is null");
        }
    }

    /**
     * Any earlier player is released first; the callback field is shared, so later onPlayFinish
     * calls go to the newest caller.
     */
    public static void playRecording(String audioPath, AudioPlayInterface callback) {
        mPlayInterface = callback;
        if (mediaPlayer != null) {
            stopPlaying();
        }
        mediaPlayer = new MediaPlayer();
        try {
            mediaPlayer.setDataSource(audioPath);
            mediaPlayer.prepare();
            mediaPlayer.start();
            mediaPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
                @Override
                public void onCompletion(MediaPlayer mp) {
                    if (mPlayInterface != null) {
                        mPlayInterface.onPlayFinish();
                    }
                }
            });
            mediaPlayer.setOnErrorListener(new MediaPlayer.OnErrorListener() {
                @Override
                public boolean onError(MediaPlayer mp, int what, int extra) {
                    if (mPlayInterface != null) {
                        mPlayInterface.onPlayFinish();
                    }
                    // Returning true marks the error handled, so the completion listener does not
                    // also fire and onPlayFinish comes once.
                    return true;
                }
            });
            Log.d("AudioRecordManager", "Playback started");
        } catch (IOException e) {
            Log.d("AudioRecordManager", "Failed to play audio: " + e.getMessage());
            mediaPlayer.release();
            mediaPlayer = null;
            if (mPlayInterface != null) {
                mPlayInterface.onPlayFinish();
            }
        }
    }

    public static void stopPlaying() {
        // A playing player is stopped; a paused or completed one is only released.
        if (mediaPlayer != null) {
            if (mediaPlayer.isPlaying()) {
                mediaPlayer.stop();
            }
            mediaPlayer.release();
            mediaPlayer = null;
            Log.d("AudioRecordManager", "Playback stopped");
        }
    }

    /**
     * Requires both the recorder and the flag, so a recorder that failed to start or one already
     * cleared counts as idle.
     */
    public static boolean isRecording() {
        return mediaRecorder != null && isRecording;
    }

    private static void startVolumeMonitoring() {
        // Without a callback there is nothing to report, so no poll is scheduled.
        if (mInterface == null) {
            return;
        }

        // Reports the normalized input level every 100 ms while recording
        volumeMonitorTask = new Runnable() {
            @Override
            public void run() {
                try {
                    // If the field is already null here, the synchronized statement throws and the
                    // catch below stops the poll.
                    synchronized (mediaRecorder) {
                        if (mediaRecorder != null && isRecording) {
                            // getMaxAmplitude returns the peak since its previous call, so each
                            // report covers roughly the last 100 ms.
                            int maxAmplitude = mediaRecorder.getMaxAmplitude();
                            if (maxAmplitude > 0) {
                                // For example, 16384 / 32767 is about 0.50. The clamp handles a
                                // peak of 32768. The separator is always a dot, as in "0.00".
                                float normalizedVolume = (float) maxAmplitude / 32767.0f;
                                if (normalizedVolume > 1.0f) {
                                    normalizedVolume = 1.0f;
                                }
                                String resultStr = String.format(Locale.US, "%.2f", normalizedVolume);
                                mInterface.onVolumeChanged(resultStr);
                            } else {
                                mInterface.onVolumeChanged("0.00");
                            }

                            // Reschedules itself only while recording, so the loop ends on its own
                            // once the flag drops.
                            mainHandler.postDelayed(this, 100);
                        } else {
                            stopVolumeMonitoring();
                        }
                    }
                } catch (Exception e) {
                    stopVolumeMonitoring();
                }
            }
        };

        mainHandler.post(volumeMonitorTask);
    }

    /**
     * After the first call the task is null, so further calls do nothing.
     */
    private static void stopVolumeMonitoring() {
        if (volumeMonitorTask != null && mainHandler != null) {
            mainHandler.removeCallbacks(volumeMonitorTask);
            volumeMonitorTask = null;
        }
    }

    /**
     * Uses its own temporary player rather than the playback field, so measuring leaves playback
     * alone; the finally block releases it in every case.
     */
    private static float getAudioDuration(String audioPath) {
        MediaPlayer mediaPlayer = new MediaPlayer();
        int duration = 0;

        try {
            mediaPlayer.setDataSource(audioPath);
            mediaPlayer.prepare();
            duration = mediaPlayer.getDuration();
        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            mediaPlayer.release();
        }

        // getDuration is in milliseconds; dividing by 1000f gives seconds, so 12340 becomes 12.34.
        return duration / 1000f;
    }

    /**
     * getCode supplies the int passed as the code argument of onRecordingFinished.
     */
    public enum TGSAudioRecordResultCode {
        Unknown(0),
        Success(1),
        PermissionDenied(2),
        RecorderInitFailed(3),
        RecordFailed(4),
        EncodeError(5);

        private final int code;

        TGSAudioRecordResultCode(int code) {
            this.code = code;
        }

        public int getCode() {
            return code;
        }
    }

    /**
     * Carries the grant result from the permission activity back to the lambda set in
     * startRecording.
     */
    private interface RequestPermissionInterface {
        void onRequestPermissionsResult(boolean grantResult);
    }

    /**
     * Logs the call through the imported Logger, then starts the activity; a null Intent is
     * skipped.
     */
    public static void safedk_Activity_startActivity(Activity activity, Intent intent){
        Logger.d("SafeDK-Special|SafeDK: Call> Landroid/app/Activity;->startActivity(Landroid/content/Intent;)V");
        if (intent == null) return;
        activity.startActivity(intent);
    }

}
