package com.cytelix.piaoquanvideoplus.util;

import android.text.Editable;
import android.text.TextWatcher;

/** A TextWatcher whose methods do nothing, for subclasses that need one of them. */
public class TextWatcherAdapter implements TextWatcher {
    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after) {
    }

    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) {
    }

    @Override
    public void afterTextChanged(Editable s) {
    }
}
