package com.pelviza.dpdev.ui.views.chanels.internal;

import com.pelviza.dpdev.internal.FileUtils;
import com.pelviza.dpdev.ui.DpDevUIPlugin;
import com.pelviza.dpdev.ui.views.channels.models.Channel;
import com.pelviza.dpdev.ui.views.channels.models.ChannelRecord;
import com.pelviza.dpdev.ui.views.channels.models.Device;
import com.pelviza.dpdev.ui.views.channels.models.SampleRecord;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Set;

import org.eclipse.core.runtime.NullProgressMonitor;
import org.jfree.data.time.Millisecond;

/**
 * This is the recorder system to record an entire session of samples in a channels viewer to a log file. When it's started,
 * it writes down the header of the log with the channel records of all the known channels.
 * Every new sample added to it is added to a sample buffer up to a BUFFER SIZE number before being written down as record
 * entries, each with a pointer to the previously added record.
 * The start method returns true on success, or false on failure, so it can be handled how the implementation needs to.
 * When stopped with the stop method, it writes all the remaining samples in the buffer and closes the file.
 *
 */
public class SessionRecorder {

	// temporary file name to write down new sessions to
	private static final String TEMP_SESSION_FILE_NAME = "tempSession.log"; //$NON-NLS-1$

	// magic string used at the beginning of the log for identification purposes
	private static final String MAGIC_STRING = "ESPchLog";  //$NON-NLS-1$

	// version string for the log records
	private static final String LOG_VERSION = "10"; //$NON-NLS-1$

	// log header size
	private static final int HEADER_SIZE = 128;

	// buffer size up to which we want to store samples before saving them in the file
	private static final int BUFFER_SIZE = 100;

	// file to save the data to
	private File dataFile;

	// random access file to use to write the data in at
	private RandomAccessFile out;

	// date at which the recorder was started
	private Date startDate;

	// position of the last added record in the file
	private long prevRecordOffset;

	// pointer to the first record of the file
	private long recordsOffset;

	// current position of the pointer in the file
	private long currentPos;

	// size of previously added record
	private long oldRecordSize;

	// current possition in the file since beginning of session
	private long virtualCurrentPos;

	// flag indicating if the we are recording a session at the moment
	private boolean hasStarted = false;

	// list of available devices
	private HashMap<String, Device> devices;

	// path of the file that we want to use to store the log in
	private String filePath;

	// list of channel names and their assigned IDs
	private HashMap<String, Integer> channelIDs = new HashMap<String, Integer>();

	// list of channel IDs and their assigned units
	private HashMap<Integer, String> channelUnits = new HashMap<Integer, String>();

	// list of channel IDs and their assigned types
	private HashMap<Integer, Integer> channelTypes = new HashMap<Integer, Integer>();

	// list of samples that will be transferred to the log file when the buffer gets full or the recording is stopped
	private ArrayList<SampleRecord> sampleBuffer = new ArrayList<SampleRecord>();

	/**
	 * Creates a recorder with the specified path, or the common temp session log if the path is null.
	 *
	 * The recorder needs to be called a start before recording anything. It needs the hashmap of
	 * devices, but the data will be recorded as it reaches the recorder from the data management
	 * system.
	 *
	 * The recorder handles saving the data up to a point in memory before saving changes to disk
	 * to improve the performance
	 *
	 * @param devices list of devices available and to be recorded
	 * @param filePath file path in which we would like to save the temp log file
	 */
	public SessionRecorder(HashMap<String, Device> devices,  String filePath) {
		this.devices = devices;
		this.filePath = filePath;
		this.hasStarted = false;
	}

	/**
	 * Creates a recorder with a path to the common temp session log.
	 *
	 * The recorder needs to be called a start before recording anything. It needs the hashmap of
	 * devices, but the data will be recorded as it reaches the recorder from the data management
	 * system.
	 *
	 * The recorder handles saving the data up to a point in memory before saving changes to disk
	 * to improve the performance
	 *
	 * @param devices list of devices available and to be recorded
	 */
	public SessionRecorder(HashMap<String, Device> devices) {
		this.devices = devices;
		this.filePath = null;
		this.hasStarted = false;
	}

