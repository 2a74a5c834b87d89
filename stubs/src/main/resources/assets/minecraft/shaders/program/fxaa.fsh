#version 120

uniform sampler2D DiffuseSampler;
uniform vec2 InSize;

varying vec2 texCoord;

float luma(vec3 color) { return dot(color, vec3(0.299, 0.587, 0.114)); }

// Where the brightness around a texel changes sharply (an edge), it is blended with its four neighbours.
void main() {
    vec2 texel = 1.0 / InSize;
    vec3 center = texture2D(DiffuseSampler, texCoord).rgb;
    vec3 up = texture2D(DiffuseSampler, texCoord + vec2(0.0, texel.y)).rgb;
    vec3 down = texture2D(DiffuseSampler, texCoord - vec2(0.0, texel.y)).rgb;
    vec3 right = texture2D(DiffuseSampler, texCoord + vec2(texel.x, 0.0)).rgb;
    vec3 left = texture2D(DiffuseSampler, texCoord - vec2(texel.x, 0.0)).rgb;
    float high = max(luma(center), max(max(luma(up), luma(down)), max(luma(right), luma(left))));
    float low = min(luma(center), min(min(luma(up), luma(down)), min(luma(right), luma(left))));
    float edge = smoothstep(0.05, 0.2, high - low);
    gl_FragColor = vec4(mix(center, (center + up + down + right + left) / 5.0, edge), 1.0);
}
