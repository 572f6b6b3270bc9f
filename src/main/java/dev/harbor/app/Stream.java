package dev.harbor.app;

import android.app.Activity;
import android.media.MediaDataSource;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InterruptedIOException;
import java.io.RandomAccessFile;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

/** A hub video for the player, read at random through Range requests of whole 64 KiB blocks
 *  (Blocks) into a cache file under cacheDir/video. A fetch thread fills the blocks from where the
 *  player last read; once every block is held the file is the whole video, and later opens play it
 *  from disk. */
final class Stream extends MediaDataSource {
    /** The video cache's size. */
    private static final long CAP = 512L << 20;
    /** Blocks asked for in one request. */
    private static final int RUN = 16;

    /** The whole video on disk, once it is there. */
    volatile File whole;
    /** A read is waiting for bytes. */
    volatile boolean stalled;

    private final Hub hub;
    private final String url;
    private final File part, done;
    private RandomAccessFile file;
    private Blocks blocks;
    private volatile long total = -1, want, fetched;
    private volatile boolean closed;
    private volatile Net.Http http;
    private volatile IOException failed;

    private Stream(Hub hub, String url, File part, File done) {
        this.hub = hub; this.url = url; this.part = part; this.done = done;
    }

    /** Opens `url` of `h`: from the cache when it holds the whole video, else with a first request
     *  that learns the size. */
    static Stream open(Activity a, Hub h, String url, String name) throws IOException {
        File dir = new File(a.getCacheDir(), "video");
        dir.mkdirs();
        String key = UUID.nameUUIDFromBytes((h.id + " " + url).getBytes(StandardCharsets.UTF_8)).toString();
        File done = new File(dir, key);
        List<Blocks.Kept> kept = new ArrayList<>();
        File[] all = dir.listFiles();
        if (all != null) for (File f : all) kept.add(new Blocks.Kept(f.getName(), f.length(), f.lastModified()));
        for (String doomed : Blocks.over(kept, CAP, key)) new File(dir, doomed).delete();
        if (done.isFile()) {
            done.setLastModified(System.currentTimeMillis());
            Stream s = new Stream(h, url, null, done);
            s.whole = done;
            s.total = done.length();
            return s;
        }
        Stream s = new Stream(h, url, File.createTempFile(key, ".part", dir), done);
        try {
            s.file = new RandomAccessFile(s.part, "rw");
            s.fetch(0);
        } catch (IOException | RuntimeException e) {
            s.close();
            throw e;
        }
        Ui.pool.execute(s::fill);
        return s;
    }

    /** Fetches the missing blocks, first from where the player reads, until all are held. */
    private void fill() {
        for (int tries = 0; !closed; ) {
            long from;
            synchronized (this) { from = blocks.missing(want); }
            if (from < 0) { keep(); return; }
            try {
                fetch(from);
                tries = 0;
            } catch (IOException e) {
                if (closed) return;
                if (++tries >= 5) {
                    failed = e;
                    synchronized (this) { notifyAll(); }
                    return;
                }
                try { Thread.sleep(1000L * tries); } catch (InterruptedException x) { return; }
            }
        }
    }

    /** One GET for up to RUN blocks from block `from`, stopping at a held one. */
    private void fetch(long from) throws IOException {
        long end = from + (long) RUN * Blocks.SIZE;
        if (blocks != null) synchronized (this) {
            for (long b = from + Blocks.SIZE; b < end; b += Blocks.SIZE)
                if (b >= total || blocks.has(b)) { end = Math.min(b, total); break; }
        }
        Net.Http h = hub.open("GET", url, 30000);
        http = h;
        try {
            h.header("Range", "bytes=" + from + "-" + (end - 1));
            int code = h.code();
            if (code == 404) throw new Hub.ApiError(404, "it's gone, or the PC that has it is off");
            if (code != 200 && code != 206) throw Hub.error(h, code);
            if (blocks == null) {
                total = code == 206 ? Blocks.total(h.range()) : h.length();
                if (total < 0) throw new IOException("the PC didn't say how long the video is");
                blocks = new Blocks(total);
            }
            // A 200 is the whole video from its start.
            long at = code == 206 ? from : 0, last = code == 206 ? Math.min(end, total) : total;
            byte[] buf = new byte[Blocks.SIZE];
            InputStream in = h.in();
            for (; at < last && !closed; at += Blocks.SIZE) {
                int len = blocks.length(at);
                for (int got = 0, n; got < len; got += n)
                    if ((n = in.read(buf, got, len - got)) < 0) throw new IOException("the video ended early");
                synchronized (this) {
                    file.seek(at);
                    file.write(buf, 0, len);
                    blocks.mark(at);
                    notifyAll();
                }
                fetched += len;
            }
        } finally {
            http = null;
            h.close();
        }
    }

    /** All blocks are held: the part file becomes the cached video. */
    private synchronized void keep() {
        if (!closed && part.renameTo(done)) whole = done;
    }

    @Override public int readAt(long pos, byte[] b, int off, int n) throws IOException {
        if (pos >= total) return -1;
        synchronized (this) {
            want = pos;
            try {
                while (!blocks.has(pos)) {
                    if (closed) throw new IOException("closed");
                    if (failed != null) throw failed;
                    stalled = true;
                    wait();
                }
            } catch (InterruptedException e) {
                throw new InterruptedIOException();
            } finally {
                stalled = false;
            }
            int run = blocks.run(pos, n);
            file.seek(pos);
            file.readFully(b, off, run);
            return run;
        }
    }

    @Override public long getSize() { return total; }

    /** Stops fetching and lets go of the cache file. */
    @Override public void close() {
        closed = true;
        Net.Http h = http;
        if (h != null) h.close();
        synchronized (this) {
            notifyAll();
            try { if (file != null) file.close(); } catch (IOException ignored) {}
            if (part != null && whole == null) part.delete();
        }
    }

    long fetchedKb() { return fetched / 1024; }
}
