/*
 * Groups attribute ids into int arrays, each paired with int fields that hold positions in the
 * array sharing their prefix, so an attribute is found by indexing the array with one of its own
 * position fields. Every field is public, static and not final, and the arrays can be written to,
 * so any change made at run time is seen by every reader. The name follows the hex of the first
 * element, e.g. ATTRS_7F040052_29 opens with 0x7F040052 = 2130968576 + 82 = 2130968658. A position
 * field with no initializer holds Java's default 0, which is the first slot.
 */
package app.resources;

/**
 * Attribute sets for styled views. Each set is named after the hex id of its first
 * attribute (plus its length where two sets share that attribute); the int fields
 * are positions of attributes within the set they are named after.
 */
public abstract class StyleableIds {

  /**
   * 29 entries. It shares its opening values with ATTRS_7F040052_6 but not its layout, so
   * 2130969883 sits at INDEX_26 here and at INDEX_4 there; a position is only right for the array
   * it is named after.
   */
  public static int[] ATTRS_7F040052_29 = {2130968658, 2130968665, 2130968666, 2130968909, 2130968910, 2130968911, 2130968912,
    2130968913, 2130968914, 2130968974, 2130969022, 2130969023, 2130969061, 2130969256, 2130969264, 2130969271,
    2130969272, 2130969277, 2130969297, 2130969327, 2130969460, 2130969592, 2130969694, 2130969714, 2130969715,
    2130969879, 2130969883, 2130970016, 2130970030};
  /**
   * Holds the default 0, which selects 2130968658. Positions 4 to 6, 8, 11, 16, 18, 19, 21, 23 and
   * 24 have no field of their own.
   */
  public static int ATTRS_7F040052_29_INDEX_0;
  public static int ATTRS_7F040052_29_INDEX_1 = 1;
  public static int ATTRS_7F040052_29_INDEX_2 = 2;
  public static int ATTRS_7F040052_29_INDEX_3 = 3;
  public static int ATTRS_7F040052_29_INDEX_7 = 7;
  public static int ATTRS_7F040052_29_INDEX_9 = 9;
  public static int ATTRS_7F040052_29_INDEX_10 = 10;
  public static int ATTRS_7F040052_29_INDEX_12 = 12;
  public static int ATTRS_7F040052_29_INDEX_13 = 13;
  public static int ATTRS_7F040052_29_INDEX_14 = 14;
  public static int ATTRS_7F040052_29_INDEX_15 = 15;
  public static int ATTRS_7F040052_29_INDEX_17 = 17;
  public static int ATTRS_7F040052_29_INDEX_20 = 20;
  public static int ATTRS_7F040052_29_INDEX_22 = 22;
  public static int ATTRS_7F040052_29_INDEX_25 = 25;
  public static int ATTRS_7F040052_29_INDEX_26 = 26;
  public static int ATTRS_7F040052_29_INDEX_27 = 27;
  public static int ATTRS_7F040052_29_INDEX_28 = 28;

  /**
   * One entry; ATTRS_010100B3_4 opens with the same 16842931, so the length suffix is what tells
   * the two apart.
   */
  public static int[] ATTRS_010100B3_1 = {16842931};
  public static int ATTRS_010100B3_1_INDEX_0;

  /**
   * One entry, 0x0101013F = 16842752 + 319 = 16843071.
   */
  public static int[] ATTRS_0101013F = {16843071};
  public static int ATTRS_0101013F_INDEX_0;

  /**
   * EMPTY_ATTRS and NO_ATTRS are two separate zero-length arrays, so comparing them by reference
   * gives false even though both hold nothing.
   */
  public static int[] EMPTY_ATTRS = new int[0];

  /**
   * Six entries; slot 1 (2130968665) has no field here, while ATTRS_7F040052_29 names the same
   * value at its INDEX_1.
   */
  public static int[] ATTRS_7F040052_6 = {2130968658, 2130968665, 2130968824, 2130969256, 2130969883, 2130970030};
  public static int ATTRS_7F040052_6_INDEX_0;
  public static int ATTRS_7F040052_6_INDEX_2 = 2;
  public static int ATTRS_7F040052_6_INDEX_3 = 3;
  public static int ATTRS_7F040052_6_INDEX_4 = 4;
  public static int ATTRS_7F040052_6_INDEX_5 = 5;

