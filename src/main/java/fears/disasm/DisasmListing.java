package fears.disasm;

import fears.extract.HunkFile;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Deque;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.TreeSet;
import java.util.regex.Pattern;

/**
 * Désassemble un exécutable Amiga (HunkFile) par parcours récursif de flux.
 *
 * On part du début du premier hunk (le code), on déroule le flux jusqu'à une instruction
 * qui termine le flux, et chaque cible de branchement relevée devient une nouvelle racine
 * (file de travail). Les références relevées deviennent des étiquettes L{adresse}. Les
 * HUNK_RELOC32 servent à repérer les mots longs qui sont des pointeurs (tables de saut
 * notamment), et donc des racines candidates.
 */
public final class DisasmListing {

    private final HunkFile hf;
    private final byte[] img;
    private final int base;
    private final Set<Integer> relocs = new HashSet<>();
    private final TreeMap<Integer, Disasm68k.Insn> code = new TreeMap<>();
    private final Set<Integer> labels = new TreeSet<>();
    private final Disasm68k dis;

    public DisasmListing(HunkFile hf, int base) {
        this.hf = hf;
        // Hunk bases are only set by layout, and the reloc addresses below are built from them.
        hf.layout(base);
        this.img = hf.linkedImage();
        this.base = base;
        this.dis = new Disasm68k(img, base);
        for (HunkFile.Hunk h : hf.hunks)
            for (Map.Entry<Integer, List<Integer>> e : h.relocs.entrySet())
                for (int off : e.getValue()) relocs.add(h.base + off);
    }

    private HunkFile.Hunk hunkAt(int a) {
        for (HunkFile.Hunk h : hf.hunks)
            if (a >= h.base && a < h.base + Math.max(h.data.length, 0)) return h;
        return null;
    }

    private boolean inCodeHunk(int a) {
        // Only hunk 0 is treated as code. Every root and branch target must fall inside its data.
        HunkFile.Hunk h = hf.hunks.get(0);
        return a >= h.base && a < h.base + h.data.length;
    }

    /**
     * Déroule un flux depuis une racine, en s'arrêtant à la fin du flux ou sur du code déjà
     * connu. En mode non sûr (racine déduite d'une heuristique), les instructions décodées ne
     * sont acceptées qu'à la fin du chemin, et seulement si chacune est plausible ; sinon rien
     * n'est marqué ni ajouté à la file.
     */
    private boolean trace(int start, Deque<Integer> work, boolean tentative) {
        List<Disasm68k.Insn> path = new ArrayList<>();
        int pc = start;
        while (inCodeHunk(pc) && !code.containsKey(pc)) {
            Disasm68k.Insn i = dis.decode(pc);
            // This rejects an instruction whose last bytes would pass the end of the code hunk's
            // data.
            if (!i.valid || pc + i.size > hf.hunks.get(0).base + hf.hunks.get(0).data.length
                    || (tentative && (!plausible(i) || relocInside(pc, i.size)))) {
                // A heuristic root is all or nothing: returning here skips the commit loop, so
                // code and work are left untouched. A sure root breaks instead and keeps the valid
                // prefix already decoded.
                if (tentative) return false;   // bruit probable : on ne marque rien
                break;
            }
            path.add(i);
            // This caps the cost of a heuristic root: over 4000 instructions the whole path is
            // dropped.
            if (tentative && path.size() > 4000) {
                // chemin trop long pour une racine incertaine : rejeté
                return false;
            }
            pc += i.size;
            if (i.endsFlow) break;
        }
        // chemin accepté : on le valide
        for (Disasm68k.Insn i : path) {
            code.put(i.addr, i);
            if (i.branchTarget >= 0 && inCodeHunk(i.branchTarget)) work.add(i.branchTarget);
        }
        return true;
    }

