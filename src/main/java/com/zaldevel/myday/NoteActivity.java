/*
 * Shows, edits or creates one note, choosing the starting layout from the int extra "mode" and
 * reading the note from the serializable extra "note". The floating button saves the typed text
 * and the chosen color through NoteManager, puts the stored id into the result intent, refreshes
 * widgets and finishes. The delete button asks for confirmation before removing the note by its
 * id. The color buttons store a NoteInfo color code in the shared color field, play a circular
 * reveal of that theme color, and retint the floating button through setUpUi. changeUiMode
 * switches between the read-only layout and the editing layout.
 */
package com.zaldevel.myday;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.ColorStateList;
import android.content.res.Resources;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.Bundle;
import android.support.design.widget.FloatingActionButton;
import android.support.v4.graphics.drawable.DrawableCompat;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.util.TypedValue;
import android.view.Menu;
import android.view.View;
import android.view.animation.AccelerateDecelerateInterpolator;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.zaldevel.myday.data.NoteManager;
import com.zaldevel.myday.data.ShowRules;
import com.zaldevel.myday.model.NoteInfo;

import io.codetail.animation.SupportAnimator;
import io.codetail.animation.ViewAnimationUtils;

public class NoteActivity extends AppCompatActivity {
    /**
     * Values for the "mode" extra. A missing extra falls back to MODE_CREATE in onCreate.
     */
    public final static int MODE_SHOW = 0;
    public final static int MODE_EDIT = 1;
    public final static int MODE_CREATE = 2;

    /**
     * Set once from the intent and changed to MODE_EDIT by the edit button. The save handler reads
     * it to decide whether to keep the note's id.
     */
    private int mode =  MODE_CREATE;
    /**
     * The note passed in. It stays null in create mode when no "note" extra is given. The save and
     * delete handlers read ni.id, so it must be set in show and edit modes.
     */
    private NoteInfo ni;
    /**
     * NoteInfo color code that is saved with the note. It starts at colorMain and is replaced by a
     * loaded note's color or by any color button.
     */
    int color = NoteInfo.colorMain;



