// Stand-in for media3's Cue: a subtitle text or image.
package androidx.media3.common.text;

import android.graphics.Bitmap;
import android.text.Layout;

public final class Cue {
    public final CharSequence text;
    public final Layout.Alignment textAlignment;
    /** Image cues come only from decoded image subtitles, which the plain player does not decode. */
    public final Bitmap bitmap = null;

    private Cue(CharSequence text, Layout.Alignment textAlignment) {
        this.text = text;
        this.textAlignment = textAlignment;
    }

    public static final class Builder {
        private CharSequence text;
        private Layout.Alignment textAlignment;

        public Builder setText(CharSequence value) {
            text = value;
            return this;
        }

        public Builder setTextAlignment(Layout.Alignment value) {
            textAlignment = value;
            return this;
        }

        public Cue build() {
            return new Cue(text, textAlignment);
        }
    }
}
