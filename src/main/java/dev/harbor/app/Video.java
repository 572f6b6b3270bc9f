package dev.harbor.app;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ActivityInfo;
import android.content.res.ColorStateList;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.SurfaceTexture;
import android.media.AudioAttributes;
import android.media.AudioFocusRequest;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Handler;
import android.os.HandlerThread;
import android.util.Log;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.Surface;
import android.view.TextureView;
import android.view.View;
import android.view.Window;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import java.io.FileInputStream;
import java.io.IOException;
import java.util.Collections;
import java.util.Set;
import java.util.WeakHashMap;

/** A video player: a MediaPlayer drawing into a TextureView, with its own control bar, loading and error state,
    and jump marks. Every call into the player runs on a thread of its own; the views are touched on the main one. */
final class Video {

    /**
     * Position reads come every 250 ms, and the chrome hides after 2.5 s without a touch.
     */
    private static final long TICK = 250, CONTROLS_FOR = 2500;

    /**
     * Static, so the mute state is shared by every player and carries over to the next one made.
     */
    private static boolean muted;
    /**
     * Held weakly, so a player no longer referenced anywhere drops out without being removed.
     */
    private final static Set<Video> all = Collections.newSetFromMap(new WeakHashMap<>());

    /** Whether any player is playing right now. */
    static boolean anyPlaying() {
        // The loop runs over a copy, and a null slot is skipped, so entries that drop out during
        // the loop do no harm.
        for (Video v : all.toArray(new Video[0])) if (v != null && v.playing) return true;
        return false;
    }

    /** Shows or hides the screen's own chrome. */
    interface Host {
        void chrome(boolean shown);
    }

    private final Activity activity;
    private final Window win;
    private final Host host;

    /** The player's own thread: player calls never run on the main one. */
    private final HandlerThread thread = new HandlerThread("video");
    private final Handler handler;
    private final AudioManager audio;
    private final AudioFocusRequest focus;

    /** The video picture. */
    final TextureView picture;
    /** The control bar. */
    final LinearLayout bar;
    /** Loading spinner and error message. */
    final FrameLayout state;
    /** Marks showing where a jump went, one per side. */
    final LinearLayout marks;

    private final TextView mark[] = new TextView[2];
    private final Jump jump = new Jump();

    private final TextView play, time, mute, full;
    private final Seek seek;
    private final ProgressBar spin;
    private final TextView why;
    /**
     * Headphones coming out pauses playback instead of letting the sound go to the speaker.
     */
    private final BroadcastReceiver noisy = new BroadcastReceiver() {
        @Override public void onReceive(Context c, Intent i) { pause(); }
    };

    /** Bumped on every stop; work posted for an older generation is dropped. */
    private volatile int gen;

    private MediaPlayer player;
    private volatile Stream stream;
    private Surface surface;
    private Images.Src now;
    private long started;

    /**
     * Milliseconds where the last freed player stood. It is written on the player thread and read
     * on the main one when resuming.
     */
    private volatile int stoppedAt;
    private boolean live, ready, playing, ended, listening, seeking, held, fullscreen, shown, suspended;
    private long duration, position;
    /**
     * The video's pixel size. It stays 0 until the player reports it, and fit() does nothing until
     * then.
     */
    private int height, width, orientation;
    /**
     * -1 means no seek is waiting. This and the flags it goes with are used only on the player
     * thread.
     */
    private int pendingSeek = -1;
    private boolean pendingExact;

    private final Runnable hide;
    /** Position is read on the player thread and drawn on the main one. */
    private final Runnable tick = new Runnable() {
        @Override public void run() {
            if (!playing) return;
            // Gen is taken before the hop, so a reading from a player that was stopped meanwhile
            // is dropped on both threads.
            int gen = Video.this.gen;
            handler.post(() -> {
                if (gen != Video.this.gen || player == null || !ready) return;
                int at = player.getCurrentPosition();
                Stream have = stream;
                boolean waiting = have != null && have.stalled;
                Ui.main.post(() -> {
                    if (gen != Video.this.gen) return;
                    // While the seek bar is held, the dragged position wins over the player's.
                    if (!held) position = at;
                    spin.setVisibility(waiting ? View.VISIBLE : View.GONE);
                    update();
                });
            });
            // The tick reschedules itself until playback stops, also while the chrome is hidden, so
            // a jump starts from where the video is. Callers remove it before posting, so only one
            // chain runs.
            Ui.main.postDelayed(this, TICK);
        }
    };

