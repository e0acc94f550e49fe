/*
 * Holds fixed int arrays of attribute resource IDs, grouped in the nested Styleable class with one
 * array per attribute set. Each array lists its IDs in ascending numeric order, the same ordering
 * the transferSwitchAttrs comment relies on. When such an array is passed to Android's
 * obtainStyledAttributes, the value at index i of the result belongs to the ID at index i here, so
 * inserting or removing an entry shifts the index of every later one. Many IDs recur in several
 * arrays, often at different indexes; each array is a separate object, so editing one leaves the
 * others unchanged.
 */
package com.velnenor.xperiatransfermobile;

/**
 * Utility class for storing resource ID:s.
 */
public final class ResourceIds {

    /**
     * Styleable attribute arrays.
     */
    public static final class Styleable {

        /**
         * Twenty-nine IDs; 2130903090, 2130903091, 2130903185, 2130903292 and 2130903330 also
         * appear in toolbarAttrs, and 2130903141 through 2130903146 in compatAttrs, so a changed
         * ID may need changing in those arrays too.
         */
        public static final int[] mainAttrs = new int[]{
                2130903090, 2130903091, 2130903092, 2130903141,
                2130903142, 2130903143, 2130903144, 2130903145, 2130903146,
                2130903154, 2130903158, 2130903159, 2130903170, 2130903185,
                2130903188, 2130903190, 2130903191, 2130903192, 2130903200,
                2130903206, 2130903226, 2130903233, 2130903251, 2130903255,
                2130903256, 2130903288, 2130903292, 2130903321, 2130903330};

        /**
         * A single ID, also found at index 0 of paddingAttrs and alignAttrs; a result read with
         * this array has only index 0.
         */
        public static final int[] androidEnabledAttrs = new int[]{
                16842931
        };

        /**
         * A single ID, shared with index 0 of checkableAttrs.
         */
        public static final int[] scrollAttrs = new int[]{
                16843071
        };

        /**
         * No entries, so a result read with it has length zero and any index into it is out of
         * range.
         */
        public static final int[] emptyAttrs = new int[]{};

        /**
         * Option A text and image, then option B text and image. aapt gives these attrs ascending
         * IDs in this declaration order (res/values/h_attrs.xml).
         */
        public static final int[] transferSwitchAttrs = new int[]{
                R.attr.optionAText, R.attr.optionAImage, R.attr.optionBText, R.attr.optionBImage
        };

        /**
         * Six IDs, all but 2130903124 also present in mainAttrs.
         */
        public static final int[] toolbarAttrs = new int[]{
                2130903090, 2130903091, 2130903124, 2130903185,
                2130903292, 2130903330
        };

        public static final int[] dialogAttrs = new int[]{
                2130903171, 2130903201
        };

        /**
         * Eight IDs; the first, 16842994, also appears in gridAttrs, but there at index 1 rather
         * than 0.
         */
        public static final int[] listAttrs = new int[]{
                16842994, 2130903104, 2130903105,
                2130903217, 2130903218, 2130903230, 2130903276, 2130903277
        };

        public static final int[] switchAttrs = new int[]{
                16843033, 2130903282, 2130903319, 2130903320
        };

        /**
         * Four IDs; the first also appears at index 2 of pagerAttrs.
         */
        public static final int[] buttonAttrs = new int[]{
                16843074, 2130903316, 2130903317,
                2130903318
        };

        /**
         * Seven IDs; the first, 16842804, is also index 0 of progressAttrs.
         */
        public static final int[] fontAttrs = new int[]{
                16842804, 16843117,
                16843118, 16843119,
                16843120, 16843666,
                16843667
        };

        /**
         * Eight IDs; the last two also end editAttrs, in the same order.
         */
        public static final int[] progressAttrs = new int[]{
                16842804, 2130903085, 2130903086,
                2130903087, 2130903088, 2130903089, 2130903173, 2130903300
        };

