/*
 * Decodes big-endian 68000-family instruction words from a byte array whose first byte sits at
 * address base, one instruction per decode call, into an Insn holding mnemonic and operand text,
 * byte length, the addresses it mentions, any branch target and whether execution falls through.
 * decode resets the shared cursor fields pc and cur, then decodeOne dispatches on the top four
 * opcode bits to a group handler. Handlers pull extension words through nextWord and nextLong,
 * which advance pc, and format effective addresses through ea, which first checks the mode against
 * an allowed-mode mask. Any rejected encoding or read outside the image throws Bad, which decode
 * turns into a two-byte dc.w of the first word. Because pc and cur are instance fields, calls on
 * one instance must not overlap.
 */
package fears.disasm;

import java.util.ArrayList;
import java.util.List;

/**
 * Disassembler for 68000-family (up to 68030) machine code held in a memory
 * image mapped at a base address.
 */
public final class Disasm68k {

    /** One decoded instruction plus the control-flow/data references it makes. */
    public static final class Insn {
        public final int addr;
        /**
         * Number of bytes consumed, set by decode from how far pc advanced: 2 for a bare opcode,
         * more for each extension word read.
         */
        public int size;
        public String mnemonic;
        public String operands = "";
        /**
         * Every address formatted through addrRef, in the order the operands were decoded, whether
         * or not the labeler named it.
         */
        public final List<Integer> refs = new ArrayList<>();
        /**
         * Stays -1 unless set by a Bcc/BRA/BSR, a DBcc, or a JMP/JSR whose operand is absolute or
         * (d16,pc).
         */
        public int branchTarget = -1;
        /**
         * True when execution never continues at the next instruction: bra, rts, rte, rtr, rtd and
         * jmp.
         */
        public boolean endsFlow;
        /**
         * False only for the dc.w fallback produced when decoding fails.
         */
        public boolean valid = true;

        Insn(int addr) { this.addr = addr; }
        @Override public String toString() {
            return operands.isEmpty() ? mnemonic : mnemonic + " " + operands;
        }
    }

    /**
     * Returns a symbolic name for an address, or null to print it in hex.
     */
    public interface Labeler { String label(int addr); }

    private final byte[] mem;
    private final int base;
    /**
     * Default names nothing, so every address prints as hex until setLabeler is called.
     */
    private Labeler labeler = a -> null;

    /**
     * Address of the next word to read; starts at the instruction address and moves forward with
     * every extension word.
     */
    private int pc;
    /**
     * Instruction being filled in; set, addrRef and the branch code write into it.
     */
    private Insn cur;

    public Disasm68k(byte[] mem, int base) { this.mem = mem; this.base = base; }
    public void setLabeler(Labeler l) { labeler = l; }

    private static final class Bad extends RuntimeException {
        /**
         * No message, no cause, suppression off and no stack trace, so throwing it stays cheap
         * even though every rejected encoding takes this path.
         */
        Bad() { super(null, null, false, false); }
    }

    private int nextWord() {
        // pc is an absolute address, so it is turned into an array offset and checked before pc
        // moves; a failed read leaves pc unchanged.
        int off = pc - base;
        if (off < 0 || off + 2 > mem.length) throw new Bad();
        pc += 2;
        // Big-endian: bytes 0x4e then 0x75 give 0x4e75, always in the range 0..0xffff.
        return ((mem[off] & 0xff) << 8) | (mem[off + 1] & 0xff);
    }

    private int nextLong() {
        // Java evaluates the left operand first, so the word at the lower address becomes the high
        // half; the result may be negative.
        return (nextWord() << 16) | nextWord();
    }

    /** Decode one instruction at addr.  Undecodable words become dc.w. */
    public Insn decode(int addr) {
        cur = new Insn(addr);
        // The address of the opcode word itself; pc-relative and branch targets are computed from
        // pc as it advances past this point.
        pc = addr;
        try {
            decodeOne(nextWord());
        } catch (Bad b) {
            cur.valid = false;
        }
        // The fallback re-reads only the first word, discarding anything the partial decode read
        // or recorded.
        if (!cur.valid) {
            pc = addr;
            int op;
            try {
                op = nextWord();
            } catch (Bad b) {
                // Even the opcode word lies outside the image, so the fallback prints dc.w $0 but
                // still claims two bytes, letting callers step past it.
                op = 0;
            }
            // A fresh Insn drops refs, branchTarget and endsFlow gathered before the decode
            // failed.
            cur = new Insn(addr);
            cur.mnemonic = "dc.w";
            cur.operands = hex16(op);
            cur.valid = false;
            pc = addr + 2;
        }
        cur.size = pc - addr;
        return cur;
    }

    // ---- formatting -----------------------------------------------------

    private static String hex(int v) { return "$" + Integer.toHexString(v); }
    /**
     * Masks to 16 bits so a negative value such as 0xffff8000 prints as $8000, not eight digits.
     */
    private static String hex16(int v) { return "$" + Integer.toHexString(v & 0xffff); }

