package com.zalnenix.sunshine;

/**
 * Resource identifiers.
 */
public final class R {

    private R() {
        // Utility class -- not meant to be instantiated.
    }

    /** Layout resource ids. */
    public static final class layout {
        private layout() {
        }

        /** The warning layout. */
        public static int warning = 2131165195;
    }

    /** View ids. */
    public static final class id {
        private id() {
        }

        /** The warning body view. */
        public static int warning_body = 2131034199;

        /** The warning confirm button. */
        public static int warning_ok = 2131034200;
    }

    /** String resource ids. */
    public static final class string {
        private string() {
        }

        /** The name of the application. */
        public static int app_name = 2131296257;

        /** The label of the monitor service. */
        public static int monitor_label = 2131296270;

        /** The description of the monitor service. */
        public static int monitor_description = 2131296269;

        /** The label of the warning's confirm button. */
        public static int warning_ok = 2131296272;

        /** The title of the warning. */
        public static int warning_title = 2131296273;
    }

    /** XML resource references. */
    public static final class xml {
        private xml() {
        }

        /** The data extraction rules. */
        public static int data_extraction_rules = 2131492864;

        /** The monitor service configuration. */
        public static int monitor_service = 2131492866;
    }

    /** Color resource ids. */
    public static final class color {
        private color() {
        }

        public static int cream = 2130837512;
    }

    /** Drawable resource ids. */
    public static final class drawable {
        private drawable() {
        }

        public static int ic_launcher_art = 2130968582;
        public static int warning_card = 2130968596;
    }

    /** Mipmap resource ids. */
    public static final class mipmap {
        private mipmap() {
        }

        public static int ic_launcher = 2131230720;
    }

    /** Style resource ids. */
    public static final class style {
        private style() {
        }

        public static int Theme_Sunshine = 2131361797;
    }
}
