/*
 * Attaches SAX listeners under a transaction's <account> element so that parsing an XML string
 * fills an IMoxiAccount with its portal identity, one StationChannel per <streamstation>, and each
 * <mobiledevice> with its <nickname>. All listeners are registered in the constructor, and parse
 * only drives that prepared tree. The device-start and nickname-end listeners share the saved UUID
 * field.
 */
package com.brivivik.whs.model.message;

import android.sax.Element;
import android.sax.EndTextElementListener;
import android.sax.RootElement;
import android.sax.StartElementListener;
import android.util.Xml;

import com.brivivik.whs.model.account.IMoxiAccount;
import com.brivivik.whs.model.dvr.IDVRManager;
import com.brivivik.whs.model.guide.epg.model.IStationChannel;
import com.brivivik.whs.model.guide.epg.model.StationChannel;

import org.xml.sax.Attributes;

public class AccountDelegate extends SettingsDelegate implements IAccountDelegate
{
  private IMoxiAccount _account;
  private IDVRManager _dvr;
  /**
   * Holds the UUID from the latest <mobiledevice> start, so a nickname is paired with the device
   * element that encloses it.
   */
  private String _mobileDeviceUUID;
  /**
   * Must be a RootElement, because parse casts it to get the SAX content handler.
   */
  private Element _transactionRoot;

  public AccountDelegate(Element transactionRoot, IMoxiAccount account, IDVRManager dvr)
  {
    super(transactionRoot.getChild("account"), account);
    _account = account;
    _dvr = dvr;
    _transactionRoot = transactionRoot;

    // This is the same <account> child the superclass received; its start listener stores the
    // internalID attribute as the portal identity.
    Element accountChild = transactionRoot.getChild("account");

    accountChild.setStartElementListener(new StartElementListener(){
      public void start(Attributes attributes) {
        String internalID = attributes.getValue("internalID");
        _account.setPortalIdentity(internalID);
      }
    });

    // Fires once per <streamstation>. A missing or non-numeric streamable or allow_wan_* attribute
    // becomes -1 through stringToInt.
    Element streamStationChild = accountChild.getChild("streamstation");

    streamStationChild.setStartElementListener(new StartElementListener(){
      public void start(Attributes attributes) {
        String channelName = attributes.getValue("station");
        String streamableStr = attributes.getValue("streamable");
        String streamingURL = attributes.getValue("url");
        String platforms = attributes.getValue("platforms");
        IStationChannel channel = new StationChannel(channelName, 0, 0);
        channel.setStreamable(stringToInt(streamableStr, -1));
        channel.setStreamUrl(streamingURL);
        channel.setPlatforms(platforms);
        String streamWanLive = attributes.getValue("allow_wan_live");
        String streamWanDvrInprogress = attributes.getValue("allow_wan_dvr_inprogress");
        String streamWanDvrComplete = attributes.getValue("allow_wan_dvr_complete");
        channel.setStreamWanLive(stringToInt(streamWanLive, -1));
        channel.setStreamWanDvrInprogress(stringToInt(streamWanDvrInprogress, -1));
        channel.setStreamWanDvrComplete(stringToInt(streamWanDvrComplete, -1));
        _account.addStreamableStation(channel);
      }
    });

    Element mobileDeviceChild = accountChild.getChild("mobiledevice");

    mobileDeviceChild.setStartElementListener(new StartElementListener(){
      public void start(Attributes attributes) {
        String mobileInternalID = attributes.getValue("internalID");
        String mobileEntitled = attributes.getValue("entitled");
        String mobileDeviceUUID = attributes.getValue("uuid");
        String mobileDeviceType = attributes.getValue("devicetype");
        _mobileDeviceUUID = mobileDeviceUUID;   // save uuid for parsing later <nickname>
        _account.startMobileDeviceDetection(mobileInternalID, mobileEntitled, mobileDeviceUUID, mobileDeviceType);
      }
    });


    Element mobileDeviceNicknameChild = mobileDeviceChild.getChild("nickname");

    mobileDeviceNicknameChild.setEndTextElementListener(new EndTextElementListener() {
      public void end(String body) {
        _account.mobileNicknameDetected(body, _mobileDeviceUUID);
      }
    });


    // The instance is not kept, so only what its constructor does with accountChild and account
    // has any lasting effect.
    new DeviceDelegate(accountChild, account, _dvr);
  }

  public void parse(String xmlstring)
  {
    try
    {
      // Any failure, including a cancellation SAXException or a failed cast, is rethrown
      // unchecked.
      Xml.parse(xmlstring, ((RootElement) _transactionRoot).getContentHandler());
    }
    catch (Exception e)
    {
      throw new RuntimeException(e);
    }
  }

  /**
   * Parses value as a decimal int and returns def on null or malformed input: "1" gives 1, while
   * "yes" or an absent attribute gives -1 here.
   */
  private int stringToInt(String value, int def){
    try {
      return Integer.parseInt(value);
    }
    catch (Exception e){
      return def;
    }
  }

}
