package com.ralvelor.desfire;

import com.ralvelor.b.api.ByteUtils;
import com.ralvelor.nfc.ReaderSession;

/**
 * The Class that defines all available Desfire file types.
 */
public final class FileTypes {

	/** The encoder. */
	private static ByteUtils encoder = null;

	/**
	 * Master file has no file type, communication mode or access rights. It
	 * carries key data and a key version instead.
	 */
	public static class MasterFile extends FileSettings {

		/** The key no. */
		private static byte keyNo = (byte) 0;

		/** The key version. */
		private static byte keyVersion = (byte) 0;

		/** The key data. */
		private static byte[] keyData = null;

		/**
		 * Encode key data.
		 *
		 * @param fileSettings the file settings
		 * @return the byte[]
		 */
		public static byte[] encodeKeyData(FileSettings fileSettings) {
			byte[] data;
			if (keyData == null) {
				data = new byte[] {};
			} else {
				data = ReaderSession.getDefaultCodec().concatAll(new byte[][] { keyData, { keyVersion } });
			}
			return data;
		}

		/**
		 * Instantiates a new master file.
		 */
		protected MasterFile() {
			super(null, null, (byte) 0, (byte) 0, (byte) 0, (byte) 0);
		}
	}

	/**
	 * Cyclic file is a record file type that is updated in a cyclic way. One can
	 * define with which key and access rights the file can be read/written.
	 */
	public static class CyclicRecordFile extends RecordFile {

		/** The access mask. */
		protected static byte[] accessRights = null;
		
		/** The key no. */
		private static byte accessKeyNo = (byte) 0;

		/**
		 * Instantiates a new cyclic file with only one access key.
		 *
		 * @param commMode       the comm mode
		 * @param readAccess     the read access
		 * @param writeAccess    the write access
		 * @param readwriteaccess the readwriteaccess
		 * @param changeAccess   the change access
		 * @param recordSize     the record size
		 * @param maxRecords     the max records
		 * @param numRecords     the num records
		 */
		public CyclicRecordFile(DesFireCommand.CommMode commMode, byte readAccess, byte writeAccess, byte readwriteaccess,
				byte changeAccess, int recordSize, int maxRecords, int numRecords) {
			super(FileType.RecordCyclic, commMode, readAccess, writeAccess, readwriteaccess, changeAccess, recordSize,
					maxRecords, numRecords);
			accessKeyNo=(byte)0x00;
			accessRights=null;
		}

		

		/**
		 * Instantiates a new cyclic file with multiple access keys.
		 *
		 * @param commMode       the comm mode
		 * @param readAccess     the read access
		 * @param writeAccess    the write access
		 * @param readwriteaccess the readwriteaccess
		 * @param changeAccess   the change access
		 * @param recordSize     the record size
		 * @param maxRecords     the max records
		 * @param numRecords     the num records
		 * @param keyNo          the key no
		 * @param accessRights   the access mask
		 */
		public CyclicRecordFile(DesFireCommand.CommMode commMode, byte readAccess, byte writeAccess, byte readwriteaccess,
				byte changeAccess, int recordSize, int maxRecords, int numRecords, byte keyNo, byte[] accessRights) {
			super(FileType.RecordCyclic, commMode, readAccess, writeAccess, readwriteaccess, changeAccess, recordSize,
					maxRecords, numRecords);
			CyclicRecordFile.accessKeyNo = keyNo;
			CyclicRecordFile.accessRights = accessRights;
		}
	}

	/**
	 * Linear record file can only support access rights and communication mode.
	 * For advanced access it supports also access key no and access mask.
	 */
	public static class LinearRecordFile extends RecordFile {

		/** The access mask. */
		protected static byte[] accessRights = null;
		
		/** The key no. */
		private static byte accessKeyNo = (byte) 0;

		/**
		 * Instantiates a new linear record file with only one access key.
		 *
		 * @param commMode       the comm mode
		 * @param readAccess     the read access
		 * @param writeAccess    the write access
		 * @param readwriteaccess the readwriteaccess
		 * @param changeAccess   the change access
		 * @param recordSize     the record size
		 * @param maxRecords     the max records
		 * @param numRecords     the num records
		 */
		public LinearRecordFile(DesFireCommand.CommMode commMode, byte readAccess, byte writeAccess, byte readwriteaccess,
				byte changeAccess, int recordSize, int maxRecords, int numRecords) {
			super(FileType.RecordLinear, commMode, readAccess, writeAccess, readwriteaccess, changeAccess, recordSize,
					maxRecords, numRecords);
			accessKeyNo=(byte)0x00;
			accessRights=null;
		}

