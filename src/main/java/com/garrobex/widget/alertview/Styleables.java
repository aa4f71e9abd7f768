/*
 * Collects attribute-id arrays and index constants for reading styled attributes into a
 * TypedArray. Arrays taken from the hub R.styleable class pair with index constants from that same
 * class. AlertLayout's applyTheme reads attrsTheme with its four appearance indexes, and
 * attrsTextColors with the primary and secondary indexes. The other arrays are literal id lists.
 * An index into a TypedArray obtained with one of them is a position in that array, so the order
 * of entries fixes what each index reads.
 */
package com.garrobex.widget.alertview;

/**
 * Attribute set ids
 */
public final class Styleables {

    /**
     * No index constants are declared for this array, so code reading it must index by position.
     */
    public static final int[] attrsAlert = {2130968668, 2130968670, 2130968671, 2130968888, 2130968889, 2130968890,
            2130968891, 2130968892, 2130968893, 2130968907, 2130968933, 2130968934, 2130968954, 2130969035,
            2130969041, 2130969047, 2130969048, 2130969054, 2130969073, 2130969091, 2130969132, 2130969153,
            2130969192, 2130969214, 2130969215, 2130969299, 2130969302, 2130969394, 2130969404};

    /**
     * This array, attrsLayoutGravityExtended and attrsLayoutParams all begin with the same id, so
     * index 0 reads the same attribute in each of them.
     */
    public static final int[] attrsLayoutGravity = {16842931, 2130968614, 2130968615};

    /**
     * Its single id is also the first entry of attrsMinSize, so index 0 reads the same attribute
     * through either array.
     */
    public static final int[] attrsMinWidth = {16843071};

    /**
     * A zero-length array, so a TypedArray obtained with it has no valid index.
     */
    public static final int[] attrsEmpty = {};

    public static final int[] attrsSix = {2130968668, 2130968670, 2130968823, 2130969035, 2130969302, 2130969404};

    public static final int[] attrsPair = {2130968964, 2130969076};

    /**
     * attrsView comes with the two index constants below, which are positions within this array.
     */
    public static final int[] attrsView = com.garrobex.hub.R.styleable.AlertView;
    public static final int indexClosedHeight = com.garrobex.hub.R.styleable.AlertView_pp_closedHeight;
    public static final int indexClosedColor = com.garrobex.hub.R.styleable.AlertView_pp_closedColor;
    /**
     * Read with the same AlertStyle indexes as attrsView.
     */
    public static final int[] attrsSnackBar = com.garrobex.hub.R.styleable.AlertView;

    /**
     * Read by applyTheme. The color index gives the background start (default white), and the
     * background color index gives the end (default the start color). The text style index gives a
     * style resource (default -1), and the layout index gives a layout resource (default 0).
     */
    public static final int[] attrsTheme = com.garrobex.hub.R.styleable.AlertAppearance;
    public static final int indexLayout = com.garrobex.hub.R.styleable.AlertAppearance_pp_alertLayout;
    public static final int indexColor = com.garrobex.hub.R.styleable.AlertAppearance_pp_alertColor;
    public static final int indexTextStyle = com.garrobex.hub.R.styleable.AlertAppearance_pp_alertTextStyle;
    public static final int indexBackgroundColor = com.garrobex.hub.R.styleable.AlertAppearance_pp_alertBackgroundColor;

    public static final int[] attrsLayout = {16842994, 2130968775, 2130968776, 2130969123, 2130969124, 2130969149,
            2130969251, 2130969252};

    public static final int[] attrsNine = {2130968660, 2130968824, 2130968825, 2130968826, 2130968886, 2130968912,
            2130968913, 2130969043, 2130969068};
    /**
     * These nine constants run from 0 to 8 and cover every position of attrsNine. Each one reads
     * the entry at its position, so they shift if entries are inserted or reordered.
     */
    public static final int indexNineFirst = 0;
    public static final int indexNineSecond = 1;
    public static final int indexNineThird = 2;
    public static final int indexNineFourth = 3;
    public static final int indexNineFifth = 4;
    public static final int indexNineSixth = 5;
    public static final int indexNineSeventh = 6;
    public static final int indexNineEighth = 7;
    public static final int indexNineNinth = 8;