    @Override
    protected void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_note);

        mode = getIntent().getIntExtra("mode",MODE_CREATE);
        if((mode == MODE_SHOW)  || (mode == MODE_EDIT)) {
            ni = (NoteInfo) getIntent().getSerializableExtra("note");
        }
        // In create mode an optional "note" extra only pre-fills the title. Saving still uses id
        // -1, so a new note is stored.
        if((getIntent().getSerializableExtra("note") != null) && (mode == MODE_CREATE)) {
            ni = (NoteInfo) getIntent().getSerializableExtra("note");
        }

        final FloatingActionButton bt = (FloatingActionButton) findViewById(R.id.floatingButton1);

        final TextView showText = (TextView) findViewById(R.id.txtNote_show);
        final TextView editText = (TextView) findViewById(R.id.txtNote_edit);

        final ImageButton btDel = (ImageButton) findViewById(R.id.toolbar_delete_button);
        final ImageButton btEdit = (ImageButton) findViewById(R.id.toolbar_edit_button);
        final ImageButton btClose = (ImageButton) findViewById(R.id.toolbar_close_button);
        final ImageButton btColor = (ImageButton) findViewById(R.id.toolbar_color_button);

        final ImageButton btcMain = (ImageButton)findViewById(R.id.colorMain);
        final ImageButton btcGreen = (ImageButton)findViewById(R.id.colorGreen);
        final ImageButton btcRed = (ImageButton)findViewById(R.id.colorRed);
        final ImageButton btcYellow = (ImageButton)findViewById(R.id.colorYellow);
        final ImageButton btcBlue = (ImageButton)findViewById(R.id.colorBlue);

        final RelativeLayout revealView = (RelativeLayout)findViewById(R.id.reveal_layout);

        // The save handler. It writes the note, hands the id back to the caller and closes the
        // screen.
        bt.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Hides the soft keyboard that the edit layout may have opened before the activity
                // finishes.
                InputMethodManager imm = (InputMethodManager)getSystemService(Context.INPUT_METHOD_SERVICE);
                imm.hideSoftInputFromWindow(v.getWindowToken(), 0);

                NoteInfo newNote = new NoteInfo();

                // An opened note, shown or edited, keeps its id. Create mode saves with id -1, and
                // pos becomes the count of notes loaded with default ShowRules, so with 5 notes pos
                // is 5.
                if (mode != MODE_CREATE) {
                    newNote.id = ni.id;
                } else {
                    newNote.id = -1;
                    newNote.pos = NoteManager.loadNotes(getApplicationContext(),new ShowRules()).size();
                }

                // The title always comes from the edit field, even in show mode. Because that
                // field was filled with ni.title below, saving from show mode keeps the existing
                // text.
                newNote.title = editText.getText().toString();
                newNote.color = color;

                // updateNote returns a long id, which goes into the result under "id" with the
                // "ACTION_NOTE_EDIT_COMPLETE" action.
                long noteId = NoteManager.updateNote(getApplicationContext(), newNote);
                Intent returnIntent = new Intent();
                returnIntent.putExtra("id", noteId);
                returnIntent.setAction("ACTION_NOTE_EDIT_COMPLETE");
                setResult(RESULT_OK, returnIntent);
                // Home-screen widgets are refreshed after each save or delete so they match the
                // stored notes.
                Utils.updateWidgets(getApplicationContext());
                finish();
            }
        });

        btDel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                InputMethodManager imm = (InputMethodManager)getSystemService(Context.INPUT_METHOD_SERVICE);
                imm.hideSoftInputFromWindow(v.getWindowToken(), 0);

                // Deleting takes two steps. The note is removed only when the positive button is
                // pressed, and cancelling just dismisses the dialog.
                AlertDialog.Builder builder = new AlertDialog.Builder(NoteActivity.this,R.style.AppCompatAlertDialogStyle);
                builder.setTitle(getResources().getString(R.string.confirm1));
                builder.setMessage(getString(R.string.confirm3));
                builder.setPositiveButton(getResources().getString(R.string.delete), new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        // Deletes by the id of the note passed in. changeUiMode makes this button
                        // visible only in the show layout, where ni is set.
                        NoteManager.deleteNote(NoteActivity.this,ni.id);
                        Intent returnIntent = new Intent();
                        returnIntent.setAction("ACTION_NOTE_REMOVE_COMPLETE");
                        setResult(RESULT_OK, returnIntent);
                        Utils.updateWidgets(getApplicationContext());
                        finish();
                    }
                });

                builder.setNegativeButton(getResources().getString(R.string.cancel), new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                });

                AlertDialog alert = builder.create();
                alert.show();
            }
        });

        // Setting mode before the layout switch matters because the save handler branches on this
        // field. From show mode the id is kept either way.
        btEdit.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mode = MODE_EDIT;
                changeUiMode(MODE_SHOW, MODE_EDIT);
            }
        });

        // Closes without calling setResult, so the caller gets Android's default cancelled result
        // and nothing is saved.
        btClose.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                InputMethodManager imm = (InputMethodManager)getSystemService(Context.INPUT_METHOD_SERVICE);
                imm.hideSoftInputFromWindow(v.getWindowToken(), 0);

                finish();
            }
        });

        btColor.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Only btcMain's visibility decides the direction of the toggle. Buttons slide in
                // from blue to main and out from main to blue.
                if (btcMain.getVisibility() == View.VISIBLE) {
                    Utils.animateViewOut(btcMain);
                    Utils.animateViewOut(btcGreen);
                    Utils.animateViewOut(btcRed);
                    Utils.animateViewOut(btcYellow);
                    Utils.animateViewOut(btcBlue);
                } else {
                    Utils.animateViewIn(btcBlue);
                    Utils.animateViewIn(btcYellow);
                    Utils.animateViewIn(btcRed);
                    Utils.animateViewIn(btcGreen);
                    Utils.animateViewIn(btcMain);
                }
            }
        });

        // Each color button follows the same steps: resolve its theme attribute, paint the reveal
        // layer, play the reveal from the pressed button, retint the floating button and store the
        // code. The main color uses colorPrimary and setUpUi(false), and the others use
        // setUpUi(true).
        btcRed.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
            TypedValue typedValue = new TypedValue();

            NoteActivity.this.getTheme().resolveAttribute(R.attr.colorRed,typedValue, true);
            final int toColor = typedValue.data;

            revealView.setBackgroundColor(toColor);
            startReveal(v, revealView);

            setUpUi(true);

            // Only updates the field. The color is stored in NoteManager only when the floating
            // button saves.
            color = NoteInfo.colorRed;
            }
        });

        btcGreen.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
            TypedValue typedValue = new TypedValue();

            NoteActivity.this.getTheme().resolveAttribute(R.attr.colorGreen,typedValue, true);
            final int toColor = typedValue.data;

            revealView.setBackgroundColor(toColor);
            startReveal(v, revealView);

            setUpUi(true);
                color = NoteInfo.colorGreen;
            }
        });

        btcMain.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
            TypedValue typedValue = new TypedValue();

            NoteActivity.this.getTheme().resolveAttribute(R.attr.colorPrimary,typedValue, true);
            final int toColor = typedValue.data;

            revealView.setBackgroundColor(toColor);
            startReveal(v, revealView);

            setUpUi(false);
                color = NoteInfo.colorMain;
            }
        });

        btcYellow.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
            TypedValue typedValue = new TypedValue();

            NoteActivity.this.getTheme().resolveAttribute(R.attr.colorYellow,typedValue, true);
            final int toColor = typedValue.data;

            revealView.setBackgroundColor(toColor);
            startReveal(v, revealView);

            setUpUi(true);
                color = NoteInfo.colorYellow;
            }
        });

        btcBlue.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
            TypedValue typedValue = new TypedValue();

            NoteActivity.this.getTheme().resolveAttribute(R.attr.colorBlue,typedValue, true);
            final int toColor = typedValue.data;

            revealView.setBackgroundColor(toColor);
            startReveal(v, revealView);

            setUpUi(true);
                color = NoteInfo.colorBlue;
            }
        });

        // Restores a loaded note's look. Any color other than colorMain resolves the matching
        // theme attribute and paints the reveal layer directly, with no animation, and the
        // floating button gets the alternative tint.
        if ((mode == MODE_SHOW) || (mode == MODE_EDIT)) {
            showText.setText(ni.title);
            editText.setText(ni.title);
            if (ni.color != NoteInfo.colorMain) {
                TypedValue typedValue = new TypedValue();
                final Resources.Theme theme = this.getTheme();
                setUpUi(true);
                if (ni.color == NoteInfo.colorGreen) {
                    theme.resolveAttribute(R.attr.colorGreen, typedValue, true);
                } else if (ni.color == NoteInfo.colorRed) {
                    theme.resolveAttribute(R.attr.colorRed, typedValue, true);
                } else if (ni.color == NoteInfo.colorYellow) {
                    theme.resolveAttribute(R.attr.colorYellow, typedValue, true);
                } else if (ni.color == NoteInfo.colorBlue) {
                    theme.resolveAttribute(R.attr.colorBlue, typedValue, true);
                }
                color = ni.color;
                revealView.setBackgroundColor(typedValue.data);
            }
        } else  if ((mode == MODE_CREATE) && (ni != null) && (ni.title != null)) {
            showText.setText(ni.title);
            editText.setText(ni.title);
        }

        // Only show mode switches the layout at start-up. Edit and create modes keep the layout as
        // the XML defines it.
        if (mode == MODE_SHOW){
            changeUiMode(MODE_EDIT, MODE_SHOW);
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Puts the floating button back to the accent tint and white icon when the activity is
        // destroyed.
        setUpUi(false);

    }

    /**
     * true gives the floating button a colorPrimary background and a textColorPrimary icon, for
     * use over a colored reveal layer. false gives a colorAccent background and a white icon.
     */
    private void setUpUi(boolean withAlternativeColor) {
        FloatingActionButton bt = (FloatingActionButton) findViewById(R.id.floatingButton1);

        if(withAlternativeColor) {
            final TypedValue typedValue = new TypedValue();
            final Resources.Theme theme = this.getTheme();

            theme.resolveAttribute(R.attr.colorPrimary,typedValue, true);
            bt.setBackgroundTintList(ColorStateList.valueOf(typedValue.data));

            // The same TypedValue is reused, and this second resolve overwrites the background
            // color that was already applied above.
            theme.resolveAttribute(R.attr.textColorPrimary, typedValue, true);
            // Wrapping the drawable lets DrawableCompat tint it on API levels that have no native
            // drawable tinting.
            final Drawable drawable = DrawableCompat.wrap(bt.getDrawable());
            DrawableCompat.setTint(drawable, typedValue.data);
            bt.setImageDrawable(drawable);
        } else {
            final TypedValue typedValue = new TypedValue();

            getTheme().resolveAttribute(R.attr.colorAccent, typedValue, true);
            bt.setBackgroundTintList(ColorStateList.valueOf(typedValue.data));

            final Drawable drawable = DrawableCompat.wrap(bt.getDrawable());
            DrawableCompat.setTint(drawable, getResources().getColor(android.R.color.white));
            bt.setImageDrawable(drawable);

        }
    }

    /**
     * Grows the reveal layer as a circle centred on the bottom middle of the pressed view. For
     * example, left 100 and right 200 give centerX 150. For a 1080 by 1920 layer the end radius is
     * 1920 + 100 = 2020.
     */
    private void startReveal(View fromView, View revealView) {
        final int centerX = (fromView.getRight() + fromView.getLeft())/2;
        final int centerY = fromView.getBottom();
        final int endRadius = (Math.max(revealView.getWidth(), revealView.getHeight()) + 100);

        // Below Lollipop, the codetail library animates over 700 ms with an accelerate-decelerate
        // curve. Newer versions use the platform animator with its default duration and
        // interpolator.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
            SupportAnimator mAnim = ViewAnimationUtils.createCircularReveal(revealView, centerX, centerY, 0, endRadius);
            mAnim.setInterpolator(new AccelerateDecelerateInterpolator());
            mAnim.setDuration(700);
            mAnim.start();
        } else {
            android.view.ViewAnimationUtils.createCircularReveal(revealView, centerX, centerY, 0, endRadius).start();
        }
    }

    @Override
    public boolean onCreateOptionsMenu(final Menu menu) {


        return true;
    }

    /**
     * Acts only on the edit-to-show and show-to-edit transitions. Any other pair of modes leaves
     * the views unchanged.
     */
    private void changeUiMode(int oldMode, int newMode) {
        if ((newMode == MODE_SHOW) && (oldMode == MODE_EDIT)) {
            ImageButton btDel = (ImageButton) findViewById(R.id.toolbar_delete_button);
            ImageButton btEdit = (ImageButton) findViewById(R.id.toolbar_edit_button);
            ImageButton btColor = (ImageButton) findViewById(R.id.toolbar_color_button);
            RelativeLayout content = (RelativeLayout) findViewById(R.id.content);

            TextView showText = (TextView) findViewById(R.id.txtNote_show);

            // The show layout exposes the delete and edit actions and hides the color toggle and
            // the content container, leaving the read-only text visible.
            btDel.setVisibility(View.VISIBLE);
            btEdit.setVisibility(View.VISIBLE);
            btColor.setVisibility(View.GONE);
            content.setVisibility(View.GONE);

            showText.setVisibility(View.VISIBLE);
        }
        if ((newMode == MODE_EDIT) && (oldMode == MODE_SHOW)) {
            ImageButton btDel = (ImageButton) findViewById(R.id.toolbar_delete_button);
            ImageButton btEdit = (ImageButton) findViewById(R.id.toolbar_edit_button);
            ImageButton btColor = (ImageButton) findViewById(R.id.toolbar_color_button);
            RelativeLayout content = (RelativeLayout) findViewById(R.id.content);

            TextView showText = (TextView) findViewById(R.id.txtNote_show);
            EditText editText = (EditText) findViewById(R.id.txtNote_edit);

            // The edit layout swaps the toolbar actions the other way and hides the read-only
            // text.
            btDel.setVisibility(View.GONE);
            btEdit.setVisibility(View.GONE);
            btColor.setVisibility(View.VISIBLE);
            content.setVisibility(View.VISIBLE);

            showText.setVisibility(View.GONE);
            // Focuses the editor with the cursor after the last character and asks for the
            // keyboard. SHOW_IMPLICIT means the request was not made explicitly by the user.
            editText.requestFocus();
            editText.setSelection(editText.getText().length());

            InputMethodManager imm = (InputMethodManager)getSystemService(Context.INPUT_METHOD_SERVICE);
            imm.showSoftInput(editText, InputMethodManager.SHOW_IMPLICIT);
        }
    }


}
