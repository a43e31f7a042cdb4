package llc.rayline.app;

public final class R {
    private R() {}

    public static final class drawable {
        private drawable() {}
        public static int ic_stat_ray = 0x7f040000;
    }

    public static final class mipmap {
        private mipmap() {}
        public static int ic_launcher = 0x7f080000;
        public static int ic_launcher_foreground = 0x7f080001;
        public static int ic_launcher_monochrome = 0x7f080002;
    }

    public static final class color {
        private color() {}
        public static int bg = 0x7f020000;
        public static int mint = 0x7f020002;
        public static int icon_bg = 0x7f020001;
    }

    public static final class style {
        private style() {}
        public static int Theme_Rayline = 0x7f0b0005;
    }
}
