#version 300 es
// Feature points: X, Y, Z in world space and a confidence, which is not used.
uniform mat4 u_ModelViewProjection;
uniform float u_PointSize;

layout(location = 0) in vec4 a_Position;

void main() {
    gl_Position = u_ModelViewProjection * vec4(a_Position.xyz, 1.0);
    gl_PointSize = u_PointSize;
}