	/**
	 * Starts the session recorder.
	 *
	 * It processes the channels into the log structure, initializes the file which it will use to save
	 * the log data and writes down the the header of the file.
	 *
	 * If anything goes wrong, it will return false and won't start recording.
	 *
	 * @return true if it worked, false if it didn't anf there was a problem while trying to start it
	 */
	public boolean start() {
		// Channel IDs, units and types must be filled in before writeHeader runs, because the
		// header's channel records are built from those maps.
		processChannels();

		// initializeFile resets every offset and opens the file, so it must come before
		// writeHeader, which writes through out and reads currentPos.
		if(!initializeFile())
			return false;

		if(!writeHeader())
			return false;

		// The recorder is marked as started only when both the file and the header succeeded; on
		// failure hasStarted keeps its previous value.
		this.hasStarted = true;
		return true;
	}

	/**
	 * Resumes the session recorder.
	 *
	 * It reopens the log file and moves to the last known position in it.
	 *
	 * If anything goes wrong, it will return false and won't resume recording.
	 *
	 * @return true if it worked, false if there was a problem while trying to resume it
	 */
	public boolean resume() {
		try {
			// Unlike initializeFile, this neither deletes the file nor resets prevRecordOffset or
			// virtualCurrentPos, so new samples continue the chain of previous-record pointers.
			declareFile();
			out = new RandomAccessFile(dataFile, "rw"); //$NON-NLS-1$
			// currentPos holds the file pointer last read by updateCurrentPos, which stop
			// refreshes just before closing, so writing continues at the end of the flushed data.
			out.seek(currentPos);
		} catch (FileNotFoundException e) {
			e.printStackTrace();
			return false;
		} catch (IOException e) {
			e.printStackTrace();
			return false;
		}

		this.hasStarted = true;
		return true;
	}

	/**
	 * Resets the session recorder.
	 *
	 */
	public void reset() {
		// stop flushes and closes the current log, and start then deletes it and writes a new
		// header; channels already in channelIDs are not added again.
		stop();
		start();
	}

	/**
	 * Returns the date at which the recorder started
	 *
	 * @return the date at which the recorder started
	 */
	public Date getStartDate() {
		return startDate;
	}

	/**
	 * Sets the path that we want to use to write down the file at
	 *
	 * @param filePath path of the file into which we want to write down the log
	 */
	public void setFilePath(String filePath) {
		this.filePath = filePath;
	}

	/**
	 * Creates an file to save the data to and initializes it
	 *
	 * @return true if it worked, false if there was a problem with the temp file
	 */
	private boolean initializeFile() {
		// save the date of this
		this.startDate = new Date();

		// reset previous record pointer
		prevRecordOffset = 0;

		// pointers for file management
		recordsOffset = 0;
		currentPos = 0;
		oldRecordSize = 0;
		virtualCurrentPos = 0;

		// declare file and if it already exists, delete it
		declareFile();
		// Mode "rw" opens an existing file without truncating it, so deleting it first keeps stale
		// bytes from an older log from trailing the new one.
		if(dataFile.exists())
			dataFile.delete();

		try {
			// create a new access file and assign it to our random access file
			out = new RandomAccessFile(dataFile, "rw"); //$NON-NLS-1$
			return true;
		} catch (FileNotFoundException e) {
			e.printStackTrace();
			return false;
		}
	}

	/**
	 * Declares the actual file that will be used to write the results at
	 */
	private void declareFile() {
		// A null path is resolved to the default temp log once and stored, so later calls and
		// resume use the same file.
		if(filePath == null)
			filePath = DpDevUIPlugin.getDefault().getChannelsWorkingDirectory() + File.separator + TEMP_SESSION_FILE_NAME;

		dataFile = new File(filePath);
	}

