/*
 * Draws a ScrimInsetsFrameLayout, styled with a red insetForeground, into a 40 by 40 bitmap after
 * giving it top and bottom system-window insets. It then checks that only the inset strips are
 * painted.
 */
package id.pritafen.lagubetawioffline;

import static org.junit.Assert.assertEquals;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

/**
 * Native graphics mode makes Canvas drawing write real pixels, which getPixel then reads back.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ScrimInsetsLayoutTest {

    @Test
    public void paintsTheStyledScrimOverTheInsetStripsOnly() {
        AttributeSet attrs = Robolectric.buildAttributeSet()
                .addAttribute(R.attr.insetForeground, "#ffff0000").build();
        ScrimInsetsFrameLayout layout = new ScrimInsetsFrameLayout(RuntimeEnvironment.getApplication(), attrs);
        layout.fitSystemWindows(new Rect(0, 10, 0, 5));
        layout.measure(View.MeasureSpec.makeMeasureSpec(40, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(40, View.MeasureSpec.EXACTLY));
        layout.layout(0, 0, 40, 40);

        Bitmap bitmap = Bitmap.createBitmap(40, 40, Bitmap.Config.ARGB_8888);
        layout.draw(new Canvas(bitmap));

        // With a top inset of 10 and a bottom inset of 5, y = 5 lies in the top strip (0 to 10)
        // and y = 37 in the bottom strip (35 to 40). y = 20 lies between them and must stay
        // transparent.
        assertEquals(Color.RED, bitmap.getPixel(20, 5));
        assertEquals(Color.RED, bitmap.getPixel(20, 37));
        assertEquals(Color.TRANSPARENT, bitmap.getPixel(20, 20));
    }
}
