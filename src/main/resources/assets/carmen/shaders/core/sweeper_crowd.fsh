#version 150

layout(std140) uniform CrowdFrame {
    vec4 CrowdFrameData[2];
};

layout(std140) uniform Instances {
    vec4 InstancesData[1];
};

layout(std140) uniform Bones0 {
    vec4 Bones0Data[1];
};

layout(std140) uniform Bones1 {
    vec4 Bones1Data[1];
};

layout(std140) uniform Bones2 {
    vec4 Bones2Data[1];
};

layout(std140) uniform Bones3 {
    vec4 Bones3Data[1];
};

layout(std140) uniform Bones4 {
    vec4 Bones4Data[1];
};

uniform sampler2D Sampler0;

in vec4 vertexColor;
in vec2 texCoord0;

out vec4 fragColor;

void main() {
    fragColor = texture(Sampler0, texCoord0) * vertexColor;
}
