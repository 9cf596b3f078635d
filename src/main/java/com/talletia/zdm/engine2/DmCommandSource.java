package com.talletia.zdm.engine2;

/**
 * The app-side listener handed to the engine (setConfig) and to each session context; the FUMO
 * listener (f.fumo.FumoController) extends it.
 */
public interface DmCommandSource {
}
