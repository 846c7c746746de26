package com.evrovia.allpoints.zxing;

public final class R {
	public static final class attr {
		public static final int customFont = 0x7f01005c;
	}

	public static final class color {
		public static final int alert_preference_dark_gray = 0x7f080003;
		public static final int barcode_count_text = 0x7f080004;
		public static final int barcode_count_text_enabled = 0x7f080005;
		public static final int checkin_bg_new = 0x7f080007;
		public static final int checkin_text_noplaces = 0x7f080008;
		public static final int claim_it_time_text = 0x7f080009;
		public static final int contents_text = 0x7f08000a;
		public static final int dark_blue = 0x7f08000b;
		public static final int dark_gray = 0x7f08000c;
		public static final int dark_red = 0x7f08000d;
		public static final int encode_view = 0x7f08000e;
		public static final int grey = 0x7f08000f;
		public static final int grey_color = 0x7f080010;
		public static final int grey_shade = 0x7f080011;
		public static final int grey_shade2 = 0x7f080012;
		public static final int header_bg = 0x7f080013;
		public static final int help_button_view = 0x7f080014;
		public static final int help_view = 0x7f080015;
		public static final int l_blue = 0x7f080016;
		public static final int light_gray = 0x7f080017;
		public static final int list_placecategory_dividercolor = 0x7f080018;
		public static final int location_color = 0x7f080019;
		public static final int map_marker_text = 0x7f08001a;
		public static final int md__defaultBackground = 0x7f08001b;
		public static final int menu_normal = 0x7f08001c;
		public static final int no_data_text = 0x7f08001d;
		public static final int possible_result_points = 0x7f08001e;
		public static final int product_home_celltext = 0x7f08001f;
		public static final int product_upctextcolor = 0x7f080020;
		public static final int push_notification = 0x7f080021;
		public static final int result_image_border = 0x7f080022;
		public static final int result_minor_text = 0x7f080023;
		public static final int result_points = 0x7f080024;
		public static final int result_text = 0x7f080025;
		public static final int result_view = 0x7f080026;
		public static final int sbc_header_text = 0x7f080027;
		public static final int sbc_header_view = 0x7f080028;
		public static final int sbc_layout_view = 0x7f080029;
		public static final int sbc_list_item = 0x7f08002a;
		public static final int sbc_page_number_text = 0x7f08002b;
		public static final int sbc_snippet_text = 0x7f08002c;
		public static final int search_predictionlist_bg = 0x7f08002d;
		public static final int share_text = 0x7f08002e;
		public static final int sidebar_blue_txt = 0x7f08002f;
		public static final int sidebar_grey_light_txt = 0x7f080030;
		public static final int sidebar_grey_txt = 0x7f080031;
		public static final int sidebar_item_selector = 0x7f080032;
		public static final int sidebar_listitem_divider = 0x7f080033;
		public static final int sidebar_locationtext_color = 0x7f080034;
		public static final int status_text = 0x7f080035;
		public static final int status_view = 0x7f080036;
		public static final int style_c_text_color = 0x7f080037;
		public static final int style_d_text_color = 0x7f080038;
		public static final int style_f_text_color = 0x7f080039;
		public static final int style_g_text_color = 0x7f08003a;
		public static final int style_h_text_color = 0x7f08003b;
		public static final int style_j_text_color = 0x7f08003c;
		public static final int style_k_text_color = 0x7f08003d;
		public static final int style_l_text_color = 0x7f08003e;
		public static final int style_n_text_color = 0x7f08003f;
		public static final int tea_blue = 0x7f080040;
		public static final int transparent = 0x7f080041;
		public static final int tweeter_dialog_border = 0x7f080042;
		public static final int viewfinder_frame = 0x7f080043;
		public static final int viewfinder_laser = 0x7f080044;
		public static final int viewfinder_mask = 0x7f080045;
		public static final int welcome_button_new = 0x7f080046;
		public static final int welcome_drawer_bg = 0x7f080047;
		public static final int welcome_start_text = 0x7f080048;
		public static final int welcome_text = 0x7f080049;
		public static final int white = 0x7f08004a;
	}

	public static final class dimen {
		public static final int activity_horizontal_margin = 0x7f0a0011;
		public static final int activity_vertical_margin = 0x7f0a0012;
	}

