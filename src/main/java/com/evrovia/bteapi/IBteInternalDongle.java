package com.evrovia.bteapi;

import java.util.ArrayList;

// A dongle whose configuration can be read, changed and written back.
// This object represents the last known configuration values retrieved from the dongle
// or set to be written to the dongle.
public interface IBteInternalDongle extends IBteInternalBeacon {

    // Initializes the configuration with the given loaded configuration data.
    void initLoadedConfiguration(ArrayList<Byte> loadedConfig);

    // Requests that the configuration be loaded from the dongle.
    void loadConfiguration();

    // Requests that the configuration be saved to the dongle.
    void saveConfiguration();

    // Requests a reboot of the dongle.
    void reboot();

    // Returns the flag requesting a configuration load.
    boolean getLoadFlag();

    // Returns the current flag and clears it.
    boolean getAndClearLoadFlag();

    // Clears the flag requesting a configuration load.
    void clearLoadFlag();

    // Returns the flag requesting a configuration save.
    boolean getSaveFlag();

    // Returns the current flag and clears it.
    boolean getAndClearSaveFlag();

    // Clears the flag requesting a configuration save.
    void clearSaveFlag();

    // Returns the current flag and clears it.
    boolean getAndClearRebootFlag();

    // Returns the configuration data.
    ArrayList<Byte> getConfiguration();

    // Returns part of the configuration, given a starting offset and a length.
    ArrayList<Byte> getConfigArray(int startOffset, int length);

    // Stores part of the configuration, given a starting offset.
    void setConfigArray(int startOffset, ArrayList<Byte> config);

    // Returns the byte at the given offset within the configuration.
    byte getConfigByte(int offset);

    // Returns the word at the given offset within the configuration.
    int getConfigWord(int offset);

    // Stores a byte at the given offset within the configuration.
    void setConfigByte(int offset, byte value);

    // Stores a word at the given offset within the configuration.
    void setConfigWord(int offset, int value);
}
