/*
 * Paints soft shadows with gradients that fade from a strong to a clear tint of one shadow color.
 * Straight edges use a linear gradient, and rounded corners use a radial gradient over an arc.
 * setShadowColor derives the three tints that both paths use. The gradient color and stop arrays
 * are static and overwritten on each draw call, so all instances share them. Both draw methods
 * modify the bounds passed in, and each restores the canvas state it saves.
 */
package app.shadow;

import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.LinearGradient;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.RadialGradient;
import android.graphics.RectF;
import android.graphics.Region;
import android.graphics.Shader;

import androidx.core.graphics.ColorUtils;

public class ShadowRenderer {
   private static final int[] linearColors = new int[3];
   private static final float[] linearStops = new float[]{0.0F, 0.5F, 1.0F};
   private static final int[] radialColors = new int[4];
   private static final float[] radialStops = new float[]{0.0F, 0.0F, 0.5F, 1.0F};
   private final Path arcPath = new Path();
   private int clearColor;
   private Paint clearPaint = new Paint();
   private final Paint fillPaint;
   private final Paint linearPaint;
   private int mediumColor;
   private final Paint radialPaint;
   private int strongColor;

   public ShadowRenderer() {
      this(Color.BLACK);
   }

   public ShadowRenderer(int shadowColor) {
      this.fillPaint = new Paint();
      // fillPaint must exist before this call because setShadowColor assigns its color.
      // linearPaint is copied after the style is set, so it inherits the dither flag and the fill
      // style.
      this.setShadowColor(shadowColor);
      this.clearPaint.setColor(Color.TRANSPARENT);
      this.radialPaint = new Paint(Paint.DITHER_FLAG);
      this.radialPaint.setStyle(Paint.Style.FILL);
      this.linearPaint = new Paint(this.radialPaint);
   }

   public void drawArcShadow(Canvas canvas, Matrix matrix, RectF bounds, int elevation, float startAngle, float sweepAngle) {
      boolean negativeSweep = sweepAngle < 0.0F;

      Path path = this.arcPath;
      // With a negative sweep no wedge path is built and the bounds are not expanded. The colors
      // run from clear to strong going outward.
      if (negativeSweep) {
         int[] colors = radialColors;
         colors[0] = 0;
         colors[1] = this.clearColor;
         colors[2] = this.mediumColor;
         colors[3] = this.strongColor;
      } else {
         path.rewind();
         path.moveTo(bounds.centerX(), bounds.centerY());
         path.arcTo(bounds, startAngle, sweepAngle);
         path.close();
         // Expands the caller's rect by elevation on every side, so the gradient ring lies outside
         // the wedge.
         bounds.inset(-elevation, -elevation);
         int[] colors = radialColors;
         colors[0] = 0;
         colors[1] = this.strongColor;
         colors[2] = this.mediumColor;
         colors[3] = this.clearColor;
      }

      float radius = bounds.width() / 2.0F;
      // A zero or negative radius draws nothing, which also avoids dividing by zero below.
      if (!(radius <= 0.0F)) {
         // Example: an expanded width of 100 and elevation 10 give radius 50, innerStop 0.8 and a
         // next stop of 0.9. The inner 80% of the radius then matches the clipped-out wedge, and
         // the shade fades across the outer 20%.
         float innerStop = 1.0F - elevation / radius;
         float[] stops = radialStops;
         stops[1] = innerStop;
         stops[2] = (1.0F - innerStop) / 2.0F + innerStop;
         RadialGradient gradient = new RadialGradient(bounds.centerX(), bounds.centerY(), radius, radialColors, stops, Shader.TileMode.CLAMP);
         this.radialPaint.setShader(gradient);
         canvas.save();
         canvas.concat(matrix);
         // Scales y by the height-to-width ratio so the circular gradient is stretched to the
         // rect's aspect.
         canvas.scale(1.0F, bounds.height() / bounds.width());
         // The wedge itself is cut out so only the ring around it is shaded.
         if (!negativeSweep) {
            canvas.clipPath(path, Region.Op.DIFFERENCE);
            canvas.drawPath(path, this.clearPaint);
         }

         canvas.drawArc(bounds, startAngle, sweepAngle, true, this.radialPaint);
         canvas.restore();
      }
   }

   public void drawLinearShadow(Canvas canvas, Matrix matrix, RectF bounds, int elevation) {
      // The net effect moves the top up by elevation while the bottom stays put. For example, top
      // 0, bottom 10 and elevation 4 become top -4, bottom 10. The gradient then runs from clear
      // at the top to strong at the bottom.
      bounds.bottom += elevation;
      bounds.offset(0.0F, -elevation);
      int[] colors = linearColors;
      colors[0] = this.clearColor;
      colors[1] = this.mediumColor;
      colors[2] = this.strongColor;
      LinearGradient gradient = new LinearGradient(bounds.left, bounds.top, bounds.left, bounds.bottom, colors, linearStops, Shader.TileMode.CLAMP);
      this.linearPaint.setShader(gradient);
      canvas.save();
      canvas.concat(matrix);
      canvas.drawRect(bounds, this.linearPaint);
      canvas.restore();
   }

   public Paint getFillPaint() {
      return this.fillPaint;
   }

   public void setShadowColor(int color) {
      // Alphas are out of 255: about 27% for strong, about 8% for medium and fully transparent for
      // clear. Any alpha already in the given color is replaced.
      this.strongColor = ColorUtils.setAlphaComponent(color, 68);
      this.mediumColor = ColorUtils.setAlphaComponent(color, 20);
      this.clearColor = ColorUtils.setAlphaComponent(color, 0);
      this.fillPaint.setColor(this.strongColor);
   }
}
