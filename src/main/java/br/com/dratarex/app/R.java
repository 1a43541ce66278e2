package br.com.dratarex.app;

public final class R {
    private R() {
    }

    public static final class color {
        public static int dratarex_orange = 2131099718;

        private color() {
        }
    }

    public static final class drawable {
        public static int banco_central = 2131230806;
        public static int brand_original = 2131230807;
        public static int google_g = 2131230820;
        public static int ic_account_balance_wallet = 2131230821;
        public static int ic_add = 2131230822;
        public static int ic_arrow_back = 2131230823;
        public static int ic_arrow_forward = 2131230824;
        public static int ic_check_circle = 2131230831;
        public static int ic_close = 2131230832;
        public static int ic_dark_mode = 2131230833;
        public static int ic_fingerprint = 2131230834;
        public static int ic_grid_view = 2131230835;
        public static int ic_home = 2131230836;
        public static int ic_info = 2131230837;
        public static int ic_light_mode = 2131230838;
        public static int ic_location_on = 2131230839;
        public static int ic_logout = 2131230840;
        public static int ic_person = 2131230841;
        public static int ic_qr_code_2 = 2131230842;
        public static int ic_receipt_long = 2131230843;
        public static int ic_refresh = 2131230844;
        public static int ic_settings = 2131230845;
        public static int ic_shield = 2131230846;
        public static int ic_storefront = 2131230847;
        public static int ic_visibility = 2131230848;
        public static int ic_visibility_off = 2131230849;
        public static int ic_volume_up = 2131230850;
        public static int launcher_foreground = 2131230852;
        public static int launcher_original = 2131230853;
        public static int login_dark = 2131230854;
        public static int login_light = 2131230855;
        public static int mercado_pago = 2131230856;
        public static int dratarex_mark = 2131230857;
        public static int dratarex_splash = 2131230858;
        public static int pix = 2131230872;
        public static int service_99 = 2131230873;
        public static int service_ifood = 2131230874;
        public static int service_indrive = 2131230875;
        public static int service_keeta = 2131230876;
        public static int service_uber = 2131230877;
        public static int setup_pin_mascot = 2131230878;

        private drawable() {
        }
    }

    public static final class font {
        public static int nunito = 2131296256;

        private font() {
        }
    }

    public static final class mipmap {
        public static int ic_launcher = 2131623936;

        private mipmap() {
        }
    }

    public static final class raw {
        public static int payment_bell = 2131689472;
        public static int payment_digital = 2131689473;
        public static int payment_soft = 2131689474;

        private raw() {
        }
    }

    public static final class style {
        public static int Theme_DratarexPay = 2131820821;

        private style() {
        }
    }

    public static final class xml {
        public static int file_paths = 2131951616;

        private xml() {
        }
    }
}
