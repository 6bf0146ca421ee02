/*
 * Holds fixed tables of integer attribute IDs, grouped into int arrays inside one nested holder
 * class, with no methods, no mutable state and no required call order. Callers pick an array by
 * name and treat each element's position as its index, so the order of values inside an array is
 * part of its meaning. Many IDs recur in several arrays, and two arrays hold identical contents,
 * so editing a value in one table leaves every other copy unchanged. The arrays are built once,
 * when the nested class is first initialized.
 */
package com.fenrinia.gpstracking;

/**
 * Application resource IDs
 */
public final class AppResourceIds {

    /**
     * Static nested holder, so its arrays are reached through the outer class name without
     * creating any object. Final fixes only each array reference: the elements can still be
     * written, and such a write would change the table for every reader, so callers that need a
     * changed table should copy it first.
     */
    public static final class StyleableAttrs {

        /**
         * Eight IDs in ascending order: six in the 0x0101 range followed by two in the 0x7f04
         * range, so positions 6 and 7 are the only ones outside the first range.
         */
        public static final int[] androidFrameworkAttrs = {
                0x010100fb, 0x010100fc, 0x010100fe, 0x01010101,
                0x0101012b, 0x01010231, 0x7f04010d, 0x7f04010e
        };

        /**
         * Except for 0x7f04008b, every value of sixThemeAttrs also appears here, but at different
         * positions, so an index that is valid for one table cannot be reused for the other.
         */
        public static final int[] colorAndLayoutAttrs = {
                0x7f040035, 0x7f040036, 0x7f040037, 0x7f04009f,
                0x7f0400a0, 0x7f0400a1, 0x7f0400a2, 0x7f0400a3,
                0x7f0400a4, 0x7f0400b2, 0x7f0400b7, 0x7f0400b8,
                0x7f0400c3, 0x7f0400f0, 0x7f0400f5, 0x7f04010f,
                0x7f040110, 0x7f04011e, 0x7f04012a, 0x7f040134,
                0x7f04015c, 0x7f040169, 0x7f04017a, 0x7f04017e,
                0x7f04017f, 0x7f0401af, 0x7f0401b2, 0x7f0401f7,
                0x7f040201
        };

        /**
         * One element, so index 0 is the only valid position; the same ID is also the first entry
         * of sevenCompoundAttrs and fourWindowAttrs.
         */
        public static final int[] singleFrameworkAttr = { 0x010100b3 };
        /**
         * Its only value is also position 0 of thirteenViewAttrs.
         */
        public static final int[] singleFrameworkAttrAlt = { 0x0101013f };

        /**
         * Zero-length table: a loop over it runs no iterations, and any indexed read throws
         * ArrayIndexOutOfBoundsException.
         */
        public static final int[] emptyAttrs = {};

        /**
         * Shares five of its six values with colorAndLayoutAttrs, so a change to one of those IDs
         * has to be made in both tables.
         */
        public static final int[] sixThemeAttrs = {
                0x7f040035, 0x7f040036, 0x7f04008b, 0x7f0400f0,
                0x7f0401b2, 0x7f040201
        };

        public static final int[] twoThemeAttrs = {
                0x7f0400cb, 0x7f04012b
        };

        /**
         * Three consecutive IDs, so position i holds 0x7f040022 + i; for example, index 2 gives
         * 0x7f040024.
         */
        public static final int[] threeThemeAttrs = {
                0x7f040022, 0x7f040023, 0x7f040024
        };

        /**
         * One 0x0101 value at position 0 comes before seven 0x7f04 values; 0x010100f2 also appears
         * in threeHeaderAttrs and threeDividerAttrs.
         */
        public static final int[] eightWidgetAttrs = {
                0x010100f2, 0x7f040056, 0x7f040057, 0x7f040152,
                0x7f040153, 0x7f040166, 0x7f040197, 0x7f040198
        };

        /**
         * Same six values in the same order as sixLayoutAttrsAlt; the two are separate arrays, so
         * they have to be edited together to stay equal.
         */
        public static final int[] sixFrameworkLayoutAttrs = {
                0x0101011c, 0x01010194, 0x01010195, 0x01010196,
                0x0101030c, 0x0101030d
        };

        /**
         * 0x010100d0 recurs in sixLinkAttrs, twentyThreeCoreAttrs and threeDividerAttrs, and
         * 0x01010199 is also position 0 of fourFrameworkLayoutAttrs and the sole value of
         * singleLabelAttr.
         */
        public static final int[] twoFrameworkLayoutAttrs = {
                0x010100d0, 0x01010199
        };

