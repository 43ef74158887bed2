/*
 * Spinner with two extra callback hooks: one fired when the spinner is clicked, and a reduced
 * selection callback that receives only the chosen position. performClick notifies the click
 * listener before handing the click to the base class. setSelectionListener installs an adapter
 * listener that forwards each selection to the registered ItemSelectionListener.
 */
package com.belvotro.optochartsplus.help;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.content.Context;
import android.content.res.Resources;
import android.os.Build;
import android.util.AttributeSet;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Spinner;

@SuppressLint("AppCompatCustomView")
public class CustomSpinner extends Spinner
{
  private boolean opened = false;
  private int positionBeforeClick;
  private SpinnerEventsListener spinnerEventsListener;
  private ItemSelectionListener selectionListener;

  public CustomSpinner(Context context)
  {
    super(context);
  }

  public CustomSpinner(Context context, int mode)
  {
    super(context, mode);
  }

  public CustomSpinner(Context context, AttributeSet attrs)
  {
    super(context, attrs);
  }

  public CustomSpinner(Context context, AttributeSet attrs, int defStyleAttr)
  {
    super(context, attrs, defStyleAttr);
  }

  public CustomSpinner(Context context, AttributeSet attrs, int defStyleAttr, int mode)
  {
    super(context, attrs, defStyleAttr, mode);
  }

  public CustomSpinner(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes, int mode)
  {
    super(context, attrs, defStyleAttr, defStyleRes, mode);
  }

  @TargetApi(Build.VERSION_CODES.M)
  public CustomSpinner(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes, int mode, Resources.Theme popupTheme)
  {
    super(context, attrs, defStyleAttr, defStyleRes, mode, popupTheme);
  }

  @Override
  public void onWindowFocusChanged(boolean hasBeenOpened)
  {
    super.onWindowFocusChanged(hasBeenOpened);
  }

  /**
   * Notifies the click listener before super.performClick, so it runs before the base spinner
   * reacts to the click; the click goes ahead whether or not a listener is set.
   */
  @Override
  public boolean performClick()
  {
    opened = true;
    positionBeforeClick = getSelectedItemPosition();
    if (spinnerEventsListener != null)
    {
      spinnerEventsListener.onSpinnerClicked(this);
    }
    return super.performClick();
  }

  public void setOnSpinnerEventsListener(SpinnerEventsListener onSpinnerEventsListener)
  {
    this.spinnerEventsListener = onSpinnerEventsListener;
  }
  public void setSelectionListener(ItemSelectionListener listener)
  {
    this.selectionListener = listener;
    // Each call installs a fresh OnItemSelectedListener, replacing any set earlier; the wrapper
    // reads selectionListener when an event arrives, so passing null silences forwarding without
    // removing the wrapper.
    setOnItemSelectedListener(new AdapterView.OnItemSelectedListener()
    {
      @Override
      public void onItemSelected(AdapterView<?> adapterView, View view, int position, long id)
      {
        if (selectionListener != null)
          selectionListener.onItemSelected2(position);
      }

      // A cleared selection is not forwarded; ItemSelectionListener has no matching callback.
      @Override
      public void onNothingSelected(AdapterView<?> adapterView)
      {

      }
    });
  }

  /**
   * Receives the spinner itself on each click, before the base class handles the click.
   */
  public interface SpinnerEventsListener
  {
    void onSpinnerClicked(Spinner spinner);
  }
  public interface ItemSelectionListener
  {
    void onItemSelected2(int position);
  }
}
