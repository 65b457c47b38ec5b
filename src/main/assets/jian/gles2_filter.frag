precision mediump float;
varying vec2 v_texcoord;
uniform sampler2D inputImageTexture;
// opacity from the effect script (Alpha)
uniform float angle;
void main() {
    // colours are premultiplied, so all four channels scale with the opacity
    gl_FragColor = texture2D(inputImageTexture, v_texcoord) * angle;
}
