/*
 * Wraps an Android ListView in a native-backed view, so that a native table object supplies the
 * row count, the row heights and the cell contents. reloadData asks native code for each row's
 * height, then swaps the count and heights on the UI thread together with a fresh
 * TableViewAdapter. getView creates or recycles a TableViewCell and loads its content on the GL
 * thread. Scroll events go to native code on the thread that delivers them, while item clicks are
 * posted to the GL thread. The create factories let any thread get an instance by building it on
 * the UI thread and blocking until it exists.
 */
package com.drarovex.ui;

import android.app.Activity;
import android.graphics.RectF;
import android.graphics.drawable.ColorDrawable;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AbsoluteLayout;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ListView;

import java.util.concurrent.atomic.AtomicReference;

class TableView extends ScrollView implements AbsListView.OnScrollListener,
    AdapterView.OnItemClickListener {

  private int mCount;
  private ListView mListView;
  private float[] cellHeights;

  /**
   * Both constructors call this after super, so the list fills this view's bounds from the start.
   * The transparent cache color hint stops the list painting a solid color behind rows while it
   * scrolls, and rows are split by one-pixel opaque black lines.
   */
  private void init() {
    mListView = new ListView(getContext());
    mListView.setCacheColorHint(0);
    mListView.setDivider(new ColorDrawable(0xff000000));
    mListView.setDividerHeight(1);
    mListView.setOnItemClickListener(this);
    mListView.setOnScrollListener(this);
    addView(mListView, new AbsoluteLayout.LayoutParams(layoutParameters(
        boundsFromFrame(getFrame()))));
    mListView.setAdapter(new TableViewAdapter(this));
  }

  /**
   * Keeps the list's size matched to the frame each time the frame changes.
   */
  protected void _setFrame(RectF r) {
    super._setFrame(r);
    mListView.setLayoutParams(layoutParameters(boundsFromFrame(r)));
  }

  protected TableView(final Activity activity, final int nativeObject) {
    super(activity, nativeObject);

    init();
  }

  protected TableView(final Activity activity, final int nativeObject,
      RectF rect) {
    super(activity, nativeObject, rect);

    init();
  }

  /**
   * From a non-UI thread, the caller blocks until the UI thread has built the view. The while loop
   * also covers the case where construction finishes before the caller takes the activity's lock.
   * An interrupt is swallowed, so the wait goes on until the view exists.
   */
  public static TableView create(final Activity activity,
      final int nativeObject) {
    if (runningOnUiThread()) {
      return new TableView(activity, nativeObject);
    } else {
      final AtomicReference<TableView> result =
          new AtomicReference<TableView>(null);
      activity.runOnUiThread(new Runnable() {
          public void run() {
            synchronized (activity) {
              result.set(new TableView(activity, nativeObject));
              activity.notifyAll();
            }
          }
        });

      synchronized (activity) {
        while (result.get() == null) {
          try {
            activity.wait();
          } catch (InterruptedException ie) {
          }
        }
      }

      return result.get();
    }
  }

  public static TableView create(final Activity activity,
      final int nativeObject, final RectF rect) {
    if (runningOnUiThread()) {
      return new TableView(activity, nativeObject, rect);
    } else {
      final AtomicReference<TableView> result =
          new AtomicReference<TableView>(null);
      activity.runOnUiThread(new Runnable() {
          public void run() {
            synchronized (activity) {
              result.set(new TableView(activity, nativeObject, rect));
              activity.notifyAll();
            }
          }
        });
      synchronized (activity) {
        while (result.get() == null) {
          try {
            activity.wait();
          } catch (InterruptedException ie) {
          }
        }
      }

      return result.get();
    }
  }

  /**
   * Row heights come from native code on the calling thread, one call per row, and a count of zero
   * gives an empty table. When the view is not in a window, the fields are set directly, and
   * onAttachedToWindow later installs an adapter that reads them.
   */
  public void reloadData(final int count) {
    final float[] heights = new float[count];
    for (int idx = 0; idx < count; idx++) {
      heights[idx] = cellHeight(mObject, idx);
    }
    if (mInWindow) {
      runOnUiThread(new Runnable() {
          public void run() {
            // The list reads the count and heights on the UI thread, so they change here, together
            // with a new adapter that forces the list to drop recycled rows and requery them.
            mCount = count;
            cellHeights = heights;
            mListView.setAdapter(new TableViewAdapter(TableView.this));
          }
        }, false);
    } else {
      mCount = count;
      cellHeights = heights;
    }
  }

  /**
   * Does nothing unless the view is in a window.
   */
  public void scrollToRow(final int row, final boolean animated) {
    if (mInWindow) {
      runOnUiThread(new Runnable() {
          public void run() {
            mListView.smoothScrollToPosition(row);
          }
        }, false);
    }
  }

  protected void __setBackgroundColor(int color) {
    super.__setBackgroundColor(color);
    mListView.setBackgroundColor(color);
  }

  public void onScroll(AbsListView view,
      int firstVisibleItem, int visibleItemCount, int totalItemCount) {
    onScroll(mObject, firstVisibleItem, visibleItemCount, totalItemCount);
  }

  public void onScrollStateChanged(AbsListView view, int scrollState) {
  }

  /**
   * A fresh adapter on attach makes the list read the current count and heights.
   */
  protected void onAttachedToWindow() {
    super.onAttachedToWindow();
    mListView.setAdapter(new TableViewAdapter(this));
  }

  public void onItemClick(AdapterView<?> parent,
      final android.view.View view, final int position, long id) {
    runOnGlThread(new Runnable() {
        public void run() {
          cellClicked(mObject, position);
        }
      }, false);
  }

  private native void cellClicked(int objcObject, int row);
  private native float cellHeight(int objcObject, int row);
  private native void onScroll(int objcObject, int firstVisibleItem,
      int visibleItemCount, int totalItemCount);

  private class TableViewAdapter extends BaseAdapter {
    private TableView mOwner;

    public TableViewAdapter(TableView owner) {
      mOwner = owner;
    }

    public int getCount() {
      return mOwner.mCount;
    }

    public Object getItem(int position) {
      return null;
    }

    public long getItemId(int position) {
      return 0;
    }

    public int getViewTypeCount() {
      return 1;
    }

    public int getItemViewType(int position) {
      return 0;
    }

    /**
     * Only one view type is reported, so any convertView the list passes back was made here and
     * can be cast to TableViewCell. position is below mCount, and cellHeights is set together with
     * mCount, so the index stays in range. The AtomicReference is a final holder that the
     * GL-thread runnable can read after cell is set.
     */
    public android.view.View getView(final int position,
        android.view.View convertView, ViewGroup parent) {
      final AtomicReference<TableViewCell> cell =
          new AtomicReference<TableViewCell>(
          (TableViewCell)convertView);
      if (cell.get() == null) {
        cell.set(new TableViewCell(mOwner.getContext(), position,
            mOwner.mObject, mOwner.cellHeights[position]));
      } else {
        cell.get().prepareForReuse(position, mOwner.cellHeights[position]);
      }

      mOwner.runOnGlThread(new Runnable() {
          public void run() {
            cell.get().loadView();
          }
        }, false);
      return cell.get();
    }
  }
}
