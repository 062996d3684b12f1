/*
 * Shows a vertical, scrollable list of text labels, each tied to an integer id, and reports the id
 * of a tapped label to one listener. The items list is read directly by the RecyclerView adapter,
 * so addItem appends and then tells the adapter about the new last position. The list's height can
 * be capped at a number of rows, measured from the first row on screen.
 */
package us.galtenor.revicops;

import android.content.Context;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.ArrayList;

public class MenuView extends LinearLayout {

    private RecyclerView menuList;
    private MenuAdapter adapter;
    private OnItemClickListener listener;
    private ArrayList<MenuItem> items = new ArrayList<>();
    private int displayItems;

    public MenuView(Context context) {
        super(context);
        initView();
    }

    private void initView() {
        inflate(getContext(), R.layout.menu_galtenor, this);
        menuList = findViewById(R.id.menu_list);

        LinearLayoutManager llm = new LinearLayoutManager(getContext());
        menuList.setLayoutManager(llm);
        adapter = new MenuAdapter();
        menuList.setAdapter(adapter);
    }

    /**
     * Linear search; with duplicate ids the first added label wins, and an unknown id gives null.
     */
    public String getLabelById(int id) {
        for (MenuItem item : items) {
            if (item.getId() == id) {
                return item.getLabel();
            }
        }
        return null;
    }

    public void addItem(String label, int id) {
        items.add(new MenuItem(label, id));
        if (adapter != null)
            adapter.notifyItemInserted(items.size() - 1);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        if (displayItems > 0) {
            int maxHeight = MeasureSpec.getSize(heightMeasureSpec);
            // The cap applies only once the list has at least one child laid out; before that the
            // height spec passes through unchanged.
            View first = menuList.getChildAt(0);
            if (first != null) {
                first.measure(MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED), MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED));
                int height = first.getMeasuredHeight();
                // Every row is taken to be as tall as the first; for example, 4 items of 48px give
                // 192px, and a 150px parent limit keeps 150 as AT_MOST.
                int specHeight = displayItems * height; // limit display items
                heightMeasureSpec = MeasureSpec.makeMeasureSpec(Math.min(maxHeight, specHeight), MeasureSpec.AT_MOST);
            }
        }
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
    }

    /**
     * Zero or less turns the height cap off; a new value takes effect at the next measure pass.
     */
    public void setDisplayItems(int display) { this.displayItems = display; }
    /**
     * This overloads, rather than replaces, View's own setOnClickListener, since it takes an
     * OnItemClickListener; a later call replaces the earlier listener.
     */
    public void setOnClickListener(OnItemClickListener listener) { this.listener = listener; }

    interface OnItemClickListener {
        void onItemClick(int itemId);
    }

    /**
     * Menu item
     */
    private class MenuItem {
        private final String label;
        private final int id;

        MenuItem(String label, int id) {
            this.label = label;
            this.id = id;
        }

        public String getLabel() {
            return label;
        }

        public int getId() {
            return id;
        }
    }

    /**
     * Menu item adapter
     */
    class MenuAdapter extends RecyclerView.Adapter<MenuAdapter.MenuViewHolder> {
        class MenuViewHolder extends RecyclerView.ViewHolder {
            View itemView;
            TextView nameView;

            MenuViewHolder(View itemView) {
                super(itemView);

                this.itemView = itemView;
                nameView = itemView.findViewById(R.id.list_menu_name);
            }
        }

        @Override
        public int getItemCount() {
            return items.size();
        }

        @Override
        public MenuViewHolder onCreateViewHolder(ViewGroup parent, int type) {
            final MenuViewHolder holder = new MenuViewHolder(LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.list_menu, parent, false));

            // One click handler is set per holder when it is created, not per bind, since holders
            // are reused for different positions.
            holder.itemView.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View view) {
                    if (listener != null) {
                        // The position is read at tap time rather than bind time, so it follows
                        // later inserts.
                        int position = holder.getAdapterPosition();
                        MenuItem item = items.get(position);
                        listener.onItemClick(item.getId());
                    }
                }
            });

            return holder;
        }

        @Override
        public void onBindViewHolder(MenuViewHolder holder, int position) {
            MenuItem item = items.get(position);
            holder.nameView.setText(item.getLabel());
        }
    }
}
