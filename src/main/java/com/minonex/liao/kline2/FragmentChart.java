/*
 * Base fragment whose subclasses must accept incoming data strings through update.
 */
package com.minonex.liao.kline2;

import androidx.fragment.app.Fragment;

public abstract class FragmentChart extends Fragment {
    public abstract void update(String data);
}
