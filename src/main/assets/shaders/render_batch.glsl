// Placeholder: the plainest pass-through batch program. attrib0 position, attrib1 uv,
// attrib2 colour multiplier, attrib3 colour offset; NOTEX draws the colours alone.
uniform mat4 uMVMatrix;
attribute vec2 attrib0;
attribute vec2 attrib1;
attribute vec4 attrib2;
attribute vec4 attrib3;
varying vec2 vUv;
varying vec4 vMul;
varying vec4 vAdd;
void main() {
    vUv = attrib1;
    vMul = attrib2;
    vAdd = attrib3;
    gl_Position = uMVMatrix * vec4(attrib0, 0.0, 1.0);
}
[FS]
precision mediump float;
uniform sampler2D tex0;
varying vec2 vUv;
varying vec4 vMul;
varying vec4 vAdd;
void main() {
#ifdef NOTEX
    gl_FragColor = vMul + vAdd;
#else
    gl_FragColor = texture(tex0, vUv) * vMul + vAdd;
#endif
}
