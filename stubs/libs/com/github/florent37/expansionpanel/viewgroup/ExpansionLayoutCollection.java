// Stand-in for com.github.florent37:expansionpanel, which no registry serves: a group of
// ExpansionLayouts of which only one stays open; expanding one collapses the others.
package com.github.florent37.expansionpanel.viewgroup;

import com.github.florent37.expansionpanel.ExpansionLayout;

import java.util.ArrayList;
import java.util.List;

public class ExpansionLayoutCollection {

    private final List<ExpansionLayout> layouts = new ArrayList<>();

    private final ExpansionLayout.Listener listener = new ExpansionLayout.Listener() {
        @Override
        public void onExpansionChanged(ExpansionLayout expansionLayout, boolean expanded) {
            if (!expanded)
                return;
            for (ExpansionLayout other : layouts) {
                if (other != expansionLayout)
                    other.collapse(true);
            }
        }
    };

    /**
     * Adding a layout that is already in the collection does nothing.
     */
    public ExpansionLayoutCollection add(ExpansionLayout layout) {
        if (layout != null && !layouts.contains(layout)) {
            layouts.add(layout);
            layout.addListener(listener);
        }
        return this;
    }
}