        public static final int[] fourFrameworkLayoutAttrs = {
                0x01010199, 0x01010449, 0x0101044a, 0x0101044b
        };

        /**
         * 0x7f0400c3 at position 3 also appears in colorAndLayoutAttrs, tenDrawableAttrs,
         * thirteenCardAttrs, twelveMenuAttrs and threeAvatarAttrs, and 0x010100d4 is shared with
         * twelveMenuAttrs and threeSplitAttrs.
         */
        public static final int[] sixMarginAttrs = {
                0x010100d4, 0x0101048f, 0x01010540, 0x7f0400c3,
                0x7f0400cc, 0x7f04014d
        };

        /**
         * Four consecutive IDs from 0x7f0401a5 to 0x7f0401a8, so index i maps to 0x7f0401a5 + i.
         */
        public static final int[] fourPaddingAttrs = {
                0x7f0401a5, 0x7f0401a6, 0x7f0401a7, 0x7f0401a8
        };

        public static final int[] twoSpacingAttrs = {
                0x7f04014b, 0x7f04014c
        };

        /**
         * Positions 2 and 3 (0x7f0401f5, 0x7f0401f6) continue the run 0x7f0401f2 to 0x7f0401f4
         * that is held at positions 1 to 3 of fourGravityAttrs.
         */
        public static final int[] fourOrientationAttrs = {
                0x01010119, 0x7f0401a2, 0x7f0401f5, 0x7f0401f6
        };

        /**
         * Position 0 is also position 2 of fourteenTreeAttrs.
         */
        public static final int[] fourGravityAttrs = {
                0x01010142, 0x7f0401f2, 0x7f0401f3, 0x7f0401f4
        };

        /**
         * All seven IDs are in the 0x0101 range; position 0 (0x01010034) is also the first entry
         * of elevenTextAppearanceAttrs, thirtyFiveMiscAttrs and threeMapAttrs.
         */
        public static final int[] sevenTextAttrs = {
                0x01010034, 0x0101016d, 0x0101016e, 0x0101016f,
                0x01010170, 0x01010392, 0x01010393
        };

        /**
         * Its last two values, 0x7f0400e2 and 0x7f0401d2, are also the last two of
         * thirteenAccessibilityAttrs, at positions 9 and 10 here against 11 and 12 there.
         */
        public static final int[] elevenTextAppearanceAttrs = {
                0x01010034, 0x7f040030, 0x7f040031, 0x7f040032,
                0x7f040033, 0x7f040034, 0x7f0400df, 0x7f0400e2,
                0x7f04013c, 0x7f04014e, 0x7f0401d2
        };

        /**
         * Largest table in the class: two 0x0101 IDs at positions 0 and 1, then 0x7f04 IDs in
         * ascending order. Its length makes hand-counted indices easy to get wrong, so an index
         * should be found by searching for the ID. 0x010100ae at position 1 is also position 0 of
         * nineSheetAttrs.
         */
        public static final int[] largeWidgetAttrs = {
                0x01010057, 0x010100ae, 0x7f040000, 0x7f040001,
                0x7f040002, 0x7f040003, 0x7f040004, 0x7f040005,
                0x7f040006, 0x7f040007, 0x7f040008, 0x7f040009,
                0x7f04000a, 0x7f04000b, 0x7f04000c, 0x7f04000e,
                0x7f04000f, 0x7f040010, 0x7f040011, 0x7f040012,
                0x7f040013, 0x7f040014, 0x7f040015, 0x7f040016,
                0x7f040017, 0x7f040018, 0x7f040019, 0x7f04001a,
                0x7f04001b, 0x7f04001c, 0x7f04001d, 0x7f04001e,
                0x7f040021, 0x7f040025, 0x7f040026, 0x7f040027,
                0x7f040028, 0x7f04002f, 0x7f040042, 0x7f040050,
                0x7f040051, 0x7f040052, 0x7f040053, 0x7f040054,
                0x7f040059, 0x7f04005a, 0x7f04006b, 0x7f040070,
                0x7f040091, 0x7f040092, 0x7f040093, 0x7f040094,
                0x7f040095, 0x7f040096, 0x7f040097, 0x7f040098,
                0x7f040099, 0x7f04009c, 0x7f0400ab, 0x7f0400b4,
                0x7f0400b5, 0x7f0400b6, 0x7f0400b9, 0x7f0400bb,
                0x7f0400be, 0x7f0400bf, 0x7f0400c0, 0x7f0400c1,
                0x7f0400c2, 0x7f04010f, 0x7f040129, 0x7f040150,
                0x7f040151, 0x7f040154, 0x7f040155, 0x7f040156,
                0x7f040157, 0x7f040158, 0x7f040159, 0x7f04015a,
                0x7f040171, 0x7f040172, 0x7f040173, 0x7f040179,
                0x7f04017b, 0x7f040182, 0x7f040183, 0x7f040184,
                0x7f040185, 0x7f04018f, 0x7f040190, 0x7f040191,
                0x7f040192, 0x7f04019f, 0x7f0401a0, 0x7f0401b6,
                0x7f0401dd, 0x7f0401de, 0x7f0401df, 0x7f0401e0,
                0x7f0401e2, 0x7f0401e3, 0x7f0401e4, 0x7f0401e5,
                0x7f0401e8, 0x7f0401e9, 0x7f040203, 0x7f040204,
                0x7f040205, 0x7f040206, 0x7f040215, 0x7f040217,
                0x7f040218, 0x7f040219, 0x7f04021a, 0x7f04021b,
                0x7f04021c, 0x7f04021d, 0x7f04021e, 0x7f04021f,
                0x7f040220
        };

