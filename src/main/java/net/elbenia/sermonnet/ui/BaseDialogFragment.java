package net.elbenia.sermonnet.ui;

import androidx.fragment.app.DialogFragment;

/**
 * Common base for the app's dialogs; it adds nothing to DialogFragment yet.
 */
public class BaseDialogFragment extends DialogFragment {
}
