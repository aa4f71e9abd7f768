package app.resources;


/**
 * These static final ints are copied into every class that reads them when that class is compiled.
 * A changed value takes effect in a caller only after the caller is recompiled. The series ranges
 * do not overlap. In ascending order they run: lowercase base, uppercase base, lowercase 0,
 * uppercase 0, lowercase 1, uppercase 1, lowercase 2. Values within a series are not contiguous
 * and have gaps between neighbouring letters.
 */
public final class IdsMain {
    // part conversation
    public static final int CERTIFICATE_LINK = com.garrobex.hub.R.id.certificate_link;
    public static final int DATE = com.garrobex.hub.R.id.date;
    public static final int ENCRYPTION_ALGORITHM = com.garrobex.hub.R.id.encryption_algorithm;
    public static final int ENCRYPTION_ICON = com.garrobex.hub.R.id.encryption_icon;
    public static final int ENCRYPTION_SECTION = com.garrobex.hub.R.id.encryption_section;
    public static final int ENCRYPTION_TYPE = com.garrobex.hub.R.id.encryption_type;
    public static final int HASH_ALGORITHM = com.garrobex.hub.R.id.hash_algorithm;
    public static final int HELP_LINK = com.garrobex.hub.R.id.help_link;
    public static final int KEY_AGREEMENT = com.garrobex.hub.R.id.key_agreement;
    public static final int LOADING_TEXT = com.garrobex.hub.R.id.loading_text;
    public static final int PROGRESS_BAR = com.garrobex.hub.R.id.progress_bar;
    public static final int RECIPIENT = com.garrobex.hub.R.id.recipient;
    public static final int SECURE_DETAILS_VIEW = com.garrobex.hub.R.id.secure_details_view;
    public static final int SECURITY_SECTION = com.garrobex.hub.R.id.security_section;
    public static final int SENDER = com.garrobex.hub.R.id.sender;
    public static final int SIGNATURE_ALGORITHM = com.garrobex.hub.R.id.signature_algorithm;
    public static final int SIGNATURE_CONTAINER = com.garrobex.hub.R.id.signature_container;
    public static final int SIGNATURE_ICON = com.garrobex.hub.R.id.signature_icon;
    public static final int SIGNATURE_STATUS = com.garrobex.hub.R.id.signature_status;
    public static final int SIGNATURE_TYPE = com.garrobex.hub.R.id.signature_type;
    public static final int SIGNER_NAME = com.garrobex.hub.R.id.signer_name;
    public static final int SIGNER_NOTE = com.garrobex.hub.R.id.signer_note;
    public static final int SUBJECT = com.garrobex.hub.R.id.subject;
    public static final int TOOLBAR = com.garrobex.hub.R.id.toolbar;
    public static final int VALID_FROM = com.garrobex.hub.R.id.valid_from;
    public static final int VALID_UNTIL = com.garrobex.hub.R.id.valid_until;
    public static final int VERIFY_ICON = com.garrobex.hub.R.id.verify_icon;
    public static final int VERIFY_RESULT = com.garrobex.hub.R.id.verify_result;
    public static final int VERIFY_STATUS = com.garrobex.hub.R.id.verify_status;
    public static final int action_drawer = com.garrobex.hub.R.id.action_drawer;
    public static final int attachment_list = com.garrobex.hub.R.id.attachment_list;
    public static final int unread_count = com.garrobex.hub.R.id.unread_count;
    public static final int action_forward = com.garrobex.hub.R.id.action_forward;
    public static final int action_reply = com.garrobex.hub.R.id.action_reply;
    public static final int action_reply_all = com.garrobex.hub.R.id.action_reply_all;
    public static final int bottom_drawer = com.garrobex.hub.R.id.bottom_drawer;
    public static final int container = com.garrobex.hub.R.id.container;
    public static final int conversation_container = com.garrobex.hub.R.id.conversation_container;
    public static final int conversation_header = com.garrobex.hub.R.id.conversation_header;
    public static final int conversation_web_view = com.garrobex.hub.R.id.conversation_web_view;
    public static final int conversation_webview = com.garrobex.hub.R.id.conversation_webview;
    public static final int copyAddress = com.garrobex.hub.R.id.copy_address;
    public static final int encryptionIcon = com.garrobex.hub.R.id.encryption_icon;
    public static final int external_images_container = com.garrobex.hub.R.id.external_images_container;
    public static final int external_images_grid = com.garrobex.hub.R.id.external_images_grid;
    public static final int footer = com.garrobex.hub.R.id.footer;
    public static final int footerActionRow = com.garrobex.hub.R.id.footer_action_row;
    public static final int footerBanner = com.garrobex.hub.R.id.footer_banner;
    public static final int footerDivider = com.garrobex.hub.R.id.footer_divider;
    public static final int footerPrimaryButton = com.garrobex.hub.R.id.footer_primary_button;
    public static final int forwardButton = com.garrobex.hub.R.id.forward_button;
    public static final int learnMoreText = com.garrobex.hub.R.id.learn_more_text;
    public static final int loadingProgress = com.garrobex.hub.R.id.loading_progress;
    public static final int loadingText = com.garrobex.hub.R.id.loading_text;
    public static final int loading_bar = com.garrobex.hub.R.id.loading_bar;
    public static final int loading_progress = com.garrobex.hub.R.id.loading_progress;
    public static final int message_layout = com.garrobex.hub.R.id.message_layout;
    public static final int message_scroll = com.garrobex.hub.R.id.message_scroll;
    public static final int navigation_container = com.garrobex.hub.R.id.navigation_container;
    public static final int navigation_left = com.garrobex.hub.R.id.navigation_left;
    public static final int navigation_right = com.garrobex.hub.R.id.navigation_right;
    public static final int overflowButton = com.garrobex.hub.R.id.overflow_button;
    public static final int overlay = com.garrobex.hub.R.id.overlay;
    public static final int pictures_banner = com.garrobex.hub.R.id.pictures_banner;
    public static final int readReceiptText = com.garrobex.hub.R.id.read_receipt_text;
    public static final int replyAllButton = com.garrobex.hub.R.id.reply_all_button;
    public static final int replyButton = com.garrobex.hub.R.id.reply_button;
    public static final int scroll_indicators = com.garrobex.hub.R.id.scroll_indicators;
    public static final int secureEmailEncodingContainer = com.garrobex.hub.R.id.secure_email_encoding_container;
    public static final int secureEmailEncodingSpinner = com.garrobex.hub.R.id.encoding_spinner; // the compose screen's encoding spinner (one view, two names)
    public static final int securityIcon = com.garrobex.hub.R.id.security_icon;
    public static final int sendEmail = com.garrobex.hub.R.id.send_email;
    public static final int snack_bar = com.garrobex.hub.R.id.snack_bar;
    public static final int spacer = com.garrobex.hub.R.id.spacer;
    public static final int statusText = com.garrobex.hub.R.id.status_text;
    public static final int superBlockContainer = com.garrobex.hub.R.id.super_block_container;
    public static final int superBlockCount = com.garrobex.hub.R.id.super_block_count;
    public static final int thumbnailImage = com.garrobex.hub.R.id.thumbnail_image;
    public static final int thumbnailName = com.garrobex.hub.R.id.thumbnail_name;
    public static final int topMessageHeader = com.garrobex.hub.R.id.top_header;
    public static final int top_header = com.garrobex.hub.R.id.top_header;
    public static final int updateSettingsCheckbox = com.garrobex.hub.R.id.update_settings_checkbox;
    public static final int view_pager = com.garrobex.hub.R.id.view_pager;
    public static final int webview = com.garrobex.hub.R.id.webview;
    // end part conversation

