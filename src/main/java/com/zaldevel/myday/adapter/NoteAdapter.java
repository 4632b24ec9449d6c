/*
 * Shows notes as colored cards with their titles in a RecyclerView and implements the touch-helper
 * callbacks for reordering and swipe deletion. A tap opens NoteActivity to show the note. A drag
 * moves the note in NoteManager and in the in-memory list. A swipe deletes it from both and offers
 * undo through a Snackbar. Every change to stored notes also refreshes widgets. The list and the
 * activity are public fields, and setNoteList swaps the list and redraws all rows.
 */
package com.zaldevel.myday.adapter;

import android.content.Intent;
import android.content.res.Resources;
import android.support.design.widget.Snackbar;
import android.support.v4.app.FragmentActivity;
import android.support.v7.widget.CardView;
import android.support.v7.widget.RecyclerView;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.zaldevel.myday.NoteActivity;
import com.zaldevel.myday.R;
import com.zaldevel.myday.Utils;
import com.zaldevel.myday.adapter.itemTouchHelper.ItemTouchHelperAdapter;
import com.zaldevel.myday.data.NoteManager;
import com.zaldevel.myday.model.NoteInfo;

import java.util.ArrayList;
import java.util.Collections;

public class NoteAdapter extends RecyclerView.Adapter<NoteAdapter.NoteViewHolder> implements ItemTouchHelperAdapter {

    /**
     * Its order is the on-screen order; moves, dismissals and undo edit it in place.
     */
    public ArrayList<NoteInfo> noteList;
    /**
     * Supplies the theme, resources, application context and Snackbar anchor, and starts
     * NoteActivity.
     */
    public FragmentActivity activity;

    public NoteAdapter(ArrayList<NoteInfo> noteList, FragmentActivity activity) {
        this.noteList = noteList;
        this.activity = activity;
    }

    @Override
    public int getItemCount() {
        return noteList.size();
    }

    @Override
    public void onBindViewHolder(NoteViewHolder holder, int position) {
        int adapterPosition = holder.getAdapterPosition();

        // Final so the click listener below can capture this note.
        final NoteInfo ni = noteList.get(adapterPosition);

        holder.vName.setText(ni.title);

        holder.itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(activity, NoteActivity.class);
                // NoteActivity opens in MODE_SHOW with the note attached. The result comes back under
                // request code 3, which the activity's result handling has to match.
                intent.putExtra("mode", NoteActivity.MODE_SHOW);
                intent.putExtra("note", ni);
                activity.startActivityForResult(intent, 3);
            }
        });

        // The card color comes from a theme attribute picked by the note's color constant, and
        // colorMain maps to colorPrimary. If no constant matches, typedValue.data stays 0 and the
        // card background is fully transparent.
        TypedValue typedValue = new TypedValue();
        Resources.Theme theme = activity.getTheme();

        if (ni.color == NoteInfo.colorGreen) {
            theme.resolveAttribute(R.attr.colorGreen, typedValue, true);
        } else if (ni.color == NoteInfo.colorRed) {
            theme.resolveAttribute(R.attr.colorRed, typedValue, true);
        } else if (ni.color == NoteInfo.colorYellow) {
            theme.resolveAttribute(R.attr.colorYellow, typedValue, true);
        } else if (ni.color == NoteInfo.colorBlue) {
            theme.resolveAttribute(R.attr.colorBlue, typedValue, true);
        } else if (ni.color == NoteInfo.colorMain) {
            theme.resolveAttribute(R.attr.colorPrimary, typedValue, true);
        }

        holder.vCard.setCardBackgroundColor(typedValue.data);
    }

    @Override
    public NoteViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.card_note, parent, false);
        return new NoteViewHolder(view);
    }
    @Override
    public void onItemMove(int fromPosition, int toPosition) {
        // The stored copy is loaded by id and given the target position before
        // NoteManager.moveNote persists the move. The in-memory list is reordered afterwards.
        NoteInfo ni_from = NoteManager.loadNoteById(activity.getApplicationContext(), noteList.get(fromPosition).id);
        ni_from.pos = toPosition;
        NoteManager.moveNote(activity.getApplicationContext(), ni_from, fromPosition, toPosition);

        // Adjacent swaps shift the range so only the dragged note jumps. For example, moving from
        // 1 to 3 swaps (1,2) then (2,3), turning [A,B,C,D] into [A,C,D,B].
        if (fromPosition < toPosition) {
            for (int i = fromPosition; i < toPosition; i++) {
                Collections.swap(noteList, i, i + 1);
            }
        } else {
            for (int i = fromPosition; i > toPosition; i--) {
                Collections.swap(noteList, i, i - 1);
            }
        }

        // Only the move is reported, so the dragged row keeps its view while the drag goes on.
        notifyItemMoved(fromPosition, toPosition);
        Utils.updateWidgets(activity.getApplicationContext());
    }

    @Override
    public void onItemDismiss(final int position) {
        // The note object and the final position are kept for the undo action.
        final NoteInfo ni = noteList.get(position);

        // The note is deleted from storage first, then removed from the list, and every row is
        // redrawn.
        NoteManager.deleteNote(activity.getApplicationContext(), ni.id);
        noteList.remove(position);
        notifyDataSetChanged();
        Utils.updateWidgets(activity.getApplicationContext());

        Snackbar.make(activity.findViewById(R.id.bottom_navigation),
                activity.getResources().getString(R.string.item_deleted), Snackbar.LENGTH_LONG)
                .setAction(activity.getResources().getString(android.R.string.cancel), new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // Undo stores the note again at its old position. insertNote returns a new
                        // id, which replaces the deleted one so that getItemId and findPosById
                        // match the new record.
                        ni.pos = position;
                        ni.id = NoteManager.insertNote(activity.getApplicationContext(), ni);
                        noteList.add(position, ni);
                        notifyDataSetChanged();
                        Utils.updateWidgets(activity.getApplicationContext());
                    }
                })
                .show();
    }

    @Override
    public long getItemId(int position) {
        return noteList.get(position).id;
    }

    public void setNoteList(ArrayList<NoteInfo> new_list) {
        this.noteList = new_list;
        notifyDataSetChanged();
    }

    /**
     * Linear scan for the first note with this id. It returns -1 when none matches or the list is
     * empty.
     */
    public int findPosById(long id) {
        int pos = -1;

        for (int i = 0; i < noteList.size(); i++) {
            if (noteList.get(i).id == id) {
                pos = i;
                break;
            }
        }

        return pos;
    }

    @Override
    public boolean isLongPressDragEnabled() {
        // Long-pressing a card starts a drag, which reaches onItemMove.
        return true;
    }

    public static class NoteViewHolder extends RecyclerView.ViewHolder {

        private TextView vName;
        private CardView vCard;

        /**
         * Views are looked up once per inflated card_note layout and reused on every rebind.
         */
        private NoteViewHolder(View itemView) {
            super(itemView);

            vName = itemView.findViewById(R.id.txtTitle);
            vCard = itemView.findViewById(R.id.card_view);

        }
    }

}
