#version 300 es
// Measurement points: X, Y, Z in world space (w is 1).
uniform mat4 u_ViewProjection;
uniform float u_PointSize;

layout(location = 0) in vec4 a_Position;

void main() {
    gl_Position = u_ViewProjection * a_Position;
    gl_PointSize = u_PointSize;
}
