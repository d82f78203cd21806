package fr.pelvevia.app;

public final class R {
    private R() {}

    public static final class color {
        public static int blanc   = 2130968578;
        public static int encre   = 2130968596;
        public static int orange  = 2130968599;
        public static int papier  = 2130968600;
        private color() {}
    }
    public static final class drawable {
        public static int ic_cible        = 2131099675;
        public static int ic_notification = 2131099676;
        public static int mascotte        = 2131099680;
        public static int mascotte_pouce  = 2131099681;
        private drawable() {}
    }
    public static final class mipmap {
        public static int ic_launcher = 2131361792;
        private mipmap() {}
    }
    public static final class string {
        public static int app_name        = 2131492867;
        public static int canal_alertes   = 2131492875;
        public static int default_web_client_id = 2131492899;
        public static int gcm_defaultSenderId   = 2131492905;
        public static int google_api_key                  = 2131492906;
        public static int google_app_id                   = 2131492907;
        public static int google_crash_reporting_api_key  = 2131492908;
        public static int google_storage_bucket           = 2131492909;
        public static int project_id                      = 2131492971;
        private string() {}
    }
    public static final class style {
        public static int Theme_Pelvevia = 2131558411;
        private style() {}
    }
    public static final class xml {
        public static int fichiers = 2131689472;
        private xml() {}
    }
}
