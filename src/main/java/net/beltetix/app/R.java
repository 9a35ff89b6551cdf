package net.beltetix.app;

/** Generated resource references. */
public final class R {
    private R() {}

    public static final class drawable {
        private drawable() {}
        public static int ic_launcher_foreground = 0x7f070090;
    }

    public static final class color {
        private color() {}
        public static int ic_launcher_background = 0x7f05005f;
    }

    public static final class mipmap {
        private mipmap() {}
        public static int ic_launcher = 0x7f0d0000;
    }

    public static final class layout {
        private layout() {}
        public static int activity_main = 0x7f0b001c;
    }

    public static final class id {
        private id() {}
        public static int webView = 0x7f0801c0;
    }

    public static final class string {
        private string() {}
        public static int app_name = 0x7f0f001c;
    }

    public static final class style {
        private style() {}
        public static int Theme_BelteTix = 0x7f100227;
    }

    public static final class xml {
        private xml() {}
        public static int file_paths = 0x7f120000;
        public static int network_security_config = 0x7f120001;
    }
}
