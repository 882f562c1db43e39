package com.ellatix.fqmusic;

public final class R {
    private R() {}
    public static final class color {
        private color() {}
        public static int black = 2130837506;
        public static int dark_gray = 2130837509;
        public static int gray_disabled = 2130837510;
        public static int ic_launcher_background = 2130837511;
        public static int light_gray = 2130837512;
        public static int purple_200 = 2130837517;
        public static int purple_500 = 2130837518;
        public static int purple_700 = 2130837519;
        public static int teal_200 = 2130837521;
        public static int teal_700 = 2130837522;
        public static int white = 2130837525;
    }
    public static final class drawable {
        private drawable() {}
        public static int donate = 2130968577;
        public static int ic_arrow_up = 2130968578;
        public static int ic_close = 2130968585;
        public static int ic_launcher_background = 2130968586;
        public static int ic_launcher_foreground = 2130968587;
        public static int ic_menu = 2130968598;
        public static int ic_more_vert = 2130968588;
        public static int ic_pause = 2130968589;
        public static int ic_play = 2130968590;
        public static int ic_repeat = 2130968591;
        public static int ic_repeat_one = 2130968592;
        public static int ic_shuffle = 2130968593;
        public static int ic_skip_next = 2130968594;
        public static int ic_skip_previous = 2130968595;
        public static int ic_volume = 2130968596;
        public static int ic_volume_mute = 2130968597;
        public static int seekbar_volume_progress = 2130968620;
        public static int volume_bar_progress = 2130968621;
    }
    public static final class id {
        private id() {}
        public static int btn_cancel = 2131034154;
        public static int btn_confirm = 2131034155;
        public static int progress_bar = 2131034184;
        public static int tv_content = 2131034206;
        public static int tv_title = 2131034207;
        public static int tv_version = 2131034208;
    }
    public static final class layout {
        private layout() {}
        public static int layout_info = 2131165187;
    }
    public static final class mipmap {
        private mipmap() {}
        public static int ic_launcher = 2131230720;
        public static int ic_launcher_foreground = 2131230721;
        public static int ic_launcher_round = 2131230722;
    }
    public static final class string {
        private string() {}
        public static int app_name = 2131296257;
        public static int play_mode_loop = 2131296348;
        public static int play_mode_shuffle = 2131296349;
        public static int play_mode_single = 2131296350;
    }
    public static final class style {
        private style() {}
        public static int Theme_FQMusic = 2131361807;
    }
    public static final class xml {
        private xml() {}
        public static int backup_rules = 2131492864;
        public static int data_extraction_rules = 2131492865;
        public static int file_paths = 2131492866;
        public static int network_security_config = 2131492867;
    }
}
