/*
 * Holds fixed integer values for the rest of the program and computes nothing. There are hundreds
 * of int constants with small values from 0 to 73, and int arrays whose elements fall into two
 * numeric bands, one near 16.84 million and one near 2.13 billion. Other code reads these fields
 * by name, and the class keeps no state beyond them. Many int constants share a value, and
 * neighbouring names often form runs that step by one, so a value cannot be traced back to a
 * single name. Within each array the elements run in ascending order, lower band first, and some
 * arrays repeat the contents of others.
 */
package app.resources;

/**
 * The class is abstract and declares only static fields, so it is never meant to be constructed;
 * it is only a namespace to read from. The int fields are constant variables, so code that uses
 * them takes in their values when it is compiled. After changing a value here, every user must be
 * recompiled. The array fields are read at run time instead.
 */
public abstract class ResourceIds {

	/**
	 * Starts a run in which each later capital letter with suffix 0 is one higher: A0 = 6, B0 = 7,
	 * and so on up to P0 = 21. Q0 then jumps to 23, so no name in this run has the value 22.
	 */
	public static final int RES_A0 = 0x6;

	/**
	 * Continues the lowercase run that ends with RES_z1 = 0x1b = 27, so A1 is 0x1c = 28. The run
	 * climbs to M1 = 41, except that K1 jumps from 37 to 39.
	 */
	public static final int RES_A1 = 0x1c;

	/**
	 * Continues the run from RES_r2 = 0 through RES_z2 = 8, so A2 is 9. It climbs by one through
	 * D2 = 12, then E2 jumps to 15, which leaves 13 and 14 unused in this run.
	 */
	public static final int RES_A2 = 0x9;

	/**
	 * Follows on from RES_z3 = 4 and climbs to L3 = 16. M3 then jumps to 19, and the run ends at
	 * O3 = 21.
	 */
	public static final int RES_A3 = 0x5;

	/**
	 * Has the same value, 5, as RES_A3 two fields above. Code that tests a value against these
	 * constants cannot tell the two names apart. The A7 run climbs by one to V7 = 26.
	 */
	public static final int RES_A7 = 0x5;

	/**
	 * Continues from RES_z8 = 12 and climbs without a gap through Z8 = 38 (0x26), so each capital
	 * letter with suffix 8 is its position in the alphabet plus 12.
	 */
	public static final int RES_A8 = 0xd;

	/**
	 * Follows RES_z9 = 0x42 = 66, so A9 is 67. The run ends at G9 = 0x49 = 73, the largest int
	 * constant in the class.
	 */
	public static final int RES_A9 = 0x43;

	public static final int RES_B0 = 0x7;

	public static final int RES_B1 = 0x1d;

	public static final int RES_B2 = 0xa;

	public static final int RES_B3 = 0x6;

	/**
	 * Starts a run at zero: B4..F4 are 0..4. G4 then jumps to 6, and the run goes on to K4 = 10.
	 */
	public static final int RES_B4 = 0x0;

	/**
	 * Zero is the most shared value here; B4, B6, F6's neighbours at the start of runs, G, H2 and
	 * dozens of other names all equal 0. A zero read from any of them therefore says nothing about
	 * which field it came from.
	 */
	public static final int RES_B6 = 0x0;

	public static final int RES_B7 = 0x6;

	public static final int RES_B8 = 0xe;

	public static final int RES_B9 = 0x44;

	public static final int RES_C0 = 0x8;

	public static final int RES_C1 = 0x1e;

	public static final int RES_C2 = 0xb;

	public static final int RES_C3 = 0x7;

	public static final int RES_C4 = 0x1;

	public static final int RES_C7 = 0x7;

	public static final int RES_C8 = 0xf;

	public static final int RES_C9 = 0x45;

	public static final int RES_D0 = 0x9;

	public static final int RES_D1 = 0x1f;

	public static final int RES_D2 = 0xc;

	public static final int RES_D3 = 0x8;

	public static final int RES_D4 = 0x2;

	public static final int RES_D7 = 0x8;

	public static final int RES_D8 = 0x10;

	public static final int RES_D9 = 0x46;

	public static final int RES_E0 = 0xa;

	public static final int RES_E1 = 0x20;

	public static final int RES_E2 = 0xf;

	public static final int RES_E3 = 0x9;

	public static final int RES_E4 = 0x3;

	public static final int RES_E7 = 0x9;

	public static final int RES_E8 = 0x11;

	public static final int RES_E9 = 0x47;

	public static final int RES_F0 = 0xb;

	public static final int RES_F1 = 0x21;

	public static final int RES_F2 = 0x10;

	public static final int RES_F3 = 0xa;

	public static final int RES_F4 = 0x4;

	/**
	 * Starts a zero-based run: F6 = 0, G6 = 1, and so on up to O6 = 9, so each letter from F to O
	 * adds one.
	 */
	public static final int RES_F6 = 0x0;

	public static final int RES_F7 = 0xa;

	public static final int RES_F8 = 0x12;

	public static final int RES_F9 = 0x48;

	/**
	 * Starts the run of names with no digit suffix: G = 0, H = 1 and so on up to Z = 0x13 = 19,
	 * one step per letter with no gaps.
	 */
	public static final int RES_G = 0x0;

	public static final int RES_G0 = 0xc;

	public static final int RES_G1 = 0x22;

	public static final int RES_G3 = 0xb;

	public static final int RES_G4 = 0x6;

	/**
	 * Starts at 1 rather than 0 and climbs one per letter to Z5 = 0x14 = 20. Its value matches
	 * RES_G6 and RES_H, another case where the same number has several names.
	 */
	public static final int RES_G5 = 0x1;

	public static final int RES_G6 = 0x1;

	public static final int RES_G7 = 0xb;

	public static final int RES_G8 = 0x13;

	public static final int RES_G9 = 0x49;

	public static final int RES_H = 0x1;

	public static final int RES_H0 = 0xd;

	public static final int RES_H1 = 0x23;

	/**
	 * Stands alone at zero, with no neighbouring H-suffix-2 run. It equals RES_G, RES_M2 and other
	 * zero-valued names.
	 */
	public static final int RES_H2 = 0x0;

	public static final int RES_H3 = 0xc;

	public static final int RES_H4 = 0x7;

	public static final int RES_H5 = 0x2;

	public static final int RES_H6 = 0x2;

	public static final int RES_H7 = 0xc;

	public static final int RES_H8 = 0x14;

	public static final int RES_I = 0x2;

	public static final int RES_I0 = 0xe;

	public static final int RES_I1 = 0x24;

	public static final int RES_I3 = 0xd;

	public static final int RES_I4 = 0x8;

	public static final int RES_I5 = 0x3;

	public static final int RES_I6 = 0x3;

	public static final int RES_I7 = 0xd;

	public static final int RES_I8 = 0x15;

	/**
	 * Begins a short zero-based run: I9 = 0, J9 = 1, K9 = 2. It is separate from the long
	 * lowercase run that ends at 73.
	 */
	public static final int RES_I9 = 0x0;

	public static final int RES_J = 0x3;

	public static final int RES_J0 = 0xf;

	public static final int RES_J1 = 0x25;

	public static final int RES_J3 = 0xe;

	public static final int RES_J4 = 0x9;

	public static final int RES_J5 = 0x4;

	public static final int RES_J6 = 0x4;

	public static final int RES_J7 = 0xe;

	public static final int RES_J8 = 0x16;

	public static final int RES_J9 = 0x1;

	public static final int RES_K = 0x4;

	public static final int RES_K0 = 0x10;

	public static final int RES_K1 = 0x27;

	public static final int RES_K3 = 0xf;

	public static final int RES_K4 = 0xa;

	public static final int RES_K5 = 0x5;

	public static final int RES_K6 = 0x5;

	public static final int RES_K7 = 0xf;

	public static final int RES_K8 = 0x17;

	public static final int RES_K9 = 0x2;

	public static final int RES_L = 0x5;

	public static final int RES_L0 = 0x11;

	public static final int RES_L1 = 0x28;

	public static final int RES_L3 = 0x10;

	public static final int RES_L5 = 0x6;

	public static final int RES_L6 = 0x6;

	public static final int RES_L7 = 0x10;

