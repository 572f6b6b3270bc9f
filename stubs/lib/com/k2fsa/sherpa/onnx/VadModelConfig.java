// Stand-in for sherpa-onnx's VadModelConfig, which no registry serves: only the members the app
// calls.
package com.k2fsa.sherpa.onnx;

public class VadModelConfig {
    final SileroVadModelConfig silero;
    final int sampleRate;

    private VadModelConfig(Builder b) {
        silero = b.silero != null ? b.silero : SileroVadModelConfig.builder().build();
        sampleRate = b.sampleRate;
    }

    public static Builder builder() { return new Builder(); }

    public static class Builder {
        private SileroVadModelConfig silero;
        private int sampleRate = 16000;

        public Builder setSileroVadModelConfig(SileroVadModelConfig c) { this.silero = c; return this; }
        public Builder setSampleRate(int sampleRate) { this.sampleRate = sampleRate; return this; }
        /**
         * This stub ignores the thread count and the debug flag, while sherpa-onnx passes both to
         * its native model runtime.
         */
        public Builder setNumThreads(int n) { return this; }
        public Builder setDebug(boolean debug) { return this; }
        public VadModelConfig build() { return new VadModelConfig(this); }
    }
}
