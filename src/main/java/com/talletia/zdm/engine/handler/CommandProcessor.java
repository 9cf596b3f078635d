package com.talletia.zdm.engine.handler;

import com.talletia.zdm.syncml.model.SyncCommand;

import java.util.List;

/**
 * Runs one server command and gives the Status/Results commands of the answer.
 */
public interface CommandProcessor {

    void process();

    List<SyncCommand> getResults();
}
