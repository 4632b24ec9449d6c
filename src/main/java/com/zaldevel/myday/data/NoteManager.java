/*
 * Stores notes in the SQLite notes table and keeps their position column in step as notes are
 * added, moved and removed. Each public method opens its own database through Helper and closes it
 * before returning. Insert, move and delete write the note and then shift the neighbouring rows by
 * one through a select-then-update helper, while updateNote changes only title and color. Rows are
 * read by column index, so select * must return _id, position, title and color in that order.
 */
package com.zaldevel.myday.data;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.zaldevel.myday.data.local.db.Helper;
import com.zaldevel.myday.model.NoteInfo;

import java.util.ArrayList;

public class NoteManager {

    /**
     * The shift runs before the insert, so the new row is not pushed up with the others. The
     * result is the row id from insert, which is -1 on failure.
     */
    public static long insertNote(Context context, NoteInfo noteInfo) {
        Helper helper = new Helper(context);
        SQLiteDatabase db = helper.getWritableDatabase();
        updatePositionsIncrement(db, noteInfo.pos);
        long result = db.insert("notes", null, generateContentValuesWithPositions(noteInfo));
        db.close();
        return result;
    }

    /**
     * An id of -1 marks a note that was never saved, so it goes through insertNote; otherwise
     * position is left as it is and the given id is returned.
     */
    public static long updateNote(Context context, NoteInfo noteInfo) {
        if (noteInfo.id == -1) return insertNote(context, noteInfo);
        Helper helper = new Helper(context);
        SQLiteDatabase db = helper.getWritableDatabase();
        db.update("notes", generateContentValuesWithoutPositions(noteInfo), "_id = ? ", new String[]{String.valueOf(noteInfo.id)});
        db.close();
        return noteInfo.id;
    }

    /**
     * note.pos must already hold newPosition, because it is written as it is. The rows between the
     * two positions then shift, with note.id excluded so the moved row is not shifted again.
     */
    public static void moveNote(Context context, NoteInfo note, int oldPosition, int newPosition) {
        Helper helper = new Helper(context);
        SQLiteDatabase db = helper.getWritableDatabase();
        db.update("notes", generateContentValuesWithPositions(note), "_id = ? ", new String[]{String.valueOf(note.id)});
        updatePositions(db, oldPosition, newPosition, note.id);
        db.close();
    }

    public static void deleteNote(Context context, long id) {
        // The note is read before the delete because its position is needed afterwards to close
        // the gap.
        NoteInfo note = loadNoteById(context, id);
        Helper helper = new Helper(context);
        SQLiteDatabase db = helper.getWritableDatabase();
        db.delete("notes", "_id = ?", new String[]{String.valueOf(id)});
        updatePositionsDecrement(db, note.pos);
        db.close();
    }

    /**
     * The id must exist: with no matching row, get(0) runs on an empty list and throws
     * IndexOutOfBoundsException.
     */
    public static NoteInfo loadNoteById(Context context, long id) {
        Helper helper = new Helper(context);
        SQLiteDatabase db = helper.getReadableDatabase();
        Cursor cursor = db.rawQuery("select * from notes where _id = ?", new String[]{String.valueOf(id)});
        ArrayList<NoteInfo> noteList = makeNoteListWithCursorWithPositions(cursor);
        db.close();
        return noteList.get(0);
    }


    /**
     * Only the search type filters, by a title containing the query with % on both sides; every
     * other type returns all notes. The rows come in position order, but their pos fields are not
     * filled.
     */
    public static ArrayList<NoteInfo> loadNotes(Context context, ShowRules show) {
        ArrayList<NoteInfo> noteList;
        Helper helper = new Helper(context);
        SQLiteDatabase db = helper.getReadableDatabase();
        String query = "select * from notes";
        String[] args = null;
        if (show.getType().equals(ShowRules.SHOW_TYPE_SEARCH)) {
            query += " where title like ?";
            args = new String[]{"%" + show.getSearchQuery() + "%"};
        }
        Cursor cursor = db.rawQuery(query + " order by position ASC", args);
        noteList = makeNoteListWithCursorWithoutPositions(cursor);
        db.close();
        return noteList;
    }


///////////////*************Private methods***************/////////////


    private static ArrayList<NoteInfo> makeNoteListWithCursorWithPositions(Cursor cursor) {
        // Closes the cursor it is given; an empty cursor yields an empty list.
        ArrayList<NoteInfo> noteInfoList = new ArrayList<>();
        NoteInfo noteInfo;
        if (cursor.moveToFirst()) {
            do {
                noteInfo = new NoteInfo();
                noteInfo.id = cursor.getInt(0);
                noteInfo.pos = cursor.getInt(1);
                noteInfo.title = cursor.getString(2);
                noteInfo.color = cursor.getInt(3);
                noteInfoList.add(noteInfo);
            } while (cursor.moveToNext());
        }
        cursor.close();
        return noteInfoList;
    }

