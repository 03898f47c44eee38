#import "Common/ShaderLib/GLSLCompat.glsllib"

uniform sampler2D m_ColorMap;

varying vec2 texCoord;

void main() {
    vec4 color = texture2D(m_ColorMap, texCoord);
    // fond transparent : ni couleur ni profondeur
    if (color.a < 0.5) {
        discard;
    }
    gl_FragColor = color;
}
