package com.example.gsurf_attendance_mark_10;

public final class R {
    private R() {
    }

    public static final class dimen {
        public static int fab_margin = 2131099792;

        private dimen() {
        }
    }

    public static final class drawable {
        public static int gsurf_logo = 2131165340;
        public static int ic_launcher_background = 2131165345;
        public static int ic_launcher_foreground = 2131165346;
        public static int ic_launcher_logo = 2131165347;

        private drawable() {
        }
    }

    public static final class mipmap {
        public static int ic_launcher = 2131623936;
        public static int ic_launcher_round = 2131623937;

        private mipmap() {
        }
    }

    public static final class navigation {
        public static int nav_graph = 2131689472;

        private navigation() {
        }
    }

    public static final class string {
        public static int action_settings = 2131820571;
        public static int app_name = 2131820573;
        public static int first_fragment_label = 2131820609;
        public static int lorem_ipsum = 2131820613;
        public static int next = 2131820716;
        public static int previous = 2131820722;
        public static int second_fragment_label = 2131820727;

        private string() {
        }
    }

    public static final class id {
        public static int FirstFragment = 2131230725;
        public static int SecondFragment = 2131230733;
        public static int action_FirstFragment_to_SecondFragment = 2131230773;
        public static int action_SecondFragment_to_FirstFragment = 2131230774;
        public static int action_settings = 2131230791;
        public static int btnChangeName = 2131230826;
        public static int btnSaveName = 2131230827;
        public static int btnTakePhoto = 2131230828;
        public static int button_first = 2131230830;
        public static int button_second = 2131230831;
        public static int editTextName = 2131230905;
        public static int imageLogo = 2131230954;
        public static int imageView = 2131230955;
        public static int nav_graph = 2131231040;
        public static int nav_host_fragment_content_main = 2131231042;
        public static int punchGroup = 2131231098;
        public static int radioGroup = 2131231100;
        public static int radioLogin = 2131231101;
        public static int radioLogout = 2131231102;
        public static int textNameHeading = 2131231194;
        public static int textStatus = 2131231198;
        public static int textview_first = 2131231209;
        public static int textview_second = 2131231210;

        private id() {
        }
    }

    public static final class layout {
        public static int activity_main = 2131427356;
        public static int content_main = 2131427357;
        public static int fragment_first = 2131427374;
        public static int fragment_second = 2131427375;

        private layout() {
        }
    }

    public static final class menu {
        public static int menu_main = 2131558400;

        private menu() {
        }
    }

    public static final class xml {
        public static int backup_rules = 2132017152;
        public static int data_extraction_rules = 2132017153;
        public static int file_paths = 2132017154;
        public static int network_security_config = 2132017155;

        private xml() {
        }
    }

    public static final class color {
        public static int black = 2131034145;
        public static int white = 2131034865;

        private color() {
        }
    }

    public static final class style {
        public static int Base_Theme_Gsurf_attendance_mark_10 = 2131886169;
        public static int Base_Theme_gsurf_attendance_mark_10 = 2131886201;
        public static int Theme_Gsurf_attendance_mark_10 = 2131886633;
        public static int Theme_gsurf_attendance_mark_10 = 2131886708;

        private style() {
        }
    }
}
