/*
 * Holds fixed tables of int values plus many small int values. There are no methods; every member
 * is a public static field that other code reads directly. Each array stores its values in
 * strictly ascending order, with the values near 16.8 million ahead of those near 2.13 billion.
 * The plain int fields are zero-based positions. Many of them form runs counting up from 0 that
 * cover the slots of one array, such as J2 through S2 spanning the ten entries of I2. Runs are
 * often split up and interleaved with other runs and arrays, so a field's value, not where it is
 * declared, tells which slot it matches. None of the fields is final, so callers read each value
 * at run time instead of having it inlined as a compile-time constant.
 */
package app.resources3;

/**
 * Styleable attribute arrays and the index constants into them.
 */
public abstract class ResourceIds {
  /**
   * Nine ascending entries, the first three from the smaller value range. The largest values in
   * this table, such as 2130970117 in y2, stay below Integer.MAX_VALUE (2147483647), so every
   * entry fits an int literal.
   */
  public static int[] a = { 16842964, 16843919, 16844096, 2130969070, 2130969099, 
      2130969418, 2130969419, 2130969420, 2130969830 };
  
  public static int[] b = { 2130969821, 2130969822, 2130969826, 2130969827 };
  
  public static int[] c = { 2130969413, 2130969414, 2130969415 };
  
  /**
   * Has 28 entries. The run e through F that follows counts 0 to 27, one value for each slot, so e
   * matches 2130968641 and F matches 2130970078.
   */
  public static int[] d = { 2130968641, 2130968654, 2130968667, 2130968668, 
      2130968669, 2130968670, 2130968671, 2130968672, 2130968674, 2130968675, 
      2130968676, 2130968677, 2130968678, 2130968679, 2130968680, 2130968681, 
      2130968682, 2130968683, 2130968684, 2130969248, 2130969249, 2130969332, 
      2130969533, 2130969537, 2130969620, 2130969622, 2130970077, 2130970078 };
  
  public static int e = 0;
  
  public static int f = 1;
  
  public static int g = 2;
  
  public static int h = 3;
  
  public static int i = 4;
  
  public static int j = 5;
  
  public static int k = 6;
  
  public static int l = 7;
  
  public static int m = 8;
  
  public static int n = 9;
  
  public static int o = 10;
  
  public static int p = 11;
  
  public static int q = 12;
  
  public static int r = 13;
  
  public static int s = 14;
  
  public static int t = 15;
  
  public static int u = 16;
  
  public static int v = 17;
  
  public static int w = 18;
  
  public static int x = 19;
  
  public static int y = 20;
  
  public static int z = 21;
  
  public static int A = 22;
  
  public static int B = 23;
  
  public static int C = 24;
  
  public static int D = 25;
  
  public static int E = 26;
  
  /**
   * F = 27 is the last position of d. Inserting a value into d shifts every later entry up by one,
   * so each run value from the insertion point onward would have to be raised by one to keep
   * matching the same entry.
   */
  public static int F = 27;
  
  /**
   * G (16 entries), H (17) and I (5) are declared back to back, and no run starting at 0 follows G
   * or H.
   */
  public static int[] G = { 16843065, 2130969231, 2130969273, 2130969276, 
      2130969281, 2130969547, 2130969761, 2130969763, 2130970036, 2130970039, 
      2130970056, 2130970088, 2130970094, 2130970096, 2130970097, 2130970098 };
  
  public static int[] H = { 2130968619, 2130968662, 2130969070, 2130969133, 
      2130969134, 2130969135, 2130969136, 2130969137, 2130969138, 
      2130969139, 2130969235, 2130969543, 2130969612, 2130969634, 2130969636, 
      2130969637, 2130969702 };
  
  public static int[] I = { 16843072, 2130968907, 2130969294, 2130969737, 2130969748 };
  
  /**
   * J = 0 and K = 2 stay within I's five slots. Position 1, like 3 and 4, has no named value here.
   */
  public static int J = 0;
  
  public static int K = 2;
  
