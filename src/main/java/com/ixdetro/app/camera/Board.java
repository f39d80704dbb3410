/*
 * Converts a point in board millimetres into a scored Hit, using the radius for the ring and the
 * clockwise angle from the top for the sector. It also places the named calibration crossings on
 * the outermost double wire. Everything here is static, and the tables are shared constants.
 */
package com.ixdetro.app.camera;

import java.util.HashMap;
import java.util.Map;

/**
 * Dartboard geometry (dimensions in mm, with the double-out wire as the outer
 * edge) and scoring. Sector order starts at 20 at the top and proceeds
 * clockwise.
 */
public final class Board {
  private Board() {}

  // Ring radii (mm)
  public static final double R_BULLSEYE   = 6.35;
  public static final double R_OUTER_BULL = 15.9;
  public static final double R_TREBLE_IN  = 97.4;
  public static final double R_TREBLE_OUT = 107.4;
  public static final double R_DOUBLE_IN  = 160.0;  // inner wire of the scoring double
  public static final double R_DOUBLE_OUT = 170.0;  // outer edge of the scoring area

  /**
   * Index i covers the 18-degree wedge centred i*18 degrees clockwise from the top, so index 0
   * (20) spans -9 to 9 degrees.
   */
  public static final int[] SECTORS = {20, 1, 18, 4, 13, 6, 10, 15, 2, 17, 3, 19, 7,
      16, 8, 11, 14, 9, 12, 5};

  /** mm radii drawn on the calibration board, outer to inner. */
  public static final double[] DRAW_RADII = {R_DOUBLE_OUT, R_DOUBLE_IN,
      R_TREBLE_OUT, R_TREBLE_IN, R_OUTER_BULL, R_BULLSEYE};
  /** Angles in degrees of the calibration points on the double-out wire. */
  public static final Map<String, Double> CALIB_ANGLES = new HashMap<>();
  static {
    CALIB_ANGLES.put("20", 99.0);
    CALIB_ANGLES.put("3", 279.0);
    CALIB_ANGLES.put("11", 189.0);
    CALIB_ANGLES.put("6", 9.0);
    CALIB_ANGLES.put("9", 153.0);
    CALIB_ANGLES.put("15", 333.0);
  }

  /** Position of a calibration wire crossing in board coordinates, or null. */
  public static Pt calibPoint(String key) {
    Double a = CALIB_ANGLES.get(key);
    if (a == null) return null;
    // Angles run counterclockwise from +x with y up, the same convention score uses; e.g. key "6"
    // at 9 degrees gives about (167.9, 26.6). An unknown key returns null.
    double r = a * Math.PI / 180d;
    return new Pt(R_DOUBLE_OUT * Math.cos(r), R_DOUBLE_OUT * Math.sin(r));
  }

  public enum Ring { BULLSEYE, OUTER_BULL, INNER_SINGLE, TREBLE, OUTER_SINGLE, DOUBLE, MISS }

  /** Scored dart position. ring says where, number is the physical sector. */
  public static final class Hit {
    public final Ring ring;
    public final int number;   // 1..20, 25 for bull, 0 for a miss
    public final String label;
    public final int value;

    Hit(Ring ring, int number, String label, int value) {
      this.ring = ring;
      this.number = number;
      this.label = label;
      this.value = value;
    }

    public boolean isDouble() {
      // The inner bull counts as a double as well as the double ring.
      return ring == Ring.DOUBLE || ring == Ring.BULLSEYE;
    }

    @Override
    public String toString() {
      return label;
    }
  }

  /** board coords (mm) -> Hit. */
  public static Hit score(Pt b) {
    double r = Math.hypot(b.x, b.y);
    if (r <= R_BULLSEYE) return new Hit(Ring.BULLSEYE, 25, "BULL", 50);
    if (r <= R_OUTER_BULL) return new Hit(Ring.OUTER_BULL, 25, "25", 25);
    if (r > R_DOUBLE_OUT) return new Hit(Ring.MISS, 0, "MISS", 0);
    // Turns the counterclockwise-from-+x angle into degrees clockwise from the top, shifted by
    // half a wedge: (0,120) gives 90-90+9 = 9, index 0, sector 20, and (120,0) gives 99, index 5,
    // sector 6. The sum ranges from -81 to 279, so Java's % can leave it negative.
    double ang = (90 - Math.atan2(b.y, b.x) * 180 / Math.PI + 9) % 360;
    if (ang < 0) ang += 360;
    // The % 20 covers ang rounding to exactly 360 after the negative correction.
    int number = SECTORS[((int) (ang / 18)) % 20];
    // A radius exactly on a treble wire scores treble, and exactly on R_DOUBLE_IN or R_DOUBLE_OUT
    // scores double; e.g. r=100 at the top gives T20 worth 60.
    if (r < R_TREBLE_IN) return new Hit(Ring.INNER_SINGLE, number, String.valueOf(number), number);
    if (r <= R_TREBLE_OUT) return new Hit(Ring.TREBLE, number, "T" + number, number * 3);
    if (r < R_DOUBLE_IN) return new Hit(Ring.OUTER_SINGLE, number, String.valueOf(number), number);
    return new Hit(Ring.DOUBLE, number, "D" + number, number * 2);
  }

}