        /**
         * 0x7f040038 at position 0 also leads thirteenCardAttrs and appears in sixteenFontAttrs
         * and threeSplitAttrs; positions 1 to 4 are the consecutive run 0x7f0400d4 to 0x7f0400d7.
         */
        public static final int[] sixStyleAttrs = {
                0x7f040038, 0x7f0400d4, 0x7f0400d5, 0x7f0400d6,
                0x7f0400d7, 0x7f0400f6
        };

        /**
         * Five of its ten values (0x7f0400c3, 0x7f04012e, 0x7f040133, 0x7f040139, 0x7f040165) also
         * appear in twelveMenuAttrs, at different positions.
         */
        public static final int[] tenDrawableAttrs = {
                0x7f0400c3, 0x7f04012e, 0x7f040130, 0x7f040132,
                0x7f040133, 0x7f040137, 0x7f040138, 0x7f040139,
                0x7f04013b, 0x7f040165
        };

        /**
         * The run skips 0x7f04003e, which is instead the sole value of singleStepperAttr.
         */
        public static final int[] fourIconAttrs = {
                0x7f04003c, 0x7f04003d, 0x7f04003f, 0x7f040040
        };

        public static final int[] singleColorAttr = {
                0x7f040029
        };

        /**
         * Position 0 equals singleFrameworkAttrAlt's value; positions 2 to 7 (0x7f040064 to
         * 0x7f040069) and 8 to 12 (0x7f0400a5 to 0x7f0400a9) are consecutive runs.
         */
        public static final int[] thirteenViewAttrs = {
                0x0101013f, 0x01010140, 0x7f040064, 0x7f040065,
                0x7f040066, 0x7f040067, 0x7f040068, 0x7f040069,
                0x7f0400a5, 0x7f0400a6, 0x7f0400a7, 0x7f0400a8,
                0x7f0400a9
        };

        /**
         * Shares 0x7f0400f4, 0x7f040188 and 0x7f040195 with thirteenCardAttrs, and 0x0101011f with
         * twelveMenuAttrs, seventeenFormAttrs and threeAvatarAttrs.
         */
        public static final int[] thirtyFiveMiscAttrs = {
                0x01010034, 0x010100ab, 0x0101011f, 0x0101014f,
                0x010101e5, 0x7f04006d, 0x7f04006e, 0x7f04006f,
                0x7f040071, 0x7f040072, 0x7f040073, 0x7f040075,
                0x7f040076, 0x7f040077, 0x7f040078, 0x7f040079,
                0x7f04007a, 0x7f04007f, 0x7f040080, 0x7f040081,
                0x7f040084, 0x7f040085, 0x7f040086, 0x7f040087,
                0x7f040088, 0x7f040089, 0x7f04008a, 0x7f0400f4,
                0x7f04011f, 0x7f040123, 0x7f040188, 0x7f040195,
                0x7f0401ea, 0x7f0401ec
        };

