#version 150

layout(std140) uniform DynamicTransforms {
    mat4 ModelViewMat;
    vec4 ColorModulator;
    vec3 ModelOffset;
    mat4 TextureMat;
};

layout(std140) uniform Projection {
    mat4 ProjMat;
};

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

in vec3 Position;
in vec4 Color;
in vec2 UV0;

out vec4 vertexColor;
out vec2 texCoord0;

void main() {
    gl_Position = ProjMat * ModelViewMat * vec4(Position, 1.0);
    vertexColor = Color;
    texCoord0 = UV0;
}
