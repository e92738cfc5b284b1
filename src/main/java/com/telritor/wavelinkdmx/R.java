package com.telritor.wavelinkdmx;

/** Application resource IDs. */
public final class R {
    private R() {}

    public static final class drawable {
        private drawable() {}
        public static int background = 0x7f070056;
        public static int launch_background = 0x7f070066;
        public static int splash = 0x7f070075;
    }

    public static final class mipmap {
        private mipmap() {}
        public static int ic_launcher = 0x7f0c0000;
    }

    public static final class style {
        private style() {}
        public static int LaunchTheme = 0x7f0e00a2;
        public static int NormalTheme = 0x7f0e00a3;
    }
}
