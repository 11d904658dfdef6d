package com.elmeza.member;

public final class R {
    private R() {}

    public static final class color {
        private color() {}
        public static int brand = 0x7f050021;
        public static int brand_dark = 0x7f050022;
        public static int ic_launcher_background = 0x7f050040;
        public static int page_bg = 0x7f05004f;
    }

    public static final class drawable {
        private drawable() {}
        public static int ic_launcher_logo = 0x7f07006c;
        public static int ic_notification = 0x7f07006d;
        public static int splash = 0x7f07007a;
        public static int splash_logo = 0x7f07007b;
    }

    public static final class id {
        private id() {}
        public static int btn_retry = 0x7f080044;
        public static int no_internet = 0x7f08006d;
        public static int progress_bar = 0x7f080076;
        public static int splash_cover = 0x7f080091;
        public static int swipe_refresh = 0x7f080099;
        public static int webview = 0x7f0800bb;
    }

    public static final class layout {
        private layout() {}
        public static int activity_main = 0x7f0b001c;
    }

    public static final class mipmap {
        private mipmap() {}
        public static int ic_launcher = 0x7f0c0000;
        public static int ic_launcher_round = 0x7f0c0001;
    }

    public static final class string {
        private string() {}
        public static int app_name = 0x7f0d001c;
        public static int cannot_download = 0x7f0d001d;
        public static int cannot_open_file = 0x7f0d001e;
        public static int new_version = 0x7f0d0031;
        public static int no = 0x7f0d0032;
        public static int no_app = 0x7f0d0033;
        public static int no_internet_body = 0x7f0d0034;
        public static int no_internet_title = 0x7f0d0035;
        public static int ok = 0x7f0d0036;
        public static int org_name = 0x7f0d0037;
        public static int press_back_again = 0x7f0d0038;
        public static int retry = 0x7f0d0039;
        public static int yes = 0x7f0d003c;
    }

    public static final class style {
        private style() {}
        public static int AppTheme = 0x7f0e0005;
        public static int AppTheme_Launch = 0x7f0e0006;
    }

    public static final class xml {
        private xml() {}
        public static int network_security = 0x7f100000;
        public static int share_paths = 0x7f100001;
    }
}
