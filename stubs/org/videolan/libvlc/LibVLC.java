// Stand-in for libVLC's LibVLC (org.videolan.libvlc): keeps its context and options; no native library.
package org.videolan.libvlc;

import android.content.Context;

import java.util.ArrayList;
import java.util.List;

public class LibVLC {
    private final Context context;
    private final List<String> options;
    private boolean released;

    public LibVLC(Context context) {
        this(context, null);
    }

    public LibVLC(Context context, List<String> options) {
        this.context = context;
        this.options = options == null ? new ArrayList<String>() : new ArrayList<>(options);
    }

    public void release() {
        released = true;
    }
}
