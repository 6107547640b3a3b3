/*
 * Tints a colour to show elevation. When overlays are enabled and the input matches the theme
 * surface colour, applyOverlay hands it to compositeColor. compositeColor lays the overlay colour
 * over it at an alpha that grows with the logarithm of elevation in density units, then adds a
 * faint accent tint. Other colours, and every colour while overlays are disabled, pass through
 * unchanged. All fields are fixed at construction, read from theme attributes or given directly.
 */
package app.color;

import android.content.Context;
import android.graphics.Color;

import androidx.core.graphics.ColorUtils;

import com.google.android.material.R;
import com.google.android.material.color.MaterialColors;
import com.google.android.material.resources.MaterialAttributes;

public class ElevationOverlay {
    private final boolean enabled;
    private final int surfaceColor;
    private final int overlayColor;
    private final int accentColor;
    private final float density;

    // About 2% of full alpha
    private static final int ACCENT_ALPHA = (int) Math.round(255 * 0.02);

    public ElevationOverlay(Context context) {
        // Arguments are in constructor order: enabled, overlayColor, accentColor, surfaceColor,
        // density. The attribute reads default to false and 0.
        this(
            MaterialAttributes.resolveBoolean(context, R.attr.elevationOverlayEnabled, false),
            MaterialColors.getColor(context, R.attr.elevationOverlayColor, 0),
            MaterialColors.getColor(context, R.attr.elevationOverlayAccentColor, 0),
            MaterialColors.getColor(context, R.attr.colorSurface, 0),
            context.getResources().getDisplayMetrics().density
        );
    }

    public ElevationOverlay(
        boolean enabled,
        int overlayColor,
        int accentColor,
        int surfaceColor,
        float density) {
        this.enabled = enabled;
        this.overlayColor = overlayColor;
        this.accentColor = accentColor;
        this.surfaceColor = surfaceColor;
        this.density = density;
    }

    /**
     * Ignores the input's alpha but not surfaceColor's, so a surface colour with less than full
     * alpha never matches and gets no overlay.
     */
    private boolean isSurfaceColor(int color) {
        return ColorUtils.setAlphaComponent(color, 255) == surfaceColor;
    }

    /**
     * Density of zero or below, or elevation of zero or below, gives 0. Otherwise elevation 8 at
     * density 2 is 4 dp: log1p(4) ≈ 1.609, times 4.5 plus 2 is about 9.24, so alpha ≈ 0.092. The
     * cap of 1 needs log1p near 21.8, so it only applies at huge elevations.
     */
    public float calculateOverlayAlpha(float elevation) {
        return (density <= 0 || elevation <= 0)
            ? 0f
            : Math.min((4.5f * (float) Math.log1p(elevation / density) + 2f) /
                100f, 1f);
    }

    /**
     * Blends onto the opaque colour and puts the original alpha back at the end, so a
     * half-transparent surface stays half-transparent. The accent layer uses ACCENT_ALPHA: 255 ×
     * 0.02 = 5.1, rounded to 5.
     */
    public int compositeColor(int color, float elevation) {
        float overlayAlpha = calculateOverlayAlpha(elevation);
        int alpha = Color.alpha(color);
        int colorWithoutAlpha = ColorUtils.setAlphaComponent(color, 255);
        int compositeColor = MaterialColors.layer(
            colorWithoutAlpha, overlayColor, overlayAlpha);
        // The tint step is skipped at zero overlay alpha or when the accent colour is
        // Color.TRANSPARENT (0).
        if (overlayAlpha > 0f && accentColor != Color.TRANSPARENT) {
            compositeColor = MaterialColors.layer(
                compositeColor, ColorUtils.setAlphaComponent(accentColor, ACCENT_ALPHA));
        }
        return ColorUtils.setAlphaComponent(compositeColor, alpha);
    }

    public int applyOverlay(int color, float elevation) {
        // When disabled or when the colour is not the surface colour, it is returned unchanged.
        if (enabled && isSurfaceColor(color)) {
            return compositeColor(color, elevation);
        }
        return color;
    }

    public boolean isEnabled() {
        return enabled;
    }
}
