/*
 * Holds integer resource identifiers: one extra-data id, and an attribute array whose named index
 * constants point into it.
 */
package com.zenrelia.font.ids;

public final class FontResources {

    public static final class FontExtraData {
        public static final int flFontsExtraData = 2131361960;
    }

    public static final class FontStyleable {

        /**
         * Each index constant below must equal its element's position here, so reordering or
         * inserting entries means renumbering them.
         */
        public static final int[] Fonts = { 16842903, 2130968811, 2130968812, 2130968813 };

        public static final int Fonts_android_textStyle = 0;
        public static final int Fonts_flBorderColor = 1;
        public static final int Fonts_flBorderWidth = 2;
        public static final int Fonts_flFont = 3;

    }
}