	public static final int RES_L8 = 0x18;

	public static final int RES_M = 0x6;

	public static final int RES_M0 = 0x12;

	public static final int RES_M1 = 0x29;

	/**
	 * M2, N2 and O2 form a three-step run 0, 1, 2, apart from the r2..F2 run that also starts at
	 * 0.
	 */
	public static final int RES_M2 = 0x0;

	public static final int RES_M3 = 0x13;

	public static final int RES_M5 = 0x7;

	public static final int RES_M6 = 0x7;

	public static final int RES_M7 = 0x11;

	public static final int RES_M8 = 0x19;

	public static final int RES_N = 0x7;

	public static final int RES_N0 = 0x13;

	public static final int RES_N2 = 0x1;

	public static final int RES_N3 = 0x14;

	public static final int RES_N5 = 0x8;

	public static final int RES_N6 = 0x8;

	public static final int RES_N7 = 0x12;

	public static final int RES_N8 = 0x1a;

	public static final int RES_O = 0x8;

	public static final int RES_O0 = 0x14;

	public static final int RES_O2 = 0x2;

	public static final int RES_O3 = 0x15;

	/**
	 * O4 and P4 form a two-value run, 0 and 1. R4/S4 and U4..Z4 restart from 0 the same way.
	 */
	public static final int RES_O4 = 0x0;

	public static final int RES_O5 = 0x9;

	public static final int RES_O6 = 0x9;

	public static final int RES_O7 = 0x13;

	public static final int RES_O8 = 0x1b;

	public static final int RES_P = 0x9;

	public static final int RES_P0 = 0x15;

	/**
	 * P1, Q1 and R1 count 0, 1, 2. The same three values recur as T1/U1, W1..Y1 and the lowercase
	 * a1 run, so a reader must keep track of the name and not the number.
	 */
	public static final int RES_P1 = 0x0;

	public static final int RES_P4 = 0x1;

	public static final int RES_P5 = 0xa;

	public static final int RES_P7 = 0x14;

	public static final int RES_P8 = 0x1c;

	public static final int RES_Q = 0xa;

	public static final int RES_Q0 = 0x17;

	public static final int RES_Q1 = 0x1;

	/**
	 * Q3..T3 count 0 to 3, and V3..Z3 then restart at 1 rather than 0.
	 */
	public static final int RES_Q3 = 0x0;

	public static final int RES_Q5 = 0xb;

	public static final int RES_Q7 = 0x15;

	public static final int RES_Q8 = 0x1d;

	public static final int RES_R = 0xb;

	public static final int RES_R1 = 0x2;

	public static final int RES_R3 = 0x1;

	/**
	 * R4 and S4 are 0 and 1, so R4 equals O4 and S4 equals P4.
	 */
	public static final int RES_R4 = 0x0;

	public static final int RES_R5 = 0xc;

	/**
	 * Starts at 2 rather than 0: R6..V6 count 2 to 6, so R6 shares its value with H6 and S6 with
	 * I6.
	 */
	public static final int RES_R6 = 0x2;

	public static final int RES_R7 = 0x16;

	public static final int RES_R8 = 0x1e;

	public static final int RES_S = 0xc;

	public static final int RES_S3 = 0x2;

	public static final int RES_S4 = 0x1;

	public static final int RES_S5 = 0xd;

	public static final int RES_S6 = 0x3;

	public static final int RES_S7 = 0x17;

	public static final int RES_S8 = 0x1f;

	public static final int RES_T = 0xd;

	/**
	 * T1 and U1 restart at 0 and 1 right after the P1..R1 run, so T1 equals P1.
	 */
	public static final int RES_T1 = 0x0;

	public static final int RES_T3 = 0x3;

	public static final int RES_T5 = 0xe;

	public static final int RES_T6 = 0x4;

	public static final int RES_T7 = 0x18;

	public static final int RES_T8 = 0x20;

	public static final int RES_U = 0xe;

	/**
	 * Has value 3 and no U-series neighbours with suffix 0. It equals RES_x0 and RES_E4, among
	 * others.
	 */
	public static final int RES_U0 = 0x3;

	public static final int RES_U1 = 0x1;

	/**
	 * Starts the U4..Z4 run 0..5. The lowercase a4 that follows is 7, so 6 is skipped between Z4
	 * and a4.
	 */
	public static final int RES_U4 = 0x0;

	public static final int RES_U5 = 0xf;

	public static final int RES_U6 = 0x5;

	public static final int RES_U7 = 0x19;

	public static final int RES_U8 = 0x21;

	public static final int RES_V = 0xf;

	/**
	 * V3..Z3 count 1 to 5, so Z3 and A3 are both 5 even though they sit in different runs.
	 */
	public static final int RES_V3 = 0x1;

	public static final int RES_V4 = 0x1;

	public static final int RES_V5 = 0x10;

	public static final int RES_V6 = 0x6;

	public static final int RES_V7 = 0x1a;

	public static final int RES_V8 = 0x22;

	public static final int RES_W = 0x10;

	/**
	 * W0 and W1 are both 0 and begin no run; they equal the other isolated zeros such as Z0 and
	 * x6.
	 */
	public static final int RES_W0 = 0x0;

	public static final int RES_W1 = 0x0;

	public static final int RES_W3 = 0x2;

	public static final int RES_W4 = 0x2;

	public static final int RES_W5 = 0x11;

	public static final int RES_W8 = 0x23;

	public static final int RES_X = 0x11;

	public static final int RES_X1 = 0x1;

	public static final int RES_X3 = 0x3;

	public static final int RES_X4 = 0x3;

	public static final int RES_X5 = 0x12;

	/**
	 * X7, Y7, Z7 count 0, 1, 2, but a7 restarts at 1 instead of carrying on at 3.
	 */
	public static final int RES_X7 = 0x0;

	public static final int RES_X8 = 0x24;

	public static final int RES_Y = 0x12;

	public static final int RES_Y1 = 0x2;

	public static final int RES_Y3 = 0x4;

	public static final int RES_Y4 = 0x4;

	public static final int RES_Y5 = 0x13;

	public static final int RES_Y7 = 0x1;

	public static final int RES_Y8 = 0x25;

	public static final int RES_Z = 0x13;

	/**
	 * Is zero with no Z-suffix-0 neighbours; the lowercase u0..z0 run that also counts from 0 is
	 * separate.
	 */
	public static final int RES_Z0 = 0x0;

	public static final int RES_Z3 = 0x5;

	public static final int RES_Z4 = 0x5;

	public static final int RES_Z5 = 0x14;

	public static final int RES_Z6 = 0x0;

	public static final int RES_Z7 = 0x2;

	public static final int RES_Z8 = 0x26;

	/**
	 * Equals RES_O0 (0x14 = 20). The lowercase suffix-0 run a0..g0 climbs by one to 26 (0x1a).
	 */
	public static final int RES_a0 = 0x14;

	/**
	 * The lowercase suffix-1 run starts here at 1, but b1 jumps to 3. From c1 = 4 it climbs by one
	 * per letter through z1 = 27 into A1 = 28.
	 */
	public static final int RES_a1 = 0x1;

	/**
	 * Continues from RES_Z4 = 5 but skips 6: a4 = 7, b4 = 8, c4 = 9, d4 = 10, which matches K4 =
	 * 10 at the top of the capital run.
	 */
	public static final int RES_a4 = 0x7;

	/**
	 * Breaks the G5..Z5 run, which ended at 20, and drops back to 6, the same value as RES_L5.
	 */
	public static final int RES_a5 = 0x6;

	/**
	 * Starts the lowercase suffix-6 run at 0x15 = 21. It climbs through h6 = 28, then i6 jumps to
	 * 31 (0x1f), and the run ends at m6 = 35.
	 */
	public static final int RES_a6 = 0x15;

	/**
	 * a7..i7 climb from 1 to 9, so a7 equals Y7, and i7 equals E7.
	 */
	public static final int RES_a7 = 0x1;

	/**
	 * a8..h8 climb from 3 to 10. Then i8 is 12 and j8 is 14, each skipping one value.
	 */
	public static final int RES_a8 = 0x3;

