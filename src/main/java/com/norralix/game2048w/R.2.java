package com.norralix.game2048w;

public final class R {
	private R(){}
	
    public static final class drawable {
    	
        private drawable() {}

        public static int newbtn = 0x7f010003;
        public static int backbtn = 0x7f010000;
        public static int ic_launcher_2048 = 0x7f010001;
        public static int icon = 0x7f010002;
    }

    public static final class id {
        private id() {}

        public static int linearLayout = 0x7f020000;
    }

    public static final class layout {
        private layout() {}

        public static int main = 0x7f030000;
    }

    public static final class string {
        private string() {}

        public static int app_name = 0x7f040000;
    }

    
    public static final class style {
        private style() {}

        public static int AppTheme = 0x7f050000;
    }

}
