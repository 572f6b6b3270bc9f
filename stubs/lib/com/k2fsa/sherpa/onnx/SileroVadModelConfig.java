// Stand-in for sherpa-onnx's SileroVadModelConfig, which no registry serves: only the members the
// app calls. It holds the detector's settings; no model is loaded.
package com.k2fsa.sherpa.onnx;

public class SileroVadModelConfig {
    final String model;
    final float threshold, minSilenceDuration, minSpeechDuration, maxSpeechDuration;
    final int windowSize;

    private SileroVadModelConfig(Builder b) {
        model = b.model; threshold = b.threshold; minSilenceDuration = b.minSilenceDuration;
        minSpeechDuration = b.minSpeechDuration; maxSpeechDuration = b.maxSpeechDuration;
        windowSize = b.windowSize;
    }

    public static Builder builder() { return new Builder(); }

    public static class Builder {
        private String model = "";
        private float threshold = 0.5f, minSilenceDuration = 0.25f, minSpeechDuration = 0.25f,
                maxSpeechDuration = 5f;
        private int windowSize = 512;

        public Builder setModel(String model) { this.model = model; return this; }
        public Builder setThreshold(float threshold) { this.threshold = threshold; return this; }
        public Builder setMinSilenceDuration(float s) { this.minSilenceDuration = s; return this; }
        public Builder setMinSpeechDuration(float s) { this.minSpeechDuration = s; return this; }
        public Builder setWindowSize(int windowSize) { this.windowSize = windowSize; return this; }
        public Builder setMaxSpeechDuration(float s) { this.maxSpeechDuration = s; return this; }
        public SileroVadModelConfig build() { return new SileroVadModelConfig(this); }
    }
}