	/**
	 * Starts the longest run: a9 = 0x27 = 39, climbing by one per letter to w9 = 61, then x9 = 64,
	 * and on through the capitals to G9 = 73.
	 */
	public static final int RES_a9 = 0x27;

	public static final int RES_b0 = 0x15;

	public static final int RES_b1 = 0x3;

	public static final int RES_b4 = 0x8;

	public static final int RES_b6 = 0x16;

	public static final int RES_b7 = 0x2;

	public static final int RES_b8 = 0x4;

	public static final int RES_b9 = 0x28;

	public static final int RES_c0 = 0x16;

	public static final int RES_c1 = 0x4;

	public static final int RES_c4 = 0x9;

	/**
	 * c5, d5, e5 count 0, 1, 2, and the same pattern repeats for g5..i5 and k5..m5.
	 */
	public static final int RES_c5 = 0x0;

	public static final int RES_c6 = 0x17;

	public static final int RES_c7 = 0x3;

	public static final int RES_c8 = 0x5;

	public static final int RES_c9 = 0x29;

	public static final int RES_d0 = 0x17;

	public static final int RES_d1 = 0x5;

	public static final int RES_d4 = 0xa;

	public static final int RES_d5 = 0x1;

	public static final int RES_d6 = 0x18;

	public static final int RES_d7 = 0x4;

	public static final int RES_d8 = 0x6;

	public static final int RES_d9 = 0x2a;

	public static final int RES_e0 = 0x18;

	public static final int RES_e1 = 0x6;

	public static final int RES_e5 = 0x2;

	public static final int RES_e6 = 0x19;

	public static final int RES_e7 = 0x5;

	public static final int RES_e8 = 0x7;

	public static final int RES_e9 = 0x2b;

	public static final int RES_f0 = 0x19;

	public static final int RES_f1 = 0x7;

	/**
	 * Starts the f4..o4 run from 0 to 9, which overlaps in value the U4 and q4 runs.
	 */
	public static final int RES_f4 = 0x0;

	public static final int RES_f6 = 0x1a;

	public static final int RES_f7 = 0x6;

	public static final int RES_f8 = 0x8;

	public static final int RES_f9 = 0x2c;

	public static final int RES_g0 = 0x1a;

	public static final int RES_g1 = 0x8;

	/**
	 * g3..k3 count 0 to 4, and n3 restarts at 0.
	 */
	public static final int RES_g3 = 0x0;

	public static final int RES_g4 = 0x1;

	/**
	 * g5 = 0, h5 = 1 and i5 = 2 repeat the values of c5..e5.
	 */
	public static final int RES_g5 = 0x0;

	public static final int RES_g6 = 0x1b;

	public static final int RES_g7 = 0x7;

	public static final int RES_g8 = 0x9;

	public static final int RES_g9 = 0x2d;

	public static final int RES_h1 = 0x9;

	public static final int RES_h3 = 0x1;

	public static final int RES_h4 = 0x2;

	public static final int RES_h5 = 0x1;

	public static final int RES_h6 = 0x1c;

	public static final int RES_h7 = 0x8;

	public static final int RES_h8 = 0xa;

	public static final int RES_h9 = 0x2e;

	public static final int RES_i0 = 0x1;

	public static final int RES_i1 = 0xa;

	public static final int RES_i3 = 0x2;

	public static final int RES_i4 = 0x3;

	public static final int RES_i5 = 0x2;

	/**
	 * Jumps from h6 = 28 (0x1c) to 31 (0x1f), leaving 29 and 30 unused in the lowercase suffix-6
	 * run.
	 */
	public static final int RES_i6 = 0x1f;

	public static final int RES_i7 = 0x9;

	/**
	 * Is 12 after h8 = 10, so 11 has no suffix-8 lowercase name in this run; 12 is also RES_z8.
	 */
	public static final int RES_i8 = 0xc;

	public static final int RES_i9 = 0x2f;

	public static final int RES_j0 = 0x2;

	public static final int RES_j1 = 0xb;

	public static final int RES_j3 = 0x3;

	public static final int RES_j4 = 0x4;

	public static final int RES_j6 = 0x20;

	/**
	 * Is 14 (0xe), skipping 13, and is the last name in the a8 run.
	 */
	public static final int RES_j8 = 0xe;

	public static final int RES_j9 = 0x30;

	public static final int RES_k0 = 0x3;

	public static final int RES_k1 = 0xc;

	public static final int RES_k3 = 0x4;

	public static final int RES_k4 = 0x5;

	/**
	 * k5, l5, m5 count 0, 1, 2, the third short lowercase suffix-5 run with those values.
	 */
	public static final int RES_k5 = 0x0;

	public static final int RES_k6 = 0x21;

	public static final int RES_k9 = 0x31;

	/**
	 * Starts the lowercase run with no digit suffix: l = 0, m = 1 and so on to t = 8. After a gap,
	 * w, x and y restart at 0.
	 */
	public static final int RES_l = 0x0;

	public static final int RES_l0 = 0x4;

	public static final int RES_l1 = 0xd;

	public static final int RES_l4 = 0x6;

	public static final int RES_l5 = 0x1;

	public static final int RES_l6 = 0x22;

	/**
	 * Is a lone zero. The run that climbs n8 = 0 through z8 = 12 into A8 = 13 begins two letters
	 * later.
	 */
	public static final int RES_l8 = 0x0;

	public static final int RES_l9 = 0x32;

	public static final int RES_m = 0x1;

	public static final int RES_m0 = 0x5;

	public static final int RES_m1 = 0xe;

	public static final int RES_m4 = 0x7;

	public static final int RES_m5 = 0x2;

	public static final int RES_m6 = 0x23;

	public static final int RES_m9 = 0x33;

	public static final int RES_n = 0x2;

	public static final int RES_n0 = 0x6;

	public static final int RES_n1 = 0xf;

	/**
	 * n3..t3 count 0 to 6, matching the values of r2..x2 though the suffixes differ.
	 */
	public static final int RES_n3 = 0x0;

	public static final int RES_n4 = 0x8;

	public static final int RES_n8 = 0x0;

	public static final int RES_n9 = 0x34;

	public static final int RES_o = 0x3;

	public static final int RES_o0 = 0x7;

	public static final int RES_o1 = 0x10;

	/**
	 * o2 and p2 are 0 and 1, a two-value run apart from r2..z2.
	 */
	public static final int RES_o2 = 0x0;

	public static final int RES_o3 = 0x1;

	public static final int RES_o4 = 0x9;

	/**
	 * o5..s5 count 0 to 4, the longest of the lowercase suffix-5 runs.
	 */
	public static final int RES_o5 = 0x0;

	public static final int RES_o8 = 0x1;

	public static final int RES_o9 = 0x35;

	public static final int RES_p = 0x4;

	public static final int RES_p0 = 0x8;

	public static final int RES_p1 = 0x11;

	public static final int RES_p2 = 0x1;

	public static final int RES_p3 = 0x2;

	public static final int RES_p5 = 0x1;

	public static final int RES_p8 = 0x2;

	public static final int RES_p9 = 0x36;

	public static final int RES_q = 0x5;

	public static final int RES_q0 = 0x9;

	public static final int RES_q1 = 0x12;

	public static final int RES_q3 = 0x3;

	/**
	 * q4..x4 climb 0 to 7, then y4 jumps to 11 and z4 is 12, so 8, 9 and 10 are skipped.
	 */
	public static final int RES_q4 = 0x0;

	public static final int RES_q5 = 0x2;

	public static final int RES_q8 = 0x3;

	public static final int RES_q9 = 0x37;

	public static final int RES_r = 0x6;

	public static final int RES_r1 = 0x13;

	/**
	 * Starts the run r2..z2 = 0..8 that carries on into A2 = 9, so a maintainer adding a name
	 * between z2 and A2 would break the step of one.
	 */
	public static final int RES_r2 = 0x0;

	public static final int RES_r3 = 0x4;

	public static final int RES_r4 = 0x1;

	public static final int RES_r5 = 0x3;

	/**
	 * r7, s7, t7 count 0, 1, 2, and v7 restarts at 0.
	 */
	public static final int RES_r7 = 0x0;

	public static final int RES_r8 = 0x4;

	public static final int RES_r9 = 0x38;

	public static final int RES_s = 0x7;

