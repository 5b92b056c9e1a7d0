// Stand-in for com.github.florent37:expansionpanel, which no registry serves: a tappable header
// that toggles the first ExpansionLayout placed after it in the same parent.
package com.github.florent37.expansionpanel;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

public class ExpansionHeader extends FrameLayout {

    public ExpansionHeader(Context context) {
        this(context, null);
    }

    /**
     * Unlike the library, whose header finds its layout through the expansion_layout attribute,
     * this stub reads no attributes and picks the next ExpansionLayout sibling.
     */
    public ExpansionHeader(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                ExpansionLayout layout = findExpansionLayout();
                if (layout != null)
                    layout.toggle(true);
            }
        });
    }

    private ExpansionLayout findExpansionLayout() {
        if (!(getParent() instanceof ViewGroup))
            return null;
        ViewGroup parent = (ViewGroup) getParent();
        for (int i = parent.indexOfChild(this) + 1; i < parent.getChildCount(); i++) {
            if (parent.getChildAt(i) instanceof ExpansionLayout)
                return (ExpansionLayout) parent.getChildAt(i);
        }
        return null;
    }
}
