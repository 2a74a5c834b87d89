#version 120

uniform sampler2D DiffuseSampler;
uniform vec2 InSize;

varying vec2 texCoord;

float luma(vec2 offset) { return dot(texture2D(DiffuseSampler, texCoord + offset).rgb, vec3(0.299, 0.587, 0.114)); }

// A cartoon: flat colours (each channel in 5 steps) with dark outlines where the brightness changes sharply.
void main() {
    vec2 texel = 1.0 / InSize;
    vec2 gradient = vec2(luma(vec2(texel.x, 0.0)) - luma(vec2(-texel.x, 0.0)), luma(vec2(0.0, texel.y)) - luma(vec2(0.0, -texel.y)));
    vec3 color = floor(texture2D(DiffuseSampler, texCoord).rgb * 4.0 + 0.5) / 4.0;
    gl_FragColor = vec4(color * (1.0 - smoothstep(0.1, 0.3, length(gradient))), 1.0);
}