    /**
     * attrsFadingDrawableCopy holds the same six ids in the same order, but as a separate array
     * object.
     */
    public static final int[] attrsFadingDrawable = {16843036, 16843156, 16843157, 16843158, 16843532, 16843533};

    /**
     * Its second entry is the id that begins attrsDrawableTransition and makes up attrsDrawable.
     * The same attribute is therefore read at index 1 here but at index 0 in those two arrays.
     */
    public static final int[] attrsIdDrawable = {16842960, 16843161};

    public static final int[] attrsDrawableTransition = {16843161, 16843849, 16843850, 16843851};

    public static final int[] attrsSrc = {16843033, 2130969280, 2130969392, 2130969393};

    public static final int[] attrsThumb = {16843074, 2130969389, 2130969390, 2130969391};

    public static final int[] attrsTextDrawables = {16842804, 16843117, 16843118, 16843119, 16843120, 16843666,
            16843667};

    public static final int[] attrsTextAppearance = {16842804, 2130968662, 2130968663, 2130968664, 2130968665,
            2130968666, 2130969008, 2130969018, 2130969102, 2130969119, 2130969351};

    public static final int[] attrsWindow = {16842839, 16842926, 2130968581, 2130968582, 2130968583, 2130968584,
            2130968585, 2130968586, 2130968587, 2130968588, 2130968589, 2130968590, 2130968591, 2130968592,
            2130968593, 2130968595, 2130968596, 2130968597, 2130968598, 2130968599, 2130968600, 2130968601,
            2130968602, 2130968603, 2130968604, 2130968605, 2130968606, 2130968607, 2130968608, 2130968609,
            2130968610, 2130968611, 2130968616, 2130968621, 2130968622, 2130968623, 2130968624, 2130968661,
            2130968735, 2130968769, 2130968770, 2130968771, 2130968772, 2130968773, 2130968778, 2130968779,
            2130968791, 2130968796, 2130968833, 2130968834, 2130968835, 2130968836, 2130968837, 2130968838,
            2130968839, 2130968840, 2130968841, 2130968844, 2130968900, 2130968924, 2130968929, 2130968930,
            2130968936, 2130968939, 2130968946, 2130968947, 2130968949, 2130968950, 2130968952, 2130969047,
            2130969071, 2130969121, 2130969122, 2130969125, 2130969126, 2130969127, 2130969128, 2130969129,
            2130969130, 2130969131, 2130969182, 2130969183, 2130969184, 2130969191, 2130969193, 2130969220,
            2130969221, 2130969222, 2130969223, 2130969235, 2130969239, 2130969241, 2130969242, 2130969277,
            2130969278, 2130969311, 2130969362, 2130969363, 2130969364, 2130969365, 2130969367, 2130969368,
            2130969369, 2130969370, 2130969373, 2130969374, 2130969406, 2130969407, 2130969408, 2130969409,
            2130969421, 2130969436, 2130969437, 2130969438, 2130969439, 2130969440, 2130969441, 2130969442,
            2130969443, 2130969444, 2130969445};

    public static final int[] attrsTriple = {2130968576, 2130968577, 2130968578};

    public static final int[] attrsSingle = {2130968629};

    public static final int[] attrsMinSize = {16843071, 16843072, 2130968782, 2130968783, 2130968784, 2130968785,
            2130968786, 2130968787, 2130968894, 2130968895, 2130968896, 2130968897, 2130968898};

    public static final int[] attrsColorItem = {16843173, 16843551, 16844359, 2130968630, 2130969100};

    public static final int[] attrsButton = {16843015, 2130968780, 2130968781};

    public static final int[] attrsSecondPair = {2130969099, 2130969293};

    public static final int[] attrsLayoutGravityExtended = {16842931, 2130969106, 2130969107, 2130969108,
            2130969111, 2130969112, 2130969113};

    public static final int[] attrsEight = {2130968658, 2130968659, 2130968674, 2130968832, 2130968943, 2130969031,
            2130969276, 2130969385};

