/*
 * Colors every word starting with # or @ in one TextView and, when a click listener is given,
 * makes those words clickable. Handle binds the view, switches it to a spannable buffer and adds a
 * TextWatcher. On each change all character style spans are removed and the whole text is scanned
 * again. A tag runs over letters, digits and the extra characters given to Creator. Clicks go from
 * each span to this class and then to the caller's listener.
 */
package Helpers;

import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.net.Uri;
import android.text.Editable;
import android.text.Spannable;
import android.text.Spanned;
import android.text.TextWatcher;
import android.text.method.LinkMovementMethod;
import android.text.style.CharacterStyle;
import android.text.style.ForegroundColorSpan;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

public class HashTagHelper implements ClickableForegroundColorSpan.OnHashTagClickListener
{
    public static final class Creator
    {
        private Creator()
        {
        }

        public static HashTagHelper Create(int HashTagWordColor, IOnHashTagClickListener OnHashTagClickListener)
        {
            // The cast selects the varargs constructor with a null array, which the constructor
            // reads as no extra characters.
            return new HashTagHelper(HashTagWordColor, OnHashTagClickListener, (char[]) null);
        }

        public static HashTagHelper Create(int HashTagWordColor, IOnHashTagClickListener OnHashTagClickListener, char... AdditionalHashTagChars)
        {
            return new HashTagHelper(HashTagWordColor, OnHashTagClickListener, AdditionalHashTagChars);
        }
    }

    public interface IOnHashTagClickListener
    {
        void OnHashTagClicked(String HashTag);
    }

    private int HashTagWordColor;
    private IOnHashTagClickListener OnHashTagClickListener;
    private List<Character> AdditionalHashTagChars;
    private TextView ITextView;

    private HashTagHelper(int HashTagWordColor, IOnHashTagClickListener OnHashTagClickListener, char... AdditionalHashTagChars)
    {
        this.HashTagWordColor = HashTagWordColor;
        this.OnHashTagClickListener = OnHashTagClickListener;
        this.AdditionalHashTagChars = new ArrayList<>();
        if (AdditionalHashTagChars != null)
        {
            for (char c : AdditionalHashTagChars)
            {
                this.AdditionalHashTagChars.add(c);
            }
        }
    }

    private TextWatcher ITextWatcher = new TextWatcher()
    {
        @Override
        public void beforeTextChanged(CharSequence p1, int p2, int p3, int p4)
        {
            //unused
        }

        @Override
        public void afterTextChanged(Editable p1)
        {
            //unused
        }

        // Empty text is skipped, so clearing the view starts no scan.
        @Override
        public void onTextChanged(CharSequence Text, int start, int before, int count)
        {
            if (Text.length() > 0) EraseAndColorizeAllText(Text);
        }
    };

    private void EraseAndColorizeAllText(CharSequence Text)
    {
        Spannable WordToSpan = (Spannable) ITextView.getText();
        // Every CharacterStyle span is removed, including any the caller added, before the full
        // rescan.
        CharacterStyle[] SpansToRemove = WordToSpan.getSpans(0, Text.length(), CharacterStyle.class);
        for (CharacterStyle span : SpansToRemove)
        {
            WordToSpan.removeSpan(span);
        }
        SetColorsToAllHashTags(Text);
    }

    private void SetColorsToAllHashTags(CharSequence Text)
    {
        int NextHashTagSymbolIndex = 0;
        // The loop stops before the last character, so a lone # or @ at the end gets no span. For
        // "hi #sea ok", the # at 3 moves the index to 4, FindNextValidHashTagChar returns 7, range
        // 3 to 7 ("#sea") is colored, and the scan resumes at 7.
        while (NextHashTagSymbolIndex < Text.length() - 1)
        {
            char c = Text.charAt(NextHashTagSymbolIndex);
            NextHashTagSymbolIndex++;
            if (c != '#' && c != '@') continue;
            int NextSpaceIndex = FindNextValidHashTagChar(Text, NextHashTagSymbolIndex - 1);
            SetColorForHashTagToTheEnd(NextHashTagSymbolIndex - 1, NextSpaceIndex);
            NextHashTagSymbolIndex = NextSpaceIndex;
        }
    }

