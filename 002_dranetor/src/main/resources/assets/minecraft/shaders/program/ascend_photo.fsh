#version 120

// Photo mode's filter on the captured picture: edge focus (Blur 0..2) and, with DepthEnabled, the
// depth of field around FocusDistance from DepthSampler's depth between DepthNear and DepthFar;
// then the look (Look is the index into PhotoMode's looks: original, cinema, warm, cool, black and
// white, night, theme colours from TintR/G/B, sepia, vivid, pastel) and the Vignette (0 or 1).

uniform sampler2D DiffuseSampler;
uniform sampler2D DepthSampler;
uniform vec2 InSize;
uniform float Look;
uniform float Blur;
uniform float Vignette;
uniform float DepthEnabled;
uniform float FocusDistance;
uniform float DepthNear;
uniform float DepthFar;
uniform float TintR;
uniform float TintG;
uniform float TintB;

varying vec2 texCoord;

const vec3 LUMA = vec3(0.299, 0.587, 0.114);

void main() {
    vec2 p = texCoord * 2.0 - 1.0;
    float amount = Blur * 0.5 * smoothstep(0.3, 1.3, length(p));
    if (DepthEnabled > 0.5) {
        float z = texture2D(DepthSampler, texCoord).r * 2.0 - 1.0;
        float depth = 2.0 * DepthNear * DepthFar / (DepthFar + DepthNear - z * (DepthFar - DepthNear));
        amount = max(amount, clamp(abs(depth - FocusDistance) / max(FocusDistance, 1.0), 0.0, 1.0));
    }
    // Up to 8 texels: the picture itself and two rings of eight.
    vec3 color = texture2D(DiffuseSampler, texCoord).rgb;
    for (int i = 0; i < 8; i++) {
        float a = float(i) * 0.785398;
        vec2 d = vec2(cos(a), sin(a)) / InSize * amount * 8.0;
        color += texture2D(DiffuseSampler, texCoord + d).rgb + texture2D(DiffuseSampler, texCoord + d * 0.5).rgb;
    }
    color /= 17.0;

    float luma = dot(color, LUMA);
    int look = int(Look + 0.5);
    if (look == 1) color = mix(vec3(luma), color, 0.85) + (luma - 0.5) * vec3(0.12, 0.02, -0.1);
    else if (look == 2) color *= vec3(1.1, 1.0, 0.85);
    else if (look == 3) color *= vec3(0.88, 1.0, 1.12);
    else if (look == 4) color = vec3(smoothstep(0.0, 1.0, luma));
    else if (look == 5) color = luma * vec3(0.4, 0.55, 0.9);
    else if (look == 6) color = mix(color, luma * 1.4 * vec3(TintR, TintG, TintB), 0.5);
    else if (look == 7) color = luma * vec3(1.07, 0.74, 0.43);
    else if (look == 8) color = mix(vec3(luma), (color - 0.5) * 1.1 + 0.5, 1.5);
    else if (look == 9) color = mix(mix(vec3(luma), color, 0.7), vec3(1.0), 0.25);

    color *= 1.0 - Vignette * 0.45 * smoothstep(0.4, 1.4, length(p));
    gl_FragColor = vec4(clamp(color, 0.0, 1.0), 1.0);
}