        /**
         * 0x7f04006c and 0x7f04007b to 0x7f04007d fall into the gaps left in the run held by
         * thirtyFiveMiscAttrs, so the two tables interleave without sharing a value.
         */
        public static final int[] sixLayoutAttrs = {
                0x7f04006c, 0x7f04007b, 0x7f04007c, 0x7f04007d,
                0x7f040199, 0x7f04019a
        };

        /**
         * 0x7f0401f7 at position 13 also appears in colorAndLayoutAttrs and
         * deprecatedTwentyEightAttrs.
         */
        public static final int[] sixteenListAttrs = {
                0x7f04008e, 0x7f04008f, 0x7f0400aa, 0x7f0400cd,
                0x7f0400ce, 0x7f0400cf, 0x7f0400d0, 0x7f0400d1,
                0x7f0400d2, 0x7f0400d3, 0x7f04018a, 0x7f04018c,
                0x7f0401aa, 0x7f0401f7, 0x7f0401f8, 0x7f040202
        };

        /**
         * Together with positions 1 to 6 of sevenCompoundAttrs, these two values complete the
         * unbroken run 0x7f040143 to 0x7f04014a.
         */
        public static final int[] twoSwitchAttrs = {
                0x7f040146, 0x7f040147
        };

        /**
         * Position 0, 0x010101a5, is also position 0 of twoAutoAttrs.
         */
        public static final int[] threeCheckAttrs = {
                0x010101a5, 0x0101031f, 0x7f04002a
        };

        public static final int[] threeProgressAttrs = {
                0x01010107, 0x7f04005b, 0x7f04005c
        };

        public static final int[] twoSearchAttrs = {
                0x7f04013a, 0x7f0401a9
        };

        public static final int[] sevenCompoundAttrs = {
                0x010100b3, 0x7f040143, 0x7f040144, 0x7f040145,
                0x7f040148, 0x7f040149, 0x7f04014a
        };

        /**
         * Same two values in the same order as positions 0 and 1 of thirtyTwoInputAttrs, so index
         * 0 or 1 means the same ID in both tables.
         */
        public static final int[] twoSliderAttrs = {
                0x7f040045, 0x7f040046
        };

        public static final int[] eightButtonAttrs = {
                0x7f04002d, 0x7f04002e, 0x7f04003a, 0x7f040090,
                0x7f0400bc, 0x7f0400ed, 0x7f04019e, 0x7f0401ee
        };

        /**
         * Three consecutive IDs, 0x7f0400c4 to 0x7f0400c6.
         */
        public static final int[] threeTabAttrs = {
                0x7f0400c4, 0x7f0400c5, 0x7f0400c6
        };

        /**
         * Its gaps at 0x7f040100, 0x7f040102 and 0x7f040104 are filled by the first three 0x7f04
         * entries of eightNavAttrs.
         */
        public static final int[] nineToolbarAttrs = {
                0x7f0400fb, 0x7f0400fc, 0x7f0400fd, 0x7f0400fe,
                0x7f0400ff, 0x7f040103, 0x7f040105, 0x7f040106,
                0x7f040107
        };

        public static final int[] thirteenCardAttrs = {
                0x7f040038, 0x7f040039, 0x7f040041, 0x7f0400c3,
                0x7f0400d8, 0x7f0400d9, 0x7f0400f4, 0x7f040111,
                0x7f040163, 0x7f04017d, 0x7f040188, 0x7f040195,
                0x7f040213
        };

        public static final int[] singleAnimAttr = {
                0x7f04003b
        };

        public static final int[] twoFabAttrs = {
                0x7f040135, 0x7f04014f
        };

        /**
         * Six consecutive IDs, so index i holds 0x7f0400e3 + i; for example, index 5 gives
         * 0x7f0400e8.
         */
        public static final int[] sixChipAttrs = {
                0x7f0400e3, 0x7f0400e4, 0x7f0400e5, 0x7f0400e6,
                0x7f0400e7, 0x7f0400e8
        };

        /**
         * Positions 0 to 4 are 0x0101 IDs and positions 5 to 9 are 0x7f04 IDs.
         */
        public static final int[] tenSnackbarAttrs = {
                0x01010532, 0x01010533, 0x0101053f, 0x0101056f,
                0x01010570, 0x7f0400e1, 0x7f0400e9, 0x7f0400ea,
                0x7f0400eb, 0x7f04020b
        };

