/*
 * Holds the string values for one upload request: login and target fields, a device id, a file
 * name and a length. Each value has a getter and setter with no checks or conversion. The fields
 * are package-private, so code in the same package can read or set them without the accessors.
 */
package com.zenveno.dictation.sharing.specialuploaders.advoware;

public class AdvowarePojo {
    String User;
    String Password;
    String Kanzlei;
    String Database;
    String DeviceId;
    String FileName;
    /**
     * Length is kept as text, so callers convert any numeric length to a string themselves.
     */
    String Length;

    public String getUser() {
        return User;
    }

    public void setUser(String user) {
        User = user;
    }

    public String getPassword() {
        return Password;
    }

    public void setPassword(String password) {
        Password = password;
    }

    public String getKanzlei() {
        return Kanzlei;
    }

    public void setKanzlei(String kanzlei) {
        Kanzlei = kanzlei;
    }

    public String getDatabase() {
        return Database;
    }

    public void setDatabase(String database) {
        Database = database;
    }

    public String getDeviceId() {
        return DeviceId;
    }

    public void setDeviceId(String deviceId) {
        DeviceId = deviceId;
    }

    public String getFileName() {
        return FileName;
    }

    public void setFileName(String fileName) {
        FileName = fileName;
    }

    public String getLength() {
        return Length;
    }

    public void setLength(String length) {
        Length = length;
    }
}
