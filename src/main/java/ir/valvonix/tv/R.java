package ir.valvonix.tv;

public final class R {
    private R() {
    }

    public static final class drawable {
        private drawable() {
        }

        public static int app_icon_white = 0x7f050001;
        public static int tv_banner = 0x7f050068;
        public static int tv_banner_wide = 0x7f05006a;
        public static int tv_banner_beta10 = 0x7f050069;
        public static int valvonix_logo = 0x7f050002;
        public static int ic_download_notification = 0x7f05005a;
    }
    public static final class color {
        private color() {
        }
        public static int ef_background = 0x7f030004;
        public static int ef_surface = 0x7f030007;
        public static int ef_gold = 0x7f030005;
        public static int ef_gold_dark = 0x7f030006;
        public static int ef_white = 0x7f030008;
    }
    public static final class raw {
        private raw() {
        }
        public static int lets_encrypt_e5 = 0x7f0b0002;
        public static int lets_encrypt_e5_cross = 0x7f0b0003;
        public static int isrg_root_x1 = 0x7f0b0000;
        public static int isrg_root_x2 = 0x7f0b0001;
    }

    public static final class string {
        private string() {
        }

        public static int app_name = 0x7f0c0003;
        public static int download_channel_name = 0x7f0c0010;
        public static int download_channel_description = 0x7f0c000f;
        public static int download_notification = 0x7f0c0011;
    }

    public static final class style {
        private style() {
        }

        public static int Theme_ValvoNixTV = 0x7f0d0029;
    }

    public static final class xml {
        private xml() {
        }

        public static int network_security_config = 0x7f0f0000;
        public static int update_file_paths = 0x7f0f0001;
    }
}
