package com.drarovex.ui;

import android.content.Context;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.FrameLayout;
import android.widget.TextView;

/**
 * One row of a TableView, as tall as the engine says; its content is the engine's text for the
 * row.
 */
class TableViewCell extends FrameLayout {

  private final int mObject;
  private int mPosition;
  private final TextView mText;

  TableViewCell(Context context, int position, int nativeObject, float height) {
    super(context);
    mObject = nativeObject;
    mText = new TextView(context);
    addView(mText);
    prepareForReuse(position, height);
  }

  void prepareForReuse(int position, float height) {
    mPosition = position;
    mText.setText("");
    setLayoutParams(new AbsListView.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
        Math.round(height)));
  }

  /** Asks the engine for the row's content; runs on the GL thread. */
  void loadView() {
    final int position = mPosition;
    final String content = cellContent(mObject, position);
    post(new Runnable() {
      public void run() {
        // The cell may have been reused for another row meanwhile.
        if (mPosition == position) {
          mText.setText(content);
        }
      }
    });
  }

  private native String cellContent(int objcObject, int row);
}