  /**
   * Has 25 entries, positions 0 to 24. M through i0 count 0 to 22, position 23 has no named value,
   * and j0 = 24 further down supplies the last slot.
   */
  public static int[] L = { 16843039, 16843040, 16843840, 2130968662, 
      2130968693, 2130968694, 2130968695, 2130968696, 2130968697, 
      2130968698, 2130968700, 2130968701, 2130968702, 2130968703, 2130969207, 
      2130969471, 2130969472, 2130969473, 2130969634, 2130969636, 
      2130969637, 2130969641, 2130969737, 2130969748, 2130969760 };
  
  public static int M = 0;
  
  public static int N = 1;
  
  public static int O = 2;
  
  public static int P = 3;
  
  public static int Q = 4;
  
  public static int R = 5;
  
  public static int S = 6;
  
  public static int T = 7;
  
  public static int U = 8;
  
  public static int V = 9;
  
  public static int W = 10;
  
  public static int X = 11;
  
  public static int Y = 12;
  
  public static int Z = 13;
  
  public static int a0 = 14;
  
  public static int b0 = 15;
  
  public static int c0 = 16;
  
  public static int d0 = 17;
  
  public static int e0 = 18;
  
  public static int f0 = 19;
  
  public static int g0 = 20;
  
  public static int h0 = 21;
  
  public static int i0 = 22;
  
  /**
   * Eleven entries declared inside L's run. Field order does not affect any value, so the run
   * continues after it with j0.
   */
  public static int[] k0 = { 2130968755, 2130968756, 2130968757, 2130968758, 
      2130968759, 2130968760, 2130968761, 2130968762, 2130968763, 
      2130968764, 2130968765 };
  
  /**
   * 24 is the highest valid position of L.
   */
  public static int j0 = 24;
  
  public static int l0 = 0;
  
  /**
   * Has 42 entries. The run n0, o0, p0, q0, r0, s0 … B0, C0 … H0, I0 … O0, P0 … W0, X0, Y0, Z0,
   * a1, b1 climbs from 0 to 41 across much of the file and skips only 38.
   */
  public static int[] m0 = { 16842804, 16842901, 16842904, 16842923, 
      16843039, 16843087, 16843237, 2130968775, 2130968776, 2130968780, 
      2130968781, 2130968784, 2130968785, 2130968786, 2130968788, 2130968789, 
      2130968790, 2130968791, 2130968792, 2130968793, 2130968794, 
      2130968799, 2130968800, 2130968801, 2130968803, 2130968818, 
      2130968819, 2130968820, 2130968821, 2130968822, 2130968823, 
      2130968824, 2130969087, 2130969232, 2130969252, 2130969257, 
      2130969710, 2130969737, 2130969748, 2130969766, 2130969953, 2130969968 };
  
  public static int n0 = 0;
  
  public static int o0 = 1;
  
  public static int p0 = 2;
  
  public static int[] c1 = { 2130968774, 2130968795, 2130968796, 2130968797, 
      2130969733, 2130969790, 2130969791 };
  
  public static int[] d1 = { 2130969272, 2130969275, 2130969277, 2130969279, 2130969280 };
  
  public static int[] e1 = { 2130968814, 2130968817 };
  
  public static int[] h1 = { 2130968815, 2130969505, 2130969734 };
  
  public static int[] l1 = { 2130968830, 2130968831, 2130968832, 2130968833, 
      2130968834, 2130968835, 2130968948, 2130969110, 2130969111, 
      2130969112, 2130969113, 2130969114, 2130969115, 2130969116, 2130969117, 
      2130969118, 2130969119, 2130969120, 2130969132, 2130969200, 2130969536, 2130969717, 
      2130969719, 2130969831, 2130969842, 2130969844, 2130970005, 2130970007, 2130970008, 
      2130970015, 2130970016, 2130970019, 2130970022 };
  
  /**
   * The value 23 continues the sequence P1 … b2, c2 … k2 that appears further down. With O1's 24
   * entries, 23 is its last position, even though the field is declared before O1.
   */
  public static int l2 = 23;
  
  public static int[] m1 = { 2130969343, 2130969344 };
  
