package ru.ixvotec.wastelandplayer;

public final class R {
    private R() {
    }

    public static final class string {
        private string() {
        }

        public static int app_name = 0x7f080001;
        public static int retry = 0x7f08002c;
        public static int interface_error = 0x7f080024;
        public static int starting = 0x7f08002d;
        public static int webview_hint = 0x7f08002f;
        public static int playback_channel = 0x7f08002b;
    }

    public static final class id {
        private id() {
        }

        public static int root = 0x7f050042;
        public static int webview = 0x7f050059;
        public static int loading = 0x7f050037;
        public static int error_panel = 0x7f05002e;
        public static int retry = 0x7f05003f;
    }

    public static final class layout {
        private layout() {
        }

        public static int activity_main = 0x7f070000;
    }

    public static final class drawable {
        private drawable() {
        }

        public static int ic_launcher = 0x7f040006;
        public static int ic_notification = 0x7f040007;
    }

    public static final class style {
        private style() {
        }

        public static int AppTheme = 0x7f090000;
    }

    public static final class xml {
        private xml() {
        }

        public static int data_extraction_rules = 0x7f0b0000;
    }
}
