#version 120

// The motion blur's trail: the picture blended with the previous frame's blend by BlendFactor
// (0 shows only the new picture).

uniform sampler2D DiffuseSampler;
uniform sampler2D PrevSampler;
uniform float BlendFactor;

varying vec2 texCoord;

void main() {
    vec3 current = texture2D(DiffuseSampler, texCoord).rgb;
    vec3 previous = texture2D(PrevSampler, texCoord).rgb;
    gl_FragColor = vec4(mix(current, previous, BlendFactor), 1.0);
}
