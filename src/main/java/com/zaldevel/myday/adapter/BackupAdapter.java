/*
 * Lists backup files for a RecyclerView, one row per File with its name and last-modified time.
 * Subclasses supply the three actions. Each row's restore, delete and share buttons call them with
 * the row's current adapter position, and the subclass maps that position back to its own file
 * array. setFiles swaps the whole array and redraws every row.
 */
package com.zaldevel.myday.adapter;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.text.format.DateFormat;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import com.zaldevel.myday.R;

import java.io.File;
import java.util.Date;

/**
 * One row per backup file with its name and date. The row's buttons hand the file's position to
 * the activity, which restores, deletes or shares that file.
 */
public abstract class BackupAdapter extends RecyclerView.Adapter<BackupAdapter.BackupViewHolder> {

    private File[] files;

    public BackupAdapter(File[] files) {
        this.files = files;
    }

    protected abstract void onBackupRestore(int position);

    protected abstract void onBackupDelete(int position);

    protected abstract void onBackupShare(int position);

    /**
     * Keeps the caller's array as given and signals a full change, so every visible row is rebound
     * and any registered observer hears onChanged. A null array shows an empty list.
     */
    public void setFiles(File[] files) {
        this.files = files;
        notifyDataSetChanged();
    }

    @Override
    public int getItemCount() {
        // BackupActivity has no file list yet when its folder could not be read.
        return files == null ? 0 : files.length;
    }

    /**
     * The path identifies a backup across refreshes of the list.
     */
    @Override
    public long getItemId(int position) {
        return files[position].getAbsolutePath().hashCode();
    }

    @Override
    public BackupViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.backup_item, parent, false);
        return new BackupViewHolder(view);
    }

    @Override
    public void onBindViewHolder(final BackupViewHolder holder, int position) {
        File file = files[position];
        Context context = holder.itemView.getContext();
        // lastModified is in milliseconds since the epoch, so it feeds Date directly; a file that
        // no longer exists reports 0.
        Date modified = new Date(file.lastModified());

        holder.vName.setText(file.getName());
        // Date and time are formatted separately with the device's own settings, so the time
        // follows its 12- or 24-hour choice.
        holder.vDate.setText(DateFormat.getDateFormat(context).format(modified) + " "
                + DateFormat.getTimeFormat(context).format(modified));

        holder.vRestore.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The position is read at click time rather than captured at bind time, so it
                // stays right after rows above it are removed. It can be RecyclerView.NO_POSITION
                // while such a change is still pending.
                onBackupRestore(holder.getAdapterPosition());
            }
        });
        holder.vDelete.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onBackupDelete(holder.getAdapterPosition());
            }
        });
        holder.vShare.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onBackupShare(holder.getAdapterPosition());
            }
        });
    }

    public static class BackupViewHolder extends RecyclerView.ViewHolder {

        private TextView vName;
        private TextView vDate;
        private Button vRestore;
        private Button vDelete;
        private Button vShare;

        /**
         * Private, yet the enclosing adapter can call it. The views are looked up once here, so
         * each bind only sets text and listeners.
         */
        private BackupViewHolder(View itemView) {
            super(itemView);

            vName = itemView.findViewById(R.id.backup_item_name);
            vDate = itemView.findViewById(R.id.backup_item_date);
            vRestore = itemView.findViewById(R.id.backup_item_restore);
            vDelete = itemView.findViewById(R.id.backup_item_delete);
            vShare = itemView.findViewById(R.id.backup_item_share);
        }
    }
}