    /**
     * Signed hex for displacements: -4 gives -$4 and 16 gives $10.
     */
    private static String sdisp(int v) {
        return v < 0 ? "-$" + Integer.toHexString(-v)
                     : "$" + Integer.toHexString(v);
    }

    private String addrRef(int target) {
        // The target is recorded before labeling, so refs lists every formatted address, named or
        // not.
        cur.refs.add(target);
        String lb = labeler.label(target);
        return lb != null ? lb : hex(target);
    }

    // ---- operation groups ----------------------------------------------

    private static final String[] SZ = { ".b", ".w", ".l" };
    /**
     * Indexed by the 4-bit condition field; entries 0 and 1 read t and f, and branch and group5
     * substitute bra, bsr and dbra for them.
     */
    private static final String[] CC = {
        "t", "f", "hi", "ls", "cc", "cs", "ne", "eq",
        "vc", "vs", "pl", "mi", "ge", "lt", "gt", "le"
    };

    private static final int SZ_B = 0;
    private static final int SZ_W = 1;
    private static final int SZ_L = 2;

    // EA mode bits, as produced by modeBit, and the usual EA categories.
    private static final int M_DN = 1;
    private static final int M_AN = 1 << 1;
    private static final int M_IND = 1 << 2;
    private static final int M_POST = 1 << 3;
    private static final int M_PRE = 1 << 4;
    private static final int M_D16 = 1 << 5;
    private static final int M_IDX = 1 << 6;
    private static final int M_ABSW = 1 << 7;
    private static final int M_ABSL = 1 << 8;
    private static final int M_PCD = 1 << 9;
    private static final int M_PCI = 1 << 10;
    private static final int M_IMM = 1 << 11;
    private static final int ALL = (1 << 12) - 1;
    private static final int DATA = ALL & ~M_AN;
    private static final int MEM = ALL & ~(M_DN | M_AN);
    private static final int ALTER = ALL & ~(M_PCD | M_PCI | M_IMM);
    private static final int DATA_ALT = ALTER & ~M_AN;
    private static final int MEM_ALT = ALTER & ~(M_DN | M_AN);
    private static final int CTRL = M_IND | M_D16 | M_IDX | M_ABSW | M_ABSL | M_PCD | M_PCI;
    private static final int CTRL_ALT = CTRL & ~(M_PCD | M_PCI);

    private void set(String m, String o) { cur.mnemonic = m; cur.operands = o; }

    private static Bad bad() { return new Bad(); }

    /**
     * Mode 7 with register field 5, 6 or 7 maps to 0, which no mask contains, so check always
     * rejects it.
     */
    private static int modeBit(int mode, int reg) {
        if (mode < 7) return 1 << mode;
        return switch (reg) {
            case 0 -> M_ABSW;
            case 1 -> M_ABSL;
            case 2 -> M_PCD;
            case 3 -> M_PCI;
            case 4 -> M_IMM;
            default -> 0;
        };
    }

    /**
     * Throws Bad when the addressing mode is not in the allowed mask, which sends decode into its
     * dc.w fallback.
     */
    private void check(int mode, int reg, int allowed) {
        if ((modeBit(mode, reg) & allowed) == 0) throw bad();
    }

    private String ea(int mode, int reg, int size, int allowed) {
        check(mode, reg, allowed);
        return ea(mode, reg, size);
    }

    /**
     * Reads any extension words for the operand as it formats it, so callers must format operands
     * in the order their extension words appear after the opcode.
     */
    private String ea(int mode, int reg, int size) {
        return switch (mode) {
            case 0 -> "d" + reg;
            case 1 -> "a" + reg;
            case 2 -> "(a" + reg + ")";
            case 3 -> "(a" + reg + ")+";
            case 4 -> "-(a" + reg + ")";
            case 5 -> sdisp((short) nextWord()) + "(a" + reg + ")";
            // The -1 marks an address-register base; indexed treats any pcBase of zero or more as
            // pc-relative.
            case 6 -> indexed("a" + reg, -1);
            default -> switch (reg) {
                case 0 -> addrRef((short) nextWord()) + ".w";
                case 1 -> addrRef(nextLong()) + ".l";
                case 2 -> {
                    // The displacement is relative to the address of the extension word, taken
                    // before nextWord advances pc: at $1000 with a $0010 word at $1002 the target
                    // is $1012.
                    int extAddr = pc;
                    yield addrRef(extAddr + (short) nextWord()) + "(pc)";
                }
                case 3 -> indexed("pc", pc);
                // size picks how many immediate bytes follow: one word for byte and word, two
                // words for long.
                case 4 -> switch (size) {
                    case SZ_B -> "#" + hex(immByte());
                    case SZ_W -> "#" + hex(nextWord());
                    default -> "#" + hex(nextLong());
                };
                default -> throw bad();
            };
        };
    }

