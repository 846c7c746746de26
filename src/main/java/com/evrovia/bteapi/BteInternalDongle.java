package com.evrovia.bteapi;

import java.util.ArrayList;

/**
 * Holds a 127-byte copy of the dongle's configuration registers, plus request flags polled by the
 * dongle thread. Getters return their failure value and setters do nothing until
 * initLoadedConfiguration has accepted a full array.
 */
public class BteInternalDongle extends BteInternalBeacon implements IBteInternalDongle {
    private static final int    WXS_SPI_CONFIG_ARRAY_SIZE = 127;

    private byte[]              configData;
    private boolean             changed;
    private boolean             loaded;
    private boolean             mustSave;
    private boolean             mustLoad;
    private boolean             mustReboot;

    public BteInternalDongle()
    {
        configData = new byte[WXS_SPI_CONFIG_ARRAY_SIZE];
    }

    // Set flag requiring a read of the register values from the dongle
    @Override
    public void loadConfiguration()
    {
        acquireAccess();
        // A load request cancels any pending save, so a save queued before this is dropped.
        mustLoad = true;
        mustSave = false;
        releaseAccess();
    }

    // Set flag requiring a save of the register values to the dongle
    @Override
    public void saveConfiguration()
    {
        acquireAccess();
        // A save is queued only after a setter actually changed a byte, and it cancels a pending
        // load. changed is not cleared here, only by initLoadedConfiguration.
        if ( changed ) { mustSave = true; mustLoad = false; }
        releaseAccess();
    }

    // Set flag requiring soft reboot of the dongle
    @Override
    public void reboot()
    {
        acquireAccess();
        mustReboot = true;
        releaseAccess();
    }

    // Get the value of a configuration byte from the given index
    // Returns -1 if the values are not loaded or the index is invalid
    @Override
    public byte getConfigByte(int index)
    {
        acquireAccess();

        // 0xFF as a byte is -1, the documented failure value. A stored 0xFF reads back the same
        // way.
        byte    valueByte = (byte) 0xFF;

        if ( loaded ) {
            if ((index >= 0) && (index < WXS_SPI_CONFIG_ARRAY_SIZE)) {
                valueByte = configData[index];
            }
        }

        releaseAccess();

        return valueByte;
    }

    // Get the value of a configuration word from the given index
    // Returns -1 if the values are not loaded or the index is invalid
    @Override
    public int getConfigWord(int index)
    {
        acquireAccess();

        int    value = -1;

        if ( loaded ) {
            // Words are little-endian, with the low byte at index and the high byte at index+1, so
            // index may go up to 125. Bytes 0x34,0x12 give 0x1234 (4660). The high byte is
            // sign-extended, so 0x00,0x80 gives -32768 rather than 32768.
            if ((index >= 0) && ((index+1) < WXS_SPI_CONFIG_ARRAY_SIZE)) {
                value = configData[index+1];
                value = value << 8;
                value = value | (configData[index] & 0xFF);
            }
        }

        releaseAccess();

        return value;
    }

    // Get the value of a configuration byte array from the given index and
    // length. Returns null if the values are not loaded or the area requested is invalid
    @Override
    public ArrayList<Byte> getConfigArray(int index, int length)
    {
        ArrayList<Byte>    array;

        acquireAccess();

        if ( loaded ) {
            // Covers index through index+length-1. A length of zero or less yields an empty list,
            // not null.
            if ((index >= 0) && (((index+length)-1) < WXS_SPI_CONFIG_ARRAY_SIZE)) {
                array = new ArrayList<Byte>();
                for (int i=0; i<length; i++) {
                    array.add(configData[index+i]);
                }
                releaseAccess();
                return array;
           }
        }

        releaseAccess();

        return null;
    }

    // set the value of a configuration byte for the given index
    // if the value is different set the changed flag and then
    // the dongle thread can save the changes. Nothing happens if
    // the register values have not been loaded
    @Override
    public void setConfigByte(int index, byte value)
    {
        acquireAccess();

        if ( loaded ) {
            if ((index >= 0) && (index < WXS_SPI_CONFIG_ARRAY_SIZE) && (configData[index] != value)) {
                configData[index] = value;
                changed = true;
            }
        }

        releaseAccess();
    }