        /**
         * The longest array here, with 120 IDs; 16842926 at index 1 also opens menuAttrs, and
         * 2130903190 is shared with mainAttrs.
         */
        public static final int[] themeAttrs = new int[]{
                16842839, 16842926,
                2130903040, 2130903041, 2130903042, 2130903043, 2130903044,
                2130903045, 2130903046, 2130903047, 2130903048, 2130903049,
                2130903050, 2130903051, 2130903052, 2130903054, 2130903055,
                2130903056, 2130903057, 2130903058, 2130903059, 2130903060,
                2130903061, 2130903062, 2130903063, 2130903064, 2130903065,
                2130903066, 2130903067, 2130903068, 2130903069, 2130903070,
                2130903073, 2130903075, 2130903076, 2130903077, 2130903078,
                2130903084, 2130903097, 2130903098, 2130903099, 2130903100,
                2130903101, 2130903102, 2130903107, 2130903108, 2130903120,
                2130903121, 2130903128, 2130903129, 2130903130, 2130903131,
                2130903132, 2130903133, 2130903134, 2130903135, 2130903136,
                2130903138, 2130903152, 2130903156, 2130903157, 2130903160,
                2130903162, 2130903165, 2130903166, 2130903167, 2130903168,
                2130903169, 2130903190, 2130903199, 2130903215, 2130903216,
                2130903219, 2130903220, 2130903221, 2130903222, 2130903223,
                2130903224, 2130903225, 2130903247, 2130903248, 2130903249,
                2130903250, 2130903252, 2130903261, 2130903262, 2130903263,
                2130903264, 2130903268, 2130903269, 2130903270, 2130903271,
                2130903279, 2130903280, 2130903297, 2130903301, 2130903302,
                2130903303, 2130903304, 2130903305, 2130903306, 2130903307,
                2130903308, 2130903309, 2130903310, 2130903331, 2130903332,
                2130903333, 2130903334, 2130903340, 2130903343, 2130903344,
                2130903345, 2130903346, 2130903347, 2130903348, 2130903349,
                2130903350, 2130903351, 2130903352
        };

        public static final int[] spinnerAttrs = new int[]{
                2130903079
        };

        /**
         * Thirteen IDs; 16843071 also forms scrollAttrs and 16843072 appears at index 1 of
         * compatAttrs.
         */
        public static final int[] checkableAttrs = new int[]{
                16843071, 16843072,
                2130903113, 2130903114, 2130903115, 2130903116,
                2130903117, 2130903118, 2130903147, 2130903148,
                2130903149, 2130903150, 2130903151
        };

        public static final int[] tabAttrs = new int[]{
                2130903254, 2130903257, 2130903258
        };

        public static final int[] textAttrs = new int[]{
                16843173, 16843551,
                2130903080
        };

        public static final int[] gradientAttrs = new int[]{
                16843015, 2130903111, 2130903112
        };

        public static final int[] badgeAttrs = new int[]{
                2130903283
        };

        public static final int[] cardAttrs = new int[]{
                2130903207, 2130903285
        };

        /**
         * Seven IDs: index 0 matches index 0 of androidEnabledAttrs and alignAttrs, followed by
         * the consecutive run 2130903209 through 2130903214.
         */
        public static final int[] paddingAttrs = new int[]{
                16842931, 2130903209, 2130903210,
                2130903211, 2130903212, 2130903213, 2130903214
        };

        public static final int[] iconAttrs = new int[]{
                2130903082, 2130903083, 2130903095, 2130903127,
                2130903163, 2130903182, 2130903278, 2130903312
        };

        /**
         * Six consecutive IDs, 2130903174 through 2130903179, so index i holds 2130903174 + i;
         * index 3, for example, holds 2130903177.
         */
        public static final int[] layoutAttrs = new int[]{
                2130903174, 2130903175, 2130903176, 2130903177,
                2130903178, 2130903179
        };

        public static final int[] marginAttrs = new int[]{
                16844082, 16844083,
                16844095, 2130903172, 2130903180,
                2130903181
        };

        public static final int[] imageAttrs = new int[]{
                2130903119, 2130903202, 2130903204, 2130903205,
                2130903339
        };

        public static final int[] colorAttrs = new int[]{
                2130903096, 2130903186
        };

        /**
         * Nine IDs; 16842927 also opens compatAttrs and 2130903159 is shared with mainAttrs.
         */
        public static final int[] sizeAttrs = new int[]{
                16842927, 16842948,
                16843046, 16843047,
                16843048, 2130903159, 2130903161, 2130903229,
                2130903274
        };

        /**
         * Four IDs, the first shared with androidEnabledAttrs and paddingAttrs.
         */
        public static final int[] alignAttrs = new int[]{
                16842931, 16842996,
                16842997, 16843137
        };

        public static final int[] visibilityAttrs = new int[]{
                16843436, 16843437
        };

        public static final int[] animationAttrs = new int[]{
                2130903122, 2130903197, 2130903198
        };

        /**
         * Six IDs; all but the last, 16843232, also appear in viewAttrs.
         */
        public static final int[] pickerAttrs = new int[]{
                16842766, 16842960,
                16843156, 16843230,
                16843231, 16843232
        };

