package pt.taltero.lib;

public final class R {

    public static final class attr {
        public static final int aftv_customFont = 2130772139;
        public static final int aftv_minTextSize = 2130772140;
        public static final int aftv_precision = 2130772141;
        public static final int aftv_sizeToFit = 2130772142;
        public static final int customFont = 2130771969;
        public static final int font = 2130772204;
        public static final int fontProviderAuthority = 2130772197;
        public static final int fontProviderCerts = 2130772200;
        public static final int fontProviderFetchStrategy = 2130772201;
        public static final int fontProviderFetchTimeout = 2130772202;
        public static final int fontProviderPackage = 2130772198;
        public static final int fontProviderQuery = 2130772199;
        public static final int fontStyle = 2130772203;
        public static final int fontWeight = 2130772205;

    }

    public static final class bool {
        public static final int abc_action_bar_embed_tabs = 2131427328;
    }

    public static final class color {
        public static final int notification_action_color_filter = 2131558400;
        public static final int notification_icon_bg_color = 2131558534;
        public static final int notification_material_background_media_default_color = 2131558535;
        public static final int primary_text_default_material_dark = 2131558547;
        public static final int ripple_material_light = 2131558564;
        public static final int secondary_text_default_material_dark = 2131558566;
        public static final int secondary_text_default_material_light = 2131558567;
    }

    public static final class dimen {
        public static final int compat_button_inset_horizontal_material = 2131296360;
        public static final int compat_button_inset_vertical_material = 2131296361;
        public static final int compat_button_padding_horizontal_material = 2131296362;
        public static final int compat_button_padding_vertical_material = 2131296363;
        public static final int compat_control_corner_material = 2131296364;
        public static final int notification_action_icon_size = 2131296448;
        public static final int notification_action_text_size = 2131296449;
        public static final int notification_big_circle_margin = 2131296450;
        public static final int notification_content_margin_start = 2131296299;
        public static final int notification_large_icon_height = 2131296451;
        public static final int notification_large_icon_width = 2131296452;
        public static final int notification_main_column_padding_top = 2131296300;
        public static final int notification_media_narrow_margin = 2131296301;
        public static final int notification_right_icon_size = 2131296453;
        public static final int notification_right_side_padding_top = 2131296297;
        public static final int notification_small_icon_background_padding = 2131296454;
        public static final int notification_small_icon_size_as_large = 2131296455;
        public static final int notification_subtext_size = 2131296456;
        public static final int notification_top_pad = 2131296457;
        public static final int notification_top_pad_large_text = 2131296458;
    }

    public static final class drawable {
        public static final int notification_action_background = 2130837776;
        public static final int notification_bg = 2130837777;
        public static final int notification_bg_low = 2130837778;
        public static final int notification_bg_low_normal = 2130837779;
        public static final int notification_bg_low_pressed = 2130837780;
        public static final int notification_bg_normal = 2130837781;
        public static final int notification_bg_normal_pressed = 2130837782;
        public static final int notification_icon_background = 2130837783;
        public static final int notification_tile_bg = 2130837784;
        public static final int notify_panel_notification_icon_bg = 2130837786;
        public static final int notification_template_icon_bg = 2130837818;
        public static final int notification_template_icon_low_bg = 2130837819;
    }

    public static final class id {
        public static final int action0 = 2131624339;
        public static final int action_container = 2131624336;
        public static final int action_divider = 2131624343;
        public static final int action_image = 2131624337;
        public static final int action_text = 2131624338;
        public static final int actions = 2131624352;
        public static final int async = 2131624000;
        public static final int blocking = 2131624001;
        public static final int cancel_action = 2131624340;
        public static final int chronometer = 2131624348;
        public static final int end_padder = 2131624354;
        public static final int forever = 2131624002;
        public static final int fragment_main = 2131624331;
        public static final int icon = 2131624030;
        public static final int icon_group = 2131624353;
        public static final int indicator = 2131624077;
        public static final int info = 2131624349;
        public static final int italic = 2131624003;
        public static final int iv_image = 2131624335;
        public static final int line1 = 2131623942;
        public static final int line3 = 2131623943;
        public static final int list = 2131624271;
        public static final int ll_container = 2131624332;
        public static final int map = 2131624333;
        public static final int media_actions = 2131624342;
        public static final int normal = 2131623960;
        public static final int notification_background = 2131624350;
        public static final int notification_main_column = 2131624345;
        public static final int notification_main_column_container = 2131624344;
        public static final int pager = 2131624119;
        public static final int pb_loading = 2131624334;
        public static final int right_icon = 2131624351;
        public static final int right_side = 2131624346;
        public static final int status_bar_latest_event_content = 2131624341;
        public static final int text = 2131623949;
        public static final int text2 = 2131623950;
        public static final int time = 2131624347;
        public static final int title = 2131623953;
    }

