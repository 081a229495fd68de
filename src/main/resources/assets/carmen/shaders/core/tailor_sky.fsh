#version 150

layout(std140) uniform TailorFrame {
    vec4 TailorFrameData[2];
};


in vec4 vertexColor;

out vec4 fragColor;

void main() {
    fragColor = vertexColor;
}
