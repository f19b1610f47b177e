/*
 * Shows the drawable of an ImageView in a full-view dialog whose background is a blurred,
 * scaled-down screenshot of the view's window. Show calls GetBlurredScreenDrawable, which chains
 * TakeScreenshot and BlurBitmap. Show then installs a touch listener on the source view, so
 * lifting or cancelling a touch on that view closes the dialog.
 */
package Helpers;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.renderscript.Allocation;
import android.renderscript.Element;
import android.renderscript.RenderScript;
import android.renderscript.ScriptIntrinsicBlur;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;

import com.ixberix.insta_download.R;

//Purpose(To Achieve):Show Clicked Image In Full View
public class ImagePreviewer {

    public void Show(Context context, ImageView targetView)
    {
        // Captures the root view so the blur covers the whole window, not only the image.
        BitmapDrawable d = ImagePreviewer.GetBlurredScreenDrawable(context, targetView.getRootView());
        View v = LayoutInflater.from(context).inflate(R.layout.view_image_previewer, null);
        ((ImageView)v.findViewById(R.id.PreviewerImage)).setImageDrawable(targetView.getDrawable().getConstantState().newDrawable());

        Dialog dialog = new Dialog(context, R.style.ImagePreviewerTheme);
        dialog.getWindow().setBackgroundDrawable(d);
        dialog.setContentView(v);
        dialog.show();

        // Replaces any earlier touch listener on the view. It stays installed after dismiss, but
        // then returns false so the view handles touches as usual.
        targetView.setOnTouchListener((vi, ev) -> {
            if (dialog.isShowing()) {
                // Stops scrolling parents from taking over the gesture while the preview is up, so
                // the release still reaches this view.
                vi.getParent().requestDisallowInterceptTouchEvent(true);
                int action = ev.getActionMasked();

                if (action == MotionEvent.ACTION_UP || action == MotionEvent.ACTION_CANCEL)
                {
                    vi.getParent().requestDisallowInterceptTouchEvent(false);
                    dialog.dismiss();
                    return true;
                }
            }

            return false;
        });
    }

    public static BitmapDrawable GetBlurredScreenDrawable(Context context, View targetView)
    {
        Bitmap b = ImagePreviewer.TakeScreenshot(targetView);
        b = ImagePreviewer.BlurBitmap(context, b);

        return new BitmapDrawable(context.getResources(), b);
    }

    private static Bitmap TakeScreenshot(View aView)
    {
        aView.setDrawingCacheEnabled(true);

        // Copied before the cache is turned off, because disabling the cache lets the view discard
        // the cached bitmap.
        Bitmap src = Bitmap.createBitmap(aView.getDrawingCache());
        aView.setDrawingCacheEnabled(false);

        return src;
    }

    private static Bitmap BlurBitmap(Context context, Bitmap src)
    {
        // Blurs a copy at 0.3 scale, which is cheaper and spreads the blur further once stretched
        // back: a 1080 by 1920 screenshot becomes 324 by 576. The radius of 10 lies within the 0
        // to 25 range the blur intrinsic accepts.
        float scaleFactor = 0.3f;
        float radius = 10;
        Bitmap inputBitmap = Bitmap.createScaledBitmap(src, Math.round(src.getWidth() * scaleFactor), Math.round(src.getHeight() * scaleFactor), false);
        // The output bitmap has the same size and config as the input, which the paired
        // allocations rely on.
        Bitmap outputBitmap = Bitmap.createBitmap(inputBitmap);

        RenderScript rs = RenderScript.create(context);
        ScriptIntrinsicBlur theIntrinsic = ScriptIntrinsicBlur.create(rs, Element.U8_4(rs));
        Allocation tmpIn = Allocation.createFromBitmap(rs, inputBitmap);
        Allocation tmpOut = Allocation.createFromBitmap(rs, outputBitmap);

        theIntrinsic.setRadius(radius);
        theIntrinsic.setInput(tmpIn);
        theIntrinsic.forEach(tmpOut);
        // The blur writes into the allocation, so the result must be copied back into the bitmap.
        tmpOut.copyTo(outputBitmap);
        // Releases the context with the script and allocations made on it.
        rs.destroy();

        return outputBitmap;
    }
}
