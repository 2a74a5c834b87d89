#version 120

uniform sampler2D DiffuseSampler;
uniform vec2 InSize;

varying vec2 texCoord;

// Coarse pixels of 4x4 texels, each colour channel in 6 steps.
void main() {
    vec2 cell = 4.0 / InSize;
    vec3 color = texture2D(DiffuseSampler, (floor(texCoord / cell) + 0.5) * cell).rgb;
    gl_FragColor = vec4(floor(color * 5.0 + 0.5) / 5.0, 1.0);
}
