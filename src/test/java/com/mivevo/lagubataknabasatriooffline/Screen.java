/*
 * Wraps one activity that Robolectric builds with its full setup, and gives tests user-level
 * actions on it: tapping rows, clicking views, picking options and context-menu entries, and
 * reading texts. Each action calls host.settle() after the click, so a test reads the screen only
 * after that call has run. Rows are read after a forced layout, because the list binds no views
 * until it is laid out.
 */
package com.mivevo.lagubataknabasatriooffline;

import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

/** One screen opened as the launcher opens it, and what a user does on it. */
final class Screen {
    final Host host;
    final ActivityController<? extends AndromoActivity> controller;
    final AndromoActivity activity;

    Screen(Host host, Class<? extends AndromoActivity> cls) {
        this.host = host;
        // setup runs create, start, postCreate, resume and visible, so the activity is showing
        // before the first settle.
        controller = Robolectric.buildActivity(cls).setup();
        activity = controller.get();
        host.settle();
    }

    RecyclerView list() {
        return activity.findViewById(R.id.recycler);
    }

    View row(int position) {
        RecyclerView list = list();
        // A RecyclerView binds rows only after layout, so the list is measured and laid out at a
        // fixed 720 by 1000 pixels first; the position asked for must fall within that area to
        // have a holder.
        list.measure(View.MeasureSpec.makeMeasureSpec(720, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(1000, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 720, 1000);
        return list.findViewHolderForAdapterPosition(position).itemView;
    }

    String rowTitle(int position) {
        return ((TextView)row(position).findViewById(R.id.row_title)).getText().toString();
    }

    String text(int id) {
        return ((TextView)activity.findViewById(id)).getText().toString();
    }

    void tap(int position) {
        row(position).performClick();
        host.settle();
    }

    void click(int id) {
        activity.findViewById(id).performClick();
        host.settle();
    }

    void menu(int id) {
        shadowOf(activity).clickMenuItem(id);
        host.settle();
    }

    /** Long-presses a row and picks the context-menu entry with the given title. */
    void contextMenu(int position, int titleRes) {
        row(position).performLongClick();
        // The long press must show an AlertDialog that lists the entries; the latest dialog is
        // taken as that menu.
        ListView items = ((AlertDialog)ShadowDialog.getLatestDialog()).getListView();
        shadowOf(items).clickFirstItemContainingText(activity.getString(titleRes));
        host.settle();
    }

    /** The dialog in front, if it shows. */
    static Dialog dialog() {
        Dialog dialog = ShadowDialog.getLatestDialog();
        // The latest dialog may already be dismissed, so only a showing one is returned; otherwise
        // null.
        return ((dialog != null) && dialog.isShowing()) ? dialog : null;
    }
}