    /**
     * Works like the mapper above but skips column 1, so pos keeps the default from NoteInfo.
     */
    private static ArrayList<NoteInfo> makeNoteListWithCursorWithoutPositions(Cursor cursor) {
        ArrayList<NoteInfo> noteInfoList = new ArrayList<>();
        NoteInfo noteInfo;
        if (cursor.moveToFirst()) {
            do {
                noteInfo = new NoteInfo();
                noteInfo.id = cursor.getInt(0);
                noteInfo.title = cursor.getString(2);
                noteInfo.color = cursor.getInt(3);
                noteInfoList.add(noteInfo);
            } while (cursor.moveToNext());
        }
        cursor.close();
        return noteInfoList;
    }


    /**
     * Moving down from 2 to 5, the rows at 3, 4 and 5 drop to 2, 3 and 4. Moving up from 5 to 2,
     * the rows at 2, 3 and 4 rise to 3, 4 and 5. Equal positions change nothing, and because only
     * one branch can run, query gets a single where clause.
     */
    private static void updatePositions(SQLiteDatabase db, int oldPosition, int newPosition, long id) {
        String query = "select * from notes";
        ArrayList<NoteInfo> noteList = new ArrayList<>();
        if (newPosition > oldPosition) {
            query += " where position <= '" + newPosition + "' and _id not like '" + id + "'";
            query += " and position >= '" + oldPosition + "'";
            query += " order by position ASC";
            noteList = makeNoteListWithCursorWithPositions(db.rawQuery(query, null));
            for (int i = 0; i < noteList.size(); i++) {
                NoteInfo noteInfo = noteList.get(i);
                noteInfo.pos -= 1;
                db.update("notes", generateContentValuesWithPositions(noteInfo), "_id = ? ", new String[]{String.valueOf(noteInfo.id)});
            }
        }

        if (oldPosition > newPosition) {
            query += " where position >= '" + newPosition + "' and _id not like '" + id + "'";
            query += " and position <= '" + oldPosition + "'";
            query += " order by position ASC";
            noteList = makeNoteListWithCursorWithPositions(db.rawQuery(query, null));
            for (int i = 0; i < noteList.size(); i++) {
                NoteInfo noteInfo = noteList.get(i);
                noteInfo.pos += 1;
                db.update("notes", generateContentValuesWithPositions(noteInfo), "_id = ? ", new String[]{String.valueOf(noteInfo.id)});
            }
        }
    }


    /**
     * Opens a slot at position: inserting at 3 among rows 1 to 5 moves 3, 4 and 5 to 4, 5 and 6.
     */
    private static void updatePositionsIncrement(SQLiteDatabase db, int position) {
        ArrayList<NoteInfo> noteList = new ArrayList<>();
        String query = "select * from notes where position >= '" + position + "'";
        query += " order by position ASC";
        noteList = makeNoteListWithCursorWithPositions(db.rawQuery(query, null));
        for (int i = 0; i < noteList.size(); i++) {
            NoteInfo noteInfo = noteList.get(i);
            noteInfo.pos += 1;
            db.update("notes", generateContentValuesWithPositions(noteInfo), "_id = ? ", new String[]{String.valueOf(noteInfo.id)});
        }
    }


    /**
     * Closes the slot left at position: after deleting the row at 3, rows 4, 5 and 6 move to 3, 4
     * and 5.
     */
    private static void updatePositionsDecrement(SQLiteDatabase db, int position) {
        ArrayList<NoteInfo> noteList = new ArrayList<>();
        String query = "select * from notes where position > '" + position + "'";
        query += " order by position ASC";
        noteList = makeNoteListWithCursorWithPositions(db.rawQuery(query, null));
        for (int i = 0; i < noteList.size(); i++) {
            NoteInfo noteInfo = noteList.get(i);
            noteInfo.pos -= 1;
            db.update("notes", generateContentValuesWithPositions(noteInfo), "_id = ? ", new String[]{String.valueOf(noteInfo.id)});
        }
    }


    /**
     * Used for inserts and for position shifts, so every write through it also sets position.
     */
    public static ContentValues generateContentValuesWithPositions(NoteInfo noteInfo) {
        ContentValues cv = new ContentValues();
        cv.put("position", noteInfo.pos);
        cv.put("title", noteInfo.title);
        cv.put("color", noteInfo.color);
        return cv;
    }

    /**
     * Leaving position out lets an update change title and color without disturbing the order.
     */
    public static ContentValues generateContentValuesWithoutPositions(NoteInfo noteInfo) {
        ContentValues cv = new ContentValues();
        cv.put("title", noteInfo.title);
        cv.put("color", noteInfo.color);
        return cv;
    }

}
