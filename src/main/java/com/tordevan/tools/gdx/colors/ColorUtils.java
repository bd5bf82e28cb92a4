package com.tordevan.tools.gdx.colors;

import com.badlogic.gdx.graphics.Color;

/**
 * Colour helpers that take hues in 0..1 and leave their inputs unchanged unless told to set them.
 */
public class ColorUtils {

    /** Sets the colour's r, g and b from hue h in 0..1, saturation s and value v; alpha stays. */
    public static void setHsv(Color color, float h, float s, float v) {
        color.fromHsv(h * 360f, s, v);
    }

    private static final Color lerped = new Color();

    /**
     * Returns the colour between a and b in one shared instance, which the next call overwrites,
     * so callers copy it at once; neither argument changes.
     */
    public static Color lerp(Color a, Color b, float t) {
        return lerped.set(a).lerp(b, t);
    }
}
