#version 120

uniform sampler2D DiffuseSampler;
uniform vec2 InSize;
uniform vec2 BlurDir;
uniform float Radius;

varying vec2 texCoord;

// The texels up to Radius away along BlurDir, the nearer ones weighing more.
void main() {
    vec2 texel = BlurDir / InSize;
    vec4 sum = vec4(0.0);
    float total = 0.0;
    for (float r = -Radius; r <= Radius; r += 1.0) {
        float weight = Radius + 1.0 - abs(r);
        sum += texture2D(DiffuseSampler, texCoord + texel * r) * weight;
        total += weight;
    }
    gl_FragColor = vec4(sum.rgb / total, 1.0);
}