    /**
     * analyse : flux depuis l'entrée, puis racines candidates tirées des références des
     * LEA/PEA/MOVE.L et des pointeurs relogés, puis comblement des trous, jusqu'à stabilisation.
     */
    public void analyze() {
        Deque<Integer> work = new ArrayDeque<>();
        // racine d'entrée : le début du code
        work.add(hf.hunks.get(0).base);
        boolean changed = true;
        // Each candidate address is tried once across all passes. A rejected seed is never
        // retried, which lets the outer loop reach a pass with no change and stop.
        Set<Integer> tried = new HashSet<>();
        while (changed) {
            changed = false;
            while (!work.isEmpty()) {
                int a = work.poll();
                if (!code.containsKey(a)) trace(a, work, false);
            }
            // candidats non sûrs : références des LEA/PEA/MOVE.L, puis pointeurs relogés
            List<Integer> seeds = new ArrayList<>();
            for (Disasm68k.Insn i : code.values()) {
                String m = i.mnemonic;
                if (!(m.equals("lea") || m.equals("pea") || m.startsWith("move.l") || m.startsWith("movea.l")))
                    continue;
                for (int r : i.refs)
                    if (inCodeHunk(r) && !code.containsKey(r) && tried.add(r)) seeds.add(r);
            }
            for (int r : relocs) {              // pointeur relogé hors du code connu
                int v = be32(r);
                // The pointer is skipped when its own address is an instruction start, and the
                // read value becomes the seed, not the reloc address.
                if (inCodeHunk(v) && !code.containsKey(v) && !code.containsKey(r) && tried.add(v))
                    seeds.add(v);
            }
            // chaque candidat est essayé en mode non sûr
            for (int s : seeds) if (trace(s, work, true)) changed = true;
            // Gap filling runs only when no seed succeeded in this pass. Branch targets it queues
            // are drained at the start of the next pass.
            if (!changed) changed = fillGaps(work);
        }

        // étiquettes : références des instructions + pointeurs de reloc hors du code
        for (Disasm68k.Insn i : code.values()) labels.addAll(i.refs);
        for (int r : relocs) {
            int v = be32(r);
            // The pointed-to value becomes a label even outside the code hunk. The labeler in
            // render limits names to the linked image.
            if (!code.containsKey(r)) labels.add(v); // un reloc mis en étiquette
        }
    }

    /**
     * Cherche les trous qui suivent immédiatement une instruction terminant le flux et y valide
     * les séquences d'au moins quatre instructions plausibles qui se déroulent jusqu'à une fin de
     * flux (autre qu'un bra.b). Une séquence invalide, implausible ou qui recouvre un reloc est
     * rejetée.
     */
    private boolean fillGaps(Deque<Integer> work) {
        HunkFile.Hunk h = hf.hunks.get(0);
        int end = h.base + h.data.length;
        boolean any = false;
        int pc = h.base;
        while (pc < end) {
            Disasm68k.Insn c = code.get(pc);
            if (c != null) { pc += c.size; continue; }
            // début de trou : juste après une instruction qui termine le flux
            Disasm68k.Insn prev = code.floorEntry(pc - 1) == null ? null
                    : code.floorEntry(pc - 1).getValue();
            // A gap is explored only if the instruction just before it ends exactly at pc and ends
            // the flow. Otherwise the loop only steps forward by words.
            boolean gapStart = prev != null && prev.addr + prev.size == pc && prev.endsFlow;
            int p = pc;
            // les mots 0000 en début de trou sont du remplissage : on les saute
            if (gapStart) {
                // Leading zero words are skipped as padding, so a 0000 word never starts a
                // candidate sequence.
                while (p + 2 <= end && img[p - base] == 0 && img[p - base + 1] == 0 && !code.containsKey(p))
                    p += 2;
            }
            List<Disasm68k.Insn> path = new ArrayList<>();
            boolean ok = false;
            while (gapStart && p < end && !code.containsKey(p)) {
                Disasm68k.Insn i = dis.decode(p);
                if (!i.valid || p + i.size > end || relocInside(p, i.size) || !plausible(i)) break;
                path.add(i);
                p += i.size;
                if (i.endsFlow) {
                    // The sequence is kept only if it has at least four instructions and ends on
                    // something other than bra.b. A sequence that stops for any other reason
                    // leaves ok false.
                    ok = path.size() >= 4 && !i.mnemonic.startsWith("bra.b");
                    break;
                }
            }
            if (ok) {
                for (Disasm68k.Insn i : path) {
                    code.put(i.addr, i);
                    if (i.branchTarget >= 0 && inCodeHunk(i.branchTarget)) work.add(i.branchTarget);
                }
                any = true;
                pc = p;
            } else {
                // séquence rejetée : on repart d'un mot plus loin
                pc += 2;
            }
        }
        return any;
    }

