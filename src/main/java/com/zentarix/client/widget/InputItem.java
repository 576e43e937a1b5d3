/*
 * Compound input field that inflates a layout into this RelativeLayout, then sets up the inner
 * EditText from XML attributes as plain text, email or password. Password fields get an eye button
 * that toggles masking. The public methods forward text, hints and listeners to the EditText. A
 * password set from code arms an erase flag, so the first focus clears it and shows the eye button
 * again.
 */
package com.zentarix.client.widget;

import android.app.Activity;
import android.content.Context;
import android.content.res.TypedArray;
import android.os.Build;
import android.text.Editable;
import android.text.InputType;
import android.text.TextWatcher;
import android.text.method.PasswordTransformationMethod;
import android.util.AttributeSet;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.RelativeLayout;

import com.zentarix.client.ui.Typefaces;

import ru.obratec.camera.R;

public class InputItem extends RelativeLayout {

  private static final int TYPE_TEXT = 0;
  private static final int TYPE_EMAIL = 1;
  private static final int TYPE_PASSWORD = 2;
  /**
   * Added to this view's id to give the inner EditText its own id; an InputItem with id 5 gives
   * its edit field id 1005.
   */
  private static final int EDIT_SHIFT = 1000;

  protected EditText mEdit;

  private ImageButton mHidePasswordButton;

  /**
   * Set when setText fills a password field from code, and read and cleared by the focus listener
   * installed in init(AttributeSet).
   */
  private boolean mErasePasswordOnFocus = false;

  /**
   * One of the TYPE_ constants, read from styleable index 1; it stays TYPE_TEXT when no attributes
   * are given.
   */
  private int mType;

  public InputItem(Context context, AttributeSet attrs) {
    super(context, attrs);
    init(attrs);
  }

  public InputItem(Context context, AttributeSet attrs, int defStyle) {
    super(context, attrs, defStyle);
    init(attrs);
  }

  public InputItem(Context context) {
    this(context, null);
  }

  /**
   * Masks the text and shows the first eye icon; the selection is read before and restored after
   * the transformation changes, so the cursor keeps the same offsets.
   */
  private void hidePassword() {
    // The text class flag is combined with the password variation bits on every API level.
    setEditInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
    if (mHidePasswordButton != null) {
      mHidePasswordButton.setImageDrawable(getResources().getDrawable(R.drawable.icon_eye_1));
    }
    int start = mEdit.getSelectionStart();
    int end = mEdit.getSelectionEnd();
    mEdit.setTransformationMethod(PasswordTransformationMethod.getInstance());
    mEdit.setSelection(start, end);
  }

  /**
   * Mirror of hidePassword: visible-password type, second eye icon and no transformation, again
   * keeping the selection.
   */
  private void showPassword() {
    setEditInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD);
    if (mHidePasswordButton != null) {
      mHidePasswordButton.setImageDrawable(getResources().getDrawable(R.drawable.icon_eye_2));
    }
    int start = mEdit.getSelectionStart();
    int end = mEdit.getSelectionEnd();
    mEdit.setTransformationMethod(null);
    mEdit.setSelection(start, end);
  }


  /**
   * Set-up of a subclass's own views, which the subclass calls once this constructor has inflated
   * the layout (InputComboItem: the drop-down button). A plain InputItem has none.
   */
  protected void init() {
  }

  private void init(AttributeSet attrs) {
    // InputComboItem shares this setup but inflates its own layout and gets no eye button.
    int layoutId = this instanceof InputComboItem ? R.layout.input_combo_item : R.layout.input_item;

    ((Activity) getContext()).getLayoutInflater().inflate(layoutId, this, true);

    if (!(this instanceof InputComboItem)) {
      mHidePasswordButton = (ImageButton) findViewById(R.id.hidePassword);
      mHidePasswordButton.setOnClickListener(new OnClickListener() {

        // Starts true to match the masked state that init applies to password fields; each click
        // flips it and calls the matching method.
        boolean isHidden = true;

        @Override
        public void onClick(final View arg0) {
          if (isHidden) {
            isHidden = false;
            showPassword();
          } else {
            isHidden = true;
            hidePassword();
          }
        }
      });
    }
    mEdit = (EditText) findViewById(R.id.edit);
    mEdit.setId(getId() + EDIT_SHIFT);
    mEdit.setTypeface(Typefaces.getRobotoRegular(getContext()));

    if (attrs != null) {
      // Index 0 holds the hint and index 1 the field type; the array is recycled in finally even
      // if setup throws.
      TypedArray a = getContext().obtainStyledAttributes(attrs, R.styleable.InputItem, 0, 0);
      if (a != null) {
        mType = a.getInt(1, TYPE_TEXT);
        try {
          if (mType == TYPE_PASSWORD) {
            hidePassword();
            // A password filled by setText is cleared as soon as the field gains focus, and the
            // eye button becomes visible again.
            mEdit.setOnFocusChangeListener(new OnFocusChangeListener() {
              @Override
              public void onFocusChange(View v, boolean hasFocus) {
                if (hasFocus && mErasePasswordOnFocus) {
                  mEdit.setText("");
                  mErasePasswordOnFocus = false;
                  if (mHidePasswordButton != null) {
                    mHidePasswordButton.setVisibility(View.VISIBLE);
                  }
                }
              }
            });
          } else if (mType == TYPE_EMAIL) {
            setEditInputType((Build.VERSION.SDK_INT >= 11 ? InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS : InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD) | InputType.TYPE_CLASS_TEXT);
          } else {
            setEditInputType(InputType.TYPE_CLASS_TEXT);
          }

          if (mHidePasswordButton != null) {
            mHidePasswordButton.setVisibility(mType == TYPE_PASSWORD ? View.VISIBLE : View.GONE);
          }

          String text = a.getString(0);
          if (text != null) {
            mEdit.setHint(text);
          }
        } finally {
          a.recycle();
        }
      }
    }
  }

  public Editable getText() {
    return mEdit.getText();
  }

  public void updateEditView() {
    mEdit.invalidate();
    mEdit.requestLayout();
  }

  public void setHint(CharSequence text) {
    mEdit.setHint(text);
    updateEditView();
  }

  public void setText(CharSequence text) {
    mEdit.setText(text);
    // A non-empty password set from code hides the eye button, so the filled value cannot be
    // revealed; the next focus erases it either way.
    if (mType == TYPE_PASSWORD) {
      mErasePasswordOnFocus = true;
      if (mHidePasswordButton != null) {
        mHidePasswordButton.setVisibility(text.length() > 0 ? View.GONE : View.VISIBLE);
      }
    }
    updateEditView();
  }

  public void addTextChangedListener(TextWatcher watcher) {
    mEdit.addTextChangedListener(watcher);
  }

  @Override
  public void setOnKeyListener(OnKeyListener listener) {
    mEdit.setOnKeyListener(listener);
  }

  private void setEditInputType(int inputType) {
    mEdit.setInputType(inputType);
    // Reapplied after every input type change, so the field keeps the Typefaces.getRobotoRegular
    // face whatever the type.
    mEdit.setTypeface(Typefaces.getRobotoRegular(getContext()));
  }
}
