/*
 * Enumerates the selectable PDF417 compaction modes: automatic, text, byte and numeric.
 */
package cz.solvivel.citybee.qrCore.pdf417.encoder;

public enum Compaction {
  AUTO,
  TEXT,
  BYTE,
  NUMERIC
}
