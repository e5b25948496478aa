package com.norralix.game2048w;

public final class R {
    private R() {
    }

    public static final class xml {
        private xml() {
        }

        public static int wearable_app_desc = 0x7f0c0000;
    }

    public static final class drawable {
        public static int backbtn = 0x7f040000;
        public static int ic_launcher_2048 = 0x7f010001;
        public static int icon = 0x7f040007;
        public static int newbtn = 0x7f040008;

        private drawable() {
        }
    }

    public static final class raw {
        private raw() {
        }

        public static int wear = 0x7f080000;
    }

    public static final class string {
        public static int app_name = 0x7f090001;

        private string() {
        }
    }

    public static final class style {
        public static int AppTheme = 0x7f0a0000;

        private style() {
        }
    }

    public static final class layout {
        public static int main = 0x7f070003;

        private layout() {
        }
    }

    public static final class id {
        public static int linearLayout = 0x7f050033;

        private id() {
        }
    }
}