	public static final int RES_s1 = 0x14;

	public static final int RES_s2 = 0x1;

	public static final int RES_s3 = 0x5;

	public static final int RES_s4 = 0x2;

	public static final int RES_s5 = 0x4;

	public static final int RES_s7 = 0x1;

	public static final int RES_s8 = 0x5;

	public static final int RES_s9 = 0x39;

	public static final int RES_t = 0x8;

	public static final int RES_t1 = 0x15;

	public static final int RES_t2 = 0x2;

	public static final int RES_t3 = 0x6;

	public static final int RES_t4 = 0x3;

	/**
	 * Is zero with no neighbours in its suffix; t6 equals x6 and z6.
	 */
	public static final int RES_t6 = 0x0;

	public static final int RES_t7 = 0x2;

	public static final int RES_t8 = 0x6;

	public static final int RES_t9 = 0x3a;

	/**
	 * u0..z0 count 0 to 5. The capital U0 is 3, so lowercase and capital names with the same
	 * letter need not match.
	 */
	public static final int RES_u0 = 0x0;

	public static final int RES_u1 = 0x16;

	public static final int RES_u2 = 0x3;

	public static final int RES_u4 = 0x4;

	public static final int RES_u8 = 0x7;

	public static final int RES_u9 = 0x3b;

	public static final int RES_v0 = 0x1;

	public static final int RES_v1 = 0x17;

	public static final int RES_v2 = 0x4;

	/**
	 * v3..z3 count 0 to 4 and carry on into A3 = 5, so this run and the capital one form a single
	 * sequence.
	 */
	public static final int RES_v3 = 0x0;

	public static final int RES_v4 = 0x5;

	/**
	 * v7..z7 count 0 to 4 and carry on into A7 = 5, the same shape as the v3 run.
	 */
	public static final int RES_v7 = 0x0;

	public static final int RES_v8 = 0x8;

	public static final int RES_v9 = 0x3c;

	/**
	 * w, x, y count 0, 1, 2 and end the suffix-less lowercase names.
	 */
	public static final int RES_w = 0x0;

	public static final int RES_w0 = 0x2;

	public static final int RES_w1 = 0x18;

	public static final int RES_w2 = 0x5;

	public static final int RES_w3 = 0x1;

	public static final int RES_w4 = 0x6;

	public static final int RES_w7 = 0x1;

	public static final int RES_w8 = 0x9;

	public static final int RES_w9 = 0x3d;

	public static final int RES_x = 0x1;

	public static final int RES_x0 = 0x3;

	public static final int RES_x1 = 0x19;

	public static final int RES_x2 = 0x6;

	public static final int RES_x3 = 0x2;

	public static final int RES_x4 = 0x7;

	/**
	 * Is zero and stands alone, like t6 and z6.
	 */
	public static final int RES_x6 = 0x0;

	public static final int RES_x7 = 0x2;

	public static final int RES_x8 = 0xa;

	/**
	 * Jumps from w9 = 0x3d = 61 to 0x40 = 64, leaving 62 and 63 unused in the long suffix-9 run.
	 */
	public static final int RES_x9 = 0x40;

	public static final int RES_y = 0x2;

	public static final int RES_y0 = 0x4;

	public static final int RES_y1 = 0x1a;

	public static final int RES_y2 = 0x7;

	public static final int RES_y3 = 0x3;

	/**
	 * Is 0xb = 11 after x4 = 7. z4 then continues at 12.
	 */
	public static final int RES_y4 = 0xb;

	public static final int RES_y7 = 0x3;

	public static final int RES_y8 = 0xb;

	public static final int RES_y9 = 0x41;

	public static final int RES_z0 = 0x5;

	public static final int RES_z1 = 0x1b;

	public static final int RES_z2 = 0x8;

	public static final int RES_z3 = 0x4;

	public static final int RES_z4 = 0xc;

	/**
	 * Is zero and shares that value with every other isolated zero in the class.
	 */
	public static final int RES_z6 = 0x0;

	public static final int RES_z7 = 0x4;

	public static final int RES_z8 = 0xc;

	public static final int RES_z9 = 0x42;

	/**
	 * Holds 29 values, all in the upper band, in ascending order. As with every array here, final
	 * fixes only the reference; any reader can still overwrite an element, and all readers share
	 * this one array.
	 */
	public static final int[] STYLEABLE_a

			= {2130968659, 2130968666, 2130968667, 2130968957, 2130968958, 2130968959, 2130968960, 2130968961,
			2130968962, 2130969004, 2130969032, 2130969033, 2130969067, 2130969192, 2130969200, 2130969208,
			2130969209, 2130969213, 2130969233, 2130969258, 2130969385, 2130969536, 2130969593, 2130969611,
			2130969612, 2130969776, 2130969780, 2130969926, 2130969940};

	/**
	 * Has one element, so only index 0 is valid. That value also opens STYLEABLE_i2 and
	 * STYLEABLE_F5's neighbour c3, and it appears in F5.
	 */
	public static final int[] STYLEABLE_b

			= {16842931};

	public static final int[] STYLEABLE_c

			= {16843071};

	/**
	 * Has length 0. A loop over it runs no times, and reading index 0 throws
	 * ArrayIndexOutOfBoundsException.
	 */
	public static final int[] STYLEABLE_d

			= {};

	/**
	 * Five of its six values also appear in STYLEABLE_a. Only 2130968872 does not.
	 */
	public static final int[] STYLEABLE_e

			= {2130968659, 2130968666, 2130968872, 2130969192, 2130969780, 2130969940};

	/**
	 * Two upper-band values in ascending order, so the lower of the two is at index 0.
	 */
	public static final int[] STYLEABLE_f

			= {2130969098, 2130969240};

	public static final int[] STYLEABLE_g

			= {16842994, 2130968737, 2130968740, 2130969374, 2130969375, 2130969532, 2130969708, 2130969726};

	/**
	 * Holds the same six values in the same order as STYLEABLE_l7. The two are distinct arrays, so
	 * == between them is false while Arrays.equals is true.
	 */
	public static final int[] STYLEABLE_h

			= {16843036, 16843156, 16843157, 16843158, 16843532, 16843533};

	/**
	 * Its second value, 16843161, also opens STYLEABLE_j and is the only element of STYLEABLE_m7.
	 */
	public static final int[] STYLEABLE_i

			= {16842960, 16843161};

	public static final int[] STYLEABLE_j

			= {16843161, 16843849, 16843850, 16843851};

	/**
	 * Three lower-band values come first and six upper-band values follow, the split that
	 * ascending order gives every mixed array here.
	 */
	public static final int[] STYLEABLE_k

			= {16842964, 16843919, 16844096, 2130969067, 2130969099, 2130969363, 2130969364, 2130969365,
			2130969766};

	public static final int[] STYLEABLE_u

			= {2130969757, 2130969758, 2130969762, 2130969763};

	public static final int[] STYLEABLE_v

			= {2130969359, 2130969360, 2130969361};

	/**
	 * Is empty, like STYLEABLE_d; index 0 throws, and a loop over it does nothing.
	 */
	public static final int[] STYLEABLE_z

			= {};

	public static final int[] STYLEABLE_A

			= {16843033, 2130969746, 2130969923, 2130969924};

	public static final int[] STYLEABLE_B

			= {16843074, 2130969916, 2130969917, 2130969918};

	public static final int[] STYLEABLE_C

			= {16842804, 16843117, 16843118, 16843119, 16843120, 16843666, 16843667};

	public static final int[] STYLEABLE_D

			= {16842804, 2130968651, 2130968652, 2130968653, 2130968654, 2130968655, 2130969045, 2130969046,
			2130969047, 2130969048, 2130969050, 2130969051, 2130969052, 2130969053, 2130969071, 2130969133,
			2130969169, 2130969178, 2130969288, 2130969367, 2130969831, 2130969886};

	/**
	 * Holds 127 values, two in the lower band and the rest in the upper. Because the order is
	 * ascending, Arrays.binarySearch can find a value's index without a scan; for instance,
	 * 16842926 gives 1.
	 */
	public static final int[] STYLEABLE_E

