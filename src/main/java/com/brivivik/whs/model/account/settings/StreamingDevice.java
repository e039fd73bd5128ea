package com.brivivik.whs.model.account.settings;

import com.brivivik.whs.app.MoxiDefaults;

/**
 * Mutable record of a streaming device with plain getters and setters, plus UUID-based comparison
 * and copying.
 */
public class StreamingDevice {

    private String UUID;
    private boolean entitled;
    private String type;
    private String internalId;
    private String nickname;
    
    public String getUUID() {
        return UUID;
    }

    public void setUUID(String uUID) {
        UUID = uUID;
    }

    public String getNickname() {
        return nickname;
    }

    public void setNickname(String nickname) {
        this.nickname = nickname;
    }

    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }

    public String getInternalId() {
        return internalId;
    }

    public void setInternalId(String internalId) {
        this.internalId = internalId;
    }

    public boolean isEntitled() {
        return entitled;
    }

    public void setEntitled(boolean entitled) {
        this.entitled = entitled;
    }

    /**
     * UUIDs are compared ignoring case. A null argument gives false, but a non-null device with a
     * null UUID throws NullPointerException.
     */
    public boolean isEqualToDevice(StreamingDevice streamingDevice) {
        return (streamingDevice != null && streamingDevice.UUID.equalsIgnoreCase(UUID));
    }
    
    /**
     * Unlike isEqualToDevice, this comparison is case-sensitive, so a UUID that differs only in
     * case is not treated as the current device.
     */
    public boolean isCurrentDevice() {
    	return MoxiDefaults.defaults().UUID().equals(UUID);
    }
    
    /**
     * Builds a new instance and copies all five fields directly, without Object.clone, so no
     * CloneNotSupportedException is possible; the string fields are shared.
     */
    @Override
    public StreamingDevice clone()
    {
    	StreamingDevice device = new StreamingDevice();
    	device.entitled = entitled;
		device.UUID = UUID;
		device.type = type;
		device.internalId = internalId;
		device.nickname = nickname;
		
		return device;
    }
}