    /** mnémoniques rares, signe probable d'un décodage de données */
    private static final Pattern RARE = Pattern.compile(
            "^(bf\\w+|cas|cas2|cmp2|chk2|chk|moves|movep|pack|unpk|abcd|sbcd|nbcd|trap\\w\\w.*|"
          + "bkpt|rtd|rtm|stop|reset|illegal|link\\.l|movec|tas|negx|addx|subx|roxl|roxr|"
          + "divs\\.l|divu\\.l|divsl\\.l|divul\\.l|dc\\.w)(\\..*)?$");

    /**
     * Vrai si une instruction décodée ressemble à du code de routine 68000 :
     * pas de mnémonique rare ni d'accès à usp/sr, pas de branchement vers une adresse impaire
     * ou hors du code, et toute autre référence tombe dans l'image, dans les registres matériels
     * (custom chips, CIA) ou dans la mémoire basse.
     */
    private boolean plausible(Disasm68k.Insn i) {
        if (RARE.matcher(i.mnemonic).matches()
                || i.operands.contains("usp") || i.operands.contains(",sr")) return false;
        if (i.branchTarget >= 0
                && (!inCodeHunk(i.branchTarget) || (i.branchTarget & 1) != 0)) return false;
        for (int r : i.refs) {
            // The branch target was already checked above, and must be even and inside the code
            // hunk.
            if (r == i.branchTarget) continue;
            boolean inImage = r >= base && r < hf.imageEnd();
            // Besides the image, only the custom chip range 0xDFF000-0xDFF1FF, the CIA range
            // 0xBFD000-0xBFEFFF and the first 0x400 bytes count as plausible references.
            boolean hw = (r >= 0x00DFF000 && r < 0x00DFF200) || (r >= 0x00BFD000 && r < 0x00BFF000);
            boolean low = r >= 0 && r < 0x400;
            if (!inImage && !hw && !low) return false;
        }
        return true;
    }

    /** vrai si un reloc commence au début de l'instruction ou déborde de sa fin */
    private boolean relocInside(int at, int size) {
        for (int k = at; k < at + size; k++)
            if (relocs.contains(k) && (k != at && k + 4 <= at + size ? false : true)) return true;
        return false;
    }

    /**
     * Reads a big-endian long at a linked address. The address must lie at least four bytes before
     * the end of the image.
     */
    private int be32(int a) {
        int o = a - base;
        return ((img[o] & 0xFF) << 24) | ((img[o + 1] & 0xFF) << 16) | ((img[o + 2] & 0xFF) << 8) | (img[o + 3] & 0xFF);
    }

    public Map<Integer, Disasm68k.Insn> codeMap() { return code; }

