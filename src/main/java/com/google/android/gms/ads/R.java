package com.google.android.gms.ads;

public final class R
{
    private R() {
    }
    
    public static final class attr {
        public static final int adSize = 2130837538;
        public static final int adSizes = 2130837539;
        public static final int adUnitId = 2130837540;
        public static final int buttonSize = 2130837571;
        public static final int circleCrop = 2130837585;
        public static final int colorScheme = 2130837600;
        public static final int imageAspectRatio = 2130837658;
        public static final int imageAspectRatioAdjust = 2130837659;
        public static final int scopeUris = 2130837715;
        
        private attr() {
        }
    }
    
    public static final class color
    {
        public static final int common_action_bar_splitter = 2130968650;
        public static final int common_google_signin_btn_text_dark = 2130968651;
        public static final int common_google_signin_btn_text_dark_default = 2130968652;
        public static final int common_google_signin_btn_text_dark_disabled = 2130968653;
        public static final int common_google_signin_btn_text_dark_focused = 2130968654;
        public static final int common_google_signin_btn_text_dark_pressed = 2130968655;
        public static final int common_google_signin_btn_text_light = 2130968656;
        public static final int common_google_signin_btn_text_light_default = 2130968657;
        public static final int common_google_signin_btn_text_light_disabled = 2130968658;
        public static final int common_google_signin_btn_text_light_focused = 2130968659;
        public static final int common_google_signin_btn_text_light_pressed = 2130968660;
        public static final int common_plus_signin_btn_text_dark = 2130968661;
        public static final int common_plus_signin_btn_text_dark_default = 2130968662;
        public static final int common_plus_signin_btn_text_dark_disabled = 2130968663;
        public static final int common_plus_signin_btn_text_dark_focused = 2130968664;
        public static final int common_plus_signin_btn_text_dark_pressed = 2130968665;
        public static final int common_plus_signin_btn_text_light = 2130968666;
        public static final int common_plus_signin_btn_text_light_default = 2130968667;
        public static final int common_plus_signin_btn_text_light_disabled = 2130968668;
        public static final int common_plus_signin_btn_text_light_focused = 2130968669;
        public static final int common_plus_signin_btn_text_light_pressed = 2130968670;
        
        private color() {
        }
    }
    
    public static final class drawable
    {
        public static final int common_full_open_on_phone = 2131099803;
        public static final int common_google_signin_btn_icon_dark = 2131099804;
        public static final int common_google_signin_btn_icon_dark_disabled = 2131099805;
        public static final int common_google_signin_btn_icon_dark_focused = 2131099806;
        public static final int common_google_signin_btn_icon_dark_normal = 2131099807;
        public static final int common_google_signin_btn_icon_dark_pressed = 2131099808;
        public static final int common_google_signin_btn_icon_light = 2131099809;
        public static final int common_google_signin_btn_icon_light_disabled = 2131099810;
        public static final int common_google_signin_btn_icon_light_focused = 2131099811;
        public static final int common_google_signin_btn_icon_light_normal = 2131099812;
        public static final int common_google_signin_btn_icon_light_pressed = 2131099813;
        public static final int common_google_signin_btn_text_dark = 2131099814;
        public static final int common_google_signin_btn_text_dark_disabled = 2131099815;
        public static final int common_google_signin_btn_text_dark_focused = 2131099816;
        public static final int common_google_signin_btn_text_dark_normal = 2131099817;
        public static final int common_google_signin_btn_text_dark_pressed = 2131099818;
        public static final int common_google_signin_btn_text_light = 2131099819;
        public static final int common_google_signin_btn_text_light_disabled = 2131099820;
        public static final int common_google_signin_btn_text_light_focused = 2131099821;
        public static final int common_google_signin_btn_text_light_normal = 2131099822;
        public static final int common_google_signin_btn_text_light_pressed = 2131099823;
        public static final int common_ic_googleplayservices = 2131099824;
        public static final int common_plus_signin_btn_icon_dark = 2131099825;
        public static final int common_plus_signin_btn_icon_dark_disabled = 2131099826;
        public static final int common_plus_signin_btn_icon_dark_focused = 2131099827;
        public static final int common_plus_signin_btn_icon_dark_normal = 2131099828;
        public static final int common_plus_signin_btn_icon_dark_pressed = 2131099829;
        public static final int common_plus_signin_btn_icon_light = 2131099830;
        public static final int common_plus_signin_btn_icon_light_disabled = 2131099831;
        public static final int common_plus_signin_btn_icon_light_focused = 2131099832;
        public static final int common_plus_signin_btn_icon_light_normal = 2131099833;
        public static final int common_plus_signin_btn_icon_light_pressed = 2131099834;
        public static final int common_plus_signin_btn_text_dark = 2131099835;
        public static final int common_plus_signin_btn_text_dark_disabled = 2131099836;
        public static final int common_plus_signin_btn_text_dark_focused = 2131099837;
        public static final int common_plus_signin_btn_text_dark_normal = 2131099838;
        public static final int common_plus_signin_btn_text_dark_pressed = 2131099839;
        public static final int common_plus_signin_btn_text_light = 2131099840;
        public static final int common_plus_signin_btn_text_light_disabled = 2131099841;
        public static final int common_plus_signin_btn_text_light_focused = 2131099842;
        public static final int common_plus_signin_btn_text_light_normal = 2131099843;
        public static final int common_plus_signin_btn_text_light_pressed = 2131099844;
        
