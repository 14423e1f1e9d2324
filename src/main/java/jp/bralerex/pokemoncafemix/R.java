package jp.bralerex.pokemoncafemix;

public final class R {
    public static final class array {
        public static int com_google_firebase_crashlytics_build_ids_arch=0x7f030000;
        public static int com_google_firebase_crashlytics_build_ids_build_id=0x7f030001;
        public static int com_google_firebase_crashlytics_build_ids_lib=0x7f030002;
    }
    public static final class color {
        public static int splash_bkgnd=0x7f050013;
    }
    public static final class drawable {
        public static int cast_ic_notification_0=0x7f070000;
        public static int cast_ic_notification_1=0x7f070001;
        public static int cast_ic_notification_2=0x7f070002;
        public static int cast_ic_notification_connecting=0x7f070003;
        public static int cast_ic_notification_on=0x7f070004;
        public static int common_full_open_on_phone=0x7f070005;
        public static int common_ic_googleplayservices=0x7f070018;
        public static int common_signin_btn_icon_dark=0x7f070019;
        public static int common_signin_btn_icon_disabled_dark=0x7f07001a;
        public static int common_signin_btn_icon_disabled_focus_dark=0x7f07001b;
        public static int common_signin_btn_icon_disabled_focus_light=0x7f07001c;
        public static int common_signin_btn_icon_disabled_light=0x7f07001d;
        public static int common_signin_btn_icon_focus_dark=0x7f07001e;
        public static int common_signin_btn_icon_focus_light=0x7f07001f;
        public static int common_signin_btn_icon_light=0x7f070020;
        public static int common_signin_btn_icon_normal_dark=0x7f070021;
        public static int common_signin_btn_icon_normal_light=0x7f070022;
        public static int common_signin_btn_icon_pressed_dark=0x7f070023;
        public static int common_signin_btn_icon_pressed_light=0x7f070024;
        public static int common_signin_btn_text_dark=0x7f070025;
        public static int common_signin_btn_text_disabled_dark=0x7f070026;
        public static int common_signin_btn_text_disabled_focus_dark=0x7f070027;
        public static int common_signin_btn_text_disabled_focus_light=0x7f070028;
        public static int common_signin_btn_text_disabled_light=0x7f070029;
        public static int common_signin_btn_text_focus_dark=0x7f07002a;
        public static int common_signin_btn_text_focus_light=0x7f07002b;
        public static int common_signin_btn_text_light=0x7f07002c;
        public static int common_signin_btn_text_normal_dark=0x7f07002d;
        public static int common_signin_btn_text_normal_light=0x7f07002e;
        public static int common_signin_btn_text_pressed_dark=0x7f07002f;
        public static int common_signin_btn_text_pressed_light=0x7f070030;
        public static int drawable=0x7f070033;
        public static int ic_plusone_medium_off_client=0x7f070036;
        public static int ic_plusone_small_off_client=0x7f070037;
        public static int ic_plusone_standard_off_client=0x7f070038;
        public static int ic_plusone_tall_off_client=0x7f070039;
        public static int powered_by_google_dark=0x7f070047;
        public static int powered_by_google_light=0x7f070048;
    }
    public static final class mipmap {
        public static int ic_launcher=0x7f0b0000;
        public static int ic_launcher_background=0x7f0b0001;
        public static int ic_launcher_foreground=0x7f0b0002;
        public static int ic_launcher_round=0x7f0b0003;
        public static int notification=0x7f0b0004;
    }
    public static final class string {
        public static int app_name=0x7f0d0000;
        public static int com_google_firebase_crashlytics_mapping_file_id=0x7f0d0001;
        public static int default_web_client_id=0x7f0d0015;
        public static int facebook_app_id=0x7f0d0016;
        public static int fb_login_protocol_scheme=0x7f0d001a;
        public static int firebase_database_url=0x7f0d001c;
        public static int gcm_defaultSenderId=0x7f0d001d;
        public static int google_api_key=0x7f0d001e;
        public static int google_app_id=0x7f0d001f;
        public static int google_crash_reporting_api_key=0x7f0d0020;
        public static int google_storage_bucket=0x7f0d0021;
        public static int project_id=0x7f0d0022;
    }
    public static final class style {
        public static int AppStartTheme=0x7f0e0000;
    }
    public static final class xml {
        public static int network_security_config=0x7f100003;
    }
}