        /**
         * Twenty-three IDs; the first five IDs of pickerAttrs sit here at indexes 1, 2, 4, 5 and
         * 6, so the same attribute is read at a different index depending on which array was used.
         */
        public static final int[] viewAttrs = new int[]{
                16842754, 16842766,
                16842960, 16843014,
                16843156, 16843230,
                16843231, 16843233,
                16843234, 16843235,
                16843236, 16843237,
                16843375, 2130903053, 2130903071,
                2130903072, 2130903081, 2130903140, 2130903193, 2130903194,
                2130903234, 2130903273, 2130903335
        };

        /**
         * Nine IDs; index 0 matches index 1 of themeAttrs, and indexes 1 to 6 hold the consecutive
         * run 16843052 to 16843057.
         */
        public static final int[] menuAttrs = new int[]{
                16842926, 16843052,
                16843053, 16843054,
                16843055, 16843056,
                16843057, 2130903253, 2130903286
        };

        /**
         * Eleven IDs; index 0 is shared with mainAttrs and toolbarAttrs.
         */
        public static final int[] searchAttrs = new int[]{
                2130903090, 2130903109, 2130903110,
                2130903184, 2130903196, 2130903239, 2130903240, 2130903241,
                2130903272, 2130903294, 2130903341
        };

        /**
         * Three IDs; 16843126 sits at index 0 here but at index 1 in seekAttrs.
         */
        public static final int[] sliderAttrs = new int[]{
                16843126, 16843465,
                2130903242
        };

        public static final int[] headerAttrs = new int[]{
                2130903284
        };

        public static final int[] footerAttrs = new int[]{
                2130903243, 2130903246
        };

        /**
         * Seventeen IDs; 16842970 at index 0 also sits at index 1 of overlayAttrs.
         */
        public static final int[] windowAttrs = new int[]{
                16842970, 16843039,
                16843296, 16843364,
                2130903123, 2130903139, 2130903155, 2130903183,
                2130903195, 2130903208, 2130903259, 2130903260,
                2130903266, 2130903267, 2130903287, 2130903293,
                2130903342
        };

        public static final int[] dividerAttrs = new int[]{
                2130903106, 2130903137, 2130903265
        };

        /**
         * Five IDs; the last, 2130903251, is also in mainAttrs and compatAttrs.
         */
        public static final int[] seekAttrs = new int[]{
                16842930, 16843126,
                16843131, 16843362,
                2130903251
        };

        /**
         * Fourteen IDs; 16843074 at index 2 also opens buttonAttrs.
         */
        public static final int[] pagerAttrs = new int[]{
                16843044, 16843045,
                16843074, 2130903275, 2130903281,
                2130903295, 2130903296, 2130903298, 2130903313,
                2130903314, 2130903315, 2130903336, 2130903337,
                2130903338
        };

        /**
         * Thirteen IDs ending with 2130903173 and 2130903300, the same two that end progressAttrs,
         * so they sit at indexes 11 and 12 here but 6 and 7 there.
         */
        public static final int[] editAttrs = new int[]{
                16842901, 16842902,
                16842903, 16842904,
                16842906, 16842907,
                16843105, 16843106,
                16843107, 16843108,
                16843692, 2130903173, 2130903300
        };

        public static final int[] stateAttrs = new int[]{
                2130903074, 2130903187, 2130903189, 2130903289,
                2130903299
        };

        /**
         * Twenty-nine IDs, ending with the consecutive run 2130903321 through 2130903329.
         */
        public static final int[] compatAttrs = new int[]{
                16842927, 16843072,
                2130903103, 2130903125, 2130903126, 2130903141,
                2130903142, 2130903143, 2130903144, 2130903145,
                2130903146, 2130903226, 2130903227, 2130903228,
                2130903231, 2130903232, 2130903251, 2130903288,
                2130903290, 2130903291, 2130903321, 2130903322,
                2130903323, 2130903324, 2130903325, 2130903326,
                2130903327, 2130903328, 2130903329
        };

        /**
         * Four consecutive IDs, 2130903235 through 2130903238.
         */
        public static final int[] ratingAttrs = new int[]{
                2130903235, 2130903236, 2130903237, 2130903238
        };

        public static final int[] overlayAttrs = new int[]{
                16842752, 16842970,
                2130903244, 2130903245, 2130903311
        };

        public static final int[] stackAttrs = new int[]{
                16842964, 2130903093, 2130903094
        };

        /**
         * Three IDs; 16842960 at index 0 also appears in pickerAttrs and viewAttrs, and 16842994
         * is shared with listAttrs.
         */
        public static final int[] gridAttrs = new int[]{
                16842960, 16842994,
                16842995
        };
    }
}
