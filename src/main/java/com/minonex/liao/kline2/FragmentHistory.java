package com.minonex.liao.kline2;

import androidx.fragment.app.Fragment;

/**
 * Base of the history screens; MainActivity's close button treats them alike.
 */
public abstract class FragmentHistory extends Fragment {
}