    public static final class integer {
        public static final int cancel_button_image_alpha = 2131492869;
        public static final int status_bar_notification_info_maxnum = 2131492878;
    }

    public static final class layout {
        public static final int mv__fragment_sidepage = 2130903188;
        public static final int mv__fragment_single = 2130903189;
        public static final int mv__generic_list = 2130903190;
        public static final int mv__generic_map = 2130903191;
        public static final int mv__generic_viewpager = 2130903192;
        public static final int mv__view_loadingimage = 2130903193;
        public static final int notification_action = 2130903194;
        public static final int notification_action_tombstone = 2130903195;
        public static final int notification_media_action = 2130903196;
        public static final int notification_media_cancel_action = 2130903197;
        public static final int notification_template_big_media = 2130903198;
        public static final int notification_template_big_media_custom = 2130903199;
        public static final int notification_template_big_media_narrow = 2130903200;
        public static final int notification_template_big_media_narrow_custom = 2130903201;
        public static final int notification_template_custom_big = 2130903202;
        public static final int notification_template_icon_group = 2130903203;
        public static final int notification_template_lines_media = 2130903204;
        public static final int notification_template_media = 2130903205;
        public static final int notification_template_media_custom = 2130903206;
        public static final int notification_template_part_chronometer = 2130903207;
        public static final int notification_template_part_time = 2130903208;
    }

    public static final class string {
        public static final int status_bar_notification_info_overflow = 2131230763;
    }

    public static final class style {
        public static final int TextAppearance_Compat_Notification = 2131361942;
        public static final int TextAppearance_Compat_Notification_Info = 2131361943;
        public static final int TextAppearance_Compat_Notification_Info_Media = 2131361944;
        public static final int TextAppearance_Compat_Notification_Line2 = 2131362075;
        public static final int TextAppearance_Compat_Notification_Line2_Media = 2131362076;
        public static final int TextAppearance_Compat_Notification_Media = 2131361945;
        public static final int TextAppearance_Compat_Notification_Time = 2131361946;
        public static final int TextAppearance_Compat_Notification_Time_Media = 2131361947;
        public static final int TextAppearance_Compat_Notification_Title = 2131361948;
        public static final int TextAppearance_Compat_Notification_Title_Media = 2131361949;
        public static final int Widget_Compat_NotificationActionContainer = 2131361952;
        public static final int Widget_Compat_NotificationActionText = 2131361953;
    }

    public static final class styleable {
        public static final int[] AutofitTextView = new int[]{R.attr.aftv_customFont, R.attr.aftv_minTextSize, R.attr.aftv_precision, R.attr.aftv_sizeToFit};
        public static final int AutofitTextView_aftv_customFont = 0;
        public static final int AutofitTextView_aftv_minTextSize = 1;
        public static final int AutofitTextView_aftv_precision = 2;
        public static final int AutofitTextView_aftv_sizeToFit = 3;
        public static final int[] FontAutoCompleteTV = new int[]{R.attr.customFont};
        public static final int FontAutoCompleteTV_customFont = 0;
        public static final int[] FontEditText = new int[]{R.attr.customFont};
        public static final int FontEditText_customFont = 0;
        public static final int[] FontFamily = new int[]{R.attr.fontProviderAuthority, R.attr.fontProviderPackage, R.attr.fontProviderQuery, R.attr.fontProviderCerts, R.attr.fontProviderFetchStrategy, R.attr.fontProviderFetchTimeout};
        public static final int FontFamilyFont_font = 1;
        public static final int[] FontFamilyFont = new int[]{R.attr.fontStyle, R.attr.font, R.attr.fontWeight};
        public static final int FontFamilyFont_fontStyle = 0;
        public static final int FontFamilyFont_fontWeight = 2;
        public static final int FontFamily_fontProviderAuthority = 0;
        public static final int FontFamily_fontProviderCerts = 3;
        public static final int FontFamily_fontProviderFetchStrategy = 4;
        public static final int FontFamily_fontProviderFetchTimeout = 5;
        public static final int FontFamily_fontProviderPackage = 1;
        public static final int FontFamily_fontProviderQuery = 2;
        public static final int[] FontTextView = new int[]{R.attr.customFont};
        public static final int FontTextView_customFont = 0;

    }
}
