/*
 * Read-only snapshot of a tuner: identity strings, three MAC address arrays, firmware version, an
 * attenuator flag and two parallel sets of drive figures, the second set carrying the suffix 2.
 * The class declares only getters and never assigns a field after its initializer. Until values
 * arrive from elsewhere, the strings and arrays are null, the numbers are 0, both drive states are
 * NOT_CONNECTED and the version is 0.0.0.
 */
package jp.co.quavirel.AirTunerService;

/**
 * Identity, firmware version and storage of the connected tuner, as the tuner library reports it.
 * Storage 2 is the second recording drive.
 */
public class AirTunerInfo {
	/**
	 * Per-drive state; both StorageState_ and StorageState2_ start at NOT_CONNECTED.
	 */
	public enum StorageStateT {
		NOT_CONNECTED,
		NOT_INITIALIZED,
		USEABLE,
	}

	private String UniqueDeviceName_;
	private String FriendlyName_;
	private String ModelName_;
	private String ModelNumber_;
	private String SerialNumber_;
	/**
	 * Each getter returns the stored array itself, so a caller that writes into it changes this
	 * object; no length is checked.
	 */
	private byte[] MacAddress2GHz_;
	private byte[] MacAddress5GHz_;
	private byte[] MacAddressEther_;
	/**
	 * Starts as a fresh VersionClass with all parts 0, so getVersion does not return null by
	 * default.
	 */
	private VersionClass Version_ = new VersionClass();
	private StorageStateT StorageState_ = StorageStateT.NOT_CONNECTED;
	/**
	 * The int counters and the long *Byte counts are kept side by side; nothing here keeps Used
	 * plus Free equal to Total.
	 */
	private int StorageTotal_;
	private int StorageUsed_;
	private int StorageFree_;
	private int StorageAssumedBitrate_;
	private long StorageTotalByte_;
	private long StorageUsedByte_;
	private long StorageFreeByte_;
	private StorageStateT StorageState2_ = StorageStateT.NOT_CONNECTED;
	private int StorageTotal2_;
	private int StorageUsed2_;
	private int StorageFree2_;
	private int StorageAssumedBitrate2_;
	private long StorageTotalByte2_;
	private long StorageUsedByte2_;
	private long StorageFreeByte2_;
	private boolean Attenuator_;

	public String getUniqueDeviceName() { return UniqueDeviceName_; }
	public String getFriendlyName() { return FriendlyName_; }
	public String getModelName() { return ModelName_; }
	public String getModelNumber() { return ModelNumber_; }
	public String getSerialNumber() { return SerialNumber_; }
	public byte[] getMacAddress2GHz() { return MacAddress2GHz_; }
	public byte[] getMacAddress5GHz() { return MacAddress5GHz_; }
	public byte[] getMacAddressEther() { return MacAddressEther_; }
	public VersionClass getVersion() { return Version_; }
	public StorageStateT getStorageState() { return StorageState_; }
	public int getStorageTotal() { return StorageTotal_; }
	public int getStorageUsed() { return StorageUsed_; }
	public int getStorageFree() { return StorageFree_; }
	public int getStorageAssumedBitrate() { return StorageAssumedBitrate_; }
	public long getStorageTotalByte() { return StorageTotalByte_; }
	public long getStorageUsedByte() { return StorageUsedByte_; }
	public long getStorageFreeByte() { return StorageFreeByte_; }
	public StorageStateT getStorageState2() { return StorageState2_; }
	public int getStorageTotal2() { return StorageTotal2_; }
	public int getStorageUsed2() { return StorageUsed2_; }
	public int getStorageFree2() { return StorageFree2_; }
	public int getStorageAssumedBitrate2() { return StorageAssumedBitrate2_; }
	public long getStorageTotalByte2() { return StorageTotalByte2_; }
	public long getStorageUsedByte2() { return StorageUsedByte2_; }
	public long getStorageFreeByte2() { return StorageFreeByte2_; }
	public boolean getAttenuator() { return Attenuator_; }
}
