/*
 * A plain stand-in for the host player app's class vlf (the engagement panel controller), written
 * for this project. Panels are registered by model and opened by an endpoint that names one.
 */
import android.content.Context;
import android.graphics.drawable.GradientDrawable;

import java.util.HashMap;
import java.util.Map;

public final class vlf {
    private final Context context;
    private final Map<String, akpp> panels = new HashMap<>();
    /** The presenter of the panel opened last; the host builds its view next. */
    vke opened;

    vlf(Context context) {
        this.context = context;
    }

    /** Registers a panel model under its identifier. */
    public void w(akpp panel) {
        panels.put(panel.f.d, panel);
    }

    public akpp c(String identifier) {
        return panels.get(identifier);
    }

    /** Opens the panel the endpoint names; null when it names none that is registered. */
    public vke e(ajrz endpoint, vkm transition) {
        apsq target = (apsq) endpoint.b(apsq.b);
        akpp panel = target == null || target.e == null ? null : panels.get(target.e.d);
        if (panel == null) return null;
        opened = new vke(context, panel);
        return opened;
    }

    /** Paints the panels' header background; the stand-in's panels have none. */
    void C(GradientDrawable background, int color) {
    }

    /** Applies the panels' colours; the stand-in's panels have none. */
    void F(vko colors) {
    }
}
