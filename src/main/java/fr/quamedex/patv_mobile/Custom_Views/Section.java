package fr.quamedex.patv_mobile.Custom_Views;

import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

/**
 * One block of rows of a SectionedRecyclerViewAdapter: an optional header row followed by
 * getContentItemsTotal() item rows, all items inflated from the same layout. A hidden section
 * gives no rows at all.
 */
public abstract class Section {

    private final int headerResourceId;
    private final int itemResourceId;
    private final boolean hasHeader;
    private boolean visible = true;

    /**
     * A section without a header.
     */
    public Section(int itemResourceId) {
        this.headerResourceId = 0;
        this.itemResourceId = itemResourceId;
        this.hasHeader = false;
    }

    public Section(int headerResourceId, int itemResourceId) {
        this.headerResourceId = headerResourceId;
        this.itemResourceId = itemResourceId;
        this.hasHeader = true;
    }

    public abstract int getContentItemsTotal();

    /**
     * viewType is the value getItemViewTypeForPosition gave for the row being created.
     */
    public abstract RecyclerView.ViewHolder getItemViewHolder(View view, int viewType);

    public abstract void onBindItemViewHolder(RecyclerView.ViewHolder holder, int position);

    /**
     * The section's own view type for the item at position (counted from the section's first
     * item). Rows of different types get different holders.
     */
    public int getItemViewTypeForPosition(int position) {
        return 0;
    }

    /**
     * Only called when the section has a header. By default the header shows its layout as is.
     */
    public RecyclerView.ViewHolder getHeaderViewHolder(View view) {
        return new RecyclerView.ViewHolder(view) {
        };
    }

    public void onBindHeaderViewHolder(RecyclerView.ViewHolder holder) {
    }

    boolean isVisible() {
        return visible;
    }

    /**
     * The adapter must be told with notifyDataSetChanged, as positions move.
     */
    public void setVisible(boolean visible) {
        this.visible = visible;
    }

    boolean hasHeader() {
        return hasHeader;
    }

    int getHeaderResourceId() {
        return headerResourceId;
    }

    int getItemResourceId() {
        return itemResourceId;
    }

    /**
     * Rows this section puts in the list, its header included.
     */
    int getSectionItemsTotal() {
        return (hasHeader ? 1 : 0) + getContentItemsTotal();
    }
}
