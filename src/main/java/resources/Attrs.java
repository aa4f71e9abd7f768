/*
 * Holds fixed int arrays of attribute ids, one array per kind of element, and int constants that
 * name positions inside those arrays. An array and an index are meant to be used as a pair,
 * matched by name, for example styleableHeader[headerIndex13], which yields 2130968594. Nothing
 * ties an index constant to its array except that shared name, and the constants are declared
 * interleaved across arrays rather than grouped by array. Every named index is below the length of
 * the array with the matching name, but not every position has a name, and several arrays have no
 * index constants at all. The class has no methods and computes nothing.
 */
package resources;

/**
 * Attribute id arrays used in resources and the indices into them.
 */
public final class Attrs {
    /**
     * styleableButton has six entries, and only positions 0, 2, 3, 4 and 5 are named; there is no
     * buttonIndex1. styleableButton[buttonIndex2] is 2130968823.
     */
    public static final int buttonIndex2 = 2;
    /**
     * The layout indices name only positions 0, 1, 80 and 110 through 120 of the 121 entries in
     * styleableLayout. For example, styleableLayout[layoutIndex115] is 2130969440.
     */
    public static final int layoutIndex115 = 115;
    /**
     * headerIndex0 through headerIndex22 name all 23 positions of styleableHeader. Positions 0 to
     * 12 hold the values starting 1684, and position 13 onward holds the values starting 2130.
     */
    public static final int headerIndex0 = 0;
    /**
     * panelIndex16 is the last valid position of the 17-entry styleablePanel and reads 2130969432.
     */
    public static final int panelIndex16 = 16;
    /**
     * The window indices cover 0 and 2 through 28 of the 29 entries in styleableWindow; position 1
     * has no name. styleableWindow[windowIndex20] is 2130969394.
     */
    public static final int windowIndex20 = 20;
    public static final int buttonIndex3 = 3;
    public static final int layoutIndex116 = 116;
    public static final int headerIndex1 = 1;
    public static final int windowIndex21 = 21;
    public static final int buttonIndex4 = 4;
    public static final int layoutIndex117 = 117;
    public static final int headerIndex2 = 2;
    /**
     * ratingIndex0 through ratingIndex4 name all five entries of styleableRating; ratingIndex4
     * reads 2130969192.
     */
    public static final int ratingIndex0 = 0;
    public static final int windowIndex22 = 22;
    public static final int buttonIndex5 = 5;
    public static final int layoutIndex118 = 118;
    public static final int headerIndex3 = 3;
    public static final int ratingIndex1 = 1;
    public static final int windowIndex23 = 23;
    public static final int layoutIndex119 = 119;
    public static final int headerIndex4 = 4;
    public static final int ratingIndex2 = 2;
    public static final int windowIndex24 = 24;
    public static final int layoutIndex120 = 120;
    public static final int headerIndex5 = 5;
    public static final int ratingIndex3 = 3;
    public static final int windowIndex25 = 25;
    /**
     * drawerIndex0 through drawerIndex7 name all eight entries of styleableDrawer.
     */
    public static final int drawerIndex0 = 0;
    public static final int headerIndex6 = 6;
    public static final int ratingIndex4 = 4;
    public static final int windowIndex26 = 26;
    public static final int drawerIndex1 = 1;
    /**
     * styleableRadio has a single entry, so 0 is its only valid position.
     */
    public static final int radioIndex0 = 0;
    public static final int headerIndex7 = 7;
    public static final int windowIndex27 = 27;
    public static final int drawerIndex2 = 2;
    public static final int headerIndex8 = 8;
    public static final int windowIndex28 = 28;
    public static final int drawerIndex3 = 3;
    public static final int headerIndex9 = 9;
    public static final int drawerIndex4 = 4;
    /**
     * sliderIndex0 through sliderIndex2 cover the three entries of styleableSlider.
     */
    public static final int sliderIndex0 = 0;
    public static final int headerIndex10 = 10;
    /**
     * sheetIndex0 through sheetIndex13 name every one of the 14 entries in styleableSheet.
     */
    public static final int sheetIndex0 = 0;
    /**
     * Only positions 0 and 4 of the five-entry styleableTrack are named;
     * styleableTrack[trackIndex4] is its last value, 2130969383.
     */
    public static final int trackIndex0 = 0;
    public static final int drawerIndex5 = 5;
    public static final int sliderIndex1 = 1;
    public static final int headerIndex11 = 11;
    public static final int sheetIndex1 = 1;
    public static final int trackIndex4 = 4;
    public static final int drawerIndex6 = 6;
    public static final int sliderIndex2 = 2;
    public static final int headerIndex12 = 12;
    public static final int sheetIndex2 = 2;
    public static final int drawerIndex7 = 7;
    public static final int headerIndex13 = 13;
    public static final int sheetIndex3 = 3;
    /**
     * offsetIndex0 through offsetIndex2 cover all three entries of styleableOffset.
     */
    public static final int offsetIndex0 = 0;
    public static final int headerIndex14 = 14;
    public static final int sheetIndex4 = 4;
    public static final int offsetIndex1 = 1;
    public static final int headerIndex15 = 15;
    public static final int sheetIndex5 = 5;
    public static final int offsetIndex2 = 2;
    /**
     * cardIndex0 through cardIndex7 name all eight entries of styleableCard.
     */
    public static final int cardIndex0 = 0;
    public static final int headerIndex16 = 16;
    public static final int sheetIndex6 = 6;
    public static final int cardIndex1 = 1;
    public static final int headerIndex17 = 17;
    public static final int sheetIndex7 = 7;
    /**
     * fillIndex0 through fillIndex2 cover styleableFill's three entries. styleableFill[fillIndex1]
     * is 16842994, the same value as styleableDrawer[drawerIndex0].
     */
    public static final int fillIndex0 = 0;
    /**
     * There is no sourceIndex0, so the first entry of styleableSource has no name.
     * styleableSource[sourceIndex1] is 2130969280.
     */
    public static final int sourceIndex1 = 1;
    public static final int cardIndex2 = 2;
    public static final int headerIndex18 = 18;
    public static final int sheetIndex8 = 8;
    public static final int fillIndex1 = 1;
    public static final int sourceIndex2 = 2;
    public static final int cardIndex3 = 3;
    public static final int headerIndex19 = 19;
    public static final int sheetIndex9 = 9;
    public static final int fillIndex2 = 2;
    public static final int sourceIndex3 = 3;
    public static final int cardIndex4 = 4;
    public static final int headerIndex20 = 20;
    public static final int sheetIndex10 = 10;
    public static final int cardIndex5 = 5;
    public static final int headerIndex21 = 21;
    public static final int sheetIndex11 = 11;
    /**
     * textIndex0 through textIndex3 cover all four entries of styleableText.
     */
    public static final int textIndex0 = 0;
    public static final int cardIndex6 = 6;
    public static final int headerIndex22 = 22;
    public static final int sheetIndex12 = 12;
    public static final int textIndex1 = 1;
    public static final int cardIndex7 = 7;
    public static final int sheetIndex13 = 13;
    public static final int textIndex2 = 2;
    /**
     * Only positions 1, 5, 7 and 8 of the nine-entry styleableIcon are named. iconIndex8 is the
     * last position and reads 2130969297.
     */
    public static final int iconIndex1 = 1;
    public static final int textIndex3 = 3;
    public static final int iconIndex5 = 5;
    /**
     * The tooltip indices name positions 0 to 3 and 10 to 12 of the 13 entries. tooltipIndex11 and
     * tooltipIndex12 read 2130969018 and 2130969351, which are also the values at positions 7 and
     * 10 of styleableInput.
     */
    public static final int tooltipIndex0 = 0;
    public static final int iconIndex7 = 7;
    public static final int tooltipIndex1 = 1;
    /**
     * The appearance indices name 18 of the 29 positions: 0, 1, 2, 3, 7, 9, 10, 12, 13, 14, 15,
     * 17, 20, 22, 25, 26, 27 and 28.
     */
    public static final int appearanceIndex0 = 0;
    /**
     * imageIndex0 through imageIndex6 name all seven entries of styleableImage.
     */
    public static final int imageIndex0 = 0;
    public static final int iconIndex8 = 8;
    public static final int tooltipIndex2 = 2;
    public static final int appearanceIndex1 = 1;
    public static final int imageIndex1 = 1;
    public static final int tooltipIndex3 = 3;
    public static final int appearanceIndex2 = 2;
    public static final int imageIndex2 = 2;
    /**
     * collapseIndex0 through collapseIndex8 cover all nine entries of styleableCollapse.
     */
    public static final int collapseIndex0 = 0;
    /**
     * Only positions 0 and 2 of the three-entry styleableLabel are named. labelIndex2 reads
     * 2130969177.
     */
    public static final int labelIndex0 = 0;
    public static final int tooltipIndex10 = 10;
    public static final int appearanceIndex3 = 3;
    public static final int imageIndex3 = 3;
    public static final int collapseIndex1 = 1;
    public static final int labelIndex2 = 2;
    public static final int tooltipIndex11 = 11;
    public static final int appearanceIndex7 = 7;
    public static final int imageIndex4 = 4;
    public static final int collapseIndex2 = 2;
    public static final int tooltipIndex12 = 12;
    public static final int appearanceIndex9 = 9;
    public static final int imageIndex5 = 5;
    public static final int collapseIndex3 = 3;
    public static final int appearanceIndex10 = 10;
    public static final int imageIndex6 = 6;
    public static final int collapseIndex4 = 4;
    /**
     * navIndex0 and navIndex1 cover both entries of styleableNav.
     */
    public static final int navIndex0 = 0;
    public static final int windowIndex0 = 0;
    public static final int appearanceIndex12 = 12;
    public static final int collapseIndex5 = 5;
    public static final int navIndex1 = 1;
    public static final int windowIndex2 = 2;
    public static final int appearanceIndex13 = 13;
    /**
     * The input indices name positions 1 to 6, 8 and 9 of the 11-entry styleableInput. Positions
     * 0, 7 and 10 have no name.
     */
    public static final int inputIndex1 = 1;
    public static final int collapseIndex6 = 6;
    public static final int windowIndex3 = 3;
    public static final int appearanceIndex14 = 14;
    public static final int inputIndex2 = 2;
    public static final int collapseIndex7 = 7;
    public static final int panelIndex0 = 0;
    public static final int windowIndex4 = 4;
    public static final int appearanceIndex15 = 15;
    public static final int inputIndex3 = 3;
    public static final int collapseIndex8 = 8;
    public static final int panelIndex1 = 1;
    public static final int windowIndex5 = 5;
    public static final int appearanceIndex17 = 17;
    public static final int inputIndex4 = 4;
    public static final int panelIndex2 = 2;
    public static final int windowIndex6 = 6;
    public static final int appearanceIndex20 = 20;
    public static final int inputIndex5 = 5;
    /**
     * Only positions 0 and 3 of the four-entry styleableDivider are named.
     */
    public static final int dividerIndex0 = 0;
    public static final int panelIndex3 = 3;
    public static final int windowIndex7 = 7;
    public static final int appearanceIndex22 = 22;
    public static final int inputIndex6 = 6;
    public static final int dividerIndex3 = 3;
    public static final int panelIndex4 = 4;
    public static final int windowIndex8 = 8;
    public static final int appearanceIndex25 = 25;
    public static final int inputIndex8 = 8;
    public static final int panelIndex5 = 5;
    public static final int windowIndex9 = 9;
    public static final int appearanceIndex26 = 26;
    public static final int inputIndex9 = 9;
    /**
     * frameIndex0 and frameIndex1 cover both entries of styleableFrame.
     */
    public static final int frameIndex0 = 0;
    public static final int panelIndex6 = 6;
    public static final int windowIndex10 = 10;
    public static final int appearanceIndex27 = 27;
    public static final int frameIndex1 = 1;
    public static final int panelIndex7 = 7;
    public static final int windowIndex11 = 11;
    public static final int appearanceIndex28 = 28;
    /**
     * layoutIndex0 and layoutIndex1 read 16842839 and 16842926, the only two styleableLayout
     * values below 2130968581.
     */
    public static final int layoutIndex0 = 0;
    public static final int panelIndex8 = 8;
    public static final int windowIndex12 = 12;
    public static final int layoutIndex1 = 1;
    /**
     * gridIndex0 through gridIndex5 name all six entries of styleableGrid.
     */
    public static final int gridIndex0 = 0;
    public static final int panelIndex9 = 9;
    public static final int windowIndex13 = 13;
    /**
     * toolbarIndex0 is the only named position of the three-entry styleableToolbar.
     */
    public static final int toolbarIndex0 = 0;
    public static final int layoutIndex80 = 80;
    public static final int gridIndex1 = 1;
    public static final int panelIndex10 = 10;
    public static final int windowIndex14 = 14;
    public static final int layoutIndex110 = 110;
    public static final int gridIndex2 = 2;
    public static final int panelIndex11 = 11;
    public static final int windowIndex15 = 15;
    /**
     * styleableSwitch has one entry, and switchIndex0 names it.
     */
    public static final int switchIndex0 = 0;
    public static final int layoutIndex111 = 111;
    public static final int gridIndex3 = 3;
    public static final int panelIndex12 = 12;
    public static final int windowIndex16 = 16;
    public static final int layoutIndex112 = 112;
    public static final int gridIndex4 = 4;
    public static final int panelIndex13 = 13;
    public static final int windowIndex17 = 17;
    public static final int layoutIndex113 = 113;
    public static final int gridIndex5 = 5;
    public static final int panelIndex14 = 14;
    public static final int windowIndex18 = 18;
    public static final int buttonIndex0 = 0;
    public static final int layoutIndex114 = 114;
    public static final int panelIndex15 = 15;
    public static final int windowIndex19 = 19;
    /**
     * Each non-empty array lists its values in ascending order. Inserting or removing a value
     * shifts every later position, so every index constant for that array at or beyond the change
     * must move with it.
     */
    public static final int[] styleableAppearance = {
            2130968668, 2130968670, 2130968671, 2130968888, 2130968889, 2130968890, 2130968891, 2130968892,
            2130968893, 2130968907, 2130968933, 2130968934, 2130968954, 2130969035, 2130969041, 2130969047,
            2130969048, 2130969054, 2130969073, 2130969091, 2130969132, 2130969153, 2130969192, 2130969214,
            2130969215, 2130969299, 2130969302, 2130969394, 2130969404};

