#import "Common/ShaderLib/GLSLCompat.glsllib"

uniform sampler2D m_ColorMap;
uniform float m_ShadeStart;
uniform float m_ShadeStep;
uniform float m_ShadeAmount;

varying vec2 texCoord;
varying float depth;

void main() {
    // la texture se repete (Textures.load) : faces et defilement rebouclent
    vec4 color = texture2D(m_ColorMap, texCoord);
    // un palier des ShadeStart, un de plus a chaque ShadeStep
    float steps = depth < m_ShadeStart ? 0.0 : floor((depth - m_ShadeStart) / m_ShadeStep) + 1.0;
    color.rgb *= max(0.0, 1.0 - steps * m_ShadeAmount);
    gl_FragColor = color;
}