  public static int[] n1 = { 2130968662, 2130969634, 2130969641 };
  
  public static int[] o1 = { 2130968829, 2130969070, 2130969122, 2130969123, 2130969232, 
      2130969766, 2130969779 };
  
  public static int[] p1 = { 2130968691, 2130968692 };
  
  /**
   * q1 and r1 are 0 and 1, the two slots of p1 just above.
   */
  public static int q1 = 0;
  
  public static int r1 = 1;
  
  /**
   * Continues n0, o0, p0 (0 to 2) with 3. The next step, r0 = 4, comes after t1.
   */
  public static int q0 = 3;
  
  public static int[] s1 = { 16842766, 2130968662, 2130968663, 2130968708, 
      2130969070, 2130969087, 2130969140, 2130969141, 2130969232, 2130969250, 
      2130969535, 2130969678, 2130969710, 2130969737, 2130969748, 2130969766, 
      2130970071 };
  
  /**
   * A single entry, so 0 (u1) is its only valid position. Its one value is also the first entry of
   * p1.
   */
  public static int[] t1 = { 2130968691 };
  
  public static int u1 = 0;
  
  public static int r0 = 4;
  
  public static int[] v1 = { 2130968662, 2130969469, 2130969471, 2130969472, 2130969473 };
  
  public static int[] w1 = { 2130969245, 2130969423 };
  
  public static int[] x1 = { 16843017, 16843264, 2130969202 };
  
  public static int y1 = 0;
  
  public static int z1 = 1;
  
  public static int A1 = 2;
  
  public static int s0 = 5;
  
  public static int t0 = 6;
  
  public static int u0 = 7;
  
  public static int v0 = 8;
  
  public static int w0 = 9;
  
  public static int x0 = 10;
  
  public static int y0 = 11;
  
  public static int z0 = 12;
  
  public static int A0 = 13;
  
  public static int B0 = 14;
  
  /**
   * Declared before O1 but by value lies between h2 (18) and j2 (21). The sequence has no member
   * equal to 20.
   */
  public static int i2 = 19;
  
  public static int[] B1 = { 2130969469, 2130969471, 2130969472, 2130969473, 2130969634, 2130969636, 
      2130969637, 2130969639, 2130969641 };
  
  public static int j2 = 21;
  
  public static int[] C1 = { 2130969271, 2130969278, 2130970052, 2130970054, 2130970055 };
  
  public static int[] D1 = { 2130968915, 2130968916, 2130968931, 2130969276, 2130969280 };
  
  public static int[] E1 = { 2130968655, 2130968656, 2130968657, 2130968658, 2130968662 };
  
  public static int[] F1 = { 2130969474, 2130969475, 2130969476, 2130969477, 2130969478, 2130969479 };
  
  public static int C0 = 15;
  
  public static int D0 = 16;
  
  public static int[] G1 = { 16843296, 16843916, 2130969062, 2130969785, 2130969786, 2130969787, 2130969788 };
  
  public static int E0 = 17;
  
  public static int F0 = 18;
  
  public static int H1 = 0;
  
  public static int I1 = 1;
  
  public static int G0 = 19;
  
  public static int J1 = 2;
  
  public static int K1 = 3;
  
  public static int L1 = 4;
  
  public static int M1 = 5;
  
  public static int N1 = 6;
  
  public static int H0 = 20;
  
  /**
   * Has 24 entries. P1 through b2 cover 0 to 12, interleaved with K0 through N0 of m0's run.
   * Positions 13 to 23 come from c2, d2, e2, f2, g2, h2, i2, j2, k2 and l2, declared at scattered
   * places, with 20 absent.
   */
  public static int[] O1 = { 16842964, 16843014, 16843191, 16843192, 16843193, 16843194, 16843237, 2130968662, 
      2130968663, 2130968959, 2130969070, 2130969251, 2130969253, 2130969255, 2130969256, 
      2130969258, 2130969259, 2130969630, 2130969710, 2130969737, 2130969748, 2130969833, 
      2130969834, 2130970021 };
  
  public static int I0 = 21;
  
  public static int J0 = 22;
  
