/*
 * Wraps Android's Dialog, passing the context to its constructor and adding nothing.
 */
package com.drabenia.driver.Helper;

import android.app.Dialog;
import android.content.Context;

/**
 * The app's dialog type.
 */
public class CustomDialog extends Dialog {
    public CustomDialog(Context context) {
        super(context);
    }
}
