package dev.harbor.app;

import android.Manifest;
import android.app.Activity;
import android.content.pm.PackageManager;
import android.media.AudioFormat;
import android.media.AudioRecord;
import android.media.MediaRecorder;
import android.text.Editable;
import android.view.Gravity;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.k2fsa.sherpa.onnx.Vad;

import java.util.Arrays;
import java.util.Collections;
import java.util.Locale;
import java.util.Set;
import java.util.WeakHashMap;

import org.json.JSONObject;

/** Dictation in the composer: the microphone is recorded into a 16 kHz WAV until the mic is tapped
 *  again (or, where the voice detector is available, speech ends), the PC transcribes it, and the
 *  words go in at the caret. A spoken "send" command sends. */
final class Voice {
    /** The RECORD_AUDIO permission request. */
    static final int ASK = 44;
    private static final int RATE = 16000;

    private static final Set<Voice> all = Collections.newSetFromMap(new WeakHashMap<>());

    /** Whether any composer is recording. */
    static boolean anyActive() {
        for (Voice v : all.toArray(new Voice[0])) if (v != null && v.recording) return true;
        return false;
    }

    /** Shown while recording and transcribing. */
    final View strip;
    Runnable onSend, onState;

    private final Activity activity;
    private final Hub hub;
    private final Composer.Edit edit;
    private final TextView said;
    private volatile boolean recording;
    private boolean transcribing;
    /** Bumped by cancel: a recording or transcript of an older one is dropped. */
    private volatile int gen;

    Voice(Activity activity, Hub hub, Composer.Edit edit) {
        all.add(this);
        this.activity = activity;
        this.hub = hub;
        this.edit = edit;
        LinearLayout row = Ui.row(activity);
        row.setGravity(Gravity.CENTER_VERTICAL);
        row.setPadding(Ui.dp(14), Ui.dp(4), Ui.dp(4), 0);
        row.addView(Ui.dot(activity, Ui.RED, 8));
        said = Ui.text(activity, "", 14, Ui.G700);
        row.addView(said, Ui.margins(Ui.weight(), 8, 0, 0, 0));
        TextView stop = Ui.iconButton(activity, Ui.I_X, Ui.G700, v -> cancel());
        stop.setContentDescription("Cancel dictation");
        row.addView(stop);
        row.setVisibility(View.GONE);
        strip = row;
    }

    boolean active() { return recording || transcribing; }

    /** Starts recording, or stops it and transcribes. */
    void toggle() {
        if (transcribing) return;
        if (recording) {
            recording = false;
            transcribing = true;
            show("Transcribing…");
            return;
        }
        if (activity.checkSelfPermission(Manifest.permission.RECORD_AUDIO)
                != PackageManager.PERMISSION_GRANTED) {
            activity.requestPermissions(new String[]{Manifest.permission.RECORD_AUDIO}, ASK);
            return;
        }
        int g = gen;
        recording = true;
        show("Listening… tap the mic when you're done");
        Ui.pool.execute(() -> record(g));
    }

    /** Stops without inserting anything. */
    void cancel() {
        gen++;
        recording = false;
        transcribing = false;
        show(null);
    }

    void permission(int requestCode, int[] results) {
        if (requestCode != ASK) return;
        if (results.length > 0 && results[0] == PackageManager.PERMISSION_GRANTED) toggle();
        else Ui.toast(activity, "Harbor needs the microphone permission for dictation");
    }

    /** Records until stopped, then sends the audio to the PC. Runs off the main thread. */
    private void record(int g) {
        LocalFiles.Wav16k wav = new LocalFiles.Wav16k();
        String trouble = null;
        AudioRecord rec = null;
        Vad vad = null;
        try {
            rec = new AudioRecord(MediaRecorder.AudioSource.VOICE_RECOGNITION, RATE,
                    AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_PCM_FLOAT,
                    Math.max(AudioRecord.getMinBufferSize(RATE, AudioFormat.CHANNEL_IN_MONO,
                            AudioFormat.ENCODING_PCM_FLOAT), RATE));
            wav.format(rec.getSampleRate(), 1);
            if (Asr.available()) vad = Asr.vad(activity);
            rec.startRecording();
            float[] buf = new float[RATE / 10];
            boolean heard = false;
            while (recording && g == gen) {
                int n = rec.read(buf, 0, buf.length, AudioRecord.READ_BLOCKING);
                if (n < 0) throw new java.io.IOException("the microphone stopped (" + n + ")");
                wav.push(buf, n);
                if (vad == null || n == 0) continue;
                vad.acceptWaveform(Arrays.copyOf(buf, n));
                // Speech that has been heard and has ended stops the recording.
                if (vad.isSpeechDetected()) heard = true;
                else if (heard) break;
            }
        } catch (LocalHttp.Bad full) {
            // About two minutes: what was said so far is transcribed.
        } catch (Exception e) {
            trouble = "Can't record: " + Hub.why(e);
        } finally {
            if (rec != null) { try { rec.stop(); } catch (RuntimeException ignored) {} rec.release(); }
            if (vad != null) vad.release();
        }
        String why = trouble;
        if (g != gen) return;
        Ui.main.post(() -> {
            if (g != gen) return;
            recording = false;
            if (why != null || wav.out == 0) {
                transcribing = false;
                show(null);
                if (why != null) Ui.toast(activity, why);
                return;
            }
            transcribing = true;
            show("Transcribing…");
            Ui.pool.execute(() -> transcribe(g, wav.wav()));
        });
    }

    private void transcribe(int g, byte[] audio) {
        JSONObject got = null;
        String err = null;
        try { got = hub.transcribe(audio, Locale.getDefault().getLanguage(), true, 60000); }
        catch (Exception e) { err = Hub.why(e); }
        JSONObject reply = got;
        String why = err;
        Ui.main.post(() -> {
            if (g != gen) return;
            transcribing = false;
            show(null);
            if (reply == null) { Ui.toast(activity, "Dictation failed: " + why); return; }
            String text = reply.optString("text").trim();
            if (text.isEmpty()) { Ui.toast(activity, "Didn't catch that"); return; }
            insert(text);
            if ("send".equals(reply.optString("command")) && onSend != null) onSend.run();
        });
    }

    /** Puts the words in at the caret, replacing a selection, with a space before when needed. */
    private void insert(String text) {
        Editable e = edit.getText();
        int a = Math.max(0, Math.min(edit.getSelectionStart(), edit.getSelectionEnd()));
        int b = Math.max(0, Math.max(edit.getSelectionStart(), edit.getSelectionEnd()));
        if (a > 0 && !Character.isWhitespace(e.charAt(a - 1))) text = " " + text;
        e.replace(a, b, text);
        edit.setSelection(Math.min(e.length(), a + text.length()));
    }

    /** The strip's line, or null to hide it; then tells the composer. */
    private void show(String line) {
        strip.setVisibility(line == null ? View.GONE : View.VISIBLE);
        if (line != null) said.setText(line);
        if (onState != null) onState.run();
    }
}
