package it.dortalin.miao;

public final class R {
    private R() {}
    public static final class xml {
        private xml() {}
        public static int percorsifile = 0x7f0f0000;
    }
    public static final class style {
        private style() {}
        public static int TemaMiao = 0x7f0d00c0;
    }
    public static final class mipmap {
        private mipmap() {}
        public static int ic_launcher = 0x7f0b0000;
    }
    public static final class drawable {
        private drawable() {}
        public static int logo = 0x7f060064;
    }
    public static final class color {
        private color() {}
        public static int sfondoavvio = 0x7f040050;
    }
}