    /** The text view of the spinner rows (layouts spinner_item, spinner_dropdown_item). */
    public static final int itemText = com.garrobex.hub.R.id.item_text;


    
    /**
     * Each uppercase letter has a base, a 0 and a 1 constant. Within each series the values rise
     * with the letter, and no value repeats anywhere in the class.
     */
    public static final int resIdUpperA = 2131296495;
    public static final int resIdUpperA0 = 2131296834;
    public static final int resIdUpperA1 = 2131297047;
    public static final int resIdUpperB = 2131296496;
    public static final int resIdUpperB0 = 2131296835;
    public static final int resIdUpperB1 = 2131297048;
    public static final int resIdUpperC = 2131296497;
    public static final int resIdUpperC0 = 2131296836;
    public static final int resIdUpperC1 = 2131297049;
    public static final int resIdUpperD = 2131296498;
    public static final int resIdUpperD0 = 2131296837;
    public static final int resIdUpperD1 = 2131297050;
    public static final int resIdUpperE = 2131296499;
    public static final int resIdUpperE0 = 2131296845;
    public static final int resIdUpperE1 = 2131297051;
    public static final int resIdUpperF = 2131296506;
    public static final int resIdUpperF0 = 2131296868;
    public static final int resIdUpperF1 = 2131297052;
    public static final int resIdUpperG = 2131296547;
    public static final int resIdUpperG0 = 2131296870;
    public static final int resIdUpperG1 = 2131297053;
    public static final int resIdUpperH = 2131296549;
    public static final int resIdUpperH0 = 2131296894;
    public static final int resIdUpperH1 = 2131297054;
    public static final int resIdUpperI = 2131296550;
    public static final int resIdUpperI0 = 2131296925;
    public static final int resIdUpperI1 = 2131297055;
    public static final int resIdUpperJ = 2131296569;
    public static final int resIdUpperJ0 = 2131296929;
    public static final int resIdUpperJ1 = 2131297056;
    public static final int resIdUpperK = 2131296570;
    public static final int resIdUpperK0 = 2131296931;
    public static final int resIdUpperK1 = 2131297057;
    public static final int resIdUpperL = 2131296572;
    public static final int resIdUpperL0 = 2131296932;
    public static final int resIdUpperL1 = 2131297058;
    
    
    public static final int resIdUpperM = 2131296573;
    public static final int resIdUpperM0 = 2131296934;
    public static final int resIdUpperM1 = 2131297059;
    public static final int resIdUpperN = 2131296574;
    public static final int resIdUpperN0 = 2131296935;
    public static final int resIdUpperN1 = 2131297060;
    public static final int resIdUpperO = 2131296575;
    public static final int resIdUpperO0 = 2131296938;
    public static final int resIdUpperO1 = 2131297061;
    public static final int resIdUpperP = 2131296576;
    public static final int resIdUpperP0 = 2131296941;
    public static final int resIdUpperP1 = 2131297062;
    public static final int resIdUpperQ = 2131296578;
    public static final int resIdUpperQ0 = 2131296942;
    public static final int resIdUpperQ1 = 2131297063;
    public static final int resIdUpperR = 2131296579;
    public static final int resIdUpperR0 = 2131296947;
    public static final int resIdUpperR1 = 2131297064;
    public static final int resIdUpperS = 2131296581;
    public static final int resIdUpperS0 = 2131296948;
    public static final int resIdUpperS1 = 2131297069;
    public static final int resIdUpperT = 2131296588;
    public static final int resIdUpperT0 = 2131296949;
    public static final int resIdUpperT1 = 2131297070;
    public static final int resIdUpperU = 2131296605;
    public static final int resIdUpperU0 = 2131296950;
    public static final int resIdUpperU1 = 2131297071;
    public static final int resIdUpperV = 2131296608;
    public static final int resIdUpperV0 = 2131296955;
    public static final int resIdUpperV1 = 2131297090;
    public static final int resIdUpperW = 2131296634;
    public static final int resIdUpperW0 = 2131296956;
    public static final int resIdUpperW1 = 2131297112;
    public static final int resIdUpperX = 2131296644;
    public static final int resIdUpperX0 = 2131296957;
    public static final int resIdUpperX1 = 2131297126;
    public static final int resIdUpperY = 2131296663;
    public static final int resIdUpperY0 = 2131296959;
    public static final int resIdUpperY1 = 2131297137;
    public static final int resIdUpperZ = 2131296679;
    public static final int resIdUpperZ0 = 2131296965;
    public static final int resIdUpperZ1 = 2131297138;
    
    
    /**
     * Lowercase letters A to T have four constants: a base, 0, 1 and 2. Within each series the
     * values rise with the letter, as they do in the uppercase groups.
     */
    public static final int resIdLowerA = 2131296257;
    public static final int resIdLowerA0 = 2131296681;
    public static final int resIdLowerA1 = 2131296966;
    public static final int resIdLowerA2 = 2131297154;
    public static final int resIdLowerB = 2131296264;
    public static final int resIdLowerB0 = 2131296686;
    public static final int resIdLowerB1 = 2131296967;
    public static final int resIdLowerB2 = 2131297160;
    public static final int resIdLowerC = 2131296269;
    public static final int resIdLowerC0 = 2131296687;
    public static final int resIdLowerC1 = 2131296993;
    public static final int resIdLowerC2 = 2131297162;
    public static final int resIdLowerD = 2131296310;
    public static final int resIdLowerD0 = 2131296688;
    public static final int resIdLowerD1 = 2131296999;
    public static final int resIdLowerD2 = 2131297166;
    public static final int resIdLowerE = 2131296311;
    public static final int resIdLowerE0 = 2131296689;
    public static final int resIdLowerE1 = 2131297004;
    public static final int resIdLowerE2 = 2131297167;
    public static final int resIdLowerF = 2131296337;
    public static final int resIdLowerF0 = 2131296691;
    public static final int resIdLowerF1 = 2131297005;
    public static final int resIdLowerF2 = 2131297201;
    public static final int resIdLowerG = 2131296344;
    public static final int resIdLowerG0 = 2131296693;
    public static final int resIdLowerG1 = 2131297025;
    public static final int resIdLowerG2 = 2131297218;
    public static final int resIdLowerH = 2131296345;
    public static final int resIdLowerH0 = 2131296699;
    public static final int resIdLowerH1 = 2131297026;
    public static final int resIdLowerH2 = 2131297225;
    public static final int resIdLowerI = 2131296358;
    public static final int resIdLowerI0 = 2131296740;
    public static final int resIdLowerI1 = 2131297027;
    public static final int resIdLowerI2 = 2131297226;
    public static final int resIdLowerJ = 2131296397;
    public static final int resIdLowerJ0 = 2131296741;
    public static final int resIdLowerJ1 = 2131297028;
    public static final int resIdLowerJ2 = 2131297228;
    public static final int resIdLowerK = 2131296406;
    public static final int resIdLowerK0 = 2131296742;
    public static final int resIdLowerK1 = 2131297030;
    public static final int resIdLowerK2 = 2131297229;
    public static final int resIdLowerL = 2131296408;
    public static final int resIdLowerL0 = 2131296743;
    public static final int resIdLowerL1 = 2131297031;
    public static final int resIdLowerL2 = 2131297233;
    public static final int resIdLowerM = 2131296410;
    public static final int resIdLowerM0 = 2131296751;
    public static final int resIdLowerM1 = 2131297033;
    public static final int resIdLowerM2 = 2131297247;
    public static final int resIdLowerN = 2131296411;
    public static final int resIdLowerN0 = 2131296752;
    public static final int resIdLowerN1 = 2131297034;
    public static final int resIdLowerN2 = 2131297257;
    public static final int resIdLowerO = 2131296431;
    public static final int resIdLowerO0 = 2131296754;
    public static final int resIdLowerO1 = 2131297035;
    public static final int resIdLowerO2 = 2131297258;
    public static final int resIdLowerP = 2131296432;
    public static final int resIdLowerP0 = 2131296759;
    public static final int resIdLowerP1 = 2131297036;
    public static final int resIdLowerP2 = 2131297259;
    public static final int resIdLowerQ = 2131296437;
    public static final int resIdLowerQ0 = 2131296762;
    public static final int resIdLowerQ1 = 2131297037;
    public static final int resIdLowerQ2 = 2131297260;
    public static final int resIdLowerR = 2131296438;
    public static final int resIdLowerR0 = 2131296810;
    public static final int resIdLowerR1 = 2131297038;
    public static final int resIdLowerR2 = 2131297262;
    public static final int resIdLowerS = 2131296460;
    public static final int resIdLowerS0 = 2131296817;
    public static final int resIdLowerS1 = 2131297039;
    public static final int resIdLowerS2 = 2131297265;
    public static final int resIdLowerT = 2131296469;
    public static final int resIdLowerT0 = 2131296826;
    public static final int resIdLowerT1 = 2131297040;
    public static final int resIdLowerT2 = 2131297266;
    /**
     * From U to Z the lowercase groups stop at 1, with no 2 constant.
     */
    public static final int resIdLowerU = 2131296470;
    public static final int resIdLowerU0 = 2131296827;
    public static final int resIdLowerU1 = 2131297041;
    public static final int resIdLowerV = 2131296472;
    public static final int resIdLowerV0 = 2131296828;
    public static final int resIdLowerV1 = 2131297042;
    public static final int resIdLowerW = 2131296481;
    public static final int resIdLowerW0 = 2131296829;
    public static final int resIdLowerW1 = 2131297043;
    public static final int resIdLowerX = 2131296482;
    public static final int resIdLowerX0 = 2131296830;
    public static final int resIdLowerX1 = 2131297044;
    public static final int resIdLowerY = 2131296489;
    public static final int resIdLowerY0 = 2131296831;
    public static final int resIdLowerY1 = 2131297045;
    public static final int resIdLowerZ = 2131296494;
    public static final int resIdLowerZ0 = 2131296832;
    public static final int resIdLowerZ1 = 2131297046;

