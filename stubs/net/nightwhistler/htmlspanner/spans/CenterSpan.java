// Small working replacement of htmlspanner's CenterSpan: an AlignmentSpan that centres its paragraphs.
package net.nightwhistler.htmlspanner.spans;

import android.text.Layout;
import android.text.style.AlignmentSpan;

public class CenterSpan extends AlignmentSpan.Standard {

    public CenterSpan() {
        super(Layout.Alignment.ALIGN_CENTER);
    }
}