    /**
     * applyTheme reads the primary index into slot 1 and the secondary index into slot 2 of its
     * color array, each defaulting to white.
     */
    public static final int[] attrsTextColors = com.garrobex.hub.R.styleable.AlertTextColors;
    public static final int indexTextColorPrimary = com.garrobex.hub.R.styleable.AlertTextColors_pp_textColorPrimary;
    public static final int indexTextColorTertiary = com.garrobex.hub.R.styleable.AlertTextColors_pp_textColorTertiary;
    public static final int indexTextColorSecondary = com.garrobex.hub.R.styleable.AlertTextColors_pp_textColorSecondary;
    public static final int indexTextColorNegative = com.garrobex.hub.R.styleable.AlertTextColors_pp_textColorNegative;

    public static final int[] attrsSeven = {2130969019, 2130969020, 2130969021, 2130969022, 2130969023, 2130969024,
            2130969025};

    public static final int[] attrsFont = {16844082, 16844083, 16844095, 16844143, 16844144, 2130969016, 2130969026,
            2130969027, 2130969028, 2130969414};

    public static final int[] attrsGradient = {16843165, 16843166, 16843169, 16843170, 16843171, 16843172, 16843265,
            16843275, 16844048, 16844049, 16844050, 16844051};

    public static final int[] attrsColorStop = {16843173, 16844052};

    public static final int[] attrsLinearLayout = {16842927, 16842948, 16843046, 16843047, 16843048, 2130968934,
            2130968937, 2130969146, 2130969247};

    public static final int[] attrsLayoutParams = {16842931, 16842996, 16842997, 16843137};

    public static final int[] attrsDropDownOffset = {16843436, 16843437};

    public static final int[] attrsMenuGroup = {16842766, 16842960, 16843156, 16843230, 16843231, 16843232};

    public static final int[] attrsMenuItem = {16842754, 16842766, 16842960, 16843014, 16843156, 16843230, 16843231,
            16843233, 16843234, 16843235, 16843236, 16843237, 16843375, 2130968594, 2130968612, 2130968613,
            2130968631, 2130968887, 2130969061, 2130969064, 2130969157, 2130969246, 2130969410};

    public static final int[] attrsMenuView = {16842926, 16843052, 16843053, 16843054, 16843055, 16843056, 16843057,
            2130969211, 2130969297};

    public static final int[] attrsPopupWindow = {16843126, 16843465, 2130969177};

    public static final int[] attrsSecondSingle = {2130969284};

    public static final int[] attrsThirdPair = {2130969178, 2130969181};

    public static final int[] attrsInputField = {16842970, 16843039, 16843296, 16843364, 2130968816, 2130968845,
            2130968918, 2130969032, 2130969067, 2130969103, 2130969217, 2130969218, 2130969233, 2130969234,
            2130969298, 2130969303, 2130969432};

    public static final int[] attrsThirdSingle = {2130969272};
    /**
     * The only valid position in the one-element attrsThirdSingle array.
     */
    public static final int indexThirdSingle = 0;

    public static final int[] attrsDropDownList = {16842930, 16843126, 16843131, 16843362, 2130969192};

    public static final int[] attrsFadingDrawableCopy = {16843036, 16843156, 16843157, 16843158, 16843532, 16843533};

    public static final int[] attrsDrawable = {16843161};

    public static final int[] attrsSwitch = {16843044, 16843045, 16843074, 2130969250, 2130969279, 2130969307,
            2130969308, 2130969312, 2130969386, 2130969387, 2130969388, 2130969411, 2130969412, 2130969413};

    public static final int[] attrsTextStyle = {16842901, 16842902, 16842903, 16842904, 16842906, 16842907,
            16843105, 16843106, 16843107, 16843108, 16843692, 2130969018, 2130969351};

    public static final int[] attrsBarLayout = {16842927, 16843072, 2130968774, 2130968827, 2130968828, 2130968888,
            2130968889, 2130968890, 2130968891, 2130968892, 2130968893, 2130969132, 2130969133, 2130969137,
            2130969151, 2130969152, 2130969192, 2130969299, 2130969300, 2130969301, 2130969394, 2130969396,
            2130969397, 2130969398, 2130969399, 2130969400, 2130969401, 2130969402, 2130969403};

    public static final int[] attrsThemedView = {16842752, 16842970, 2130969179, 2130969180, 2130969383};

    public static final int[] attrsBackgroundTint = {16842964, 2130968672, 2130968673};

    public static final int[] attrsStub = {16842960, 16842994, 16842995};

}
