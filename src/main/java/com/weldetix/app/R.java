package com.weldetix.app;

public final class R {

    public static final class drawable {
        public static int ic_launcher_foreground = 2130968582;
        private drawable() {}
    }

    public static final class mipmap {
        public static int ic_launcher = 2131230720;
        private mipmap() {}
    }

    public static final class xml {
        public static int tts_engine = 2131492864;
        private xml() {}
    }

    public static final class string {
        public static int app_name = 2131296257;
        public static int tts_service_label = 2131296343;
        private string() {}
    }

    public static final class style {
        public static int Theme_WeldeTix = 2131361802;
        private style() {}
    }

    private R() {}
}