  /**
   * Two entries and no position fields; 0x7F04020A = 2130968576 + 522 = 2130969098.
   */
  public static int[] ATTRS_7F04020A = {2130969098, 2130969306};

  /**
   * Eight entries, with every position 0 to 7 named; 16842994 is 0x010100F2 = 16842752 + 242.
   */
  public static int[] ATTRS_010100F2 = {16842994, 2130968742, 2130968745, 2130969448, 2130969449, 2130969587, 2130969815,
    2130969824};
  public static int ATTRS_010100F2_INDEX_0;
  public static int ATTRS_010100F2_INDEX_1 = 1;
  public static int ATTRS_010100F2_INDEX_2 = 2;
  public static int ATTRS_010100F2_INDEX_3 = 3;
  public static int ATTRS_010100F2_INDEX_4 = 4;
  public static int ATTRS_010100F2_INDEX_5 = 5;
  public static int ATTRS_010100F2_INDEX_6 = 6;
  public static int ATTRS_010100F2_INDEX_7 = 7;

  public static int[] NO_ATTRS = new int[0];

  /**
   * Four entries; slot 0 (16843033) has no field, so only slots 1 to 3 are named.
   */
  public static int[] ATTRS_01010119 = {16843033, 2130969846, 2130970013, 2130970014};
  public static int ATTRS_01010119_INDEX_1 = 1;
  public static int ATTRS_01010119_INDEX_2 = 2;
  public static int ATTRS_01010119_INDEX_3 = 3;

  /**
   * Four entries, all named; 16843074 also appears at position 2 of ATTRS_01010124, so the same
   * attribute is read from a different slot there.
   */
  public static int[] ATTRS_01010142 = {16843074, 2130970007, 2130970008, 2130970009};
  public static int ATTRS_01010142_INDEX_0;
  public static int ATTRS_01010142_INDEX_1 = 1;
  public static int ATTRS_01010142_INDEX_2 = 2;
  public static int ATTRS_01010142_INDEX_3 = 3;

  /**
   * Seven entries, each position named; 16842804 = 0x01010034 also opens ATTRS_01010034_22 and
   * ATTRS_01010034_29, hence the length suffixes.
   */
  public static int[] ATTRS_01010034_7 = {16842804, 16843117, 16843118, 16843119, 16843120, 16843666, 16843667};
  public static int ATTRS_01010034_7_INDEX_0;
  public static int ATTRS_01010034_7_INDEX_1 = 1;
  public static int ATTRS_01010034_7_INDEX_2 = 2;
  public static int ATTRS_01010034_7_INDEX_3 = 3;
  public static int ATTRS_01010034_7_INDEX_4 = 4;
  public static int ATTRS_01010034_7_INDEX_5 = 5;
  public static int ATTRS_01010034_7_INDEX_6 = 6;

