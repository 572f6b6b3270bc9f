package dev.harbor.app;

import android.app.job.JobScheduler;
import android.content.Context;
import android.util.Log;

import com.k2fsa.sherpa.onnx.SileroVadModelConfig;
import com.k2fsa.sherpa.onnx.Vad;
import com.k2fsa.sherpa.onnx.VadModelConfig;

import java.io.File;

/**
 * Offline dictation support: loads the sherpa-onnx native library when
 * this device's ABI has one, sets up the voice activity detector, and
 * removes the offline dictation model with its settings.
 */
final class Asr {
    private Asr() {}
    static final String TAG = "HarborVoice";

    private static Boolean lib;
    private static final int OLD_JOB = 4417;
    /* ABIs the native library is loaded for; on any other the feature
     * reports itself unavailable. */
    static final String[] ABIS = {"arm64-v8a", "armeabi-v7a"};

    /* Load the library only when this device's primary ABI is listed,
     * and latch the answer either way. */
    static synchronized boolean available() {
        // Only the primary ABI is checked. An unlisted one latches false without attempting a
        // load.
        if (lib == null
            && !java.util.Arrays.asList(ABIS)
                .contains(android.os.Build.SUPPORTED_ABIS[0])) {
            Log.w(TAG, "no sherpa-onnx library for "
                + android.os.Build.SUPPORTED_ABIS[0] + " (not loading the ARM one through translation)");
            lib = false;
        }
        // Loading is tried at most once per process; a failure latches false and is not retried.
        if (lib == null) try {
            System.loadLibrary("sherpa-onnx-jni");
            lib = true;
        } catch (Throwable t) {
            /* UnsatisfiedLinkError is an Error, so catch Throwable. */
            Log.w(TAG, "no sherpa-onnx library: " + t);
            lib = false;
        }
        return lib;
    }

    /** The streaming end-of-speech detector, writing its model out
     *  of assets on first use (sherpa loads models by path). */
    static Vad vad(Context ctx) throws java.io.IOException {
        File f = new File(ctx.getFilesDir(), "silero_vad.onnx");
        // An existing model file is reused as is and copied only when missing. A stale .part is
        // truncated and rewritten by the new copy.
        if (!f.isFile()) {
            File tmp = new File(f.getPath() + ".part");
            try (java.io.InputStream in =
                     ctx.getAssets().open("silero_vad.onnx");
                 java.io.OutputStream o =
                     new java.io.FileOutputStream(tmp)) {
                byte[] buf = new byte[65536];
                for (int n; (n = in.read(buf)) > 0; )
                    o.write(buf, 0, n);
            }
            /* Copy to .part first so an interrupted copy never
             * leaves a truncated model in place. */
            if (!tmp.renameTo(f))
                throw new java.io.IOException(
                    "couldn't keep the voice detector");
        }
        /* Turn detection: 0.6 s of quiet ends an utterance, speech
         * under a quarter second is ignored, and no segment runs
         * past twenty seconds. */
        return new Vad(VadModelConfig.builder()
            .setSileroVadModelConfig(SileroVadModelConfig.builder()
                .setModel(f.getPath())
                .setThreshold(0.5f)
                .setMinSilenceDuration(0.6f)
                .setMinSpeechDuration(0.25f)
                .setWindowSize(512)
                .setMaxSpeechDuration(20f)
                .build())
            .setSampleRate(16000)
            .setNumThreads(1)
            .setDebug(false)
            .build());
    }

    /** Remove the recognition model, its setup job, and the settings
     *  that named it. Runs when the model folder exists or the model
     *  was asked for, so an interrupted install is cleaned up too. */
    static void dropModel(Context ctx) {
        File models = new File(ctx.getFilesDir(), "asr");
        // Either sign counts, so settings are cleared even when the folder was never created.
        boolean asked = models.exists()
            || Ui.prefs(ctx).contains("asr_want");
        if (!asked) return;
        /* Cancel the setup job before deleting what it writes. */
        try {
            JobScheduler js =
                ctx.getSystemService(JobScheduler.class);
            // The job is cancelled by id only; a job already running may still be writing.
            if (js != null) js.cancel(OLD_JOB);
        } catch (Exception ignored) {}
        // Deletion is depth-first because a directory must be empty before it can be removed.
        delete(models);
        // apply() writes the preferences in the background, after the files are gone.
        Ui.prefs(ctx).edit().remove("asr_want").remove("voice_dict")
            .remove("voice_commands").remove("voice_lang2").apply();
        Log.i(TAG, "removed the offline dictation model");
    }

    private static void delete(File f) {
        File[] kids = f.listFiles();
        if (kids != null)
            for (File k : kids) delete(k);
        // The result is ignored, so anything that can't be removed stays without an error.
        f.delete();
    }
}