    Video(Activity activity, Window win, Host host) {
        all.add(this);
        this.activity = activity;
        this.win = win;
        this.host = host;
        // The chrome is never hidden while paused or while the seek bar is being dragged.
        hide = () -> { if (playing && !held) this.host.chrome(false); };
        thread.start();
        handler = new Handler(thread.getLooper());
        audio = (AudioManager) activity.getSystemService(Context.AUDIO_SERVICE);
        focus = new AudioFocusRequest.Builder(AudioManager.AUDIOFOCUS_GAIN)
            .setAudioAttributes(attributes())
            .setOnAudioFocusChangeListener(c -> { if (c < 0) Ui.main.post(this::pause); }, handler)
            .build();

        picture = new TextureView(activity);
        picture.setOpaque(false);
        picture.setAlpha(0f); // shown when the first frame arrives
        picture.setSurfaceTextureListener(new TextureView.SurfaceTextureListener() {
            @Override public void onSurfaceTextureAvailable(SurfaceTexture t, int w, int h) {
                surface = new Surface(t);
                // Kept in the field for a player prepared later. The copy makes the posted call
                // use this very surface.
                Surface s = surface;
                handler.post(() -> { if (player != null) player.setSurface(s); });
                fit();
            }
            @Override public void onSurfaceTextureSizeChanged(SurfaceTexture t, int w, int h) { fit(); }
            @Override public boolean onSurfaceTextureDestroyed(SurfaceTexture t) {
                if (surface != null) surface.release();
                surface = null;
                handler.post(() -> { if (player != null) player.setSurface(null); });
                // True tells the TextureView to release the SurfaceTexture itself.
                return true;
            }
            @Override public void onSurfaceTextureUpdated(SurfaceTexture t) {
                // Frames that come before the player is live, or after it stopped, don't reveal
                // the picture.
                if (!live) return;
                if (picture.getAlpha() == 0f) { // the frame is up; how long it took, and whose bytes it was
                    Stream s = stream;
                    Log.i("HarborVideo", "first frame after " + (System.currentTimeMillis() - started)
                        + " ms, " + (s == null || s.whole != null ? "from the cache" : (s.fetchedKb() + " KB fetched")));
                }
                picture.setAlpha(1f);
            }
        });

        bar = Ui.row(activity);
        bar.setGravity(Gravity.CENTER_VERTICAL);
        bar.setPadding(Ui.dp(4), 0, Ui.dp(4), 0);
        bar.setBackground(Ui.round(0xaa000000, 0, 10));
        bar.setClickable(true); // taps on the bar don't fall through to what's behind it
        play = button(Ui.I_PLAY, "Play", v -> toggle());
        bar.addView(play);
        time = Ui.text(activity, "0:00 / 0:00", 12, 0xffe6e6e6);
        time.setTypeface(Ui.mono);
        bar.addView(time, Ui.margins(Ui.wrap(), 4, 0, 10, 0));
        seek = new Seek(activity);
        seek.setContentDescription("Seek");
        bar.addView(seek, new LinearLayout.LayoutParams(0, Ui.dp(44), 1));
        mute = button(muted ? Ui.I_VOLUME_X : Ui.I_VOLUME, muted ? "Unmute" : "Mute", v -> toggleMute());
        bar.addView(mute);
        full = button(Ui.I_MAXIMIZE, "Full screen", v -> toggleFull());
        bar.addView(full);

        state = new FrameLayout(activity);
        spin = new ProgressBar(activity);
        spin.setIndeterminateTintList(ColorStateList.valueOf(0xffffffff));
        state.addView(spin, new FrameLayout.LayoutParams(Ui.dp(40), Ui.dp(40), Gravity.CENTER));
        LinearLayout oops = Ui.col(activity);
        oops.setGravity(Gravity.CENTER_HORIZONTAL);
        why = Ui.text(activity, "", 14, 0xffe6e6e6);
        why.setGravity(Gravity.CENTER);
        oops.addView(why);
        oops.addView(Ui.text(activity, "Tap to try again", 13, 0xffa0a0a0),
            Ui.margins(Ui.wrap(), 0, 8, 0, 0));
        // Retrying reloads from the start and plays.
        oops.setOnClickListener(v -> { if (now != null) load(now, 0, true); });
        oops.setVisibility(View.GONE);
        FrameLayout.LayoutParams hc = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT,
            FrameLayout.LayoutParams.WRAP_CONTENT, Gravity.CENTER);
        hc.leftMargin = hc.rightMargin = Ui.dp(24);
        state.addView(oops, hc);
        state.setVisibility(View.GONE);