  /**
   * 22 entries; positions 0, 16, 17, 20 and 21 have no field. Slots 16, 17, 20 and 21 hold
   * 2130969177, 2130969186, 2130969935 and 2130969984, which ATTRS_01010095 names as its INDEX_12
   * to INDEX_15.
   */
  public static int[] ATTRS_01010034_22 = {16842804, 2130968651, 2130968652, 2130968653, 2130968654, 2130968655, 2130969039,
    2130969040, 2130969041, 2130969042, 2130969044, 2130969045, 2130969046, 2130969047, 2130969065, 2130969137,
    2130969177, 2130969186, 2130969360, 2130969441, 2130969935, 2130969984};
  public static int ATTRS_01010034_22_INDEX_1 = 1;
  public static int ATTRS_01010034_22_INDEX_2 = 2;
  public static int ATTRS_01010034_22_INDEX_3 = 3;
  public static int ATTRS_01010034_22_INDEX_4 = 4;
  public static int ATTRS_01010034_22_INDEX_5 = 5;
  public static int ATTRS_01010034_22_INDEX_6 = 6;
  public static int ATTRS_01010034_22_INDEX_7 = 7;
  public static int ATTRS_01010034_22_INDEX_8 = 8;
  public static int ATTRS_01010034_22_INDEX_9 = 9;
  public static int ATTRS_01010034_22_INDEX_10 = 10;
  public static int ATTRS_01010034_22_INDEX_11 = 11;
  public static int ATTRS_01010034_22_INDEX_12 = 12;
  public static int ATTRS_01010034_22_INDEX_13 = 13;
  public static int ATTRS_01010034_22_INDEX_14 = 14;
  public static int ATTRS_01010034_22_INDEX_15 = 15;
  public static int ATTRS_01010034_22_INDEX_18 = 18;
  public static int ATTRS_01010034_22_INDEX_19 = 19;

  /**
   * 127 entries, the longest set here; only positions 0, 1, 86 and 116 to 126 have fields, e.g.
   * INDEX_86 reads 2130969637. Most AttrIds values sit in unnamed slots, e.g. ATTR_7F040003
   * (2130968579) at position 4.
   */
  public static int[] ATTRS_01010057 = {16842839, 16842926, 2130968577, 2130968578, 2130968579, 2130968580, 2130968581,
    2130968582, 2130968583, 2130968584, 2130968585, 2130968586, 2130968587, 2130968588, 2130968589, 2130968591,
    2130968592, 2130968593, 2130968594, 2130968595, 2130968596, 2130968597, 2130968598, 2130968599, 2130968600,
    2130968601, 2130968602, 2130968603, 2130968604, 2130968605, 2130968606, 2130968607, 2130968608, 2130968609,
    2130968616, 2130968620, 2130968621, 2130968622, 2130968623, 2130968649, 2130968704, 2130968734, 2130968735,
    2130968736, 2130968737, 2130968738, 2130968747, 2130968748, 2130968776, 2130968787, 2130968838, 2130968839,
    2130968840, 2130968842, 2130968843, 2130968844, 2130968845, 2130968870, 2130968872, 2130968894, 2130968926,
    2130969012, 2130969017, 2130969018, 2130969025, 2130969030, 2130969052, 2130969053, 2130969057, 2130969058,
    2130969060, 2130969271, 2130969289, 2130969444, 2130969445, 2130969446, 2130969447, 2130969450, 2130969451,
    2130969452, 2130969453, 2130969454, 2130969455, 2130969456, 2130969457, 2130969458, 2130969637, 2130969638,
    2130969639, 2130969693, 2130969695, 2130969719, 2130969721, 2130969722, 2130969723, 2130969769, 2130969782,
    2130969784, 2130969785, 2130969839, 2130969840, 2130969895, 2130969958, 2130969960, 2130969961, 2130969962,
    2130969964, 2130969965, 2130969966, 2130969967, 2130969973, 2130969974, 2130970035, 2130970036, 2130970038,
    2130970039, 2130970094, 2130970104, 2130970105, 2130970106, 2130970107, 2130970108, 2130970109, 2130970110,
    2130970111, 2130970112, 2130970113};
  /**
   * Left at the default 0, which selects 16842839, the 0x01010057 this set is named after.
   */
  public static int ATTRS_01010057_INDEX_0;
  public static int ATTRS_01010057_INDEX_1 = 1;
  public static int ATTRS_01010057_INDEX_86 = 86;
  public static int ATTRS_01010057_INDEX_116 = 116;
  public static int ATTRS_01010057_INDEX_117 = 117;
  public static int ATTRS_01010057_INDEX_118 = 118;
  public static int ATTRS_01010057_INDEX_119 = 119;
  public static int ATTRS_01010057_INDEX_120 = 120;
  public static int ATTRS_01010057_INDEX_121 = 121;
  public static int ATTRS_01010057_INDEX_122 = 122;
  public static int ATTRS_01010057_INDEX_123 = 123;
  public static int ATTRS_01010057_INDEX_124 = 124;
  public static int ATTRS_01010057_INDEX_125 = 125;
  public static int ATTRS_01010057_INDEX_126 = 126;

