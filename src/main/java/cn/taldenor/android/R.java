package cn.taldenor.android;

public final class R {
    public static final class drawable {
        public static final int ic_back = 0x7f010000;
        public static final int ic_immersive = 0x7f010001;
        public static final int ic_notification = 0x7f010002;
        public static final int logo = 0x7f010003;
    }

    public static final class style {
        public static final int AppTheme = 0x7f020000;
    }

    public static final class xml {
        public static final int network_security_config = 0x7f030000;
    }
}
