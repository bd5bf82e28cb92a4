package com.tordevan.tools.gdx.textures;

import com.badlogic.gdx.graphics.GLTexture;
import com.badlogic.gdx.graphics.Texture;

/**
 * Anisotropic filtering where the GPU offers it.
 */
public class TextureUtils {

    /** Returns the level applied: 1 where anisotropic filtering is unsupported. */
    public static float applyAnisotropy(Texture texture, float level) {
        return texture.setAnisotropicFilter(level);
    }

    public static boolean isAnisotropySupported() {
        return GLTexture.getMaxAnisotropicFilterLevel() > 1f;
    }
}