  /**
   * One entry, 0x7F040034 = 2130968576 + 52 = 2130968628.
   */
  public static int[] ATTRS_7F040034 = {2130968628};
  public static int ATTRS_7F040034_INDEX_0;

  public static int[] ATTRS_01010108 = {16843016, 2130968773, 2130968774, 2130968775};
  public static int ATTRS_01010108_INDEX_0;
  public static int ATTRS_01010108_INDEX_1 = 1;
  public static int ATTRS_01010108_INDEX_2 = 2;
  public static int ATTRS_01010108_INDEX_3 = 3;

  /**
   * Same shape as ATTRS_01010108, four entries with every slot named, and first values only one
   * apart (16843015 against 16843016).
   */
  public static int[] ATTRS_01010107 = {16843015, 2130968739, 2130968749, 2130968750};
  public static int ATTRS_01010107_INDEX_0;
  public static int ATTRS_01010107_INDEX_1 = 1;
  public static int ATTRS_01010107_INDEX_2 = 2;
  public static int ATTRS_01010107_INDEX_3 = 3;

  /**
   * Eight entries, with positions 0 to 7 all named and every value at or above 2130968576.
   */
  public static int[] ATTRS_7F040044 = {2130968644, 2130968646, 2130968686, 2130968837, 2130969043, 2130969196, 2130969838,
    2130969987};
  public static int ATTRS_7F040044_INDEX_0;
  public static int ATTRS_7F040044_INDEX_1 = 1;
  public static int ATTRS_7F040044_INDEX_2 = 2;
  public static int ATTRS_7F040044_INDEX_3 = 3;
  public static int ATTRS_7F040044_INDEX_4 = 4;
  public static int ATTRS_7F040044_INDEX_5 = 5;
  public static int ATTRS_7F040044_INDEX_6 = 6;
  public static int ATTRS_7F040044_INDEX_7 = 7;

  /**
   * Nine entries, all named; 2130969023 sits at INDEX_5 here but at INDEX_11 in ATTRS_7F040052_29.
   */
  public static int[] ATTRS_010100AF_9 = {16842927, 16842948, 16843046, 16843047, 16843048, 2130969023, 2130969028, 2130969530,
    2130969809};
  public static int ATTRS_010100AF_9_INDEX_0;
  public static int ATTRS_010100AF_9_INDEX_1 = 1;
  public static int ATTRS_010100AF_9_INDEX_2 = 2;
  public static int ATTRS_010100AF_9_INDEX_3 = 3;
  public static int ATTRS_010100AF_9_INDEX_4 = 4;
  public static int ATTRS_010100AF_9_INDEX_5 = 5;
  public static int ATTRS_010100AF_9_INDEX_6 = 6;
  public static int ATTRS_010100AF_9_INDEX_7 = 7;
  public static int ATTRS_010100AF_9_INDEX_8 = 8;

  /**
   * Four entries with no position fields at all.
   */
  public static int[] ATTRS_010100B3_4 = {16842931, 16842996, 16842997, 16843137};

  /**
   * Two entries: 0x010102AC = 16843436 and the id one above it, 16843437.
   */
  public static int[] ATTRS_010102AC = {16843436, 16843437};
  public static int ATTRS_010102AC_INDEX_0;
  public static int ATTRS_010102AC_INDEX_1 = 1;

  /**
   * Six entries, all named; 16842766, 16842960, 16843156, 16843230 and 16843231 recur in
   * ATTRS_01010002 at positions 1, 2, 4, 5 and 6.
   */
  public static int[] ATTRS_0101000E = {16842766, 16842960, 16843156, 16843230, 16843231, 16843232};
  public static int ATTRS_0101000E_INDEX_0;
  public static int ATTRS_0101000E_INDEX_1 = 1;
  public static int ATTRS_0101000E_INDEX_2 = 2;
  public static int ATTRS_0101000E_INDEX_3 = 3;
  public static int ATTRS_0101000E_INDEX_4 = 4;
  public static int ATTRS_0101000E_INDEX_5 = 5;