  public static int P1 = 0;
  
  public static int Q1 = 1;
  
  public static int R1 = 2;
  
  public static int S1 = 3;
  
  public static int K0 = 23;
  
  public static int T1 = 4;
  
  public static int U1 = 5;
  
  public static int L0 = 24;
  
  public static int V1 = 6;
  
  public static int W1 = 7;
  
  public static int X1 = 8;
  
  public static int Y1 = 9;
  
  public static int M0 = 25;
  
  public static int Z1 = 10;
  
  public static int a2 = 11;
  
  public static int b2 = 12;
  
  public static int N0 = 26;
  
  /**
   * Six entries. o2 through s2 give positions 1 to 5 here, and position 0 is n2, declared much
   * later among the run that follows l5.
   */
  public static int[] m2 = { 16842766, 16843027, 2130968742, 2130969283, 2130969737, 2130969748 };
  
  public static int O0 = 27;
  
  public static int o2 = 1;
  
  public static int p2 = 2;
  
  public static int q2 = 3;
  
  public static int r2 = 4;
  
  public static int s2 = 5;
  
  /**
   * Eight entries, of which only positions 0, 2, 4 and 7 get named values (u2, v2, w2, x2).
   */
  public static int[] t2 = { 16842766, 16843027, 2130968773, 2130969283, 2130969733, 
      2130969737, 2130969748, 2130969791 };
  
  public static int P0 = 28;
  
  public static int u2 = 0;
  
  public static int v2 = 2;
  
  public static int w2 = 4;
  
  public static int x2 = 7;
  
  /**
   * Eleven entries. z2 through G2 plus D2 = 5 and H2 = 10 near the end of the file cover 1 to 10.
   * Positions 0 and 6 have no named value.
   */
  public static int[] y2 = { 16843277, 2130968662, 2130969019, 2130969020, 2130969021, 2130969022, 
      2130969618, 2130969689, 2130970115, 2130970116, 2130970117 };
  
  public static int Q0 = 29;
  
  public static int z2 = 1;
  
  public static int A2 = 2;
  
  public static int B2 = 3;
  
  public static int C2 = 4;
  
  public static int E2 = 7;
  
  public static int F2 = 8;
  
  public static int R0 = 30;
  
  public static int G2 = 9;
  
  /**
   * Ten entries, all covered by J2 through S2 (0 to 9), even though T0, U0 and V0 of m0's run sit
   * between them.
   */
  public static int[] I2 = { 
      16843191, 16843192, 16843193, 16843194, 2130969291, 2130969305, 2130969306, 
      2130969313, 2130969314, 2130969319 };
  
  public static int S0 = 31;
  
  public static int J2 = 0;
  
  public static int K2 = 1;
  
  public static int L2 = 2;
  
  public static int M2 = 3;
  
  public static int N2 = 4;
  
  public static int T0 = 32;
  
  public static int O2 = 5;
  
  public static int P2 = 6;
  
  public static int Q2 = 7;
  
  public static int U0 = 33;
  
  public static int R2 = 8;
  
  public static int S2 = 9;
  
  public static int V0 = 34;
  
  public static int[] T2 = { 16843237, 2130968750, 2130968775, 2130968777, 2130968778, 2130968779, 
      2130968780, 2130969710, 2130969737, 2130969748, 2130969823, 2130969833, 
      2130969834 };
  
  public static int W0 = 35;
  
  /**
   * Eleven entries. V2 through e3 cover 0 to 10 except 5, interleaved with X0 through b1.
   */
  public static int[] U2 = { 16843015, 2130968734, 2130968736, 2130968738, 2130968739, 2130968745, 
      2130968766, 2130968782, 2130969088, 2130969095, 2130970073 };
  
  public static int V2 = 0;
  
  public static int W2 = 1;
  
  public static int X0 = 36;
  
  public static int X2 = 2;
  
  public static int Y2 = 3;
  
  public static int Y0 = 37;
  
  public static int Z2 = 4;
  
  public static int a3 = 6;
  
  public static int b3 = 7;
  
