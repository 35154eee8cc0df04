package dji.v5.core;

public final class R {
    private R() { }
    public static final class xml {
        public static int accessory_filter = 2131951616;
        private xml() { }
    }

    public static final class drawable {
        public static int indoorpointing_canpass = 2131165344;

        public static int lut = 2131165345;

        public static int lut_dlog_m = 2131165346;
        private drawable() { }
    }
    
    public static final class id {
        public static int bt_close = 2131230819;
    
        public static int webview = 2131231244;
    
        private id() { }
    }
    
    public static final class layout {
        public static int dji_dialog_login = 2131427375;
        private layout() { }
    }
    
    public static final class raw {
        public static int hms2sdkcode = 2131689472;
        public static int iframe_1280x720_p4 = 2131689473;
        public static int iframe_1440x1088_wm620 = 2131689474;
        public static int iframe_1632x1080_wm620 = 2131689475;
        public static int iframe_1920x1024_wm620 = 2131689476;
        public static int iframe_1920x1088_wm620 = 2131689477;
        public static int iframe_1920x800_wm620 = 2131689478;
        public static int iframe_p4p_1344x720 = 2131689479;
        public static int iframe_p4p_720_16x9 = 2131689480;
        public static int iframe_p4p_720_3x2 = 2131689481;
        public static int iframe_p4p_720_4x3 = 2131689482;
        public static int out_mock = 2131689483;
        public static int overexposure = 2131689484;

        private raw() { }
    }
}
