/*
 * Binds a list of Task objects into RecyclerView rows inflated from item_task, showing a done
 * checkbox, the assigned user, the due date and the name. Each ViewHolder wires its click handlers
 * once in its constructor and remembers the Task it last bound, so a click always acts on whatever
 * task bind set most recently. Ticking the checkbox writes the new state into that Task before
 * calling taskTäidetud, and tapping the row calls taskValitud. Both callbacks are skipped while no
 * listener is set.
 */
package kma.tellikma.kliendid;

import android.content.Context;
import android.content.res.ColorStateList;
import android.graphics.Color;
import android.text.format.DateFormat;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import java.util.Date;

import kma.tellikma.R;
import kma.tellikma.TellikmaTheme;
import kma.tellikma.Util;
import kma.tellikma.common.BaseRecyclerAdapter;
import kma.tellikma.data.Task;

public class TaskAdapter extends BaseRecyclerAdapter<Task, TaskAdapter.ViewHolder> {

    /**
     * Taken from the parent in onCreateViewHolder and used by bind for the theme colour, so it
     * stays null until the first holder has been created.
     */
    Context context;
    private TaskAdapterListener listener;
    /**
     * The date view's original text colours, captured from the first bound row and reused to undo
     * the red overdue colour on recycled rows.
     */
    private ColorStateList vaikimisiVärv;

    public TaskAdapter() {

    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup viewGroup, int i) {
        context = viewGroup.getContext();
        LayoutInflater layoutInflater = LayoutInflater.from(context);
        View customView = layoutInflater.inflate(R.layout.item_task, viewGroup, false);
        return new ViewHolder(customView);
    }

    @Override
    public void onBindViewHolder(ViewHolder viewHolder, int i) {
        Task task = read.get(i);

        viewHolder.bind(task);
    }

    public void setListener(TaskAdapterListener listener) {
        this.listener = listener;
    }

    public interface TaskAdapterListener {
        void taskValitud(Task task);
        void taskTäidetud(Task task);
    }

    public class ViewHolder extends RecyclerView.ViewHolder {
        View view;

        CheckBox checkBoxTehtud;
        TextView textKasutaja;
        View viewKasutaja;
        TextView textTähtaeg;
        TextView nimetus;

        Task task;

        public ViewHolder(View itemView) {
            super(itemView);

            view = itemView;
            checkBoxTehtud = itemView.findViewById(R.id.checkBoxTehtud);
            viewKasutaja = itemView.findViewById(R.id.viewKasutaja);
            textKasutaja = itemView.findViewById(R.id.textKasutaja);
            textTähtaeg = itemView.findViewById(R.id.textTähtaeg);
            nimetus = itemView.findViewById(R.id.textNimetus);

            checkBoxTehtud.setOnClickListener(v -> {
                // Changes the shared Task object in place, so the task already carries the new
                // state when the listener sends it anywhere.
                task.täidetud = ((CheckBox)v).isChecked();

                if (listener != null) {
                    listener.taskTäidetud(task);
                }
            });

            view.setOnClickListener(v -> {
                if (listener != null) {
                    listener.taskValitud(task);
                }
            });
        }

        public void bind(Task task) {
            this.task = task;

            try {
            checkBoxTehtud.setChecked(task.täidetud);

            // INVISIBLE rather than GONE keeps the user area's space, so rows stay aligned whether
            // or not a user is set; null and whitespace-only names both count as no user.
            if (task.kasutaja == null || task.kasutaja.trim().length() == 0)
            {
                viewKasutaja.setVisibility(View.INVISIBLE);
            }
            else
            {
                viewKasutaja.setVisibility(View.VISIBLE);
            }
            textKasutaja.setText((task.kasutaja));

            if (vaikimisiVärv == null)
                vaikimisiVärv = textTähtaeg.getTextColors();

            // A tähtaeg of zero or less means no due date and shows an empty text; otherwise the
            // millis are shown as day.month.year.
            textTähtaeg.setText(task.tähtaeg > 0 ? DateFormat.format("dd.MM.yyyy", new Date(task.tähtaeg)) : "");
            // Overdue only when the task is not done and its due date is before today's date-only
            // millis from Util.getDateOnlyMillis, so a task due today keeps the default colour.
            // The colour is set in both branches because a recycled holder keeps the previous
            // row's colour.
            if (!task.täidetud && task.tähtaeg > 0 && task.tähtaeg < Util.getDateOnlyMillis(System.currentTimeMillis()))
                textTähtaeg.setTextColor(Color.RED);
            else
                textTähtaeg.setTextColor(vaikimisiVärv);

            if (nimetus != null)
                nimetus.setText(task.nimetus);

            // Done rows get the theme's colour and all others are reset to transparent, again so a
            // recycled row doesn't keep the previous row's background.
            view.setBackgroundColor(task.täidetud ? TellikmaTheme.getColorTegeletud(context) : Color.TRANSPARENT);
            } catch (Exception ex) {Util.log(ex.getMessage());}
        }
    }
}
