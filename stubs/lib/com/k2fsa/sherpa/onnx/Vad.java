// Stand-in for sherpa-onnx's Vad (voice activity detection), which no registry serves. It loads no
// model: a window of windowSize samples whose RMS level is above a level derived from the
// threshold counts as speech; speech shorter than minSpeechDuration is ignored, minSilenceDuration
// of quiet ends it, and maxSpeechDuration caps it.
package com.k2fsa.sherpa.onnx;

public class Vad {
    private final SileroVadModelConfig c;
    private final int rate;
    private final float level;
    private final float[] window;
    private int filled;
    private int speechWindows, quietWindows;
    private boolean speaking;

    public Vad(VadModelConfig config) {
        c = config.silero;
        rate = config.sampleRate;
        // threshold 0.5 gives an RMS level of 0.02 (about -34 dBFS); higher thresholds ask more.
        level = 0.04f * c.threshold;
        window = new float[Math.max(1, c.windowSize)];
    }

    /** Feeds samples in -1..1; whole windows are judged as they fill. */
    public void acceptWaveform(float[] samples) {
        for (float s : samples) {
            window[filled++] = s;
            if (filled == window.length) { judge(); filled = 0; }
        }
    }

    private void judge() {
        double sum = 0;
        for (float s : window) sum += s * s;
        boolean loud = Math.sqrt(sum / window.length) > level;
        float secs = (float) window.length / rate;
        if (loud) {
            speechWindows++;
            quietWindows = 0;
            if (!speaking && speechWindows * secs >= c.minSpeechDuration) speaking = true;
            if (speaking && speechWindows * secs >= c.maxSpeechDuration) end();
        } else if (speaking) {
            quietWindows++;
            if (quietWindows * secs >= c.minSilenceDuration) end();
        } else {
            speechWindows = 0;
        }
    }

    private void end() { speaking = false; speechWindows = 0; quietWindows = 0; }

    /** True while a segment of speech is under way. */
    public boolean isSpeechDetected() { return speaking; }

    public void reset() { filled = 0; end(); }

    public void release() {}
}