    // set the value of a configuration word for the given index
    // if the value is different set the changed flag and then
    // the dongle thread can save the changes. Nothing happens if
    // the register values have not been loaded
    @Override
    public void setConfigWord(int index, int value)
    {
        acquireAccess();

        if ( loaded ) {
            if ((index >= 0) && ((index+1) < WXS_SPI_CONFIG_ARRAY_SIZE) && (getConfigWord(index) != value)) {
                // Uses the same layout as getConfigWord. Bits of value above the low 16 are
                // dropped.
                configData[index] = (byte) (value & 0xFF);
                configData[index+1] = (byte) (value >> 8);
                changed = true;
            }
        }

        releaseAccess();
    }

    // set the value of a configuration byte array for a given index
    // for each byte if the value is different set the changed flag and then
    // the dongle thread can save the changes. Nothing happens if
    // the register values have not been loaded
    @Override
    public void setConfigArray(int index, ArrayList<Byte> array)
    {
        acquireAccess();

        if ( loaded ) {
            if ((index >= 0) && (((index+array.size())-1) < WXS_SPI_CONFIG_ARRAY_SIZE)) {
                for (int i=0; i<array.size(); i++) {
                    if (configData[index+i] != array.get(i)) {
                        configData[index+i] = array.get(i);
                        changed = true;
                    }
                }
            }
        }

        releaseAccess();
    }

    // Set the entire configuration to the loaded values. This does not
    // set the changed flag when storing the values so that if the thread
    // then uses setXXXX functions it will determine if the value has
    // actually changed before setting the changed flag
    //
    // Note that all endian translations should have been done before calling
    // this function so that the values are neutral only need the format of
    // the array to be correct
    @Override
    public void initLoadedConfiguration(ArrayList<Byte> config)
    {
        acquireAccess();

        // Any other size is ignored and loaded keeps its old value. loaded is set first because
        // setConfigArray does nothing until it is true. changed is cleared afterwards so the
        // initial copy does not count as an edit.
        if ( config.size() == WXS_SPI_CONFIG_ARRAY_SIZE ) {
            loaded = true;
            setConfigArray(0,config);
            changed = false;
        }

        releaseAccess();
    }

    // Return all the configuration data. Just a wrapper for retrieving the config array
    @Override
    public ArrayList<Byte> getConfiguration()
    {
        ArrayList<Byte> config;

        acquireAccess();

        config = getConfigArray(0,WXS_SPI_CONFIG_ARRAY_SIZE);

        releaseAccess();

        return config;
    }

    @Override
    public boolean getLoadFlag() {
        boolean    status;

        acquireAccess();
        status = mustLoad;
        releaseAccess();

        return status;
    }

    @Override
    public boolean getAndClearLoadFlag() {
        boolean    status;

        // Read and clear happen under one lock, so a request set between the two steps is not
        // lost.
        acquireAccess();
        status = mustLoad;
        mustLoad = false;
        releaseAccess();

        return status;
    }

    @Override
    public void clearLoadFlag() {
        acquireAccess();
        mustLoad = false;
        releaseAccess();
    }

    @Override
    public boolean getSaveFlag() {
        boolean    status;

        acquireAccess();
        status = mustSave;
        releaseAccess();

        return status;
    }

    @Override
    public boolean getAndClearSaveFlag() {
        boolean    status;

        acquireAccess();
        status = mustSave;
        mustSave = false;
        releaseAccess();

        return status;
    }

    @Override
    public void clearSaveFlag() {
        acquireAccess();
        mustSave = false;
        releaseAccess();
    }

    @Override
    public boolean getAndClearRebootFlag() {
        boolean    status;

        acquireAccess();
        status = mustReboot;
        mustReboot = false;
        releaseAccess();

        return status;
    }
}
