package unnamed;

import java.util.Hashtable;

/**
 * Stores the device record: status, user id, device name, key, client version and service parameters.
 */
public final class DeviceInfoStore {
    /**
     * Record layout is status, user id (Long), device name, key bytes, client version, an Integer
     * 0, and a table of service parameters (slots 0 to 6).
     */
    public static TypedVector deviceInfo;

    /**
     * Loads cached device information from the RMS.
     */

    public static final void loadDeviceInfo() {
        // The record is read only once; later calls reuse the cached vector.
        if (deviceInfo == null) {
            deviceInfo = RecordStoreManager.getRecord("device_info", 1L);
        }
        if (deviceInfo != null) {
            AppSettings.userId = deviceInfo.getLong(1);
            CryptoUtil.key = (byte[]) deviceInfo.elementAt(3);
        }
    }

    /**
     * Builds the device record from the given name and server data and replaces the stored one.
     */

    public static final void saveDeviceInfo(String deviceName,
                                            String initData, TypedVector serverData) {
        deviceInfo = new TypedVector();
        // A newly saved device record always starts with status 3.
        deviceInfo.addElement(new Integer(3));
        // serverData slot 0 must be a Long, since it is cast as one below.
        deviceInfo.addElement(serverData.elementAt(0));
        deviceInfo.addElement(deviceName);
        deviceInfo.addElement(CryptoUtil.key);
        deviceInfo.addElement(AppSettings.versionString);
        deviceInfo.addElement(new Integer(0));
        Hashtable serviceParams = new Hashtable();
        AppSettings.copyHashtable(
                ServiceSession.getCurrent().headers,
                serviceParams);
        deviceInfo.addElement(serviceParams);
        AppSettings.userId = ((Long) serverData
                .elementAt(0)).longValue();
        // The old record is deleted first because insertRecord always adds, so only one record
        // stays under key 1.
        RecordStoreManager.deleteRecord("device_info", 1L);
        RecordStoreManager.insertRecord("device_info", 1L,
                deviceInfo);

    }

    /**
     * Updates the device status flag and persists the record.
     */

    public static final void setStatus(int status) {
        // Status 2 clears the stored service parameters. deviceInfo must already be loaded, or
        // this throws.
        if (status == 2) {
            deviceInfo.setElementAt(null, 6);
        }
        deviceInfo.setElementAt(new Integer(status), 0);
        // Updates the record under key 1, or adds it when none exists.
        RecordStoreManager.saveRecord("device_info", 1L, deviceInfo);
    }

    /**
     * Retrieves the current device status value, or 0 when no record is loaded.
     */

    public static final int getStatus() {
        if (deviceInfo == null) {
            return 0;
        } else {
            return deviceInfo.getInt(0);
        }

    }

    /**
     * Returns the stored key bytes.
     */

    public static final byte[] getKeyBytes() {
        return (byte[]) deviceInfo.elementAt(3);
    }

    /**
     * Returns whether the status is 3, 4, 6 or 7.
     */

    public static final boolean isActiveStatus() {
        int status = getStatus();
        return status == 3 || status == 4
                || status == 7
                || status == 6;
    }

    /**
     * Stores a copy of the current service parameters and updates the status.
     */

    public static final void updateStatusWithInfo(int status) {
        final Hashtable serviceParams = new Hashtable();
        AppSettings.copyHashtable(
                ServiceSession.getCurrent().headers,
                serviceParams);
        // The parameters are stored in a new table rather than the session's own.
        deviceInfo.setElementAt(serviceParams, 6);
        setStatus(status);

    }

    public static final Hashtable getExtraInfo() {
        return deviceInfo.getHashtable(6);

    }

}