		/**
		 * Instantiates a new linear record file with multiple access keys.
		 *
		 * @param commMode       the comm mode
		 * @param readAccess     the read access
		 * @param writeAccess    the write access
		 * @param readwriteaccess the readwriteaccess
		 * @param changeAccess   the change access
		 * @param recordSize     the record size
		 * @param maxRecords     the max records
		 * @param numRecords     the num records
		 * @param keyNo          the key no
		 * @param accessRights   the access mask
		 */
		public LinearRecordFile(DesFireCommand.CommMode commMode, byte readAccess, byte writeAccess, byte readwriteaccess,
				byte changeAccess, int recordSize, int maxRecords, int numRecords, byte keyNo, byte[] accessRights) {
			super(FileType.RecordLinear, commMode, readAccess, writeAccess, readwriteaccess, changeAccess, recordSize,
					maxRecords, numRecords);
			LinearRecordFile.accessKeyNo = keyNo;
			LinearRecordFile.accessRights = accessRights;
		}
	}

	/**
	 * Base class for record files, holding the record size, the maximum number of
	 * records and the number of records.
	 */
	static class RecordFile extends FileSettings {

		/** The record size. */
		public final int recordSize;
		
		/** The max records. */
		public final int maxRecords;
		
		/** The num records. */
		public final int numRecords;

		/**
		 * Instantiates a new record file.
		 *
		 * @param fileType       the file type
		 * @param commMode       the comm mode
		 * @param readAccess     the read access
		 * @param writeAccess    the write access
		 * @param readwriteaccess the readwriteaccess
		 * @param changeAccess   the change access
		 * @param recordSize     the record size
		 * @param maxRecords     the max records
		 * @param numRecords     the num records
		 */
		public RecordFile(FileType fileType, DesFireCommand.CommMode commMode, byte readAccess, byte writeAccess, byte readwriteaccess,
				byte changeAccess, int recordSize, int maxRecords, int numRecords) {
			super(fileType, commMode, readAccess, writeAccess, readwriteaccess, changeAccess);
			this.recordSize = recordSize;
			this.maxRecords = maxRecords;
			this.numRecords = numRecords;
		}

		/**
		 * Encodes the file settings to a byte array.
		 *
		 * @param file the file
		 * @return the byte[]
		 */
		public static byte[] encode(RecordFile file) {
			return encoder.concatAll(new byte[][] {
					// File header
					FileSettings.encodeHeader(file),
					// Data specific for the record files
					encoder.toLittleEndian(file.recordSize, 3), encoder.toLittleEndian(file.maxRecords, 3), });
		}
	}

	/**
	 * Value file with lower and upper limit, an initial value and optional limited
	 * credit settings.
	 */
	public static class ValueFile extends FileSettings {

		/** The limited credit data. */
		protected byte[] limitedCreditData = null;
		
		/** The limited credit with key no. */
		private byte limitedCreditKeyNo = (byte) 0;

		/** The lower limit. */
		public final int lowerLimit;
		
		/** The upper limit. */
		public final int upperLimit;
		
		/** The limited credit feature enabled. */
		public final boolean limitedCredit;
		
		/** The initial value. */
		public final int initialValue;
		
		/** The free get value. */
		public final boolean freeGetValue;

		/**
		 * Instantiates a new value file.
		 *
		 * @param commMode       the comm mode
		 * @param readAccess     the read access
		 * @param writeAccess    the write access
		 * @param readwriteaccess the readwriteaccess
		 * @param changeAccess   the change access
		 * @param lowerLimit     the lower limit
		 * @param upperLimit     the upper limit
		 * @param initialValue   the initial value
		 * @param limitedCredit  the limited credit
		 * @param freeGetValue   the free get value
		 */
		public ValueFile(DesFireCommand.CommMode commMode, byte readAccess, byte writeAccess, byte readwriteaccess,
				byte changeAccess, int lowerLimit, int upperLimit, int initialValue, boolean limitedCredit,
				boolean freeGetValue) {
			super(FileType.Value, commMode, readAccess, writeAccess, readwriteaccess, changeAccess);
			this.lowerLimit = lowerLimit;
			this.upperLimit = upperLimit;
			this.limitedCredit = limitedCredit;
			this.initialValue = initialValue;
			this.freeGetValue = freeGetValue;
			limitedCreditKeyNo = (byte)0x00;
			limitedCreditData=null;
		}