    /** sortie texte façon vasmm68k (mot-clés, section…) */
    public String render(String title) {
        StringBuilder sb = new StringBuilder();
        int lo = hf.hunks.get(0).base, hi = hf.imageEnd();
        dis.setLabeler(a -> labels.contains(a) && a >= lo && a < hi ? String.format("L%06x", a) : null);
        sb.append("; ").append(title).append('\n');
        sb.append("; désassemblé par fears.disasm (68000/68020), image liée à 0x")
          .append(Integer.toHexString(base)).append('\n');
        int codeBytes = code.values().stream().mapToInt(i -> i.size).sum();
        sb.append(String.format("; %d instructions atteintes (%d octets de code)%n", code.size(), codeBytes));
        for (HunkFile.Hunk h : hf.hunks)
            sb.append(String.format("; hunk %d %s %s : 0x%06x, %d octets (%d initialisés)%n",
                    h.index, h.typeName(), h.memName(), h.base, h.allocSize, h.data.length));

        for (HunkFile.Hunk h : hf.hunks) {
            sb.append(String.format("%n\tsection hunk%d,%s%n", h.index,
                    h.data.length == 0 ? "bss" : (h.index == 0 ? "code" : "data")));
            if (h.data.length == 0) {
                // BSS : pas d'image, mais des étiquettes + une réserve d'octets
                for (int a : labels)
                    if (a >= h.base && a < h.base + h.allocSize)
                        sb.append(String.format("L%06x\tequ\t$%06x\t; +%d dans le BSS%n", a, a, a - h.base));
                sb.append(String.format("\tds.b\t%d%n", h.allocSize));
                continue;
            }
            int end = h.base + h.data.length;
            int pc = h.base;
            while (pc < end) {
                Disasm68k.Insn i = code.get(pc);
                if (i != null) {
                    if (labels.contains(pc)) sb.append(String.format("L%06x:%n", pc));
                    // re-décode pour l'affichage avec les étiquettes
                    Disasm68k.Insn r = dis.decode(pc);
                    StringBuilder hex = new StringBuilder();
                    // At most 10 bytes are shown as hex per instruction.
                    for (int k = 0; k < Math.min(r.size, 10); k++)
                        hex.append(String.format("%02x", img[pc - base + k] & 0xFF));
                    String rel = "";
                    for (int k = pc; k < pc + r.size; k++)
                        if (relocs.contains(k)) { rel = " ; reloc"; break; }
                    sb.append(String.format("\t%-10s %-24s ; %06x %s%s%n", r.mnemonic, r.operands,
                            pc, hex, rel));
                    pc += r.size;
                } else {
                    // donnée : on accumule jusqu'à la prochaine étiquette ou instruction connue (16 octets au plus)
                    int stop = pc + 1;
                    while (stop < end && !code.containsKey(stop) && !labels.contains(stop)
                            && stop - pc < 16) stop++;
                    if (labels.contains(pc)) sb.append(String.format("L%06x:%n", pc));
                    // A reloc whose four bytes would run past the hunk's data falls back to dc.b.
                    if (relocs.contains(pc) && pc + 4 <= end) {
                        int v = be32(pc);
                        sb.append(String.format("\tdc.l\t%s\t\t; %06x pointeur%n",
                                labels.contains(v) ? String.format("L%06x", v) : String.format("$%x", v), pc));
                        pc += 4;
                    } else {
                        // coupe si un pointeur (reloc) tombe à l'intérieur du bloc de données
                        for (int k = pc + 1; k < stop; k++) if (relocs.contains(k)) { stop = k; break; }
                        StringBuilder bytes = new StringBuilder(), ascii = new StringBuilder();
                        for (int k = pc; k < stop; k++) {
                            int b = img[k - base] & 0xFF;
                            if (bytes.length() > 0) bytes.append(',');
                            bytes.append(String.format("$%02x", b));
                            ascii.append(b >= 0x20 && b < 0x7F ? (char) b : '.');
                        }
                        sb.append(String.format("\tdc.b\t%-64s ; %06x %s%n", bytes, pc, ascii));
                        pc = stop;
                    }
                }
            }
            // réserve non initialisée après les données : étiquettes + ds.b jusqu'à la taille allouée
            while (pc < h.base + h.allocSize) {
                int stop = pc + 1;
                while (stop < h.base + h.allocSize && !labels.contains(stop)) stop++;
                if (labels.contains(pc)) sb.append(String.format("L%06x:%n", pc));
                sb.append(String.format("\tds.b\t%d%n", stop - pc));
                pc = stop;
            }
        }
        return sb.toString();
    }

    /** désassemble un exécutable hunk dans un fichier et rend le nombre d'instructions atteintes */
    public static int write(byte[] exe, String title, Path out) throws IOException {
        HunkFile hf = HunkFile.parse(exe);
        // The image is linked at 0x10000, and the listing's addresses and labels follow from that
        // base.
        DisasmListing l = new DisasmListing(hf, 0x10000);
        l.analyze();
        Files.writeString(out, l.render(title));
        return l.code.size();
    }

    public static void main(String[] args) throws IOException {
        if (args.length < 2) {
            System.err.println("usage : DisasmListing <exécutable hunk> <sortie.s>");
            System.exit(1);
        }
        byte[] d = Files.readAllBytes(Path.of(args[0]));
        int n = write(d, Path.of(args[0]).getFileName().toString(), Path.of(args[1]));
        System.out.println(n + " instructions");
    }
}
