/*
 * Stand-in for the game's original disks: a part of the generator in stubs/ that writes two
 * stand-in disk images shaped as the project's code reads them (../shared/standin-disks.md).
 */
package fears.standin;

import java.nio.charset.StandardCharsets;

/**
 * Les 30 niveaux « LEVEL n » (106 536 octets chacun, format de fears.extract.Level).
 *
 * <p>Cases (x, y) = (colonne, ligne), index y·64+x. Angles : 0 = +y (vers le bas de la carte),
 * 1080 = −x, 2160 = −y, 3240 = +x ; 24 unités par VBL en tournant (90° = 45 VBL). Le joueur
 * avance d'environ 3,5 unités par VBL, une case fait 64 unités (≈ 18 VBL par case) ; contre un
 * mur il s'arrête à 41 unités dans sa case. Tout ce qui n'est pas ouvert est plein (0/0).
 *
 * <p><b>Niveaux 1 à 29</b> (même plan, seul le titre change ; sols 20, plafonds 10) :
 * <pre>
 *   départ (8,4), angle 0 (face à +y). Couloir d'une case de large (8,4)..(8,12) :
 *     (8,6) munitions 2 (type 6), (8,7) rolling (1), (8,8) or (11), (8,9) bouclier (10),
 *     ramassés en marchant dessus (le départ est au plein de balles et de santé, 99).
 *   (8,13) porte 1, fermée (20/20), ouverte (20/10) ; son déclencheur est la case de porte
 *     elle-même, tous côtés : face à +y depuis (8,12), touche d'action.
 *   Salle (6..10, 14..24). Alien du jeu 0 (objet 15) en (8,19), dans l'axe du couloir : il ne
 *     se réveille qu'à 6 cases ou moins devant le joueur, ou touché (pistolet : tir direct).
 *   (8,25) mur de sortie : déclencheur porte 64, tous côtés ; depuis (8,24), face à +y,
 *     touche d'action → fin du niveau.
 *   Annexe, hors du chemin (à plus de 6 colonnes de l'axe x = 8) : couloir (9..19, 4) depuis
 *     le départ vers la salle (20..30, 2..12) : objets 2, 3, 4, 5, 7, 9, 12 en (21..27, 3),
 *     tonneau (13) en (22,8), colonne (14) en (26,8), acide (sol de texture 0) en
 *     (29..30, 11..12) ; interrupteur (31,5) (bas de mur 14, face à +x depuis (30,5)) → porte 2
 *     (25,13), réduit (24..26, 14..15) : or en (25,14), aliens des jeux 1 et 2 (objets 16, 17)
 *     en (24,15) et (26,15), enfermés (leurs tirs meurent sur la porte) jusqu'à l'interrupteur ;
 *     secret (19,8) (bas de mur 5, face à −x depuis (20,8)) → porte 3 = cette case, réduit
 *     (18,8) avec une vie (8).
 * </pre>
 * Chemin scripté (fears.script, vérifié : « Niveau 1 termine ») du départ à la sortie :
 * {@code avancer:160,espace:1,attendre:40,tirer:120,avancer:240,espace:1,attendre:50} : bloqué
 * contre la porte en (8,12), l'ouvrir, attendre qu'elle s'ouvre (≈ 22 VBL), tuer l'alien (8,19)
 * au pistolet, marcher jusqu'au mur de sortie, action. Un mot inconnu (« attendre ») relâche
 * tout ; la dernière étape d'un script voit ses touches relâchées dans la VBL même, d'où
 * l'« attendre » final après l'espace.
 *
 * <p><b>Niveau 30</b> (sols 46, plafonds 36 : les tirs du boss partent à la hauteur 46) :
 * <pre>
 *   départ (15,37), angle 2160 (face à −y). Couloir (15,34..38).
 *   (15,33) porte 1, déclencheur sur elle-même (tous côtés).
 *   Arène (9..21, 19..32). Boss en (15,25) : case ouverte mais basse (sol 46, plafond 45,
 *     infranchissable), haut de mur 11 (le visage) ; repère (14,25) plein, bas de mur 11.
 *     Depuis (15,32) face à −y, le centre de l'écran vise la texture 11.
 *   Portes forcées par le boss : 6 (8,22) → réduit (7,22) alien du jeu 0 ; 7 (8,28) → (7,28)
 *     jeu 1 ; 8 (22,22) → (23,22) jeu 2 ; 10 (15,18) à sa mort → couloir (15,14..17), mur de
 *     sortie (15,13), déclencheur porte 64.
 *   Objets 1..7, 9..14 dans l'arène (lignes 20 et 22), acide en (20..21, 19..20) ; réserve de
 *   munitions 1 (type 5, +8 balles) sur (9..13, 27..32) et (17..21, 27..32), de quoi tirer les
 *   501 coups directs qui tuent le boss (une roquette ou un plasma ôte 10) ;
 *   interrupteur (22,30) (14, ne bascule pas au niveau 30) → porte 9 (22,31), réduit (23,31)
 *   avec de l'or ; secret (8,31) (bas de mur 5) → porte 11 = cette case, réduit (7,31), vie.
 * </pre>
 * Chemin scripté jusqu'au boss : {@code avancer:70,espace:1,attendre:30,avancer:40,tirer:300}
 * (bloqué devant la porte en (15,34), l'ouvrir, entrer en (15,32) face au visage ; chaque tir
 * direct ôte 1 des 500 points du boss).
 */
