/*
 * A plain stand-in for the host player app's class fsd (an action icon drawable), written for this
 * project.
 */
import android.graphics.Canvas;
import android.graphics.drawable.ColorDrawable;

public class fsd extends ColorDrawable {
    @Override
    public void draw(Canvas canvas) {
        super.draw(canvas);
    }
}
