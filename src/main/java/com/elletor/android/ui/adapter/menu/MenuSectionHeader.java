/*
 * Shows a section title in the drawer under view type 1, with an optional plus badge; it sets no
 * click listener.
 */
package com.elletor.android.ui.adapter.menu;

import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.elletor.android.R;
import com.elletor.android.ui.widget.ElletorTextView;

public class MenuSectionHeader extends AbstractMenuItem {

    private String title;

    private boolean showPlusBadge;

    public MenuSectionHeader(int sectionIndex, int storeIndex, String title, boolean showPlusBadge) {
        // E.g. section 2 of store 0 gives 102, the same numbering MenuRowStore uses, so a section
        // index must differ from any row's local id in that store for ids to stay distinct.
        super((storeIndex + 1) * 100 + sectionIndex);
        this.title = title;
        this.showPlusBadge = showPlusBadge;
    }


    public int getItemViewType() {
        return 1;
    }

    @Override
    public RecyclerView.ViewHolder createViewHolder(ViewGroup viewGroup) {
        View v = LayoutInflater.from(viewGroup.getContext()).inflate(R.layout.item_drawer_section, viewGroup, false);
        return new SectionViewHolder(v);
    }

    /**
     * A hidden badge uses INVISIBLE, which keeps its space, so the title's position does not shift
     * between sections with and without it.
     */
    @Override
    public void bindViewHolder(RecyclerView.ViewHolder viewHolder) {
        ((SectionViewHolder)viewHolder).title.setText(title);
        ((SectionViewHolder)viewHolder).plusBadge.setVisibility(showPlusBadge ? View.VISIBLE : View.INVISIBLE);
    }



    private class SectionViewHolder extends RecyclerView.ViewHolder {

        ElletorTextView title;
        View plusBadge;

        public SectionViewHolder(View itemView) {
            super(itemView);

            title = (ElletorTextView) itemView.findViewById(R.id.txtTitle);
            plusBadge = itemView.findViewById(R.id.plusBadge);
        }

    }
}