			= {16842839, 16842926, 2130968578, 2130968579, 2130968580, 2130968581, 2130968582, 2130968583,
			2130968584, 2130968585, 2130968586, 2130968587, 2130968588, 2130968589, 2130968590, 2130968592,
			2130968593, 2130968594, 2130968595, 2130968596, 2130968597, 2130968598, 2130968599, 2130968600,
			2130968601, 2130968602, 2130968603, 2130968604, 2130968605, 2130968606, 2130968607, 2130968608,
			2130968609, 2130968610, 2130968615, 2130968623, 2130968624, 2130968625, 2130968626, 2130968649,
			2130968709, 2130968729, 2130968730, 2130968731, 2130968732, 2130968733, 2130968742, 2130968743,
			2130968819, 2130968830, 2130968885, 2130968886, 2130968887, 2130968889, 2130968890, 2130968891,
			2130968892, 2130968917, 2130968919, 2130968941, 2130968972, 2130969023, 2130969028, 2130969029,
			2130969035, 2130969040, 2130969058, 2130969059, 2130969063, 2130969064, 2130969066, 2130969208,
			2130969227, 2130969370, 2130969371, 2130969372, 2130969373, 2130969376, 2130969377, 2130969378,
			2130969379, 2130969380, 2130969381, 2130969382, 2130969383, 2130969384, 2130969566, 2130969567,
			2130969568, 2130969592, 2130969594, 2130969619, 2130969621, 2130969622, 2130969623, 2130969655,
			2130969658, 2130969660, 2130969661, 2130969737, 2130969738, 2130969794, 2130969854, 2130969856,
			2130969857, 2130969858, 2130969860, 2130969861, 2130969862, 2130969863, 2130969874, 2130969875,
			2130969943, 2130969944, 2130969946, 2130969947, 2130969991, 2130970006, 2130970007, 2130970008,
			2130970009, 2130970010, 2130970011, 2130970012, 2130970013, 2130970014, 2130970015};

	/**
	 * All 27 values are in the upper band and ascend, with a dense run 2130968670 to 2130968686
	 * that skips 2130968675.
	 */
	public static final int[] STYLEABLE_F

			= {2130968647, 2130968660, 2130968670, 2130968671, 2130968672, 2130968673, 2130968674, 2130968676,
			2130968677, 2130968678, 2130968679, 2130968680, 2130968681, 2130968682, 2130968683, 2130968684,
			2130968685, 2130968686, 2130969210, 2130969211, 2130969287, 2130969443, 2130969448, 2130969543,
			2130969545, 2130969989, 2130969990};

	public static final int[] STYLEABLE_h0

			= {16843065, 2130969197, 2130969234, 2130969239, 2130969476, 2130969699, 2130969701, 2130969956,
			2130969959, 2130969966};

	public static final int[] STYLEABLE_r0

			= {2130968621, 2130968668, 2130969067, 2130969119, 2130969120, 2130969121, 2130969122, 2130969123,
			2130969124, 2130969125, 2130969201, 2130969471, 2130969535, 2130969558, 2130969560, 2130969561,
			2130969633};

	public static final int[] STYLEABLE_s0

			= {16843072, 2130968947, 2130969252, 2130969665, 2130969673};

	public static final int[] STYLEABLE_t0

			= {16843039, 16843040, 16843840, 2130968668, 2130968695, 2130968696, 2130968697, 2130968698,
			2130968699, 2130968701, 2130968702, 2130968703, 2130968704, 2130969186, 2130969390, 2130969391,
			2130969392, 2130969558, 2130969560, 2130969561, 2130969565, 2130969665, 2130969673, 2130969698};

	/**
	 * Has a single element, so its length is 1 and only index 0 can be read.
	 */
	public static final int[] STYLEABLE_R0

			= {2130968630};

	public static final int[] STYLEABLE_S0

			= {2130969618, 2130969696};

	public static final int[] STYLEABLE_T0

			= {16843071, 16843072, 2130968746, 2130968747, 2130968748, 2130968750, 2130968751, 2130968752,
			2130968963, 2130968964, 2130968966, 2130968967, 2130968969};

	public static final int[] STYLEABLE_V0

			= {2130968754, 2130968755, 2130968756, 2130968757, 2130968758, 2130968759, 2130968760, 2130968761,
			2130968762, 2130968763, 2130968764};

	public static final int[] STYLEABLE_X0

			= {16843016, 2130968816, 2130968817, 2130968818};

	/**
	 * Seven lower-band values open it and the upper band follows. Its last two upper values,
	 * 2130969876 and 2130969891, are its largest.
	 */
	public static final int[] STYLEABLE_Y0

			= {16842804, 16842901, 16842904, 16842923, 16843039, 16843087, 16843237, 2130968822, 2130968823,
			2130968827, 2130968828, 2130968831, 2130968832, 2130968833, 2130968835, 2130968836, 2130968837,
			2130968838, 2130968839, 2130968840, 2130968841, 2130968846, 2130968847, 2130968848, 2130968850,
			2130968865, 2130968866, 2130968867, 2130968868, 2130968869, 2130968870, 2130968871, 2130969085,
			2130969198, 2130969214, 2130969219, 2130969637, 2130969665, 2130969673, 2130969704, 2130969876,
			2130969891};

	public static final int[] STYLEABLE_N1

			= {2130968821, 2130968842, 2130968843, 2130968844, 2130969662, 2130969727, 2130969729};

	public static final int[] STYLEABLE_O1

			= {2130969235, 2130969237, 2130969238};

	public static final int[] STYLEABLE_S1

			= {2130968861, 2130968864};

	public static final int[] STYLEABLE_V1

			= {2130968862, 2130969421, 2130969663};

	public static final int[] STYLEABLE_Z1

			= {2130968876, 2130968877, 2130968878, 2130968970, 2130969101, 2130969102, 2130969103, 2130969104,
			2130969105, 2130969106, 2130969107, 2130969108, 2130969118, 2130969180, 2130969447, 2130969644,
			2130969646, 2130969767, 2130969926, 2130969928, 2130969929, 2130969936, 2130969939, 2130969942};

	public static final int[] STYLEABLE_a2

			= {2130969297, 2130969298};

	public static final int[] STYLEABLE_b2

			= {16843173, 16843551, 16844359, 2130968631, 2130969283};

	public static final int[] STYLEABLE_c2

			= {16843015, 2130968734, 2130968744, 2130968745};

	/**
	 * d2, e2 and g2 share a long stretch from 2130969299 to 2130969354 but differ by single
	 * values; g2 lacks 2130969317 and 2130969340, which d2 has. Swapping one of these arrays for
	 * another changes every index past the first difference.
	 */
	public static final int[] STYLEABLE_d2

			= {16842948, 16842960, 16842972, 16842996, 16842997, 16842999, 16843000, 16843001, 16843002,
			16843039, 16843040, 16843071, 16843072, 16843551, 16843552, 16843553, 16843554, 16843555, 16843556,
			16843557, 16843558, 16843559, 16843560, 16843701, 16843702, 16843770, 16843840, 2130968634, 2130968637,
			2130968690, 2130968691, 2130968692, 2130968814, 2130968952, 2130968953, 2130969044, 2130969149,
			2130969150, 2130969151, 2130969152, 2130969153, 2130969154, 2130969155, 2130969156, 2130969157,
			2130969158, 2130969159, 2130969160, 2130969161, 2130969163, 2130969164, 2130969165, 2130969166,
			2130969167, 2130969188, 2130969299, 2130969300, 2130969301, 2130969302, 2130969303, 2130969304,
			2130969305, 2130969306, 2130969307, 2130969308, 2130969309, 2130969310, 2130969311, 2130969312,
			2130969313, 2130969314, 2130969315, 2130969316, 2130969317, 2130969318, 2130969319, 2130969320,
			2130969321, 2130969322, 2130969323, 2130969324, 2130969325, 2130969326, 2130969327, 2130969328,
			2130969329, 2130969330, 2130969331, 2130969332, 2130969333, 2130969334, 2130969335, 2130969336,
			2130969337, 2130969338, 2130969339, 2130969340, 2130969341, 2130969342, 2130969343, 2130969344,
			2130969346, 2130969347, 2130969348, 2130969349, 2130969350, 2130969351, 2130969352, 2130969353,
			2130969354, 2130969357, 2130969362, 2130969526, 2130969527, 2130969574, 2130969582, 2130969590,
			2130969613, 2130969614, 2130969615, 2130969969, 2130969971, 2130969973, 2130969996};

