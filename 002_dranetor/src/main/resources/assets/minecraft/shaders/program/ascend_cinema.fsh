#version 120

// The cinema filter: film contrast, colour held back a little, cool shadows and warm highlights,
// mixed into the picture by Strength (0 leaves it as it is, 1 is the full grade).

uniform sampler2D DiffuseSampler;
uniform float Strength;

varying vec2 texCoord;

void main() {
    vec3 color = texture2D(DiffuseSampler, texCoord).rgb;
    float luma = dot(color, vec3(0.299, 0.587, 0.114));
    vec3 graded = mix(vec3(luma), color, 0.85);
    graded = mix(graded, graded * graded * (3.0 - 2.0 * graded), 0.5);
    graded += (luma - 0.5) * vec3(0.12, 0.02, -0.1);
    gl_FragColor = vec4(mix(color, clamp(graded, 0.0, 1.0), Strength), 1.0);
}