  /**
   * 23 entries, and every slot from 0 to 22 has a field.
   */
  public static int[] ATTRS_01010002 = {16842754, 16842766, 16842960, 16843014, 16843156, 16843230, 16843231, 16843233, 16843234,
    16843235, 16843236, 16843237, 16843375, 2130968590, 2130968610, 2130968612, 2130968630, 2130968908,
    2130969284, 2130969285, 2130969604, 2130969807, 2130970041};
  public static int ATTRS_01010002_INDEX_0;
  public static int ATTRS_01010002_INDEX_1 = 1;
  public static int ATTRS_01010002_INDEX_2 = 2;
  public static int ATTRS_01010002_INDEX_3 = 3;
  public static int ATTRS_01010002_INDEX_4 = 4;
  public static int ATTRS_01010002_INDEX_5 = 5;
  public static int ATTRS_01010002_INDEX_6 = 6;
  public static int ATTRS_01010002_INDEX_7 = 7;
  public static int ATTRS_01010002_INDEX_8 = 8;
  public static int ATTRS_01010002_INDEX_9 = 9;
  public static int ATTRS_01010002_INDEX_10 = 10;
  public static int ATTRS_01010002_INDEX_11 = 11;
  public static int ATTRS_01010002_INDEX_12 = 12;
  public static int ATTRS_01010002_INDEX_13 = 13;
  public static int ATTRS_01010002_INDEX_14 = 14;
  public static int ATTRS_01010002_INDEX_15 = 15;
  public static int ATTRS_01010002_INDEX_16 = 16;
  public static int ATTRS_01010002_INDEX_17 = 17;
  public static int ATTRS_01010002_INDEX_18 = 18;
  public static int ATTRS_01010002_INDEX_19 = 19;
  public static int ATTRS_01010002_INDEX_20 = 20;
  public static int ATTRS_01010002_INDEX_21 = 21;
  public static int ATTRS_01010002_INDEX_22 = 22;

  /**
   * Nine entries; only positions 1, 5, 7 and 8 have fields, so slot 0 (16842926) has no name here,
   * although ATTRS_01010057 names the same value as its INDEX_1.
   */
  public static int[] ATTRS_010100AE = {16842926, 16843052, 16843053, 16843054, 16843055, 16843056, 16843057, 2130969711,
    2130969872};
  public static int ATTRS_010100AE_INDEX_1 = 1;
  public static int ATTRS_010100AE_INDEX_5 = 5;
  public static int ATTRS_010100AE_INDEX_7 = 7;
  public static int ATTRS_010100AE_INDEX_8 = 8;

  /**
   * Three entries; slot 1 (16843465) has no field.
   */
  public static int[] ATTRS_01010176 = {16843126, 16843465, 2130969623};
  public static int ATTRS_01010176_INDEX_0;
  public static int ATTRS_01010176_INDEX_2 = 2;

  /**
   * One entry, 0x7F040502 = 2130968576 + 1282 = 2130969858, with no position field.
   */
  public static int[] ATTRS_7F040502 = {2130969858};

  public static int[] ATTRS_7F04041C = {2130969628, 2130969635};
  public static int ATTRS_7F04041C_INDEX_0;
  public static int ATTRS_7F04041C_INDEX_1 = 1;

