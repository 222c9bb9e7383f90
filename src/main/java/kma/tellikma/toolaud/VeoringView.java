/*
 * Shows a horizontal row of chips for Veoring items and passes a tapped item to a listener.
 * bindVeoringid copies the given list and picks the items whose olek is 1. If there are any, it
 * stores the first one's nimetus in Olekud.autojuhiAlustatudVeoring and shows only those items
 * under the finishing heading. Otherwise it clears that field and shows every item under the
 * starting heading. The adapter holds the listener set through setListener, and each ViewHolder
 * reads it when its chip is tapped.
 */
package kma.tellikma.toolaud;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.chip.Chip;

import java.util.ArrayList;

import kma.tellikma.Olekud;
import kma.tellikma.R;
import kma.tellikma.Util;
import kma.tellikma.common.BaseRecyclerAdapter;
import kma.tellikma.data.Veoring;

public class VeoringView extends LinearLayout {
    TextView textPealkiri;
    RecyclerView listVeoringid;

    VeoringAdapter adapter;

    /**
     * Refilled on every bind, so later changes to the caller's list do not affect what is shown.
     */
    ArrayList<Veoring> veoringid = new ArrayList<>();

    public VeoringView(Context context, AttributeSet attrs) {
        super(context, attrs);
        LayoutInflater inflater = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View rootView = inflater.inflate(R.layout.view_veoring, this);
        listVeoringid = rootView.findViewById(R.id.listVeoringid);
        textPealkiri = rootView.findViewById(R.id.textPealkiri);

        adapter = new VeoringAdapter();
        listVeoringid.setAdapter(adapter);

        LinearLayoutManager layoutManager = new LinearLayoutManager(getContext());
        layoutManager.setOrientation(RecyclerView.HORIZONTAL);
        listVeoringid.setLayoutManager(layoutManager);

        listVeoringid.addOnItemTouchListener(new RecyclerView.OnItemTouchListener() {
            @Override
            public boolean onInterceptTouchEvent(@NonNull RecyclerView rv, MotionEvent e) {
                if(e.getAction() == MotionEvent.ACTION_DOWN) {
                    // On touch down the RecyclerView asks its parent not to intercept, so a
                    // scrolling container around it does not take horizontal swipes; returning
                    // false still leaves the gesture to the RecyclerView itself.
                    rv.getParent().requestDisallowInterceptTouchEvent(true);
                }
                return false;
            }

            @Override
            public void onTouchEvent(@NonNull RecyclerView rv, MotionEvent e) {
            }

            @Override
            public void onRequestDisallowInterceptTouchEvent(boolean disallowIntercept) {
            }
        });

        // Stays hidden until a bind supplies at least one item.
        setVisibility(View.GONE);
    }

    public void bindVeoringid(ArrayList<Veoring> veoringid) {
        this.veoringid.clear();
        // A null list is treated as empty: the state field becomes null and the view is hidden.
        if (veoringid != null)
            this.veoringid.addAll(veoringid);

        ArrayList<Veoring> alustatudVeoringid = getAlustatudVeoringid();
        // Only the first started item is recorded. Example: olek values [0, 1, 1] store the second
        // item's nimetus, and the adapter shows the second and third items.
        Olekud.autojuhiAlustatudVeoring = alustatudVeoringid.size() > 0 ? alustatudVeoringid.get(0).nimetus : null;

        // Alusta/Lõpeta veoring pealkiri
        if (alustatudVeoringid.size() > 0) {
            textPealkiri.setText(R.string.veoringiLõpetamine);
            adapter.bind(alustatudVeoringid);
        }
        else {
            textPealkiri.setText(R.string.veoringiAlustamine);
            adapter.bind(this.veoringid);
        }

        // Visibility depends on the full list, not on the shown subset.
        this.setVisibility(this.veoringid.size() > 0 ? View.VISIBLE : View.GONE);
    }

    private ArrayList<Veoring> getAlustatudVeoringid() {
        ArrayList<Veoring> veoringid = new ArrayList<>();

        // Keeps the source order, so the item chosen at get(0) is the earliest started one in the
        // list.
        for (Veoring veoring: this.veoringid)
            if (veoring.olek == 1)
                veoringid.add(veoring);

        return veoringid;
    }

    public void setListener (VeoringViewListener listener) {
        adapter.setListener(listener);
    }


    public class VeoringAdapter extends BaseRecyclerAdapter<Veoring, VeoringAdapter.ViewHolder> {
        Context context;
        private VeoringViewListener listener;

        @NonNull
        @Override
        public ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
            context = parent.getContext();

            Chip chip = new Chip(context);

            LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams
                    (LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
            // Adds a right margin to each chip so that chips in the horizontal row are spaced
            // apart.
            lp.setMargins(0, 0, Util.getMargin(getContext(), 8), 0);
            chip.setLayoutParams(lp);

            return new ViewHolder(chip);
        }

        @Override
        public void onBindViewHolder(ViewHolder holder, int position) {
            // Takes the item at this position from the adapter's list field read.
            holder.bind(read.get(position));
        }

        public void setListener (VeoringViewListener listener) {
            this.listener = listener;
        }


        public class ViewHolder extends RecyclerView.ViewHolder {
            Chip chip;

            Veoring veoring;

            public ViewHolder(View itemView) {
                super(itemView);
                chip = (Chip) itemView;

                // The listener is read at click time, so calling setListener after the holders
                // exist still works; while it is null, taps do nothing.
                chip.setOnClickListener( view -> {
                    if (listener != null)
                        listener.valitud(veoring);
                });
            }

            public void bind(Veoring veoring) {
                // Stored before setting the text, so a tap reports this item even if setting the
                // text fails.
                this.veoring = veoring;

                try {
                    chip.setText(veoring.nimetus);
                }
                catch (Exception e) {
                    // A failure is only logged, so a recycled chip keeps its previous text.
                    Util.log(e.getMessage());
                }
            }
        }

    }


    public interface VeoringViewListener {
        void valitud(Veoring veoring);
    }
}