  /**
   * m0's run jumps from Y0 = 37 to 39, leaving position 38 without a name.
   */
  public static int Z0 = 39;
  
  public static int c3 = 8;
  
  public static int d3 = 9;
  
  public static int e3 = 10;
  
  public static int a1 = 40;
  
  public static int[] f3 = { 2130969824, 2130969825 };
  
  /**
   * 41 is the last of m0's 42 positions.
   */
  public static int b1 = 41;
  
  public static int[] g3 = { 2130969037, 2130969039, 2130969040, 2130969042, 2130969334 };
  
  public static int h3 = 0;
  
  public static int i3 = 1;
  
  public static int j3 = 2;
  
  public static int k3 = 3;
  
  public static int[] l3 = { 2130968745, 2130970073 };
  
  public static int m3 = 0;
  
  public static int n3 = 1;
  
  public static int[] o3 = { 2130969737, 2130969748 };
  
  public static int p3 = 0;
  
  public static int q3 = 1;
  
  public static int[] r3 = { 2130969018, 2130969832 };
  
  public static int s3 = 0;
  
  public static int t3 = 1;
  
  public static int[] u3 = { 2130969978, 2130969979, 2130969980, 2130969981, 2130970041, 2130970042, 2130970043 };
  
  public static int[] v3 = { 16843958, 16844144, 16844159, 2130969197, 2130969422 };
  
  public static int w3 = 0;
  
  public static int x3 = 1;
  
  public static int y3 = 2;
  
  public static int z3 = 3;
  
  public static int A3 = 4;
  
  public static int[] B3 = { 16842804, 16844159, 2130969422 };
  
  public static int C3 = 0;
  
  public static int D3 = 1;
  
  public static int E3 = 2;
  
  public static int c2 = 13;
  
  public static int[] F3 = { 2130968662, 2130968816, 2130969323 };
  
  public static int[] G3 = { 2130969442, 2130969444, 2130969612, 2130969843, 2130970006 };
  
  public static int H3 = 0;
  
  public static int d2 = 14;
  
  public static int I3 = 1;
  
  public static int e2 = 15;
  
  public static int J3 = 2;
  
  public static int K3 = 3;
  
  public static int L3 = 4;
  
  /**
   * Twelve entries. N3 through Y3 cover 0 to 11, with f2 and g2 of O1's sequence placed between
   * them.
   */
  public static int[] M3 = { 16843093, 16843097, 16843173, 2130969100, 2130969101, 2130969102, 2130969103, 2130969104, 2130969107, 2130969121, 2130969470, 2130969737 };
  
  public static int N3 = 0;
  
  public static int O3 = 1;
  
  public static int P3 = 2;
  
  public static int Q3 = 3;
  
  public static int f2 = 16;
  
  public static int R3 = 4;
  
  public static int S3 = 5;
  
  public static int T3 = 6;
  
  public static int U3 = 7;
  
  public static int V3 = 8;
  
  public static int W3 = 9;
  
  public static int X3 = 10;
  
  public static int Y3 = 11;
  
  public static int g2 = 17;
  
  /**
   * Twenty-four entries, matched one to one by a4 through x4 (0 to 23). h2 and k2 are interleaved
   * but belong to O1's sequence.
   */
  public static int[] Z3 = { 2130968615, 2130968662, 2130969070, 2130969246, 2130969247, 2130969254, 2130969289, 2130969290, 
    2130969292, 2130969295, 2130969297, 2130969298, 2130969302, 2130969303, 2130969304, 2130969316, 2130969317, 2130969318, 
    2130969319, 2130969327, 2130969328, 2130969331, 2130969540, 2130969542 };
  
  public static int h2 = 18;
  
  public static int a4 = 0;
  
  public static int b4 = 1;
  
  public static int c4 = 2;
  
  public static int d4 = 3;
  
  public static int e4 = 4;
  
  public static int f4 = 5;
  
  public static int k2 = 22;
  
  public static int g4 = 6;
  
  public static int h4 = 7;
  
  public static int i4 = 8;
  
  public static int j4 = 9;
  
  public static int k4 = 10;
  
  public static int l4 = 11;
  
