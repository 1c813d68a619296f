/*
 * Contract for handing out an Android Context and its Resources.
 */
package net.elbenia.sermonnet.exo_service.interfaces;

import android.content.Context;
import android.content.res.Resources;

public interface ContextWrapperProvider {
    Context getContext();

    Resources getResources();
}
