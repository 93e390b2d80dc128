package com.example.tvmate;

public final class R {

    private R() {
    }

    public static final class color {
        public static int triska_blue = 2131100429;
        public static int triska_gold = 2131100430;
        public static int triska_gold_dark = 2131100431;
        public static int triska_navy = 2131100432;
        public static int triska_navy_dark = 2131100433;
        public static int triska_navy_darkest = 2131100434;
        public static int triska_navy_light = 2131100435;
        public static int triska_white = 2131100436;
        private color() {
        }
    }

    public static final class drawable {
        public static int ic_fullscreen = 2131230946;
        public static int ic_fullscreen_exit = 2131230947;
        public static int ic_launcher_background = 2131230949;
        public static int ic_launcher_foreground = 2131230950;
        public static int ic_volume_off = 2131230959;
        public static int ic_volume_up = 2131230960;
        public static int triskatv_icon = 2131231038;
        private drawable() {
        }
    }

    public static final class id {
        public static int channelNameText = 2131361906;
        public static int controlsBar = 2131361928;
        public static int descriptionText = 2131361944;
        public static int fullscreenButton = 2131362054;
        public static int infoScroll = 2131362083;
        public static int muteButton = 2131362164;
        public static int nextText = 2131362175;
        public static int nowText = 2131362184;
        public static int playerFrame = 2131362218;
        public static int playerView = 2131362219;
        public static int statusText = 2131362295;
        public static int volumeSeekBar = 2131362368;
        private id() {
        }
    }

    public static final class layout {
        public static int activity_player = 2131558428;
        private layout() {
        }
    }

    public static final class mipmap {
        public static int ic_launcher = 2131689472;
        public static int ic_launcher_round = 2131689473;
        private mipmap() {
        }
    }

    public static final class string {
        public static int app_name = 2131820572;
        public static int player_error_no_url = 2131820822;
        public static int player_error_playback = 2131820823;
        public static int player_fullscreen = 2131820824;
        public static int player_loading = 2131820825;
        public static int player_mute = 2131820826;
        private string() {
        }
    }

    public static final class style {
        public static int Theme_App_Starting = 2131886652;
        public static int Theme_TVMate = 2131886761;
        private style() {
        }
    }

    public static final class xml {
        public static int file_paths = 2132017152;
        public static int network_security_config = 2132017153;
        private xml() {
        }
    }
}
