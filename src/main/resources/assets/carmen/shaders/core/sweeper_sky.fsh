#version 150

layout(std140) uniform CrowdFrame {
    vec4 CrowdFrameData[2];
};


in vec4 vertexColor;

out vec4 fragColor;

void main() {
    fragColor = vertexColor;
}