  /**
   * 29 entries; positions 0, 3, 4, 7 to 11, 16, 17, 24 and 27 have no field.
   */
  public static int[] ATTRS_01010034_29 = {16842804, 16842970, 16843039, 16843087, 16843088, 16843296, 16843364, 2130968634,
    2130968635, 2130968650, 2130968657, 2130968667, 2130968817, 2130968900, 2130968993, 2130969198, 2130969253,
    2130969263, 2130969286, 2130969367, 2130969716, 2130969717, 2130969760, 2130969761, 2130969768, 2130969877,
    2130969887, 2130970083, 2130970096};
  public static int ATTRS_01010034_29_INDEX_1 = 1;
  public static int ATTRS_01010034_29_INDEX_2 = 2;
  public static int ATTRS_01010034_29_INDEX_5 = 5;
  public static int ATTRS_01010034_29_INDEX_6 = 6;
  public static int ATTRS_01010034_29_INDEX_12 = 12;
  public static int ATTRS_01010034_29_INDEX_13 = 13;
  public static int ATTRS_01010034_29_INDEX_14 = 14;
  public static int ATTRS_01010034_29_INDEX_15 = 15;
  public static int ATTRS_01010034_29_INDEX_18 = 18;
  public static int ATTRS_01010034_29_INDEX_19 = 19;
  public static int ATTRS_01010034_29_INDEX_20 = 20;
  public static int ATTRS_01010034_29_INDEX_21 = 21;
  public static int ATTRS_01010034_29_INDEX_22 = 22;
  public static int ATTRS_01010034_29_INDEX_23 = 23;
  public static int ATTRS_01010034_29_INDEX_25 = 25;
  public static int ATTRS_01010034_29_INDEX_26 = 26;
  public static int ATTRS_01010034_29_INDEX_28 = 28;

  /**
   * Five entries, all named; 16843126 at INDEX_1 also opens ATTRS_01010176 at position 0.
   */
  public static int[] ATTRS_010100B2 = {16842930, 16843126, 16843131, 16843362, 2130969694};
  public static int ATTRS_010100B2_INDEX_0;
  public static int ATTRS_010100B2_INDEX_1 = 1;
  public static int ATTRS_010100B2_INDEX_2 = 2;
  public static int ATTRS_010100B2_INDEX_3 = 3;
  public static int ATTRS_010100B2_INDEX_4 = 4;

  /**
   * 14 entries, with each position from 0 to 13 named.
   */
  public static int[] ATTRS_01010124 = {16843044, 16843045, 16843074, 2130969814, 2130969845, 2130969891, 2130969892, 2130969896,
    2130969997, 2130969998, 2130969999, 2130970046, 2130970056, 2130970057};
  public static int ATTRS_01010124_INDEX_0;
  public static int ATTRS_01010124_INDEX_1 = 1;
  public static int ATTRS_01010124_INDEX_2 = 2;
  public static int ATTRS_01010124_INDEX_3 = 3;
  public static int ATTRS_01010124_INDEX_4 = 4;
  public static int ATTRS_01010124_INDEX_5 = 5;
  public static int ATTRS_01010124_INDEX_6 = 6;
  public static int ATTRS_01010124_INDEX_7 = 7;
  public static int ATTRS_01010124_INDEX_8 = 8;
  public static int ATTRS_01010124_INDEX_9 = 9;
  public static int ATTRS_01010124_INDEX_10 = 10;
  public static int ATTRS_01010124_INDEX_11 = 11;
  public static int ATTRS_01010124_INDEX_12 = 12;
  public static int ATTRS_01010124_INDEX_13 = 13;

  /**
   * 16 entries; positions 4 to 9 have no field.
   */
  public static int[] ATTRS_01010095 = {16842901, 16842902, 16842903, 16842904, 16842906, 16842907, 16843105, 16843106, 16843107,
    16843108, 16843692, 16844165, 2130969177, 2130969186, 2130969935, 2130969984};
  public static int ATTRS_01010095_INDEX_0;
  public static int ATTRS_01010095_INDEX_1 = 1;
  public static int ATTRS_01010095_INDEX_2 = 2;
  public static int ATTRS_01010095_INDEX_3 = 3;
  public static int ATTRS_01010095_INDEX_10 = 10;
  public static int ATTRS_01010095_INDEX_11 = 11;
  public static int ATTRS_01010095_INDEX_12 = 12;
  public static int ATTRS_01010095_INDEX_13 = 13;
  public static int ATTRS_01010095_INDEX_14 = 14;
  public static int ATTRS_01010095_INDEX_15 = 15;

