package fears.menu;

import fears.extract.HunkFile;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;

/**
 * Image du programme Amiga telle que le chargeur la dépose en
 * mémoire : les segments liés à l'adresse fixe {@code $010000}.
 */
public final class LinkedImage {

  /** Adresse de la première case liée par le chargeur. */
  public static final int BASE = 0x010000;

  /** Octet qui clôt une page du menu dans la table de texte. */
  static final int END_OF_PAGE = 0xFF;

  private final byte[] image;

  LinkedImage(byte[] image) {
    this.image = image;
  }

  /** Charge l'image à partir de sa forme brute. */
  public static LinkedImage load(Path raw) throws IOException {
    HunkFile hunks = HunkFile.parse(Files.readAllBytes(raw));
    hunks.layout(BASE);
    return new LinkedImage(hunks.linkedImage());
  }

  public int u8(int address) {
    // Addresses are absolute; one below BASE or past the linked segments throws
    // ArrayIndexOutOfBoundsException.
    return image[address - BASE] & 0xFF;
  }

  public int s16(int address) {
    // Big-endian, high byte first; the cast sign-extends, so bytes FF FE give -2.
    return (short) ((u8(address) << 8) | u8(address + 1));
  }

  public int u16(int address) {
    return s16(address) & 0xFFFF;
  }

  public int u32(int address) {
    // Result is an int, so a long with the top bit set, such as $80000000, comes out negative.
    return (u16(address) << 16) | u16(address + 2);
  }

  void put8(int address, int value) {
    image[address - BASE] = (byte) value;
  }

  void put16(int address, int value) {
    put8(address, value >> 8);
    put8(address + 1, value);
  }

  void put32(int address, int value) {
    put16(address, value >>> 16);
    put16(address + 2, value);
  }

  /** Copie {@code length} octets d'une zone de l'image vers une autre. */
  void copy(int from, int to, int length) {
    System.arraycopy(image, from - BASE, image, to - BASE, length);
  }

  /** Chaîne terminée par un octet nul à l'adresse donnée. */
  public String string(int address) {
    int end = address;
    while (u8(end) != 0) end++;
    // ISO-8859-1 gives one char per byte, so the length equals the byte count before the
    // terminator.
    return new String(image, address - BASE, end - address, StandardCharsets.ISO_8859_1);
  }
}
