/*
 * Declares the account contract, which also acts as a message receiver. It covers credentials,
 * mso, access code and portal identity, a settings map with lookups, and the status together with
 * the last request status code. It also covers a name-keyed map of IMoxi devices with calls to
 * find, add or reuse one and to track the one with DVR, streaming stations and devices, and the
 * VOD app catalog. Further calls move the account between pending, active and deauthorized.
 * Constants name setting keys and relative service paths.
 */
package com.brivivik.whs.model.account;

import com.brivivik.whs.model.account.settings.IValueSetting;
import com.brivivik.whs.model.account.settings.StreamingDevice;
import com.brivivik.whs.model.guide.epg.model.IStationChannel;
import com.brivivik.whs.model.message.IMessageReceiver;
import com.brivivik.whs.util.vodapps.VODAppCatalog;

import java.util.List;
import java.util.Map;
import java.util.TimeZone;

import org.apache.http.HttpMessage;

public interface IMoxiAccount extends IMessageReceiver {
    /**
     * These keys are dotted names; the two PHONE_ values below are relative paths with no leading
     * slash.
     */
    String ACCOUNT_SETTING_GUIDE_IDENTIFIER = "guide.identifier";
    String ACCOUNT_SETTING_PORTAL_GUIDE_URL = "webservice.url.portal.guide";
    String ACCOUNT_SETTING_PORTAL_LOGOS_URL = "webservice.url.portal.logos";
    String ACCOUNT_SETTING_TIMEZONE = "locale.timezone";
    String PHONE_SETTING_PORTAL_GUIDE_URL = "services/resources/guide/portal";
    String PHONE_SETTING_PORTAL_LOGOS_URL = "services/resources/logos/portal";

    /**
     * Ordinals follow declaration order, from 0 for ACCOUNT_STATUS_UNKNOWN to 4 for
     * ACCOUNT_STATUS_REMOVED, so reordering changes any stored or compared ordinal.
     */
    enum EAccountStatus {
        ACCOUNT_STATUS_UNKNOWN,
        ACCOUNT_STATUS_AUTHENTICATING,
        ACCOUNT_STATUS_ACTIVE,
        ACCOUNT_STATUS_FAILED, ACCOUNT_STATUS_REMOVED
    }

    Map<String, IValueSetting> getSettings();

    List<String> getEncryptionKeys();

    String getSettingValue(String key);

    String valueForSetting(String key);

    String getIdentity();

    String getPortalIdentity();

    void setPortalIdentity(String portalIdentity);

    int getRequestStatusCode();

    EAccountStatus getStatus();

    String getUsername();

    String getPassword();

    void setUsername(String username);

    void setPassword(String password);

    boolean paired();


    String getMso();

    void setMso(String mso);

    void setAccessCode(String accessCode);

    String getAccessCode();

    boolean isStreamingSupported();

    /**
     * HttpMessage is the Apache HttpClient type, so this works on requests from that library
     * rather than on java.net connections.
     */
    void addAuthentication(HttpMessage request, boolean omitAuthorizationHeader);

    IMoxi moxiWithName(String nickname);

    IMoxi addMoxi(String identity);

    void reuseMoxi(IMoxi existingMoxi);

    IMoxi getMoxiWithDVR();

    void setMoxiWithDVR(IMoxi moxiWithDVR);

    Map<String, IMoxi> getMoxis();

    List<IMoxi> getHeadedMoxis();

    List<IMoxi> getSortedHeadedMoxis();

    String getLastActiveMoxi();

    void setLastActiveMoxi(String lastActiveMoxi);

    void activate();

    TimeZone getAccountTimeZone();

    IPortalEnvironment getEnvironment();

    /**
     * There are two overloads: one takes the call sign, channel number and station id separately,
     * the other takes an IStationChannel.
     */
    void addStreamableStation(String callSign, Integer channelNumber, String stationId);

    void addStreamableStation(IStationChannel channel);

    void addSubscribedStation(String dsid);

    // VOD
    VODAppCatalog getVODAppCatalog();

    void clearActiveAccount();

    void clearPendingAccount();

    void remove();

    List<StreamingDevice> getStreamingDevices();

    StreamingDevice getCurrentStreamingDevice();

    void disentitleStreamingDevice(StreamingDevice dev);

    void entitleStreamingDevice();

    void setStreamDeviceNickname(String nickname, StreamingDevice dev);

    void deleteStreamingDevice(StreamingDevice dev);

    void sendInitialMessage();

    void mobileNicknameDetected(String nickname, String mobileId);

    void startMobileDeviceDetection(String id, String entitled, String mobileId, String mobileType);

    boolean displayStatusAlert(int statusCode);

    boolean displayStatusAlert();

    void setActiveAccount();

    void setPendingAccount();

    IValueSetting addSetting(String key, IValueSetting value);

    IValueSetting addMobileSetting(String key, IValueSetting setting);

    void deauthorize(boolean clear);

    boolean anyOutgoingMesssages();
}
