#version 120

// The Film grade of a montage frame. NativePov is 1 for a recorded POV frame, which was lit by the
// player's own light and is first lifted towards the fullbright film world; 0 for a live frame.

uniform sampler2D DiffuseSampler;
uniform float NativePov;

varying vec2 texCoord;

void main() {
    vec3 color = texture2D(DiffuseSampler, texCoord).rgb;
    color = mix(color, pow(color, vec3(0.7)), NativePov);
    // A soft S-curve and a little more colour.
    color = mix(color, color * color * (3.0 - 2.0 * color), 0.3);
    float luma = dot(color, vec3(0.299, 0.587, 0.114));
    color = mix(vec3(luma), color, 1.12);
    gl_FragColor = vec4(clamp(color, 0.0, 1.0), 1.0);
}
