package com.fenrofen.app;

public final class R {
    private R() {}

    public static final class color {
        private color() {}
        public static int tv365_bg = 2131034885;
        public static int tv365_header = 2131034886;
        public static int tv365_primary = 2131034887;
        public static int tv365_text = 2131034888;
    }

    public static final class drawable {
        private drawable() {}
        public static int app_icon = 2131165303;
        public static int channel_badge_bg = 2131165314;
    }

    public static final class id {
        private id() {}
        public static int channelBadge = 2131230817;
        public static int fullscreenContainer = 2131230896;
        public static int mainContent = 2131230936;
        public static int openExternalButton = 2131231011;
        public static int progressBar = 2131231043;
        public static int reloadButton = 2131231049;
        public static int titleText = 2131231146;
        public static int webView = 2131231175;
    }

    public static final class layout {
        private layout() {}
        public static int activity_main = 2131427356;
    }

    public static final class string {
        private string() {}
        public static int app_name = 2131623964;
        public static int load_failed = 2131623991;
        public static int open_in_browser = 2131624092;
        public static int reload = 2131624098;
        public static int update_later = 2131624106;
        public static int update_now = 2131624107;
        public static int update_title = 2131624108;
    }

    public static final class style {
        private style() {}
        public static int Theme_MultiSiteShell = 2131690100;
    }

    public static final class xml {
        private xml() {}
        public static int network_security_config = 2131820544;
    }
}
