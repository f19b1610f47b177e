/*
 * A clickable span that paints its range in one color and, when tapped, hands the exact text it
 * covers to a listener.
 */
package Helpers;

import android.text.Spanned;
import android.text.TextPaint;
import android.text.style.ClickableSpan;
import android.view.View;
import android.widget.TextView;

public class ClickableForegroundColorSpan extends ClickableSpan
{
    public interface OnHashTagClickListener
    {
        void OnHashTagClicked(String HashText);
    }

    private int TxtColor;
    private ClickableForegroundColorSpan.OnHashTagClickListener IOnHashTagClickListener;

    public ClickableForegroundColorSpan(int txtColor, OnHashTagClickListener OnHashClickLister)
    {
        super();
        TxtColor = txtColor;
        IOnHashTagClickListener = OnHashClickLister;
    }

    @Override
    public void updateDrawState(TextPaint ds)
    {
        // super is not called, so ClickableSpan's default link color and underline are not
        // applied.
        ds.setColor(TxtColor);
    }

    @Override
    public void onClick(View widget)
    {
        // The span reads its own bounds from the view's text, so a tap on "#sea" passes "#sea",
        // symbol included.
        TextView tv = (TextView) widget;
        Spanned s = (Spanned) tv.getText();
        int start = s.getSpanStart(this);
        int end = s.getSpanEnd(this);
        String HashText = tv.getText().subSequence(start, end).toString();
        IOnHashTagClickListener.OnHashTagClicked(HashText);
    }
}
