package com.pelberia.vpn;

// Идентификаторы ресурсов приложения.
public final class R {
    public static final class mipmap {
        public static final int ic_launcher=0x7f010000,ic_launcher_round=0x7f010004,
            ic_launcher_mono=0x7f010003,ic_launcher_fg=0x7f010002,ic_launcher_bg=0x7f010001;
    }
    public static final class string {
        public static final int app_name=0x7f020000,channel_name=0x7f020001,notif_title=0x7f020002;
    }
    public static final class style {
        public static final int AppTheme=0x7f030000;
    }
}