        public static final int[] threeRatingAttrs = {
                0x01010109, 0x01010200, 0x7f0400ec
        };

        /**
         * All twelve entries are in the 0x0101 range.
         */
        public static final int[] twelveFrameworkAttrs = {
                0x0101019d, 0x0101019e, 0x010101a1, 0x010101a2,
                0x010101a3, 0x010101a4, 0x01010201, 0x0101020b,
                0x01010510, 0x01010511, 0x01010512, 0x01010513
        };

        public static final int[] twoAutoAttrs = {
                0x010101a5, 0x01010514
        };

        /**
         * 0x010100b2 at position 0 also opens fiveTooltipAttrs.
         */
        public static final int[] eightNavAttrs = {
                0x010100b2, 0x01010129, 0x7f040100, 0x7f040102,
                0x7f040104, 0x7f04010a, 0x7f04010b, 0x7f04010c
        };

        /**
         * Twelve consecutive IDs, so index i holds 0x7f040112 + i; for example, index 5 gives
         * 0x7f040117, and index 11 gives the last value, 0x7f04011d.
         */
        public static final int[] twelveDrawerAttrs = {
                0x7f040112, 0x7f040113, 0x7f040114, 0x7f040115,
                0x7f040116, 0x7f040117, 0x7f040118, 0x7f040119,
                0x7f04011a, 0x7f04011b, 0x7f04011c, 0x7f04011d
        };

        /**
         * 0x010100c4 at position 1 also appears in twelveAlertAttrs, and 0x010100af at position 0
         * also leads deprecatedTwentyEightAttrs.
         */
        public static final int[] nineScrollAttrs = {
                0x010100af, 0x010100c4, 0x01010126, 0x01010127,
                0x01010128, 0x7f0400b8, 0x7f0400ba, 0x7f040164,
                0x7f040194
        };

        public static final int[] fourWindowAttrs = {
                0x010100b3, 0x010100f4, 0x010100f5, 0x01010181
        };

        public static final int[] twoInsetAttrs = {
                0x010102ac, 0x010102ad
        };

        public static final int[] threeSwipeAttrs = {
                0x7f040083, 0x7f040127, 0x7f040128
        };

        /**
         * Positions 1 to 7 form the consecutive run 0x7f04005d to 0x7f040063.
         */
        public static final int[] twentyThreeBadgeAttrs = {
                0x7f04002c, 0x7f04005d, 0x7f04005e, 0x7f04005f,
                0x7f040060, 0x7f040061, 0x7f040062, 0x7f040063,
                0x7f04013d, 0x7f04013e, 0x7f04013f, 0x7f040140,
                0x7f04015b, 0x7f04015e, 0x7f04020c, 0x7f04020d,
                0x7f04020e, 0x7f04020f, 0x7f040210, 0x7f040211,
                0x7f040212, 0x7f040214, 0x7f040221
        };

        /**
         * Its last two values equal twoFontAttrs, so position 14 here matches index 0 there and
         * position 15 matches index 1.
         */
        public static final int[] sixteenFontAttrs = {
                0x010101b7, 0x010101b8, 0x010101b9, 0x010101ba,
                0x7f040038, 0x7f040039, 0x7f0400ad, 0x7f04011e,
                0x7f040120, 0x7f040121, 0x7f040122, 0x7f040124,
                0x7f040125, 0x7f040188, 0x7f0401ab, 0x7f0401ac
        };

        public static final int[] twoFontAttrs = {
                0x7f0401ab, 0x7f0401ac
        };

        /**
         * 0x7f04019b at position 15 is also position 0 of twoCarouselAttrs; positions 17 to 27 run
         * consecutively from 0x7f0401ce to 0x7f0401dc except for 0x7f0401d2.
         */
        public static final int[] thirtyTwoInputAttrs = {
                0x7f040045, 0x7f040046, 0x7f040074, 0x7f04007e,
                0x7f040082, 0x7f040091, 0x7f040092, 0x7f040098,
                0x7f040099, 0x7f04009b, 0x7f0400c2, 0x7f0400e0,
                0x7f04015f, 0x7f040160, 0x7f04016a, 0x7f04018b,
                0x7f04019b, 0x7f0401ce, 0x7f0401d3, 0x7f0401d4,
                0x7f0401d5, 0x7f0401d6, 0x7f0401d7, 0x7f0401d8,
                0x7f0401d9, 0x7f0401da, 0x7f0401db, 0x7f0401dc,
                0x7f0401e1, 0x7f0401e6, 0x7f0401e7, 0x7f0401eb
        };

