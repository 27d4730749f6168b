package jp.co.daldaro.android.unbads;

/**
 * Automatically generated file. DO NOT MODIFY
 */
public final class R {
    private R() {}

    public static final class color {
        private color() {}

        public static final int unbads_black50 = 0x7f0500bf;
        public static final int unbads_cyan50 = 0x7f0500c0;
        public static final int unbads_magenta50 = 0x7f0500c1;
        public static final int unbads_white50 = 0x7f0500c2;
        public static final int unbads_yellow50 = 0x7f0500c3;
    }

    public static final class drawable {
        private drawable() {}

        public static final int img_unbads_bg_land = 0x7f070113;
        public static final int img_unbads_bg_port = 0x7f070114;
        public static final int img_unbads_btn_back = 0x7f070115;
        public static final int img_unbads_btn_back_1 = 0x7f070116;
        public static final int img_unbads_btn_back_2 = 0x7f070117;
        public static final int img_unbads_btn_more = 0x7f070118;
        public static final int img_unbads_btn_more_1 = 0x7f070119;
        public static final int img_unbads_btn_more_2 = 0x7f07011a;
        public static final int img_unbads_btn_next = 0x7f07011b;
        public static final int img_unbads_btn_next_1 = 0x7f07011c;
        public static final int img_unbads_btn_next_2 = 0x7f07011d;
        public static final int img_unbads_head = 0x7f07011e;
        public static final int img_unbads_iconbg = 0x7f07011f;
        public static final int img_unbads_iconcover = 0x7f070120;
        public static final int img_unbads_newicon = 0x7f070121;
    }

    public static final class layout {
        private layout() {}

        public static final int unbads_activity_multi = 0x7f0c0062;
        public static final int unbads_activity_single = 0x7f0c0063;
    }

    public static final class id {
        private id() {}

        public static final int btn01 = 0x7f09009a;
        public static final int btnClose = 0x7f09009b;
        public static final int btnNext = 0x7f09009c;
        public static final int btnShowAll = 0x7f09009d;
        public static final int headView = 0x7f0900d4;
        public static final int view01 = 0x7f090167;
        public static final int view02 = 0x7f090168;
        public static final int view03 = 0x7f090169;
        public static final int view04 = 0x7f09016a;
        public static final int view05 = 0x7f09016b;
        public static final int view06 = 0x7f09016c;
        public static final int view07 = 0x7f09016d;
        public static final int view08 = 0x7f09016e;
        public static final int view09 = 0x7f09016f;
    }
}
