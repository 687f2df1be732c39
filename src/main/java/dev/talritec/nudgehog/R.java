package dev.talritec.nudgehog;

public final class R {
    private R() {}

    public static final class color {
        private color() {}

        public static int black = 0x7f050021;
        public static int nudgeBlue = 0x7f0502d2;
        public static int nudgeBrown = 0x7f0502d3;
        public static int nudgeCream = 0x7f0502d4;
        public static int nudgeGray = 0x7f0502d5;
        public static int nudgeGreen = 0x7f0502d6;
        public static int nudgeHighlight = 0x7f0502d7;
        public static int nudgeInk = 0x7f0502d8;
        public static int nudgeRed = 0x7f0502d9;
        public static int nudgeShadow = 0x7f0502da;
        public static int nudgeYellow = 0x7f0502db;
    }

    public static final class dimen {
        private dimen() {}

        public static int button_size = 0x7f060052;
    }

    public static final class drawable {
        private drawable() {}

        public static int ab = 0x7f070029;
        public static int alarm_clock = 0x7f070079;
        public static int badge_circle = 0x7f07007c;
        public static int clockhand = 0x7f070085;
        public static int dismiss_icon = 0x7f07008b;
        public static int hour_hand = 0x7f07008c;
        public static int hour_hand2 = 0x7f07008d;
        public static int ic_launcher_background = 0x7f070098;
        public static int ic_launcher_foreground = 0x7f070099;
        public static int ic_notification = 0x7f0700a1;
        public static int moon = 0x7f0700b9;
        public static int sun = 0x7f0700ed;
    }

    public static final class id {
        private id() {}

        public static int cardView = 0x7f08005b;
        public static int carousel = 0x7f08005c;
        public static int clockView = 0x7f08006b;
        public static int drawingView = 0x7f080095;
        public static int main_nudge_box = 0x7f0800e0;
        public static int nudgeCarousel = 0x7f080129;
        public static int nudgeLayout = 0x7f08012a;
        public static int nudge_count = 0x7f08012b;
        public static int rootContainer = 0x7f080159;
        public static int textClock = 0x7f0801a5;
        public static int textDate = 0x7f0801a6;
    }

    public static final class layout {
        private layout() {}

        public static int activity_nudge_display = 0x7f0b001c;
        public static int carousel_layout = 0x7f0b001d;
        public static int main_layout = 0x7f0b0035;
        public static int nudge_card = 0x7f0b006a;
    }

    public static final class mipmap {
        private mipmap() {}

        public static int ic_launcher = 0x7f0d0000;
        public static int ic_launcher_foreground = 0x7f0d0001;
        public static int ic_launcher_round = 0x7f0d0002;
    }

    public static final class raw {
        private raw() {}

        public static int click = 0x7f0f0000;
        public static int click_003 = 0x7f0f0001;
        public static int pip = 0x7f0f0002;
        public static int power_up_6 = 0x7f0f0003;
        public static int power_up_6a = 0x7f0f0004;
        public static int power_up_6b = 0x7f0f0005;
        public static int purr2 = 0x7f0f0006;
        public static int purr3 = 0x7f0f0007;
        public static int purr5 = 0x7f0f0008;
        public static int select_003 = 0x7f0f0009;
        public static int squeak = 0x7f0f000a;
        public static int squeak1 = 0x7f0f000b;
        public static int squeak2 = 0x7f0f000c;
        public static int squeak3 = 0x7f0f000d;
        public static int squeak_tinkle = 0x7f0f000e;
    }

    public static final class string {
        private string() {}

        public static int app_name = 0x7f10001c;
    }

    public static final class style {
        private style() {}

        public static int Theme_Nudge = 0x7f110274;
    }

    public static final class xml {
        private xml() {}

        public static int backup_rules = 0x7f130000;
        public static int data_extraction_rules = 0x7f130001;
    }
}
