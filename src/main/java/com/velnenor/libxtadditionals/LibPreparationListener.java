package com.velnenor.libxtadditionals;

/**
 * Called once a preparation (such as the home grid comparison) is done.
 */
public interface LibPreparationListener {
    void onPreparationFinished();
}
