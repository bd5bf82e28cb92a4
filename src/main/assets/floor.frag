#ifdef GL_ES
precision mediump float;
#endif
uniform sampler2D u_texture;
uniform vec4 u_color;
uniform float u_baseDarkness;
varying vec2 v_texCoord0;

// The tinted floor texture, darkened by u_baseDarkness (0 = full colour, 1 = black).
void main() {
    vec4 color = texture2D(u_texture, v_texCoord0) * u_color;
    gl_FragColor = vec4(color.rgb * (1.0 - u_baseDarkness), color.a);
}
