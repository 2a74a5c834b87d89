#version 120

// The look modules on the blended picture: streaks along the camera's turn (BlurDir) and towards
// the centre while sprinting (Radial), EdgeBlur, Sharpen, Bloom, sun Rays from SunPos, Haze at the
// Horizon line, the colour look, Vignette, and the red hit Flash from FlashDir (FlashSide 0: all
// round). Positions are picture coordinates, 0..1 with y up.

uniform sampler2D DiffuseSampler;
uniform vec2 InSize;
uniform float Saturation;
uniform float Brightness;
uniform float Contrast;
uniform float Gamma;
uniform float Warmth;
uniform float Sharpen;
uniform float Vignette;
uniform float Flash;
uniform vec2 FlashDir;
uniform float FlashSide;
uniform float Radial;
uniform vec2 BlurDir;
uniform float EdgeBlur;
uniform float Bloom;
uniform float Rays;
uniform vec2 SunPos;
uniform float Haze;
uniform float Horizon;

varying vec2 texCoord;

const vec3 LUMA = vec3(0.299, 0.587, 0.114);

vec3 tap(vec2 at) {
    return texture2D(DiffuseSampler, at).rgb;
}

void main() {
    vec2 texel = 1.0 / InSize;
    vec2 p = texCoord * 2.0 - 1.0;
    float edge = smoothstep(0.3, 1.3, length(p));

    // Eight taps along the turn and towards the centre; with both at 0 they are the picture.
    vec3 color = vec3(0.0);
    for (int i = 0; i < 8; i++) {
        float t = float(i) / 7.0;
        color += tap(texCoord + BlurDir * (t - 0.5) + (0.5 - texCoord) * Radial * t);
    }
    color /= 8.0;

    // A ring at one texel for sharpening, two wide rings for the edge blur and the bloom.
    vec3 near = vec3(0.0);
    vec3 wide = vec3(0.0);
    for (int i = 0; i < 8; i++) {
        float a = float(i) * 0.785398;
        vec2 d = vec2(cos(a), sin(a)) * texel;
        near += tap(texCoord + d);
        wide += tap(texCoord + d * 6.0) + tap(texCoord + d * 12.0);
    }
    near /= 8.0;
    wide /= 16.0;
    color += (tap(texCoord) - near) * Sharpen;
    color = mix(color, wide, EdgeBlur * edge);
    color += max(wide - 0.6, 0.0) * Bloom * 1.5;

    // Bright parts on the way to the sun, fading with the distance from it.
    if (Rays > 0.0) {
        vec3 light = vec3(0.0);
        vec2 step = (SunPos - texCoord) / 24.0;
        for (int i = 0; i < 24; i++) {
            vec3 s = tap(texCoord + step * float(i));
            light += vec3(max(dot(s, LUMA) - 0.6, 0.0)) * (1.0 - float(i) / 24.0);
        }
        float falloff = max(0.0, 1.0 - length(texCoord - SunPos));
        color += light / 24.0 * vec3(1.0, 0.9, 0.7) * Rays * 5.0 * falloff;
    }

    color = mix(color, vec3(0.78, 0.84, 0.92), Haze * 0.45 * exp(-abs(texCoord.y - Horizon) * 6.0));

    color = (color + Brightness - 0.5) * Contrast + 0.5;
    color = pow(clamp(color, 0.0, 1.0), vec3(1.0 / Gamma));
    color = mix(vec3(dot(color, LUMA)), color, Saturation);
    color += Warmth * vec3(0.08, 0.01, -0.08);

    color *= 1.0 - Vignette * smoothstep(0.4, 1.4, length(p));
    float toward = clamp(dot(p / max(length(p), 0.0001), FlashDir), 0.0, 1.0);
    color = mix(color, vec3(0.85, 0.05, 0.05), Flash * edge * mix(1.0, toward, FlashSide));
    gl_FragColor = vec4(clamp(color, 0.0, 1.0), 1.0);
}
