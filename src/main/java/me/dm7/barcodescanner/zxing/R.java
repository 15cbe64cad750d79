package me.dm7.barcodescanner.zxing;

public final class R {
    private R() {}

    public static final class attr {
        private attr() {}

        public static final int borderAlpha = 2130903106;
        public static final int borderColor = 2130903107;
        public static final int borderLength = 2130903108;
        public static final int borderWidth = 2130903109;
        public static final int cornerRadius = 2130903157;
        public static final int finderOffset = 2130903189;
        public static final int laserColor = 2130903223;
        public static final int laserEnabled = 2130903224;
        public static final int maskColor = 2130903251;
        public static final int roundedCorner = 2130903301;
        public static final int shouldScaleToFill = 2130903319;
        public static final int squaredFinder = 2130903329;
    }

    public static final class color {
        private color() {}

        public static final int viewfinder_border = 2131034241;
        public static final int viewfinder_laser = 2131034242;
        public static final int viewfinder_mask = 2131034243;
    }

    public static final class integer {
        private integer() {}

        public static final int viewfinder_border_length = 2131296265;
        public static final int viewfinder_border_width = 2131296266;
    }

    public static final class styleable {
        private styleable() {}

        public static final int[] BarcodeScannerView = {
            2130903106,
            2130903107,
            2130903108,
            2130903109,
            2130903157,
            2130903189,
            2130903223,
            2130903224,
            2130903251,
            2130903301,
            2130903319,
            2130903329
        };
        public static final int BarcodeScannerView_borderAlpha = 0;
        public static final int BarcodeScannerView_borderColor = 1;
        public static final int BarcodeScannerView_borderLength = 2;
        public static final int BarcodeScannerView_borderWidth = 3;
        public static final int BarcodeScannerView_cornerRadius = 4;
        public static final int BarcodeScannerView_finderOffset = 5;
        public static final int BarcodeScannerView_laserColor = 6;
        public static final int BarcodeScannerView_laserEnabled = 7;
        public static final int BarcodeScannerView_maskColor = 8;
        public static final int BarcodeScannerView_roundedCorner = 9;
        public static final int BarcodeScannerView_shouldScaleToFill = 10;
        public static final int BarcodeScannerView_squaredFinder = 11;
    }
}
