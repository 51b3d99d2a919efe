// Stand-in for media3's SubtitleView: draws the cues it is given, above the bottom padding.
package androidx.media3.ui;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.view.View;

import androidx.media3.common.text.Cue;

import java.util.ArrayList;
import java.util.List;

public final class SubtitleView extends View {
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG);
    private List<Cue> cues = new ArrayList<>();
    private float bottomPaddingFraction = 0.08f;

    public SubtitleView(Context context) {
        super(context);
        paint.setColor(Color.WHITE);
        paint.setTextAlign(Paint.Align.CENTER);
    }

    public void setBottomPaddingFraction(float fraction) {
        bottomPaddingFraction = fraction;
        invalidate();
    }

    public void setCues(List<Cue> value) {
        // A null list throws here, unlike media3, which takes null as no cues.
        cues = new ArrayList<>(value);
        invalidate();
    }

    /** Cues stack upwards from the padding line, each centred; images keep their size up to the view's width. */
    @Override
    protected void onDraw(Canvas canvas) {
        float bottom = getHeight() * (1 - bottomPaddingFraction);
        // Text is a fixed eighteenth of the height here; media3 defaults to a fraction of 0.0533
        // and lets callers set size and style.
        paint.setTextSize(getHeight() / 18f);
        // Each cue's line, position, size and alignment are ignored here; media3 places cues by
        // those fields.
        for (int i = cues.size() - 1; i >= 0; i--) {
            Cue cue = cues.get(i);
            if (cue.bitmap != null) {
                float scale = Math.min(1f, getWidth() / (float) cue.bitmap.getWidth());
                float width = cue.bitmap.getWidth() * scale, height = cue.bitmap.getHeight() * scale;
                canvas.drawBitmap(cue.bitmap, null, new RectF((getWidth() - width) / 2, bottom - height,
                        (getWidth() + width) / 2, bottom), paint);
                bottom -= height;
            } else if (cue.text != null) {
                String[] lines = cue.text.toString().split("\n");
                for (int line = lines.length - 1; line >= 0; line--) {
                    canvas.drawText(lines[line], getWidth() / 2f, bottom - paint.descent(), paint);
                    bottom -= paint.getFontSpacing();
                }
            }
        }
    }
}