    private int immByte() {
        int w = nextWord();
        // The byte sits in the low half of a word whose high half must be $00 or $ff: $00ff gives
        // $ff and $ff80 gives $80, but $0180 is rejected.
        if ((w & 0xff00) != 0 && (w & 0xff00) != 0xff00) throw bad();
        return w & 0xff;
    }

    /** Full 68020 indexed/memory-indirect addressing, with its size rules enforced. */
    private String indexed(String baseReg, int pcBase) {
        // Extension word layout: bit 15 index type (a/d), bits 12-14 index register, bit 11 long
        // index, bits 9-10 scale, bit 8 full format.
        int ext = nextWord();
        String idx = ((ext & 0x8000) != 0 ? "a" : "d") + ((ext >> 12) & 7)
                + ((ext & 0x800) != 0 ? ".l" : ".w");
        int scale = (ext >> 9) & 3;
        // Scale field 1, 2 or 3 prints *2, *4 or *8; 0 adds nothing.
        if (scale != 0) idx += "*" + (1 << scale);
        if ((ext & 0x100) == 0) {
            // Classic brief extension word.
            int d8 = (byte) ext;
            return pcBase >= 0
                    ? addrRef(pcBase + d8) + "(pc," + idx + ")"
                    : sdisp(d8) + "(" + baseReg + "," + idx + ")";
        }
        // Full format: bit 7 suppresses the base, bit 6 the index, bits 4-5 give base displacement
        // size, bit 3 must be zero and bits 0-2 select memory indirection.
        boolean bs = (ext & 0x80) != 0, is = (ext & 0x40) != 0;
        int bdSize = (ext >> 4) & 3;     // 1 null, 2 word, 3 long
        int iisMode = ext & 7;
        // Size 0 is reserved and a set bit 3 is rejected, so any such word makes the whole
        // instruction a dc.w.
        if (bdSize == 0 || (ext & 8) != 0) throw bad();
        int bd = switch (bdSize) {
            case 2 -> (short) nextWord();
            case 3 -> nextLong();
            default -> 0;
        };
        // With an unsuppressed pc base the displacement is printed as the absolute target through
        // addrRef, even when it is null and the target is the extension word itself.
        String d = pcBase >= 0 && !bs ? addrRef(pcBase + bd) : (bdSize == 1 ? "" : sdisp(bd));
        // A suppressed pc base prints zpc to keep the operand pc-flavored, while a suppressed
        // address-register base prints nothing.
        String b = bs ? (pcBase >= 0 ? "zpc" : "") : (pcBase >= 0 ? "pc" : baseReg);
        String i = is ? "" : idx;
        // With the index suppressed only selectors 0 to 3 are accepted.
        if (is && iisMode > 3) throw bad();
        // Example: ext $0120 followed by $0010 on a0 is full format, word displacement, index
        // d0.w, no indirection, giving ($10,a0,d0.w).
        if (iisMode == 0) return "(" + join(d, b, i) + ")";

        // Selectors 1-3 and 5-7 mean null, word or long outer displacement in the low two bits.
        int outerSize = iisMode & 3;
        int od = switch (outerSize) {
            case 2 -> (short) nextWord();
            case 3 -> nextLong();
            default -> 0;
        };
        String o = outerSize <= 1 ? "" : sdisp(od);
        // Selector 4 is rejected; it has no outer displacement, so nothing extra was read before
        // the throw.
        if (iisMode == 4) throw bad();
        // Selectors 1-3 put the index inside the brackets (pre-indexed), 5-7 put it after them
        // (post-indexed).
        return iisMode < 4
                ? "([" + join(d, b, i) + "]" + (o.isEmpty() ? "" : "," + o) + ")"
                : "([" + join(d, b) + "]," + join(i, o) + ")";
    }

    /**
     * Joins with commas while skipping null or empty parts, so join("", "a0", "d1.w") gives
     * a0,d1.w without a stray comma.
     */
    private static String join(String... parts) {
        StringBuilder sb = new StringBuilder();
        for (String p : parts) {
            if (p == null || p.isEmpty()) continue;
            if (sb.length() > 0) sb.append(',');
            sb.append(p);
        }
        return sb.toString();
    }

    private static int mode(int op) { return (op >> 3) & 7; }
    private static int reg(int op)  { return op & 7; }

    /** 00=byte, 01=word, 10=long; 11 is not a valid size. */
    private static int size2(int op) {
        // For example op $0640 gives (0x640 >> 6) & 3 = 1, a word.
        int s = (op >> 6) & 3;
        if (s == 3) throw bad();
        return s;
    }

    private String eaOp(int op, int size, int allowed) {
        return ea(mode(op), reg(op), size, allowed);
    }

