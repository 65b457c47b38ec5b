precision mediump float;
varying vec2 v_textureCoordinate;
// the placed photo (previous pass), premultiplied
uniform sampler2D u_texture;
// the photo itself, stretched over the frame as the blurred background
uniform sampler2D u_texture3;
// photo height / 1280
uniform float scale;
// blur strength
uniform float intensity;
void main() {
    vec4 fg = texture2D(u_texture, v_textureCoordinate);
    // the photo was uploaded top row first, while this pass has y = 1 at the top
    vec2 uv = vec2(v_textureCoordinate.x, 1.0 - v_textureCoordinate.y);
    vec2 stepSize = vec2(intensity * 0.002 / max(scale, 0.01));
    vec4 bg = vec4(0.0);
    for (int x = -3; x <= 3; x++) {
        for (int y = -3; y <= 3; y++) {
            bg += texture2D(u_texture3, uv + vec2(float(x), float(y)) * stepSize);
        }
    }
    bg /= 49.0;
    gl_FragColor = fg + bg * (1.0 - fg.a);
}