        private drawable() {
        }
    }
    
    public static final class id
    {
        public static final int adjust_height = 2131165212;
        public static final int adjust_width = 2131165213;
        public static final int auto = 2131165223;
        public static final int dark = 2131165267;
        public static final int icon_only = 2131165319;
        public static final int light = 2131165337;
        public static final int none = 2131165374;
        public static final int normal = 2131165375;
        public static final int standard = 2131165452;
        public static final int wide = 2131165530;
        public static final int wrap_content = 2131165533;
        
        private id() {
        }
    }
    
    public static final class integer
    {
        public static final int google_play_services_version = 2131230724;
        
        private integer() {
        }
    }
    
    public static final class string
    {
        public static final int accept = 2131492905;
        public static final int auth_google_play_services_client_facebook_display_name = 2131492925;
        public static final int auth_google_play_services_client_google_display_name = 2131492926;
        public static final int common_google_play_services_api_unavailable_text = 2131492993;
        public static final int common_google_play_services_enable_button = 2131492994;
        public static final int common_google_play_services_enable_text = 2131492995;
        public static final int common_google_play_services_enable_title = 2131492996;
        public static final int common_google_play_services_install_button = 2131492997;
        public static final int common_google_play_services_install_text_phone = 2131492998;
        public static final int common_google_play_services_install_text_tablet = 2131492999;
        public static final int common_google_play_services_install_title = 2131493000;
        public static final int common_google_play_services_invalid_account_text = 2131493001;
        public static final int common_google_play_services_invalid_account_title = 2131493002;
        public static final int common_google_play_services_network_error_text = 2131493003;
        public static final int common_google_play_services_network_error_title = 2131493004;
        public static final int common_google_play_services_notification_ticker = 2131493005;
        public static final int common_google_play_services_restricted_profile_text = 2131493006;
        public static final int common_google_play_services_restricted_profile_title = 2131493007;
        public static final int common_google_play_services_sign_in_failed_text = 2131493008;
        public static final int common_google_play_services_sign_in_failed_title = 2131493009;
        public static final int common_google_play_services_unknown_issue = 2131493010;
        public static final int common_google_play_services_unsupported_text = 2131493011;
        public static final int common_google_play_services_unsupported_title = 2131493012;
        public static final int common_google_play_services_update_button = 2131493013;
        public static final int common_google_play_services_update_text = 2131493014;
        public static final int common_google_play_services_update_title = 2131493015;
        public static final int common_google_play_services_updating_text = 2131493016;
        public static final int common_google_play_services_updating_title = 2131493017;
        public static final int common_google_play_services_wear_update_text = 2131493018;
        public static final int common_open_on_phone = 2131493019;
        public static final int common_signin_button_text = 2131493020;
        public static final int common_signin_button_text_long = 2131493021;
        public static final int create_calendar_message = 2131493045;
        public static final int create_calendar_title = 2131493046;
        public static final int decline = 2131493053;
        public static final int store_picture_message = 2131493316;
        public static final int store_picture_title = 2131493317;
        
        private string() {
        }
    }
    
    public static final class style
    {
        public static final int Theme_IAPTheme = 2131558719;
        
        private style() {
        }
    }
    
    public static final class styleable
    {
        public static final int[] AdsAttrs;
        public static final int AdsAttrs_adSize = 0;
        public static final int AdsAttrs_adSizes = 1;
        public static final int AdsAttrs_adUnitId = 2;
        public static final int[] LoadingImageView;
        public static final int LoadingImageView_circleCrop = 0;
        public static final int LoadingImageView_imageAspectRatio = 1;
        public static final int LoadingImageView_imageAspectRatioAdjust = 2;
        public static final int[] SignInButton;
        public static final int SignInButton_buttonSize = 0;
        public static final int SignInButton_colorScheme = 1;
        public static final int SignInButton_scopeUris = 2;
        
        static {
            AdsAttrs = new int[] { 2130837538, 2130837539, 2130837540 };
            LoadingImageView = new int[] { 2130837585, 2130837658, 2130837659 };
            SignInButton = new int[] { 2130837571, 2130837600, 2130837715 };
        }
        
        private styleable() {
        }
    }
}
