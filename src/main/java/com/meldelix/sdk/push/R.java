package com.meldelix.sdk.push;

/**
 *
 * WARNING! It is necessary to include this R class in your generated R class
 * file! You need add this manually in order to get the entries from res/xml.
 *
 * PushNotificationLib has it's own R in package com.meldelix.sdk.push It is
 * necessary to do this when the Android bundling end up in chocking on entries
 * with same name in our library and the app. Add this entries in the R$string
 * of your app: public static final int zs=0x7f050022; public static final int
 * zs_desc=0x7f050023;
 *
 * Add this in the R$xml of your app: public static final int zs=0x7f040000;
 */
public final class R {
    public static final class style {
        /**
         * Specifies the general background style applied to each partner buttons.
         */
        public static final int ButtonBackground = 0x7f060003;
        /**
         * A theme that specifies full_screen and removes activity title-bar.
         */
        public static final int FullScreenActivity = 0x7f060005;
        /**
         * Removes title-bar and sets transparent background in activities.
         */
        public static final int NoTitleBarSemiTransparent = 0x7f060004;
        /**
         * Specifies the general text style applied to each of the custom
         * dialogs.
         */
        public static final int NotificationText = 0x7f060000;
        /**
         * Same as the general text style except it also adds a shadow for the
         * text.
         */
        public static final int NotificationTextShadow = 0x7f060001;
        /**
         * Specifies the general text style applied to the titles of each custom
         * dialogs.
         */
        public static final int NotificationTitle = 0x7f060002;
    }

    public static final class attr {
    }

    public static final class color {
        public static final int custom_theme_color = 0x7f070000;
    }

    public static final class string {
        public static final int app_name = 0x7f050018;

        public static final int close = 0x7f05001b;
        public static final int hello = 0x7f050017;
        public static final int kilobytes_per_second = 0x7f050014;

        public static final int no_connection_message = 0x7f05001a;

        public static final int no_connection_title = 0x7f050019;

        public static final int notification_download_complete = 0x7f050000;
        public static final int notification_download_failed = 0x7f050001;

        public static final int state_completed = 0x7f050007;
        public static final int state_connecting = 0x7f050005;
        public static final int state_downloading = 0x7f050006;
        public static final int state_failed = 0x7f050013;
        public static final int state_failed_cancelled = 0x7f050012;
        public static final int state_failed_fetching_url = 0x7f050010;
        public static final int state_failed_sdcard_full = 0x7f050011;
        public static final int state_failed_unlicensed = 0x7f05000f;
        public static final int state_fetching_url = 0x7f050004;
        public static final int state_idle = 0x7f050003;
        public static final int state_paused_by_request = 0x7f05000a;
        public static final int state_paused_need_cellular_permission = 0x7f05000b;
        public static final int state_paused_network_setup_failure = 0x7f050009;
        public static final int state_paused_network_unavailable = 0x7f050008;
        public static final int state_paused_roaming = 0x7f05000d;
        public static final int state_paused_sdcard_unavailable = 0x7f05000e;
        public static final int state_paused_wifi_disabled = 0x7f05000c;
        public static final int state_unknown = 0x7f050002;

        public static final int time_remaining = 0x7f050015;
        public static final int time_remaining_notification = 0x7f050016;

        public static final int txt_confirmation_message = 0x7f05001d;
        public static final int txt_dialog_no = 0x7f05001f;
        public static final int txt_dialog_remember = 0x7f050020;
        public static final int txt_dialog_title = 0x7f05001c;
        public static final int txt_dialog_yes = 0x7f05001e;

        public static final int wallpapers = 0x7f050021;
        public static final int zs = 0x7f050022;
        public static final int zs_desc = 0x7f050023;
    }

    public static final class layout {
        public static final int main = 0x7f030000;
        public static final int reporter_dialog = 0x7f030001;
        public static final int status_bar_ongoing_event_progress_bar = 0x7f030002;
        public static final int verde = 0x7f030003;
        public static final int x_promo_activity = 0x7f030004;
        public static final int x_promo_button = 0x7f030005;
    }

    public static final class id {
        public static final int appIcon = 0x7f080003;
        public static final int description = 0x7f080009;
        public static final int dialog_no = 0x7f080002;

        public static final int dialog_remember_preference = 0x7f080000;

        public static final int dialog_yes = 0x7f080001;
        public static final int linearLayout1 = 0x7f080010;
        public static final int paused_text = 0x7f08000a;
        public static final int progress_bar = 0x7f080008;
        public static final int progress_bar_frame = 0x7f080007;
        public static final int progress_text = 0x7f080004;
        public static final int rootOfAllEvil = 0x7f08000b;
        public static final int time_remaining = 0x7f080006;
        public static final int title = 0x7f080005;
        public static final int verde_gl_surfaceview = 0x7f08000c;
        public static final int webview_loading_overlay = 0x7f08000e;
        public static final int webview_spinner = 0x7f08000f;
        public static final int x_promo_button_counter = 0x7f080013;
        public static final int x_promo_image_button = 0x7f080011;
        public static final int x_promo_inner_layout = 0x7f08000d;
        public static final int x_promo_text = 0x7f080012;
    }

    public static final class drawable {
        public static final int bg_final_cloudbig01 = 0x7f020000;
        public static final int bg_final_cloudbig02 = 0x7f020001;
        public static final int bg_final_cloudbig03 = 0x7f020002;
        public static final int close = 0x7f020003;
        public static final int facebook_icon = 0x7f020004;
        public static final int ic_launcher = 0x7f020005;
        public static final int icon = 0x7f020006;
        public static final int logo = 0x7f020007;
        public static final int new_badge_large = 0x7f020008;
        public static final int new_badge_small = 0x7f020009;
        public static final int particle_smoke = 0x7f02000a;
        public static final int sgs_x_promo_dog = 0x7f02000b;
        public static final int sgs_x_promo_dog_large = 0x7f02000c;
        public static final int sgs_x_promo_dog_small = 0x7f02000d;
        public static final int smoke = 0x7f02000e;
        public static final int smoke01 = 0x7f02000f;
        public static final int webview_frame = 0x7f020010;
        public static final int windmill = 0x7f020011;
        public static final int zombie_l_shadow = 0x7f020012;
        public static final int zombie_r_shadow = 0x7f020013;
        public static final int zs_house = 0x7f020014;
        public static final int zs_sky = 0x7f020015;
        public static final int zs_underground = 0x7f020016;
    }

    public static final class xml {
        public static final int zs = 0x7f040000;
    }
}
