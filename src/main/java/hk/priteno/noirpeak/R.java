package hk.priteno.noirpeak;

public final class R {
    private R() {
    }

    public static final class color {
        public static int ic_launcher_background;

        private color() {
        }

        static {
            ic_launcher_background = 2131034208;
        }
    }

    public static final class drawable {
        public static int ic_launcher_background;
        public static int ic_launcher_foreground;
        public static int splash;

        private drawable() {
        }

        static {
            ic_launcher_background = 2131165363;
            ic_launcher_foreground = 2131165364;
            splash = 2131165382;
        }
    }

    public static final class layout {
        public static int activity_main;

        private layout() {
        }

        static {
            activity_main = 2131427356;
        }
    }

    public static final class mipmap {
        public static int ic_launcher;
        public static int ic_launcher_foreground;
        public static int ic_launcher_round;

        private mipmap() {
        }

        static {
            ic_launcher = 2131558400;
            ic_launcher_foreground = 2131558401;
            ic_launcher_round = 2131558402;
        }
    }

    public static final class string {
        public static int app_name;
        public static int custom_url_scheme;
        public static int package_name;
        public static int title_activity_main;

        private string() {
        }

        static {
            app_name = 2131689501;
            custom_url_scheme = 2131689540;
            package_name = 2131689562;
            title_activity_main = 2131689574;
        }
    }

    public static final class style {
        public static int AppTheme;
        public static int AppTheme_NoActionBar;
        public static int AppTheme_NoActionBarLaunch;

        private style() {
        }

        static {
            AppTheme = 2131755013;
            AppTheme_NoActionBar = 2131755014;
            AppTheme_NoActionBarLaunch = 2131755015;
        }
    }

    public static final class xml {
        public static int config;
        public static int file_paths;

        private xml() {
        }

        static {
            config = 2131886080;
            file_paths = 2131886081;
        }
    }
}
