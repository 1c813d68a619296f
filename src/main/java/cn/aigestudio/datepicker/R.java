package cn.aigestudio.datepicker;

public final class R {
    private R() {
    }


    public static final class color {
        public static final int aigestudio_datepicker_aquamarine = 2131099674;

        private color() {
        }
    }

    public static final class drawable {
        public static final int ic_arrow_back_black_24dp = 2131230925;
        public static final int ic_arrow_forward_black_24dp = 2131230927;

        private drawable() {
        }
    }
}
