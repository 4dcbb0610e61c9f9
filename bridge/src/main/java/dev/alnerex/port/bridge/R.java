package dev.alnerex.port.bridge;

public final class R {
    private R() {}

    public static final class drawable {
        private drawable() {}
        public static int tv_banner = 0x7f010000;
    }

    public static final class mipmap {
        private mipmap() {}
        public static int ic_launcher = 0x7f020000;
        public static int ic_launcher_background = 0x7f020001;
        public static int ic_launcher_foreground = 0x7f020002;
        public static int ic_launcher_monochrome = 0x7f020003;
    }

    public static final class string {
        private string() {}
        public static int app_name = 0x7f030000;
        public static int bridge_from = 0x7f030001;
    }

    public static final class xml {
        private xml() {}
        public static int backup_rules = 0x7f040000;
        public static int data_extraction_rules = 0x7f040001;
    }
}
