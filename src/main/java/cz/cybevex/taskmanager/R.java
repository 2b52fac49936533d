package cz.cybevex.taskmanager;

public final class R {
    private R() {}

    public static final class color {
        public static int colorPrimary = 2131099698;

        public static int colorPrimaryDark = 2131099699;

        public static int iconBackground = 2131099771;

        public static int splashscreen_background = 2131100614;

        private color() {}
    }

    public static final class drawable {
        public static int assets_avatars_m1 = 2131230839;

        public static int assets_avatars_m2 = 2131230840;

        public static int assets_avatars_m3 = 2131230841;

        public static int assets_avatars_m4 = 2131230842;

        public static int assets_avatars_m5 = 2131230843;

        public static int assets_avatars_m6 = 2131230844;

        public static int assets_avatars_z1 = 2131230845;

        public static int assets_avatars_z2 = 2131230846;

        public static int assets_avatars_z3 = 2131230847;

        public static int assets_avatars_z4 = 2131230848;

        public static int assets_avatars_z5 = 2131230849;

        public static int assets_avatars_z6 = 2131230850;

        public static int assets_icon = 2131230851;

        public static int ic_launcher_background = 2131230986;

        public static int node_modules_reactnavigation_elements_src_assets_backicon = 2131231135;

        public static int node_modules_reactnavigation_elements_src_assets_backiconmask = 2131231136;

        public static int rn_edit_text_material = 2131231154;

        public static int splashscreen_logo = 2131231156;

        public static int widget_color_preview_shape = 2131231160;

        public static int widget_config_input_bg = 2131231161;

        public static int widget_ic_add = 2131231162;

        public static int widget_indicator_shape = 2131231163;

        public static int widget_settings = 2131231164;

        private drawable() {}
    }

    public static final class id {
        public static int bg_color_input = 2131361911;

        public static int btn_new = 2131361918;

        public static int btn_settings = 2131361919;

        public static int color_amber = 2131361945;

        public static int color_blue = 2131361946;

        public static int color_cream = 2131361947;

        public static int color_dark = 2131361948;

        public static int color_indigo = 2131361949;

        public static int color_lavender = 2131361950;

        public static int color_mint = 2131361951;

        public static int color_preview = 2131361952;

        public static int color_rose = 2131361953;

        public static int color_slate = 2131361954;

        public static int color_white = 2131361955;

        public static int display_mode_grid = 2131361995;

        public static int display_mode_section = 2131361996;

        public static int empty_view = 2131362015;

        public static int filter_by_label = 2131362082;

        public static int font_size_label = 2131362100;

        public static int font_size_seek = 2131362101;

        public static int label_spinner = 2131362148;

        public static int list_item_root = 2131362161;

        public static int mode_all = 2131362194;

        public static int mode_open = 2131362195;

        public static int mode_overdue = 2131362196;

        public static int mode_progress = 2131362197;

        public static int opacity_label = 2131362253;

        public static int opacity_seek = 2131362254;

        public static int save_config = 2131362322;

        public static int task_due = 2131362404;

        public static int task_indicator = 2131362405;

        public static int task_title = 2131362406;

        public static int tasks_list = 2131362407;

        public static int text_color_dark = 2131362415;

        public static int text_color_gray = 2131362416;

        public static int text_color_green = 2131362417;

        public static int text_color_indigo = 2131362418;

        public static int text_color_input = 2131362419;

        public static int text_color_orange = 2131362420;

        public static int text_color_preview = 2131362421;

        public static int text_color_purple = 2131362422;

        public static int text_color_rose = 2131362423;

        public static int text_color_slate = 2131362424;

        public static int text_color_teal = 2131362425;

        public static int text_color_white = 2131362426;

        public static int widget_bg = 2131362482;

        public static int widget_config_scroll = 2131362483;

        public static int widget_root = 2131362484;

        public static int widget_subtitle = 2131362485;

        public static int widget_summary = 2131362486;

        public static int widget_title = 2131362487;

        private id() {}
    }

    public static final class integer {
        public static int react_native_dev_server_port = 2131427400;

        private integer() {}
    }

    public static final class layout {
        public static int widget_config = 2131558547;

        public static int widget_layout = 2131558548;

        public static int widget_layout_compact = 2131558549;

        public static int widget_list_item = 2131558550;

        private layout() {}
    }

    public static final class mipmap {
        public static int ic_launcher = 2131755008;

        public static int ic_launcher_round = 2131755009;

        private mipmap() {}
    }

    public static final class plurals {
        public static int widget_compact_open = 2131820547;

        public static int widget_compact_overdue = 2131820548;

        public static int widget_compact_progress = 2131820549;

        private plurals() {}
    }

