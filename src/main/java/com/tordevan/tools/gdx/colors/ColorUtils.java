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

    /** Returns a new colour between a and b; neither argument changes. */
    public static Color lerp(Color a, Color b, float t) {
        return new Color(a).lerp(b, t);
    }
}
