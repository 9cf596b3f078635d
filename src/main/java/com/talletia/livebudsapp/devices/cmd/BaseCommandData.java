/*
 * Base class for outgoing device commands. Subclasses return their bytes from createCommand;
 * getAllToBleCommand returns an empty list by default.
 */
package com.talletia.livebudsapp.devices.cmd;

import java.util.ArrayList;
import java.util.List;

public abstract class BaseCommandData {

    public List<byte[]> getAllToBleCommand() {
        return new ArrayList<byte[]>();
    }

    public abstract byte[] createCommand();
}
