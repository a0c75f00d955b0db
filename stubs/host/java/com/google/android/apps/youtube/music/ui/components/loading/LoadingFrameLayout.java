/*
 * A plain stand-in for the host player app's LoadingFrameLayout (the player page's loading frame),
 * written for this project.
 */
package com.google.android.apps.youtube.music.ui.components.loading;

import android.content.Context;
import android.widget.FrameLayout;

public class LoadingFrameLayout extends FrameLayout {
    public LoadingFrameLayout(Context context) {
        super(context);
    }

    /** Shows a loading state; the stand-in's frame shows its content in every state. */
    void h(int state) {
    }
}
