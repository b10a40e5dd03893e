/*
 * Holds one search's device entries in arrival order and carries them across processes as a
 * Parcelable. The search service fills it through clear and addEntry, and reads it through
 * getDeviceCount and getEntries. Clients read each field by position i, and every getter throws
 * for an i outside 0 to getDeviceCount()-1. writeToParcel writes the count and then one
 * nine-string array per entry. CREATOR rebuilds the entries from those arrays by position, so both
 * sides must keep the same field order.
 */
package jp.quavirel.xit.wireless.service.upnpdevicesearchservice;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.ArrayList;
import java.util.List;

/**
 * The devices one UPnP search found, handed over in a Bundle under "GET_DEVICE_LIST".
 */
public class UpnpDeviceListResult implements Parcelable {

    /**
     * One device. address holds the device's friendly name; deviceUrl is the LOCATION of its description.
     */
    public static class UpnpDeviceEntry {
        public String address;
        /**
         * Position of the entry in the list at the moment the search service added it, as a
         * decimal string.
         */
        public String index;
        public String manufacturer;
        public String manufacturerUrl;
        public String modelName;
        public String serialNumber;
        public String udn;
        public String urlBase;
        public String deviceUrl;
    }

    private final List<UpnpDeviceEntry> entries = new ArrayList<UpnpDeviceEntry>();

    public UpnpDeviceListResult() {
    }

    public int getDeviceCount() { return entries.size(); }
    public String getFriendlyName(int i) { return entries.get(i).address; }
    public String getManufacturer(int i) { return entries.get(i).manufacturer; }
    public String getManufacturerUrl(int i) { return entries.get(i).manufacturerUrl; }
    public String getModelName(int i) { return entries.get(i).modelName; }
    public String getSerialNumber(int i) { return entries.get(i).serialNumber; }
    public String getUdn(int i) { return entries.get(i).udn; }
    public String getUrlBase(int i) { return entries.get(i).urlBase; }
    public String getDeviceUrl(int i) { return entries.get(i).deviceUrl; }

    public void clear() { entries.clear(); }
    public void addEntry(UpnpDeviceEntry entry) { entries.add(entry); }
    public Iterable<UpnpDeviceEntry> getEntries() { return entries; }

    @Override
    public int describeContents() {
        // No file descriptors are written, so no content flags are reported.
        return 0;
    }

    @Override
    public void writeToParcel(Parcel out, int flags) {
        out.writeInt(entries.size());
        for (UpnpDeviceEntry e : entries) {
            // The field order here must match the indexes read back in createFromParcel, so adding
            // a field means changing both places.
            out.writeStringArray(new String[] { e.address, e.index, e.manufacturer, e.manufacturerUrl, e.modelName,
                    e.serialNumber, e.udn, e.urlBase, e.deviceUrl });
        }
    }

    public static final Parcelable.Creator<UpnpDeviceListResult> CREATOR = new Parcelable.Creator<UpnpDeviceListResult>() {
        @Override
        public UpnpDeviceListResult createFromParcel(Parcel in) {
            UpnpDeviceListResult result = new UpnpDeviceListResult();
            // An empty list writes count 0 and no arrays, so it reads back empty.
            int count = in.readInt();
            for (int i = 0; i < count; i++) {
                String[] f = in.createStringArray();
                UpnpDeviceEntry e = new UpnpDeviceEntry();
                e.address = f[0]; e.index = f[1]; e.manufacturer = f[2]; e.manufacturerUrl = f[3]; e.modelName = f[4];
                e.serialNumber = f[5]; e.udn = f[6]; e.urlBase = f[7]; e.deviceUrl = f[8];
                result.addEntry(e);
            }
            return result;
        }

        @Override
        public UpnpDeviceListResult[] newArray(int size) {
            return new UpnpDeviceListResult[size];
        }
    };
}