    private void decodeOne(int op) {
        // The top four bits pick the group; lines $a and $f fall to default and end up as dc.w.
        switch (op >>> 12) {
            case 0x0 -> group0(op);
            case 0x1 -> move(op, SZ_B);
            case 0x2 -> move(op, SZ_L);
            case 0x3 -> move(op, SZ_W);
            case 0x4 -> group4(op);
            case 0x5 -> group5(op);
            case 0x6 -> branch(op);
            case 0x7 -> {
                // Bit 8 must be clear; $7005 gives moveq #$5,d0 and $70ff gives moveq #-$1,d0.
                if ((op & 0x100) != 0) throw bad();
                set("moveq", "#" + sdisp((byte) op) + ",d" + ((op >> 9) & 7));
            }
            case 0x8 -> group8(op);
            case 0x9 -> addSub(op, "sub");
            case 0xb -> groupB(op);
            case 0xc -> groupC(op);
            case 0xd -> addSub(op, "add");
            case 0xe -> groupE(op);
            default -> throw bad();
        }
    }

    private void move(int op, int size) {
        // The destination stores register and mode in swapped order, register in bits 9-11 and
        // mode in bits 6-8.
        int dmode = (op >> 6) & 7, dreg = (op >> 9) & 7;
        // The source is decoded first because its extension words come before the destination's; a
        // byte source may not be an address register.
        String src = ea(mode(op), reg(op), size, size == SZ_B ? DATA : ALL);
        if (dmode == 1) {
            if (size == SZ_B) throw bad();
            set("movea" + SZ[size], src + ",a" + dreg);
            return;
        }
        String dst = ea(dmode, dreg, size, DATA_ALT);
        set("move" + SZ[size], src + "," + dst);
    }

    private void group0(int op) {
        // With bit 8 set the register in bits 9-11 is the bit number or MOVEP data register.
        if ((op & 0x100) != 0) {
            // Bit operations and MOVEP.
            if (mode(op) == 1) {
                // Bit 7 chooses register-to-memory, bit 6 long transfers; the (d16,An) operand is
                // formatted here rather than through ea.
                int dreg = (op >> 9) & 7, ar = reg(op);
                String sz = (op & 0x40) != 0 ? ".l" : ".w";
                String m = sdisp((short) nextWord()) + "(a" + ar + ")";
                if ((op & 0x80) != 0) set("movep" + sz, "d" + dreg + "," + m);
                else set("movep" + sz, m + ",d" + dreg);
                return;
            }
            String[] bn = { "btst", "bchg", "bclr", "bset" };
            int t = (op >> 6) & 3;
            // btst only reads its operand, so it accepts any data mode; bchg, bclr and bset need
            // an alterable one.
            String dst = eaOp(op, SZ_B, t == 0 ? DATA : DATA_ALT);
            set(bn[t], "d" + ((op >> 9) & 7) + "," + dst);
            return;
        }
        int hi = (op >> 9) & 7;
        // Static bit operations are matched before CHK2, CAS and MOVES, and the bit number word is
        // read before the operand's extension words, matching the encoding.
        if (hi == 4) {
            String[] bn = { "btst", "bchg", "bclr", "bset" };
            int t = (op >> 6) & 3;
            int ext = nextWord();
            if ((ext & 0xff00) != 0) throw bad();
            int bit = ext & 0xff;
            String dst = eaOp(op, SZ_B, t == 0 ? DATA & ~M_IMM : DATA_ALT);
            set(bn[t], "#" + bit + "," + dst);
            return;
        }
        // CHK2/CMP2.
        if ((op & 0xf9c0) == 0x00c0 && hi <= 2) {
            int sz = (op >> 9) & 3;
            int ext = nextWord();
            if ((ext & 0x7ff) != 0) throw bad();
            String r = ((ext & 0x8000) != 0 ? "a" : "d") + ((ext >> 12) & 7);
            String e = eaOp(op, sz, CTRL);
            set(((ext & 0x800) != 0 ? "chk2" : "cmp2") + SZ[sz], e + "," + r);
            return;
        }
        // CAS.
        if ((op & 0xf9c0) == 0x08c0 && hi >= 5) {
            int sz = ((op >> 9) & 3) - 1;
            int ext = nextWord();
            if ((ext & 0xfe38) != 0) throw bad();
            // The first register comes from extension bits 0-2 and the second from bits 6-8.
            String e = eaOp(op, sz, MEM_ALT);
            set("cas" + SZ[sz], "d" + (ext & 7) + ",d" + ((ext >> 6) & 7) + "," + e);
            return;
        }
        // MOVES.
        if (hi == 7) {
            int sz = size2(op);
            int ext = nextWord();
            if ((ext & 0x7ff) != 0) throw bad();
            String r = ((ext & 0x8000) != 0 ? "a" : "d") + ((ext >> 12) & 7);
            String e = eaOp(op, sz, MEM_ALT);
            set("moves" + SZ[sz], (ext & 0x800) != 0 ? r + "," + e : e + "," + r);
            return;
        }
        // ORI, ANDI, SUBI, ADDI, EORI, CMPI.
        String[] names = { "ori", "andi", "subi", "addi", null, "eori", "cmpi", null };
        String n = names[hi];
        if (n == null) throw bad();
        int sz = size2(op);
        // Mode 7 register 4 with ori, andi or eori targets the condition codes: byte size writes
        // ccr, word size writes sr, long is rejected.
        if (mode(op) == 7 && reg(op) == 4 && (hi == 0 || hi == 1 || hi == 5)) {
            switch (sz) {
                case SZ_B -> {
                    int imm = nextWord();
                    if ((imm & 0xff00) != 0) throw bad();
                    set(n, "#" + hex(imm) + ",ccr");
                }
                case SZ_W -> set(n, "#" + hex(nextWord()) + ",sr");
                default -> throw bad();
            }
            return;
        }
        // The immediate is read before the destination because it precedes the destination's
        // extension words.
        String imm = switch (sz) {
            case SZ_B -> "#" + hex(immByte());
            case SZ_W -> "#" + hex(nextWord());
            default -> "#" + hex(nextLong());
        };
        // cmpi only reads its destination, so it accepts any data mode except immediate, including
        // pc-relative.
        String dst = eaOp(op, sz, hi == 6 ? DATA & ~M_IMM : DATA_ALT);
        set(n + SZ[sz], imm + "," + dst);
    }

