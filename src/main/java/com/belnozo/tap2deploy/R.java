package com.belnozo.tap2deploy;

public final class R {
    public static final class anim {
        public static final int card_flip_bottom_in = 0x7f040000;
        public static final int card_flip_bottom_out = 0x7f040001;
        public static final int card_flip_left_in = 0x7f040002;
        public static final int card_flip_left_out = 0x7f040003;
        public static final int card_flip_right_in = 0x7f040004;
        public static final int card_flip_right_out = 0x7f040005;
        public static final int card_flip_top_in = 0x7f040006;
        public static final int card_flip_top_out = 0x7f040007;
        public static final int deploy_left = 0x7f040008;
        public static final int deploy_right = 0x7f040009;
        public static final int pulse = 0x7f04000a;
        public static final int pulse_once = 0x7f04000b;
    }
    public static final class array {
        public static final int connection_tech_entries = 0x7f090003;
        public static final int connection_tech_entry_values = 0x7f090004;
        public static final int wait_length_values = 0x7f090002;
        public static final int wait_lengths = 0x7f090001;
        public static final int wifi_security_entries = 0x7f090000;
    }
    public static final class attr {
        public static final int direction = 0x7f010000;
    }
    public static final class dimen {
        public static final int activity_horizontal_margin = 0x7f070000;
        public static final int activity_vertical_margin = 0x7f070001;
    }
    public static final class drawable {
        public static final int arrow_left = 0x7f020000;
        public static final int arrow_right = 0x7f020001;
        public static final int background_green = 0x7f020002;
        public static final int background_loading = 0x7f020003;
        public static final int background_red = 0x7f020004;
        public static final int background_yellow = 0x7f020005;
        public static final int deploy_left = 0x7f020006;
        public static final int deploy_left_w = 0x7f020007;
        public static final int deploy_right = 0x7f020008;
        public static final int deploy_right_w = 0x7f020009;
        public static final int divider = 0x7f02000a;
        public static final int ic_action_labels = 0x7f02000b;
        public static final int ic_action_remove = 0x7f02000c;
        public static final int ic_launcher = 0x7f02000d;
        public static final int menu = 0x7f02000e;
        public static final int pencil = 0x7f02000f;
        public static final int sbeam1 = 0x7f020010;
        public static final int t2d_checkbox = 0x7f020011;
        public static final int t2d_checkbox_off = 0x7f020012;
        public static final int t2d_checkbox_on = 0x7f020013;
        public static final int t2d_icon = 0x7f020014;
        public static final int tag = 0x7f020015;
    }
    public static final class id {
        public static final int arrow = 0x7f0d000e;
        public static final int arrow_flipper = 0x7f0d000f;
        public static final int btnAccept = 0x7f0d000a;
        public static final int btnCancel = 0x7f0d0009;
        public static final int btnMenu = 0x7f0d002d;
        public static final int chkDxu = 0x7f0d001f;
        public static final int chkMaster = 0x7f0d0018;
        public static final int chkWiFi = 0x7f0d001c;
        public static final int create_ip_ip = 0x7f0d0002;
        public static final int create_ip_port = 0x7f0d0003;
        public static final int create_wifi_password = 0x7f0d0005;
        public static final int create_wifi_security = 0x7f0d0006;
        public static final int create_wifi_ssid = 0x7f0d0004;
        public static final int createtag_description = 0x7f0d001e;
        public static final int deploy = 0x7f0d000c;
        public static final int deploy_background = 0x7f0d000d;
        public static final int deploy_left = 0x7f0d0010;
        public static final int deploy_right = 0x7f0d0011;
        public static final int editManifest = 0x7f0d0021;
        public static final int editPassword = 0x7f0d0008;
        public static final int edit_createtag_password = 0x7f0d001d;
        public static final int horizontal = 0x7f0d0000;
        public static final int img_pair = 0x7f0d0015;
        public static final int item_about = 0x7f0d0030;
        public static final int item_settings = 0x7f0d002f;
        public static final int item_write_tag = 0x7f0d002e;
        public static final int layoutDeploy = 0x7f0d0023;
        public static final int layoutMaster = 0x7f0d0017;
        public static final int layoutPair = 0x7f0d0028;
        public static final int lblMaster = 0x7f0d0019;
        public static final int main_content = 0x7f0d000b;
        public static final int nfc_write_add_field = 0x7f0d002c;
        public static final int nfc_write_ok = 0x7f0d002b;
        public static final int pair = 0x7f0d0013;
        public static final int pair_background = 0x7f0d0014;
        public static final int pair_delete = 0x7f0d0027;
        public static final int pair_key = 0x7f0d0024;
        public static final int pair_list = 0x7f0d002a;
        public static final int pair_pick_key = 0x7f0d0025;
        public static final int pair_value = 0x7f0d0026;
        public static final int text_flipper = 0x7f0d0012;
        public static final int txtDeploy = 0x7f0d0016;
        public static final int txtDeployWith = 0x7f0d0029;
        public static final int txtManifest = 0x7f0d0020;
        public static final int txtPassword = 0x7f0d0007;
        public static final int txt_createtag_password = 0x7f0d0022;
        public static final int vertical = 0x7f0d0001;
        public static final int write = 0x7f0d001a;
        public static final int write_background = 0x7f0d001b;
    }
    public static final class integer {
        public static final int card_flip_time_full = 0x7f0b0000;
        public static final int card_flip_time_half = 0x7f0b0001;
    }
    public static final class layout {
        public static final int create_tag_ip = 0x7f030000;
        public static final int create_tag_wifi = 0x7f030001;
        public static final int dialog_password = 0x7f030002;
        public static final int fragment_connection = 0x7f030003;
        public static final int fragment_tag = 0x7f030004;
        public static final int fragment_tap_no_master = 0x7f030005;
        public static final int fragment_tap_only = 0x7f030006;
        public static final int pair_item = 0x7f030007;
        public static final int tag2deploy = 0x7f030008;
        public static final int tag_writer_advanced = 0x7f030009;
        public static final int tap2deploy = 0x7f03000a;
    }
    public static final class menu {
        public static final int main = 0x7f0c0000;
    }
    public static final class raw {
        public static final int scan_new = 0x7f060000;
    }
    public static final class string {
        public static final int about = 0x7f080018;
        public static final int action_settings = 0x7f080060;
        public static final int app_name = 0x7f080000;
        public static final int automatic = 0x7f080009;
        public static final int bt = 0x7f080010;
        public static final int cancel = 0x7f080002;
        public static final int component_page_main = 0x7f080034;
        public static final int component_view_default = 0x7f080033;
        public static final int connection = 0x7f08001d;
        public static final int connection_tech = 0x7f08002f;
        public static final int connection_tech_dialog = 0x7f080030;
        public static final int create = 0x7f080027;
        public static final int create_edit_info = 0x7f08002a;
        public static final int create_pleasetag = 0x7f080029;
        public static final int create_with = 0x7f080028;
        public static final int deploy = 0x7f08001e;
        public static final int deploy_background = 0x7f080022;
        public static final int deploy_from = 0x7f08001f;
        public static final int deploy_pleasetap = 0x7f080021;
        public static final int deploy_to = 0x7f080020;
        public static final int deploying = 0x7f08001c;
        public static final int development_settings = 0x7f080057;
        public static final int down_arrow = 0x7f080013;
        public static final int down_arrow2 = 0x7f080014;
        public static final int dxu_deploy = 0x7f08000f;
        public static final int dxu_found = 0x7f080063;
        public static final int dxu_ip = 0x7f080055;
        public static final int dxu_manifest = 0x7f080064;
        public static final int dxu_not_found = 0x7f08003d;
        public static final int dxu_pairing = 0x7f08000e;
        public static final int dxu_please_connect = 0x7f08003e;
        public static final int dxu_port = 0x7f080056;
        public static final int edit = 0x7f080004;
        public static final int from_DXU_tag = 0x7f080061;
        public static final int goto_wifi_settings = 0x7f08005a;
        public static final int hello_world = 0x7f08005f;
        public static final int include_binaries = 0x7f08005b;
        public static final int include_binaries_off = 0x7f08005d;
        public static final int include_binaries_on = 0x7f08005c;
        public static final int indicator = 0x7f08004d;
        public static final int ip = 0x7f080007;
        public static final int json_pick = 0x7f080049;
        public static final int json_separator = 0x7f08004b;
        public static final int master = 0x7f08002b;
        public static final int master_summ_off = 0x7f08002e;
        public static final int master_summ_on = 0x7f08002d;
        public static final int menu_button = 0x7f08001b;
        public static final int menu_hint = 0x7f08001a;
        public static final int nfc_no_adapter = 0x7f080006;
        public static final int ok = 0x7f080001;
        public static final int overwrite = 0x7f080005;
        public static final int pair = 0x7f080023;
        public static final int pair_background = 0x7f080026;
        public static final int pair_key = 0x7f080048;
        public static final int pair_pleasetag = 0x7f080025;
        public static final int pair_remove = 0x7f08004c;
        public static final int pair_value = 0x7f08004a;
        public static final int pair_with = 0x7f080024;
        public static final int password = 0x7f080011;
        public static final int password_or_empty = 0x7f080053;
        public static final int password_prompt = 0x7f080051;
        public static final int password_write = 0x7f080052;
        public static final int port = 0x7f080008;
        public static final int restart_connection = 0x7f080054;
        public static final int security = 0x7f08004f;
        public static final int settings = 0x7f080017;
        public static final int share_network = 0x7f080050;
        public static final int slave = 0x7f08002c;
        public static final int tag_password = 0x7f080032;
        public static final int tag_writer = 0x7f080035;
        public static final int tag_writer_abort = 0x7f080044;
        public static final int tag_writer_add_field = 0x7f080045;
        public static final int tag_writer_advanced = 0x7f080040;
        public static final int tag_writer_all_empty = 0x7f080047;
        public static final int tag_writer_confirm = 0x7f080031;
        public static final int tag_writer_confirm_empty = 0x7f08003b;
        public static final int tag_writer_confirm_written = 0x7f08003c;
        public static final int tag_writer_dialog_msg = 0x7f080042;
        public static final int tag_writer_dialog_title = 0x7f080041;
        public static final int tag_writer_edit = 0x7f080046;
        public static final int tag_writer_fail = 0x7f080037;
        public static final int tag_writer_found_empty = 0x7f080039;
        public static final int tag_writer_found_written = 0x7f08003a;
        public static final int tag_writer_override = 0x7f08003f;
        public static final int tag_writer_success = 0x7f080036;
        public static final int tag_writer_tap = 0x7f080038;
        public static final int tag_writer_write = 0x7f080043;
        public static final int tech_automatic = 0x7f080069;
        public static final int tech_bt = 0x7f08006b;
        public static final int tech_default = 0x7f08006e;
        public static final int tech_dxu_pairing = 0x7f08006c;
        public static final int tech_wifi = 0x7f08006a;
        public static final int tech_wifi_direct = 0x7f08006d;
        public static final int title_activity_tag2_deploy = 0x7f08005e;
        public static final int udp_port = 0x7f080012;
        public static final int usage_hint = 0x7f080019;
        public static final int wait_default = 0x7f080068;
        public static final int wait_length = 0x7f080059;
        public static final int wait_long = 0x7f080067;
        public static final int wait_short = 0x7f080065;
        public static final int wait_standard = 0x7f080066;
        public static final int wifi = 0x7f08000a;
        public static final int wifi_direct = 0x7f08000d;
        public static final int wifi_found = 0x7f080062;
        public static final int wifi_password = 0x7f080058;
        public static final int wifi_security = 0x7f08000c;
        public static final int wifi_ssid = 0x7f08000b;
        public static final int write = 0x7f080003;
        public static final int write_advanced = 0x7f080016;
        public static final int write_background = 0x7f08004e;
        public static final int write_tag = 0x7f080015;
    }
    public static final class style {
        public static final int AppBaseTheme = 0x7f0a0002;
        public static final int T2DRadio = 0x7f0a0001;
        public static final int T2DText = 0x7f0a0000;
    }
    public static final class styleable {
        public static final int CardFlipperView_direction = 0;
        public static final int[] CardFlipperView = {
            0x7f010000
        };
    }
    public static final class xml {
        public static final int nfc_tech_filter = 0x7f050000;
        public static final int preferences = 0x7f050001;
    }
}