		/**
		 * Instantiates a new value file.
		 *
		 * @param commMode       the comm mode
		 * @param readAccess     the read access
		 * @param writeAccess    the write access
		 * @param readwriteaccess the readwriteaccess
		 * @param changeAccess   the change access
		 * @param lowerLimit     the lower limit
		 * @param upperLimit     the upper limit
		 * @param initialValue   the initial value
		 * @param limitedCredit  the limited credit
		 * @param freeGetValue   the free get value
		 * @param limitedCreditKeyNo    the limited credit key no
		 * @param limitedCreditData    the limited credit data
		 */
		public ValueFile(DesFireCommand.CommMode commMode, byte readAccess, byte writeAccess, byte readwriteaccess,
				byte changeAccess, int lowerLimit, int upperLimit, int initialValue, boolean limitedCredit,
				boolean freeGetValue, byte limitedCreditKeyNo, byte[] limitedCreditData) {
			super(FileType.Value, commMode, readAccess, writeAccess, readwriteaccess, changeAccess);
			this.lowerLimit = lowerLimit;
			this.upperLimit = upperLimit;
			this.limitedCredit = limitedCredit;
			this.initialValue = initialValue;
			this.freeGetValue = freeGetValue;
			this.limitedCreditKeyNo = limitedCreditKeyNo;
			this.limitedCreditData = limitedCreditData;
		}

		/**
		 * Encodes the file settings to a byte array.
		 *
		 * @param file the file
		 * @return the byte[]
		 */
		public static byte[] encode(ValueFile file) {
			byte options = (byte) (0);
			if (file.limitedCredit) {
				options = (byte) (options | 0x01);
			}
			if (file.freeGetValue) {
				options = (byte) (options | 0x02);
			}
			
			// Determine which file settings need to be encoded
			if (file.limitedCreditData != null) {
				// File header + limitedCredit supplied for the Value file
				return encoder.concatAll(new byte[][] {
						// File header
						FileSettings.encodeHeader(file),
						// Data specific for the Value file
						encoder.toLittleEndian(file.lowerLimit, 4), encoder.toLittleEndian(file.upperLimit, 4),
						encoder.toLittleEndian(file.initialValue, 4), { options }, { file.limitedCreditKeyNo }, file.limitedCreditData });	
			} else {
				// Only File header + options for the Value file
				return encoder.concatAll(new byte[][] {
						// File header
						FileSettings.encodeHeader(file),
						// Data specific for the Value file
						encoder.toLittleEndian(file.lowerLimit, 4), encoder.toLittleEndian(file.upperLimit, 4),
						encoder.toLittleEndian(file.initialValue, 4), { options } });
			}
		}
	}

	/**
	 * Define a backup data file application.
	 */
	public static class BackupDataFile extends DataFile {

		/** The access mask. */
		protected static byte[] accessRights = null;
		
		/** The key no. */
		private static byte keyNo = (byte) 0;

		/**
		 * Instantiates a new backup data file.
		 *
		 * @param commMode       the comm mode
		 * @param readAccess     the read access
		 * @param writeAccess    the write access
		 * @param readWriteAccess the read write access
		 * @param changeAccess   the change access
		 * @param fileSize       the file size
		 */
		public BackupDataFile(DesFireCommand.CommMode commMode, byte readAccess, byte writeAccess, byte readWriteAccess,
				byte changeAccess, int fileSize) {
			super(FileType.DataBackup, commMode, readAccess, writeAccess, readWriteAccess, changeAccess, fileSize);
			keyNo=(byte)0x00;
			accessRights=null;
		}

		/**
		 * Instantiates a new backup data file.
		 *
		 * @param commMode       the comm mode
		 * @param readAccess     the read access
		 * @param writeAccess    the write access
		 * @param readWriteAccess the read write access
		 * @param changeAccess   the change access
		 * @param fileSize       the file size
		 * @param keyNo          the key no
		 * @param accessRights          the access mask
		 */
		public BackupDataFile(DesFireCommand.CommMode commMode, byte readAccess, byte writeAccess, byte readWriteAccess,
				byte changeAccess, int fileSize, byte keyNo, byte[] accessRights) {
			super(FileType.DataBackup, commMode, readAccess, writeAccess, readWriteAccess, changeAccess, fileSize);
			BackupDataFile.keyNo = keyNo;
			BackupDataFile.accessRights = accessRights;
		}
	}

	/**
	 * Standard data file.
	 */
	public static class StandardDataFile extends DataFile {

		/** The access mask. */
		protected static byte[] accessRights = null;
		
		/** The key no. */
		private static byte keyNo = (byte) 0;

		/**
		 * Instantiates a new standard data file.
		 *
		 * @param commMode       the comm mode
		 * @param readAccess     the read access
		 * @param writeAccess    the write access
		 * @param readWriteAccess the read write access
		 * @param changeAccess   the change access
		 * @param fileSize       the file size
		 */
		public StandardDataFile(DesFireCommand.CommMode commMode, byte readAccess, byte writeAccess, byte readWriteAccess,
				byte changeAccess, int fileSize) {
			super(FileType.DataStandard, commMode, readAccess, writeAccess, readWriteAccess, changeAccess, fileSize);
			keyNo=(byte)0x00;
			accessRights=null;
		}

