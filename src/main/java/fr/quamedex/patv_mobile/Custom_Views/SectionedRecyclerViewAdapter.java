package fr.quamedex.patv_mobile.Custom_Views;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;
import java.util.LinkedHashMap;

/**
 * A RecyclerView adapter made of sections, each registered under a tag and shown in the order
 * they were added. Hidden sections take no position.
 *
 * The RecyclerView view type of a row packs the section's index and the row kind:
 * index * VIEW_TYPE_QTY + VIEW_TYPE_HEADER for a header, and
 * index * VIEW_TYPE_QTY + VIEW_TYPE_ITEM + getItemViewTypeForPosition(...) for an item, so a
 * section may use item view types 0 to VIEW_TYPE_QTY - VIEW_TYPE_ITEM - 1.
 */
public class SectionedRecyclerViewAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    public static final int VIEW_TYPE_HEADER = 0;
    /**
     * 1 is the footer's kind, which callers test for; no section has a footer.
     */
    public static final int VIEW_TYPE_ITEM = 2;
    private static final int VIEW_TYPE_QTY = 100;

    private final LinkedHashMap<String, Section> sections = new LinkedHashMap<>();

    /**
     * A section added under a tag already in use replaces the earlier one, in its place.
     */
    public void addSection(String tag, Section section) {
        sections.put(tag, section);
    }

    public Section getSection(String tag) {
        return sections.get(tag);
    }

    public void removeAllSections() {
        sections.clear();
    }

    @Override
    public int getItemCount() {
        int count = 0;
        for (Section section : sections.values()) {
            if (section.isVisible()) {
                count += section.getSectionItemsTotal();
            }
        }
        return count;
    }

    /**
     * The row kind at position: VIEW_TYPE_HEADER or VIEW_TYPE_ITEM, or -1 for a position outside
     * the list (e.g. RecyclerView.NO_POSITION for a view being removed).
     */
    public int getSectionItemViewType(int position) {
        int viewType = getItemViewType(position);
        if (viewType < 0) {
            return -1;
        }
        return viewType % VIEW_TYPE_QTY == VIEW_TYPE_HEADER ? VIEW_TYPE_HEADER : VIEW_TYPE_ITEM;
    }

    @Override
    public int getItemViewType(int position) {
        int index = 0;
        int start = 0;
        for (Section section : sections.values()) {
            if (section.isVisible()) {
                int total = section.getSectionItemsTotal();
                if (position >= start && position < start + total) {
                    int relative = position - start;
                    if (section.hasHeader()) {
                        if (relative == 0) {
                            return index * VIEW_TYPE_QTY + VIEW_TYPE_HEADER;
                        }
                        relative--;
                    }
                    return index * VIEW_TYPE_QTY + VIEW_TYPE_ITEM + section.getItemViewTypeForPosition(relative);
                }
                start += total;
            }
            index++;
        }
        return -1;
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        Section section = new ArrayList<>(sections.values()).get(viewType / VIEW_TYPE_QTY);
        int kind = viewType % VIEW_TYPE_QTY;
        LayoutInflater inflater = LayoutInflater.from(parent.getContext());
        if (kind == VIEW_TYPE_HEADER) {
            View view = inflater.inflate(section.getHeaderResourceId(), parent, false);
            return section.getHeaderViewHolder(view);
        }
        View view = inflater.inflate(section.getItemResourceId(), parent, false);
        return section.getItemViewHolder(view, kind - VIEW_TYPE_ITEM);
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        int start = 0;
        for (Section section : sections.values()) {
            if (section.isVisible()) {
                int total = section.getSectionItemsTotal();
                if (position >= start && position < start + total) {
                    int relative = position - start;
                    if (section.hasHeader()) {
                        if (relative == 0) {
                            section.onBindHeaderViewHolder(holder);
                            return;
                        }
                        relative--;
                    }
                    section.onBindItemViewHolder(holder, relative);
                    return;
                }
                start += total;
            }
        }
    }
}