  public static int m4 = 12;
  
  public static int n4 = 13;
  
  public static int o4 = 14;
  
  public static int p4 = 15;
  
  public static int q4 = 16;
  
  public static int r4 = 17;
  
  public static int s4 = 18;
  
  public static int t4 = 19;
  
  public static int u4 = 20;
  
  public static int v4 = 21;
  
  public static int w4 = 22;
  
  public static int x4 = 23;
  
  /**
   * y4 (18 entries) and z4 (38 entries) are not followed by any run starting at 0.
   */
  public static int[] y4 = { 2130968828, 2130968940, 2130969099, 2130969106, 2130969108, 2130969109, 2130969224, 2130969225, 2130969300, 2130969312, 2130969544, 2130969634, 2130969639, 2130969641, 2130969720, 2130969737, 2130969748, 2130969840 };
  
  public static int[] z4 = { 16842931, 16842964, 16842973, 16843039, 2130968711, 2130969039, 2130969040, 2130969060, 
    2130969070, 2130969084, 2130969224, 2130969290, 2130969293, 2130969296, 2130969297, 2130969298, 2130969299, 2130969304, 
    2130969305, 2130969306, 2130969307, 2130969308, 2130969309, 2130969310, 2130969311, 2130969315, 2130969317, 2130969319, 
    2130969320, 2130969542, 2130969737, 2130969748, 2130969818, 2130969836, 2130969837, 2130969838, 2130969839, 2130970030 };
  
  /**
   * A one-entry array, like D4, E4, w5, y5 and B5. The zero values B4, F4, x5 and C5 that follow
   * some of them are the only in-range positions; any other value throws
   * ArrayIndexOutOfBoundsException when used as an index.
   */
  public static int[] A4 = new int[] { 2130969505 };
  
  public static int B4 = 0;
  
  public static int[] C4 = { 2130969548, 2130970076 };
  
  public static int[] D4 = new int[] { 2130969284 };
  
  public static int[] E4 = new int[] { 2130968699 };
  
  public static int F4 = 0;
  
  public static int[] G4 = { 16842804, 16843039, 16843087, 16843088, 2130968662, 2130969024, 2130969026, 2130969070, 
    2130969201, 2130969233, 2130969418, 2130969419, 2130969612, 2130969833, 2130969834, 2130969950, 2130970004 };
  
  public static int[] H4 = { 16842804, 16842970, 16843039, 16843087, 16843088, 16843296, 16843364, 2130968629, 
    2130968630, 2130968644, 2130968652, 2130968662, 2130968818, 2130968906, 2130969025, 2130969208, 2130969224, 2130969233, 
    2130969260, 2130969335, 2130969685, 2130969686, 2130969726, 2130969727, 2130969728, 2130969841, 2130969853, 2130970072, 
    2130970085 };
  
  /**
   * Ten entries, matched by J4 through S4 (0 to 9).
   */
  public static int[] I4 = { 
      2130968954, 2130968955, 2130968956, 2130968957, 2130968958, 2130968960, 2130968961, 2130968962, 2130968963, 
      2130968964 };
  
  public static int J4 = 0;
  
  public static int K4 = 1;
  
  public static int L4 = 2;
  
  public static int M4 = 3;
  
  public static int N4 = 4;
  
  public static int O4 = 5;
  
  public static int P4 = 6;
  
  public static int Q4 = 7;
  
  public static int R4 = 8;
  
  public static int S4 = 9;
  
  /**
   * Eleven entries. U4 through a5 cover 0 to 6, then b5 = 9 and c5 = 10. Positions 7 and 8 have no
   * name.
   */
  public static int[] T4 = { 2130968941, 2130968942, 2130968943, 2130968944, 2130968945, 2130968946, 2130968947, 2130969737, 2130969748, 2130969833, 2130969834 };
  
  public static int U4 = 0;
  
  public static int V4 = 1;
  
  public static int W4 = 2;
  
  public static int X4 = 3;
  
  public static int Y4 = 4;
  
  public static int Z4 = 5;
  
  public static int a5 = 6;
  
