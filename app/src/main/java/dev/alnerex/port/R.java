package dev.alnerex.port;

public final class R {
    private R() {}

    public static final class mipmap {
        public static int ic_launcher = 0x7f010000;
        public static int ic_launcher_background = 0x7f010001;
        public static int ic_launcher_foreground = 0x7f010002;
        public static int ic_launcher_monochrome = 0x7f010003;
        private mipmap() {}
    }

    public static final class string {
        public static int app_name = 0x7f020000;
        private string() {}
    }

    public static final class xml {
        public static int game_mode_config = 0x7f030000;
        private xml() {}
    }
}
