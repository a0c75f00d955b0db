/*
 * Tints the lyrics action's icons. The dispatchDraw hook reads a theme color for views the
 * predicate accepts and keeps it in an ActionDrawScope while the children draw. The draw hooks on
 * three drawable types paint through a color-filtered layer whenever that scope holds a color.
 * Drawables drawn outside such a host draw unchanged.
 */
package dev.zaldalor.hook;

import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.graphics.RectF;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.VectorDrawable;
import android.view.View;

import io.github.libxposed.api.XposedModule;

import java.util.function.Predicate;

final class LyricsActionAppearance {
    static void install(XposedModule module, ClassLoader loader, Predicate<View> lyricsAction)
            throws ReflectiveOperationException {
        ActionDrawScope scope = new ActionDrawScope();
        module.hook(Class.forName("com.facebook.litho.ComponentHost", false, loader)
                        .getDeclaredMethod("dispatchDraw", Canvas.class))
                .intercept(chain -> {
                    View host = (View) chain.getThisObject();
                    Integer tint = null;
                    if (lyricsAction.test(host)) {
                        TypedArray attributes = host.getContext()
                                .obtainStyledAttributes(new int[]{2130971053});
                        try {
                            // When the attribute gives no color, -1 is used, which as an ARGB int
                            // is opaque white.
                            tint = attributes.getColor(0, -1);
                        } finally {
                            attributes.recycle();
                        }
                    }
                    // Other views pass null, which keeps any color that an enclosing matching host
                    // set, so drawables nested deeper are still tinted.
                    return scope.draw(tint, chain::proceed);
                });
        Class<?>[] actionDrawables = {Class.forName("fsd", false, loader),
                VectorDrawable.class, BitmapDrawable.class};
        for (Class<?> type : actionDrawables) {
            module.hook(type.getDeclaredMethod("draw", Canvas.class)).intercept(chain -> {
                Integer color = scope.color();
                if (color == null) return chain.proceed();
                Drawable drawable = (Drawable) chain.getThisObject();
                Canvas canvas = (Canvas) chain.getArg(0);
                Paint tint = new Paint();
                tint.setColorFilter(new PorterDuffColorFilter(color, PorterDuff.Mode.SRC_IN));
                // The layer is composited back through SRC_IN, so every drawn pixel takes the tint
                // color while keeping its own alpha. restoreToCount in finally ends the layer even
                // when drawing throws.
                int layer = canvas.saveLayer(new RectF(drawable.getBounds()), tint);
                try {
                    return chain.proceed();
                } finally {
                    canvas.restoreToCount(layer);
                }
            });
        }
    }
}
