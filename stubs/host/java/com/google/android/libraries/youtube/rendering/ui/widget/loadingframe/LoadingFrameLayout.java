/*
 * A plain stand-in for the host player app's rendering LoadingFrameLayout (the frame of an
 * engagement panel), written for this project.
 */
package com.google.android.libraries.youtube.rendering.ui.widget.loadingframe;

import android.content.Context;
import android.widget.FrameLayout;

public class LoadingFrameLayout extends FrameLayout {
    /** The state shown last. */
    int state;

    public LoadingFrameLayout(Context context) {
        super(context);
    }

    /** Shows a loading state; the stand-in's frame shows its content in every state. */
    void g(int state) {
        this.state = state;
    }
}