	/**
	 * Writes down the header of the log file.
	 *
	 * The header contains:
	 * Magic String and a null byte: 9 bytes
	 * Log Version: 2 bytes
	 * Header size: 4 bytes
	 * Pointer to the first record: 4 bytes
	 * Zeros to complete the header size
	 * Then, for each channel:
	 * Offset past the channel record: 4 bytes
	 * ID for the channel: 2 bytes
	 * Type for the channel: 1 byte
	 * Units
	 * Name for the channel
	 *
	 * @return true if it worked, false if there was a problem writing to the file
	 */
	private boolean writeHeader() {
		// With the layout above, the fixed fields end at byte 19 (9 + 2 + 4 + 4), so 109 zero
		// bytes pad the header to 128. The fixed fields must fit within HEADER_SIZE, or the
		// padding array size would be negative.
		try {
			// write the magic string
			out.write(MAGIC_STRING.getBytes());

			// write the null byte that separates magic string from version
			out.write(0);

			// write log version
			out.write(LOG_VERSION.getBytes());

			// write header size
			out.write(SessionLogUtils.intTobyteArray(HEADER_SIZE));

			// update current position
			updateCurrentPos();

			// create the array list to hold the channels information
			ArrayList<byte[]> channelDB = new ArrayList<byte[]>();

			// HashMap key order is unspecified, so channel records may be written in any order;
			// each record carries its own ID.
			Set<String> keys = channelIDs.keySet();
			Iterator<String> it = keys.iterator();

			while(it.hasNext()) {
				// get the name for our new channel
				String name = it.next();

				// get the own channel ID
				int id = channelIDs.get(name);

				// declare the new channel record
				ChannelRecord chRec = new ChannelRecord(name, channelUnits.get(id), id, channelTypes.get(id));

				// save its byte array into the array list
				byte[] byteArray = chRec.generateByteArray();
				channelDB.add(byteArray);
			}

			// the records start after the header and the channel records
			recordsOffset = HEADER_SIZE + calculateChannelDBBytes(channelDB);
			virtualCurrentPos = recordsOffset;

			// write the offset of the records
			out.write(SessionLogUtils.intTobyteArray((int) recordsOffset));

			// update current position
			this.updateCurrentPos();

			// find out how much space we have to fill
			long zeroNumber = HEADER_SIZE - currentPos;

			// create a zero array to fill it and add this to the file
			byte[] zeros = new byte[(int) zeroNumber];
			out.write(zeros);

			// update current position
			updateCurrentPos();

			Iterator<byte[]> dbIt = channelDB.iterator();

			// go over the DB array list and write down the channel information, each preceded by the offset past it
			while(dbIt.hasNext()) {
				byte[] bytes = dbIt.next();

				// Each entry is prefixed with the absolute offset just past it, which is where the
				// next entry starts. Example: a 20-byte record written at 128 gets the prefix 152
				// (128 + 20 + 4).
				out.write(SessionLogUtils.intTobyteArray((int) (currentPos + bytes.length + 4)));
				out.write(bytes);

				// update currentPos
				updateCurrentPos();
			}

			return true;
		} catch (IOException e) {
			e.printStackTrace();
			return false;
		}
	}

	/**
	 * Writes down the buffer of samples to the file and removes the written ones from it
	 *
	 */
	private void writeBuffer() {
		// currentPos is refreshed from the real file pointer first, because each sample's prefix
		// is computed from it.
		updateCurrentPos();

		// write down all the samples to the file
		Iterator<SampleRecord> it = sampleBuffer.iterator();

		while(it.hasNext()) {
			SampleRecord sample = it.next();

			byte[] byteArray = sample.generateByteArray();

			try {
				// write down the offset past this entry followed by the entry itself
				out.write(SessionLogUtils.intTobyteArray((int) (currentPos + byteArray.length + 4)));
				out.write(byteArray);
				updateCurrentPos();
				it.remove();
			} catch (IOException e) {
				e.printStackTrace();
				// move back to the end of the last complete entry so unwritten samples are written there later
				try {
					out.seek(currentPos);
				} catch (IOException e2) {
					e2.printStackTrace();
				}
				return;
			}
		}

		sampleBuffer.clear();
	}

