package dev.harbor.app;

import android.app.Activity;
import android.content.ClipData;
import android.content.ClipDescription;
import android.content.ClipboardManager;
import android.content.Context;
import android.net.Uri;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;

/** Copying a message with its images, and knowing that copy again when it is pasted back. The
 *  images are downloaded into this app's cache and put on the clipboard as CamProvider Uris. */
final class Copied {
    private Copied() {}

    /** Our own clip label; Ui.copy's plain text is labelled "Harbor". */
    static final String MARK = "Harbor message";

    static final class Info {
        String text;
        /** Image number i+1 of the text. */
        List<Uri> uris;
        /** The text names its images as [Image #n]. */
        boolean named;
    }

    /** The last copy made here. */
    private static volatile Info last;

    static void copy(Activity a, Hub hub, String text, List<Images.Src> images, boolean fromUser) {
        Ui.bg(a, () -> {
            File dir = CamProvider.dir(a, "copied");
            // Only the last copy is recognised, so the images of earlier ones go.
            last = null;
            delete(dir);
            Info info = new Info();
            info.text = text;
            info.named = fromUser;
            info.uris = new ArrayList<>();
            for (int i = 0; i < images.size(); i++) {
                Images.Src src = images.get(i);
                String name = src.name == null || src.name.isEmpty() ? "image.png" : src.name;
                File f = new File(dir, (i + 1) + "/" + name.replaceAll("[/\\\\]", "_"));
                f.getParentFile().mkdirs();
                fetch(hub, Images.sized(src.url, 2048), f);
                info.uris.add(CamProvider.uri("copied", (i + 1) + "/" + f.getName()));
            }
            return info;
        }, info -> {
            List<String> types = new ArrayList<>();
            types.add(ClipDescription.MIMETYPE_TEXT_PLAIN);
            for (Uri u : info.uris) {
                String t = a.getContentResolver().getType(u);
                if (!types.contains(t)) types.add(t);
            }
            ClipData clip = new ClipData(new ClipDescription(MARK, types.toArray(new String[0])),
                    new ClipData.Item(info.text));
            for (Uri u : info.uris) clip.addItem(new ClipData.Item(u));
            ((ClipboardManager) a.getSystemService(Context.CLIPBOARD_SERVICE)).setPrimaryClip(clip);
            last = info;
            Ui.toast(a, info.uris.size() == 1 ? "Copied with its image"
                    : "Copied with " + info.uris.size() + " images");
        });
    }

    /** The last copy when `clip` is it, else null. */
    static Info mine(Context c, ClipData clip) {
        try {
            Info info = last;
            if (info == null || clip == null
                    || !MARK.contentEquals(clip.getDescription().getLabel())
                    || clip.getItemCount() != info.uris.size() + 1
                    || !info.text.contentEquals(clip.getItemAt(0).getText())) return null;
            for (int i = 0; i < info.uris.size(); i++)
                if (!info.uris.get(i).equals(clip.getItemAt(i + 1).getUri())) return null;
            return info;
        } catch (RuntimeException e) {
            return null;
        }
    }

    /** The last copy when `inserted` is its text (a paste that came in as typing). */
    static Info typed(Context c, CharSequence inserted) {
        Info info = last;
        return info != null && ClipMatch.same(info.text, inserted) ? info : null;
    }

    private static void fetch(Hub hub, String url, File into) throws IOException {
        Net.Http http = hub.open("GET", url, 20000);
        try {
            int code = http.code();
            if (code != 200) throw Hub.error(http, code);
            try (InputStream in = http.in(); OutputStream out = new FileOutputStream(into)) {
                byte[] buf = new byte[32 << 10];
                for (int n; (n = in.read(buf)) > 0; ) out.write(buf, 0, n);
            }
        } finally {
            http.close();
        }
    }

    private static void delete(File f) {
        File[] kids = f.listFiles();
        if (kids != null) for (File k : kids) { delete(k); k.delete(); }
    }
}
