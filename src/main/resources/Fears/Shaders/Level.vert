#import "Common/ShaderLib/GLSLCompat.glsllib"

uniform mat4 g_WorldViewProjectionMatrix;
uniform mat4 g_WorldViewMatrix;
#ifdef SCROLL
uniform float g_Time;
uniform vec2 m_Scroll;
#endif

attribute vec3 inPosition;
attribute vec2 inTexCoord;

varying vec2 texCoord;
varying float depth;

void main() {
    texCoord = inTexCoord;
    #ifdef SCROLL
    texCoord += m_Scroll * g_Time;
    #endif
    // profondeur en vue, en 1/2048 de case
    depth = -(g_WorldViewMatrix * vec4(inPosition, 1.0)).z * 2048.0;
    gl_Position = g_WorldViewProjectionMatrix * vec4(inPosition, 1.0);
}
