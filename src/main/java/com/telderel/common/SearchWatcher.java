/*
 * Turns an EditText into a search box with a search icon on the left, a clear icon on the right
 * while text is present, and a debounced filter callback. Each text change cancels any pending
 * filter run and reposts it after the delay, or at once when the text becomes empty. Touching the
 * clear icon empties the text, which in turn triggers the filter through the text watcher.
 * setWatcher creates the watcher and registers it for both text and touch events.
 */
package com.telderel.common;

import android.graphics.drawable.Drawable;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;

import com.telderel.wallpapershd.R;

public class SearchWatcher implements TextWatcher, View.OnTouchListener {

    private boolean mIsClearVisible;

    private EditText mSearchView;
    private Runnable mSearchFilter;
    private int mSearchDelay;

    public SearchWatcher(EditText searchView, Runnable searchFilter, int searchDelay)
    {
        mSearchView = searchView;
        mSearchFilter = searchFilter;
        mSearchDelay = searchDelay;
        mSearchView.setCompoundDrawablesWithIntrinsicBounds(R.drawable.ic_search_icon,0,0,0);
        mSearchView.invalidate();
    }

    @Override
    public void afterTextChanged(Editable s) {

        // Cancelling first means a burst of typing runs the filter only once, mSearchDelay
        // milliseconds after the last change.
        mSearchView .removeCallbacks(mSearchFilter);

        boolean filterEnabled = !TextUtils.isEmpty(s);
        setClearButton(filterEnabled);

        if (filterEnabled)
        {
            mSearchView.postDelayed(mSearchFilter,mSearchDelay);
        }
        else
        {
            mSearchView.post(mSearchFilter);
        }
    }

    @Override
    public void beforeTextChanged(CharSequence s, int start, int count,
                                  int after)
    {
    }

    @Override
    public void onTextChanged(CharSequence s, int start, int before,
                              int count)
    {
    }

    private void setClearButton(boolean visible)
    {
        // Drawables are reset only when visibility actually flips, not on every keystroke.
        if (mIsClearVisible != visible)
        {
            mIsClearVisible = visible;
            int img = visible? R.drawable.ic_search_clear : 0;
            mSearchView.setCompoundDrawablesWithIntrinsicBounds( R.drawable.ic_search_icon, 0, img, 0);
        }
    }

    @Override
    public boolean onTouch(View v, MotionEvent event)
    {
        boolean handled = false;
        if (event.getAction() == MotionEvent.ACTION_DOWN)
        {
            // the right compound drawable is the clear button
            Drawable clearTextButton = mSearchView.getCompoundDrawables()[2];
            if (clearTextButton != null)
            {
                float x = event.getX();
                int w = mSearchView.getMeasuredWidth();
                int p = mSearchView.getPaddingRight();
                int d = clearTextButton.getIntrinsicWidth();
                // The touch counts as a hit when it falls within the icon's width next to the
                // right padding; for example, with width 400, padding 10 and icon 32, any x above
                // 358 hits.
                if (x > w - p - d)
                {
                    // Clearing the text fires afterTextChanged, which hides the icon and posts the
                    // filter immediately.
                    mSearchView.setText("");
                    mSearchView.invalidate();
                    handled = true;
                }
            }
        }
        return handled;
    }

    public static void setWatcher(EditText searchView, Runnable searchFilter, int searchDelay)
    {
        SearchWatcher watcher = new SearchWatcher(searchView,searchFilter,searchDelay);
        searchView.addTextChangedListener(watcher);
        searchView.setOnTouchListener(watcher);
    }

}
