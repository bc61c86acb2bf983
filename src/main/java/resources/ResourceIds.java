/*
 * Holds a table of public static int values and int arrays with no methods, so other code can only
 * read or write these fields directly. The scalar fields hold small non-negative numbers, grouped
 * by the character that ends each name. The arrays hold sequences of large ints. Nothing here
 * links a scalar to an array; any such pairing lives in the code that reads them. All fields are
 * set once, in textual order, when the class is first initialized, and none is final, so a later
 * write by any caller changes what every other reader sees.
 */
package resources;

/**
 * Being abstract with no declared constructor, the class cannot be instantiated directly, and
 * every member is static, so callers use ResourceIds.resIdA and the like. Because the fields are
 * not final, they are not compile-time constants: javac does not inline them into other classes,
 * so each read fetches the current value, and none of them can serve as a case label in a switch
 * statement. Making them final would change both behaviours for every caller.
 */
public abstract class ResourceIds {
    /**
     * The unsuffixed group runs from resIdA = 8 up by one to resIdV = 33, then jumps to 52 at
     * resIdW and ends at resIdZ = 55. The lowercase names resIds to resIdz take 0 to 7, so each
     * value appears only once within this group.
     */
    public static int resIdA = 8;
    /**
     * The suffix-0 group counts up through the lowercase names first, from resIda0 = 56 to resIdz0
     * = 81, then continues with resIdA0 = 82 through resIdW0 = 104. After that it skips 105, so
     * resIdX0 is 106.
     */
    public static int resIdA0 = 82;
    /**
     * The suffix-1 uppercase names run from 26 at resIdA1 to 51 at resIdZ1. The lowercase ones,
     * from resIdb1 onward, fill 0 to 25.
     */
    public static int resIdA1 = 26;
    /**
     * The suffix-2 group starts at 78 here and rises by one through resIdL2 = 89. The later
     * uppercase names restart lower, at resIdO2 = 15.
     */
    public static int resIdA2 = 78;
    /**
     * The suffix-3 values repeat across names. For example resIdE3, resIdj3 and resIdA all equal
     * 8, so a bare int cannot show which field it was read from.
     */
    public static int resIdA3 = 4;
    public static int resIdB = 13;
    public static int resIdB0 = 83;
    public static int resIdB1 = 27;
    public static int resIdB2 = 79;
    public static int resIdB3 = 5;
    public static int resIdC = 14;
    public static int resIdC0 = 84;
    public static int resIdC1 = 28;
    public static int resIdC2 = 80;
    public static int resIdC3 = 6;
    /**
     * The suffix-5 group restarts at 0 in several places: resIdC5, resIdg5 and resIdp5 are all 0.
     * Code that keys a map by these values would put all of them under one key.
     */
    public static int resIdC5 = 0;
    public static int resIdD = 15;
    public static int resIdD0 = 85;
    public static int resIdD1 = 29;
    public static int resIdD2 = 81;
    public static int resIdD3 = 7;
    public static int resIdD5 = 1;
    public static int resIdE = 16;
    public static int resIdE0 = 86;
    public static int resIdE1 = 30;
    /**
     * resIdE2 = 82 is the same number as resIdA0. Equal values can appear in different suffix
     * groups as well as within one.
     */
    public static int resIdE2 = 82;
    public static int resIdE3 = 8;
    public static int resIdE5 = 2;
    public static int resIdF = 17;
    public static int resIdF0 = 87;
    public static int resIdF1 = 31;
    public static int resIdF2 = 83;
    public static int resIdF3 = 9;
    public static int resIdF5 = 3;
    public static int resIdG = 18;
    public static int resIdG0 = 88;
    public static int resIdG1 = 32;
    public static int resIdG2 = 84;
    public static int resIdG3 = 10;
    public static int resIdG5 = 4;
    public static int resIdH = 19;
    public static int resIdH0 = 89;
    public static int resIdH1 = 33;
    public static int resIdH2 = 85;
    public static int resIdH3 = 11;
    /**
     * The suffix-4 uppercase names come in short runs that each start at 0: resIdH4 to resIdM4
     * hold 0 to 5, resIdO4 and resIdP4 hold 0 and 1, and resIdY4 and resIdZ4 hold 0 and 1 again.
     */
    public static int resIdH4 = 0;
    public static int resIdI = 20;
    public static int resIdI0 = 90;
    public static int resIdI1 = 34;
    public static int resIdI2 = 86;
    public static int resIdI3 = 12;
    public static int resIdI4 = 1;
    public static int resIdJ = 21;
    public static int resIdJ0 = 91;
    public static int resIdJ1 = 35;
    public static int resIdJ2 = 87;
    public static int resIdJ3 = 13;
    public static int resIdJ4 = 2;
    public static int resIdK = 22;
    public static int resIdK0 = 92;
    public static int resIdK1 = 36;
    public static int resIdK2 = 88;
    /**
     * resIdK3 is 16, not 14, because the suffix-3 run steps over 14 and 15 after resIdJ3 = 13.
     * From here it rises by one again up to resIdX3 = 29.
     */
    public static int resIdK3 = 16;
    public static int resIdK4 = 3;
    public static int resIdL = 23;
    public static int resIdL0 = 93;
    public static int resIdL1 = 37;
    public static int resIdL2 = 89;
    public static int resIdL3 = 17;
    public static int resIdL4 = 4;
    public static int resIdM = 24;
    public static int resIdM0 = 94;
    public static int resIdM1 = 38;
    /**
     * The suffix-2 sequence breaks after this point. resIdL2 is the last suffix-2 value in the 78
     * to 89 run, and the next one, resIdO2, is 15.
     */
    public static int resIdM3 = 18;
    public static int resIdM4 = 5;
    public static int resIdN = 25;
    public static int resIdN0 = 95;
    public static int resIdN1 = 39;
    public static int resIdN3 = 19;
    public static int resIdO = 26;
    public static int resIdO0 = 96;
    public static int resIdO1 = 40;
    /**
     * resIdO2 = 15 starts the lower suffix-2 run, which climbs by one to resIdX2 = 24. It then
     * jumps to 27 at resIdY2.
     */
    public static int resIdO2 = 15;
    public static int resIdO3 = 20;
    public static int resIdO4 = 0;
    public static int resIdP = 27;
    public static int resIdP0 = 97;
    public static int resIdP1 = 41;
    public static int resIdP2 = 16;
    public static int resIdP3 = 21;
    public static int resIdP4 = 1;
    public static int resIdQ = 28;
    public static int resIdQ0 = 98;
    public static int resIdQ1 = 42;
    public static int resIdQ2 = 17;
    public static int resIdQ3 = 22;
    public static int resIdR = 29;
    public static int resIdR0 = 99;
    public static int resIdR1 = 43;
    public static int resIdR2 = 18;
    public static int resIdR3 = 23;
    public static int resIdS = 30;
    public static int resIdS0 = 100;
    public static int resIdS1 = 44;
    public static int resIdS2 = 19;
    public static int resIdS3 = 24;
    public static int resIdT = 31;
    public static int resIdT0 = 101;
    public static int resIdT1 = 45;
    public static int resIdT2 = 20;
    public static int resIdT3 = 25;
    public static int resIdU = 32;
    public static int resIdU0 = 102;
    public static int resIdU1 = 46;
    public static int resIdU2 = 21;
    public static int resIdU3 = 26;
    public static int resIdV = 33;
    public static int resIdV0 = 103;
    public static int resIdV1 = 47;
    public static int resIdV2 = 22;
    public static int resIdV3 = 27;
    /**
     * This is where the unsuffixed group jumps from 33 at resIdV to 52. The values 34 to 51 are
     * not used by any unsuffixed name.
     */
    public static int resIdW = 52;
    public static int resIdW0 = 104;
    public static int resIdW1 = 48;
    public static int resIdW2 = 23;
    public static int resIdW3 = 28;
    public static int resIdX = 53;
    /**
     * 106 rather than 105: resIdX0 is the point where the suffix-0 run skips a number. resIdY0 and
     * resIdZ0 then continue at 107 and 108.
     */
    public static int resIdX0 = 106;
    public static int resIdX1 = 49;
    public static int resIdX2 = 24;
    public static int resIdX3 = 29;
    public static int resIdY = 54;
    public static int resIdY0 = 107;
    public static int resIdY1 = 50;
    /**
     * The suffix-2 and suffix-3 runs both jump at resIdY: resIdY2 goes from 24 to 27, and resIdY3
     * from 29 to 33.
     */
    public static int resIdY2 = 27;
    public static int resIdY3 = 33;
    public static int resIdY4 = 0;
    public static int resIdZ = 55;
    public static int resIdZ0 = 108;
    public static int resIdZ1 = 51;
    public static int resIdZ2 = 28;
    public static int resIdZ3 = 34;
    public static int resIdZ4 = 1;
    /**
     * resIda0 = 56 is the lowest suffix-0 value. The lowercase suffix-0 names rise by one from
     * here, so resIdz0 is 81.
     */
    public static int resIda0 = 56;
    public static int resIda2 = 52;
    public static int resIda4 = 35;
    public static int resIda5 = 3;
    public static int resIdb0 = 57;
    /**
     * resIdb1 = 0 starts the lowercase suffix-1 run. It rises by one to resIdr1 = 16, skips 17,
     * and goes on from resIds1 = 18 to resIdz1 = 25.
     */
    public static int resIdb1 = 0;
    public static int resIdb2 = 53;
    /**
     * resIdb3 to resIdj3 hold 0 to 8. resIdw3 to resIdz3 restart at 0, so resIdb3 and resIdw3
     * share the value 0.
     */
    public static int resIdb3 = 0;
    public static int resIdb4 = 36;
    public static int resIdb5 = 4;
    public static int resIdc0 = 58;
    public static int resIdc1 = 1;
    public static int resIdc2 = 54;
    public static int resIdc3 = 1;
    public static int resIdc4 = 37;
    public static int resIdd0 = 59;
    public static int resIdd1 = 2;
    public static int resIdd2 = 55;
    public static int resIdd3 = 2;
    public static int resIdd4 = 38;
    public static int resIde0 = 60;
    public static int resIde1 = 3;
    public static int resIde2 = 56;
    public static int resIde3 = 3;
    public static int resIde4 = 39;
    public static int resIdf0 = 61;
    public static int resIdf1 = 4;
    public static int resIdf2 = 57;
    public static int resIdf3 = 4;
    public static int resIdf4 = 40;
    public static int resIdg0 = 62;
    public static int resIdg1 = 5;
    public static int resIdg2 = 58;
    public static int resIdg3 = 5;
    public static int resIdg4 = 41;
    public static int resIdg5 = 0;
    public static int resIdh0 = 63;
    public static int resIdh1 = 6;
    public static int resIdh2 = 59;
    public static int resIdh3 = 6;
    public static int resIdh4 = 42;
    public static int resIdh5 = 1;
    public static int resIdi0 = 64;
    public static int resIdi1 = 7;
    public static int resIdi2 = 60;
    public static int resIdi3 = 7;
    public static int resIdi4 = 43;
    public static int resIdj0 = 65;
    public static int resIdj1 = 8;
    public static int resIdj2 = 61;
    public static int resIdj3 = 8;
    public static int resIdj4 = 44;
    public static int resIdk0 = 66;
    public static int resIdk1 = 9;
    public static int resIdk2 = 62;
    public static int resIdk4 = 45;
    public static int resIdl0 = 67;
    public static int resIdl1 = 10;
    public static int resIdl2 = 63;
    public static int resIdl4 = 46;
    public static int resIdm0 = 68;
    public static int resIdm1 = 11;
    public static int resIdm2 = 64;
    public static int resIdm4 = 47;
    public static int resIdn0 = 69;
    public static int resIdn1 = 12;
    public static int resIdn2 = 65;
    public static int resIdn4 = 48;
    public static int resIdo0 = 70;
    public static int resIdo1 = 13;
    public static int resIdo2 = 66;
    public static int resIdo4 = 49;
    public static int resIdp0 = 71;
    public static int resIdp1 = 14;
    public static int resIdp2 = 67;
    public static int resIdp4 = 50;
    public static int resIdp5 = 0;
    public static int resIdq0 = 72;
    public static int resIdq1 = 15;
    public static int resIdq2 = 68;
    /**
     * The lowercase suffix-4 run rises by one from resIda4 = 35 to resIdp4 = 50. Here it jumps to
     * 54, and then climbs to resIdy4 = 62.
     */
    public static int resIdq4 = 54;
    public static int resIdq5 = 1;
    public static int resIdr0 = 73;
    public static int resIdr1 = 16;
    public static int resIdr2 = 69;
    public static int resIdr4 = 55;
    public static int resIdr5 = 2;
    /**
     * resIds = 0 is the lowest unsuffixed value. The lowercase unsuffixed names resIds to resIdz
     * cover 0 to 7.
     */
    public static int resIds = 0;
    public static int resIds0 = 74;
    public static int resIds1 = 18;
    public static int resIds2 = 70;
    public static int resIds4 = 56;
    public static int resIds5 = 3;
    public static int resIdt = 1;
    public static int resIdt0 = 75;
    public static int resIdt1 = 19;
    public static int resIdt2 = 71;
    public static int resIdt4 = 57;
    public static int resIdt5 = 4;
    public static int resIdu = 2;
    public static int resIdu0 = 76;
    public static int resIdu1 = 20;
    public static int resIdu2 = 72;
    public static int resIdu4 = 58;
    public static int resIdu5 = 5;
    public static int resIdv = 3;
    public static int resIdv0 = 77;
    public static int resIdv1 = 21;
    public static int resIdv2 = 73;
    public static int resIdv4 = 59;
    public static int resIdv5 = 6;
    public static int resIdw = 4;
    public static int resIdw0 = 78;
    public static int resIdw1 = 22;
    public static int resIdw2 = 74;
    /**
     * resIdw3 restarts the suffix-3 numbering at 0. resIdw3 to resIdz3 therefore equal resIdb3 to
     * resIde3 pair by pair.
     */
    public static int resIdw3 = 0;
    public static int resIdw4 = 60;
    public static int resIdw5 = 7;
    public static int resIdx = 5;
    public static int resIdx0 = 79;
    public static int resIdx1 = 23;
    public static int resIdx2 = 75;
    public static int resIdx3 = 1;
    public static int resIdx4 = 61;
    public static int resIdx5 = 8;
    public static int resIdy = 6;
    public static int resIdy0 = 80;
    public static int resIdy1 = 24;
    public static int resIdy2 = 76;
    public static int resIdy3 = 2;
    public static int resIdy4 = 62;
    public static int resIdy5 = 9;
    public static int resIdz = 7;
    public static int resIdz0 = 81;
    public static int resIdz1 = 25;
    public static int resIdz2 = 77;
    public static int resIdz3 = 3;
    public static int resIdz5 = 10;
    /**
     * The array has 29 elements, so only indexes 0 to 28 are valid; any other index throws
     * ArrayIndexOutOfBoundsException. Its values are in ascending order, and five of them also
     * appear in styleableD. Because the array is public and mutable, writing an element changes it
     * for every reader.
     */
    public static int[] styleableA = new int[]{2130968653, 2130968660, 2130968661, 2130968895, 2130968896, 2130968897, 2130968898, 2130968899, 2130968900, 2130968941, 2130968969, 2130968970, 2130969004, 2130969132, 2130969140, 2130969146, 2130969147, 2130969151, 2130969165, 2130969193, 2130969334, 2130969458, 2130969516, 2130969535, 2130969536, 2130969662, 2130969666, 2130969796, 2130969810};
    /**
     * This array has a single element, so index 0 is the only valid position. styleableA4 begins
     * with the same value.
     */
    public static int[] styleableB = new int[]{16842931};
    public static int[] styleableC = new int[]{16843071};
    public static int[] styleableD = new int[]{2130968653, 2130968660, 2130968797, 2130969132, 2130969666, 2130969810};
    public static int[] styleableE = new int[]{2130969035, 2130969174};
    /**
     * It begins with 16842994, the same value that sits at index 1 of styleableJ5b. Equal values
     * at different positions mean an index into one array cannot be reused for the other.
     */
    public static int[] styleableF = new int[]{16842994, 2130968725, 2130968728, 2130969323, 2130969324, 2130969454, 2130969598, 2130969606};
    /**
     * This array holds the same six values, in the same order, as styleableI5, but the two are
     * separate objects. Writing an element of one leaves the other unchanged, == between them is
     * false, and Arrays.equals is true until one of them is changed.
     */
    public static int[] styleableG = new int[]{16843036, 16843156, 16843157, 16843158, 16843532, 16843533};
    public static int[] styleableH = new int[]{16842960, 16843161};
    /**
     * Its first value, 16843161, is also the second value of styleableH and the only value of
     * styleableJ5.
     */
    public static int[] styleableI = new int[]{16843161, 16843849, 16843850, 16843851};
    public static int[] styleableJ = new int[]{16843033, 2130969631, 2130969793, 2130969794};
    public static int[] styleableK = new int[]{16843074, 2130969787, 2130969788, 2130969789};
    public static int[] styleableL = new int[]{16842804, 16843117, 16843118, 16843119, 16843120, 16843666, 16843667};
    public static int[] styleableM = new int[]{16842804, 2130968646, 2130968647, 2130968648, 2130968649, 2130968650, 2130968982, 2130968983, 2130968984, 2130968985, 2130968987, 2130968988, 2130968989, 2130968990, 2130969008, 2130969072, 2130969108, 2130969118, 2130969244, 2130969316, 2130969716, 2130969765};
    /**
     * This is the longest array here. Its values rise steadily from 16842839 to 2130969892.
     * Arrays.binarySearch gives defined results only on sorted input, so an edit that breaks this
     * order would matter to any lookup of that kind.
     */
    public static int[] styleableN = new int[]{16842839, 16842926, 2130968576, 2130968577, 2130968578, 2130968579, 2130968580, 2130968581, 2130968582, 2130968583, 2130968584, 2130968585, 2130968586, 2130968587, 2130968588, 2130968590, 2130968591, 2130968592, 2130968593, 2130968594, 2130968595, 2130968596, 2130968597, 2130968598, 2130968599, 2130968600, 2130968601, 2130968602, 2130968603, 2130968604, 2130968605, 2130968606, 2130968607, 2130968608, 2130968614, 2130968618, 2130968619, 2130968620, 2130968621, 2130968644, 2130968698, 2130968717, 2130968718, 2130968719, 2130968720, 2130968721, 2130968730, 2130968731, 2130968749, 2130968760, 2130968811, 2130968812, 2130968813, 2130968815, 2130968816, 2130968817, 2130968818, 2130968843, 2130968845, 2130968867, 2130968910, 2130968960, 2130968965, 2130968966, 2130968972, 2130968977, 2130968995, 2130968996, 2130969000, 2130969001, 2130969003, 2130969146, 2130969163, 2130969319, 2130969320, 2130969321, 2130969322, 2130969325, 2130969326, 2130969327, 2130969328, 2130969329, 2130969330, 2130969331, 2130969332, 2130969333, 2130969487, 2130969488, 2130969489, 2130969515, 2130969517, 2130969540, 2130969542, 2130969543, 2130969544, 2130969563, 2130969568, 2130969570, 2130969571, 2130969617, 2130969618, 2130969678, 2130969739, 2130969741, 2130969742, 2130969743, 2130969745, 2130969746, 2130969747, 2130969748, 2130969754, 2130969755, 2130969813, 2130969814, 2130969816, 2130969817, 2130969873, 2130969883, 2130969884, 2130969885, 2130969886, 2130969887, 2130969888, 2130969889, 2130969890, 2130969891, 2130969892};
    public static int[] styleableO = new int[]{2130968625};
    public static int[] styleableP = new int[]{16843173, 16843551, 16844359, 2130968626, 2130969239};
    public static int[] styleableQ = new int[]{16843015, 2130968722, 2130968732, 2130968733};
    /**
     * This array and styleableN2 agree on their first 13 elements and then drift apart. N2 inserts
     * 16843189 and 16843190 and later 2130968959, and it does not end with 2130969874.
     */
    public static int[] styleableR = new int[]{16842948, 16842960, 16842972, 16842996, 16842997, 16842999, 16843000, 16843001, 16843002, 16843039, 16843040, 16843071, 16843072, 16843551, 16843552, 16843553, 16843554, 16843555, 16843556, 16843557, 16843558, 16843559, 16843560, 16843701, 16843702, 16843770, 16843840, 2130968634, 2130968682, 2130968683, 2130968684, 2130968744, 2130968891, 2130968981, 2130969088, 2130969089, 2130969090, 2130969091, 2130969092, 2130969093, 2130969094, 2130969095, 2130969096, 2130969097, 2130969098, 2130969099, 2130969100, 2130969102, 2130969103, 2130969104, 2130969105, 2130969106, 2130969255, 2130969256, 2130969257, 2130969258, 2130969259, 2130969260, 2130969261, 2130969262, 2130969263, 2130969264, 2130969265, 2130969266, 2130969267, 2130969268, 2130969269, 2130969270, 2130969271, 2130969272, 2130969273, 2130969274, 2130969275, 2130969276, 2130969277, 2130969278, 2130969279, 2130969280, 2130969281, 2130969282, 2130969283, 2130969284, 2130969285, 2130969286, 2130969287, 2130969288, 2130969289, 2130969290, 2130969291, 2130969292, 2130969293, 2130969294, 2130969295, 2130969296, 2130969298, 2130969299, 2130969300, 2130969301, 2130969302, 2130969303, 2130969304, 2130969305, 2130969448, 2130969449, 2130969495, 2130969508, 2130969857, 2130969859, 2130969874};
    /**
     * Much of this array overlaps with styleableR and styleableN2, but not position by position.
     * For example, 2130968682 sits at index 14 here and at index 28 in styleableR, so an index
     * into one must not be applied to the other.
     */
    public static int[] styleableA1 = new int[]{16842948, 16842965, 16842966, 16842967, 16842968, 16842969, 16842972, 16843039, 16843040, 16843071, 16843072, 16843699, 16843700, 16843840, 2130968682, 2130968683, 2130968684, 2130968744, 2130968888, 2130968891, 2130969088, 2130969089, 2130969090, 2130969091, 2130969092, 2130969093, 2130969094, 2130969095, 2130969096, 2130969097, 2130969098, 2130969099, 2130969100, 2130969102, 2130969103, 2130969104, 2130969105, 2130969106, 2130969247, 2130969255, 2130969256, 2130969257, 2130969258, 2130969259, 2130969260, 2130969261, 2130969262, 2130969263, 2130969264, 2130969265, 2130969266, 2130969267, 2130969268, 2130969269, 2130969270, 2130969271, 2130969272, 2130969273, 2130969274, 2130969275, 2130969276, 2130969277, 2130969278, 2130969279, 2130969280, 2130969281, 2130969282, 2130969283, 2130969284, 2130969285, 2130969286, 2130969287, 2130969288, 2130969289, 2130969290, 2130969291, 2130969292, 2130969293, 2130969294, 2130969295, 2130969296, 2130969298, 2130969299, 2130969300, 2130969301, 2130969302, 2130969303, 2130969304, 2130969305, 2130969308};
    public static int[] styleableM2 = new int[]{2130968893, 2130969513};
    /**
     * The first difference comes at index 13, which holds 16843189 here but 16843551 in
     * styleableR. Every later shared value therefore sits at a higher index in this array than in
     * styleableR.
     */
    public static int[] styleableN2 = new int[]{16842948, 16842960, 16842972, 16842996, 16842997, 16842999, 16843000, 16843001, 16843002, 16843039, 16843040, 16843071, 16843072, 16843189, 16843190, 16843551, 16843552, 16843553, 16843554, 16843555, 16843556, 16843557, 16843558, 16843559, 16843560, 16843701, 16843702, 16843770, 16843840, 2130968634, 2130968682, 2130968683, 2130968684, 2130968744, 2130968891, 2130968959, 2130968981, 2130969088, 2130969089, 2130969090, 2130969091, 2130969092, 2130969093, 2130969094, 2130969095, 2130969096, 2130969097, 2130969098, 2130969099, 2130969100, 2130969102, 2130969103, 2130969104, 2130969105, 2130969106, 2130969255, 2130969256, 2130969257, 2130969258, 2130969259, 2130969260, 2130969261, 2130969262, 2130969263, 2130969264, 2130969265, 2130969266, 2130969267, 2130969268, 2130969269, 2130969270, 2130969271, 2130969272, 2130969273, 2130969274, 2130969275, 2130969276, 2130969277, 2130969278, 2130969279, 2130969280, 2130969281, 2130969282, 2130969283, 2130969284, 2130969285, 2130969286, 2130969287, 2130969288, 2130969289, 2130969290, 2130969291, 2130969292, 2130969293, 2130969294, 2130969295, 2130969296, 2130969298, 2130969299, 2130969300, 2130969301, 2130969302, 2130969303, 2130969304, 2130969305, 2130969448, 2130969449, 2130969495, 2130969508, 2130969857, 2130969859};
    public static int[] styleableA3 = new int[]{2130968642, 2130968935, 2130968936, 2130968937, 2130968938, 2130968939, 2130968940, 2130968942, 2130968943};
    public static int[] styleableK3 = new int[]{2130968640, 2130968641, 2130968681, 2130968810, 2130968986, 2130969125, 2130969616, 2130969768};
    public static int[] styleableL3 = new int[]{2130969109, 2130969110, 2130969111, 2130969112, 2130969113, 2130969114, 2130969115, 2130969116};
    public static int[] styleableM3 = new int[]{16844082, 16844083, 16844095, 16844143, 16844144, 2130969107, 2130969117, 2130969118, 2130969119, 2130969864};
    public static int[] styleableN3 = new int[]{16843165, 16843166, 16843169, 16843170, 16843171, 16843172, 16843265, 16843275, 16844048, 16844049, 16844050, 16844051};
    public static int[] styleableO3 = new int[]{16843173, 16844052};
    public static int[] styleableP3 = new int[]{2130968628, 2130968716, 2130968909, 2130968930, 2130969477, 2130969553, 2130969554, 2130969555, 2130969876};
    /**
     * The array has 18 elements: ten consecutive values from 16843551 to 16843560, then 16843770
     * and 16843840, then six larger values.
     */
    public static int[] styleableQ3 = new int[]{16843551, 16843552, 16843553, 16843554, 16843555, 16843556, 16843557, 16843558, 16843559, 16843560, 16843770, 16843840, 2130968934, 2130969124, 2130969448, 2130969450, 2130969857, 2130969859};
    /**
     * This array and styleableT3 both have 20 elements and match on indexes 0 to 15. They differ
     * only in the last four: index 16 is 2130969878 here but 2130969877 in styleableT3, and index
     * 19 is 2130969881 here but 2130969880 there.
     */
    public static int[] styleableR3 = new int[]{16843551, 16843554, 16843555, 16843556, 16843557, 16843558, 16843559, 16843560, 16843770, 16843840, 2130968934, 2130969124, 2130969448, 2130969450, 2130969857, 2130969859, 2130969878, 2130969879, 2130969880, 2130969881};
    public static int[] styleableS3 = new int[]{2130968934, 2130968981, 2130969124, 2130969214, 2130969450, 2130969495, 2130969497, 2130969498, 2130969499, 2130969500, 2130969610, 2130969857};
    /**
     * T3's last four values, 2130969877 to 2130969880, are shifted one below R3's, so three of the
     * values overlap but at different positions.
     */
    public static int[] styleableT3 = new int[]{16843551, 16843554, 16843555, 16843556, 16843557, 16843558, 16843559, 16843560, 16843770, 16843840, 2130968934, 2130969124, 2130969448, 2130969450, 2130969857, 2130969859, 2130969877, 2130969878, 2130969879, 2130969880};
    public static int[] styleableU3 = new int[]{2130969124, 2130969450, 2130969451, 2130969452, 2130969468, 2130969470, 2130969471, 2130969861, 2130969862, 2130969863};
    /**
     * This array also shares long runs of values with styleableR, so the same caution about index
     * positions applies when reading it alongside styleableR.
     */
    public static int[] styleableV3 = new int[]{16842948, 16842996, 16842997, 16842999, 16843000, 16843001, 16843002, 16843701, 16843702, 2130968682, 2130968683, 2130968684, 2130968744, 2130968891, 2130969255, 2130969256, 2130969257, 2130969258, 2130969259, 2130969260, 2130969261, 2130969262, 2130969263, 2130969264, 2130969265, 2130969266, 2130969267, 2130969268, 2130969269, 2130969270, 2130969271, 2130969272, 2130969273, 2130969274, 2130969275, 2130969276, 2130969277, 2130969278, 2130969279, 2130969280, 2130969281, 2130969282, 2130969283, 2130969284, 2130969285, 2130969287, 2130969288, 2130969289, 2130969290, 2130969291, 2130969292, 2130969293, 2130969294, 2130969295, 2130969296, 2130969298, 2130969299, 2130969300, 2130969301, 2130969302, 2130969303, 2130969304, 2130969305, 2130969394, 2130969399, 2130969405, 2130969409};
    public static int[] styleableZ4 = new int[]{16842927, 16842948, 16843046, 16843047, 16843048, 2130968970, 2130968975, 2130969400, 2130969591};
    public static int[] styleableA4 = new int[]{16842931, 16842996, 16842997, 16843137};
    public static int[] styleableB4 = new int[]{16843436, 16843437};
    public static int[] styleableC4 = new int[]{16842766, 16842960, 16843156, 16843230, 16843231, 16843232};
    public static int[] styleableD4 = new int[]{16842754, 16842766, 16842960, 16843014, 16843156, 16843230, 16843231, 16843233, 16843234, 16843235, 16843236, 16843237, 16843375, 2130968589, 2130968609, 2130968611, 2130968627, 2130968894, 2130969158, 2130969159, 2130969466, 2130969589, 2130969819};
    public static int[] styleableE4 = new int[]{16842926, 16843052, 16843053, 16843054, 16843055, 16843056, 16843057, 2130969532, 2130969656};
    public static int[] styleableF4 = new int[]{2130969410, 2130969411, 2130969412, 2130969413, 2130969414, 2130969415};
    public static int[] styleableG4 = new int[]{2130968634, 2130968981, 2130969447, 2130969449, 2130969495, 2130969857};
    public static int[] styleableN4 = new int[]{2130969469, 2130969472};
    public static int[] styleableQ4 = new int[]{2130968638, 2130968931, 2130969247, 2130969416, 2130969448, 2130969595};
    public static int[] styleableR4 = new int[]{2130968950, 2130969248};
    public static int[] styleableS4 = new int[]{2130969713, 2130969714, 2130969715};
    public static int[] styleableT4 = new int[]{2130968785, 2130969712};
    public static int[] styleableU4 = new int[]{2130968978, 2130968979, 2130968980, 2130969315, 2130969389, 2130969398, 2130969453, 2130969462, 2130969473, 2130969821, 2130969822, 2130969823};
    public static int[] styleableV4 = new int[]{16843126, 16843465, 2130969476};
    public static int[] styleableW4 = new int[]{2130969641};
    public static int[] styleableX4 = new int[]{16842972, 16843551, 2130969286, 2130969448, 2130969874};
    public static int[] styleableC5 = new int[]{2130969478, 2130969485};
    public static int[] styleableD5 = new int[]{16842804, 16842970, 16843039, 16843087, 16843088, 16843296, 16843364, 2130968632, 2130968633, 2130968645, 2130968652, 2130968662, 2130968790, 2130968886, 2130968952, 2130969128, 2130969131, 2130969139, 2130969160, 2130969246, 2130969537, 2130969538, 2130969560, 2130969561, 2130969562, 2130969661, 2130969670, 2130969867, 2130969875};
    public static int[] styleableE5 = new int[]{16842930, 16843126, 16843131, 16843362, 2130969516};
    public static int[] styleableF5 = new int[]{16842960, 2130968892};
    /**
     * This array holds the same contents as styleableG. As a separate array object, it keeps its
     * own values if styleableG is written to, and the reverse also holds.
     */
    public static int[] styleableI5 = new int[]{16843036, 16843156, 16843157, 16843158, 16843532, 16843533};
    /**
     * Single element, so only index 0 is valid. Its value, 16843161, also appears in styleableH
     * and styleableI.
     */
    public static int[] styleableJ5 = new int[]{16843161};
    public static int[] styleableK5 = new int[]{2130968954};
    public static int[] styleableL5 = new int[]{16843044, 16843045, 16843074, 2130969597, 2130969626, 2130969674, 2130969675, 2130969679, 2130969779, 2130969780, 2130969781, 2130969842, 2130969854, 2130969855};
    public static int[] styleableM5 = new int[]{16842901, 16842902, 16842903, 16842904, 16842906, 16842907, 16843105, 16843106, 16843107, 16843108, 16843692, 16844165, 2130969108, 2130969118, 2130969716, 2130969765};
    public static int[] styleableN5 = new int[]{16842927, 16843072, 2130968723, 2130968798, 2130968800, 2130968895, 2130968896, 2130968897, 2130968898, 2130968899, 2130968900, 2130969334, 2130969336, 2130969391, 2130969401, 2130969455, 2130969456, 2130969516, 2130969662, 2130969664, 2130969665, 2130969796, 2130969800, 2130969801, 2130969802, 2130969803, 2130969804, 2130969805, 2130969807, 2130969808};
    /**
     * Each element matches the element of styleableQ3 one position later: index i here equals
     * styleableQ3 at index i + 1, for i from 0 to 10. For example, index 0 is 16843552, which is
     * index 1 of styleableQ3.
     */
    public static int[] styleableO5 = new int[]{16843552, 16843553, 16843554, 16843555, 16843556, 16843557, 16843558, 16843559, 16843560, 16843770, 16843840};
    /**
     * This array begins with 16842960, the same first value as styleableF5 and styleableJ5b.
     */
    public static int[] styleableA5 = new int[]{16842960, 2130968651, 2130968889, 2130968890, 2130968998, 2130969248, 2130969445, 2130969495, 2130969633, 2130969856, 2130969858};
    public static int[] styleableB5 = new int[]{2130968892, 2130969546, 2130969547, 2130969548, 2130969549};
    public static int[] styleableH5 = new int[]{16842752, 16842970, 2130969480, 2130969483, 2130969767};
    /**
     * The trailing b is the only difference between this name and styleableI5, but the contents
     * differ: this array has three elements and styleableI5 has six. Mixing the two names up
     * changes both the values read and the valid index range.
     */
    public static int[] styleableI5b = new int[]{16842964, 2130968662, 2130968663};
    /**
     * This array has three elements and, like styleableJ5 without the b, is a separate field. Its
     * first value, 16842960, also heads styleableF5 and styleableA5, so that value alone does not
     * tell these arrays apart.
     */
    public static int[] styleableJ5b = new int[]{16842960, 16842994, 16842995};
}
