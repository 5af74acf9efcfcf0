package com.norteno.tv;

public final class R {
    private R() {}

    public static final class string {
        private string() {}
        public static int app_name = 0x7f0c0001;
    }

    public static final class color {
        private color() {}
        public static int purple_200 = 0x7f030011;
        public static int purple_500 = 0x7f030012;
        public static int purple_700 = 0x7f030013;
        public static int teal_200 = 0x7f030015;
        public static int teal_700 = 0x7f030016;
        public static int black = 0x7f030002;
        public static int white = 0x7f030019;
    }

    public static final class drawable {
        private drawable() {}

        public static int logo = 0x7f05005f;
        public static int logo_norteno_play = 0x7f050060;
        public static int banner_norteno_play = 0x7f050002;
        public static int bg_main = 0x7f050004;
        public static int bg_home_cinema = 0x7f050003;
        public static int card_movies = 0x7f050005;
        public static int card_series = 0x7f050006;
        public static int card_tv_live = 0x7f050007;

        public static int ic_launcher_background = 0x7f05005d;
        public static int ic_launcher_foreground = 0x7f05005e;

        public static int norteno_logo = 0x7f05006e;
    }

    public static final class mipmap {
        private mipmap() {}
        public static int ic_launcher = 0x7f0a0000;
        public static int ic_launcher_foreground = 0x7f0a0001;
        public static int ic_launcher_round = 0x7f0a0002;
    }

    public static final class xml {
        private xml() {}
        public static int data_extraction_rules = 0x7f0f0001;
        public static int backup_rules = 0x7f0f0000;
    }
}