final class Levels {
    static final int SIZE = 106536;
    private static final int GRID_A = 0x28;
    private static final int GRID_B = 0x8028;
    private static final int GRID_C = 0x10028;
    private static final int DOORS = 0x18028;

    private final byte[] b = new byte[SIZE];
    private final int floor;
    private final int ceiling;

    private Levels(int floor, int ceiling) {
        this.floor = floor;
        this.ceiling = ceiling;
        for (int y = 0; y < 64; y++) {
            for (int x = 0; x < 64; x++) {
                solid(x, y, 1 + (x / 4 + y / 4) % 10);
            }
        }
    }

    /** Le niveau n (1..30). */
    static byte[] level(int n) {
        Levels l = n == 30 ? boss() : standard();
        byte[] title = String.format("LEVEL %-16d", n).getBytes(StandardCharsets.ISO_8859_1);
        System.arraycopy(title, 0, l.b, 8, 22);
        return l.b;
    }

    private static Levels standard() {
        Levels l = new Levels(20, 10);
        l.start(8, 4, 0);
        l.open(8, 4, 8, 12);
        l.item(8, 6, 6);
        l.item(8, 7, 1);
        l.item(8, 8, 11);
        l.item(8, 9, 10);
        l.door(1, 8, 13, 12);
        l.trigger(8, 13, 1);
        l.open(6, 14, 10, 24);
        l.item(8, 19, 15);
        l.solid(8, 25, 13);
        l.trigger(8, 25, 64);

        l.open(9, 4, 19, 4);
        l.open(20, 2, 30, 12);
        int[] types = {2, 3, 4, 5, 7, 9, 12};
        for (int i = 0; i < types.length; i++) {
            l.item(21 + i, 3, types[i]);
        }
        l.item(22, 8, 13);
        l.item(26, 8, 14);
        l.acid(29, 11, 30, 12);
        l.solid(31, 5, 14);
        l.trigger(31, 5, 2);
        l.door(2, 25, 13, 12);
        l.open(24, 14, 26, 15);
        l.item(25, 14, 11);
        l.item(24, 15, 16);
        l.item(26, 15, 17);
        l.door(3, 19, 8, 5);
        l.trigger(19, 8, 3);
        l.open(18, 8, 18, 8);
        l.item(18, 8, 8);
        return l;
    }