    /** Format a MOVEM list, allowing for pre-decrement's reversed storage. */
    private static String regList(int mask, boolean reversed) {
        // Pre-decrement masks run from a7 at bit 0 to d0 at bit 15; reversing the 32-bit value and
        // shifting right 16 restores d0 at bit 0.
        if (reversed) mask = Integer.reverse(mask) >>> 16;
        StringBuilder sb = new StringBuilder();
        for (int g = 0; g < 2; g++) {
            char p = g == 0 ? 'd' : 'a';
            for (int i = 0; i < 8;) {
                if ((mask & (1 << (g * 8 + i))) == 0) { i++; continue; }
                int j = i;
                while (j + 1 < 8 && (mask & (1 << (g * 8 + j + 1))) != 0) j++;
                if (sb.length() > 0) sb.append('/');
                sb.append(p).append(i);
                if (j > i) sb.append('-').append(p).append(j);
                i = j + 1;
            }
        }
        // An empty mask prints #0.
        return sb.length() == 0 ? "#0" : sb.toString();
    }

    private void group4(int op) {
        // Exact opcodes are matched first, and the masked tests below run in an order where
        // narrower patterns come before wider ones, such as swap and bkpt before pea, ext before
        // movem, extb before lea and link.l before nbcd.
        switch (op) {
            case 0x4afc -> { set("illegal", ""); return; }
            case 0x4e70 -> { set("reset", ""); return; }
            case 0x4e71 -> { set("nop", ""); return; }
            case 0x4e72 -> { set("stop", "#" + hex(nextWord())); return; }
            case 0x4e73 -> { set("rte", ""); cur.endsFlow = true; return; }
            case 0x4e74 -> { set("rtd", "#" + sdisp((short) nextWord())); cur.endsFlow = true; return; }
            case 0x4e75 -> { set("rts", ""); cur.endsFlow = true; return; }
            case 0x4e76 -> { set("trapv", ""); return; }
            case 0x4e77 -> { set("rtr", ""); cur.endsFlow = true; return; }
        }
        if ((op & 0xfff0) == 0x4e40) { set("trap", "#" + (op & 15)); return; }
        if ((op & 0xfff8) == 0x4e50) { set("link.w", "a" + reg(op) + ",#" + sdisp((short) nextWord())); return; }
        if ((op & 0xfff8) == 0x4808) { set("link.l", "a" + reg(op) + ",#" + sdisp(nextLong())); return; }
        if ((op & 0xfff8) == 0x4e58) { set("unlk", "a" + reg(op)); return; }
        if ((op & 0xfff0) == 0x4e60) {
            set("move.l", (op & 8) == 0 ? "a" + reg(op) + ",usp" : "usp,a" + reg(op));
            return;
        }
        if ((op & 0xfffe) == 0x4e7a) {
            int ext = nextWord();
            String r = ((ext & 0x8000) != 0 ? "a" : "d") + ((ext >> 12) & 7);
            // Control registers without a name here print as their 12-bit code in hex; bit 0 of
            // the opcode chooses the direction.
            String ctrl = switch (ext & 0xfff) {
                case 0 -> "sfc"; case 1 -> "dfc"; case 2 -> "cacr"; case 0x800 -> "usp";
                case 0x801 -> "vbr"; case 0x802 -> "caar"; case 0x803 -> "msp"; case 0x804 -> "isp";
                default -> hex(ext & 0xfff);
            };
            set("movec", (op & 1) == 0 ? ctrl + "," + r : r + "," + ctrl);
            return;
        }
        if ((op & 0xfff8) == 0x4840) { set("swap", "d" + reg(op)); return; }
        if ((op & 0xfff8) == 0x4848) { set("bkpt", "#" + reg(op)); return; }
        if ((op & 0xfff8) == 0x4880) { set("ext.w", "d" + reg(op)); return; }
        if ((op & 0xfff8) == 0x48c0) { set("ext.l", "d" + reg(op)); return; }
        if ((op & 0xfff8) == 0x49c0) { set("extb.l", "d" + reg(op)); return; }
        if ((op & 0xffc0) == 0x4ec0) {
            String e = eaOp(op, SZ_L, CTRL); set("jmp", e); cur.endsFlow = true;
            // A branch target is recorded only for abs.w, abs.l and (d16,pc); the operand's
            // address is the last ref added.
            if (mode(op) == 7 && reg(op) <= 2 && !cur.refs.isEmpty())
                cur.branchTarget = cur.refs.get(cur.refs.size() - 1);
            return;
        }
        if ((op & 0xffc0) == 0x4e80) {
            String e = eaOp(op, SZ_L, CTRL); set("jsr", e);
            if (mode(op) == 7 && reg(op) <= 2 && !cur.refs.isEmpty())
                cur.branchTarget = cur.refs.get(cur.refs.size() - 1);
            return;
        }
        if ((op & 0xffc0) == 0x4840) { set("pea", eaOp(op, SZ_L, CTRL)); return; }
        if ((op & 0xffc0) == 0x4800) { set("nbcd", eaOp(op, SZ_B, DATA_ALT)); return; }
        if ((op & 0xffc0) == 0x4ac0) { set("tas", eaOp(op, SZ_B, DATA_ALT)); return; }
        if ((op & 0xffc0) == 0x40c0) { set("move.w", "sr," + eaOp(op, SZ_W, DATA_ALT)); return; }
        if ((op & 0xffc0) == 0x42c0) { set("move.w", "ccr," + eaOp(op, SZ_W, DATA_ALT)); return; }
        if ((op & 0xffc0) == 0x44c0) { set("move.w", eaOp(op, SZ_W, DATA) + ",ccr"); return; }
        if ((op & 0xffc0) == 0x46c0) { set("move.w", eaOp(op, SZ_W, DATA) + ",sr"); return; }
        // Bit 10 selects memory-to-register; the mask word comes before any extension words of the
        // operand.
        if ((op & 0xfb80) == 0x4880) {
            boolean toReg = (op & 0x400) != 0;
            int sz = (op & 0x40) != 0 ? SZ_L : SZ_W;
            int mask = nextWord();
            if (toReg) {
                // Loading allows post-increment and pc-relative sources but never pre-decrement.
                String e = eaOp(op, sz, M_IND | M_POST | M_D16 | M_IDX | M_ABSW | M_ABSL | M_PCD | M_PCI);
                set("movem" + SZ[sz], e + "," + regList(mask, false));
            } else {
                String e = eaOp(op, sz, M_IND | M_PRE | M_D16 | M_IDX | M_ABSW | M_ABSL);
                set("movem" + SZ[sz], regList(mask, mode(op) == 4) + "," + e);
            }
            return;
        }
        if ((op & 0xff80) == 0x4c00) {
            int ext = nextWord();
            // Extension bits 15, 9-3 must be zero; bit 11 chooses signed, bit 10 the 64-bit form.
            if ((ext & 0x83f8) != 0) throw bad();
            boolean div = (op & 0x40) != 0, signed = (ext & 0x800) != 0, quad = (ext & 0x400) != 0;
            int dl = (ext >> 12) & 7, dh = ext & 7;
            String e = eaOp(op, SZ_L, DATA);
            String mn = (div ? "div" : "mul") + (signed ? "s" : "u");
            // A 32-bit divide with distinct registers keeps the remainder in dh and prints as
            // divsl.l or divul.l; the 64-bit form prints the register pair.
            if (div && !quad && dh != dl) set(mn + "l.l", e + ",d" + dh + ":d" + dl);
            else if (quad) set(mn + ".l", e + ",d" + dh + ":d" + dl);
            else set(mn + ".l", e + ",d" + dl);
            return;
        }
        if ((op & 0xf1c0) == 0x41c0) { set("lea", eaOp(op, SZ_L, CTRL) + ",a" + ((op >> 9) & 7)); return; }
        if ((op & 0xf140) == 0x4100) {
            // Bit 7 set means word size, clear means long.
            int sz = (op & 0x80) != 0 ? SZ_W : SZ_L;
            set("chk" + SZ[sz], eaOp(op, sz, DATA) + ",d" + ((op >> 9) & 7));
            return;
        }
        // Bits 8-11 select the single-operand operation; those with size field 3 were handled
        // above, and size2 rejects any that remain.
        int sub = (op >> 8) & 0xf;
        String mn = switch (sub) {
            case 0 -> "negx"; case 2 -> "clr"; case 4 -> "neg"; case 6 -> "not"; case 10 -> "tst";
            default -> null;
        };
        if (mn != null) {
            int sz = size2(op);
            set(mn + SZ[sz], eaOp(op, sz, sub == 10 ? ALL : DATA_ALT));
            return;
        }
        throw bad();
    }

