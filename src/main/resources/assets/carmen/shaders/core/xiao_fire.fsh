#version 150

// Pipeline defines: CHARGED_BRUSH, NO_OVERLAY, NO_CARDINAL_LIGHTING (the plain program reads none).

uniform sampler2D Sampler0;

in vec4 vertexColor;
in vec2 texCoord0;

out vec4 fragColor;

void main() {
    fragColor = texture(Sampler0, texCoord0) * vertexColor;
}
