#version 150

layout(std140) uniform RedWolfFrame {
    vec4 RedWolfFrameData[2];
};


in vec4 vertexColor;

out vec4 fragColor;

void main() {
    fragColor = vertexColor;
}
