/*
 * Drives a SectionedRecyclerViewAdapter with three sections, the middle one hidden, and checks how
 * flat adapter positions map onto sections. TestSection reports a fixed item count, gives its
 * items view type 0 or 1 by the parity of their in-section position, and records each in-section
 * position it is asked to bind. Which section's list grows, and with which number, shows where a
 * position landed. Making the hidden section visible again checks that later positions shift to
 * take in its items.
 */
package fr.quamedex.patv_mobile.Custom_Views;

import static org.junit.Assert.assertEquals;

import android.view.View;
import android.widget.FrameLayout;

import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * Positions skip hidden sections and count headers; each row reaches its own section with its
 * position inside it, and the holder of its section's item view type.
 */
@RunWith(RobolectricTestRunner.class)
public class SectionedRecyclerViewAdapterTest {

    /**
     * Keeps the view type the adapter passed to the section's factory, so the test can check that
     * the section's own type reached onCreateViewHolder.
     */
    static class Holder extends RecyclerView.ViewHolder {
        final int viewType;

        Holder(View view, int viewType) {
            super(view);
            this.viewType = viewType;
        }
    }

    static class TestSection extends Section {
        final int total;
        final List<Integer> bound = new ArrayList<>();

        /**
         * With a header.
         */
        TestSection(int total, int headerLayout) {
            super(headerLayout, android.R.layout.simple_list_item_1);
            this.total = total;
        }

        TestSection(int total) {
            super(android.R.layout.simple_list_item_1);
            this.total = total;
        }

        @Override
        public int getContentItemsTotal() {
            return total;
        }

        @Override
        public RecyclerView.ViewHolder getItemViewHolder(View view, int viewType) {
            return new Holder(view, viewType);
        }

        @Override
        public int getItemViewTypeForPosition(int position) {
            // Even in-section positions get type 0 and odd ones type 1. The holder check below
            // relies on this: adapter position 4 is in-section position 1 of the last section, so
            // its type is 1.
            return position % 2;
        }

        @Override
        public void onBindItemViewHolder(RecyclerView.ViewHolder holder, int position) {
            // Records the in-section position, not the adapter position, so each assertion shows
            // how the adapter translated a flat position.
            bound.add(position);
        }
    }

    @Test
    public void positionsSkipHiddenSectionsAndCountHeaders() {
        SectionedRecyclerViewAdapter adapter = new SectionedRecyclerViewAdapter();
        TestSection first = new TestSection(2, android.R.layout.simple_list_item_1);
        TestSection hidden = new TestSection(3);
        TestSection last = new TestSection(2);
        adapter.addSection("first", first);
        adapter.addSection("hidden", hidden);
        adapter.addSection("last", last);
        adapter.getSection("hidden").setVisible(false);

        // header, 2 items, then the last section's 2 items
        assertEquals(5, adapter.getItemCount());
        assertEquals(SectionedRecyclerViewAdapter.VIEW_TYPE_HEADER, adapter.getSectionItemViewType(0));
        assertEquals(SectionedRecyclerViewAdapter.VIEW_TYPE_ITEM, adapter.getSectionItemViewType(4));
        // NO_POSITION is -1 and gives -1 rather than a view type, so a row that has lost its place
        // yields no type.
        assertEquals(-1, adapter.getSectionItemViewType(RecyclerView.NO_POSITION));

        FrameLayout parent = new FrameLayout(RuntimeEnvironment.getApplication());
        Holder holder = (Holder) adapter.onCreateViewHolder(parent, adapter.getItemViewType(4));
        assertEquals(1, holder.viewType);
        // With the middle section hidden, position 0 is the header, 1 and 2 are the first
        // section's items and 3 and 4 are the last section's. Both binds therefore reach
        // in-section position 1, one in each section.
        adapter.onBindViewHolder(holder, 4);
        adapter.onBindViewHolder(holder, 2);
        assertEquals(List.of(1), last.bound);
        assertEquals(List.of(1), first.bound);

        adapter.getSection("hidden").setVisible(true);
        // 1 header, 2 items, 3 items and 2 items make 8. Position 3 now falls on the formerly
        // hidden section's first item, in-section 0.
        assertEquals(8, adapter.getItemCount());
        adapter.onBindViewHolder(holder, 3);
        assertEquals(List.of(0), hidden.bound);
    }
}