        /**
         * Five of these six IDs also appear in twentyThreeCoreAttrs; only 0x010101e0 is unique to
         * this table.
         */
        public static final int[] sixLinkAttrs = {
                0x0101000e, 0x010100d0, 0x01010194, 0x010101de,
                0x010101df, 0x010101e0
        };

        public static final int[] twentyThreeCoreAttrs = {
                0x01010002, 0x0101000e, 0x010100d0, 0x01010106,
                0x01010194, 0x010101de, 0x010101df, 0x010101e1,
                0x010101e2, 0x010101e3, 0x010101e4, 0x010101e5,
                0x0101026f, 0x7f04000d, 0x7f04001f, 0x7f040020,
                0x7f04002b, 0x7f04009e, 0x7f040124, 0x7f040125,
                0x7f04016b, 0x7f040193, 0x7f040207
        };

        /**
         * Positions 1 to 6 are the consecutive run 0x0101012c to 0x01010131.
         */
        public static final int[] nineSheetAttrs = {
                0x010100ae, 0x0101012c, 0x0101012d, 0x0101012e,
                0x0101012f, 0x01010130, 0x01010131, 0x7f04017c,
                0x7f0401ad
        };

        public static final int[] twelveMenuAttrs = {
                0x010100d4, 0x010100dd, 0x0101011f, 0x7f0400c3,
                0x7f0400ef, 0x7f04012e, 0x7f04012f, 0x7f040131,
                0x7f040133, 0x7f040136, 0x7f040139, 0x7f040165
        };

        /**
         * 0x01010176 at position 0 also appears at position 1 of fiveTooltipAttrs.
         */
        public static final int[] threeTransitionAttrs = {
                0x01010176, 0x010102c9, 0x7f04016c
        };

        public static final int[] singleSpinnerAttr = {
                0x7f0401a4
        };

        public static final int[] twoPickerAttrs = {
                0x7f04016d, 0x7f040170
        };

        public static final int[] twelveAlertAttrs = {
                0x010100c4, 0x010100eb, 0x010100f1, 0x7f0400da,
                0x7f0400db, 0x7f0400dc, 0x7f0400dd, 0x7f0400de,
                0x7f040142, 0x7f040187, 0x7f04019d, 0x7f0401a3
        };

        public static final int[] singleSheetAttr = {
                0x7f04012c
        };

        /**
         * Its one value is the ID skipped by fourIconAttrs.
         */
        public static final int[] singleStepperAttr = {
                0x7f04003e
        };

        /**
         * 0x010100da at position 0 is also at position 1 of fiveFlowAttrs.
         */
        public static final int[] seventeenFormAttrs = {
                0x010100da, 0x0101011f, 0x01010220, 0x01010264,
                0x7f040084, 0x7f04009d, 0x7f0400b3, 0x7f0400ee,
                0x7f040126, 0x7f040141, 0x7f040180, 0x7f040181,
                0x7f04018d, 0x7f04018e, 0x7f0401ae, 0x7f0401b3,
                0x7f040216
        };

        public static final int[] threeBannerAttrs = {
                0x7f040058, 0x7f04009a, 0x7f040189
        };

        public static final int[] twoCarouselAttrs = {
                0x7f04019b, 0x7f04019c
        };

        public static final int[] threeAvatarAttrs = {
                0x0101011f, 0x7f0400c3, 0x7f040161
        };

        public static final int[] fiveTooltipAttrs = {
                0x010100b2, 0x01010176, 0x0101017b, 0x01010262,
                0x7f04017a
        };

        /**
         * Duplicate of sixFrameworkLayoutAttrs; either name yields the same six values at the same
         * indices.
         */
        public static final int[] sixLayoutAttrsAlt = {
                0x0101011c, 0x01010194, 0x01010195, 0x01010196,
                0x0101030c, 0x0101030d
        };

        public static final int[] singleLabelAttr = {
                0x01010199
        };

        /**
         * 0x01010142 at position 2 is also the first entry of fourGravityAttrs.
         */
        public static final int[] fourteenTreeAttrs = {
                0x01010124, 0x01010125, 0x01010142, 0x7f040196,
                0x7f0401a1, 0x7f0401b4, 0x7f0401b5, 0x7f0401b7,
                0x7f0401ef, 0x7f0401f0, 0x7f0401f1, 0x7f040208,
                0x7f040209, 0x7f04020a
        };