	public static final int[] STYLEABLE_e2

			= {16842948, 16842965, 16842966, 16842967, 16842968, 16842969, 16842972, 16842996, 16842997,
			16842998, 16842999, 16843000, 16843001, 16843002, 16843039, 16843040, 16843071, 16843072, 16843699,
			16843700, 16843701, 16843702, 16843840, 16844091, 16844092, 2130968690, 2130968691, 2130968692,
			2130968814, 2130968854, 2130968855, 2130968856, 2130968857, 2130968858, 2130968949, 2130968952,
			2130968953, 2130969149, 2130969150, 2130969151, 2130969152, 2130969153, 2130969154, 2130969155,
			2130969156, 2130969157, 2130969158, 2130969159, 2130969160, 2130969161, 2130969163, 2130969164,
			2130969165, 2130969166, 2130969167, 2130969188, 2130969291, 2130969299, 2130969300, 2130969301,
			2130969302, 2130969303, 2130969304, 2130969305, 2130969306, 2130969307, 2130969308, 2130969309,
			2130969310, 2130969311, 2130969312, 2130969313, 2130969314, 2130969315, 2130969316, 2130969317,
			2130969318, 2130969319, 2130969320, 2130969321, 2130969322, 2130969323, 2130969324, 2130969325,
			2130969326, 2130969327, 2130969328, 2130969329, 2130969330, 2130969331, 2130969332, 2130969333,
			2130969334, 2130969335, 2130969336, 2130969337, 2130969338, 2130969339, 2130969340, 2130969341,
			2130969342, 2130969343, 2130969344, 2130969346, 2130969347, 2130969348, 2130969349, 2130969350,
			2130969351, 2130969352, 2130969353, 2130969354, 2130969357, 2130969358, 2130969362};

	public static final int[] STYLEABLE_f2

			= {2130968955, 2130969586};

	public static final int[] STYLEABLE_g2

			= {16842948, 16842960, 16842972, 16842996, 16842997, 16842999, 16843000, 16843001, 16843002,
			16843039, 16843040, 16843071, 16843072, 16843189, 16843190, 16843551, 16843552, 16843553, 16843554,
			16843555, 16843556, 16843557, 16843558, 16843559, 16843560, 16843701, 16843702, 16843770, 16843840,
			2130968634, 2130968637, 2130968690, 2130968691, 2130968692, 2130968814, 2130968948, 2130968952,
			2130968953, 2130969022, 2130969044, 2130969149, 2130969150, 2130969151, 2130969152, 2130969153,
			2130969154, 2130969155, 2130969156, 2130969157, 2130969158, 2130969159, 2130969160, 2130969161,
			2130969163, 2130969164, 2130969165, 2130969166, 2130969167, 2130969188, 2130969299, 2130969300,
			2130969301, 2130969302, 2130969303, 2130969304, 2130969305, 2130969306, 2130969307, 2130969308,
			2130969309, 2130969310, 2130969311, 2130969312, 2130969313, 2130969314, 2130969315, 2130969316,
			2130969318, 2130969319, 2130969320, 2130969321, 2130969322, 2130969323, 2130969324, 2130969325,
			2130969326, 2130969327, 2130969328, 2130969329, 2130969330, 2130969331, 2130969332, 2130969333,
			2130969334, 2130969335, 2130969336, 2130969337, 2130969338, 2130969339, 2130969341, 2130969342,
			2130969343, 2130969344, 2130969346, 2130969347, 2130969348, 2130969349, 2130969350, 2130969351,
			2130969352, 2130969353, 2130969354, 2130969357, 2130969362, 2130969526, 2130969527, 2130969574,
			2130969582, 2130969590, 2130969615, 2130969971, 2130969973};

	public static final int[] STYLEABLE_h2

			= {2130969282, 2130969765};

	public static final int[] STYLEABLE_i2

			= {16842931, 2130969294, 2130969295, 2130969296, 2130969345, 2130969355, 2130969356};

	public static final int[] STYLEABLE_j2

			= {2130968646, 2130968998, 2130968999, 2130969000, 2130969001, 2130969002, 2130969003, 2130969005,
			2130969006, 2130969007, 2130969473};

	public static final int[] STYLEABLE_k2

			= {2130968643, 2130968644, 2130968687, 2130968884, 2130969049, 2130969185, 2130969736, 2130969897};

	public static final int[] STYLEABLE_l2

			= {2130969067};

	public static final int[] STYLEABLE_m2

			= {2130968875, 2130969067, 2130969109, 2130969110, 2130969198, 2130969704, 2130969718};

	public static final int[] STYLEABLE_n2

			= {2130968693, 2130968694};

	public static final int[] STYLEABLE_q2

			= {16842766, 2130968668, 2130968669, 2130968708, 2130969067, 2130969085, 2130969126, 2130969127,
			2130969198, 2130969212, 2130969446, 2130969610, 2130969637, 2130969665, 2130969673, 2130969704,
			2130969982};

	/**
	 * Its only value is also the first element of STYLEABLE_n2.
	 */
	public static final int[] STYLEABLE_G2

			= {2130968693};

	public static final int[] STYLEABLE_I2

			= {2130969269, 2130969368};

	public static final int[] STYLEABLE_J2

			= {2130969170, 2130969171, 2130969172, 2130969173, 2130969174, 2130969175, 2130969176};

	public static final int[] STYLEABLE_K2

			= {16844082, 16844083, 16844095, 16844143, 16844144, 2130969168, 2130969177, 2130969178, 2130969179,
			2130969978};

	public static final int[] STYLEABLE_L2

			= {16843017, 16843264, 2130969182};

	/**
	 * Equals STYLEABLE_Q2 with 16842960 inserted in the middle, so index 1 means different values
	 * in the two arrays.
	 */
	public static final int[] STYLEABLE_P2

			= {16842755, 16842960, 16842961};

	public static final int[] STYLEABLE_Q2

			= {16842755, 16842961};

	public static final int[] STYLEABLE_R2

			= {16843165, 16843166, 16843169, 16843170, 16843171, 16843172, 16843265, 16843275, 16844048,
			16844049, 16844050, 16844051};

	public static final int[] STYLEABLE_S2

			= {16843173, 16844052};

	public static final int[] STYLEABLE_T2

			= {2130968633, 2130968705, 2130968727, 2130968971, 2130968993, 2130969228, 2130969229, 2130969230,
			2130969231, 2130969556, 2130969639, 2130969640, 2130969641, 2130969998};

	public static final int[] STYLEABLE_U2

			= {2130969390, 2130969391, 2130969392, 2130969558, 2130969560, 2130969561, 2130969563, 2130969565};

	public static final int[] STYLEABLE_V2

			= {16843551, 16843552, 16843553, 16843554, 16843555, 16843556, 16843557, 16843558, 16843559,
			16843560, 16843770, 16843840, 2130968997, 2130969184, 2130969526, 2130969528, 2130969969, 2130969971,
			2130969973};

	/**
	 * Shares its first 16 values with STYLEABLE_Y2, but its tail is 2130970000 to 2130970004, one
	 * step above Y2's 2130969999 to 2130970003. Both hold 21 elements.
	 */
	public static final int[] STYLEABLE_W2

			= {16843551, 16843554, 16843555, 16843556, 16843557, 16843558, 16843559, 16843560, 16843770,
			16843840, 2130968997, 2130969184, 2130969526, 2130969528, 2130969971, 2130969973, 2130970000,
			2130970001, 2130970002, 2130970003, 2130970004};

	public static final int[] STYLEABLE_X2

			= {2130968997, 2130969044, 2130969184, 2130969280, 2130969528, 2130969574, 2130969576, 2130969577,
			2130969578, 2130969579, 2130969730, 2130969971};

	public static final int[] STYLEABLE_Y2

			= {16843551, 16843554, 16843555, 16843556, 16843557, 16843558, 16843559, 16843560, 16843770,
			16843840, 2130968997, 2130969184, 2130969526, 2130969528, 2130969971, 2130969973, 2130969999,
			2130970000, 2130970001, 2130970002, 2130970003};