    public static final class raw {
        public static int keep = 2131886081;

        public static int node_modules_expo_vectoricons_build_vendor_reactnativevectoricons_fonts_antdesign = 2131886082;

        public static int node_modules_expo_vectoricons_build_vendor_reactnativevectoricons_fonts_entypo = 2131886083;

        public static int node_modules_expo_vectoricons_build_vendor_reactnativevectoricons_fonts_evilicons = 2131886084;

        public static int node_modules_expo_vectoricons_build_vendor_reactnativevectoricons_fonts_feather = 2131886085;

        public static int node_modules_expo_vectoricons_build_vendor_reactnativevectoricons_fonts_fontawesome = 2131886086;

        public static int node_modules_expo_vectoricons_build_vendor_reactnativevectoricons_fonts_fontawesome5_brands = 2131886087;

        public static int node_modules_expo_vectoricons_build_vendor_reactnativevectoricons_fonts_fontawesome5_regular = 2131886088;

        public static int node_modules_expo_vectoricons_build_vendor_reactnativevectoricons_fonts_fontawesome5_solid = 2131886089;

        public static int node_modules_expo_vectoricons_build_vendor_reactnativevectoricons_fonts_fontawesome6_brands = 2131886090;

        public static int node_modules_expo_vectoricons_build_vendor_reactnativevectoricons_fonts_fontawesome6_regular = 2131886091;

        public static int node_modules_expo_vectoricons_build_vendor_reactnativevectoricons_fonts_fontawesome6_solid = 2131886092;

        public static int node_modules_expo_vectoricons_build_vendor_reactnativevectoricons_fonts_fontisto = 2131886093;

        public static int node_modules_expo_vectoricons_build_vendor_reactnativevectoricons_fonts_foundation = 2131886094;

        public static int node_modules_expo_vectoricons_build_vendor_reactnativevectoricons_fonts_ionicons = 2131886095;

        public static int node_modules_expo_vectoricons_build_vendor_reactnativevectoricons_fonts_materialcommunityicons = 2131886096;

        public static int node_modules_expo_vectoricons_build_vendor_reactnativevectoricons_fonts_materialicons = 2131886097;

        public static int node_modules_expo_vectoricons_build_vendor_reactnativevectoricons_fonts_octicons = 2131886098;

        public static int node_modules_expo_vectoricons_build_vendor_reactnativevectoricons_fonts_simplelineicons = 2131886099;

        public static int node_modules_expo_vectoricons_build_vendor_reactnativevectoricons_fonts_zocial = 2131886100;

        private raw() {}
    }

    public static final class string {
        public static int app_name = 2131951645;

        public static int expo_splash_screen_resize_mode = 2131951796;

        public static int expo_splash_screen_status_bar_translucent = 2131951797;

        public static int react_native_dev_server_ip = 2131951955;

        public static int widget_app_name = 2131951985;

        public static int widget_bg_color = 2131951986;

        public static int widget_compact_label = 2131951987;

        public static int widget_compact_today = 2131951988;

        public static int widget_config_appearance = 2131951989;

        public static int widget_config_show = 2131951990;

        public static int widget_config_title = 2131951991;

        public static int widget_custom_hex = 2131951992;

        public static int widget_empty_all = 2131951993;

        public static int widget_empty_label = 2131951994;

        public static int widget_empty_open = 2131951995;

        public static int widget_empty_overdue = 2131951996;

        public static int widget_empty_progress = 2131951997;

        public static int widget_font_size = 2131951998;

        public static int widget_header_count = 2131951999;

        public static int widget_header_filter_label = 2131952000;

        public static int widget_header_open = 2131952001;

        public static int widget_invalid_color = 2131952002;

        public static int widget_label_compact = 2131952003;

        public static int widget_label_full = 2131952004;

        public static int widget_mode_all = 2131952005;

        public static int widget_mode_label = 2131952006;

        public static int widget_mode_open = 2131952007;

        public static int widget_mode_overdue = 2131952008;

        public static int widget_mode_progress = 2131952009;

        public static int widget_opacity = 2131952010;

        public static int widget_pick_color_cancel = 2131952011;

        public static int widget_pick_color_ok = 2131952012;

        public static int widget_pick_color_title = 2131952013;

        public static int widget_save = 2131952014;

        public static int widget_settings_cd = 2131952015;

        public static int widget_text_color = 2131952016;

        public static int widget_untitled = 2131952017;

        private string() {}
    }

    public static final class style {
        public static int AppTheme = 2132017165;

        public static int Theme_App_SplashScreen = 2132017795;

        private style() {}
    }

    public static final class xml {
        public static int widget_info = 2132148235;

        public static int widget_info_compact = 2132148236;

        private xml() {}
    }
}
