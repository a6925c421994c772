package com.mivorio.dev94794.app96303;

import android.view.View;

/**
 * Callback that receives the clicked View.
 */
public interface ViewClickListener {
    void onClick(View view);
}
