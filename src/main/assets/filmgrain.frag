#ifdef GL_ES
precision mediump float;
#endif
uniform sampler2D u_texture;
uniform sampler2D u_noiseTexture;
uniform vec2 u_grainInverse;
uniform vec2 u_grainOffset;
uniform float u_flicker;
varying vec4 v_color;
varying vec2 v_texCoord0;

// The border texture, tinted, times the repeating noise (its alpha) shifted each frame, times the
// flicker; premultiplied alpha.
void main() {
    float grain = texture2D(u_noiseTexture, v_texCoord0 * u_grainInverse + u_grainOffset).a;
    gl_FragColor = v_color * texture2D(u_texture, v_texCoord0) * grain * u_flicker;
}
