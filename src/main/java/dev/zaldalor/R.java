package dev.zaldalor;

public final class R {
    private R() {}

    public static final class drawable {
        public static int ic_module = 0x7f010000;

        private drawable() {}
    }

    public static final class string {
        public static int module_description = 0x7f020000;

        private string() {}
    }

    public static final class xml {
        public static int backup_rules = 0x7f030000;

        private xml() {}
    }
}
