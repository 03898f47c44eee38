#import "Common/ShaderLib/GLSLCompat.glsllib"
#import "Common/ShaderLib/MultiSample.glsllib"

uniform COLORTEXTURE m_Texture;
uniform vec2 m_ViewSize;
uniform float m_Lores;
uniform float m_Line;

varying vec2 texCoord;

#ifdef DITHER
// seuil de Bayer 2 x 2, de 0 a 3/4
float bayer2(vec2 p) {
    p = floor(p);
    return fract(p.x / 2.0 + p.y * p.y * 0.75);
}
#endif

void main() {
    // le pixel lores qui couvre ce pixel de fenetre, lu en son centre
    vec2 size = vec2(m_Lores, m_Line);
    vec2 pixel = floor(texCoord * m_ViewSize / size);
    vec4 color = getColor(m_Texture, (pixel + 0.5) * size / m_ViewSize);
    #ifdef DITHER
    // matrice de Bayer 4 x 4 (seuils de 0 a 15/16) sur les pixels lores
    float threshold = bayer2(pixel * 0.5) * 0.25 + bayer2(pixel);
    color.rgb = floor(color.rgb * 15.0 + threshold) / 15.0;
    #endif
    gl_FragColor = color;
}
