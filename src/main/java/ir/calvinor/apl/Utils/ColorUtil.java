/*
 * Each public method splits ARGB ints into channels with android.graphics.Color, moves them
 * linearly through blend with a clamped fraction, rounds, and packs the result again. Fractions
 * outside 0..1 therefore act like the nearest end.
 */
package ir.calvinor.apl.Utils;

import android.graphics.Color;

/**
 * Colour arithmetic for the collapsing toolbars.
 */
public class ColorUtil {

    /** Blends each ARGB channel from "from" (fraction 0) to "to" (fraction 1). */
    public static int interpolateRGB(int from, int to, float fraction) {
        // Halfway from opaque black to opaque white, each colour channel gives round(0 + 255 *
        // 0.5) = 128, so the result is 0xFF808080.
        return Color.argb(
                blend(Color.alpha(from), Color.alpha(to), fraction),
                blend(Color.red(from), Color.red(to), fraction),
                blend(Color.green(from), Color.green(to), fraction),
                blend(Color.blue(from), Color.blue(to), fraction));
    }

    /** The colour with its alpha scaled by factor (0 transparent, 1 unchanged). */
    public static int adjustAlpha(int color, float factor) {
        // Alpha 200 at factor 0.5 gives 100. Factor 2 is clamped to 1, so this can lower alpha but
        // never raise it.
        int alpha = Math.round(Color.alpha(color) * clamp(factor));
        return Color.argb(alpha, Color.red(color), Color.green(color), Color.blue(color));
    }

    /** The colour moved toward white by factor (0 unchanged, 1 white), keeping its alpha. */
    public static int lighter(int color, float factor) {
        // Red 100 at factor 0.5 becomes round(100 + 155 * 0.5) = 178.
        return Color.argb(Color.alpha(color),
                blend(Color.red(color), 255, factor),
                blend(Color.green(color), 255, factor),
                blend(Color.blue(color), 255, factor));
    }

    private static int blend(int from, int to, float fraction) {
        return Math.round(from + (to - from) * clamp(fraction));
    }

    private static float clamp(float value) {
        return Math.max(0f, Math.min(1f, value));
    }
}