	public static final class drawable {

		public static final int application_icon = 0x7f020057;

		public static final int btn_flash_off = 0x7f020058;
		public static final int btn_flash_on = 0x7f020059;
		public static final int btn_multi_scan_disabled = 0x7f02005a;
		public static final int btn_multi_scan_enabled = 0x7f02005b;
		public static final int btn_single_scan_disabled = 0x7f02005c;
		public static final int btn_single_scan_enabled = 0x7f02005d;
		public static final int global_btn_header_select = 0x7f02005e;
		public static final int global_btn_header_unselect = 0x7f02005f;
		public static final int global_header_bg = 0x7f020060;
		public static final int global_icon_home = 0x7f020061;
		public static final int home_selector = 0x7f020062;
		public static final int ic_launcher = 0x7f020063;
		public static final int shareit_single_btn = 0x7f020076;
		public static final int shareit_single_btn_selected = 0x7f020077;
		public static final int shareit_single_button_selector = 0x7f020078;
		public static final int yellow_header_button_selector = 0x7f020079;
	}

	public static final class id {
		public static final int action_settings = 0x7f0900b7;
		public static final int auto_focus = 0x7f090017;

		public static final int barcode_image_view = 0x7f09009b;
		public static final int bookmark_title = 0x7f090088;
		public static final int bookmark_url = 0x7f090089;
		public static final int btn_MultiScan = 0x7f090096;
		public static final int btn_SingleScan = 0x7f090094;
		public static final int contents_supplement_text_view = 0x7f0900a5;
		public static final int contents_text_view = 0x7f0900a4;
		public static final int count = 0x7f090099;
		public static final int decode = 0x7f090018;
		public static final int decode_failed = 0x7f090019;
		public static final int decode_succeeded = 0x7f09001a;
		public static final int encode_view = 0x7f0900aa;
		public static final int flashLight = 0x7f09008f;
		public static final int format_text_view = 0x7f09009d;
		public static final int format_text_view_label = 0x7f09009c;
		public static final int headerButton = 0x7f0900a9;
		public static final int homeImageIcon = 0x7f0900a8;
		public static final int image_view = 0x7f0900ab;
		public static final int launch_product_query = 0x7f09001c;
		public static final int meta_text_view = 0x7f0900a3;
		public static final int meta_text_view_label = 0x7f0900a2;
		public static final int multiScanText = 0x7f090097;
		public static final int networkStatus = 0x7f0900ac;
		public static final int page_number_view = 0x7f0900b0;
		public static final int parentContainer = 0x7f09008b;
		public static final int placeNameContainer = 0x7f090092;
		public static final int placemanagerprogressBar = 0x7f090091;
		public static final int placesName = 0x7f090093;

		public static final int preview_view = 0x7f09008c;
		public static final int query_button = 0x7f0900ae;
		public static final int query_text_view = 0x7f0900ad;
		public static final int quit = 0x7f09001f;
		public static final int restart_preview = 0x7f090020;
		public static final int result_button_view = 0x7f0900a6;
		public static final int result_list_view = 0x7f0900af;
		public static final int result_view = 0x7f09009a;
		public static final int return_scan_result = 0x7f090021;
		public static final int search_book_contents_failed = 0x7f090022;
		public static final int search_book_contents_succeeded = 0x7f090023;
		public static final int share_app_button = 0x7f0900b2;
		public static final int share_bookmark_button = 0x7f0900b3;
		public static final int share_clipboard_button = 0x7f0900b5;
		public static final int share_contact_button = 0x7f0900b4;
		public static final int share_text_view = 0x7f0900b6;
		public static final int shopper_button = 0x7f0900a7;
		public static final int singleScanText = 0x7f090095;

		public static final int snippet_view = 0x7f0900b1;
		public static final int textCount = 0x7f090098;
		public static final int textTip = 0x7f09008d;
		public static final int time_text_view = 0x7f0900a1;
		public static final int time_text_view_label = 0x7f0900a0;

		public static final int titleTextView = 0x7f090024;
		public static final int type_text_view = 0x7f09009f;
		public static final int type_text_view_label = 0x7f09009e;
		public static final int viewfinder_view = 0x7f090090;
	}