		/**
		 * Instantiates a new standard data file.
		 *
		 * @param commMode       the comm mode
		 * @param readAccess     the read access
		 * @param writeAccess    the write access
		 * @param readWriteAccess the read write access
		 * @param changeAccess   the change access
		 * @param fileSize       the file size
		 * @param keyNo          the key no
		 * @param accessRights          the access mask
		 */
		public StandardDataFile(DesFireCommand.CommMode commMode, byte readAccess, byte writeAccess, byte readWriteAccess,
				byte changeAccess, int fileSize, byte keyNo, byte[] accessRights) {
			super(FileType.DataStandard, commMode, readAccess, writeAccess, readWriteAccess, changeAccess, fileSize);
			StandardDataFile.keyNo = keyNo;
			StandardDataFile.accessRights = accessRights;
		}
	}

	/**
	 * Data file needs just a filesize to be supplied for communication.
	 *
	 */
	static class DataFile extends FileSettings {

		/** The file size. */
		final int fileSize;

		/**
		 * Instantiates a new data file.
		 *
		 * @param fileType       the file type
		 * @param commMode       the comm mode
		 * @param readAccess     the read access
		 * @param writeAccess    the write access
		 * @param readWriteAccess the read write access
		 * @param changeAccess   the change access
		 * @param fileSize       the file size
		 */
		public DataFile(FileType fileType, DesFireCommand.CommMode commMode, byte readAccess, byte writeAccess,
				byte readWriteAccess, byte changeAccess, int fileSize) {
			super(fileType, commMode, readAccess, writeAccess, readWriteAccess, changeAccess);
			this.fileSize = fileSize;
		}

		/**
		 * Encodes the file settings to a byte array.
		 *
		 * @param file the file
		 * @return the byte[]
		 */
		public static byte[] encode(DataFile file) {
			return encoder.concatAll(new byte[][] {
					// File header
					FileSettings.encodeHeader(file),
					// Data specific for the data file: the file size
					encoder.toLittleEndian(file.fileSize, 3) });
		}
	}

	/**
	 * Base class for file types on the card.
	 */
	public static class FileSettings {

		/** The file type. */
		final FileType fileType;
		
		/** The comm mode. */
		final DesFireCommand.CommMode commMode;
		
		/** The read access. */
		final int readAccess;
		
		/** The write access. */
		final int writeAccess;
		
		/** The readwrite access. */
		final int readWriteAccess;
		
		/** The change access. */
		final int changeAccess;

		/**
		 * Instantiates a new file settings.
		 *
		 * @param fileType       the file type
		 * @param commMode       the comm mode
		 * @param readAccess     the read access
		 * @param writeAccess    the write access
		 * @param readwriteaccess the readwrite access
		 * @param changeAccess   the change access
		 */
		public FileSettings(FileType fileType, DesFireCommand.CommMode commMode, byte readAccess, byte writeAccess,
				byte readwriteaccess, byte changeAccess) {
			super();
			this.fileType = fileType;
			this.commMode = commMode;
			this.readAccess = readAccess;
			this.writeAccess = writeAccess;
			this.readWriteAccess = readwriteaccess;
			this.changeAccess = changeAccess;
			encoder = ReaderSession.getDefaultCodec();
		}

		/**
		 * Encodes the file header to a byte array.
		 *
		 * @param settings the settings
		 * @return the byte[]
		 */
		public static byte[] encodeHeader(FileSettings settings) {
			byte[] rawFileSettings = new byte[] { settings.commMode.code,
					(byte) ((settings.readWriteAccess << 4) | settings.changeAccess),
					(byte) ((settings.readAccess << 4) | settings.writeAccess) };

			return rawFileSettings;
		}
	}

	/**
	 * FileType describes all available file types of the card.
	 */
	public enum FileType {
		/**
		 * Filetype: standard data file.
		 */
		DataStandard((byte) 0x00),

		/**
		 * Filetype: backup data file.
		 */
		DataBackup((byte) 0x01),

		/**
		 * Filetype: value file.
		 */
		Value((byte) 0x02),

		/**
		 * Filetype: linear record file.
		 */
		RecordLinear((byte) 0x03),

		/**
		 * Filetype: cyclic record file.
		 */
		RecordCyclic((byte) 0x04),

		/**
		 * Filetype: transaction mac file.
		 */
		TransactionMac((byte) 0x05);

		/**
		 * byte code for each one of the types.
		 */
		public byte code;

		/**
		 * Instantiates a new file types.
		 *
		 * @param code the code
		 */
		FileType(byte code) {
			this.code = code;
		}

		/**
		 * Gets the FileType for a code.
		 *
		 * @param code the code
		 * @return the matching file type, or DataStandard if none matches
		 */
		public static FileType fromCode(byte code) {
			for (FileType type : values()) {
				if (type.code == code) {
					return type;
				}
			}

			return DataStandard;
		}
	}
}