	public static final int[] STYLEABLE_Z2

			= {2130969184, 2130969528, 2130969529, 2130969530, 2130969546, 2130969548, 2130969549, 2130969975,
			2130969976, 2130969977, 2130969993, 2130969994, 2130969995};

	public static final int[] STYLEABLE_a3

			= {16842948, 16842996, 16842997, 16842999, 16843000, 16843001, 16843002, 16843701, 16843702,
			2130968690, 2130968691, 2130968692, 2130968814, 2130968952, 2130968953, 2130969188, 2130969299,
			2130969300, 2130969301, 2130969302, 2130969303, 2130969304, 2130969305, 2130969306, 2130969307,
			2130969308, 2130969309, 2130969310, 2130969311, 2130969312, 2130969313, 2130969314, 2130969315,
			2130969316, 2130969317, 2130969318, 2130969319, 2130969320, 2130969321, 2130969322, 2130969323,
			2130969324, 2130969325, 2130969326, 2130969327, 2130969328, 2130969329, 2130969330, 2130969331,
			2130969332, 2130969334, 2130969335, 2130969336, 2130969337, 2130969338, 2130969339, 2130969340,
			2130969341, 2130969342, 2130969343, 2130969344, 2130969346, 2130969347, 2130969348, 2130969349,
			2130969350, 2130969351, 2130969352, 2130969353, 2130969354, 2130969357, 2130969362, 2130969444,
			2130969450, 2130969475, 2130969479};

	public static final int[] STYLEABLE_b3

			= {16842927, 16842948, 16843046, 16843047, 16843048, 2130969033, 2130969038, 2130969452, 2130969702};

	public static final int[] STYLEABLE_c3

			= {16842931, 16842996, 16842997, 16843137};

	public static final int[] STYLEABLE_d3

			= {2130969232, 2130969236, 2130969965};

	public static final int[] STYLEABLE_e3

			= {16843436, 16843437};

	public static final int[] STYLEABLE_f3

			= {2130968661, 2130968662, 2130968663, 2130968664, 2130968668};

	public static final int[] STYLEABLE_l3

			= {2130969393, 2130969394, 2130969395, 2130969396, 2130969397, 2130969398};

	public static final int[] STYLEABLE_m3

			= {16843296, 16843916, 2130969057, 2130969722, 2130969723, 2130969724, 2130969725};

	public static final int[] STYLEABLE_u3

			= {16842964, 16843191, 16843192, 16843193, 16843194, 16843237, 2130968668, 2130968669, 2130968981,
			2130969067, 2130969213, 2130969215, 2130969216, 2130969217, 2130969220, 2130969221, 2130969637,
			2130969665, 2130969673, 2130969768, 2130969769, 2130969941};

	public static final int[] STYLEABLE_P3

			= {16842766, 2130968820, 2130969662, 2130969729};

	public static final int[] STYLEABLE_U3

			= {16843277, 2130968668, 2130969008, 2130969009, 2130969010, 2130969011, 2130969542, 2130969620,
			2130970020, 2130970021, 2130970022};

	public static final int[] STYLEABLE_e4

			= {16843191, 16843192, 16843193, 16843194, 2130969250, 2130969262, 2130969263, 2130969270,
			2130969271, 2130969276};

	public static final int[] STYLEABLE_p4

			= {16843237, 2130968749, 2130968822, 2130968824, 2130968825, 2130968826, 2130968827, 2130969637,
			2130969665, 2130969673, 2130969759, 2130969768, 2130969769};

	public static final int[] STYLEABLE_A4

			= {16843015, 2130968734, 2130968736, 2130968738, 2130968739, 2130968744, 2130968813, 2130968829,
			2130969088, 2130969095, 2130969984};

	public static final int[] STYLEABLE_L4

			= {2130969760, 2130969761};

	public static final int[] STYLEABLE_M4

			= {2130969034, 2130969036, 2130969037, 2130969039, 2130969289};

	public static final int[] STYLEABLE_N4

			= {2130968744, 2130969984};

	/**
	 * These two values recur together inside many other arrays, such as STYLEABLE_E5, P6, Q6 and
	 * Y6, each time next to each other.
	 */
	public static final int[] STYLEABLE_Q4

			= {2130969665, 2130969673};

	public static final int[] STYLEABLE_T4

			= {2130969901, 2130969902, 2130969903, 2130969904, 2130969960, 2130969961, 2130969962};

	public static final int[] STYLEABLE_b5

			= {16843958, 16844159, 2130969367};

	/**
	 * Shares its last two values with STYLEABLE_b5 and differs only in the first element.
	 */
	public static final int[] STYLEABLE_f5

			= {16842804, 16844159, 2130969367};

	public static final int[] STYLEABLE_j5

			= {2130968668, 2130968863, 2130969281};

	public static final int[] STYLEABLE_n5

			= {2130969386, 2130969388, 2130969535, 2130969777, 2130969927};

	/**
	 * Its first five values also occur in STYLEABLE_u5, but its last, 16843232, does not, so the
	 * two arrays are not interchangeable.
	 */
	public static final int[] STYLEABLE_t5

			= {16842766, 16842960, 16843156, 16843230, 16843231, 16843232};

	public static final int[] STYLEABLE_u5

			= {16842754, 16842766, 16842960, 16843014, 16843156, 16843230, 16843231, 16843233, 16843234,
			16843235, 16843236, 16843237, 16843375, 2130968591, 2130968611, 2130968613, 2130968632, 2130968956,
			2130969220, 2130969221, 2130969544, 2130969700, 2130969949};

	public static final int[] STYLEABLE_v5

			= {16842926, 16843052, 16843053, 16843054, 16843055, 16843056, 16843057, 2130969609, 2130969770};

	public static final int[] STYLEABLE_w5

			= {2130969480, 2130969481, 2130969482, 2130969483, 2130969484, 2130969485};

	public static final int[] STYLEABLE_x5

			= {2130968634, 2130968637, 2130969044, 2130969525, 2130969527, 2130969574, 2130969613, 2130969614,
			2130969615, 2130969971};

	public static final int[] STYLEABLE_y5

			= {2130969547, 2130969550};

	public static final int[] STYLEABLE_z5

			= {2130968641, 2130968994, 2130969291, 2130969486, 2130969526, 2130969705};

	public static final int[] STYLEABLE_A5

			= {2130969012, 2130969292};

	public static final int[] STYLEABLE_B5

			= {2130969828, 2130969829, 2130969830};

	public static final int[] STYLEABLE_C5

			= {16843093, 16843097, 16843173, 2130969389, 2130969665};

	public static final int[] STYLEABLE_D5

			= {2130968614, 2130968668, 2130969067, 2130969248, 2130969249, 2130969254, 2130969255, 2130969259,
			2130969260, 2130969261, 2130969273, 2130969274, 2130969275, 2130969276, 2130969286, 2130969470};

	public static final int[] STYLEABLE_E5

			= {2130969191, 2130969257, 2130969472, 2130969558, 2130969563, 2130969565, 2130969665, 2130969673};

	public static final int[] STYLEABLE_F5

			= {16842931, 16842964, 16842973, 16843039, 2130968711, 2130969036, 2130969037, 2130969055,
			2130969067, 2130969191, 2130969249, 2130969251, 2130969253, 2130969254, 2130969255, 2130969256,
			2130969261, 2130969262, 2130969263, 2130969264, 2130969265, 2130969266, 2130969267, 2130969268,
			2130969272, 2130969274, 2130969276, 2130969277, 2130969470, 2130969665, 2130969673, 2130969771,
			2130969772, 2130969773, 2130969774, 2130969950};

	public static final int[] STYLEABLE_n6

			= {2130968860, 2130969827};

	public static final int[] STYLEABLE_o6

			= {2130968648, 2130969041, 2130969042, 2130969043, 2130969366, 2130969440, 2130969449, 2130969531,
			2130969540, 2130969552, 2130969638, 2130969741, 2130969742, 2130969743, 2130969744, 2130969745,
			2130969951, 2130969952, 2130969953};

	public static final int[] STYLEABLE_p6

			= {16843126, 16843465, 2130969555};