	public static final class layout {
		public static final int activity_main = 0x7f030019;
		public static final int bookmark_picker_list_item = 0x7f03001b;
		public static final int capture = 0x7f03001d;
		public static final int custom_screen_header = 0x7f03001e;
		public static final int encode = 0x7f03001f;
		public static final int network = 0x7f030020;
		public static final int search_book_contents = 0x7f030021;
		public static final int search_book_contents_header = 0x7f030022;
		public static final int search_book_contents_list_item = 0x7f030023;
		public static final int share = 0x7f030024;
	}

	public static final class menu {
		public static final int main = 0x7f0e0000;
	}

	public static final class raw {
	public static final int beep = 0x7f060000;
	}

	public static final class string {
		public static final int app_name = 0x7f0c000e;
		public static final int barcode_scanner_note = 0x7f0c000f;
		public static final int button_add_calendar = 0x7f0c0013;
		public static final int button_add_contact = 0x7f0c0014;
		public static final int button_book_search = 0x7f0c0015;
		public static final int button_cancel = 0x7f0c0016;
		public static final int button_clipboard_empty = 0x7f0c0017;
		public static final int button_custom_product_search = 0x7f0c0018;
		public static final int button_dial = 0x7f0c0019;
		public static final int button_email = 0x7f0c001a;
		public static final int button_get_directions = 0x7f0c001b;
		public static final int button_google_shopper = 0x7f0c001c;
		public static final int button_mms = 0x7f0c001d;
		public static final int button_ok = 0x7f0c001e;
		public static final int button_open_browser = 0x7f0c001f;
		public static final int button_product_search = 0x7f0c0020;
		public static final int button_search_book_contents = 0x7f0c0021;
		public static final int button_share_app = 0x7f0c0022;
		public static final int button_share_bookmark = 0x7f0c0023;
		public static final int button_share_by_email = 0x7f0c0024;
		public static final int button_share_by_sms = 0x7f0c0025;
		public static final int button_share_clipboard = 0x7f0c0026;
		public static final int button_share_contact = 0x7f0c0027;
		public static final int button_show_map = 0x7f0c0028;
		public static final int button_sms = 0x7f0c0029;
		public static final int button_web_search = 0x7f0c002a;
		public static final int button_wifi = 0x7f0c002b;
		public static final int contents_contact = 0x7f0c002d;
		public static final int contents_email = 0x7f0c002e;
		public static final int contents_location = 0x7f0c002f;
		public static final int contents_phone = 0x7f0c0030;
		public static final int contents_sms = 0x7f0c0031;
		public static final int contents_text = 0x7f0c0032;
		public static final int countText = 0x7f0c0033;
		public static final int font_roboto_medium = 0x7f0c0039;
		public static final int font_roboto_regular = 0x7f0c003a;
		public static final int history_clear_text = 0x7f0c003b;
		public static final int history_email_title = 0x7f0c003c;
		public static final int history_send = 0x7f0c003d;
		public static final int history_title = 0x7f0c003e;
		public static final int menu_share = 0x7f0c0045;
		public static final int msg_camera_framework_bug = 0x7f0c0046;
		public static final int msg_default_format = 0x7f0c0047;
		public static final int msg_default_meta = 0x7f0c0048;
		public static final int msg_default_mms_subject = 0x7f0c0049;
		public static final int msg_default_time = 0x7f0c004a;
		public static final int msg_default_type = 0x7f0c004b;
		public static final int msg_encode_barcode_failed = 0x7f0c004c;
		public static final int msg_encode_contents_failed = 0x7f0c004d;
		public static final int msg_google_shopper_missing = 0x7f0c004e;
		public static final int msg_install_google_shopper = 0x7f0c004f;
		public static final int msg_intent_failed = 0x7f0c0050;
		public static final int msg_not_our_results = 0x7f0c0051;
		public static final int msg_redirect = 0x7f0c0052;
		public static final int msg_sbc_book_not_searchable = 0x7f0c0053;
		public static final int msg_sbc_failed = 0x7f0c0054;
		public static final int msg_sbc_no_page_returned = 0x7f0c0055;
		public static final int msg_sbc_page = 0x7f0c0056;
		public static final int msg_sbc_searching_book = 0x7f0c0057;
		public static final int msg_sbc_snippet_unavailable = 0x7f0c0058;
		public static final int msg_sbc_unknown_page = 0x7f0c0059;
		public static final int msg_share_explanation = 0x7f0c005a;
		public static final int msg_share_subject_line = 0x7f0c005b;
		public static final int msg_share_text = 0x7f0c005c;
		public static final int msg_unmount_usb = 0x7f0c005d;
		public static final int preferences_actions_title = 0x7f0c005e;
		public static final int preferences_bulk_mode_summary = 0x7f0c005f;
		public static final int preferences_bulk_mode_title = 0x7f0c0060;
		public static final int preferences_copy_to_clipboard_title = 0x7f0c0061;
		public static final int preferences_custom_product_search_summary = 0x7f0c0062;
		public static final int preferences_custom_product_search_title = 0x7f0c0063;
		public static final int preferences_decode_1D_title = 0x7f0c0064;
		public static final int preferences_decode_Data_Matrix_title = 0x7f0c0065;
		public static final int preferences_decode_QR_title = 0x7f0c0066;
		public static final int preferences_front_light_summary = 0x7f0c0067;
		public static final int preferences_front_light_title = 0x7f0c0068;
		public static final int preferences_general_title = 0x7f0c0069;
		public static final int preferences_name = 0x7f0c006a;
		public static final int preferences_play_beep_title = 0x7f0c006b;
		public static final int preferences_remember_duplicates_summary = 0x7f0c006c;
		public static final int preferences_remember_duplicates_title = 0x7f0c006d;
		public static final int preferences_result_title = 0x7f0c006e;
		public static final int preferences_reverse_image_summary = 0x7f0c006f;
		public static final int preferences_reverse_image_title = 0x7f0c0070;
		public static final int preferences_scanning_title = 0x7f0c0071;
		public static final int preferences_supplemental_summary = 0x7f0c0072;
		public static final int preferences_supplemental_title = 0x7f0c0073;
		public static final int preferences_vibrate_title = 0x7f0c0074;
		public static final int result_address_book = 0x7f0c0076;
		public static final int result_calendar = 0x7f0c0077;
		public static final int result_email_address = 0x7f0c0078;
		public static final int result_geo = 0x7f0c0079;
		public static final int result_isbn = 0x7f0c007a;
		public static final int result_product = 0x7f0c007b;
		public static final int result_sms = 0x7f0c007c;
		public static final int result_tel = 0x7f0c007d;
		public static final int result_text = 0x7f0c007e;
		public static final int result_uri = 0x7f0c007f;
		public static final int result_wifi = 0x7f0c0080;
		public static final int sbc_name = 0x7f0c0082;
		public static final int wifi_changing_network = 0x7f0c008d;
		public static final int wifi_connect_failed = 0x7f0c008e;
		public static final int wifi_connected = 0x7f0c008f;
		public static final int wifi_creating_network = 0x7f0c0090;
		public static final int wifi_modifying_network = 0x7f0c0091;
		public static final int wifi_ssid_label = 0x7f0c0092;
		public static final int wifi_ssid_missing = 0x7f0c0093;
		public static final int wifi_type_incorrect = 0x7f0c0094;
		public static final int wifi_type_label = 0x7f0c0095;
	}

	public static final class style {
		public static final int AppBaseTheme = 0x7f0d0000;

		public static final int AppTheme = 0x7f0d0001;
		public static final int TextAppearance_style_A = 0x7f0d002d;
		public static final int TextAppearance_style_D = 0x7f0d002e;
		public static final int TextAppearance_style_E = 0x7f0d002f;
		public static final int TextAppearance_style_F = 0x7f0d0030;
		public static final int TextAppearance_style_I = 0x7f0d0031;
		public static final int header_button_textView_style = 0x7f0d0092;
		public static final int titleTextView_style = 0x7f0d0093;
	}

	public static final class styleable {
		/**
		 * Attributes that can be used with a CustomTextView.
		 * 
		 * @see #CustomTextView_customFont
		 */

		public static final int[] CustomTextView = { 0x7f01005c };
		public static final int CustomTextView_customFont = 0;
	}

	public static final class xml {
		public static final int preferences = 0x7f050000;
	}
}
