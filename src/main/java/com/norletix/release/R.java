package com.norletix.release;

public final class R {
    private R() {
    }

    public static final class color {
        public static int splash_background = 0x7f05006f;

        private color() {
        }
    }

    public static final class drawable {
        public static int app_start_bg = 0x7f070059;
        public static int launch_background = 0x7f070080;
        public static int splash_empty_icon = 0x7f070094;

        private drawable() {
        }
    }

    public static final class mipmap {
        public static int ic_launcher = 0x7f0c0000;

        private mipmap() {
        }
    }

    public static final class style {
        public static int LaunchTheme = 0x7f0f00a2;
        public static int NormalTheme = 0x7f0f00a3;

        private style() {
        }
    }
}