    private void group5(int op) {
        // Size field 3 selects Scc, DBcc or TRAPcc instead of addq or subq.
        if ((op & 0xc0) == 0xc0) {
            int cc = (op >> 8) & 0xf;
            if (mode(op) == 1) {
                int extAddr = pc;
                // As with (d16,pc), the displacement counts from the extension word's address;
                // condition 1 prints dbra.
                int target = extAddr + (short) nextWord();
                set("db" + (cc == 1 ? "ra" : CC[cc]), "d" + reg(op) + "," + addrRef(target));
                cur.branchTarget = target;
                return;
            }
            // Register fields 2, 3 and 4 in mode 7 mean a word operand, a long operand or none.
            if (mode(op) == 7 && reg(op) >= 2 && reg(op) <= 4) {
                switch (reg(op)) {
                    case 2 -> set("trap" + CC[cc] + ".w", "#" + hex(nextWord()));
                    case 3 -> set("trap" + CC[cc] + ".l", "#" + hex(nextLong()));
                    default -> set("trap" + CC[cc], "");
                }
                return;
            }
            set("s" + CC[cc] + ".b", eaOp(op, SZ_B, DATA_ALT));
            return;
        }
        int sz = size2(op);
        int q = (op >> 9) & 7;
        // A count field of 0 means 8.
        if (q == 0) q = 8;
        // Address registers accept only word and long quick arithmetic.
        if (mode(op) == 1 && sz == SZ_B) throw bad();
        set(((op & 0x100) != 0 ? "subq" : "addq") + SZ[sz], "#" + q + "," + eaOp(op, sz, ALTER));
    }