	/**
	 * Has one element, so any index other than 0 throws.
	 */
	public static final int[] STYLEABLE_q6

			= {2130969756};

	public static final int[] STYLEABLE_r6

			= {16842972, 16843551, 2130969333, 2130969526, 2130969996};

	public static final int[] STYLEABLE_s6

			= {2130969421};

	public static final int[] STYLEABLE_u6

			= {2130969477, 2130969988};

	public static final int[] STYLEABLE_v6

			= {2130969557, 2130969564};

	public static final int[] STYLEABLE_w6

			= {16842948, 16842987, 16842993, 2130969128, 2130969129, 2130969130, 2130969131, 2130969132,
			2130969293, 2130969636, 2130969735, 2130969747};

	public static final int[] STYLEABLE_y6

			= {2130969242};

	public static final int[] STYLEABLE_A6

			= {2130968700};

	public static final int[] STYLEABLE_C6

			= {16842804, 16843087, 16843088, 2130968668, 2130969013, 2130969015, 2130969067, 2130969181,
			2130969199, 2130969535, 2130969768, 2130969769, 2130969925};

	public static final int[] STYLEABLE_D6

			= {16842804, 16842970, 16843039, 16843087, 16843088, 16843296, 16843364, 2130968635, 2130968636,
			2130968650, 2130968658, 2130968668, 2130968865, 2130968946, 2130969014, 2130969187, 2130969191,
			2130969199, 2130969222, 2130969290, 2130969616, 2130969617, 2130969652, 2130969653, 2130969654,
			2130969775, 2130969784, 2130969983, 2130969997};

	public static final int[] STYLEABLE_E6

			= {2130968976, 2130968977, 2130968978, 2130968979, 2130968980, 2130968982, 2130968983, 2130968984,
			2130968985, 2130968986};

	public static final int[] STYLEABLE_P6

			= {2130968963, 2130968964, 2130968965, 2130968966, 2130968967, 2130968968, 2130968969, 2130969665,
			2130969673, 2130969768, 2130969769};

	public static final int[] STYLEABLE_Q6

			= {16843039, 16843040, 16843840, 2130968668, 2130968695, 2130968975, 2130969665, 2130969673};

	public static final int[] STYLEABLE_W6

			= {16842766, 16842788, 16843078, 16843486, 16843487, 2130969189, 2130969190, 2130969284, 2130969285,
			2130969478, 2130969898, 2130969899, 2130969900, 2130969905, 2130969906, 2130969907, 2130969911,
			2130969912, 2130969913, 2130969914, 2130969915, 2130969919, 2130969920, 2130969921, 2130969956,
			2130969957, 2130969958, 2130969963, 2130969964, 2130969965};

	public static final int[] STYLEABLE_X6

			= {2130969732, 2130969733, 2130969734};

	public static final int[] STYLEABLE_Y6

			= {16843039, 2130968612, 2130968638, 2130968665, 2130968668, 2130968669, 2130969067, 2130969441,
			2130969665, 2130969673};

	public static final int[] STYLEABLE_j7

			= {16842930, 16843126, 16843131, 16843362, 2130969593};

	public static final int[] STYLEABLE_k7

			= {16842960, 2130968954};

	/**
	 * Same contents as STYLEABLE_h, in its own separate array.
	 */
	public static final int[] STYLEABLE_l7

			= {16843036, 16843156, 16843157, 16843158, 16843532, 16843533};

	/**
	 * Has one element, 16843161, which also appears in STYLEABLE_i and STYLEABLE_j.
	 */
	public static final int[] STYLEABLE_m7

			= {16843161};

	public static final int[] STYLEABLE_n7

			= {2130969016};

	public static final int[] STYLEABLE_o7

			= {16843044, 16843045, 16843074, 2130969707, 2130969740, 2130969790, 2130969791, 2130969795,
			2130969908, 2130969909, 2130969910, 2130969955, 2130969967, 2130969968};

	public static final int[] STYLEABLE_p7

			= {2130969984};

	public static final int[] STYLEABLE_q7

			= {16842754, 16842994, 16843087};

	/**
	 * All 27 values are in the upper band and mostly consecutive, except that 2130969820 and
	 * 2130969823 are missing.
	 */
	public static final int[] STYLEABLE_u7

			= {2130969798, 2130969799, 2130969800, 2130969801, 2130969802, 2130969803, 2130969804, 2130969805,
			2130969806, 2130969807, 2130969808, 2130969809, 2130969810, 2130969811, 2130969812, 2130969813,
			2130969814, 2130969815, 2130969816, 2130969817, 2130969818, 2130969819, 2130969821, 2130969822,
			2130969824, 2130969825, 2130969826};

	public static final int[] STYLEABLE_W7

			= {16842901, 16842902, 16842903, 16842904, 16842906, 16842907, 16843105, 16843106, 16843107,
			16843108, 16843692, 16844165, 2130969169, 2130969178, 2130969831, 2130969886};

	public static final int[] STYLEABLE_k8

			= {2130969881};

	/**
	 * Seven lower-band values open it, and upper-band runs follow in ascending order, including
	 * the same pair that forms STYLEABLE_Q4.
	 */
	public static final int[] STYLEABLE_m8

			= {16842766, 16842906, 16843039, 16843071, 16843088, 16843095, 16843098, 2130968716, 2130968717,
			2130968718, 2130968719, 2130968720, 2130968721, 2130968722, 2130968723, 2130968724, 2130968725,
			2130968726, 2130968987, 2130968988, 2130968989, 2130968990, 2130968991, 2130968992, 2130968995,
			2130968996, 2130969075, 2130969076, 2130969077, 2130969078, 2130969079, 2130969080, 2130969081,
			2130969082, 2130969089, 2130969090, 2130969091, 2130969092, 2130969093, 2130969094, 2130969096,
			2130969097, 2130969100, 2130969193, 2130969194, 2130969195, 2130969196, 2130969204, 2130969205,
			2130969206, 2130969207, 2130969569, 2130969570, 2130969571, 2130969572, 2130969573, 2130969583,
			2130969584, 2130969585, 2130969606, 2130969607, 2130969608, 2130969665, 2130969673, 2130969749,
			2130969750, 2130969751, 2130969752, 2130969753, 2130969754, 2130969755, 2130969781, 2130969782,
			2130969783};

	public static final int[] STYLEABLE_H9

			= {16842804, 2130969083, 2130969084};

	public static final int[] STYLEABLE_L9

			= {16842927, 16843072, 2130968735, 2130968873, 2130968874, 2130968957, 2130968958, 2130968959,
			2130968960, 2130968961, 2130968962, 2130969385, 2130969387, 2130969442, 2130969470, 2130969533,
			2130969534, 2130969593, 2130969776, 2130969778, 2130969779, 2130969926, 2130969930, 2130969931,
			2130969932, 2130969933, 2130969934, 2130969935, 2130969937, 2130969938};

	public static final int[] STYLEABLE_M9

			= {16842804, 16842904, 16842965, 16842998, 16843071, 16843072, 16843087, 2130968668, 2130969703};

	public static final int[] STYLEABLE_N9

			= {16843552, 16843553, 16843554, 16843555, 16843556, 16843557, 16843558, 16843559, 16843560,
			16843770, 16843840, 2130969969};

	public static final int[] STYLEABLE_O9

			= {16842960, 2130968656, 2130968950, 2130968951, 2130969061, 2130969292, 2130969523, 2130969574,
			2130969748, 2130969970, 2130969972};

	public static final int[] STYLEABLE_P9

			= {2130968954, 2130969629, 2130969630, 2130969631, 2130969632};

	public static final int[] STYLEABLE_Q9

			= {16842752, 16842970, 2130969559, 2130969562, 2130969896};

	public static final int[] STYLEABLE_R9

			= {16842964, 2130968668, 2130968669};

	/**
	 * Its only value, 16842948, is also the first element of STYLEABLE_d2, e2, g2, a3 and w6.
	 */
	public static final int[] STYLEABLE_S9

			= {16842948};

	/**
	 * Three lower-band values in ascending order; the first, 16842960, also appears in
	 * STYLEABLE_i, k7 and O9.
	 */
	public static final int[] STYLEABLE_T9

			= {16842960, 16842994, 16842995};

}
