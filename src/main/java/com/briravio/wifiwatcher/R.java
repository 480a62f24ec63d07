package com.briravio.wifiwatcher;

/**
 * Build-time resource identifiers.
 */
public final class R {
    private R() {}

    public static final class array {
        private array() {}
        public static int localization_sources = 0x7f010000;
        public static int localization_values = 0x7f010001;
    }

    public static final class drawable {
        private drawable() {}
        public static int wifi_watcher_icon = 0x7f020000;
    }

    public static final class string {
        private string() {}
        public static int app_name = 0x7f030000;
        public static int channel_interference_empty = 0x7f030001;
        public static int channel_interference_summary = 0x7f030002;
        public static int connection_link_speed_summary = 0x7f030003;
        public static int signal_scale_excellent = 0x7f030004;
        public static int signal_scale_fair = 0x7f030005;
        public static int signal_scale_good = 0x7f030006;
        public static int signal_scale_weak = 0x7f030007;
        public static int wifi_standard_4 = 0x7f030008;
        public static int wifi_standard_5 = 0x7f030009;
        public static int wifi_standard_6 = 0x7f03000a;
        public static int wifi_standard_7 = 0x7f03000b;
        public static int wifi_standard_legacy = 0x7f03000c;
        public static int wifi_standard_wigig = 0x7f03000d;
    }

    public static final class style {
        private style() {}
        public static int AppTheme = 0x7f040000;
    }

    public static final class xml {
        private xml() {}
        public static int locales_config = 0x7f050000;
    }
}
