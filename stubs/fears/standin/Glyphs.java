/*
 * Stand-in for the game's original disks: a part of the generator in stubs/ that writes two
 * stand-in disk images shaped as the project's code reads them (../shared/standin-disks.md).
 */
package fears.standin;

/** Petite police 5×7 du générateur (aucune police système n'est lue). */
final class Glyphs {
    static final int WIDTH = 5;
    static final int HEIGHT = 7;
    /** Avance d'un caractère, espace compris. */
    static final int ADVANCE = 6;

    private static final String CHARS = "ABCDEFGHIJKLMNOPQRSTUVWXYZ0123456789-.,:!?/'()%+=><";
    /** Sept lignes par caractère, chacune un chiffre en base 32 dont le bit 4 est la colonne 0. */
    private static final String ROWS =
            "EHHVHHHUHHUHHUEHGGGHEUHHHHHUVGGUGGVVGGUGGGEHGNHHFHHHVHHHE44444E72222ICHIKOKIHGGGGGGV"
            + "HRLLHHHHHPLJHHEHHHHHEUHHUGGGEHHHLIDUHHUKIHFGGE11UV444444HHHHHHEHHHHHA4HHHLLLAHHA4AHH"
            + "HHA4444V1248GVEHJLPHE4C4444EEH1248VV2421HE26AIV22VGU11HE68GUHHEV124888EHHEHHEEHHF12C"
            + "000V00000000CC0000C480CC0CC04444404EH1240401248G0448000024888428422248PP248JJ044V440"
            + "00V0V008421248248G842";

    private Glyphs() {
    }

    /** Vrai quand le pixel (px, py) de la cellule 5×7 du caractère c est allumé ; c en majuscule. */
    static boolean bit(char c, int px, int py) {
        int i = CHARS.indexOf(Character.toUpperCase(c));
        if (i < 0 || px < 0 || px >= WIDTH || py < 0 || py >= HEIGHT) {
            return false;
        }
        int row = Character.digit(ROWS.charAt(i * HEIGHT + py), 32);
        return (row >> (WIDTH - 1 - px) & 1) != 0;
    }

    /** Largeur en pixels d'un texte à l'échelle scale. */
    static int width(String text, int scale) {
        return text.isEmpty() ? 0 : (text.length() * ADVANCE - 1) * scale;
    }

    /**
     * Dessine text dans une image octet par pixel (largeur w, lignes à la suite), chaque pixel de
     * la police en carré scale×scale de valeur value ; ce qui sort de l'image est coupé.
     * Renvoie l'abscisse après le texte.
     */
    static int draw(byte[] pixels, int w, int x, int y, String text, int scale, int value) {
        int h = pixels.length / w;
        for (int k = 0; k < text.length(); k++) {
            for (int py = 0; py < HEIGHT * scale; py++) {
                for (int px = 0; px < WIDTH * scale; px++) {
                    int tx = x + px;
                    int ty = y + py;
                    if (tx >= 0 && tx < w && ty >= 0 && ty < h && bit(text.charAt(k), px / scale, py / scale)) {
                        pixels[ty * w + tx] = (byte) value;
                    }
                }
            }
            x += ADVANCE * scale;
        }
        return x;
    }
}