  public static int b5 = 9;
  
  public static int c5 = 10;
  
  /**
   * Eight entries. e5 through i5 name positions 2 to 6 only.
   */
  public static int[] d5 = { 16843039, 16843040, 16843840, 2130968662, 2130968693, 2130968953, 2130969737, 2130969748 };
  
  public static int e5 = 2;
  
  public static int f5 = 3;
  
  public static int g5 = 4;
  
  public static int h5 = 5;
  
  public static int i5 = 6;
  
  public static int[] j5 = { 16842766, 16842788, 16842948, 16843078, 16843486, 16843487, 2130968767, 2130969222, 
    2130969223, 2130969326, 2130969329, 2130969549, 2130969975, 2130969976, 2130969977, 2130969982, 2130969983, 2130969984, 
    2130969988, 2130969989, 2130969990, 2130969991, 2130969992, 2130969996, 2130969997, 2130969998, 2130969999, 2130970036, 
    2130970037, 2130970038, 2130970040, 2130970044, 2130970045, 2130970046, 2130970047, 2130970048, 2130970049, 2130970050, 
    2130970051, 2130970053, 2130970055 };
  
  public static int[] k5 = { 2130969794, 2130969795, 2130969796 };
  
  /**
   * Ten entries. m5 = 0 and n5 through v5 (1 to 9) cover every slot.
   */
  public static int[] l5 = { 16843039, 2130968612, 2130968632, 2130968659, 2130968662, 2130968663, 2130969070, 2130969531, 2130969737, 2130969748 };
  
  public static int m5 = 0;
  
  /**
   * Although declared between m5 and n5, this 0 completes the o2 … s2 sequence for m2's six slots
   * rather than l5's run, which already has m5.
   */
  public static int n2 = 0;
  
  public static int n5 = 1;
  
  public static int o5 = 2;
  
  public static int p5 = 3;
  
  public static int q5 = 4;
  
  public static int r5 = 5;
  
  public static int s5 = 6;
  
  public static int t5 = 7;
  
  public static int u5 = 8;
  
  public static int v5 = 9;
  
  public static int[] w5 = new int[] { 2130970100 };
  
  public static int x5 = 0;
  
  public static int[] y5 = new int[] { 2130970073 };
  
  public static int[] z5 = { 16842754, 16842994, 16843087 };
  
  public static int[] A5 = { 
      2130969859, 2130969860, 2130969861, 2130969862, 2130969863, 2130969864, 2130969865, 
      2130969866, 2130969867, 2130969868, 2130969869, 2130969870, 2130969871, 2130969872, 
      2130969873, 2130969874, 2130969875, 2130969876, 2130969877, 2130969878, 
      2130969879, 2130969880, 2130969882, 2130969883, 2130969885, 2130969886, 
      2130969887 };
  
  public static int[] B5 = new int[] { 2130969958 };
  
  public static int C5 = 0;
  
  /**
   * Has 75 entries. E5 through c6 give 0 to 24, and d6 through Y6 continue from 25 to 74 after Z6,
   * a7 … c7 and d7 are declared in between. Only 63 and 64 lack a name.
   */
  public static int[] D5 = { 
      16842766, 16842906, 16843039, 16843071, 16843088, 16843095, 16843098, 2130968716, 
      2130968717, 2130968718, 2130968719, 2130968720, 2130968721, 2130968722, 2130968723, 2130968724, 
      2130968725, 2130968726, 2130968965, 2130968966, 2130968967, 2130968968, 
      2130968969, 2130968970, 2130969005, 2130969006, 2130969076, 2130969077, 
      2130969078, 2130969079, 2130969080, 2130969081, 2130969082, 2130969083, 
      2130969089, 2130969090, 2130969091, 2130969092, 2130969093, 2130969094, 
      2130969096, 2130969097, 2130969105, 2130969227, 2130969228, 2130969229, 
      2130969230, 2130969238, 2130969239, 2130969240, 2130969241, 2130969242, 
      2130969645, 2130969646, 2130969647, 2130969648, 2130969649, 2130969659, 
      2130969660, 2130969661, 2130969674, 2130969675, 2130969676, 2130969737, 
      2130969748, 2130969811, 2130969812, 2130969813, 2130969814, 2130969815, 
      2130969816, 2130969817, 2130969850, 2130969851, 2130969852 };
  
