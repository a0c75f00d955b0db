/*
 * A plain stand-in for the host player app's com.facebook.litho.ComponentHost (the view of an
 * action button), written for this project.
 */
package com.facebook.litho;

import android.content.Context;
import android.graphics.Canvas;
import android.view.ViewGroup;

public class ComponentHost extends ViewGroup {
    public ComponentHost(Context context) {
        super(context);
    }

    @Override
    protected void dispatchDraw(Canvas canvas) {
        super.dispatchDraw(canvas);
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
    }
}