    private static Levels boss() {
        Levels l = new Levels(46, 36);
        l.start(15, 37, 2160);
        l.open(15, 34, 15, 38);
        l.door(1, 15, 33, 12);
        l.trigger(15, 33, 1);
        l.open(9, 19, 21, 32);
        // Le boss : ouvert (les tirs y naissent) mais trop bas pour y entrer ; visage en haut de mur.
        l.cell(GRID_A, 15, 25, 46, 45, 11);
        l.cell(GRID_B, 15, 25, 46, 45, 11);
        l.solid(14, 25, 11);
        int[][] closets = {{6, 8, 22, 7, 15}, {7, 8, 28, 7, 16}, {8, 22, 22, 23, 17}};
        for (int[] c : closets) {
            l.door(c[0], c[1], c[2], 12);
            l.open(c[3], c[2], c[3], c[2]);
            l.item(c[3], c[2], c[4]);
        }
        l.door(10, 15, 18, 12);
        l.open(15, 14, 15, 17);
        l.solid(15, 13, 13);
        l.trigger(15, 13, 64);
        int[] types = {1, 2, 3, 4, 5, 6, 7};
        for (int i = 0; i < types.length; i++) {
            l.item(10 + i + (i > 3 ? 3 : 0), 20, types[i]);
        }
        int[] more = {9, 10, 11, 12, 13, 14};
        for (int i = 0; i < more.length; i++) {
            l.item(10 + i + (i > 2 ? 4 : 0), 22, more[i]);
        }
        // Réserve de balles : 60 × 8 en plus des 99 de départ, il en faut 501 pour le boss.
        for (int y = 27; y <= 32; y++) {
            for (int x = 9; x <= 21; x++) {
                if (x < 14 || x > 16) {
                    l.item(x, y, 5);
                }
            }
        }
        l.acid(20, 19, 21, 20);
        l.solid(22, 30, 14);
        l.trigger(22, 30, 9);
        l.door(9, 22, 31, 12);
        l.open(23, 31, 23, 31);
        l.item(23, 31, 11);
        l.door(11, 8, 31, 5);
        l.trigger(8, 31, 11);
        l.open(7, 31, 7, 31);
        l.item(7, 31, 8);
        return l;
    }

    private void start(int x, int y, int angle) {
        Bytes.put32(b, 0, (y * 64 + x) * 8);
        Bytes.put32(b, 4, angle);
    }

    /** Cellule {sol, plafond, texture plafond 2, texture sol 3, murs bas et haut tex}. */
    private void cell(int grid, int x, int y, int f, int c, int tex) {
        int o = grid + (y * 64 + x) * 8;
        Bytes.put16(b, o, f);
        Bytes.put16(b, o + 2, c);
        b[o + 4] = 2;
        b[o + 5] = 3;
        b[o + 6] = (byte) tex;
        b[o + 7] = (byte) tex;
    }

    private void solid(int x, int y, int tex) {
        cell(GRID_A, x, y, 0, 0, tex);
        cell(GRID_B, x, y, 0, 0, tex);
    }

    private void open(int x0, int y0, int x1, int y1) {
        for (int y = y0; y <= y1; y++) {
            for (int x = x0; x <= x1; x++) {
                cell(GRID_A, x, y, floor, ceiling, 4);
                cell(GRID_B, x, y, floor, ceiling, 4);
            }
        }
    }

    /** Sol d'acide : texture de sol 0 dans la grille A. */
    private void acid(int x0, int y0, int x1, int y1) {
        for (int y = y0; y <= y1; y++) {
            for (int x = x0; x <= x1; x++) {
                b[GRID_A + (y * 64 + x) * 8 + 5] = 0;
            }
        }
    }

    /** Porte n d'une case : fermée en A (sol = plafond), ouverte en B. */
    private void door(int n, int x, int y, int tex) {
        cell(GRID_A, x, y, floor, floor, tex);
        cell(GRID_B, x, y, floor, ceiling, tex);
        int o = DOORS + (n - 1) * 128;
        Bytes.put16(b, o, 1);
        Bytes.put16(b, o + 2, y * 64 + x);
    }

    private void item(int x, int y, int type) {
        b[GRID_C + (y * 64 + x) * 8 + 4] = (byte) type;
    }

    /** Déclencheur de la porte door, tous côtés. */
    private void trigger(int x, int y, int door) {
        Bytes.put16(b, GRID_C + (y * 64 + x) * 8 + 6, door);
    }
}
