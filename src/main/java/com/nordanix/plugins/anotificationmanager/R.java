package com.nordanix.plugins.anotificationmanager;

public final class R {
    public static final class attr {
        public static final int circleCrop = 0x7f01012f;
        public static final int font = 0x7f0100f4;
        public static final int fontProviderAuthority = 0x7f0100ed;
        public static final int fontProviderCerts = 0x7f0100f0;
        public static final int fontProviderFetchStrategy = 0x7f0100f1;
        public static final int fontProviderFetchTimeout = 0x7f0100f2;
        public static final int fontProviderPackage = 0x7f0100ee;
        public static final int fontProviderQuery = 0x7f0100ef;
        public static final int fontStyle = 0x7f0100f3;
        public static final int fontWeight = 0x7f0100f5;
        public static final int imageAspectRatio = 0x7f01012e;
        public static final int imageAspectRatioAdjust = 0x7f01012d;
    }
    public static final class bool {
        public static final int abc_action_bar_embed_tabs = 0x7f0d0000;
    }
    public static final class color {
        public static final int notification_action_color_filter = 0x7f0f0000;
        public static final int notification_icon_bg_color = 0x7f0f007e;
        public static final int primary_text_default_material_dark = 0x7f0f0083;
        public static final int ripple_material_light = 0x7f0f0088;
        public static final int secondary_text_default_material_dark = 0x7f0f0089;
        public static final int secondary_text_default_material_light = 0x7f0f008a;
    }
    public static final class dimen {
        public static final int compat_button_inset_horizontal_material = 0x7f0b0071;
        public static final int compat_button_inset_vertical_material = 0x7f0b0072;
        public static final int compat_button_padding_horizontal_material = 0x7f0b0073;
        public static final int compat_button_padding_vertical_material = 0x7f0b0074;
        public static final int compat_control_corner_material = 0x7f0b0075;
        public static final int notification_action_icon_size = 0x7f0b00c7;
        public static final int notification_action_text_size = 0x7f0b00c8;
        public static final int notification_big_circle_margin = 0x7f0b00c9;
        public static final int notification_content_margin_start = 0x7f0b001b;
        public static final int notification_large_icon_height = 0x7f0b00ca;
        public static final int notification_large_icon_width = 0x7f0b00cb;
        public static final int notification_main_column_padding_top = 0x7f0b001c;
        public static final int notification_media_narrow_margin = 0x7f0b001d;
        public static final int notification_right_icon_size = 0x7f0b00cc;
        public static final int notification_right_side_padding_top = 0x7f0b0019;
        public static final int notification_small_icon_background_padding = 0x7f0b00cd;
        public static final int notification_small_icon_size_as_large = 0x7f0b00ce;
        public static final int notification_subtext_size = 0x7f0b00cf;
        public static final int notification_top_pad = 0x7f0b00d0;
        public static final int notification_top_pad_large_text = 0x7f0b00d1;
    }
    public static final class drawable {
        public static final int common_full_open_on_phone = 0x7f020074;
        public static final int notification_action_background = 0x7f0200d8;
        public static final int notification_bg = 0x7f0200d9;
        public static final int notification_bg_low = 0x7f0200da;
        public static final int notification_bg_low_normal = 0x7f0200db;
        public static final int notification_bg_low_pressed = 0x7f0200dc;
        public static final int notification_bg_normal = 0x7f0200dd;
        public static final int notification_bg_normal_pressed = 0x7f0200de;
        public static final int notification_icon_background = 0x7f0200df;
        public static final int notification_template_icon_bg = 0x7f0200e6;
        public static final int notification_template_icon_low_bg = 0x7f0200e7;
        public static final int notification_tile_bg = 0x7f0200e0;
        public static final int notify_panel_notification_icon_bg = 0x7f0200e1;
    }
    public static final class id {
        public static final int action_container = 0x7f110182;
        public static final int action_divider = 0x7f11018d;
        public static final int action_image = 0x7f110183;
        public static final int action_text = 0x7f110184;
        public static final int actions = 0x7f11018e;
        public static final int adjust_height = 0x7f110042;
        public static final int adjust_width = 0x7f110043;
        public static final int async = 0x7f11003c;
        public static final int blocking = 0x7f11003d;
        public static final int chronometer = 0x7f11018a;
        public static final int forever = 0x7f11003e;
        public static final int icon = 0x7f110069;
        public static final int icon_group = 0x7f11018f;
        public static final int info = 0x7f11018b;
        public static final int italic = 0x7f11003f;
        public static final int line1 = 0x7f110006;
        public static final int line3 = 0x7f110007;
        public static final int none = 0x7f110017;
        public static final int normal = 0x7f110013;
        public static final int notification_background = 0x7f110185;
        public static final int notification_main_column = 0x7f110187;
        public static final int notification_main_column_container = 0x7f110186;
        public static final int right_icon = 0x7f11018c;
        public static final int right_side = 0x7f110188;
        public static final int text = 0x7f11000b;
        public static final int text2 = 0x7f11000c;
        public static final int time = 0x7f110189;
        public static final int title = 0x7f11000f;
    }
    public static final class integer {
        public static final int cancel_button_image_alpha = 0x7f0e0005;
        public static final int google_play_services_version = 0x7f0e0007;
        public static final int status_bar_notification_info_maxnum = 0x7f0e0010;
    }
    public static final class layout {
        public static final int notification_action = 0x7f040075;
        public static final int notification_action_tombstone = 0x7f040076;
        public static final int notification_template_custom_big = 0x7f040077;
        public static final int notification_template_icon_group = 0x7f040078;
        public static final int notification_template_part_chronometer = 0x7f040079;
        public static final int notification_template_part_time = 0x7f04007a;
    }
    public static final class string {
        public static final int common_google_play_services_enable_button = 0x7f09002a;
        public static final int common_google_play_services_enable_text = 0x7f09002b;
        public static final int common_google_play_services_enable_title = 0x7f09002c;
        public static final int common_google_play_services_install_button = 0x7f09002d;
        public static final int common_google_play_services_install_title = 0x7f09002f;
        public static final int common_google_play_services_notification_ticker = 0x7f090030;
        public static final int common_google_play_services_unknown_issue = 0x7f090031;
        public static final int common_google_play_services_unsupported_text = 0x7f090032;
        public static final int common_google_play_services_update_button = 0x7f090033;
        public static final int common_google_play_services_update_text = 0x7f090034;
        public static final int common_google_play_services_update_title = 0x7f090035;
        public static final int common_open_on_phone = 0x7f090038;
        public static final int common_signin_button_text = 0x7f090039;
        public static final int common_signin_button_text_long = 0x7f09003a;
        public static final int status_bar_notification_info_overflow = 0x7f090044;
    }
    public static final class style {
        public static final int TextAppearance_Compat_Notification = 0x7f0c00a6;
        public static final int TextAppearance_Compat_Notification_Info = 0x7f0c00a7;
        public static final int TextAppearance_Compat_Notification_Line2 = 0x7f0c014a;
        public static final int TextAppearance_Compat_Notification_Time = 0x7f0c00a8;
        public static final int TextAppearance_Compat_Notification_Title = 0x7f0c00a9;
        public static final int Widget_Compat_NotificationActionContainer = 0x7f0c00aa;
        public static final int Widget_Compat_NotificationActionText = 0x7f0c00ab;
    }
    public static final class styleable {
        public static final int[] FontFamily = { R.attr.fontProviderAuthority, R.attr.fontProviderPackage, R.attr.fontProviderQuery, R.attr.fontProviderCerts, R.attr.fontProviderFetchStrategy, R.attr.fontProviderFetchTimeout };
        public static final int[] FontFamilyFont = { R.attr.fontStyle, R.attr.font, R.attr.fontWeight };
        public static final int[] LoadingImageView = { R.attr.imageAspectRatioAdjust, R.attr.imageAspectRatio, R.attr.circleCrop };
        public static final int FontFamily_fontProviderAuthority = 0;
        public static final int FontFamily_fontProviderCerts = 3;
        public static final int FontFamily_fontProviderFetchStrategy = 4;
        public static final int FontFamily_fontProviderFetchTimeout = 5;
        public static final int FontFamily_fontProviderPackage = 1;
        public static final int FontFamily_fontProviderQuery = 2;
        public static final int FontFamilyFont_font = 1;
        public static final int FontFamilyFont_fontStyle = 0;
        public static final int FontFamilyFont_fontWeight = 2;
        public static final int LoadingImageView_circleCrop = 2;
        public static final int LoadingImageView_imageAspectRatio = 1;
        public static final int LoadingImageView_imageAspectRatioAdjust = 0;
    }
}
