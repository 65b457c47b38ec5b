attribute vec4 position;
attribute vec2 texcoord0;
uniform mat4 u_VP;
varying vec2 v_texcoord;
void main() {
    v_texcoord = texcoord0;
    gl_Position = u_VP * position;
}