  public static int E5 = 0;
  
  public static int F5 = 1;
  
  public static int G5 = 2;
  
  public static int H5 = 3;
  
  public static int I5 = 4;
  
  public static int J5 = 5;
  
  public static int K5 = 6;
  
  public static int L5 = 7;
  
  public static int M5 = 8;
  
  public static int N5 = 9;
  
  public static int O5 = 10;
  
  public static int P5 = 11;
  
  public static int Q5 = 12;
  
  public static int R5 = 13;
  
  public static int S5 = 14;
  
  public static int T5 = 15;
  
  public static int U5 = 16;
  
  public static int V5 = 17;
  
  public static int W5 = 18;
  
  public static int X5 = 19;
  
  public static int Y5 = 20;
  
  public static int Z5 = 21;
  
  public static int a6 = 22;
  
  public static int b6 = 23;
  
  public static int c6 = 24;
  
  /**
   * Three entries, matched by a7, b7 and c7 (0 to 2).
   */
  public static int[] Z6 = { 16842804, 2130969085, 2130969086 };
  
  public static int a7 = 0;
  
  public static int b7 = 1;
  
  public static int c7 = 2;
  
  /**
   * Nine entries with no run of its own. The fields after it resume D5's sequence at 25.
   */
  public static int[] d7 = { 16842804, 16842904, 16842965, 16842998, 16843071, 16843072, 16843087, 2130968662, 2130969765 };
  
  public static int d6 = 25;
  
  public static int e6 = 26;
  
  public static int f6 = 27;
  
  public static int g6 = 28;
  
  public static int h6 = 29;
  
  public static int i6 = 30;
  
  public static int j6 = 31;
  
  public static int k6 = 32;
  
  public static int l6 = 33;
  
  public static int m6 = 34;
  
  public static int n6 = 35;
  
  public static int o6 = 36;
  
  public static int p6 = 37;
  
  public static int q6 = 38;
  
  public static int r6 = 39;
  
  public static int s6 = 40;
  
  public static int t6 = 41;
  
  public static int u6 = 42;
  
  public static int v6 = 43;
  
  public static int w6 = 44;
  
  public static int x6 = 45;
  
  public static int y6 = 46;
  
  public static int z6 = 47;
  
  public static int A6 = 48;
  
  public static int B6 = 49;
  
  public static int C6 = 50;
  
  public static int D6 = 51;
  
  public static int E6 = 52;
  
  public static int F6 = 53;
  
  public static int G6 = 54;
  
  public static int H6 = 55;
  
  public static int I6 = 56;
  
  public static int J6 = 57;
  
  public static int K6 = 58;
  
  public static int L6 = 59;
  
  public static int M6 = 60;
  
  public static int N6 = 61;
  
  public static int O6 = 62;
  
  /**
   * The jump from O6 = 62 to 65 leaves D5 positions 63 and 64 unnamed.
   */
  public static int P6 = 65;
  
  public static int Q6 = 66;
  
  public static int R6 = 67;
  
  public static int S6 = 68;
  
  public static int T6 = 69;
  
  public static int U6 = 70;
  
  public static int V6 = 71;
  
  public static int W6 = 72;
  
  public static int X6 = 73;
  
  /**
   * 74 is the last of D5's 75 positions.
   */
  public static int Y6 = 74;
  
  /**
   * These two values fill y2's sequence at 5 and 10, long after the rest of it near y2.
   */
  public static int D2 = 5;
  
  public static int H2 = 10;
  
  /**
   * f1 and g1 (0 and 1) cover both slots of e1.
   */
  public static int f1 = 0;
  
  public static int g1 = 1;
  
  /**
   * i1, j1 and k1 (0 to 2) cover the three slots of h1.
   */
  public static int i1 = 0;
  
  public static int j1 = 1;
  
  public static int k1 = 2;
}
