package com.ellanex.rutas.dev;

public final class R {
    private R() {}

    public static final class color {
        public static int ic_launcher_background = 2131034221;
        public static int rutas_launcher_background = 2131035059;

        private color() {}
    }

    public static final class drawable {
        public static int ic_launcher_background = 2131165354;
        public static int ic_launcher_foreground = 2131165355;
        public static int rutas_launcher_foreground = 2131165439;
        public static int rutas_logo = 2131165440;
        public static int splash = 2131165441;

        private drawable() {}
    }

    public static final class layout {
        public static int activity_main = 2131427358;

        private layout() {}
    }

    public static final class mipmap {
        public static int ic_launcher = 2131558401;
        public static int ic_launcher_foreground = 2131558402;
        public static int ic_launcher_round = 2131558403;
        public static int rutas_launcher = 2131558405;
        public static int rutas_launcher_round = 2131558406;

        private mipmap() {}
    }

    public static final class string {
        public static int app_name = 2131689500;
        public static int custom_url_scheme = 2131689536;
        public static int package_name = 2131689653;
        public static int title_activity_main = 2131689666;

        private string() {}
    }

    public static final class style {
        public static int AppTheme = 2131755019;
        public static int AppTheme_NoActionBar = 2131755020;
        public static int AppTheme_NoActionBarLaunch = 2131755021;

        private style() {}
    }

    public static final class xml {
        public static int config = 2131886080;
        public static int file_paths = 2131886081;
        public static int local_test_network = 2131886083;
        public static int update_paths = 2131886088;

        private xml() {}
    }
}