	/**
	 * Adds a new sample to the buffer and write the buffer to the file if
	 * the buffer is currently full
	 */
	public void addData(Channel channel, Millisecond millisecond, String value) {
		// The flush happens before the new sample is added, so the buffer holds at most
		// BUFFER_SIZE samples; the 101st sample causes the first 100 to be written.
		if(sampleBuffer.size() >= BUFFER_SIZE) {
			writeBuffer();
		}

		// the prevRecord is 4bytes, channelID 2bytes, timestamp 8 bytes (long)
		SampleRecord sample = new SampleRecord((int) prevRecordOffset, getChannelID(channel), millisecond.getFirstMillisecond(), value);

		// add 4 (size int) to the generated byte array to consider the size holder
		oldRecordSize = sample.generateByteArray().length + 4;

		// store the current virtual position as the record we are about to write is going to be the
		// previous record before the next comes
		prevRecordOffset = virtualCurrentPos;

		// increment the current virtual position
		virtualCurrentPos += oldRecordSize;

		// virtualCurrentPos tracks where each buffered sample will land once flushed. It must
		// match writeBuffer's layout: the byte array plus its 4-byte prefix. generateByteArray
		// caches its result, so the size measured here equals the bytes later written. Example:
		// records start at 200 and a sample takes 30 bytes; that sample's pointer is 0, the next
		// sample's pointer is 200, and virtualCurrentPos becomes 230.
		sampleBuffer.add(sample);
	}

	/**
	 * Stops the session recorder
	 *
	 */
	public void stop() {
		// Once the file has been closed, a later stop returns here without writing anything.
		if(!out.getChannel().isOpen())
			return;

		try {
			writeBuffer();
			// currentPos is captured before closing so that resume can seek to the end of the
			// flushed data.
			updateCurrentPos();
			out.close();
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Gets the channel ID of the specified channel
	 *
	 * @param channel channel to get the ID from
	 * @return the channel ID of the specified channel
	 */
	private int getChannelID(Channel channel) {
		// The key must be built exactly as in processChannels. A channel that was never processed
		// yields a null lookup, and unboxing it throws NullPointerException.
		return channelIDs.get(channel.getParentDevice().getName() + "." + channel.getName()); //$NON-NLS-1$
	}

	/**
	 * Writes down the buffered samples if the file is open and copies
	 * the log file to the specified destination
	 *
	 * @param destFile file to copy the log to
	 */
	public void generateExportFile(File destFile) {
		// After stop the buffer is already flushed and the file closed, so only an open recorder
		// needs a flush before the copy.
		if(out.getChannel().isOpen()) {
			writeBuffer();
		}
		FileUtils.makeSingleCopy(dataFile, destFile, new NullProgressMonitor());
	}

	/**
	 * Processes the channels for all the devices and saves their IDs, units and types
	 *
	 */
	public void processChannels() {
		Set<String> keys = devices.keySet();
		Iterator<String> it = keys.iterator();

		// IDs count up in device-map iteration order, after the IDs already assigned. A name already
		// in channelIDs keeps its ID and does not use up a number.
		int ID = channelIDs.size();

		while(it.hasNext()) {
			Device myDevice = devices.get(it.next());

			Iterator<Channel> it2 = myDevice.getChannels().iterator();

			while(it2.hasNext()) {
				Channel myChannel = it2.next();

				String name = myDevice.getName() + "." + myChannel.getName(); //$NON-NLS-1$

				if(!this.channelIDs.containsKey(name)) {
					// map each channel name to an ID and its units and type
					this.channelIDs.put(name, ID);
					this.channelUnits.put(ID, myChannel.getUnits());
					this.channelTypes.put(ID, myChannel.getType());

					// increment ID
					ID++;
				}
			}
		}
	}

	/**
	 * Returns true if this recorder has been started or resumed, false if not
	 *
	 * @return true if this recorder has been started or resumed
	 */
	public boolean hasStarted() {
		return this.hasStarted;
	}

	/**
	 * Updates the current position pointer
	 */
	private void updateCurrentPos() {
		// On a closed file, currentPos keeps its last value instead of being read again.
		if(!out.getChannel().isOpen())
			return;

		try {
			this.currentPos = out.getFilePointer();
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Calculates how many bytes do the channel records take up when writing them down
	 * into the file, considering size head included.
	 *
	 * @param channelsDB byte arrays of the channel records
	 * @return size head included the number of bytes channel records need
	 */
	private int calculateChannelDBBytes(ArrayList<byte[]> channelsDB) {
		// Example: channel records of 10 and 14 bytes take 32 bytes, since each one also gets a
		// 4-byte offset prefix.
		int size = 0;
		Iterator<byte[]> it = channelsDB.iterator();

		// each of them takes up the size of their own array plus the 4 bytes for the log entry size
		while(it.hasNext()) {
			size += it.next().length + 4;
		}

		return size;
	}
}
