#ifdef GL_ES
precision mediump float;
#endif
uniform sampler2D u_texture;
uniform vec2 u_size;
varying vec4 v_color;
varying vec2 v_texCoord0;

// A five-tap blur along u_size, one texel per step.
void main() {
    vec4 sum = texture2D(u_texture, v_texCoord0) * 0.4;
    sum += texture2D(u_texture, v_texCoord0 - u_size) * 0.2;
    sum += texture2D(u_texture, v_texCoord0 + u_size) * 0.2;
    sum += texture2D(u_texture, v_texCoord0 - 2.0 * u_size) * 0.1;
    sum += texture2D(u_texture, v_texCoord0 + 2.0 * u_size) * 0.1;
    gl_FragColor = v_color * sum;
}