        marks = Ui.row(activity);
        for (int i = 0; i < 2; i++) {
            FrameLayout slot = new FrameLayout(activity);
            TextView m = Ui.text(activity, "", 14, 0xffffffff);
            m.setTypeface(Ui.mono);
            m.setPadding(Ui.dp(12), Ui.dp(6), Ui.dp(12), Ui.dp(6));
            m.setBackground(Ui.round(0x8c000000, 0, 16));
            m.setAlpha(0f);
            slot.addView(m, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT,
                FrameLayout.LayoutParams.WRAP_CONTENT, Gravity.CENTER));
            // Two equal halves: the left slot marks jumps back, the right one jumps forward.
            marks.addView(slot, new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.MATCH_PARENT, 1));
            mark[i] = m;
        }
    }
    private TextView button(String icon, String label, View.OnClickListener on) {
        TextView b = Ui.iconButton(activity, icon, 0xffffffff, on);
        b.setBackground(null);
        b.setContentDescription(label);
        return b;
    }
    private static AudioAttributes attributes() {
        return new AudioAttributes.Builder()
            .setUsage(AudioAttributes.USAGE_MEDIA).setContentType(AudioAttributes.CONTENT_TYPE_MOVIE).build();
    }

    /** Starts loading a video from the beginning, playing it at once if asked. */
    void show(Images.Src src, boolean playNow) { load(src, 0, playNow); }

    /** Stops the video and hides its picture and state. */
    void leave() {
        now = null;
        stop();
        state.setVisibility(View.GONE);
        picture.setAlpha(0f);
        leaveFull();
    }

    private void load(Images.Src src, int from, boolean playNow) {
        now = src;
        started = System.currentTimeMillis();
        stop();
        // Queued after the free() that stop() posted, so a suspend before this video's player
        // exists resumes it where it was asked to start, not where the previous video stopped.
        handler.post(() -> stoppedAt = from);
        // Taken after stop() bumped gen, so work still queued for the previous video is ignored.
        int g = gen;
        ended = false;
        position = from;
        duration = 0;
        jump.reset();
        for (TextView m : mark) { m.animate().cancel(); m.setAlpha(0f); }
        height = width = 0;
        picture.setAlpha(0f);
        spin.setVisibility(View.VISIBLE);
        ((View) why.getParent()).setVisibility(View.GONE);
        state.setVisibility(View.VISIBLE);
        update();

        Ui.pool.execute(() -> {
            Stream next;
            // Opening runs on the pool, off both the main and the player thread.
            try { next = Stream.open(activity, src.hub, src.url, src.name); }
            catch (IOException e) { failed(g, e.getMessage()); return; }
            // The stream is closed here when a newer load or stop came first, or when the player
            // thread has quit and refuses the post.
            if (g != gen || !handler.post(() -> prepare(g, next, from, playNow))) next.close();
        });
    }

    /** Player construction and every call into an opened one run here. */
    private void prepare(int g, Stream next, int ms, boolean playNow) {
        // Checked again, since a stop may have come while this waited in the queue.
        if (g != gen) { next.close(); return; }
        MediaPlayer p = new MediaPlayer();
        p.setAudioAttributes(attributes());
        p.setOnPreparedListener(mp -> prepared(g, mp, ms, playNow));
        p.setOnVideoSizeChangedListener((mp, w, h) -> Ui.main.post(() -> {
            if (g != gen) return;
            width = w;
            height = h;
            fit();
        }));
        p.setOnSeekCompleteListener(mp -> seeked(g));
        p.setOnCompletionListener(mp -> Ui.main.post(() -> { if (g == gen) completed(); }));
        p.setOnErrorListener((mp, what, extra) -> {
            Log.w("HarborVideo", "player error " + what + "/" + extra);
            failed(g, "this phone can't play it");
            return true; // handled here, so no completion follows
        });
        // Stored before any call that can fail, so free() releases it on every path.
        player = p;
        stream = next;
        try {
            // A fully cached file is played straight from disk.
            if (next.whole != null) try (FileInputStream in = new FileInputStream(next.whole)) {
                // The descriptor only needs to outlive this call, so the try closes the file right
                // after.
                p.setDataSource(in.getFD());
            } else p.setDataSource(next);
            Surface s = surface;
            if (s != null) p.setSurface(s);
            p.prepareAsync();
        } catch (IOException | RuntimeException e) { failed(g, "this phone can't play it"); }
    }

    private void prepared(int g, MediaPlayer p, int ms, boolean playNow) {
        // Drops a callback from a player that was freed and replaced.
        if (g != gen || p != player) return;
        ready = true;
        p.setVolume(muted ? 0 : 1, muted ? 0 : 1);
        int len = p.getDuration();
        // Milliseconds, as seekTo takes. Setting seeking makes requests that come before it
        // completes wait behind it.
        if (ms > 0 || !playNow) { p.seekTo(ms, MediaPlayer.SEEK_CLOSEST); seeking = true; }
        if (playNow) begin(p);
        Ui.main.post(() -> {
            if (g != gen) return;
            // getDuration() can be negative when the length is unknown. Clamped to 0, it turns off
            // jumps and the seek bar.
            duration = Math.max(0, len);
            live = true;
            state.setVisibility(View.GONE);
            spin.setVisibility(View.GONE);
            playingNow(playNow);
        });
    }
    private void begin(MediaPlayer p) {
        // Focus is asked for on every start and given back on pause, completion and free.
        audio.requestAudioFocus(focus);
        p.start();
    }

    /** A seek finished: start the one that waited for it, then report the position to the main thread. */
    private void seeked(int g) {
        // Cleared first, so the waiting seek started below can set it again.
        seeking = false;
        // Only the latest request survives a burst: ten drag moves during one seek lead to just
        // one more seek.
        if (g == gen && pendingSeek >= 0) { int at = pendingSeek; pendingSeek = -1; seekNow(at, pendingExact); }
        if (g != gen) return;
        int at = player != null && ready ? player.getCurrentPosition() : -1;
        if (at < 0) return;
        Ui.main.post(() -> {
            if (g != gen || held) return;
            position = at;
            update();
        });
    }

    /** Only one seek runs at a time; while it does, the latest request waits for it. */
    private void seekTo(int ms, boolean exact) {
        int g = gen;
        handler.post(() -> {
            if (g != gen) return;
            // Overwrites any request already waiting.
            if (seeking) { pendingSeek = ms; pendingExact = exact; return; }
            seekNow(ms, exact);
        });
    }
    /** Jumps back (dir < 0) or forward; the mark on that side shows the jump. */
    void jump(int dir) {
        if (now == null || !live || duration <= 0) return;
        int at = jump.tap(dir, position, duration, System.currentTimeMillis());
        // Seek only when the position moves, or when jumping back from the end.
        if (at != position || dir < 0 && ended) {
            ended = false;
            position = at;
            update();
            seekTo(at, true);
        }
        // Show the mark on the jump's side, hide the other one, and fade it out after a moment.
        TextView spent = mark[dir < 0 ? 0 : 1], dry = mark[dir < 0 ? 1 : 0];
        dry.animate().cancel();
        dry.setAlpha(0f);
        spent.setText(jump.mark());
        spent.animate().cancel();
        spent.setAlpha(1f);
        // The mark stays for 550 ms, then fades out over 200 ms.
        spent.animate().alpha(0f).setStartDelay(550).setDuration(200).start();
        touched();
    }
    private void seekNow(int ms, boolean exact) {
        MediaPlayer p = player;
        if (p == null || !ready) return;
        seeking = true;
        // The previous sync frame is quick while dragging; the closest frame is exact.
        p.seekTo(ms, exact ? MediaPlayer.SEEK_CLOSEST : MediaPlayer.SEEK_PREVIOUS_SYNC);
    }

    /**
     * Called from the pool and the player thread; the views change only on the main one, and only
     * for the current gen.
     */
    private void failed(int g, String reason) {
        Ui.main.post(() -> {
            if (g != gen) return;
            spin.setVisibility(View.GONE);
            state.setVisibility(View.VISIBLE);
            why.setText("Can't play this video: " + (reason != null ? reason : "it didn't load"));
            ((View) why.getParent()).setVisibility(View.VISIBLE);
            picture.setAlpha(0f);
            playingNow(false);
        });
    }

    private void completed() {
        ended = true;
        // Pinned to the duration, so the bar shows full at the end.
        position = duration;
        playingNow(false);
        // Run on the player thread, like the other focus calls.
        handler.post(this::quiet); // give audio focus back
    }

    private void playingNow(boolean play) {
        playing = play;
        // Keep the screen on while playing.
        picture.setKeepScreenOn(play);
        // Tracking the registration keeps register and unregister paired; unregistering a receiver
        // that isn't registered throws.
        if (play != listening) {
            listening = play;
            if (play) activity.registerReceiver(noisy, new IntentFilter(AudioManager.ACTION_AUDIO_BECOMING_NOISY));
            else activity.unregisterReceiver(noisy);
        }
        update();
        touched();
        if (play) { Ui.main.removeCallbacks(tick); Ui.main.post(tick); }
    }
    /** Gives audio focus back. */
    private void quiet() { audio.abandonAudioFocusRequest(focus); }
    /** Stops playback and frees the player and its stream on the player thread. */
    private void stop() {
        // Bumped first, so anything already queued for this player is ignored before free() runs.
        gen++;
        if (playing) playingNow(false);
        Ui.main.removeCallbacks(tick);
        Ui.main.removeCallbacks(hide);
        live = false;
        held = false;
        // Frees on the player thread, after any call already queued there.
        handler.post(this::free);
    }
    private void free() {
        MediaPlayer was = player;
        Stream file = stream;
        player = null;
        stream = null;
        seeking = ready = false;
        pendingSeek = -1;
        quiet();
        if (was != null) {
            // A player in an error state has no position, and stoppedAt then keeps its previous
            // value.
            try { stoppedAt = was.getCurrentPosition(); } catch (IllegalStateException e) { /* no position to keep */ }
            was.release();
            Log.i("HarborVideo", "player released at " + stoppedAt + " ms");
        }
        if (file != null) file.close();
    }

    void toggle() {
        // Until a player is ready (still loading, or failed) there is nothing to play or pause.
        if (now == null || !live) return;
        boolean play = !playing;
        boolean wasEnded = ended;
        ended = false;
        int g = gen;
        // After the end, playing again starts over from 0.
        handler.post(() -> {
            MediaPlayer p = player;
            if (g != gen || p == null || !ready) return;
            if (!play) { p.pause(); quiet(); }
            else { if (wasEnded) p.seekTo(0, MediaPlayer.SEEK_CLOSEST); begin(p); }
        });
        if (wasEnded) position = 0;
        playingNow(play);
    }
    void pause() { if (playing) toggle(); }
    /** Stops and frees the player, keeping the video to come back to. */
    void suspend() {
        // The flag stops a second suspend from stopping again before a resume.
        if (now != null && !suspended) { suspended = true; stop(); }
    }
    /** Reloads the video where it stopped, on the player thread so it comes after the freeing it follows. */
    void resume() {
        if (!suspended || now == null) return;
        suspended = false;
        // The first hop runs after the free() that suspend queued, so stoppedAt is set. Now is
        // checked again because leave() may have come in between.
        handler.post(() -> Ui.main.post(() -> { if (now != null) load(now, stoppedAt, false); }));
    }

    private void toggleMute() {
        muted = !muted;
        mute.setText(muted ? Ui.I_VOLUME_X : Ui.I_VOLUME);
        mute.setContentDescription(muted ? "Unmute" : "Mute");
        handler.post(() -> { if (player != null) player.setVolume(muted ? 0 : 1, muted ? 0 : 1); });
        touched();
    }

    private void toggleFull() {
        fullscreen = !fullscreen;
        // Saved so that leaving full screen restores it.
        if (fullscreen) orientation = activity.getRequestedOrientation();
        int flags = fullscreen
            ? View.SYSTEM_UI_FLAG_LAYOUT_STABLE | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
                | View.SYSTEM_UI_FLAG_FULLSCREEN | View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY : View.SYSTEM_UI_FLAG_VISIBLE;
        win.getDecorView().setSystemUiVisibility(flags);
        // Only landscape videos turn the screen. An unknown size (0×0) leaves the orientation
        // alone.
        if (fullscreen && width > height) activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE);
        else if (!fullscreen) activity.setRequestedOrientation(orientation);
        full.setText(fullscreen ? Ui.I_MINIMIZE : Ui.I_MAXIMIZE);
        full.setContentDescription(fullscreen ? "Leave full screen" : "Full screen");
        touched();
    }
    /**
     * True only when full screen was on and is now left.
     */
    boolean leaveFull() { if (fullscreen) { toggleFull(); return true; } return false; }

    /** The chrome was shown or hidden. */
    void chrome(boolean shown) {
        this.shown = shown;
        Ui.main.removeCallbacks(tick);
        if (playing) Ui.main.post(tick);
        touched();
    }
    /** Restarts the wait before the chrome hides itself. */
    void touched() {
        Ui.main.removeCallbacks(hide);
        // The chrome hides after 2.5 s, and only while playing with the chrome up.
        if (playing && shown) Ui.main.postDelayed(hide, CONTROLS_FOR);
        // Not playing and hidden: bring the chrome back.
        if (!playing && !shown && now != null) host.chrome(true);
    }

    private void update() {
        play.setText(playing ? Ui.I_PAUSE : Ui.I_PLAY);
        play.setContentDescription(playing ? "Pause" : ended ? "Play again" : "Play");
        time.setText(Blocks.clock(position) + " / " + Blocks.clock(duration));
        // A fraction from 0 to 1: 30000 of 120000 gives 0.25.
        seek.at = duration > 0 ? (float) position / duration : 0;
        seek.invalidate();
    }

    /** Scales the frame to fit inside the view, keeping its aspect ratio. */
    private void fit() {
        int bw = picture.getWidth(), bh = picture.getHeight();
        if (bw == 0 || bh == 0 || width == 0 || height == 0) return;
        // The TextureView stretches the frame to the view, and this matrix undoes the stretch. Say
        // the view is 1080×1920 and the video 1920×1080: the scale is min(0.5625, 1.78) = 0.5625.
        float scale = Math.min((float) bw / width, (float) bh / height);
        Matrix m = new Matrix();
        // With that scale, the factors are sx = 1 and sy = 607.5/1920 ≈ 0.32, about the centre.
        m.setScale(width * scale / bw, height * scale / bh, bw / 2f, bh / 2f);
        picture.setTransform(m);
        picture.invalidate();
    }

    /** Stops the video and ends the player thread. */
    void close() {
        leave();
        gen++;
        // Posted, so quitSafely comes after the free() and lets work already queued finish.
        handler.post(() -> thread.quitSafely());
    }

    /** The seek bar; it thickens while held. */
    private final class Seek extends View {
        private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        float at;

        Seek(Context c) { super(c); }

        @Override protected void onDraw(Canvas c) {
            float mid = getHeight() / 2f, w = getWidth();
            float stroke = Ui.dp(held ? 2.5f : 1.5f);
            paint.setColor(0x46ffffff);
            // The whole track first, then the played part, with at clamped to 0..1.
            c.drawRoundRect(0, mid - stroke, w, mid + stroke, stroke, stroke, paint);
            paint.setColor(0xffffffff);
            c.drawRoundRect(0, mid - stroke, w * Math.max(0, Math.min(1, at)), mid + stroke, stroke, stroke, paint);
        }
        @Override public boolean onTouchEvent(MotionEvent e) {
            // No seeking until the length is known. The touch is still consumed.
            if (duration <= 0) return true;
            int action = e.getActionMasked();
            // Keeps a parent from taking the drag for a scroll.
            if (action == MotionEvent.ACTION_DOWN) { held = true; getParent().requestDisallowInterceptTouchEvent(true); }
            if (action == MotionEvent.ACTION_CANCEL) { held = false; return true; }
            // Math.max guards a zero width. For example, x = 270 on a width of 540 with a duration
            // of 60000 gives 30000.
            int at = (int) (Math.max(0, Math.min(1, e.getX() / Math.max(1, getWidth()))) * duration);
            boolean up = action == MotionEvent.ACTION_UP;
            if (up) held = false;
            position = at;
            ended = false;
            update();
            touched();
            // Each move seeks, so a drag produces a stream of quick seeks that wait behind each
            // other.
            seekTo(at, up); // exact only for the position let go of
            return true;
        }
    }
}