        /**
         * Each of its three IDs also appears elsewhere: 0x01010002 in twentyThreeCoreAttrs,
         * 0x010100f2 in eightWidgetAttrs and threeDividerAttrs, and 0x0101014f in
         * thirtyFiveMiscAttrs.
         */
        public static final int[] threeHeaderAttrs = {
                0x01010002, 0x010100f2, 0x0101014f
        };

        /**
         * Runs consecutively from 0x7f0401b8 to 0x7f0401cd, then skips 0x7f0401ce, which belongs
         * to thirtyTwoInputAttrs, before 0x7f0401cf to 0x7f0401d1. Only positions before the gap
         * follow 0x7f0401b8 + i.
         */
        public static final int[] twentySixRangeAttrs = {
                0x7f0401b8, 0x7f0401b9, 0x7f0401ba, 0x7f0401bb,
                0x7f0401bc, 0x7f0401bd, 0x7f0401be, 0x7f0401bf,
                0x7f0401c0, 0x7f0401c1, 0x7f0401c2, 0x7f0401c3,
                0x7f0401c4, 0x7f0401c5, 0x7f0401c6, 0x7f0401c7,
                0x7f0401c8, 0x7f0401c9, 0x7f0401ca, 0x7f0401cb,
                0x7f0401cc, 0x7f0401cd, 0x7f0401cf, 0x7f0401d0,
                0x7f0401d1
        };

        public static final int[] thirteenAccessibilityAttrs = {
                0x01010095, 0x01010096, 0x01010097, 0x01010098,
                0x0101009a, 0x0101009b, 0x01010161, 0x01010162,
                0x01010163, 0x01010164, 0x010103ac, 0x7f0400e2,
                0x7f0401d2
        };

        /**
         * Positions 2 to 10 are the consecutive run 0x7f040047 to 0x7f04004f.
         */
        public static final int[] twentySevenChartAttrs = {
                0x0101009a, 0x01010150, 0x7f040047, 0x7f040048,
                0x7f040049, 0x7f04004a, 0x7f04004b, 0x7f04004c,
                0x7f04004d, 0x7f04004e, 0x7f04004f, 0x7f0400ae,
                0x7f0400af, 0x7f0400b0, 0x7f0400b1, 0x7f0400c9,
                0x7f0400ca, 0x7f0400f1, 0x7f0400f2, 0x7f0400f3,
                0x7f0400f7, 0x7f0400f8, 0x7f0400f9, 0x7f040174,
                0x7f040175, 0x7f040176, 0x7f040177, 0x7f040178
        };

        public static final int[] threeMapAttrs = {
                0x01010034, 0x7f0400c7, 0x7f0400c8
        };

        /**
         * The annotation makes compilers warn at each use. Many of its values (0x7f04009f to
         * 0x7f0400a4, 0x7f04015c, 0x7f04017a, 0x7f0401af, 0x7f0401f7) also appear in
         * colorAndLayoutAttrs.
         */
        @Deprecated
        public static final int[] deprecatedTwentyEightAttrs = {
                0x010100af, 0x01010140, 0x7f040055, 0x7f04008c,
                0x7f04008d, 0x7f04009f, 0x7f0400a0, 0x7f0400a1,
                0x7f0400a2, 0x7f0400a3, 0x7f0400a4, 0x7f04015c,
                0x7f04015d, 0x7f040162, 0x7f040167, 0x7f040168,
                0x7f04017a, 0x7f0401af, 0x7f0401b0, 0x7f0401b1,
                0x7f0401f7, 0x7f0401f9, 0x7f0401fa, 0x7f0401fb,
                0x7f0401fc, 0x7f0401fd, 0x7f0401fe, 0x7f0401ff,
                0x7f040200
        };

        public static final int[] fiveFlowAttrs = {
                0x01010000, 0x010100da, 0x7f04016e, 0x7f04016f,
                0x7f0401ed
        };

        /**
         * Positions 1 and 2 equal positions 4 and 5 of sixteenFontAttrs.
         */
        public static final int[] threeSplitAttrs = {
                0x010100d4, 0x7f040038, 0x7f040039
        };

        public static final int[] threeDividerAttrs = {
                0x010100d0, 0x010100f2, 0x010100f3
        };
    }
}