    // part compose: the views and menu items of the compose screen
    public static final int accountDescriptionLayout = com.garrobex.hub.R.id.account_description_layout;
    public static final int actionAttachmentSave = com.garrobex.hub.R.id.action_attachment_save;
    public static final int actionInitialSave = com.garrobex.hub.R.id.action_initial_save;
    public static final int attachmentFragment = com.garrobex.hub.R.id.attachment_fragment;
    public static final int bcc_field = com.garrobex.hub.R.id.bcc_field;
    public static final int bcc_view = com.garrobex.hub.R.id.bcc_view;
    public static final int bodyFragment = com.garrobex.hub.R.id.body_fragment;
    public static final int bottomContainer = com.garrobex.hub.R.id.bottom_container;
    public static final int cc_field = com.garrobex.hub.R.id.cc_field;
    public static final int classificationContainer = com.garrobex.hub.R.id.classification_container;
    public static final int classificationPresetFirst = com.garrobex.hub.R.id.classification_preset_first;
    public static final int classificationPresetSecond = com.garrobex.hub.R.id.classification_preset_second;
    public static final int classificationSummary = com.garrobex.hub.R.id.classification_summary;
    public static final int composeModeText = com.garrobex.hub.R.id.compose_mode_text;
    public static final int composeRoot = com.garrobex.hub.R.id.compose_root;
    public static final int composeScrollView = com.garrobex.hub.R.id.compose_scroll_view;
    public static final int confidentialitySpinner = com.garrobex.hub.R.id.confidentiality_spinner;
    public static final int corrective_option_button = com.garrobex.hub.R.id.corrective_option_button;
    public static final int deleteOriginalText = com.garrobex.hub.R.id.delete_original_text;
    public static final int discardDraft = com.garrobex.hub.R.id.discard_draft;
    public static final int encodingSpinner = com.garrobex.hub.R.id.encoding_spinner;
    public static final int error_message = com.garrobex.hub.R.id.error_message;
    public static final int importanceHigh = com.garrobex.hub.R.id.importance_high;
    public static final int importanceLow = com.garrobex.hub.R.id.importance_low;
    public static final int importanceNormal = com.garrobex.hub.R.id.importance_normal;
    public static final int linkAddress = com.garrobex.hub.R.id.link_address;
    public static final int linkCancelButton = com.garrobex.hub.R.id.link_cancel_button;
    public static final int linkInsertButton = com.garrobex.hub.R.id.link_insert_button;
    public static final int linkText = com.garrobex.hub.R.id.link_text;
    public static final int loadingOverlay = com.garrobex.hub.R.id.loading_overlay;
    public static final int menuAttach = com.garrobex.hub.R.id.menu_attach;
    public static final int menuBcc = com.garrobex.hub.R.id.menu_bcc;
    public static final int menuCreateLink = com.garrobex.hub.R.id.menu_create_link;
    public static final int menuFormat = com.garrobex.hub.R.id.menu_format;
    public static final int menuFrom = com.garrobex.hub.R.id.menu_from;
    public static final int menuImageSize = com.garrobex.hub.R.id.menu_image_size;
    public static final int menuPlainText = com.garrobex.hub.R.id.menu_plain_text;
    public static final int menuRemoveLink = com.garrobex.hub.R.id.menu_remove_link;
    public static final int menuSave = com.garrobex.hub.R.id.menu_save;
    public static final int menuSaveDraft = com.garrobex.hub.R.id.menu_save_draft;
    public static final int menuSaveState = com.garrobex.hub.R.id.menu_save_state;
    public static final int menuSend = com.garrobex.hub.R.id.menu_send;
    public static final int menuSendOrSave = com.garrobex.hub.R.id.menu_send_or_save;
    public static final int menuTracking = com.garrobex.hub.R.id.menu_tracking;
    public static final int modeSending = com.garrobex.hub.R.id.menu_send; // the editor state (its pending action) while sending
    public static final int newAccountSpinner = com.garrobex.hub.R.id.new_account_spinner;
    public static final int newFromText = com.garrobex.hub.R.id.new_from_text;
    public static final int plainTextView = com.garrobex.hub.R.id.plain_text_view;
    public static final int priorityIcon = com.garrobex.hub.R.id.priority_icon;
    public static final int privacySpinner = com.garrobex.hub.R.id.privacy_spinner;
    public static final int recipientsFragment = com.garrobex.hub.R.id.recipients_fragment;
    public static final int replyAccountSpinner = com.garrobex.hub.R.id.reply_account_spinner;
    public static final int replyFromText = com.garrobex.hub.R.id.reply_from_text;
    public static final int rtfContainer = com.garrobex.hub.R.id.rtf_container;
    public static final int rtfDrawerStub = com.garrobex.hub.R.id.rtf_drawer_stub;
    public static final int rtfToggleOverlay = com.garrobex.hub.R.id.rtf_toggle_overlay;
    public static final int saveDraft = com.garrobex.hub.R.id.menu_save_draft;
    public static final int scheduleSend = com.garrobex.hub.R.id.schedule_send;
    public static final int second_corrective_option_button = com.garrobex.hub.R.id.second_corrective_option_button;
    public static final int send = com.garrobex.hub.R.id.menu_send;
    public static final int send_anyway_button = com.garrobex.hub.R.id.send_anyway_button;
    public static final int send_anyway_offline_button = com.garrobex.hub.R.id.send_anyway_offline_button;
    public static final int send_anyway_partial_button = com.garrobex.hub.R.id.send_anyway_partial_button;
    public static final int send_anyway_partial_success_button = com.garrobex.hub.R.id.send_anyway_partial_success_button;
    public static final int send_anyway_smime_reply_button = com.garrobex.hub.R.id.send_anyway_smime_reply_button;
    public static final int show_bcc_button = com.garrobex.hub.R.id.show_bcc_button;
    public static final int subject = com.garrobex.hub.R.id.subject;
    public static final int to_field = com.garrobex.hub.R.id.to_field;
    public static final int toolbar = com.garrobex.hub.R.id.toolbar;
    // end part compose
}
