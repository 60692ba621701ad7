package eu.welbevan.provenienz;

/** Application-level resource IDs (mirrors what aapt would generate). */
public final class R {

    private R() { }

    public static final class string {
        public static int app_name = 2131689502;
        public static int teilen_label = 2131689731;

        private string() { }
    }

    public static final class color {
        public static int hintergrund = 2131034207;
        public static int symbol_grund = 2131035055;

        private color() { }
    }

    public static final class mipmap {
        public static int ic_launcher = 2131558400;
        public static int ic_launcher_round = 2131558401;

        private mipmap() { }
    }

    public static final class drawable {
        public static int ic_launcher_foreground = 2131165330;

        private drawable() { }
    }

    public static final class style {
        public static int Theme_Provenienz = 2131755708;

        private style() { }
    }

    public static final class xml {
        public static int file_paths = 2131886080;
        public static int keine_sicherung = 2131886081;

        private xml() { }
    }
}
