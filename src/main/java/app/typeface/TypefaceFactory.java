package app.typeface;

import android.content.Context;
import android.graphics.Typeface;

import app.font.FontResult;

// Builds a typeface from fetched fonts.
public final class TypefaceFactory {
    private TypefaceFactory() {
    }

    // The first font fetched without error, in the given style; null when none can be read.
    public static Typeface create(Context context, FontResult[] fonts, int style) {
        for (FontResult font : fonts) {
            if (font.statusCode == 0) {
                try {
                    return Typeface.create(Typeface.createFromFile(font.path), style);
                } catch (RuntimeException e) {
                    return null;
                }
            }
        }
        return null;
    }
}