    /**
     * toolbarIndex0 reads 16842931, which is also the first value of styleableDivider and
     * styleableCheck.
     */
    public static final int[] styleableToolbar = {
            16842931, 2130968614, 2130968615};
    public static final int[] styleableSwitch = {
            16843071};
    /**
     * This array has length zero, so any index into it throws ArrayIndexOutOfBoundsException, and
     * no index constant refers to it.
     */
    public static final int[] styleableEmpty = {

    };
    /**
     * The first two values, 2130968668 and 2130968670, are also the first two entries of
     * styleableAppearance.
     */
    public static final int[] styleableButton = {
            2130968668, 2130968670, 2130968823, 2130969035, 2130969302, 2130969404};
    /**
     * No index constants exist for styleableChip, styleableMenu, styleablePopup, styleableSearch,
     * styleableSeek, styleableSpinner, styleableCheck, styleableGroup, styleableBadge,
     * styleableBanner, styleableBorder, styleableMargin, styleableScroll, styleableShape or
     * styleableEmpty.
     */
    public static final int[] styleableChip = {
            2130968964, 2130969076};
    public static final int[] styleableDrawer = {
            16842994, 2130968775, 2130968776, 2130969123, 2130969124, 2130969149, 2130969251, 2130969252};
    /**
     * Holds the same six values in the same order as styleableScroll.
     */
    public static final int[] styleableMenu = {
            16843036, 16843156, 16843157, 16843158, 16843532, 16843533};
    /**
     * 16843161 appears here, as the only entry of styleableShape, and as the first entry of
     * styleableSearch.
     */
    public static final int[] styleablePopup = {
            16842960, 16843161};
    public static final int[] styleableSearch = {
            16843161, 16843849, 16843850, 16843851};
    public static final int[] styleableSource = {
            16843033, 2130969280, 2130969392, 2130969393};
    public static final int[] styleableText = {
            16843074, 2130969389, 2130969390, 2130969391};
    public static final int[] styleableImage = {
            16842804, 16843117, 16843118, 16843119, 16843120, 16843666, 16843667};
    public static final int[] styleableInput = {
            16842804, 2130968662, 2130968663, 2130968664, 2130968665, 2130968666, 2130969008, 2130969018,
            2130969102, 2130969119, 2130969351};
    /**
     * Holds 121 entries, so 120 is the highest valid position and matches layoutIndex120, which
     * reads 2130969445.
     */
    public static final int[] styleableLayout = {
            16842839, 16842926, 2130968581, 2130968582, 2130968583, 2130968584, 2130968585, 2130968586,
            2130968587, 2130968588, 2130968589, 2130968590, 2130968591, 2130968592, 2130968593, 2130968595,
            2130968596, 2130968597, 2130968598, 2130968599, 2130968600, 2130968601, 2130968602, 2130968603,
            2130968604, 2130968605, 2130968606, 2130968607, 2130968608, 2130968609, 2130968610, 2130968611,
            2130968616, 2130968621, 2130968622, 2130968623, 2130968624, 2130968661, 2130968735, 2130968769,
            2130968770, 2130968771, 2130968772, 2130968773, 2130968778, 2130968779, 2130968791, 2130968796,
            2130968833, 2130968834, 2130968835, 2130968836, 2130968837, 2130968838, 2130968839, 2130968840,
            2130968841, 2130968844, 2130968900, 2130968924, 2130968929, 2130968930, 2130968936, 2130968939,
            2130968946, 2130968947, 2130968949, 2130968950, 2130968952, 2130969047, 2130969071, 2130969121,
            2130969122, 2130969125, 2130969126, 2130969127, 2130969128, 2130969129, 2130969130, 2130969131,
            2130969182, 2130969183, 2130969184, 2130969191, 2130969193, 2130969220, 2130969221, 2130969222,
            2130969223, 2130969235, 2130969239, 2130969241, 2130969242, 2130969277, 2130969278, 2130969311,
            2130969362, 2130969363, 2130969364, 2130969365, 2130969367, 2130969368, 2130969369, 2130969370,
            2130969373, 2130969374, 2130969406, 2130969407, 2130969408, 2130969409, 2130969421, 2130969436,
            2130969437, 2130969438, 2130969439, 2130969440, 2130969441, 2130969442, 2130969443, 2130969444,
            2130969445};
    public static final int[] styleableRadio = {
            2130968629};
    /**
     * Five entries with no named positions; the first, 16843173, is also the first entry of
     * styleableBorder.
     */
    public static final int[] styleableSeek = {
            16843173, 16843551, 16844359, 2130968630, 2130969100};
    public static final int[] styleableSlider = {
            16843015, 2130968780, 2130968781};
    public static final int[] styleableSpinner = {
            2130969099, 2130969293};
    public static final int[] styleableCheck = {
            16842931, 2130969106, 2130969107, 2130969108, 2130969111, 2130969112, 2130969113};
    public static final int[] styleableCard = {
            2130968658, 2130968659, 2130968674, 2130968832, 2130968943, 2130969031, 2130969276, 2130969385};
    public static final int[] styleableGroup = {
            2130969019, 2130969020, 2130969021, 2130969022, 2130969023, 2130969024, 2130969025};
    public static final int[] styleableBadge = {
            16844082, 16844083, 16844095, 16844143, 16844144, 2130969016, 2130969026, 2130969027, 2130969028,
            2130969414};
    public static final int[] styleableBanner = {
            16843165, 16843166, 16843169, 16843170, 16843171, 16843172, 16843265, 16843275, 16844048,
            16844049, 16844050, 16844051};
    public static final int[] styleableBorder = {
            16843173, 16844052};
    public static final int[] styleableCollapse = {
            16842927, 16842948, 16843046, 16843047, 16843048, 2130968934, 2130968937, 2130969146, 2130969247};
    public static final int[] styleableDivider = {
            16842931, 16842996, 16842997, 16843137};
    public static final int[] styleableFrame = {
            16843436, 16843437};
    public static final int[] styleableGrid = {
            16842766, 16842960, 16843156, 16843230, 16843231, 16843232};
    /**
     * Holds 23 entries, 13 starting with 1684 followed by 10 starting with 2130, so headerIndex22
     * reads 2130969410.
     */
    public static final int[] styleableHeader = {
            16842754, 16842766, 16842960, 16843014, 16843156, 16843230, 16843231, 16843233, 16843234,
            16843235, 16843236, 16843237, 16843375, 2130968594, 2130968612, 2130968613, 2130968631, 2130968887,
            2130969061, 2130969064, 2130969157, 2130969246, 2130969410};
    public static final int[] styleableIcon = {
            16842926, 16843052, 16843053, 16843054, 16843055, 16843056, 16843057, 2130969211, 2130969297};
    public static final int[] styleableLabel = {
            16843126, 16843465, 2130969177};
    public static final int[] styleableMargin = {
            2130969284};
    public static final int[] styleableNav = {
            2130969178, 2130969181};
    /**
     * Holds 17 entries, eight plus eight plus one, all reachable by panelIndex0 through
     * panelIndex16.
     */
    public static final int[] styleablePanel = {
            16842970, 16843039, 16843296, 16843364, 2130968816, 2130968845, 2130968918, 2130969032,
            2130969067, 2130969103, 2130969217, 2130969218, 2130969233, 2130969234, 2130969298, 2130969303,
            2130969432};
    public static final int[] styleableRating = {
            16842930, 16843126, 16843131, 16843362, 2130969192};
    /**
     * Identical in content to styleableMenu; changing one array does not change the other.
     */
    public static final int[] styleableScroll = {
            16843036, 16843156, 16843157, 16843158, 16843532, 16843533};
    public static final int[] styleableShape = {
            16843161};
    /**
     * Holds 14 entries; sheetIndex2 reads 16843074, which is also the first value of
     * styleableText.
     */
    public static final int[] styleableSheet = {
            16843044, 16843045, 16843074, 2130969250, 2130969279, 2130969307, 2130969308, 2130969312,
            2130969386, 2130969387, 2130969388, 2130969411, 2130969412, 2130969413};
    /**
     * Holds 13 entries; positions 4 through 9 have no tooltip index constants.
     */
    public static final int[] styleableTooltip = {
            16842901, 16842902, 16842903, 16842904, 16842906, 16842907, 16843105, 16843106, 16843107,
            16843108, 16843692, 2130969018, 2130969351};
    /**
     * Holds 29 entries; positions 5 to 10 repeat the values at positions 3 to 8 of
     * styleableAppearance.
     */
    public static final int[] styleableWindow = {
            16842927, 16843072, 2130968774, 2130968827, 2130968828, 2130968888, 2130968889, 2130968890,
            2130968891, 2130968892, 2130968893, 2130969132, 2130969133, 2130969137, 2130969151, 2130969152,
            2130969192, 2130969299, 2130969300, 2130969301, 2130969394, 2130969396, 2130969397, 2130969398,
            2130969399, 2130969400, 2130969401, 2130969402, 2130969403};
    /**
     * trackIndex0 reads 16842752, the smallest value in this class.
     */
    public static final int[] styleableTrack = {
            16842752, 16842970, 2130969179, 2130969180, 2130969383};
    public static final int[] styleableOffset = {
            16842964, 2130968672, 2130968673};
    /**
     * Holds three entries, all below 2130000000, matching fillIndex0 through fillIndex2.
     */
    public static final int[] styleableFill = {
            16842960, 16842994, 16842995};
}