    private void branch(int op) {
        int cc = (op >> 8) & 0xf;
        int extAddr = pc;
        // An 8-bit displacement of 0 means a word displacement follows and -1 ($ff) means a long
        // one follows.
        int disp = (byte) op;
        String suffix = ".b";
        if (disp == 0) { disp = (short) nextWord(); suffix = ".w"; }
        else if (disp == -1) { disp = nextLong(); suffix = ".l"; }
        // Targets count from the address after the opcode: $6004 at $1000 reaches $1006, and $6000
        // followed by $0010 at $1000 reaches $1012.
        int target = extAddr + disp;
        String mn = cc == 0 ? "bra" : (cc == 1 ? "bsr" : "b" + CC[cc]);
        set(mn + suffix, addrRef(target));
        cur.branchTarget = target;
        // Only bra ends flow; bsr and conditional branches fall through.
        if (cc == 0) cur.endsFlow = true;
    }

    private void group8(int op) {
        int dreg = (op >> 9) & 7;
        if ((op & 0x1c0) == 0x0c0) { set("divu.w", eaOp(op, SZ_W, DATA) + ",d" + dreg); return; }
        if ((op & 0x1c0) == 0x1c0) { set("divs.w", eaOp(op, SZ_W, DATA) + ",d" + dreg); return; }
        // Opmode bits with bits 4-5 clear give sbcd; bit 3 picks the register or pre-decrement
        // memory form.
        if ((op & 0x1f0) == 0x100) {
            set("sbcd", (op & 8) == 0 ? "d" + reg(op) + ",d" + dreg : "-(a" + reg(op) + "),-(a" + dreg + ")");
            return;
        }
        // Patterns $140 and $180 are pack and unpk; every remaining opmode is or, with divide
        // patterns already taken above.
        if ((op & 0x1f0) != 0x140 && (op & 0x1f0) != 0x180) { logic(op, "or"); return; }
        String mn = (op & 0x1f0) == 0x140 ? "pack" : "unpk";
        String ops = (op & 8) == 0 ? "d" + reg(op) + ",d" + dreg
                                   : "-(a" + reg(op) + "),-(a" + dreg + ")";
        set(mn, ops + ",#" + hex(nextWord()));
    }

    private void logic(int op, String mn) {
        int dreg = (op >> 9) & 7;
        int sz = size2(op);
        // Bit 8 clear reads the operand into Dn and accepts any data mode; set writes Dn into
        // memory and needs a memory alterable operand.
        if ((op & 0x100) == 0) set(mn + SZ[sz], eaOp(op, sz, DATA) + ",d" + dreg);
        else set(mn + SZ[sz], "d" + dreg + "," + eaOp(op, sz, MEM_ALT));
    }

