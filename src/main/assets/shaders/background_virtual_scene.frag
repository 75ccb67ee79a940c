#version 300 es
precision mediump float;

// The virtual scene, colours premultiplied by alpha.
uniform sampler2D u_VirtualSceneColorTexture;

in vec2 v_TexCoord;

out vec4 o_FragColor;

void main() {
    o_FragColor = texture(u_VirtualSceneColorTexture, v_TexCoord);
}