    /**
     * Returns the index of the first character after the symbol that is not a tag character, or
     * the text length when the tag reaches the end; a # followed by a space yields the space's
     * index, so only the symbol is colored.
     */
    private int FindNextValidHashTagChar(CharSequence Text, int NextHashTagSymbolIndex)
    {
        NextHashTagSymbolIndex++;
        while (NextHashTagSymbolIndex < Text.length())
        {
            char c = Text.charAt(NextHashTagSymbolIndex);
            boolean IsHashTagChar = Character.isLetterOrDigit(c) || AdditionalHashTagChars.contains(c);
            if (IsHashTagChar)
            {
                NextHashTagSymbolIndex++;
            } else
            {
                break;
            }
        }
        if (NextHashTagSymbolIndex == Text.length())
        {
            NextHashTagSymbolIndex = -1;
        }
        return (NextHashTagSymbolIndex == -1) ? Text.length() : NextHashTagSymbolIndex;
    }

    private void SetColorForHashTagToTheEnd(int NextHashTagSymbolIndex, int NextSpaceIndex)
    {
        Spannable WordToSpan = (Spannable) ITextView.getText();
        // A clickable span is made only when a listener was given, so OnHashTagClicked runs only
        // in that case.
        WordToSpan.setSpan((OnHashTagClickListener != null)
                        ? new ClickableForegroundColorSpan(HashTagWordColor, this)
                        : new ForegroundColorSpan(HashTagWordColor),
                NextHashTagSymbolIndex,
                NextSpaceIndex,
                Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
    }

    /**
     * The LinkedHashSet drops repeated tags. Without the symbol the first character is cut, so
     * "#sea" gives "sea" and a span holding only "#" gives an empty string.
     */
    public List<String> GetAllHashTags(boolean WithHashTagSymbol)
    {
        String Text = ITextView.getText().toString();
        Spannable WordToSpan = (Spannable) ITextView.getText();
        Set<String> AllHashTags = new LinkedHashSet<>();
        CharacterStyle[] HashTagSpans = WordToSpan.getSpans(0, Text.length(), CharacterStyle.class);

        for (CharacterStyle span : HashTagSpans)
        {
            String Word = (WithHashTagSymbol)
                    ? Text.substring(WordToSpan.getSpanStart(span), WordToSpan.getSpanEnd(span))
                    : Text.substring(WordToSpan.getSpanStart(span) + 1, WordToSpan.getSpanEnd(span));
            AllHashTags.add(Word);
        }
        return new ArrayList<>(AllHashTags);
    }

    /**
     * Only the first TextView is bound; later calls do nothing.
     */
    public void Handle(TextView _TextView)
    {
        if (this.ITextView == null)
        {
            this.ITextView = _TextView;
            this.ITextView.addTextChangedListener(ITextWatcher);
            // The spannable buffer is needed because every later step casts getText() to
            // Spannable.
            ITextView.setText(ITextView.getText(), TextView.BufferType.SPANNABLE);
            if (OnHashTagClickListener != null)
            {
                // LinkMovementMethod routes taps to the clickable spans; the transparent highlight
                // hides the tap selection color.
                ITextView.setMovementMethod(LinkMovementMethod.getInstance());
                ITextView.setHighlightColor(Color.TRANSPARENT);
            }
            SetColorsToAllHashTags(ITextView.getText());
        }
    }

    /**
     * Opens a tag or name of a caption on Instagram: "#sea" at .../explore/tags/sea/, "@ann" at
     * .../ann.
     */
    public static void OpenOnInstagram(Context context, String HashTag)
    {
        // Anything not starting with # opens a profile page with its first character cut; an empty
        // string makes substring(1) throw.
        String Url = HashTag.startsWith("#")
                ? "https://www.instagram.com/explore/tags/" + HashTag.substring(1) + "/"
                : "https://www.instagram.com/" + HashTag.substring(1);
        context.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(Url)));
    }

    public List<String> GetAllHashTags()
    {
        return GetAllHashTags(false);
    }

    @Override
    public void OnHashTagClicked(String HashTag)
    {
        OnHashTagClickListener.OnHashTagClicked(HashTag);
    }
}