  /**
   * 30 entries, with every position named except 1 (16843072); INDEX_5 to INDEX_10 hold 2130968909
   * to 2130968914, the same six values found at positions 3 to 8 of ATTRS_7F040052_29.
   */
  public static int[] ATTRS_010100AF_30 = {16842927, 16843072, 2130968740, 2130968826, 2130968827, 2130968909, 2130968910,
    2130968911, 2130968912, 2130968913, 2130968914, 2130969460, 2130969462, 2130969521, 2130969531, 2130969589,
    2130969590, 2130969694, 2130969879, 2130969881, 2130969882, 2130970016, 2130970020, 2130970021, 2130970022,
    2130970023, 2130970024, 2130970025, 2130970027, 2130970028};
  public static int ATTRS_010100AF_30_INDEX_0;
  public static int ATTRS_010100AF_30_INDEX_2 = 2;
  public static int ATTRS_010100AF_30_INDEX_3 = 3;
  public static int ATTRS_010100AF_30_INDEX_4 = 4;
  public static int ATTRS_010100AF_30_INDEX_5 = 5;
  public static int ATTRS_010100AF_30_INDEX_6 = 6;
  public static int ATTRS_010100AF_30_INDEX_7 = 7;
  public static int ATTRS_010100AF_30_INDEX_8 = 8;
  public static int ATTRS_010100AF_30_INDEX_9 = 9;
  public static int ATTRS_010100AF_30_INDEX_10 = 10;
  public static int ATTRS_010100AF_30_INDEX_11 = 11;
  public static int ATTRS_010100AF_30_INDEX_12 = 12;
  public static int ATTRS_010100AF_30_INDEX_13 = 13;
  public static int ATTRS_010100AF_30_INDEX_14 = 14;
  public static int ATTRS_010100AF_30_INDEX_15 = 15;
  public static int ATTRS_010100AF_30_INDEX_16 = 16;
  public static int ATTRS_010100AF_30_INDEX_17 = 17;
  public static int ATTRS_010100AF_30_INDEX_18 = 18;
  public static int ATTRS_010100AF_30_INDEX_19 = 19;
  public static int ATTRS_010100AF_30_INDEX_20 = 20;
  public static int ATTRS_010100AF_30_INDEX_21 = 21;
  public static int ATTRS_010100AF_30_INDEX_22 = 22;
  public static int ATTRS_010100AF_30_INDEX_23 = 23;
  public static int ATTRS_010100AF_30_INDEX_24 = 24;
  public static int ATTRS_010100AF_30_INDEX_25 = 25;
  public static int ATTRS_010100AF_30_INDEX_26 = 26;
  public static int ATTRS_010100AF_30_INDEX_27 = 27;
  public static int ATTRS_010100AF_30_INDEX_28 = 28;
  public static int ATTRS_010100AF_30_INDEX_29 = 29;

  /**
   * Five entries; only slots 0 and 4 are named, and 16842752 is exactly 0x01010000.
   */
  public static int[] ATTRS_01010000 = {16842752, 16842970, 2130969630, 2130969633, 2130969986};
  public static int ATTRS_01010000_INDEX_0;
  public static int ATTRS_01010000_INDEX_4 = 4;

  /**
   * Three entries, all named; 2130968667 also sits at unnamed position 11 of ATTRS_01010034_29.
   */
  public static int[] ATTRS_010100D4 = {16842964, 2130968667, 2130968668};
  public static int ATTRS_010100D4_INDEX_0;
  public static int ATTRS_010100D4_INDEX_1 = 1;
  public static int ATTRS_010100D4_INDEX_2 = 2;

  /**
   * Three entries, all named; 16842960 is position 1 of ATTRS_0101000E, and 16842994 opens
   * ATTRS_010100F2.
   */
  public static int[] ATTRS_010100D0 = {16842960, 16842994, 16842995};
  public static int ATTRS_010100D0_INDEX_0;
  public static int ATTRS_010100D0_INDEX_1 = 1;
  public static int ATTRS_010100D0_INDEX_2 = 2;
}
