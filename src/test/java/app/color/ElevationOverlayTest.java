/*
 * Robolectric test that checks the elevation overlay against colours computed independently. blend
 * reproduces per-channel alpha compositing, and the expected 8dp overlay alpha is derived from a
 * formula. The test covers a dark theme's own surface colour, a colour that is not the surface, an
 * accent-tinted overlay built from explicit values, and a light theme where the overlay is off.
 */
package app.color;

import static org.junit.Assert.*;

import android.content.Context;
import android.graphics.Color;
import android.view.ContextThemeWrapper;

import com.google.android.material.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class ElevationOverlayTest {
    static Context themed(int theme) {
        return new ContextThemeWrapper(RuntimeEnvironment.getApplication(), theme);
    }

    /** fg at alpha over an opaque bg, per channel, as a compositor blends. */
    static int blend(int fg, int alpha, int bg) {
        int[] c = new int[3];
        for (int i = 0; i < 3; i++) {
            // Shifts of 16, 8 and 0 select red, green and blue, and integer division truncates.
            // For example, white at alpha 30 over 0x12 gives (255*30 + 18*225)/255 = 11700/255,
            // truncated to 45. The foreground's own alpha is ignored and the result is opaque.
            int shift = 16 - 8 * i;
            c[i] = (((fg >> shift) & 0xFF) * alpha + ((bg >> shift) & 0xFF) * (255 - alpha)) / 255;
        }
        return Color.rgb(c[0], c[1], c[2]);
    }

    @Test
    public void darkThemeLightensItsSurfaceWithElevation() {
        Context dark = themed(R.style.Theme_MaterialComponents);
        float density = dark.getResources().getDisplayMetrics().density;
        ElevationOverlay overlay = new ElevationOverlay(dark);
        int surface = 0xFF121212;
        // 8dp: (4.5 ln 9 + 2)% of white over the surface
        int white = Math.round(255 * (4.5f * (float) Math.log(9) + 2f) / 100f);
        int raised = blend(Color.WHITE, white, surface);

        assertTrue(overlay.isEnabled());
        assertEquals(surface, overlay.applyOverlay(surface, 0));
        assertEquals(raised, overlay.applyOverlay(surface, 8 * density));
        // The expected value keeps raised's RGB and takes the input's 0x80 alpha. So a translucent
        // surface must be recognised by its colour, and its alpha must be passed through.
        assertEquals(raised & 0x80FFFFFF, overlay.applyOverlay(0x80121212, 8 * density));
        // not the theme's surface colour: left alone
        assertEquals(0xFF3F51B5, overlay.applyOverlay(0xFF3F51B5, 8 * density));

        // an accent colour tints a raised surface by 2% more, a flat one not at all
        ElevationOverlay accented = new ElevationOverlay(true, Color.WHITE, 0xFF3F51B5, surface, density);
        assertEquals(surface, accented.applyOverlay(surface, 0));
        // Alpha 5 of 255 is about 2%. It is blended over the already lightened colour, not over
        // the bare surface.
        assertEquals(blend(0xFF3F51B5, 5, raised), accented.applyOverlay(surface, 8 * density));

        ElevationOverlay light = new ElevationOverlay(themed(R.style.Theme_MaterialComponents_Light));
        // The light theme disables the overlay, so even a raised white surface comes back
        // unchanged.
        assertFalse(light.isEnabled());
        assertEquals(Color.WHITE, light.applyOverlay(Color.WHITE, 8 * density));
    }
}