    private void addSub(int op, String mn) {
        int r = (op >> 9) & 7, s = (op >> 6) & 3;
        // Size field 3 is adda or suba, with bit 8 choosing long.
        if (s == 3) {
            int sz = (op & 0x100) != 0 ? SZ_L : SZ_W;
            set(mn + "a" + SZ[sz], eaOp(op, sz, ALL) + ",a" + r);
            return;
        }
        // Bit 8 set with bits 4-5 clear is addx or subx; bit 3 picks the register or pre-decrement
        // memory form.
        if ((op & 0x130) == 0x100) {
            set(mn + "x" + SZ[s], (op & 8) == 0 ? "d" + reg(op) + ",d" + r
                                                 : "-(a" + reg(op) + "),-(a" + r + ")");
            return;
        }
        if ((op & 0x100) == 0) {
            // Byte operations cannot read an address register.
            if (s == SZ_B && mode(op) == 1) throw bad();
            set(mn + SZ[s], eaOp(op, s, ALL) + ",d" + r);
        } else {
            set(mn + SZ[s], "d" + r + "," + eaOp(op, s, MEM_ALT));
        }
    }

    private void groupB(int op) {
        int r = (op >> 9) & 7, s = (op >> 6) & 3;
        if (s == 3) {
            int sz = (op & 0x100) != 0 ? SZ_L : SZ_W;
            set("cmpa" + SZ[sz], eaOp(op, sz, ALL) + ",a" + r);
            return;
        }
        if ((op & 0x100) == 0) {
            if (s == SZ_B && mode(op) == 1) throw bad();
            set("cmp" + SZ[s], eaOp(op, s, ALL) + ",d" + r);
            return;
        }
        // With bit 8 set, mode 1 means cmpm rather than eor on an address register.
        if (mode(op) == 1) { set("cmpm" + SZ[s], "(a" + reg(op) + ")+,(a" + r + ")+"); return; }
        set("eor" + SZ[s], "d" + r + "," + eaOp(op, s, DATA_ALT));
    }

    private void groupC(int op) {
        int r = (op >> 9) & 7;
        if ((op & 0x1c0) == 0x0c0) { set("mulu.w", eaOp(op, SZ_W, DATA) + ",d" + r); return; }
        if ((op & 0x1c0) == 0x1c0) { set("muls.w", eaOp(op, SZ_W, DATA) + ",d" + r); return; }
        if ((op & 0x1f0) == 0x100) {
            set("abcd", (op & 8) == 0 ? "d" + reg(op) + ",d" + r : "-(a" + reg(op) + "),-(a" + r + ")");
            return;
        }
        // The three exg encodings swap data with data, address with address, or data with address;
        // anything else is and.
        switch (op & 0x1f8) {
            case 0x140 -> { set("exg", "d" + r + ",d" + reg(op)); return; }
            case 0x148 -> { set("exg", "a" + r + ",a" + reg(op)); return; }
            case 0x188 -> { set("exg", "d" + r + ",a" + reg(op)); return; }
        }
        logic(op, "and");
    }

    private void groupE(int op) {
        String[] names = { "as", "ls", "rox", "ro" };
        // Size field 3 is a one-bit memory shift unless bit 11 is set, which marks a 68020
        // bit-field instruction.
        if ((op & 0xc0) == 0xc0) {
            if ((op & 0x800) != 0) { bitfield(op); return; }
            int t = (op >> 9) & 3;
            set(names[t] + ((op & 0x100) != 0 ? "l" : "r") + ".w", eaOp(op, SZ_W, MEM_ALT));
            return;
        }
        // Bits 3-4 choose the shift type, bit 5 a register count, and an immediate count of 0
        // means 8.
        int sz = size2(op), t = (op >> 3) & 3, cnt = (op >> 9) & 7;
        String src = (op & 0x20) != 0 ? "d" + cnt : "#" + (cnt == 0 ? 8 : cnt);
        set(names[t] + ((op & 0x100) != 0 ? "l" : "r") + SZ[sz], src + ",d" + reg(op));
    }

    private void bitfield(int op) {
        String[] n = { "bftst", "bfextu", "bfchg", "bfexts", "bfclr", "bfffo", "bfset", "bfins" };
        int t = (op >> 8) & 7, ext = nextWord();
        // Offset comes from a register when bit 11 is set, otherwise from the 5-bit immediate in
        // bits 6-10.
        String off = (ext & 0x800) != 0 ? "d" + ((ext >> 6) & 7) : String.valueOf((ext >> 6) & 31);
        // A width field of 0 means 32.
        String wid = (ext & 0x20) != 0 ? "d" + (ext & 7) : String.valueOf(((ext & 31) == 0) ? 32 : (ext & 31));
        // bftst, bfextu, bfexts and bfffo only read the field, so they also accept pc-relative
        // operands; the others need control alterable ones.
        boolean readOnly = t == 0 || t == 1 || t == 3 || t == 5;
        String e = eaOp(op, SZ_L, (readOnly ? CTRL | M_DN : CTRL_ALT | M_DN)) + "{" + off + ":" + wid + "}";
        String dn = "d" + ((ext >> 12) & 7);
        // bfextu, bfexts and bfffo write Dn after the field, bfins reads Dn before it, and the
        // rest have no register operand.
        switch (t) {
            case 1, 3, 5 -> set(n[t], e + "," + dn);
            case 7 -> set(n[t], dn + "," + e);
            default -> set(n[t], e);
        }
    }
}
