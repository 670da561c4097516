package art.dinkel.sabai;

public final class R {
    private R() {}
    
    public static final class drawable {
        private drawable() {}
        public static int ic_sabai = 0x7f040007;
    }
    
    public static final class string {
        private string() {}
        public static int privacy = 0x7f0b0000;
    }
    
    public static final class xml {
        private xml() {}
        public static int data_extraction_rules = 0x7f0c0000;
        public static int file_paths = 0x7f0c0001;
    }
}
