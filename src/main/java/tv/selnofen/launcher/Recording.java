/*
 * Wraps recorded drawing behind one interface so callers can record once and replay many times
 * with changing position, alpha and translation. create picks a hardware RenderNode on API 29 and
 * later. Otherwise it uses a Picture whose subclass stores those properties itself and applies
 * them at draw time. Callers record between beginRecording and endRecording, then set properties
 * and call draw as often as needed.
 */
package tv.selnofen.launcher;

import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Picture;
import android.graphics.RenderNode;
import android.os.Build;

/** Recorded drawing: a RenderNode on API 29+, otherwise a Picture. */
abstract class Recording {
    static Recording create(String name) {
        return Build.VERSION.SDK_INT >= 29 ? new Node(name) : new Pic();
    }

    abstract Canvas beginRecording(int width, int height);

    abstract void endRecording();

    abstract void setPosition(int left, int top, int right, int bottom);

    abstract void setUseCompositingLayer(boolean enabled, Paint paint);

    abstract void setAlpha(float alpha);

    abstract void setTranslationX(float x);

    abstract void setTranslationY(float y);

    abstract void draw(Canvas canvas);

    private static final class Node extends Recording {
        private final RenderNode node;

        Node(String name) {
            node = new RenderNode(name);
        }

        @Override Canvas beginRecording(int width, int height) { return node.beginRecording(width, height); }
        @Override void endRecording() { node.endRecording(); }

        @Override void setPosition(int left, int top, int right, int bottom) {
            node.setPosition(left, top, right, bottom);
        }
        @Override void setUseCompositingLayer(boolean enabled, Paint paint) {
            node.setUseCompositingLayer(enabled, paint);
        }
        @Override void setAlpha(float alpha) { node.setAlpha(alpha); }
        @Override void setTranslationX(float x) { node.setTranslationX(x); }
        @Override void setTranslationY(float y) { node.setTranslationY(y); }
        @Override void draw(Canvas canvas) { canvas.drawRenderNode(node); }
    }

    private static final class Pic extends Recording {
        private final Picture picture = new Picture();
        /**
         * Position and translation only offset the replay and bound the alpha layer; the picture
         * itself is replayed at its recorded size.
         */
        private int left, top, right, bottom;
        private float alpha = 1f, tx, ty;

        @Override Canvas beginRecording(int width, int height) { return picture.beginRecording(width, height); }
        @Override void endRecording() { picture.endRecording(); }

        @Override void setPosition(int left, int top, int right, int bottom) {
            this.left = left; this.top = top; this.right = right; this.bottom = bottom;
        }
        /**
         * Has no layer support; translucency is handled by saveLayerAlpha in draw instead.
         */
        @Override void setUseCompositingLayer(boolean enabled, Paint paint) {}
        /**
         * Clamped to 0..1 so the later alpha * 255 stays a valid layer alpha, e.g. 1.5 becomes 1.
         */
        @Override void setAlpha(float alpha) { this.alpha = Math.max(0f, Math.min(1f, alpha)); }
        @Override void setTranslationX(float x) { tx = x; }
        @Override void setTranslationY(float y) { ty = y; }

        @Override void draw(Canvas canvas) {
            if (alpha <= .004f) return;  // hidden: nothing to draw
            final int checkpoint;
            // Partial alpha draws through an offscreen layer bounded by the translated position,
            // e.g. alpha 0.5 gives Math.round(127.5) = 128.
            if (alpha < 1f)
                checkpoint = canvas.saveLayerAlpha(left + tx, top + ty, right + tx, bottom + ty,
                        Math.round(alpha * 255f));
            else checkpoint = canvas.save();
            // The save or layer above lets restoreToCount undo this translation, so later drawing
            // on the same canvas is unaffected.
            canvas.translate(left + tx, top + ty);
            canvas.drawPicture(picture);
            canvas.restoreToCount(checkpoint);
        }
    }
}
